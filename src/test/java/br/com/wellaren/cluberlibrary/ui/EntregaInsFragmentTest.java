/*
 * Robolectric tests of building a delivery from the home menu against a backend started once per
 * class, reset before each test, with a logged client. A delivery is built on screen by picking a
 * vehicle group, then the origin and a destination through `Entrega.endereco`, then the
 * destination's goods; the tests read the resulting draft from `entrega.rascunhos`. Other tests
 * start from a draft made on the backend, which the tab resumes, edit or delete its destinations
 * and goods, cancel it, or clear the vehicle groups to get the empty message. `entrega` and
 * `clienteId` are set again before each test.
 */
package br.com.wellaren.cluberlibrary.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.view.ClickToSelectEditText;

import com.google.android.material.textfield.TextInputLayout;

import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import backend.EntregaApi;
import host.Host;

/** A new delivery from the home menu: vehicle group, origin, destinations and their goods, the draft. */
@RunWith(RobolectricTestRunner.class)
public class EntregaInsFragmentTest {
    /**
     * Static, so one server serves every test in the class.
     */
    private static Backend backend;
    private final Host host = new Host();
    /**
     * Taken again after each reset; the tests build drafts and read `rascunhos` and `agrupamentos`
     * on it.
     */
    private EntregaApi entrega;
    /**
     * Kept because one test makes its own draft for this client before opening the tab.
     */
    private long clienteId;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = Host.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void resetBackend() {
        backend.reset();
        entrega = backend.area(EntregaApi.class);
        clienteId = Corrida.cliente(host, backend);
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> destinos(Map<String, Object> rascunho) {
        // Unchecked: the draft's `lstDestino` is taken to be a list of records.
        return (List<Map<String, Object>>) rascunho.get("lstDestino");
    }

    private static void texto(MercadoriaItemActivity item, int id, String texto) {
        ((EditText) item.findViewById(id)).setText(texto);
    }

    @Test
    public void deliveryIsBuiltWithOriginDestinationAndItsGoods() {
        EntregaTabActivity tab = Entrega.abrir(host);
        // Picking a vehicle group opens the origin's address screen.
        Linhas.linha(Entrega.lista(host, tab, R.id.entrega_ins_recyclerView), "Utilitário").performClick();
        // With a null search text the prefilled origin on Avenida Paulista is kept and only the
        // contact, Carlos, is given.
        Entrega.endereco(host, null, "Avenida Paulista", "Carlos");
        // With no destination yet the destination's address follows, then its goods (the group asks for them).
        Entrega.endereco(host, "vergueiro", "Rua Vergueiro", "Beatriz");
        EntregaDestinoActivity destino = host.waitFor(EntregaDestinoActivity.class);
        assertTrue(host.visibleTexts().contains("Rua Vergueiro, 2000 - Vila Mariana, São Paulo"));
        // The contact given on the address screen is carried into the destination screen.
        assertEquals("Beatriz", ((EditText) destino.findViewById(R.id.entrega_contato_edit_nome)).getText().toString());

        destino.findViewById(R.id.entrega_destino_btn_mercadoria_ins).performClick();
        MercadoriaItemActivity item = host.waitFor(MercadoriaItemActivity.class);
        ClickToSelectEditText<?> categoria = item.findViewById(R.id.mercadoria_item_edit_categoria);
        // The categories load from the backend; clicking the field before they arrive would open
        // no dialog.
        host.waitUntil(() -> categoria.getItems() != null);
        // Saving an empty item is refused with a toast, and each required field shows an error.
        item.findViewById(R.id.mercadoria_item_btn).performClick();
        assertEquals(item.getString(R.string.mercadoria_item_vazio), ShadowToast.getTextOfLatestToast());
        for (int id : new int[]{R.id.mercadoria_item_textInput_desc, R.id.mercadoria_item_textInput_categoria, R.id.mercadoria_item_textInput_altura,
                R.id.mercadoria_item_textInput_peso, R.id.mercadoria_item_textInput_nf}) {
            // The failure message names the resource entry of the field without an error.
            assertTrue(item.getResources().getResourceEntryName(id), ((TextInputLayout) item.findViewById(id)).isErrorEnabled());
        }

        texto(item, R.id.mercadoria_item_edit_desc, "Geladeira");
        categoria.performClick();
        ((AlertDialog) Entrega.dialogo(host)).getListView().performItemClick(null, 1, 1);
        texto(item, R.id.mercadoria_item_edit_altura, "180");
        texto(item, R.id.mercadoria_item_edit_comprimento, "70");
        texto(item, R.id.mercadoria_item_edit_largura, "75");
        // The weight uses a comma as decimal separator and is stored as 80.5.
        texto(item, R.id.mercadoria_item_edit_peso, "80,5");
        texto(item, R.id.mercadoria_item_edit_qtde, "2");
        texto(item, R.id.mercadoria_item_edit_valor, "2500");
        // The fiscal document is stored in upper case, as NF123.
        texto(item, R.id.mercadoria_item_edit_nf, "nf123");
        item.findViewById(R.id.mercadoria_item_btn).performClick();
        RecyclerView mercadorias = destino.findViewById(R.id.entrega_destino_recyclerView);
        host.waitUntil(() -> host.current() == destino && mercadorias.getAdapter().getItemCount() == 1);
        // Measures are shown as height x width x length: altura 180, largura 75 and comprimento 70
        // give "180 x 75 x 70 cm".
        assertTrue(Linhas.todas(mercadorias).containsAll(List.of("Geladeira", "Eletrônicos", "Medidas (A x L x C): 180 x 75 x 70 cm")));

        // Going back from the destination returns to the tab, which shows the draft.
        destino.onBackPressed();
        host.waitUntil(() -> host.current() == tab);
        // The phone typed as 11988887777 is shown as (11) 98888-7777.
        assertTrue(host.visibleTexts().containsAll(List.of("Avenida Paulista, 1000 - Bela Vista", "Carlos", "(11) 98888-7777")));
        assertEquals(List.of("Rua Vergueiro, 2000 - Vila Mariana, São Paulo"), Linhas.todas(tab.findViewById(R.id.entrega_ins_recyclerView_destino)));
        assertTrue(tab.findViewById(R.id.entrega_ins_btn_proximo).isShown());
        // Unchecked cast; reads the first goods of the first destination of the only draft.
        Map<String, Object> mercadoria = ((List<Map<String, Object>>) destinos(entrega.rascunhos.values().iterator().next()).get(0).get("lstMercadoria")).get(0);
        assertEquals(80.5, (Double) mercadoria.get("Peso"), 0);
        assertEquals("NF123", mercadoria.get("DocumentoFiscal"));
    }

    @Test
    public void draftIsResumedItsDestinationsEditedOrDeletedAndItIsCancelled() {
        // A draft made on the backend, with two destinations, that the tab resumes when it opens.
        Map<String, Object> rascunho = entrega.novoRascunho(clienteId, 2, "Avenida Paulista", "Rua Augusta", "Praça da Sé");
        entrega.novaMercadoria(rascunho, 1, "Geladeira", 80);
        EntregaTabActivity tab = Entrega.abrir(host);
        // Waits for the resumed draft's destinations; the vehicle group list is not shown.
        RecyclerView destinos = Entrega.lista(host, tab, R.id.entrega_ins_recyclerView_destino);
        assertEquals(List.of("Rua Augusta, 500 - Consolação", "Praça da Sé - Sé"), Linhas.todas(destinos));
        assertTrue(host.visibleTexts().contains("Avenida Paulista, 1000 - Bela Vista"));

        Linhas.linha(destinos, "Praça da Sé").performClick();
        EntregaDestinoActivity destino = host.waitFor(EntregaDestinoActivity.class);
        RecyclerView mercadorias = destino.findViewById(R.id.entrega_destino_recyclerView);
        Linhas.linha(mercadorias, "Geladeira").performClick();
        MercadoriaItemActivity item = host.waitFor(MercadoriaItemActivity.class);
        EditText descricao = item.findViewById(R.id.mercadoria_item_edit_desc);
        host.waitUntil(() -> descricao.getText().toString().equals("Geladeira"));
        descricao.setText("Geladeira duplex");
        // Saving an existing item edits it in place; the goods count stays 1.
        item.findViewById(R.id.mercadoria_item_btn).performClick();
        host.waitUntil(() -> host.current() == destino && Linhas.todas(mercadorias).contains("Geladeira duplex"));
        assertEquals(1, mercadorias.getAdapter().getItemCount());
        ((EditText) destino.findViewById(R.id.entrega_contato_edit_nome)).setText("Davi");
        // Saving the destination writes the new contact into the draft's second destination.
        destino.findViewById(R.id.entrega_destino_btn_salvar).performClick();
        host.waitUntil(() -> host.current() == tab);
        assertEquals("Davi", destinos(rascunho).get(1).get("NomeContato"));

        Linhas.linha(destinos, "Rua Augusta").performClick();
        // Deleting a destination asks for confirmation first.
        host.waitFor(EntregaDestinoActivity.class).findViewById(R.id.entrega_destino_btn_excluir).performClick();
        Entrega.confirmar(host);
        host.waitUntil(() -> host.current() == tab);
        assertEquals(List.of("Praça da Sé - Sé"), Linhas.todas(destinos));
        // The draft itself lost the deleted destination, not only the list.
        assertEquals(1, destinos(rascunho).size());

        // Cancelling the draft asks for confirmation; afterwards the tab shows the vehicle groups
        // again.
        tab.findViewById(R.id.entrega_ins_btn_cancelar).performClick();
        Entrega.confirmar(host);
        Linhas.linha(Entrega.lista(host, tab, R.id.entrega_ins_recyclerView), "Utilitário");
        // The cancelled draft is removed from the backend.
        assertTrue(entrega.rascunhos.isEmpty());
    }

    @Test
    public void withoutVehicleGroupsItsMessageShows() {
        // With no vehicle groups on the backend, the tab shows its empty message instead of the
        // group list.
        entrega.agrupamentos.clear();
        EntregaTabActivity tab = Entrega.abrir(host);
        host.waitUntil(() -> host.visibleTexts().contains(tab.getString(R.string.msg_entrega_modalidade_listar_vazio)));
    }
}

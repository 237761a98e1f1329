/*
 * Robolectric tests of the deliveries tab's in-progress and history lists and of a delivery's
 * detail. Before each test a confirmed delivery is made on the backend and the tab is opened for a
 * logged client. `aba` switches tabs and returns the list, or null for an empty tab; `detalhe`
 * opens the delivery by its number. The tests then move the delivery to status 4 through the rides
 * area, or cancel it from the detail.
 */
package br.com.wellaren.cluberlibrary.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.R;

import com.google.android.material.bottomnavigation.BottomNavigationView;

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
import backend.CorridaApi;
import backend.EntregaApi;
import host.Host;

/** The deliveries in progress and the history, and a delivery's detail. */
@RunWith(RobolectricTestRunner.class)
public class EntregaAcompanharFragmentTest {
    /**
     * Static, so one server serves both tests; it is reset before each of them.
     */
    private static Backend backend;
    private final Host host = new Host();
    /**
     * The delivery's request ID; its list row reads "Entrega nº " followed by this value.
     */
    private long id;
    /**
     * The deliveries tab opened in setup; the tests compare it with the current activity to know
     * the detail has closed.
     */
    private EntregaTabActivity tab;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = Host.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    /** A delivery by motorcycle from Avenida Paulista to Rua Augusta, paid cash, waiting for a provider. */
    @Before
    public void resetBackend() {
        backend.reset();
        long clienteId = Corrida.cliente(host, backend);
        EntregaApi entrega = backend.area(EntregaApi.class);
        // The draft's `SolicitacaoID` stays the delivery's ID after it is confirmed.
        id = (Long) entrega.novoRascunho(clienteId, 1, "Avenida Paulista", "Rua Augusta").get("SolicitacaoID");
        entrega.confirmar(id, 11, 2, 0, 0);
        // Opened last, so the lists load the delivery already confirmed.
        tab = Entrega.abrir(host);
    }

    /** The tab's list once loaded; null when it shows its empty message instead. */
    private RecyclerView aba(int itemId, int listId, int vazio) {
        ((BottomNavigationView) tab.findViewById(R.id.navigationView)).setSelectedItemId(itemId);
        // Either the empty message or a list with an adapter ends the wait; a list may be present
        // before its data is.
        host.waitUntil(() -> {
            RecyclerView list = tab.findViewById(listId);
            return host.visibleTexts().contains(tab.getString(vazio)) || list != null && list.getAdapter() != null;
        });
        // The empty message is checked again, so a tab showing it returns null even when its list
        // view exists.
        return host.visibleTexts().contains(tab.getString(vazio)) ? null : tab.findViewById(listId);
    }

    private EntregaSolicitacaoDetalheActivity detalhe(RecyclerView list) {
        Linhas.linha(list, "Entrega nº " + id).performClick();
        EntregaSolicitacaoDetalheActivity detalhe = host.waitFor(EntregaSolicitacaoDetalheActivity.class);
        // "Moto Entrega" on screen marks the detail as loaded.
        host.waitUntil(() -> host.visibleTexts().contains("Moto Entrega"));
        return detalhe;
    }

    @Test
    public void deliveryIsFollowedUntilItIsInTheHistory() {
        RecyclerView acompanhar = aba(R.id.nav_entrega_acompanhar, R.id.entrega_acompanhar_recyclerView, R.string.msg_entrega_acompanhar_listar_vazio);
        assertTrue(Linhas.todas(acompanhar).containsAll(List.of("Procurando prestador", "Avenida Paulista, 1000 - Bela Vista", "1 destino")));
        EntregaSolicitacaoDetalheActivity detalhe = detalhe(acompanhar);
        assertTrue(host.visibleTexts().containsAll(List.of("Entrega nº " + id, "Procurando prestador", "Dinheiro", "Avenida Paulista, 1000 - Bela Vista")));
        assertEquals(List.of("Rua Augusta, 500 - Consolação"), Linhas.todas(detalhe.findViewById(R.id.entrega_detalhe_recyclerView_destino)));
        assertTrue(detalhe.findViewById(R.id.entrega_detalhe_btn_cancelar).isShown());
        detalhe.onBackPressed();
        host.waitUntil(() -> host.current() == tab);
        // Before any advance the history is empty.
        assertEquals(null, aba(R.id.nav_entrega_historico, R.id.entrega_historico_recyclerView, R.string.msg_entrega_historico_listar_vazio));

        CorridaApi corrida = backend.area(CorridaApi.class);
        // Each `avancar` call moves the delivery one status forward; at status 4 it leaves the
        // in-progress list for the history.
        while (corrida.avancar(id) != 4) {
            continue;
        }
        assertEquals(null, aba(R.id.nav_entrega_acompanhar, R.id.entrega_acompanhar_recyclerView, R.string.msg_entrega_acompanhar_listar_vazio));
        detalhe = detalhe(aba(R.id.nav_entrega_historico, R.id.entrega_historico_recyclerView, R.string.msg_entrega_historico_listar_vazio));
        assertTrue(host.visibleTexts().contains("Finalizada"));
        // A delivery in the history has no cancel button.
        assertFalse(detalhe.findViewById(R.id.entrega_detalhe_btn_cancelar).isShown());
    }

    @Test
    public void deliveryWaitingForAProviderIsCancelledFromItsDetail() {
        EntregaSolicitacaoDetalheActivity detalhe = detalhe(aba(R.id.nav_entrega_acompanhar, R.id.entrega_acompanhar_recyclerView, R.string.msg_entrega_acompanhar_listar_vazio));
        detalhe.findViewById(R.id.entrega_detalhe_btn_cancelar).performClick();
        // Cancel asks for confirmation; `confirmar` presses its positive button.
        Entrega.confirmar(host);
        host.waitUntil(() -> host.current() == tab);
        assertEquals(detalhe.getString(R.string.msg_entrega_detalhe_cancelar_ok), ShadowToast.getTextOfLatestToast());
        Map<String, Object> s = backend.store.solicitacoes.get(id);
        // The backend's record now has status 6.
        assertEquals(6L, s.get("StatusSolicitacaoID"));
    }
}

/*
 * Robolectric tests for the partners area: the searchable partner list, its filter screen, the
 * partner detail screen, the tutorial tab, and the error view with retry on each of them. Each
 * test logs in through NavigationActivityTest.entrar and opens the partners from the home menu,
 * except the detail-by-id test, which starts the detail screen itself. The helpers read partner
 * names straight from the RecyclerView's adapter and pick filter items through the dialog that
 * each field opens. Failures are made by adding a backend path to ParceriaApi.foraDoAr, and the
 * path is cleared again before the retry.
 */
package br.com.wellaren.cluberlibrary.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import br.com.wellaren.cluberlibrary.AppConfig;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.Parceiro;
import br.com.wellaren.cluberlibrary.generic.GenericAdapter;
import br.com.wellaren.cluberlibrary.view.ClickToSelectEditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;
import backend.ParceriaApi;
import host.Host;

@RunWith(RobolectricTestRunner.class)
public class ParceriaTabActivityTest {
    private static Backend backend;
    private final Host host = new Host();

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
    }

    /** Logs in and opens the partners from the home menu. */
    private ParceriaTabActivity abrirParceiros() {
        NavigationActivityTest.entrar(host, backend);
        return NavigationActivityTest.abrir(host, R.id.nav_parceria, ParceriaTabActivity.class);
    }

    /** The names of the partners listed, once the list has come. */
    @SuppressWarnings("unchecked")
    private List<String> parceiros() {
        RecyclerView lista = host.current().findViewById(R.id.parceria_buscar_recyclerView_parceiro);
        host.waitUntil(() -> lista.getAdapter() != null);
        List<String> nomes = new ArrayList<>();
        // The cast is unchecked because getAdapter returns a plain RecyclerView.Adapter; the
        // adapter holds the Parceiro items shown.
        for (Parceiro parceiro : ((GenericAdapter<Parceiro, ?>) lista.getAdapter()).getList()) {
            nomes.add(parceiro.getParceiroNome());
        }
        return nomes;
    }

    private void tocarParceiro(String nome) {
        int posicao = parceiros().indexOf(nome);
        RecyclerView lista = host.current().findViewById(R.id.parceria_buscar_recyclerView_parceiro);
        // Scrolls first so the row gets a view holder; the wait covers the layout pass that binds
        // it.
        lista.scrollToPosition(posicao);
        host.waitUntil(() -> lista.findViewHolderForAdapterPosition(posicao) != null);
        lista.findViewHolderForAdapterPosition(posicao).itemView.performClick();
    }

    private ParceriaFiltroActivity abrirFiltro() {
        host.current().findViewById(R.id.parceria_buscar_layout_filtro).performClick();
        ParceriaFiltroActivity filtro = host.waitFor(ParceriaFiltroActivity.class);
        ClickToSelectEditText<?> tipo = filtro.findViewById(R.id.parceria_filtro_edit_tipo_parceiro);
        // Waits until the type picker has its items or the error view shows, so the filter may
        // come back in its error state; the error tests rely on that.
        host.waitUntil(() -> tipo.getItems() != null || filtro.isStateErrorVisible());
        return filtro;
    }

    /** Picks an item of a picker as the user does, in the list it opens. */
    private void escolher(Activity tela, int campoId, String rotulo) {
        tela.findViewById(campoId).performClick();
        // The field's click opens an AlertDialog list; items are matched by toString, and
        // performItemClick gets a real row view from the adapter rather than null.
        ListView itens = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < itens.getAdapter().getCount(); i++) {
            if (rotulo.equals(itens.getAdapter().getItem(i).toString())) {
                itens.performItemClick(itens.getAdapter().getView(i, null, itens), i, i);
                return;
            }
        }
        // A label that is not offered fails the test here instead of clicking nothing.
        throw new AssertionError(rotulo + " not in the list");
    }

    private static String texto(Activity tela, int id) {
        return ((TextView) tela.findViewById(id)).getText().toString();
    }

    private static View botaoTentarNovamente(Activity tela) {
        ViewGroup erro = tela.findViewById(R.id.error_view);
        // The retry button is taken as the second child of error_view, so this depends on the
        // child order of that layout.
        return erro.getChildAt(1);
    }

    @Test
    public void searchListsThePartners() {
        ParceriaTabActivity tab = abrirParceiros();
        // With no filter the bar shows its hint, and the four partners come in the backend's
        // order.
        assertEquals("Parceiros", tab.getSupportActionBar().getTitle().toString());
        assertEquals(Arrays.asList("Pizzaria Bella Napoli", "Farmácia Saúde Total", "Academia Corpo em Forma", "Cantina da Nonna"), parceiros());
        assertTrue(host.visibleTexts().contains("Filtrar por cidade, tipo ou nome"));
    }

    @Test
    public void filterNarrowsClearRestoresAndNoMatchShowsEmptyMessageUnderTheFilter() {
        abrirParceiros();
        parceiros();

        ParceriaFiltroActivity filtro = abrirFiltro();
        escolher(filtro, R.id.parceria_filtro_edit_cidade, "São Paulo");
        ((EditText) filtro.findViewById(R.id.parceria_filtro_edit_nome)).setText(" pizza ");
        filtro.findViewById(R.id.parceria_filtro_btn).performClick();
        host.waitFor(ParceriaTabActivity.class);
        // Polls for the narrowed list, since parceiros() may first see the old four.
        host.waitUntil(() -> parceiros().size() == 1);
        assertEquals("Pizzaria Bella Napoli", parceiros().get(0));
        assertEquals("São Paulo", texto(host.current(), R.id.parceria_buscar_text_cidade));
        assertEquals("\"pizza\"", texto(host.current(), R.id.parceria_buscar_text_nome));
        // While a filter is set, the hint text is replaced by the chosen values.
        assertFalse(host.visibleTexts().contains("Filtrar por cidade, tipo ou nome"));

        // The filter opens with the current choice; Clear brings back every partner.
        filtro = abrirFiltro();
        assertEquals("São Paulo", texto(filtro, R.id.parceria_filtro_edit_cidade));
        assertEquals("pizza", texto(filtro, R.id.parceria_filtro_edit_nome));
        filtro.findViewById(R.id.parceria_filtro_btn_limpar).performClick();
        host.waitFor(ParceriaTabActivity.class);
        // Clear drops the whole filter, so all four partners and the hint come back.
        host.waitUntil(() -> parceiros().size() == 4);
        assertTrue(host.visibleTexts().contains("Filtrar por cidade, tipo ou nome"));

        filtro = abrirFiltro();
        // Campinas together with Restaurante matches no partner.
        escolher(filtro, R.id.parceria_filtro_edit_cidade, "Campinas");
        escolher(filtro, R.id.parceria_filtro_edit_tipo_parceiro, "Restaurante");
        filtro.findViewById(R.id.parceria_filtro_btn).performClick();
        host.waitFor(ParceriaTabActivity.class);
        host.waitUntil(() -> host.visibleTexts().contains("Nenhum parceiro encontrado."));

        // The filter bar stays above the empty message, so the filter can be changed from there.
        assertTrue(host.current().findViewById(R.id.parceria_buscar_layout_filtro).isShown());
        filtro = abrirFiltro();
        // Only the type changes and the city Campinas is kept from the reopened filter; the
        // Academia partner matches, which also removes the empty message.
        escolher(filtro, R.id.parceria_filtro_edit_tipo_parceiro, "Academia");
        filtro.findViewById(R.id.parceria_filtro_btn).performClick();
        host.waitFor(ParceriaTabActivity.class);
        assertEquals(Arrays.asList("Academia Corpo em Forma"), parceiros());
        assertFalse(host.visibleTexts().contains("Nenhum parceiro encontrado."));
    }

    @Test
    public void footerOpensThePartnerLinkWhenSetAndItsXHidesIt() {
        abrirParceiros();
        parceiros();
        View rodape = host.current().findViewById(R.id.parceria_buscar_footer);
        // With no partner link set, a footer click sends no intent.
        rodape.performClick();
        host.step();
        assertTrue(host.outside.isEmpty());

        // PARCERIA_LINK is a static shared by every test in the JVM, so it is put back to null in
        // finally even when an assertion fails.
        AppConfig.Defaults.PARCERIA_LINK = "https://parceiros.exemplo.com.br/seja-parceiro";
        try {
            rodape.performClick();
            host.waitUntil(() -> !host.outside.isEmpty());
            assertEquals(Intent.ACTION_VIEW, host.outside.get(0).getAction());
            assertEquals("https://parceiros.exemplo.com.br/seja-parceiro", host.outside.get(0).getDataString());
        } finally {
            AppConfig.Defaults.PARCERIA_LINK = null;
        }

        // The footer's X button hides the footer with GONE, so it no longer takes space in the
        // layout.
        host.current().findViewById(R.id.parceria_buscar_footer_btn).performClick();
        assertEquals(View.GONE, rodape.getVisibility());
    }

    @Test
    public void detailShowsThePartnerAndOpensRulesRouteAndCall() {
        abrirParceiros();
        // The rules link carries this client's id, which is taken from the first client in the
        // store.
        long clienteId = (Long) backend.store.clientes.values().iterator().next().get("ClienteID");
        tocarParceiro("Pizzaria Bella Napoli");
        ParceriaDetalheActivity detalhe = host.waitFor(ParceriaDetalheActivity.class);
        assertEquals("Pizzaria Bella Napoli", texto(detalhe, R.id.parceria_detalhe_text_nome));
        assertEquals("Desconto em todas as pizzas, de segunda a quinta.", texto(detalhe, R.id.parceria_detalhe_text_informativo));
        assertEquals("15% de desconto", texto(detalhe, R.id.parceria_detalhe_text_desconto));
        assertEquals("Segunda a domingo, das 18h às 23h", texto(detalhe, R.id.parceria_detalhe_text_horario));
        assertEquals("Pizzas de forno a lenha desde 1985.", texto(detalhe, R.id.parceria_detalhe_text_sobre));
        assertEquals("Válido para consumo no local. Apresente o aplicativo no caixa.", texto(detalhe, R.id.parceria_detalhe_text_regras_texto));
        assertEquals("Avenida Paulista, 1000 - Bela Vista - São Paulo/SP", texto(detalhe, R.id.parceria_detalhe_text_endereco));
        assertTrue(detalhe.findViewById(R.id.parceria_detalhe_img).isShown());
        assertTrue(detalhe.findViewById(R.id.parceria_detalhe_img_mapa).isShown());

        detalhe.findViewById(R.id.parceria_detalhe_card_regras).performClick();
        // Each click is awaited before the next one, so the rules, route and call intents sit at
        // positions 0, 1 and 2 of host.outside.
        host.waitUntil(() -> host.outside.size() == 1);
        detalhe.findViewById(R.id.parceria_detalhe_btn_rota).performClick();
        host.waitUntil(() -> host.outside.size() == 2);
        detalhe.findViewById(R.id.parceria_detalhe_btn_ligar).performClick();
        host.waitUntil(() -> host.outside.size() == 3);
        assertEquals(Intent.ACTION_VIEW, host.outside.get(0).getAction());
        assertEquals("https://parceiros.exemplo.com.br/regras/1?cliente=" + clienteId, host.outside.get(0).getDataString());
        // The route is a geo URI that gives the partner's coordinates both as the point and again
        // as the q query.
        assertEquals("geo:-23.561414,-46.655881?q=-23.561414,-46.655881", host.outside.get(1).getDataString());
        // The call uses ACTION_DIAL, which opens the dialer with the number instead of placing the
        // call.
        assertEquals(Intent.ACTION_DIAL, host.outside.get(2).getAction());
        assertEquals("tel:011987651234", host.outside.get(2).getDataString());

        // A partner without coordinates, phone, hours or rules shows none of them.
        detalhe.finish();
        host.waitFor(ParceriaTabActivity.class);
        tocarParceiro("Cantina da Nonna");
        detalhe = host.waitFor(ParceriaDetalheActivity.class);
        // Here the address line holds only city and state.
        assertEquals("Rio de Janeiro/RJ", texto(detalhe, R.id.parceria_detalhe_text_endereco));
        for (int id : new int[]{R.id.parceria_detalhe_img_mapa, R.id.parceria_detalhe_btn_rota, R.id.parceria_detalhe_btn_ligar,
                R.id.parceria_detalhe_text_horario, R.id.parceria_detalhe_card_regras, R.id.parceria_detalhe_img}) {
            assertEquals(View.GONE, detalhe.findViewById(id).getVisibility());
        }
    }

    @Test
    public void tutorialHasFourPagesWithDots() {
        ParceriaTabActivity tab = abrirParceiros();
        ((BottomNavigationView) tab.findViewById(R.id.navigationView)).setSelectedItemId(R.id.nav_parceria_tutorial);
        host.step();
        assertEquals("Como funciona", tab.getSupportActionBar().getTitle().toString());
        TabLayout pontos = tab.findViewById(R.id.parceria_tutorial_tabs);
        ViewPager paginas = tab.findViewById(R.id.parceria_tutorial_viewpager);
        assertEquals(4, pontos.getTabCount());
        host.waitUntil(() -> host.visibleTexts().contains(tab.getString(R.string.parceria_tutorial_page_1)));

        // false jumps without smooth scrolling; the dots follow the pager, so the fourth dot, at
        // position 3, becomes selected.
        paginas.setCurrentItem(3, false);
        host.waitUntil(() -> host.visibleTexts().contains(tab.getString(R.string.parceria_tutorial_page_4)));
        assertEquals(3, pontos.getSelectedTabPosition());
    }

    @Test
    public void listErrorShowsErrorViewAndRetryLoads() {
        // With the list path in foraDoAr the first load fails, and the screen shows the service
        // message instead of the list.
        backend.area(ParceriaApi.class).foraDoAr.add("Parceiro/ListaParceiro");
        ParceriaTabActivity tab = abrirParceiros();
        host.waitUntil(() -> host.visibleTexts().contains("Serviço de parceiros indisponível no momento."));

        backend.area(ParceriaApi.class).foraDoAr.clear();
        // Retry on the same screen reloads all four partners once the path is removed.
        botaoTentarNovamente(tab).performClick();
        assertEquals(4, parceiros().size());
    }

    @Test
    public void errorAfterASearchWithoutMatchOffersRetry() {
        ParceriaTabActivity tab = abrirParceiros();
        parceiros();
        ParceriaFiltroActivity filtro = abrirFiltro();
        escolher(filtro, R.id.parceria_filtro_edit_cidade, "Campinas");
        escolher(filtro, R.id.parceria_filtro_edit_tipo_parceiro, "Restaurante");
        filtro.findViewById(R.id.parceria_filtro_btn).performClick();
        host.waitFor(ParceriaTabActivity.class);
        host.waitUntil(() -> host.visibleTexts().contains("Nenhum parceiro encontrado."));

        // The failure is set only after an empty search, so the error view must replace the empty
        // message and still offer retry.
        backend.area(ParceriaApi.class).foraDoAr.add("Parceiro/ListaParceiro");
        filtro = abrirFiltro();
        escolher(filtro, R.id.parceria_filtro_edit_tipo_parceiro, "Academia");
        filtro.findViewById(R.id.parceria_filtro_btn).performClick();
        host.waitFor(ParceriaTabActivity.class);
        host.waitUntil(() -> host.visibleTexts().contains("Serviço de parceiros indisponível no momento."));
        assertTrue(botaoTentarNovamente(tab).isShown());
        backend.area(ParceriaApi.class).foraDoAr.clear();
        // Retry keeps the current filter of Campinas and Academia, so only that partner comes
        // back.
        botaoTentarNovamente(tab).performClick();
        assertEquals(Arrays.asList("Academia Corpo em Forma"), parceiros());
    }

    @Test
    public void filterErrorsShowErrorViewAndRetryLoadsTheLists() {
        abrirParceiros();
        parceiros();
        // The filter loads cities and types when it opens, and failing the cities call is enough
        // to show its error view.
        backend.area(ParceriaApi.class).foraDoAr.add("Parceiro/Cidades");
        ParceriaFiltroActivity filtro = abrirFiltro();
        assertTrue(filtro.isStateErrorVisible());
        assertTrue(host.visibleTexts().contains("Serviço de parceiros indisponível no momento."));

        // Cities come on retry, types fail: the retry then asks the types alone.
        backend.area(ParceriaApi.class).foraDoAr.clear();
        backend.area(ParceriaApi.class).foraDoAr.add("TipoParceiro");
        botaoTentarNovamente(filtro).performClick();
        // Both conditions are needed: the error view stays up while the city picker already has
        // its items.
        host.waitUntil(() -> filtro.isStateErrorVisible() && ((ClickToSelectEditText<?>) filtro.findViewById(R.id.parceria_filtro_edit_cidade)).getItems() != null);

        backend.area(ParceriaApi.class).foraDoAr.clear();
        botaoTentarNovamente(filtro).performClick();
        host.waitUntil(() -> ((ClickToSelectEditText<?>) filtro.findViewById(R.id.parceria_filtro_edit_tipo_parceiro)).getItems() != null);
        // With both lists loaded the error view is gone and the type can be picked.
        assertFalse(filtro.isStateErrorVisible());
        escolher(filtro, R.id.parceria_filtro_edit_tipo_parceiro, "Farmácia");
        filtro.findViewById(R.id.parceria_filtro_btn).performClick();
        host.waitFor(ParceriaTabActivity.class);
        host.waitUntil(() -> parceiros().equals(Arrays.asList("Farmácia Saúde Total")));
    }

    @Test
    public void detailByIdShowsErrorViewAndRetryLoadsThePartner() {
        NavigationActivityTest.entrar(host, backend);
        // The third partner in the backend list; its name and discount are checked after the
        // retry.
        Map<String, Object> parceiro = backend.area(ParceriaApi.class).parceiros.get(2);
        // The detail by id fetches the partner through the list path, so failing that path makes
        // the detail screen show its error view.
        backend.area(ParceriaApi.class).foraDoAr.add("Parceiro/ListaParceiro");
        // Started directly with only the partner id, without going through the list.
        host.start(new Intent(host.application(), ParceriaDetalheActivity.class).putExtra("EXTRA_PARCEIRO_ID", (Long) parceiro.get("ParceiroID")));
        ParceriaDetalheActivity detalhe = host.waitFor(ParceriaDetalheActivity.class);
        host.waitUntil(detalhe::isStateErrorVisible);
        assertTrue(host.visibleTexts().contains("Serviço de parceiros indisponível no momento."));

        backend.area(ParceriaApi.class).foraDoAr.clear();
        botaoTentarNovamente(detalhe).performClick();
        host.waitUntil(() -> texto(detalhe, R.id.parceria_detalhe_text_nome).equals("Academia Corpo em Forma"));
        assertFalse(detalhe.isStateErrorVisible());
        assertEquals("20% de desconto", texto(detalhe, R.id.parceria_detalhe_text_desconto));
    }
}

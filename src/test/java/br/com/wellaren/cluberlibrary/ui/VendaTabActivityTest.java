/*
 * Tests the sales area end to end: buying a service, the purchase history, a sale's detail with
 * its chat, cancelling, rating, reporting, fare details, pushes and failure paths. Each test turns
 * on the sales feature in AppConfig, places the device at Avenida Paulista, logs in through
 * NavigationActivityTest and opens the sales tab from the menu. Sales are made either through the
 * UI (pedir, then comprar) or posted straight to the backend by venda. VendaApi then plays the
 * seller: it answers in the chat, and finalizar steps the sale to finished. Helpers wait on lists,
 * screens and toasts, so checks run only once the app has loaded its data.
 */
package br.com.wellaren.cluberlibrary.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.AppConfig;
import br.com.wellaren.cluberlibrary.R;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import backend.DinheiroApi;
import backend.VendaApi;
import host.Host;

@RunWith(RobolectricTestRunner.class)
public class VendaTabActivityTest {
    private static Backend backend;
    private final Host host = new Host();
    /**
     * The seller side of the backend, fetched again after each reset.
     */
    private VendaApi vendas;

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
        vendas = backend.area(VendaApi.class);
        // The flag is a static default shared by everything in the JVM, so it is set here and
        // cleared in semVendas; without clearing it, later tests would start with sales on.
        AppConfig.Defaults.UTILIZA_SERVICO_VENDA = true;
    }

    @After
    public void semVendas() {
        AppConfig.Defaults.UTILIZA_SERVICO_VENDA = false;
    }

    private long entrar() {
        // Runs before login, and pedir later waits for this location's address to appear as the
        // device's own.
        Corrida.naPaulista(host);
        // Returns the logged-in client's id, which venda and the card setup need.
        return (Long) NavigationActivityTest.entrar(host, backend).get("ClienteID");
    }

    private VendaTabActivity abrir() {
        return NavigationActivityTest.abrir(host, R.id.nav_venda, VendaTabActivity.class);
    }

    /** A sale of the service at Avenida Paulista, made as the purchase screen makes it, paid in cash; its record. */
    private Map<String, Object> venda(long clienteId, String servico) throws Exception {
        // Priced at 124.9, which the history shows as R$ 124.90.
        Map<String, Object> item = Backend.obj("ServicoItemID", 302L, "ServicoNome", servico, "Valor", 124.9, "ValorTotal", 124.9);
        Map<String, Object> destino = Backend.obj("Seq", 1, "DestinoEndereco", "Avenida Paulista, 1000 - Bela Vista", "Lat", "-23.565", "Lon", "-46.652");
        // Sends the request fields the purchase screen sends: cash payment, card id 0, and the
        // item and destination encoded as JSON strings.
        Viagem.post(backend, "Solicitacao/CriarSolicitacao", Map.of("ClienteID", String.valueOf(clienteId), "Ambiente", "A",
                "TipoPagamentoID", String.valueOf(Viagem.DINHEIRO), "CartaoID", "0", "Valor", "124.9",
                "objCalculoServicoItem", Backend.GSON.toJson(item), "lstDestino", Backend.GSON.toJson(List.of(destino))));
        // Keeps the last value in the store's iteration order as the sale just created; get throws
        // if the store is empty.
        return backend.store.solicitacoes.values().stream().reduce((a, b) -> b).get();
    }

    private void finalizar(Map<String, Object> venda) {
        // Each avancar call moves the sale on and returns its status, and the loop stops at 4, the
        // status a finished sale keeps in
        // messageAndCancelOfASaleFinishedMeanwhileShowTheServerMessage; it relies on avancar
        // reaching 4.
        while (vendas.avancar((Long) venda.get("SolicitacaoID")) != 4) {
            continue;
        }
    }

    /** Buy: the address the device is at, then the service picker, which opens by itself. */
    private VendaServicoActivity pedir() {
        host.current().findViewById(R.id.venda_pedir_btn).performClick();
        EnderecoActivity endereco = host.waitFor(EnderecoActivity.class);
        assertTrue(host.visibleTexts().contains("Onde o serviço deve ser prestado?"));
        EditText selecionado = endereco.findViewById(R.id.endereco_edit_pesquisa_readonly);
        // The address field fills from the device location set in entrar, and only then is it
        // confirmed.
        host.waitUntil(() -> selecionado.getText().toString().equals("Avenida Paulista, 1000 - Bela Vista"));
        endereco.findViewById(R.id.endereco_btn).performClick();
        VendaServicoActivity servicos = host.waitFor(VendaServicoActivity.class);
        // Returns only after the service list has loaded or the error view is up.
        lista(R.id.venda_servico_recyclerView);
        return servicos;
    }

    /** The service picked and priced, the payment picked: the purchase screen ready for OK. */
    private VendaInsActivity comprar(String servico, String pagamento) {
        Linhas.linha(lista(R.id.venda_servico_recyclerView), servico).performClick();
        VendaInsActivity ins = host.waitFor(VendaInsActivity.class);
        host.waitUntil(() -> ins.findViewById(R.id.venda_ins_layout_servico_dados).isShown());
        ins.findViewById(R.id.venda_ins_btn_forma_pagamento).performClick();
        FormaPagamentoActivity formas = host.waitFor(FormaPagamentoActivity.class);
        // The payment screen is opened for request type 3, the same TipoSolicitacao the created
        // sale records.
        assertEquals(3, formas.getIntent().getIntExtra("EXTRA_TIPO_SOLICITACAO", 0));
        Linhas.linha(lista(R.id.forma_pagamento_recyclerView), pagamento).performClick();
        // Picking a payment returns to the purchase screen, and the same instance is returned for
        // the OK step.
        host.waitFor(VendaInsActivity.class);
        return ins;
    }

    /** The list on screen, once loaded (or the screen's empty or error view shown). */
    private RecyclerView lista(int listaId) {
        // The list is looked up on whichever activity is current, so the first wait covers a
        // screen that is still starting.
        host.waitUntil(() -> host.current().findViewById(listaId) != null);
        RecyclerView lista = host.current().findViewById(listaId);
        // Either an adapter or a visible error view ends the wait, and callers tell the two apart
        // by the texts on screen.
        host.waitUntil(() -> lista.getAdapter() != null || host.current().findViewById(R.id.error_view).isShown());
        return lista;
    }

    /**
     * Switching the bottom navigation item shows the history list inside the same tab activity.
     */
    private void historico(VendaTabActivity tab) {
        ((BottomNavigationView) tab.findViewById(R.id.navigationView)).setSelectedItemId(R.id.nav_venda_historico);
    }

    private VendaDetalheActivity detalhe(String texto) {
        Linhas.linha(lista(R.id.venda_historico_recyclerView), texto).performClick();
        VendaDetalheActivity detalhe = host.waitFor(VendaDetalheActivity.class);
        // Waits for the chat list's adapter so that chat() reads loaded rows.
        host.waitUntil(() -> ((RecyclerView) detalhe.findViewById(R.id.venda_detalhe_recyclerView_follow_up)).getAdapter() != null);
        return detalhe;
    }

    private static List<String> chat(VendaDetalheActivity detalhe) {
        return Linhas.todas(detalhe.findViewById(R.id.venda_detalhe_recyclerView_follow_up));
    }

    private static String dica(VendaDetalheActivity detalhe) {
        // The tests compare this hint with two resources: the answer hint after a seller message,
        // and the plain hint after the client's own.
        return String.valueOf(((EditText) detalhe.findViewById(R.id.venda_detalhe_edit_follow_up_obs)).getHint());
    }

    @Test
    public void aServiceIsBoughtAtTheAddressPicked() {
        entrar();
        abrir();
        pedir();
        // The rows' texts are flattened in order; the first service carries an extra description
        // line and the second does not.
        assertEquals("[Instalação de ar-condicionado, Aparelhos até 12.000 BTUs, Casa & Cia, Limpeza de sofá, Casa & Cia]",
                Linhas.todas(lista(R.id.venda_servico_recyclerView)).toString());

        comprar("Limpeza de sofá", "Dinheiro");
        // Turned, the screen keeps what was chosen.
        Activity ins = host.recreate();
        // ins is the recreated instance that host.recreate returns, and the lookups below use it,
        // not the old one.
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().containsAll(List.of("Avenida Paulista, 1000 - Bela Vista", "Limpeza de sofá")));
        // The price is read before OK so it can be matched against the total the backend computes.
        String valor = ((TextView) ins.findViewById(R.id.venda_ins_tipo_servico_valor)).getText().toString();
        assertEquals("Dinheiro", ((Button) ins.findViewById(R.id.venda_ins_btn_forma_pagamento)).getText().toString());
        ((EditText) ins.findViewById(R.id.venda_ins_edit_observacao)).setText("Sofá de três lugares");
        ins.findViewById(R.id.venda_ins_btn_ok).performClick();
        host.waitUntil(() -> host.visibleTexts().contains("Compra realizada. Acompanhe em Minhas compras."));
        Viagem.confirmar();
        host.waitFor(VendaTabActivity.class);

        Map<String, Object> venda = backend.store.solicitacoes.values().stream().reduce((a, b) -> b).get();
        // The stored sale has type 3, seller 601, the chosen service, the typed note and cash
        // payment.
        assertEquals(List.of(3, 601L, "Limpeza de sofá", "Sofá de três lugares", Viagem.DINHEIRO),
                List.of(venda.get("TipoSolicitacao"), venda.get("PrestadorID"), venda.get("ServicoNome"), venda.get("OrigemObservacao"), venda.get("TipoPagamentoID")));
        // The price of the service plus the way from the seller's base.
        assertTrue((Double) venda.get("ValorTotal") > 120);
        // The price shown before OK equals R.string.valor formatted with the currency and the
        // stored total.
        assertEquals(ins.getString(R.string.valor, ins.getString(R.string.moeda), venda.get("ValorTotal")), valor);
        assertEquals("Avenida Paulista, 1000 - Bela Vista", ((Map<?, ?>) ((List<?>) venda.get("lstDestino")).get(0)).get("DestinoEndereco"));
    }

    @Test
    public void historyOpensTheSaleWithItsChatSentAndPushed() throws Exception {
        long clienteId = entrar();
        long id = (Long) venda(clienteId, "Limpeza de sofá").get("SolicitacaoID");
        // The seller writes first, so the detail opens with an answer waiting.
        vendas.responder(id, "Posso ir amanhã às 10h?");
        historico(abrir());
        // The history row shows the service, the address, the status of a sale still without a
        // seller, and the price.
        assertTrue(Linhas.todas(lista(R.id.venda_historico_recyclerView)).containsAll(
                List.of("Limpeza de sofá", "Avenida Paulista, 1000 - Bela Vista", "Procurando prestador", "R$ 124.90")));

        VendaDetalheActivity detalhe = detalhe("Limpeza de sofá");
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().containsAll(List.of(String.valueOf(id), "Limpeza de sofá",
                "Ana Vendedora", "Casa & Cia", "Dinheiro", "Cancelar a compra")));
        // The rating bar stays hidden while the sale is open.
        assertFalse(detalhe.findViewById(R.id.venda_detalhe_prestador_avaliacao).isShown());
        assertTrue(chat(detalhe).containsAll(List.of("Vendedor", "Posso ir amanhã às 10h?")));
        assertEquals(detalhe.getString(R.string.follow_up_observacao_resposta_hint), dica(detalhe));

        ((EditText) detalhe.findViewById(R.id.venda_detalhe_edit_follow_up_obs)).setText("Pode sim.");
        detalhe.findViewById(R.id.venda_detalhe_btn_follow_up_enviar).performClick();
        host.waitUntil(() -> chat(detalhe).containsAll(List.of("Você", "Pode sim.")));
        // After sending, the field is cleared and its hint switches to the one for a new message.
        assertEquals("", ((EditText) detalhe.findViewById(R.id.venda_detalhe_edit_follow_up_obs)).getText().toString());
        assertEquals(detalhe.getString(R.string.follow_up_observacao_hint), dica(detalhe));
        // The messages are stored in the order sent: the seller's answer, then the client's reply.
        assertEquals(List.of(2, 1), backend.store.mensagensChat.stream().map(m -> m.get("DeTipoEntidadeID")).toList());

        // The seller writes: the push (MCV) reaches the screen on view, with no notification.
        backend.store.setFcmToken(clienteId, FirebaseMessaging.getInstance().getToken().getResult());
        // With the device token now stored on the backend, this reply is delivered as a push.
        vendas.responder(id, "Combinado, até amanhã.");
        host.waitUntil(() -> chat(detalhe).contains("Combinado, até amanhã."));
        // The open screen takes the push itself, so no notification with id 3 is posted.
        assertNull(shadowOf((NotificationManager) host.application().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3));
        assertEquals(detalhe.getString(R.string.follow_up_observacao_resposta_hint), dica(detalhe));
    }

    @Test
    public void cancelClosesTheSaleAndTheHistoryReloads() throws Exception {
        Map<String, Object> venda = venda(entrar(), "Limpeza de sofá");
        historico(abrir());
        VendaDetalheActivity detalhe = detalhe("Limpeza de sofá");
        // Cancelling asks for confirmation before the request goes out.
        detalhe.findViewById(R.id.venda_andamento_detalhe_btn_cancelar).performClick();
        assertTrue(host.visibleTexts().contains("Deseja cancelar a solicitação?"));
        Viagem.confirmar();

        host.waitFor(VendaTabActivity.class);
        // The toast is shown as the detail closes back to the tab.
        assertEquals("Compra cancelada.", ShadowToast.getTextOfLatestToast());
        host.waitUntil(() -> host.visibleTexts().contains("Cancelada pelo cliente"));
        // The backend record moves to status 6, which the history row shows as cancelled by the
        // client.
        assertEquals(6L, venda.get("StatusSolicitacaoID"));
    }

    @Test
    public void finishedSaleIsRatedReportedAndShowsItsFare() throws Exception {
        Map<String, Object> venda = venda(entrar(), "Limpeza de sofá");
        finalizar(venda);
        historico(abrir());
        VendaDetalheActivity detalhe = detalhe("Limpeza de sofá");
        // A finished sale hides both the message field and the cancel button.
        assertFalse(detalhe.findViewById(R.id.venda_detalhe_layout_follow_up_obs).isShown());
        assertFalse(detalhe.findViewById(R.id.venda_andamento_detalhe_btn_cancelar).isShown());

        RatingBar nota = detalhe.findViewById(R.id.venda_detalhe_prestador_avaliacao);
        long agora = SystemClock.uptimeMillis();
        // A single ACTION_UP touch at (10, 10) on the rating bar is the tap that opens the rating
        // screen.
        nota.dispatchTouchEvent(MotionEvent.obtain(agora, agora, MotionEvent.ACTION_UP, 10, 10, 0));
        AvaliacaoActivity avaliacao = host.waitFor(AvaliacaoActivity.class);
        host.waitUntil(() -> avaliacao.findViewById(R.id.avaliacao_btn).isShown());
        ((RatingBar) avaliacao.findViewById(R.id.avaliacao_rating_nota)).setRating(5);
        avaliacao.findViewById(R.id.avaliacao_btn).performClick();
        host.waitFor(VendaDetalheActivity.class);
        assertEquals(5f, nota.getRating(), 0);
        // The new rating shows on the detail screen's bar and is stored on the sale as Nota 5.
        assertEquals(5, ((Map<?, ?>) venda.get("objAvaliacao")).get("Nota"));

        detalhe.findViewById(R.id.venda_detalhe_btn_ocorrencia).performClick();
        // The report screen only has to open, and finishing it returns to the detail.
        host.waitFor(OcorrenciaActivity.class).finish();
        host.waitFor(VendaDetalheActivity.class);

        // Tapping the price opens the fare details.
        detalhe.findViewById(R.id.venda_detalhe_text_valor).performClick();
        host.waitFor(SolicitacaoOkDetalheActivity.class);
        List<String> textos = host.visibleTexts();
        assertTrue(textos.toString(), textos.containsAll(List.of("R$ 124.90", "Tempo", "4 min", "Distância", "2,4 km")));
    }

    @Test
    public void messageAndCancelOfASaleFinishedMeanwhileShowTheServerMessage() throws Exception {
        Map<String, Object> venda = venda(entrar(), "Limpeza de sofá");
        historico(abrir());
        VendaDetalheActivity detalhe = detalhe("Limpeza de sofá");
        // The sale is finished behind the open screen, so the screen still offers messaging and
        // cancel, and only the server refuses them.
        finalizar(venda);
        ((EditText) detalhe.findViewById(R.id.venda_detalhe_edit_follow_up_obs)).setText("Ainda vem hoje?");
        detalhe.findViewById(R.id.venda_detalhe_btn_follow_up_enviar).performClick();
        host.waitUntil(() -> "A solicitação já foi encerrada.".equals(ShadowToast.getTextOfLatestToast()));
        // A refused message stays in the field.
        assertEquals("Ainda vem hoje?", ((EditText) detalhe.findViewById(R.id.venda_detalhe_edit_follow_up_obs)).getText().toString());

        // The message refusal left a toast with the same text, so it is cleared; otherwise the
        // wait below would pass before the cancel reply arrives.
        ShadowToast.reset();
        detalhe.findViewById(R.id.venda_andamento_detalhe_btn_cancelar).performClick();
        Viagem.confirmar();
        host.waitUntil(() -> "A solicitação já foi encerrada.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(detalhe.isFinishing());
        // The screen stays open, and the sale keeps status 4 instead of moving to 6.
        assertEquals(4L, venda.get("StatusSolicitacaoID"));
    }

    @Test
    public void backendDownShowsTheErrorViewAndRetryLoads() throws Exception {
        entrar();
        // Same port extraction as in SplashActivityTest, so the backend can come back at the
        // address the app uses.
        int port = Integer.parseInt(backend.url().replaceAll(".*:(\\d+)/.*", "$1"));
        backend.stop();
        historico(abrir());
        lista(R.id.venda_historico_recyclerView);
        assertTrue(host.visibleTexts().containsAll(List.of("Não foi possível carregar as compras.", "Tentar novamente")));

        backend = Backend.start(port);
        // The instance started by port gets the push sink here, and the error view's second child,
        // clicked next, is its Tentar novamente button.
        backend.setPushSink(FirebaseMessaging::deliver);
        ((ViewGroup) host.current().findViewById(R.id.error_view)).getChildAt(1).performClick();
        // The restarted backend holds no sales, so the reloaded history shows its empty message.
        host.waitUntil(() -> host.visibleTexts().contains("Nenhuma compra realizada."));
    }

    @Test
    public void finishedPushOpensTheSaleAskingForTheRatingOnce() throws Exception {
        Map<String, Object> venda = venda(entrar(), "Limpeza de sofá");
        finalizar(venda);
        // Clears the dialogs of earlier steps so only the ones this screen shows are counted.
        ShadowDialog.reset();
        // Opens the detail directly with the sale id and Avaliar set, without going through the
        // history list.
        VendaDetalheActivity detalhe = (VendaDetalheActivity) host.start(new Intent(host.application(), VendaDetalheActivity.class)
                .putExtra("EXTRA_SOLICITACAO_ID", (Long) venda.get("SolicitacaoID")).putExtra("Avaliar", true));
        // The wait also requires the progress dialog to be gone, since it would otherwise be
        // counted among the shown dialogs.
        host.waitUntil(() -> host.visibleTexts().contains("Ana Vendedora") && host.visibleTexts().contains("Finalizada")
                && !detalhe.isShowingProgressDialog());
        List<Dialog> pedidos = ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).toList();
        // Exactly one dialog, the rating request, is showing; a second one would mean the rating
        // was asked for twice.
        assertEquals(1, pedidos.size());
        assertEquals("Avalie o serviço tocando nas estrelas.", ((TextView) pedidos.get(0).findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void menuItemOnlyWithSalesAndEmptyListsShowTheirMessages() {
        // Turned off for the first login so the menu item can be checked hidden; semVendas still
        // clears it at the end.
        AppConfig.Defaults.UTILIZA_SERVICO_VENDA = false;
        entrar();
        NavigationView menu = host.current().findViewById(R.id.navigation_view);
        assertFalse(menu.getMenu().findItem(R.id.nav_venda).isVisible());

        AppConfig.Defaults.UTILIZA_SERVICO_VENDA = true;
        entrar();
        for (Map<String, Object> servico : vendas.servicos) {
            // A 1 km radius on every service leaves none serving the address, so the picker shows
            // its empty message.
            servico.put("RaioKm", 1.0);
        }
        VendaTabActivity tab = abrir();
        pedir();
        assertTrue(host.visibleTexts().contains("Nenhum serviço disponível neste endereço."));

        // Closing the picker leaves the purchase screen underneath, which is closed too to get
        // back to the tab.
        host.current().finish();
        host.waitFor(VendaInsActivity.class).finish();
        host.waitFor(VendaTabActivity.class);
        historico(tab);
        lista(R.id.venda_historico_recyclerView);
        assertTrue(host.visibleTexts().contains("Nenhuma compra realizada."));
    }

    @Test
    public void creationRefusedShowsTheServerMessageAndACardWithoutTokenIsTypedAgain() {
        long clienteId = entrar();
        // A card listed as 1111 among the payment options; the assertion below finds
        // PossuiTokenGateway set after the card is typed again.
        Map<String, Object> cartao = backend.area(DinheiroApi.class).novoCartao(clienteId, "1111", 2, "Aprovado");
        abrir();
        pedir();
        VendaInsActivity ins = comprar("Instalação de ar-condicionado", "1111");

        // The seller stopped serving the address meanwhile.
        vendas.servicos.get(0).put("RaioKm", 1.0);
        // With the first service's radius narrowed to 1 km, the server refuses the sale after the
        // screen has already priced it.
        ins.findViewById(R.id.venda_ins_btn_ok).performClick();
        host.waitUntil(() -> "Este serviço não atende o endereço escolhido.".equals(ShadowToast.getTextOfLatestToast()));
        // The refusal keeps the purchase screen open for another try.
        assertFalse(ins.isFinishing());

        // The gateway has no token for the card: it is typed again and the sale goes on.
        vendas.servicos.get(0).put("RaioKm", 10.0);
        // With the radius back at 10 km the order passes the address check and reaches the card
        // step.
        ins.findViewById(R.id.venda_ins_btn_ok).performClick();
        CartaoTokenActivity token = host.waitFor(CartaoTokenActivity.class);
        ((EditText) token.findViewById(R.id.cartao_token_edit_numero_cartao)).setText("4111111111111111");
        ((EditText) token.findViewById(R.id.cartao_token_edit_cvv)).setText("123");
        token.findViewById(R.id.cartao_token_btn_ok).performClick();
        host.waitFor(VendaInsActivity.class);
        host.waitUntil(() -> host.visibleTexts().contains("Compra realizada. Acompanhe em Minhas compras."));
        // Typing the card gave it a gateway token, and the sale records that card's id.
        assertEquals(true, cartao.get("PossuiTokenGateway"));
        Map<String, Object> venda = backend.store.solicitacoes.values().stream().reduce((a, b) -> b).get();
        assertEquals(List.of(3, cartao.get("CartaoID")), List.of(venda.get("TipoSolicitacao"), venda.get("CartaoID")));
    }
}

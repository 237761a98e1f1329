/*
 * Robolectric tests that drive the returns tab, its detail and the screens reached from it against
 * a backend started once for the class and reset before each test. Each test first builds its data
 * through the backend (a finished ride, a return asked for it, the return advanced to status 4),
 * then opens the tab and works the screens through the helpers. The static backend and the
 * `devolucoes` handle are shared by the helpers. `entrar` is called before the data is built,
 * since the client ID it returns is what rides and returns are made for.
 */
package br.com.wellaren.cluberlibrary.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.FollowUpObjetos;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoCliente;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.GsonBuilder;

import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import backend.DevolucaoApi;
import host.Host;

/** Returns of objects left in a ride: the lists, asking for one, its detail and follow-ups. */
@RunWith(RobolectricTestRunner.class)
public class DevolucaoTabActivityTest {
    /**
     * Static so one server serves every test in the class; the backend-down test reassigns it
     * after a restart, so the class teardown stops the restarted server.
     */
    private static Backend backend;
    /**
     * JUnit makes a new instance per test, so each test gets its own host.
     */
    private final Host host = new Host();
    /**
     * Read again after each reset; the tests call `avancar` and `responder` on it and read its
     * `followUps`.
     */
    private DevolucaoApi devolucoes;

    @BeforeClass
    public static void startBackend() throws Exception {
        // Started once per class rather than per test; `resetBackend` clears its data between
        // tests instead.
        backend = Host.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void resetBackend() {
        // Must run before `backend.area`, so that the handle is taken from the backend as it is
        // after the reset.
        backend.reset();
        devolucoes = backend.area(DevolucaoApi.class);
    }

    /** A finished ride of the user, paid in cash; its record. */
    private Map<String, Object> viagem(long clienteId) throws Exception {
        // The ride is accepted for the client with cash as payment and Estação da Luz as the given
        // place.
        Map<String, Object> s = Viagem.aceita(backend, clienteId, Viagem.DINHEIRO, "Estação da Luz");
        // Finished, because a return is asked for a finished ride.
        Viagem.finalizar(backend, s);
        return s;
    }

    /** A return asked for an object left in a finished ride of the user; its record. */
    private Map<String, Object> devolucao(long clienteId, String objeto) throws Exception {
        Map<String, Object> viagem = viagem(clienteId);
        // The backend reads the IDs as strings here, so both are turned into strings with
        // `String.valueOf`.
        Viagem.post(backend, "Solicitacao/CriarSolicitacaoDevolucao", Map.of("ClienteID", String.valueOf(clienteId),
                "SolicitacaoID", String.valueOf(viagem.get("SolicitacaoID")), "DevolucaoObjeto", objeto));
        // `reduce((a, b) -> b)` keeps the last value the store iterates, taken as the return just
        // created; `get` throws if the store is empty.
        return backend.store.solicitacoes.values().stream().reduce((a, b) -> b).get();
    }

    private void entregar(Map<String, Object> devolucao) {
        // Each `avancar` call moves the return one status forward and returns the new one; looping
        // until 4 leaves it in the state the history lists as Finalizada and the last test reads
        // back as 4L.
        while (devolucoes.avancar((Long) devolucao.get("SolicitacaoID")) != 4) {
            continue;
        }
    }

    private long entrar() {
        // Logs in through the navigation screen's helper and keeps only the client ID from the
        // returned record.
        return (Long) NavigationActivityTest.entrar(host, backend).get("ClienteID");
    }

    private DevolucaoTabActivity abrir() {
        // Opens the returns entry of the navigation menu and waits for the tab activity.
        return NavigationActivityTest.abrir(host, R.id.nav_devolucao, DevolucaoTabActivity.class);
    }

    /** The list of the tab on screen, once loaded (or the tab's empty or error view shown). */
    private RecyclerView lista(int listaId) {
        // The list view may not be inflated yet when the tab starts, so its presence is awaited
        // before it is read.
        host.waitUntil(() -> host.current().findViewById(listaId) != null);
        RecyclerView lista = host.current().findViewById(listaId);
        // An empty list or a failed load shows the error view instead of setting an adapter, so
        // either one ends the wait.
        host.waitUntil(() -> lista.getAdapter() != null || host.current().findViewById(R.id.error_view).isShown());
        return lista;
    }

    /**
     * Switching the bottom navigation item swaps the tab's list for the history list.
     */
    private void historico(DevolucaoTabActivity tab) {
        ((BottomNavigationView) tab.findViewById(R.id.navigationView)).setSelectedItemId(R.id.nav_devolucao_historico);
    }

    /** The button of the empty or error view on screen. */
    private View botaoErro() {
        // Relies on the button being the error view's second child.
        return ((ViewGroup) host.current().findViewById(R.id.error_view)).getChildAt(1);
    }

    private DevolucaoDetalheActivity detalhe(int listaId, String objeto) {
        // Clicks the row of the list that contains the object's text.
        Linhas.linha(lista(listaId), objeto).performClick();
        DevolucaoDetalheActivity detalhe = host.waitFor(DevolucaoDetalheActivity.class);
        // The follow-up list's adapter is set once the detail has loaded, so callers can read the
        // screen right away.
        host.waitUntil(() -> ((RecyclerView) detalhe.findViewById(R.id.solicitacao_detalhe_recyclerView_follow_up)).getAdapter() != null);
        return detalhe;
    }

    private static String dica(DevolucaoDetalheActivity detalhe) {
        // `String.valueOf` turns a null hint into the text "null" rather than throwing.
        return String.valueOf(((EditText) detalhe.findViewById(R.id.solicitacao_detalhe_edit_follow_up_obs)).getHint());
    }

    private static List<String> followUps(DevolucaoDetalheActivity detalhe) {
        // The texts of every follow-up row, in list order.
        return Linhas.todas(detalhe.findViewById(R.id.solicitacao_detalhe_recyclerView_follow_up));
    }

    private static void enviar(DevolucaoDetalheActivity detalhe, String texto) {
        ((EditText) detalhe.findViewById(R.id.solicitacao_detalhe_edit_follow_up_obs)).setText(texto);
        // With empty text the click sends nothing and shows no progress dialog, as the last test
        // checks.
        detalhe.findViewById(R.id.solicitacao_detalhe_btn_follow_up_enviar).performClick();
    }

    @Test
    public void returnsInProgressAndFinishedAreListedInTheirTabs() throws Exception {
        long clienteId = entrar();
        // This return stays open and must appear only in the in-progress list.
        devolucao(clienteId, "Mochila preta");
        // This one is advanced to status 4 and must appear only in the history.
        entregar(devolucao(clienteId, "Guarda-chuva"));
        DevolucaoTabActivity tab = abrir();

        List<String> abertas = Linhas.todas(lista(R.id.devolucao_acompanhar_recyclerView));
        // The open row shows the object, the ride's origin, the status and the fare.
        assertTrue(abertas.toString(), abertas.containsAll(List.of("Mochila preta", "Avenida Paulista, 1000 - Bela Vista", "Procurando prestador", "R$ 15.00")));
        assertFalse(abertas.contains("Guarda-chuva"));

        historico(tab);
        List<String> encerradas = Linhas.todas(lista(R.id.devolucao_historico_recyclerView));
        assertTrue(encerradas.toString(), encerradas.containsAll(List.of("Guarda-chuva", "Finalizada")));
        assertFalse(encerradas.contains("Mochila preta"));
    }

    @Test
    public void aReturnIsAskedForTheRidePickedAndShowsInProgress() throws Exception {
        long clienteId = entrar();
        // A finished ride with no return yet, so the in-progress list is empty and its view offers
        // to ask for one.
        Map<String, Object> viagem = viagem(clienteId);
        abrir();
        lista(R.id.devolucao_acompanhar_recyclerView);
        assertTrue(host.visibleTexts().containsAll(List.of("Nenhuma devolução em andamento.", "Solicitar devolução")));

        // The empty view's button opens the request screen.
        botaoErro().performClick();
        DevolucaoInsActivity ins = host.waitFor(DevolucaoInsActivity.class);
        // Choosing the ride opens the list of the client's finished rides.
        ins.findViewById(R.id.devolucao_ins_btn_solicitacao).performClick();
        host.waitFor(DevolucaoSolicitacaoActivity.class);
        // The ride row is picked by its fare text; picking it closes the list and returns to the
        // request screen.
        Linhas.linha(lista(R.id.devolucao_solicitacao_recyclerView), "R$ 20.00").performClick();
        host.waitFor(DevolucaoInsActivity.class);
        // The picked ride is summed up in a text ending with its origin.
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().stream().anyMatch(t -> t.endsWith("saindo de Avenida Paulista, 1000 - Bela Vista")));

        ((EditText) ins.findViewById(R.id.devolucao_ins_edit_objeto)).setText("Carteira marrom");
        // OK sends the request, closes the screen and returns to the tab, which reloads and lists
        // the new return.
        ins.findViewById(R.id.devolucao_ins_btn_ok).performClick();
        host.waitFor(DevolucaoTabActivity.class);
        assertEquals("Devolução solicitada.", ShadowToast.getTextOfLatestToast());
        host.waitUntil(() -> host.visibleTexts().contains("Carteira marrom"));
        Map<String, Object> devolucao = backend.store.solicitacoes.values().stream().reduce((a, b) -> b).get();
        // The new return is tied to the picked ride through `SolicitacaoViagemID`.
        assertEquals(viagem.get("SolicitacaoID"), devolucao.get("SolicitacaoViagemID"));
    }

    @Test
    public void detailShowsTheReturnAndItsFollowUpsSentAndPushed() throws Exception {
        long clienteId = entrar();
        Map<String, Object> devolucao = devolucao(clienteId, "Mochila preta");
        long id = (Long) devolucao.get("SolicitacaoID");
        // A provider message exists before the screen opens, so it must come from the initial
        // load.
        devolucoes.responder(id, "Encontrei a mochila.");
        abrir();
        DevolucaoDetalheActivity detalhe = detalhe(R.id.devolucao_acompanhar_recyclerView, "Mochila preta");
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().containsAll(List.of("Avenida Paulista, 1000 - Bela Vista", "Procurando prestador",
                String.valueOf(id), "R$ 15.00", "Mochila preta", "João Motorista", "Fiat Argo prata", "Dinheiro", "Cancelar a devolução")));
        // The rating bar is hidden while the return is in progress.
        assertFalse(detalhe.findViewById(R.id.solicitacao_detalhe_prestador_avaliacao).isShown());
        assertTrue(followUps(detalhe).containsAll(List.of("Motorista", "Encontrei a mochila.")));
        // The hint asks to answer the driver while the latest message is the provider's; it
        // changes after the client writes.
        assertEquals("Responda ao motorista", dica(detalhe));

        enviar(detalhe, "Posso buscar hoje?");
        host.waitUntil(() -> followUps(detalhe).contains("Posso buscar hoje?"));
        // A successful send clears the box.
        assertEquals("", ((EditText) detalhe.findViewById(R.id.solicitacao_detalhe_edit_follow_up_obs)).getText().toString());
        assertEquals("Escreva uma mensagem", dica(detalhe));
        // The backend keeps the provider's message (type 2), then the client's (type 1), in the
        // order they were written.
        assertEquals(List.of(2L, 1L), devolucoes.followUps.stream().map(f -> f.get("TipoClientePrestadorID")).toList());

        // The provider answers: the push service hands it to the screen on view.
        Map<String, Object> resposta = devolucoes.responder(id, "Sim, até as 18h.");
        // The backend's record goes through JSON into the app's `FollowUpObjetos`, using the
        // backend's date format so that dates parse.
        FollowUpObjetos followUp = new GsonBuilder().setDateFormat(Backend.DATE_FORMAT).create().fromJson(Backend.GSON.toJson(resposta), FollowUpObjetos.class);
        // A local broadcast with `ACTION_FOLLOW_UP` delivers the object to the open detail; the
        // row is expected to appear without a reload.
        LocalBroadcastManager.getInstance(host.application()).sendBroadcast(new Intent("ACTION_FOLLOW_UP").putExtra(FollowUpObjetos.EXTRA_KEY, followUp));
        host.waitUntil(() -> followUps(detalhe).contains("Sim, até as 18h."));
        // After the pushed provider message the hint asks to answer the driver again.
        assertEquals("Responda ao motorista", dica(detalhe));
    }

    @Test
    public void cancelClosesTheDetailAndTheListReloads() throws Exception {
        Map<String, Object> devolucao = devolucao(entrar(), "Mochila preta");
        abrir();
        DevolucaoDetalheActivity detalhe = detalhe(R.id.devolucao_acompanhar_recyclerView, "Mochila preta");
        // Cancel first asks for confirmation; nothing is sent until it is confirmed.
        detalhe.findViewById(R.id.solicitacao_andamento_detalhe_btn_cancelar).performClick();
        assertTrue(host.visibleTexts().contains("Deseja cancelar a solicitação?"));
        Viagem.confirmar();

        // Confirming closes the detail and goes back to the tab.
        host.waitFor(DevolucaoTabActivity.class);
        assertEquals("Devolução cancelada.", ShadowToast.getTextOfLatestToast());
        host.waitUntil(() -> host.visibleTexts().contains("Nenhuma devolução em andamento."));
        // `devolucao` is the store's own map, so it shows the backend's new status, 6, without
        // being read again.
        assertEquals(6L, devolucao.get("StatusSolicitacaoID"));
    }

    @Test
    public void finishedReturnIsRatedReportedAndShowsItsFare() throws Exception {
        Map<String, Object> devolucao = devolucao(entrar(), "Mochila preta");
        entregar(devolucao);
        historico(abrir());
        DevolucaoDetalheActivity detalhe = detalhe(R.id.devolucao_historico_recyclerView, "Mochila preta");
        // A finished return hides the follow-up box and the cancel button.
        assertFalse(detalhe.findViewById(R.id.solicitacao_detalhe_layout_follow_up_obs).isShown());
        assertFalse(detalhe.findViewById(R.id.solicitacao_andamento_detalhe_btn_cancelar).isShown());

        RatingBar nota = detalhe.findViewById(R.id.solicitacao_detalhe_prestador_avaliacao);
        long agora = SystemClock.uptimeMillis();
        // A touch-up at (10, 10) on the bar opens the rating screen rather than only setting the
        // bar.
        nota.dispatchTouchEvent(MotionEvent.obtain(agora, agora, MotionEvent.ACTION_UP, 10, 10, 0));
        AvaliacaoActivity avaliacao = host.waitFor(AvaliacaoActivity.class);
        // The send button is shown only once the rating screen has loaded.
        host.waitUntil(() -> avaliacao.findViewById(R.id.avaliacao_btn).isShown());
        ((RatingBar) avaliacao.findViewById(R.id.avaliacao_rating_nota)).setRating(4);
        ((EditText) avaliacao.findViewById(R.id.avaliacao_edit_comentario)).setText("Demorou um pouco");
        avaliacao.findViewById(R.id.avaliacao_btn).performClick();
        host.waitFor(DevolucaoDetalheActivity.class);
        // After sending, the detail's bar shows the note given, 4.
        assertEquals(4f, nota.getRating(), 0);
        // The backend stored the rating on the return's `objAvaliacao`.
        assertEquals(4, ((Map<?, ?>) devolucao.get("objAvaliacao")).get("Nota"));

        detalhe.findViewById(R.id.solicitacao_detalhe_btn_ocorrencia).performClick();
        OcorrenciaActivity ocorrencia = host.waitFor(OcorrenciaActivity.class);
        // The report screen receives the return, wrapped in a `SolicitacaoCliente`, under
        // `EXTRA_KEY`.
        assertEquals(devolucao.get("SolicitacaoID"), ((SolicitacaoCliente) ocorrencia.getIntent().getSerializableExtra(SolicitacaoCliente.EXTRA_KEY)).getObjSolicitacao().getSolicitacaoID());
        // The test finishes the report screen itself to get back to the detail.
        ocorrencia.finish();
        host.waitFor(DevolucaoDetalheActivity.class);

        // Tapping the fare opens its detail, with time and distance.
        detalhe.findViewById(R.id.solicitacao_detalhe_text_valor).performClick();
        host.waitFor(SolicitacaoOkDetalheActivity.class);
        List<String> textos = host.visibleTexts();
        assertTrue(textos.toString(), textos.containsAll(List.of("R$ 15.00", "Tempo", "7 min", "Distância", "3,8 km")));
    }

    @Test
    public void deliveredPushOpensTheReturnAskingForTheRatingOnce() throws Exception {
        Map<String, Object> devolucao = devolucao(entrar(), "Mochila preta");
        entregar(devolucao);
        // Dialogs shown by earlier tests would be counted in the check below, so the shadow's
        // record is cleared first.
        ShadowDialog.reset();
        // Starts the detail the way the delivered push does, with the return's ID and `Avaliar`
        // set to true.
        DevolucaoDetalheActivity detalhe = (DevolucaoDetalheActivity) host.start(new Intent(host.application(), DevolucaoDetalheActivity.class)
                .putExtra("EXTRA_SOLICITACAO_ID", (Long) devolucao.get("SolicitacaoID")).putExtra("Avaliar", true));
        // Waits until the data is on screen and the progress dialog is closed, so that only the
        // rating request can still be open.
        host.waitUntil(() -> host.visibleTexts().contains("João Motorista") && host.visibleTexts().contains("Finalizada")
                && !detalhe.isShowingProgressDialog());
        // Only the dialogs still showing are kept; exactly one means the rating was asked for
        // once.
        List<Dialog> pedidos = ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).toList();
        assertEquals(1, pedidos.size());
        assertEquals("Avalie o serviço tocando nas estrelas.", ((TextView) pedidos.get(0).findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void emptyListsShowTheirMessages() throws Exception {
        entrar();
        DevolucaoTabActivity tab = abrir();
        lista(R.id.devolucao_acompanhar_recyclerView);
        assertTrue(host.visibleTexts().contains("Nenhuma devolução em andamento."));
        historico(tab);
        lista(R.id.devolucao_historico_recyclerView);
        assertTrue(host.visibleTexts().contains("Nenhuma devolução no histórico."));
        // The history's empty view hides its button; only the in-progress view offers to ask for a
        // return.
        assertFalse(botaoErro().isShown());

        // No finished ride to pick.
        host.start(new Intent(host.application(), DevolucaoSolicitacaoActivity.class));
        // `lista` also ends its wait on the empty view, which shows the message below.
        lista(R.id.devolucao_solicitacao_recyclerView);
        assertTrue(host.visibleTexts().contains("Nenhuma viagem encontrada."));
    }

    @Test
    public void backendDownShowsTheErrorViewAndRetryLoads() throws Exception {
        entrar();
        // Takes the digits between a colon and the next slash, so a url ending ":8080/api/" gives
        // 8080.
        int port = Integer.parseInt(backend.url().replaceAll(".*:(\\d+)/.*", "$1"));
        // With the server down, the tab's load fails and shows the error view with a retry button.
        backend.stop();
        abrir();
        lista(R.id.devolucao_acompanhar_recyclerView);
        assertTrue(host.visibleTexts().containsAll(List.of("Não foi possível carregar as devoluções.", "Tentar novamente")));

        // Restarted on the same port so the app's stored url reaches it again; reassigning the
        // static field lets the class teardown stop this server.
        backend = Backend.start(port);
        // The retry reloads; an empty list then shows the in-progress empty message.
        botaoErro().performClick();
        host.waitUntil(() -> host.visibleTexts().contains("Nenhuma devolução em andamento."));
    }

    @Test
    public void followUpAndCancelOfAReturnDeliveredMeanwhileShowTheServerMessage() throws Exception {
        Map<String, Object> devolucao = devolucao(entrar(), "Mochila preta");
        abrir();
        DevolucaoDetalheActivity detalhe = detalhe(R.id.devolucao_acompanhar_recyclerView, "Mochila preta");
        // An empty message is not sent: no progress dialog is shown and the backend gets no
        // follow-up.
        enviar(detalhe, "");
        // Gives a send that should not happen time to show itself before the checks.
        host.settle(300);
        assertFalse(detalhe.isShowingProgressDialog());
        assertTrue(devolucoes.followUps.isEmpty());

        // Delivered on the backend while the detail still shows it in progress.
        entregar(devolucao);
        enviar(detalhe, "Ainda está aí?");
        // The backend refuses the message and the screen shows the server's text as a toast.
        host.waitUntil(() -> "A devolução já foi encerrada.".equals(ShadowToast.getTextOfLatestToast()));
        // A refused message is kept in the box.
        assertEquals("Ainda está aí?", ((EditText) detalhe.findViewById(R.id.solicitacao_detalhe_edit_follow_up_obs)).getText().toString());

        detalhe.findViewById(R.id.solicitacao_andamento_detalhe_btn_cancelar).performClick();
        Viagem.confirmar();
        // The cancel is refused with the server's message too, and the detail stays open.
        host.waitUntil(() -> "A solicitação já foi encerrada.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(detalhe.isFinishing());
        // The refused cancel left the status at 4.
        assertEquals(4L, devolucao.get("StatusSolicitacaoID"));
    }
}

/*
 * Tests the ride history list, the ride detail screen, its rating and its problem report. Rides
 * are built with Viagem helpers: finalizada creates an accepted cash ride and ends it. A requested
 * ride set to status 6 is shown as "Cancelada pelo cliente". detalhe opens the detail directly
 * with a ride id and the Avaliar flag, and waits until the id is shown and the progress dialog is
 * gone. avaliar fills in the rating screen on top with 4 stars and a comment.
 */
package br.com.wellaren.cluberlibrary.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;

import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoCliente;

import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;
import backend.HistoricoApi;
import host.Host;

/** The ride history from the home menu, the detail of a ride, its rating and problem report. */
@RunWith(RobolectricTestRunner.class)
public class HistoricoActivityTest {
    private static Backend backend;
    private final Host host = new Host();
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
        // Each test signs in through the menu helper, which gives the ClienteID that the rides are
        // created for.
        clienteId = (Long) NavigationActivityTest.entrar(host, backend).get("ClienteID");
    }

    private Map<String, Object> finalizada(String parada) throws Exception {
        // The returned map is the ride as the backend holds it, and the rating later appears in it
        // under objAvaliacao.
        Map<String, Object> s = Viagem.aceita(backend, clienteId, Viagem.DINHEIRO, parada);
        Viagem.finalizar(backend, s);
        return s;
    }

    private RecyclerView historico() {
        HistoricoActivity historico = NavigationActivityTest.abrir(host, R.id.nav_historico, HistoricoActivity.class);
        RecyclerView list = historico.findViewById(R.id.historico_recyclerView);
        host.waitUntil(() -> list.getAdapter() != null);
        return list;
    }

    /** The detail of the ride as the history opens it, once its provider (if any) is shown. */
    private SolicitacaoDetalheActivity detalhe(Map<String, Object> s, boolean avaliar) {
        SolicitacaoDetalheActivity detalhe = (SolicitacaoDetalheActivity) host.start(new Intent(host.application(), SolicitacaoDetalheActivity.class)
                .putExtra("EXTRA_SOLICITACAO_ID", (Long) s.get("SolicitacaoID")).putExtra("Avaliar", avaliar));
        // Waiting for the id as well as the dialog ensures the detail, including its provider
        // fields, has loaded.
        host.waitUntil(() -> host.visibleTexts().contains(String.valueOf(s.get("SolicitacaoID"))) && !detalhe.isShowingProgressDialog());
        return detalhe;
    }

    private static void tocar(View view) {
        // The star bar gets a raw ACTION_UP event: on an unrated finished ride this opens the
        // rating screen, and on a rated one the tests expect it to open nothing.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** Rates the ride with 4 stars on the rating screen on top. */
    private void avaliar() {
        AvaliacaoActivity avaliacao = host.waitFor(AvaliacaoActivity.class);
        host.waitUntil(() -> avaliacao.findViewById(R.id.avaliacao_btn).isShown());
        ((RatingBar) avaliacao.findViewById(R.id.avaliacao_rating_nota)).setRating(4);
        ((EditText) avaliacao.findViewById(R.id.avaliacao_edit_comentario)).setText("Carro limpo, mas atrasou.");
        avaliacao.findViewById(R.id.avaliacao_btn).performClick();
    }

    @Test
    public void historyListsEndedRidesNewestFirstAndReloadsOnceOneIsRated() throws Exception {
        Map<String, Object> cancelada = Viagem.pedida(backend, clienteId, Viagem.DINHEIRO, null, "Rua Augusta");
        cancelada.put("StatusSolicitacaoID", 6L);
        Map<String, Object> s = finalizada("Estação da Luz");
        // Three rides exist, but only the cancelled and the finished one are listed; the ride
        // still in progress is left out, and the finished ride comes before the cancelled one.
        Viagem.aceita(backend, clienteId, Viagem.DINHEIRO, "Praça da Sé");
        RecyclerView list = historico();
        List<String> linhas = Linhas.todas(list);
        assertEquals(2, list.getAdapter().getItemCount());
        assertTrue(linhas.indexOf("Finalizada") < linhas.indexOf("Cancelada pelo cliente"));
        assertTrue(linhas.contains("Avenida Paulista, 1000 - Bela Vista"));

        Linhas.linha(list, "Finalizada").performClick();
        SolicitacaoDetalheActivity detalhe = host.waitFor(SolicitacaoDetalheActivity.class);
        host.waitUntil(() -> host.visibleTexts().contains("João Motorista"));
        assertTrue(host.visibleTexts().containsAll(List.of("Finalizada", String.valueOf(s.get("SolicitacaoID")), "Avenida Paulista, 1000 - Bela Vista",
                "Portão azul", "Estação da Luz - Luz", "Fiat Argo prata")));

        tocar(detalhe.findViewById(R.id.solicitacao_detalhe_prestador_avaliacao));
        // A third ride is finished while the detail is open; it shows up only when the history
        // reloads after the rating.
        finalizada("Rua Vergueiro");
        avaliar();
        host.waitUntil(() -> host.current() == detalhe);
        assertEquals(4, ((RatingBar) detalhe.findViewById(R.id.solicitacao_detalhe_prestador_avaliacao)).getRating(), 0);
        // The 4 stars are stored as Nota in the ride's objAvaliacao.
        assertEquals(4, ((Map<?, ?>) s.get("objAvaliacao")).get("Nota"));

        detalhe.onBackPressed();
        // Back on the history, the list reloads and now counts 3 rides.
        host.waitUntil(() -> host.current() instanceof HistoricoActivity && list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
    }

    @Test
    public void finishedRideOffersBreakdownAndProblemReportACancelledOneDoesNot() throws Exception {
        Map<String, Object> s = finalizada("Estação da Luz");
        SolicitacaoDetalheActivity detalhe = detalhe(s, false);
        detalhe.findViewById(R.id.solicitacao_detalhe_text_valor).performClick();
        SolicitacaoOkDetalheActivity recibo = host.waitFor(SolicitacaoOkDetalheActivity.class);
        // Tapping the value opens the receipt, which receives this ride as a SolicitacaoCliente.
        assertEquals(s.get("SolicitacaoID"), ((SolicitacaoCliente) recibo.getIntent().getSerializableExtra(SolicitacaoCliente.EXTRA_KEY)).getObjSolicitacao().getSolicitacaoID());
        recibo.finish();
        host.waitUntil(() -> host.current() == detalhe);
        detalhe.findViewById(R.id.solicitacao_detalhe_btn_ocorrencia).performClick();
        host.waitFor(OcorrenciaActivity.class);

        Map<String, Object> cancelada = Viagem.pedida(backend, clienteId, Viagem.DINHEIRO, null, "Rua Augusta");
        cancelada.put("StatusSolicitacaoID", 6L);
        SolicitacaoDetalheActivity outra = detalhe(cancelada, true);
        assertTrue(host.visibleTexts().contains("Cancelada pelo cliente"));
        // On a cancelled ride the rating, problem-report button and provider layout are all
        // hidden.
        for (int id : new int[]{R.id.solicitacao_detalhe_prestador_avaliacao, R.id.solicitacao_detalhe_btn_ocorrencia, R.id.solicitacao_detalhe_layout_prestador}) {
            assertFalse(outra.findViewById(id).isShown());
        }
        outra.findViewById(R.id.solicitacao_detalhe_text_valor).performClick();
        // One step lets any pending start take place; still being on the same screen shows the
        // value tap did nothing.
        host.step();
        assertTrue(host.current() == outra);
    }

    @Test
    public void finishedRideNotificationAsksForTheRatingOnlyWhileUnrated() throws Exception {
        Map<String, Object> s = finalizada("Estação da Luz");
        SolicitacaoDetalheActivity detalhe = detalhe(s, true);
        // Opened with Avaliar on an unrated ride, the detail shows the rating prompt.
        assertTrue(host.visibleTexts().contains(detalhe.getString(R.string.msg_solicitacao_detalhe_avaliacao)));
        Viagem.confirmar();
        avaliar();
        host.waitUntil(() -> host.current() == detalhe);
        // After the rating, the detail stays on top with RESULT_OK set.
        assertEquals(Activity.RESULT_OK, shadowOf(detalhe).getResultCode());

        detalhe.finish();
        SolicitacaoDetalheActivity outra = detalhe(s, true);
        // Reopened after the rating, the prompt is gone, the stars show 4, and touching them opens
        // nothing.
        assertFalse(host.visibleTexts().contains(outra.getString(R.string.msg_solicitacao_detalhe_avaliacao)));
        RatingBar estrelas = outra.findViewById(R.id.solicitacao_detalhe_prestador_avaliacao);
        assertEquals(4, estrelas.getRating(), 0);
        tocar(estrelas);
        host.step();
        assertTrue(host.current() == outra);
    }

    @Test
    public void backendErrorShowsTheErrorViewWhoseRetryReloadsAnEmptyHistoryShowsItsMessage() {
        // Adding the history list path to foraDoAr makes the backend refuse it, so loading fails
        // and the error view appears.
        backend.area(HistoricoApi.class).foraDoAr.add("Cliente/ListaSolicitacoesHistorico");
        HistoricoActivity historico = NavigationActivityTest.abrir(host, R.id.nav_historico, HistoricoActivity.class);
        host.waitUntil(() -> host.visibleTexts().contains("Serviço indisponível no momento."));
        assertTrue(historico.isStateErrorVisible());

        backend.area(HistoricoApi.class).foraDoAr.clear();
        ((ViewGroup) historico.findViewById(R.id.error_view)).getChildAt(1).performClick();
        host.waitUntil(() -> host.visibleTexts().contains(historico.getString(R.string.msg_historico_listar_vazio)));
        assertFalse(historico.isStateErrorVisible());
    }
}

/*
 * Each test resets the backend and makes a client with Corrida.cliente. fim is static so other
 * tests can reach the summary the same way: it opens the map, finishes the ride on the backend,
 * confirms the message and returns the summary screen. The first test then checks amounts, feeds
 * ads in by a local broadcast and opens the fare breakdown; the last hooks a listener into the
 * app's Volley queue, read by reflection, to know when the home's history request has finished
 * before checking which screen is on top.
 */
package br.com.wellaren.cluberlibrary.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.RatingBar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.ModelAnuncios;
import br.com.wellaren.cluberlibrary.network.VolleyController;

import com.android.volley.RequestQueue;

import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.AcompanharApi;
import backend.Backend;
import host.Host;

/** The end of a followed ride: the summary with what to pay, cashback and ads, and the fare breakdown. */
@RunWith(RobolectricTestRunner.class)
public class SolicitacaoOkActivityTest {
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
        clienteId = Corrida.cliente(host, backend);
    }

    /** The provider finishes the followed ride: the map tells it and opens the summary. */
    static SolicitacaoOkActivity fim(Host host, Backend backend, Map<String, Object> s) {
        MapsAcompanharActivity mapa = Viagem.mapa(host, s);
        Viagem.finalizar(backend, s);
        Viagem.passar(host, 10);
        host.waitUntil(() -> host.visibleTexts().contains("A sua viagem foi finalizada."));
        Viagem.confirmar();
        SolicitacaoOkActivity ok = host.waitFor(SolicitacaoOkActivity.class);
        // Confirming the end message closes the map as the summary opens.
        assertTrue(mapa.isFinishing());
        return ok;
    }

    @Test
    public void summaryShowsWhatToPayCashbackAdsAndTheFare() throws Exception {
        Map<String, Object> s = Viagem.aceita(backend, clienteId, Viagem.DINHEIRO, "Estação da Luz");
        // Cashback is set on the ride before it ends, so the summary and the breakdown show R$
        // 1.50.
        s.put("ValorCashBack", 1.5);
        SolicitacaoOkActivity ok = fim(host, backend, s);
        assertTrue(host.visibleTexts().containsAll(List.of("Valor a pagar ao motorista", "R$ 20.00", "Dinheiro", "Você ganhou R$ 1.50 de cashback!")));
        // The ad view stays hidden until ads arrive.
        assertFalse(ok.findViewById(R.id.solicitacao_ok_anuncio_view).isShown());

        // One ad, id 7, parsed by Gson into the model the screen receives.
        ModelAnuncios anuncios = new Gson().fromJson("{\"AnunciosFinalizarViagem\":{\"ListaTela\":[{\"AnuncioID\":7,"
                + "\"Texto\":\"Sexta com 10% de desconto\",\"Hyperlink\":\"https://cluber.com.br/sexta\"}]}}", ModelAnuncios.class);
        LocalBroadcastManager.getInstance(host.application()).sendBroadcast(new Intent("ACTION_ANUNCIO_GET").putExtra(ModelAnuncios.EXTRA_KEY, anuncios));
        // One step lets the screen's receiver take the broadcast and show the ad.
        host.step();
        assertTrue(host.visibleTexts().contains("Sexta com 10% de desconto"));
        ok.findViewById(R.id.solicitacao_ok_anuncio_view).performClick();
        // The tap is sent to the backend as an action on ad 7 with Tipo 3; the wait ends once the
        // backend has it.
        host.waitUntil(() -> backend.area(AcompanharApi.class).anuncioAcoes.stream().anyMatch(a -> a.get("AnuncioID").equals(7L) && a.get("Tipo").equals(3L)));
        // The first intent in host.outside carries the ad's link.
        assertEquals("https://cluber.com.br/sexta", host.outside.get(0).getDataString());

        ok.findViewById(R.id.solicitacao_ok_layout_detalhe).performClick();
        host.waitFor(SolicitacaoOkDetalheActivity.class);
        List<String> textos = host.visibleTexts();
        assertTrue(textos.toString(), textos.containsAll(List.of(String.valueOf(s.get("SolicitacaoID")), "Preço base", "R$ 5.00",
                "Tempo", "7 min", "Distância", "3,8 km", "R$ 10.00", "Total", "Cashback", "R$ 1.50")));
        // The tip line is not shown when the ride has no tip.
        assertFalse(textos.contains("Gorjeta"));
    }

    @Test
    public void rideChargedInTheAppAsksNothingOfTheClient() throws Exception {
        fim(host, backend, Viagem.aceita(backend, clienteId, Viagem.PIX, "Estação da Luz"));
        // A Pix ride shows the value as already paid and asks nothing of the client.
        assertTrue(host.visibleTexts().containsAll(List.of("Valor da viagem, já pago pelo app", "R$ 20.00", "Pix")));
        assertFalse(host.visibleTexts().contains("Valor a pagar ao motorista"));
    }

    @Test
    public void summaryLeftWithoutRatingBringsTheRatingOfTheRideOverTheHome() throws Exception {
        // The home is started first, so leaving the summary lands on it and its check can open the
        // rating.
        host.start(new Intent(host.application(), NavigationActivity.class));
        Map<String, Object> s = Viagem.aceita(backend, clienteId, Viagem.DINHEIRO, "Estação da Luz");
        // Leaving the summary unrated brings the rating screen with the ride's id.
        fim(host, backend, s).onBackPressed();
        AvaliacaoActivity avaliacao = host.waitFor(AvaliacaoActivity.class);
        assertEquals(s.get("SolicitacaoID"), avaliacao.getIntent().getLongExtra("EXTRA_SOLICITACAO_ID", 0));
        host.waitUntil(() -> host.visibleTexts().contains(String.valueOf(s.get("SolicitacaoID"))));
        ((RatingBar) avaliacao.findViewById(R.id.avaliacao_rating_nota)).setRating(4);
        ((EditText) avaliacao.findViewById(R.id.avaliacao_edit_comentario)).setText("Demorou");
        avaliacao.findViewById(R.id.avaliacao_btn).performClick();
        host.waitFor(NavigationActivity.class);

        // The next ride, rated before its summary is left: the home's check opens nothing.
        Map<String, Object> proxima = Viagem.aceita(backend, clienteId, Viagem.DINHEIRO, "Estação da Luz");
        SolicitacaoOkActivity ok = fim(host, backend, proxima);
        // The rating is added to the ride after its summary is open, so by the time the home
        // checks, the ride is already rated.
        proxima.put("objAvaliacao", Backend.obj("AvaliacaoID", backend.store.nextId(), "Nota", 5));
        RequestQueue fila = fila();
        // A thread-safe list, as the listener and the waiting lambda may reach it from different
        // threads.
        List<String> terminadas = new CopyOnWriteArrayList<>();
        RequestQueue.RequestEventListener listener = (request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                terminadas.add(request.getUrl());
            }
        };
        fila.addRequestEventListener(listener);
        ok.onBackPressed();
        // Waits for the home's history request to finish, then drops the listener so it does not
        // outlive the test.
        host.waitUntil(() -> terminadas.stream().anyMatch(url -> url.contains("ListaSolicitacoesHistorico")));
        fila.removeRequestEventListener(listener);
        // One more step lets any screen that response would open appear before the check.
        host.step();
        assertTrue(host.current() instanceof NavigationActivity);
    }

    /** The app's request queue. */
    private static RequestQueue fila() throws ReflectiveOperationException {
        // The queue is a private field of the controller, read by reflection since the test adds a
        // listener to it.
        Field field = VolleyController.class.getDeclaredField("mRequestQueue");
        field.setAccessible(true);
        return (RequestQueue) field.get(VolleyController.getInstance(RuntimeEnvironment.getApplication()));
    }
}

/*
 * Each test resets the backend, makes an accepted cash ride for a client from Corrida.cliente and
 * opens its map with Viagem.mapa, keeping the ride map and the activity for the assertions.
 * novoValor has the backend recalculate the pickup with 4.5 more, advances the host with
 * Viagem.passar and waits for the value-change screen, which each test then accepts, cancels or
 * leaves unanswered.
 */
package br.com.wellaren.cluberlibrary.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import br.com.wellaren.cluberlibrary.R;

import backend.AcompanharApi;
import backend.Backend;
import host.Host;

/** A pickup value the server recalculated, seen on the map: accepted, cancelled, or left to time out. */
@RunWith(RobolectricTestRunner.class)
public class SolicitacaoAlteracaoValorActivityTest {
    private static Backend backend;
    private final Host host = new Host();
    private AcompanharApi acompanhar;
    private Map<String, Object> s;
    private MapsAcompanharActivity mapa;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = Host.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void followRide() throws Exception {
        backend.reset();
        acompanhar = backend.area(AcompanharApi.class);
        s = Viagem.aceita(backend, Corrida.cliente(host, backend), Viagem.DINHEIRO, "Estação da Luz");
        mapa = Viagem.mapa(host, s);
    }

    private SolicitacaoAlteracaoValorActivity novoValor() {
        acompanhar.recalcularRetirada((Long) s.get("SolicitacaoID"), 4.5);
        Viagem.passar(host, 10);
        return host.waitFor(SolicitacaoAlteracaoValorActivity.class);
    }

    @Test
    public void newValueIsShownAndAccepted() {
        SolicitacaoAlteracaoValorActivity valor = novoValor();
        // The old value 20.00 plus the added 4.50 gives 24.50, and the change itself shows as 0.00
        // before and 4.50 after.
        assertTrue(host.visibleTexts().containsAll(List.of("R$ 20.00", "R$ 24.50", "R$ 0.00", "R$ 4.50")));
        valor.findViewById(R.id.solicitacao_alteracao_btn_ok).performClick();
        host.waitUntil(() -> host.current() == mapa);
        Viagem.passar(host, 10);
        assertFalse(host.current() instanceof SolicitacaoAlteracaoValorActivity);
        // Accepting keeps the ride going: its status is unchanged and the screen does not come
        // back on the next check.
        assertEquals(2L, s.get("StatusSolicitacaoID"));
    }

    @Test
    public void cancellingCancelsTheRideAndTheMapCloses() {
        novoValor().findViewById(R.id.solicitacao_alteracao_btn_cancelar).performClick();
        Viagem.confirmar();
        host.waitUntil(() -> host.current() == mapa);
        assertEquals(6L, s.get("StatusSolicitacaoID"));
        host.waitUntil(() -> host.visibleTexts().contains("A viagem foi cancelada."));
    }

    @Test
    public void withoutAnAnswerItClosesAfterAMinute() {
        // With cancelling turned off on the backend, the screen shows no cancel button.
        acompanhar.cancelamentoRecalculoRetirada = false;
        SolicitacaoAlteracaoValorActivity valor = novoValor();
        assertFalse(valor.findViewById(R.id.solicitacao_alteracao_btn_cancelar).isShown());
        // 30 and then 31 more make 61, so the first check falls inside the minute and the second
        // just past it.
        Viagem.passar(host, 30);
        assertFalse(valor.isFinishing());
        Viagem.passar(host, 31);
        host.waitUntil(() -> host.current() == mapa);
        assertEquals(2L, s.get("StatusSolicitacaoID"));
    }
}

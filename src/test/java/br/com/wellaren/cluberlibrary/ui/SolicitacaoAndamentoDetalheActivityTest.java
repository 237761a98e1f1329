/*
 * Each test resets the backend, keeps its CorridaApi and makes a client with Corrida.cliente.
 * Rides come from Viagem.aceita, their map from Viagem.mapa, and detalhe taps the map's ride panel
 * to reach the detail screen. Tests change the ride on the backend (finish it, advance it, set a
 * cancel fee) or act on the screens, then check both the texts shown and the fields of the ride
 * map the backend returned.
 */
package br.com.wellaren.cluberlibrary.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.R;

import com.google.android.gms.maps.model.Polyline;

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
import host.Host;

/** The ride's details, opened from the map's ride panel: cancel (with its reason) and route change. */
@RunWith(RobolectricTestRunner.class)
public class SolicitacaoAndamentoDetalheActivityTest {
    private static Backend backend;
    private final Host host = new Host();
    private CorridaApi corrida;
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
        corrida = backend.area(CorridaApi.class);
        clienteId = Corrida.cliente(host, backend);
    }

    private SolicitacaoAndamentoDetalheActivity detalhe(MapsAcompanharActivity mapa) {
        mapa.findViewById(R.id.maps_acompanhar_view_viagem).performClick();
        return host.waitFor(SolicitacaoAndamentoDetalheActivity.class);
    }

    @Test
    public void detailsShowProviderAddressesValuePaymentCodeAndPassenger() throws Exception {
        Map<String, Object> s = Viagem.aceita(backend, clienteId, Viagem.DINHEIRO, "Estação da Luz");
        detalhe(Viagem.mapa(host, s));
        // The code has four characters; the screen shows the first and the fourth as separate
        // texts, so only those two are checked.
        String codigo = String.valueOf(s.get("CodigoVerificador"));
        assertEquals(4, codigo.length());
        List<String> textos = host.visibleTexts();
        assertTrue(textos.toString(), textos.containsAll(List.of("João Motorista", "Nota 4.8", "Fiat Argo prata", "ABC1D23",
                "Avenida Paulista, 1000 - Bela Vista", "Portão azul", "Estação da Luz - Luz", "R$ 20.00", "Dinheiro",
                "Passageiro", "Carlos Souza", codigo.substring(0, 1), codigo.substring(3))));
        assertTrue(textos.contains("Cancelar a viagem"));
    }

    @Test
    public void detailsCloseWhenTheRideEnds() throws Exception {
        Map<String, Object> s = Viagem.aceita(backend, clienteId, Viagem.DINHEIRO, "Estação da Luz");
        MapsAcompanharActivity mapa = Viagem.mapa(host, s);
        SolicitacaoAndamentoDetalheActivity detalhe = detalhe(mapa);
        Viagem.finalizar(backend, s);
        // Viagem.passar lets the map take in the finished ride; the detail screen on top of it
        // must close on its own.
        Viagem.passar(host, 10);
        host.waitUntil(() -> host.current() == mapa && host.visibleTexts().contains("A sua viagem foi finalizada."));
        assertTrue(detalhe.isFinishing());
    }

    @Test
    public void cancelShowsTheFeeThenAsksTheReasonAndTheMapCloses() throws Exception {
        // A fee of 5 is shown in the cancel confirmation as R$ 5.00.
        corrida.taxaCancelamento = 5;
        Viagem.config(host, "UTILIZA_MOTIVO_CANCELAMENTO", true);
        Map<String, Object> s = Viagem.aceita(backend, clienteId, Viagem.DINHEIRO, "Estação da Luz");
        MapsAcompanharActivity mapa = Viagem.mapa(host, s);
        detalhe(mapa).findViewById(R.id.solicitacao_andamento_detalhe_btn_cancelar).performClick();
        assertTrue(host.visibleTexts().toString(), host.visibleTexts().stream().anyMatch(t -> t.contains("R$ 5.00")));
        Viagem.confirmar();

        MotivoCancelamentoActivity motivo = host.waitFor(MotivoCancelamentoActivity.class);
        // The toast and the status show the ride is cancelled before any reason is chosen.
        assertEquals("Viagem cancelada.", ShadowToast.getTextOfLatestToast());
        assertEquals(6L, s.get("StatusSolicitacaoID"));
        motivo.findViewById(R.id.motivo_cancelamento_btn_ok).performClick();
        // Pressing OK with no reason picked only shows a toast and keeps the screen.
        assertEquals("Escolha um motivo.", ShadowToast.getTextOfLatestToast());
        RecyclerView list = motivo.findViewById(R.id.motivo_cancelamento_recyclerView);
        host.waitUntil(() -> list.getAdapter() != null);
        Linhas.linha(list, "Mudei de planos").performClick();
        motivo.findViewById(R.id.motivo_cancelamento_btn_ok).performClick();
        host.waitUntil(() -> host.current() == mapa);
        assertEquals(2L, s.get("MotivoCancelamentoID"));

        // After the reason is sent, time passes on the map, which then shows the cancel;
        // confirming it closes the map.
        Viagem.passar(host, 10);
        host.waitUntil(() -> host.visibleTexts().contains("A viagem foi cancelada."));
        Viagem.confirmar();
        assertTrue(mapa.isFinishing());
    }

    @Test
    public void cancelRefusedByTheBackendKeepsTheRide() throws Exception {
        Map<String, Object> s = Viagem.aceita(backend, clienteId, Viagem.DINHEIRO, "Estação da Luz");
        SolicitacaoAndamentoDetalheActivity detalhe = detalhe(Viagem.mapa(host, s));
        detalhe.findViewById(R.id.solicitacao_andamento_detalhe_btn_cancelar).performClick();
        // The ride ends on the backend between the tap and the confirmation, so the backend
        // refuses the cancel.
        Viagem.finalizar(backend, s);
        Viagem.confirmar();
        host.waitUntil(() -> "A solicitação já foi encerrada.".equals(ShadowToast.getTextOfLatestToast()));
        // The refusal keeps the detail screen open.
        assertFalse(detalhe.isFinishing());
        assertEquals(4L, s.get("StatusSolicitacaoID"));
    }

    @Test
    public void routeIsChangedExceptReachedStopsAndTheMapFollowsIt() throws Exception {
        Map<String, Object> s = Viagem.aceita(backend, clienteId, Viagem.DINHEIRO, "Rua Augusta", "Estação da Luz");
        // Each avancar moves the ride one step on the backend; the loop stops once the first stop
        // is marked Chegou.
        while (!Boolean.TRUE.equals(((Map<?, ?>) ((List<?>) s.get("lstDestino")).get(0)).get("Chegou"))) {
            corrida.avancar((Long) s.get("SolicitacaoID"));
        }
        MapsAcompanharActivity mapa = Viagem.mapa(host, s);
        detalhe(mapa).findViewById(R.id.solicitacao_andamento_detalhe_btn_alterar_destino).performClick();
        DestinoActivity destino = host.waitFor(DestinoActivity.class);
        EditText parada1 = destino.findViewById(R.id.destino_text_destino1);
        // A stop already reached is shown with its address and cannot be edited.
        assertEquals("Rua Augusta, 500 - Consolação", parada1.getText().toString());
        assertFalse(parada1.isEnabled());

        ((EditText) destino.findViewById(R.id.destino_text_destino2)).setText("");
        Corrida.escolher(host, destino, R.id.destino_text_destino2, "congonhas", "Aeroporto de Congonhas");
        destino.findViewById(R.id.destino_btn_pronto).performClick();
        Viagem.confirmar();
        host.waitUntil(() -> host.current() == mapa);
        Map<?, ?> parada2 = (Map<?, ?>) ((List<?>) s.get("lstDestino")).get(1);
        assertTrue(parada2.get("DestinoEndereco").toString().startsWith("Aeroporto de Congonhas"));
        // The backend marks the ride's route as changed.
        assertEquals(1, s.get("TrajetoAlterado"));

        // Waits until the map's first drawn line ends near the given point, the new second stop;
        // the empty-list guards keep the check false until a route is drawn.
        host.waitUntil(() -> {
            List<Polyline> linhas = MapsAcompanharActivityTest.mapa(mapa).polylines;
            List<com.google.android.gms.maps.model.LatLng> pontos = linhas.isEmpty() ? List.of() : linhas.get(0).getPoints();
            return !pontos.isEmpty() && MapsAcompanharActivityTest.perto(pontos.get(pontos.size() - 1), -23.6261, -46.6566);
        });
    }
}

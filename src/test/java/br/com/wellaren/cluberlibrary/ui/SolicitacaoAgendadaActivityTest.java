/*
 * Each test resets the shared backend and signs in through NavigationActivityTest.entrar, keeping
 * the client id from the returned map. agendada books a ride a given number of milliseconds from
 * now through Viagem.pedida, agendadas opens the screen from the navigation menu and waits for its
 * adapter, and puxar stands in for the user's pull-to-refresh. Tests compare list rows, detail
 * texts and the ride maps the backend returned, which they read again after the app acts.
 */
package br.com.wellaren.cluberlibrary.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoCliente;
import br.com.wellaren.cluberlibrary.util.AppUtil;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;
import backend.CorridaApi;
import backend.HistoricoApi;
import host.Host;

/** The scheduled rides from the home menu: list, detail, cancel, follow and a new booking. */
@RunWith(RobolectricTestRunner.class)
public class SolicitacaoAgendadaActivityTest {
    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86400000.
     */
    private static final long DIA = 86400000L;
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
        clienteId = (Long) NavigationActivityTest.entrar(host, backend).get("ClienteID");
    }

    private Map<String, Object> agendada(long daqui, String parada) throws Exception {
        // The offset is added to the current time: agendada(3 * DIA, ...) books the ride for three
        // days from now.
        return Viagem.pedida(backend, clienteId, Viagem.DINHEIRO, new Date(System.currentTimeMillis() + daqui), parada);
    }

    private RecyclerView agendadas() {
        SolicitacaoAgendadaActivity agendadas = NavigationActivityTest.abrir(host, R.id.nav_solicitacao_agendada, SolicitacaoAgendadaActivity.class);
        RecyclerView list = agendadas.findViewById(R.id.solicitacao_agendada_recyclerView);
        // Callers count and read rows right away, so the wait for the adapter comes before
        // returning.
        host.waitUntil(() -> list.getAdapter() != null);
        return list;
    }

    /** The user pulls the layout down: it spins and tells its listener. */
    private static void puxar(SwipeRefreshLayout layout) throws Exception {
        // setRefreshing only shows the spinner and does not call the listener, so the listener is
        // read from the private field and called by hand.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    @Test
    public void scheduledRidesSoonestFirstDetailAndCancelWithReason() throws Exception {
        // The later ride is booked first, so only sorting by date, not the booking order, can put
        // the ride of tomorrow at the top.
        Map<String, Object> depois = agendada(3 * DIA, "Rua Augusta");
        Map<String, Object> s = agendada(DIA, "Estação da Luz");
        // An accepted ride with no schedule; the count of 2 below shows it stays off this list.
        Viagem.aceita(backend, clienteId, Viagem.DINHEIRO, "Praça da Sé");
        // With reasons in use, cancelling opens MotivoCancelamentoActivity, which the test closes
        // further down.
        Viagem.config(host, "UTILIZA_MOTIVO_CANCELAMENTO", true);
        RecyclerView list = agendadas();
        assertEquals(2, list.getAdapter().getItemCount());
        String quando = AppUtil.formatDateTime((Date) s.get("DataHoraAgendamento"), "dd/MM/yy HH:mm");
        // A smaller index in the list of row texts means the row is shown higher, so the sooner
        // ride must come first.
        assertTrue(Linhas.todas(list).indexOf(quando) < Linhas.todas(list).indexOf(AppUtil.formatDateTime((Date) depois.get("DataHoraAgendamento"), "dd/MM/yy HH:mm")));

        Linhas.linha(list, quando).performClick();
        SolicitacaoAgendadaDetalheActivity detalhe = host.waitFor(SolicitacaoAgendadaDetalheActivity.class);
        assertTrue(host.visibleTexts().containsAll(List.of(quando, "Procurando prestador", String.valueOf(s.get("SolicitacaoID")),
                "Avenida Paulista, 1000 - Bela Vista", "Portão azul", "Estação da Luz - Luz", "Dinheiro")));
        assertFalse(detalhe.findViewById(R.id.solicitacao_agendada_detalhe_btn_acompanhar).isShown());
        assertFalse(detalhe.findViewById(R.id.solicitacao_agendada_detalhe_layout_prestador).isShown());
        detalhe.findViewById(R.id.solicitacao_agendada_detalhe_text_valor).performClick();
        // Closing the fare screen at once must bring the user back to the same detail activity.
        host.waitFor(SolicitacaoOkDetalheActivity.class).finish();
        host.waitUntil(() -> host.current() == detalhe);

        detalhe.findViewById(R.id.solicitacao_agendada_detalhe_btn_cancelar).performClick();
        Viagem.confirmar();
        host.waitFor(MotivoCancelamentoActivity.class).finish();
        // The backend's map already holds the new status once the reason screen closes, before the
        // list reloads.
        assertEquals(6L, s.get("StatusSolicitacaoID"));
        // After the cancel the list reloads with one ride left, the one three days out.
        host.waitUntil(() -> host.current() instanceof SolicitacaoAgendadaActivity && list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        assertFalse(Linhas.todas(list).contains(quando));
    }

    @Test
    public void pullToRefreshShowsTheRideTheProviderStartedWhichCanBeFollowed() throws Exception {
        Map<String, Object> s = agendada(DIA, "Estação da Luz");
        RecyclerView list = agendadas();
        assertTrue(Linhas.todas(list).contains("Procurando prestador"));

        // The backend moves the ride forward; the screen only learns of it through the pull below.
        backend.area(CorridaApi.class).avancar((Long) s.get("SolicitacaoID"));
        SwipeRefreshLayout swipe = host.current().findViewById(R.id.solicitacao_agendada_swiperefresh);
        puxar(swipe);
        // The spinner stopping marks the end of the reload started by the pull.
        host.waitUntil(() -> list.getAdapter() != null && !swipe.isRefreshing());
        assertTrue(Linhas.todas(list).contains("Prestador a caminho"));

        Linhas.linha(list, "Prestador a caminho").performClick();
        SolicitacaoAgendadaDetalheActivity detalhe = host.waitFor(SolicitacaoAgendadaDetalheActivity.class);
        host.waitUntil(() -> host.visibleTexts().containsAll(List.of("João Motorista", "Fiat Argo prata")));
        detalhe.findViewById(R.id.solicitacao_agendada_detalhe_btn_acompanhar).performClick();
        MapsAcompanharActivity mapa = host.waitFor(MapsAcompanharActivity.class);
        // The map screen receives the same ride id as the row that was opened.
        assertEquals(s.get("SolicitacaoID"), ((SolicitacaoCliente) mapa.getIntent().getSerializableExtra(SolicitacaoCliente.EXTRA_KEY)).getObjSolicitacao().getSolicitacaoID());
    }

    @Test
    public void newScheduledRideGoesThroughTheBookingWithItsDate() {
        NavigationActivityTest.abrir(host, R.id.nav_solicitacao_agendada, SolicitacaoAgendadaActivity.class)
                .findViewById(R.id.solicitacao_agendada_btn_nova_solicitacao).performClick();
        DataAgendamentoActivity data = host.waitFor(DataAgendamentoActivity.class);
        // The field takes the date with a four-digit year, unlike the list's two-digit format.
        String quando = AppUtil.formatDateTime(new Date(System.currentTimeMillis() + DIA), "dd/MM/yyyy HH:mm");
        ((EditText) data.findViewById(R.id.data_agendamento_edit_data)).setText(quando);
        data.findViewById(R.id.data_agendamento_btn_ok).performClick();
        DestinoActivity destino = host.waitFor(DestinoActivity.class);
        // The date typed on the scheduling screen reaches the destination screen as an extra.
        assertEquals(quando, AppUtil.formatDateTime((Date) destino.getIntent().getSerializableExtra("EXTRA_DATA_AGENDAMENTO"), "dd/MM/yyyy HH:mm"));
    }

    @Test
    public void backendErrorShowsTheErrorViewAPullReloadsAndNoRideShowsTheMessage() throws Exception {
        // Naming this endpoint makes its listing call fail, as the error text awaited below shows.
        backend.area(HistoricoApi.class).foraDoAr.add("Cliente/ListaSolicitacoesAgendadas");
        SolicitacaoAgendadaActivity agendadas = NavigationActivityTest.abrir(host, R.id.nav_solicitacao_agendada, SolicitacaoAgendadaActivity.class);
        host.waitUntil(() -> host.visibleTexts().contains("Serviço indisponível no momento."));
        assertTrue(agendadas.isStateErrorVisible());

        backend.area(HistoricoApi.class).foraDoAr.clear();
        // The error view has its own refresh layout, so the pull goes to it and not to the list's.
        SwipeRefreshLayout swipe = agendadas.findViewById(R.id.error_view_swiperefresh);
        puxar(swipe);
        // With the endpoint back and no ride booked, the reload shows the empty message, and the
        // button for a new booking is visible too.
        host.waitUntil(() -> host.visibleTexts().contains(agendadas.getString(R.string.solicitacao_agendada_msg_listar_vazio)) && !swipe.isRefreshing());
        assertTrue(host.visibleTexts().contains(agendadas.getString(R.string.solicitacao_agendada_btn_nova_solicitacao)));
    }
}

/*
 * Each test resets the backend, keeps its CorridaApi and makes a client with Corrida.cliente.
 * corridaPrecificada goes from the home through the destination screen to Estação da Luz and waits
 * for the home's ride panel, pagarEmDinheiro picks cash on the payment screen, and
 * solicitacaoCriada waits for the waiting screen's cancel button and takes the ride from the
 * backend store. Tests then check the ride the backend created, the dynamic fare confirmation, the
 * hand-off to the map, the cancel and a scheduled booking, whose date is turned on through shared
 * preferences.
 */
package br.com.wellaren.cluberlibrary.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoCliente;
import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import java.util.Date;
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
import backend.CorridaApi;
import host.Host;

/** Booking a ride from the home: price, payment, dynamic factor, request, waiting, hand-over. */
@RunWith(RobolectricTestRunner.class)
public class SolicitandoActivityTest {
    private static Backend backend;
    private final Host host = new Host();
    private CorridaApi corrida;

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
        Corrida.cliente(host, backend);
    }

    /** From the home: "Para onde?", the device position to Estação da Luz, priced. */
    private Activity corridaPrecificada() {
        Activity navigation = host.start(new Intent(host.application(), NavigationActivity.class));
        navigation.findViewById(R.id.navigation_btn_destino).performClick();
        Activity destino = host.waitFor(DestinoActivity.class);
        EditText origem = destino.findViewById(R.id.destino_text_origem);
        // The origin fills in after the screen opens, so the destination is picked only once it
        // has.
        host.waitUntil(() -> origem.getText().toString().startsWith("Avenida Paulista"));
        Corrida.escolher(host, destino, R.id.destino_text_destino1, "luz", "Estação da Luz");
        destino.findViewById(R.id.destino_btn_pronto).performClick();
        // The panel showing on the home means the prices have come back.
        host.waitUntil(() -> host.current() == navigation && navigation.findViewById(R.id.navigation_layout_corrida).isShown());
        return navigation;
    }

    private void pagarEmDinheiro(Activity navigation) {
        navigation.findViewById(R.id.navigation_btn_forma_pagamento).performClick();
        Activity pagamento = host.waitFor(FormaPagamentoActivity.class);
        RecyclerView list = pagamento.findViewById(R.id.forma_pagamento_recyclerView);
        host.waitUntil(() -> list.getAdapter() != null);
        Linhas.linha(list, "Dinheiro").performClick();
        // Choosing a row closes the payment screen and returns to the home.
        host.waitUntil(() -> host.current() == navigation);
    }

    private Map<String, Object> solicitacaoCriada(SolicitandoActivity solicitando) {
        host.waitUntil(() -> solicitando.findViewById(R.id.solicitando_btn_cancelar).isShown());
        // Each test creates at most one ride before this call, so the first value in the store is
        // that ride.
        return backend.store.solicitacoes.values().iterator().next();
    }

    @Test
    public void servicesArePricedThenPaymentChosenAndRideAsked() {
        Activity navigation = corridaPrecificada();
        RadioGroup servicos = navigation.findViewById(R.id.navigation_radio_servico);
        // Two services are priced; the second one is Moto, with its price in the button text.
        assertEquals(2, servicos.getChildCount());
        RadioButton moto = (RadioButton) servicos.getChildAt(1);
        assertTrue(moto.getText().toString().startsWith("Moto — R$ "));
        moto.setChecked(true);

        navigation.findViewById(R.id.navigation_btn_servico_detalhe).performClick();
        Activity detalhe = host.waitFor(ServicoItemDetalheActivity.class);
        assertTrue(host.visibleTexts().contains("Moto"));
        assertTrue(detalhe.findViewById(R.id.servico_item_detalhe_layout_valor_distancia).isShown());
        detalhe.onBackPressed();
        host.waitUntil(() -> host.current() == navigation);

        navigation.findViewById(R.id.navigation_btn_solicitar).performClick();
        // Asking with no payment chosen only shows a toast, and no ride is created.
        assertEquals(navigation.getString(R.string.msg_maps_forma_pagamento_nao_selecionado), ShadowToast.getTextOfLatestToast());
        pagarEmDinheiro(navigation);
        assertEquals("Dinheiro", ((TextView) navigation.findViewById(R.id.navigation_btn_forma_pagamento)).getText().toString());

        navigation.findViewById(R.id.navigation_btn_solicitar).performClick();
        Map<String, Object> s = solicitacaoCriada(host.waitFor(SolicitandoActivity.class));
        assertEquals("Moto", s.get("ServicoNome"));
        assertEquals("Avenida Paulista, 1000 - Bela Vista", s.get("OrigemEndereco"));
        // The ride carries the service picked on the home and the origin filled in on the
        // destination screen.
        assertEquals(1L, s.get("StatusSolicitacaoID"));
    }

    @Test
    public void dynamicFactorIsAcceptedOrDeclined() {
        // A factor of 1.5 makes asking open the confirmation, shown as 1,5x.
        corrida.fatorDinamico = 1.5;
        Activity navigation = corridaPrecificada();
        pagarEmDinheiro(navigation);

        navigation.findViewById(R.id.navigation_btn_solicitar).performClick();
        Activity tarifa = host.waitFor(TarifaDinamicaConfirmaActivity.class);
        assertTrue(host.visibleTexts().contains("1,5x"));
        tarifa.findViewById(R.id.tarifa_dinamica_confirma_btn_cancelar).performClick();
        host.waitUntil(() -> host.current() == navigation);
        // A short settle gives any stray request time to reach the backend before checking that
        // declining created no ride.
        host.settle(200);
        assertTrue(backend.store.solicitacoes.isEmpty());

        navigation.findViewById(R.id.navigation_btn_solicitar).performClick();
        host.waitFor(TarifaDinamicaConfirmaActivity.class).findViewById(R.id.tarifa_dinamica_confirma_btn_ok).performClick();
        Map<String, Object> s = solicitacaoCriada(host.waitFor(SolicitandoActivity.class));
        // The accepted factor is stored on the ride exactly, hence the zero delta.
        assertEquals(1.5, ((Number) s.get("FatorTabelaDinamica")).doubleValue(), 0);
    }

    @Test
    public void providerAcceptsAndTheRideIsHandedToTheMap() {
        Activity navigation = corridaPrecificada();
        pagarEmDinheiro(navigation);
        navigation.findViewById(R.id.navigation_btn_solicitar).performClick();
        SolicitandoActivity solicitando = host.waitFor(SolicitandoActivity.class);
        long id = (Long) solicitacaoCriada(solicitando).get("SolicitacaoID");
        assertTrue(host.visibleTexts().contains("Procurando um prestador…"));

        // avancar returns 2 here, and the waiting screen hands the ride to the map.
        assertEquals(2, corrida.avancar(id));
        MapsAcompanharActivity mapa = host.waitFor(MapsAcompanharActivity.class);
        SolicitacaoCliente aceita = (SolicitacaoCliente) mapa.getIntent().getSerializableExtra(SolicitacaoCliente.EXTRA_KEY);
        assertEquals(id, aceita.getObjSolicitacao().getSolicitacaoID());
        assertEquals(501, aceita.getObjSolicitacao().getPrestadorID());
        assertTrue(solicitando.isFinishing());
        // The waiting screen finishes with RESULT_OK once the ride goes to the map.
        assertEquals(Activity.RESULT_OK, shadowOf(solicitando).getResultCode());
    }

    @Test
    public void cancellingWhileWaitingCancelsTheRequest() {
        Activity navigation = corridaPrecificada();
        pagarEmDinheiro(navigation);
        navigation.findViewById(R.id.navigation_btn_solicitar).performClick();
        SolicitandoActivity solicitando = host.waitFor(SolicitandoActivity.class);
        Map<String, Object> s = solicitacaoCriada(solicitando);

        // Back asks for confirmation; its positive button cancels the request.
        solicitando.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.waitUntil(() -> host.current() == navigation);
        assertEquals(6L, s.get("StatusSolicitacaoID"));
        // The ride panel stays on the home after the cancel.
        assertTrue(navigation.findViewById(R.id.navigation_layout_corrida).isShown());
    }

    @Test
    public void scheduledRideIsBookedWithItsDate() {
        // The flag turns on the scheduling field of the destination screen that the test taps
        // below.
        SharedPreferencesUtil.getAppSharedPreferences(host.application()).edit().putBoolean("AGENDAMENTO_TELA_INICIAL", true).commit();
        Activity navigation = host.start(new Intent(host.application(), NavigationActivity.class));
        navigation.findViewById(R.id.navigation_btn_destino).performClick();
        Activity destino = host.waitFor(DestinoActivity.class);
        destino.findViewById(R.id.destino_text_data_agendamento).performClick();
        Activity data = host.waitFor(DataAgendamentoActivity.class);
        // 86400000 ms is one day, so the booking is for this time tomorrow.
        String quando = AppUtil.formatDateTime(new Date(System.currentTimeMillis() + 86400000L), "dd/MM/yyyy HH:mm");
        ((EditText) data.findViewById(R.id.data_agendamento_edit_data)).setText(quando);
        data.findViewById(R.id.data_agendamento_btn_ok).performClick();
        host.waitUntil(() -> host.current() == destino);
        EditText origem = destino.findViewById(R.id.destino_text_origem);
        host.waitUntil(() -> origem.getText().toString().startsWith("Avenida Paulista"));
        Corrida.escolher(host, destino, R.id.destino_text_destino1, "congonhas", "Aeroporto de Congonhas");
        destino.findViewById(R.id.destino_btn_pronto).performClick();
        host.waitUntil(() -> host.current() == navigation && navigation.findViewById(R.id.navigation_layout_corrida).isShown());
        // The home's route text names the scheduled date.
        assertTrue(((TextView) navigation.findViewById(R.id.navigation_text_trajeto)).getText().toString().contains("Agendada para " + quando));
        pagarEmDinheiro(navigation);

        navigation.findViewById(R.id.navigation_btn_solicitar).performClick();
        SolicitandoActivity solicitando = host.waitFor(SolicitandoActivity.class);
        // A scheduled booking shows its message in a framework AlertDialog, not the androidx one
        // used for the cancel.
        host.waitUntil(() -> host.visibleTexts().contains(solicitando.getString(R.string.msg_solicitando_agendada)));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.waitUntil(() -> host.current() == navigation);
        Map<String, Object> s = backend.store.solicitacoes.values().iterator().next();
        assertNotNull(s.get("DataHoraAgendamento"));
        assertEquals(quando, AppUtil.formatDateTime((Date) s.get("DataHoraAgendamento"), "dd/MM/yyyy HH:mm"));
        // Unlike a cancelled request, a scheduled booking hides the ride panel on return to the
        // home.
        assertFalse(navigation.findViewById(R.id.navigation_layout_corrida).isShown());
    }
}

/*
 * Robolectric test of ride scheduling. It enables scheduling on the start screen with a seven-day
 * limit, opens DestinoActivity at Avenida Paulista, and opens DataAgendamentoActivity from the
 * schedule label. There it checks that a time too soon and one too far ahead are refused, and that
 * a time two days ahead is accepted. After a destination is picked, the date must come back in
 * DestinoActivity's result intent. Before each test the backend is reset and Corrida.cliente logs
 * in a client whose device is at Paulista.
 */
package br.com.wellaren.cluberlibrary.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.google.android.material.textfield.TextInputLayout;

import java.util.Date;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;
import host.Host;

@RunWith(RobolectricTestRunner.class)
public class DataAgendamentoActivityTest {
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
        // Creates the client, stores its id as the logged user, grants the location permission and
        // simulates the device at Paulista.
        Corrida.cliente(host, backend);
    }

    @Test
    public void scheduleRefusesTooSoonAndTooLateThenTheTripCarriesTheDate() {
        // The preferences are written before DestinoActivity starts, so they are already in place
        // when the screen is built; the limit of 7 days lies between the 2 days accepted and the 9
        // days refused below.
        SharedPreferencesUtil.getAppSharedPreferences(host.application()).edit()
                .putBoolean("AGENDAMENTO_TELA_INICIAL", true).putInt("MAXIMO_DIAS_AGENDAMENTO", 7).commit();
        Activity destino = host.start(new Intent(host.application(), DestinoActivity.class)
                .putExtra(DestinoActivity.EXTRA_LATITUDE, Corrida.PAULISTA.latitude).putExtra(DestinoActivity.EXTRA_LONGITUDE, Corrida.PAULISTA.longitude));
        TextView agendamento = destino.findViewById(R.id.destino_text_data_agendamento);
        assertEquals("Agendar viagem", agendamento.getText().toString());
        agendamento.performClick();
        Activity data = host.waitFor(DataAgendamentoActivity.class);
        EditText edit = data.findViewById(R.id.data_agendamento_edit_data);
        TextInputLayout input = data.findViewById(R.id.data_agendamento_textInput_data);

        // 5 * 60000 ms is five minutes ahead, which the screen refuses as earlier than its
        // minimum.
        edit.setText(AppUtil.formatDateTime(new Date(System.currentTimeMillis() + 5 * 60000), "dd/MM/yyyy HH:mm"));
        data.findViewById(R.id.data_agendamento_btn_ok).performClick();
        assertEquals(data.getString(R.string.data_agendamento_msg_erro_data_minima), input.getError().toString());
        // 9 * 86400000 ms is nine days ahead, past the seven-day maximum set above.
        edit.setText(AppUtil.formatDateTime(new Date(System.currentTimeMillis() + 9 * 86400000L), "dd/MM/yyyy HH:mm"));
        data.findViewById(R.id.data_agendamento_btn_ok).performClick();
        assertEquals(data.getString(R.string.data_agendamento_msg_erro_data_maximo), input.getError().toString());
        // Both refusals leave the screen open instead of returning a date.
        assertFalse(data.isFinishing());

        // Two days ahead falls inside the limits; the date is kept as minute-precision text so the
        // later comparisons drop seconds on both sides.
        String quando = AppUtil.formatDateTime(new Date(System.currentTimeMillis() + 2 * 86400000L), "dd/MM/yyyy HH:mm");
        edit.setText(quando);
        data.findViewById(R.id.data_agendamento_btn_ok).performClick();
        // Waits both for the return to DestinoActivity and for the label to show the chosen date.
        host.waitUntil(() -> host.current() == destino && agendamento.getText().toString().equals("Agendada para " + quando));

        EditText origem = destino.findViewById(R.id.destino_text_origem);
        // The origin must be filled from the device position before a destination is picked.
        host.waitUntil(() -> origem.getText().toString().startsWith("Avenida Paulista"));
        Corrida.escolher(host, destino, R.id.destino_text_destino1, "augusta", "Rua Augusta");
        destino.findViewById(R.id.destino_btn_pronto).performClick();
        host.waitUntil(destino::isFinishing);
        // The returned Date is formatted with the same pattern, so it matches the typed value to
        // the minute.
        assertEquals(quando, AppUtil.formatDateTime((Date) shadowOf(destino).getResultIntent().getSerializableExtra("EXTRA_DATA_AGENDAMENTO"), "dd/MM/yyyy HH:mm"));
    }
}

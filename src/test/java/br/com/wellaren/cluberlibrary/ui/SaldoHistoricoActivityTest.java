/*
 * Robolectric tests for the balance statement screen, run against one backend started for the
 * whole class and reset before each test. Each test seeds entries through DinheiroApi for a client
 * made in resetBackend, whose id is written under USUARIO_ID in the app's shared preferences so
 * the screen loads that client. The tests then drive the screen's two date fields through their
 * date pickers and wait on the list, its visible texts or the activity's private mTasking flag,
 * which ocupada reads by reflection.
 */
package br.com.wellaren.cluberlibrary.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import java.util.Calendar;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;
import backend.DinheiroApi;
import host.Host;

@RunWith(RobolectricTestRunner.class)
public class SaldoHistoricoActivityTest {
    /**
     * Static so one backend serves every test in the class, between startBackend and stopBackend.
     */
    private static Backend backend;
    private final Host host = new Host();
    private DinheiroApi dinheiro;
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
        // Reset comes before the client is created, so each test sees only its own client and
        // entries.
        backend.reset();
        dinheiro = backend.area(DinheiroApi.class);
        // The store returns a map; its ClienteID entry is cast to Long and unboxed, so a missing
        // key would throw NullPointerException here.
        clienteId = (Long) backend.store.novoCliente("Maria Silva", "maria@exemplo.com", "123", "11999990000").get("ClienteID");
        // commit writes synchronously, so the id is stored before any activity of the test is
        // started.
        SharedPreferencesUtil.getAppSharedPreferences(host.application()).edit().putLong("USUARIO_ID", clienteId).commit();
    }

    /**
     * Goes back whole calendar days from now, keeping the time of day: on the 3rd, diasAtras(6)
     * lands on the 28th or 27th of the month before, since add rolls across month ends.
     */
    static Date diasAtras(int dias) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -dias);
        return calendar.getTime();
    }

    private static boolean ocupada(Activity activity) {
        try {
            // Reflection on the private field: a renamed field ends the test with an
            // AssertionError instead of a silent false.
            java.lang.reflect.Field tasking = SaldoHistoricoActivity.class.getDeclaredField("mTasking");
            tasking.setAccessible(true);
            return tasking.getBoolean(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The user picks a date in the field's date picker. */
    static void escolherData(Host host, View campo, Date data) {
        marcarData(campo, data);
        host.step();
    }

    /**
     * Picks a date with no step after it: the screen takes the pick at the next step, in the same
     * pass as a pick made after it, so the request of this one is still in flight then.
     */
    static void marcarData(View campo, Date data) {
        campo.performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(data);
        // Calendar.MONTH is zero-based like the month updateDate takes, so the values pass
        // straight through.
        dialog.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void statementOfTheLastWeekComesInPagesOf50() {
        // Ten days back lies outside the last week, so this entry must never be listed.
        dinheiro.lancarSaldo(clienteId, diasAtras(10), "Recarga antiga", 100);
        // Sixty debits of 1 six days back; after the recharge of 100 the balance left by the last
        // one is 100 - 60 = 40, the value checked on the row of Viagem 60.
        for (int i = 1; i <= 60; i++) {
            dinheiro.lancarSaldo(clienteId, diasAtras(6), "Viagem " + i, -1);
        }
        host.start(new Intent(host.application(), NavigationActivity.class));
        Activity activity = NavigationActivityTest.abrir(host, R.id.nav_extrato, SaldoHistoricoActivity.class);
        RecyclerView list = activity.findViewById(R.id.saldo_historico_recyclerView);
        host.waitUntil(() -> list.getAdapter() != null);
        assertTrue(host.visibleTexts().containsAll(java.util.Arrays.asList("Valor (R$)", "Saldo (R$)")));
        // The first page holds 50 of the 60 entries of the week.
        assertEquals(50, list.getAdapter().getItemCount());
        assertTrue(Linhas.textos(Linhas.linha(list, "Viagem 60")).containsAll(java.util.Arrays.asList("-1,00", "40,00")));

        // The returned texts are not used here; the wait below expects the remaining 10 rows to
        // bring the count to 60.
        Linhas.todas(list);
        host.waitUntil(() -> list.getAdapter().getItemCount() == 60);
        assertTrue(Linhas.todas(list).contains("Viagem 1"));
        assertTrue(!Linhas.todas(list).contains("Recarga antiga"));
    }

    @Test
    public void periodWithoutEntriesOrStartingAfterItsEndShowsTheMessage() {
        dinheiro.lancarSaldo(clienteId, diasAtras(1), "Recarga", 50);
        Activity activity = host.start(new Intent(host.application(), SaldoHistoricoActivity.class));
        RecyclerView list = activity.findViewById(R.id.saldo_historico_recyclerView);
        // The one entry of yesterday is the only row, so the first page is complete at one item.
        host.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        // The laid-out list asks for its next page; these filters are picked once it has come.
        host.settle(300);
        host.waitUntil(() -> !ocupada(activity));

        // An end date three days back leaves out the only entry, made one day back.
        escolherData(host, activity.findViewById(R.id.saldo_historico_edit_filtro_data_fim), diasAtras(3));
        host.waitUntil(() -> host.visibleTexts().contains("Nenhum lançamento no período."));

        // A start two days back now comes after the end three days back, which the screen reports
        // instead of loading, with the list hidden.
        escolherData(host, activity.findViewById(R.id.saldo_historico_edit_filtro_data_inicio), diasAtras(2));
        host.waitUntil(() -> host.visibleTexts().contains("Período inválido: a data inicial deve ser anterior à final."));
        assertTrue(!list.isShown());
    }

    @Test
    public void dateChosenWhileAPageLoadsShowsItsPeriod() {
        dinheiro.lancarSaldo(clienteId, diasAtras(1), "Recarga", 50);
        Activity activity = host.start(new Intent(host.application(), SaldoHistoricoActivity.class));
        // The end date is picked while the page asked for by the start date just picked is in flight.
        marcarData(activity.findViewById(R.id.saldo_historico_edit_filtro_data_inicio), diasAtras(5));
        escolherData(host, activity.findViewById(R.id.saldo_historico_edit_filtro_data_fim), diasAtras(3));
        host.waitUntil(() -> host.visibleTexts().contains("Nenhum lançamento no período."));
    }
}

/*
 * Tests the notification alerts screen and the home menu item whose title counts unread alerts.
 * The first test adds two alerts in the push area and opens the home. It then follows how taps and
 * long presses on rows change each alert's Lido flag and the count in the menu title. The second
 * test makes the push area fail so the screen shows its error view, then retries into the
 * empty-list message.
 */
package br.com.wellaren.cluberlibrary.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.R;

import com.google.android.material.navigation.NavigationView;

import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;
import backend.PushApi;
import host.Host;

/** The notification alerts from the home menu, whose item shows how many are unread. */
@RunWith(RobolectricTestRunner.class)
public class AlertaNotificacaoActivityTest {
    private static Backend backend;
    private final Host host = new Host();
    /**
     * The backend's push area, fetched again in resetBackend right after each reset.
     */
    private PushApi push;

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
        push = backend.area(PushApi.class);
    }

    /**
     * Reads the title of the alerts item in the home's navigation menu, for example "Notificações
     * (2)" with two unread alerts. It takes the home activity as a parameter, so it keeps working
     * while another screen is in front.
     */
    static String itemAlertas(Activity navigation) {
        NavigationView menu = navigation.findViewById(R.id.navigation_view);
        return menu.getMenu().findItem(R.id.nav_alerta_notificacao).getTitle().toString();
    }

    @Test
    public void tapMarksReadLongPressUnreadAndTheMenuCountFollows() {
        // The ClienteID read from the map that entrar returns owns both alerts created next.
        long clienteId = (Long) NavigationActivityTest.entrar(host, backend).get("ClienteID");
        push.novoAlerta(clienteId, "Manutenção", "O app para às 2h.");
        push.novoAlerta(clienteId, "Promoção", "Viagens com 10% de desconto hoje.");
        // The home counts the unread alerts when it opens.
        Activity navigation = host.start(new Intent(host.application(), NavigationActivity.class));
        // The count appears only some time after the home opens, so the title is polled instead of
        // read once.
        host.waitUntil(() -> itemAlertas(navigation).equals("Notificações (2)"));

        Activity alertas = NavigationActivityTest.abrir(host, R.id.nav_alerta_notificacao, AlertaNotificacaoActivity.class);
        RecyclerView list = alertas.findViewById(R.id.alerta_notificacao_recyclerView);
        host.waitUntil(() -> list.getAdapter() != null);
        assertTrue(Linhas.todas(list).containsAll(List.of("Promoção", "Viagens com 10% de desconto hoje.", "Manutenção")));
        // Promoção was created second, so the list must show the newer alert above the older one.
        assertTrue(Linhas.todas(list).indexOf("Promoção") < Linhas.todas(list).indexOf("Manutenção"));

        Linhas.linha(list, "Promoção").performClick();
        host.waitUntil(() -> itemAlertas(navigation).equals("Notificações (1)"));
        // push.alertas keeps creation order, so index 1 is Promoção and index 0 is Manutenção.
        assertEquals(true, push.alertas.get(1).get("Lido"));
        // A long press on an unread one and a tap on a read one change nothing.
        Linhas.linha(list, "Manutenção").performLongClick();
        Linhas.linha(list, "Promoção").performClick();
        // No change is expected here, so there is no condition to wait for; the test lets pending
        // work run for 300 ms and then checks that Manutenção is still unread.
        host.settle(300);
        assertEquals(false, push.alertas.get(0).get("Lido"));

        Linhas.linha(list, "Promoção").performLongClick();
        // A long press on a read alert marks it unread again, so the count goes back from 1 to 2.
        host.waitUntil(() -> itemAlertas(navigation).equals("Notificações (2)"));
        assertEquals(false, push.alertas.get(1).get("Lido"));
    }

    @Test
    public void listThatFailsOffersRetryAndAnEmptyListSaysSo() {
        NavigationActivityTest.entrar(host, backend);
        // With foraDoAr set, the list request fails and the screen must show its
        // unavailable-service text.
        push.foraDoAr = true;
        Activity alertas = NavigationActivityTest.abrir(host, R.id.nav_alerta_notificacao, AlertaNotificacaoActivity.class);
        host.waitUntil(() -> host.visibleTexts().contains("Serviço indisponível."));

        // The failure is cleared first, then the error view's second child is clicked as its retry
        // control; with no alerts the reload must end in the empty-list text.
        push.foraDoAr = false;
        ((ViewGroup) alertas.findViewById(R.id.error_view)).getChildAt(1).performClick();
        host.waitUntil(() -> host.visibleTexts().contains("Você não tem notificações."));
    }
}

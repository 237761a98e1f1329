/*
 * Tests the push diagnostic screen, reached from the navigation menu after signing in through the
 * NavigationActivityTest helpers. The screen runs two steps: it registers the device's Firebase
 * token with the backend, then asks for a test push. It marks each step with an icon, which icone
 * reads back. The second test first makes the push fail through PushApi.falhaFcm, then removes the
 * client and retries with the button so that registration fails too.
 */
package br.com.wellaren.cluberlibrary.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ImageView;

import br.com.wellaren.cluberlibrary.R;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;
import backend.PushApi;
import host.Host;

/** The push test from the home menu: the device registered, a test push asked and received. */
@RunWith(RobolectricTestRunner.class)
public class FcmTesteActivityTest {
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
    }

    /** The step's icon: green check, red error, or none (0). */
    static int icone(Activity activity, int imageId) {
        ImageView image = activity.findViewById(imageId);
        return image.getDrawable() == null ? 0 : shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void registersTheDeviceAndTheTestPushArrives() {
        long clienteId = (Long) NavigationActivityTest.entrar(host, backend).get("ClienteID");
        FcmTesteActivity teste = NavigationActivityTest.abrir(host, R.id.nav_fcm_teste, FcmTesteActivity.class);
        // The push "FCM" arrives: step 2 turns green.
        host.waitUntil(() -> icone(teste, R.id.fcm_teste_img_push) == R.drawable.ic_check_circle_green_24dp);
        assertTrue(host.visibleTexts().containsAll(java.util.List.of("Aparelho registrado no servidor.", "Diagnóstico concluído.")));
        assertEquals(R.drawable.ic_check_circle_green_24dp, icone(teste, R.id.fcm_teste_img_token));
        // The token stored for the client is the one Firebase hands the app, which shows that
        // registration sent the real token.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), backend.store.fcmToken(clienteId));
        assertTrue(teste.findViewById(R.id.fcm_teste_btn).isShown());
    }

    @Test
    public void pushRefusedByGoogleOrDeviceNotRegisteredShowTheStepInError() {
        long clienteId = (Long) NavigationActivityTest.entrar(host, backend).get("ClienteID");
        // Set before the screen opens, so the first diagnostic run already fails; the message
        // shown then wraps the error in a JSON array.
        backend.area(PushApi.class).falhaFcm = "InvalidRegistration";
        FcmTesteActivity teste = NavigationActivityTest.abrir(host, R.id.nav_fcm_teste, FcmTesteActivity.class);
        host.waitUntil(() -> host.visibleTexts().contains("Diagnóstico concluído."));
        assertTrue(host.visibleTexts().contains("O servidor não conseguiu enviar a notificação: [{\"error\":\"InvalidRegistration\"}]"));
        assertEquals(R.drawable.ic_check_circle_green_24dp, icone(teste, R.id.fcm_teste_img_token));
        assertEquals(R.drawable.ic_error_red_24dp, icone(teste, R.id.fcm_teste_img_push));

        // Without the client, the retry fails at registration. The push step is then left with no
        // icon, and the run still ends with "Diagnóstico concluído.".
        backend.store.clientes.remove(clienteId);
        teste.findViewById(R.id.fcm_teste_btn).performClick();
        host.waitUntil(() -> host.visibleTexts().contains("Cliente não encontrado."));
        assertEquals(R.drawable.ic_error_red_24dp, icone(teste, R.id.fcm_teste_img_token));
        assertEquals(0, icone(teste, R.id.fcm_teste_img_push));
        assertTrue(host.visibleTexts().contains("Diagnóstico concluído."));
    }
}

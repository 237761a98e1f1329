/*
 * Drives the splash screen end to end under Robolectric against a local backend that is started
 * once per class, reset before each test and stopped after all of them. Each test launches the app
 * through Host and waits on dialogs, views or backend state instead of sleeping. It then checks
 * where the user ends up: at login after the location prompt, at the store when an update is
 * required, at an error with a working retry when the backend is down, or with the push token
 * stored for a saved user.
 */
package br.com.wellaren.cluberlibrary.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;
import backend.InicioApi;
import host.Host;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * Static because JUnit's class hooks are static; the retry test reassigns it, so the hooks and
     * later tests use whichever instance is running.
     */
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

    @Test
    public void startWithoutUserAsksForLocationAndOpensLogin() {
        host.launch();
        // The location prompt is a platform AlertDialog, hence that cast, and its positive button
        // lets startup go on to login.
        host.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        LoginActivity login = host.waitFor(LoginActivity.class);
        assertTrue(login.findViewById(R.id.login_edit_usuario).isShown());
        assertTrue(login.findViewById(R.id.login_edit_senha).isShown());
        assertTrue(host.visibleTexts().contains("Entrar"));
    }

    @Test
    public void startWhenUpdateIsNeededOpensTheStore() {
        // A minimum version of 999 sends startup down the update path, whose androidx AlertDialog
        // opens the store from its positive button.
        backend.area(InicioApi.class).versaoMinima = 999;
        host.launch();
        host.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();

        Intent store = host.outside.get(0);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().startsWith("https://play.google.com/store/apps/details"));
    }

    @Test
    public void startWithBackendDownShowsErrorAndRetryGoesOn() throws Exception {
        int port = Integer.parseInt(backend.url().replaceAll(".*:(\\d+)/.*", "$1"));
        backend.stop();
        host.launch();
        host.waitUntil(() -> host.current().findViewById(R.id.splash_button).isShown());
        TextView erro = host.current().findViewById(R.id.splash_textView);
        assertEquals(host.current().getString(R.string.msg_splash_config_sistema_erro), erro.getText().toString());

        // Restarted on the saved port and stored back in the static field, so stopBackend shuts
        // down this instance.
        backend = Backend.start(port);
        ((Button) host.current().findViewById(R.id.splash_button)).performClick();
        host.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.waitFor(LoginActivity.class);
    }

    @Test
    public void pushTokenReachesTheBackendForTheLoggedUser() {
        Map<String, Object> cliente = new LinkedHashMap<>();
        cliente.put("ClienteID", 7L);
        backend.store.clientes.put(7L, cliente);
        // commit writes synchronously, so the saved user id is in place before launch reads it.
        SharedPreferencesUtil.getAppSharedPreferences(host.application()).edit().putLong("USUARIO_ID", 7).commit();

        host.launch();
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // Only a stored token for client 7 equal to the device's FCM token ends the wait.
        host.waitUntil(() -> token.equals(backend.store.fcmToken(7)));
    }
}

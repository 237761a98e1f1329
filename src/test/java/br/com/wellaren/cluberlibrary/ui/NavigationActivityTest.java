/*
 * Tests the home screen with a client logged in by writing straight into the app's preferences
 * instead of going through the login screen. entrar creates a validated client in the backend,
 * saves its data and starts NavigationActivity. abrir and headerNome are static so other screen
 * tests can use the side menu and its header. The backend is started once for the class and reset
 * before each test.
 */
package br.com.wellaren.cluberlibrary.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.FirebaseMessaging;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;
import host.Host;

@RunWith(RobolectricTestRunner.class)
public class NavigationActivityTest {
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

    /**
     * A validated user of the backend, logged in as Cliente.loginOuContinuarCadastro keeps it, on
     * the home screen.
     */
    static Map<String, Object> entrar(Host host, Backend backend) {
        Map<String, Object> cliente = backend.store.novoCliente("Maria Souza", "maria@exemplo.com", "segredo", "11987654321");
        cliente.put("TelefoneValido", true);
        cliente.put("EmailValido", true);
        // commit writes synchronously, unlike apply, so the activity started next reads these
        // values; URL_ADMIN is the backend's address with its API path replaced by /admin/.
        SharedPreferencesUtil.getAppSharedPreferences(host.application()).edit()
                .putLong("USUARIO_ID", (Long) cliente.get("ClienteID"))
                .putString("NOME", (String) cliente.get("ClienteNome"))
                .putString("EMAIL", (String) cliente.get("Email"))
                .putString("TELEFONE", (String) cliente.get("Celular"))
                .putString("FOTO", (String) cliente.get("Foto"))
                .putBoolean("TELEFONE_VALIDO", true)
                .putBoolean("EMAIL_VALIDO", true)
                .putFloat("NOTA_MEDIA", ((Number) cliente.get("NotaMedia")).floatValue())
                .putString("URL_ADMIN", backend.url().replace(Backend.API, "/admin/"))
                .commit();
        host.start(new Intent(host.application(), NavigationActivity.class));
        return cliente;
    }

    /** Taps the home menu's item and waits for its screen. */
    static <T extends Activity> T abrir(Host host, int itemId, Class<T> tela) {
        NavigationView menu = host.current().findViewById(R.id.navigation_view);
        // performIdentifierAction runs the item as a tap would, so the activity's own listener
        // handles it.
        menu.getMenu().performIdentifierAction(itemId, 0);
        return host.waitFor(tela);
    }

    static TextView headerNome(Activity navigation) {
        return header(navigation, R.id.navigation_header_nome);
    }

    private static TextView header(Activity navigation, int id) {
        NavigationView menu = navigation.findViewById(R.id.navigation_view);
        // The header views are read from index 0, the first header view of the NavigationView.
        return menu.getHeaderView(0).findViewById(id);
    }

    @Test
    public void headerShowsUserAndLogoutItemGoesBackToLogin() {
        entrar(host, backend);
        assertEquals("Maria Souza", headerNome(host.current()).getText().toString());

        abrir(host, R.id.nav_logout, LoginActivity.class);
        // Logging out must put USUARIO_ID back to the default 0.
        assertEquals(0, SharedPreferencesUtil.getAppSharedPreferences(host.application()).getLong("USUARIO_ID", 0));
        // One more step lets the switch finish, so the login screen becomes the current one.
        host.step();
        assertTrue(host.current() instanceof LoginActivity);
    }

    @Test
    public void headerShowsTheRatingAndTheBalancePushedWhileTheHomeIsOpen() {
        long clienteId = (Long) entrar(host, backend).get("ClienteID");
        // The token is stored for this client so the push sent below is addressed to this device.
        backend.store.setFcmToken(clienteId, FirebaseMessaging.getInstance().getToken().getResult());
        TextView saldo = header(host.current(), R.id.navigation_header_saldo);
        assertEquals("Nota 5.0", header(host.current(), R.id.navigation_header_nota).getText().toString());
        // The balance stays empty until a push brings it.
        assertEquals("", saldo.getText().toString());

        // A push of type AS with 57.3 must show in the header while the home screen is open,
        // formatted with two decimals as R$ 57.30.
        backend.push(clienteId, "AS", 57.3);
        host.waitUntil(() -> saldo.getText().toString().equals("R$ 57.30"));
    }
}

/*
 * Exercises the e-mail confirmation screen. Before each test the backend is reset and a client is
 * created with a validated phone, so login skips phone validation and opens ValidarEmailActivity,
 * which sends the confirmation link at once. Tests open the links the backend recorded with a
 * plain HTTP request. They check that validation passes only after the current link is opened, and
 * that changing the address voids the old link and lets a new one be sent.
 */
package br.com.wellaren.cluberlibrary.ui;

import static br.com.wellaren.cluberlibrary.ui.LoginActivityTest.digitar;
import static br.com.wellaren.cluberlibrary.ui.LoginActivityTest.entrar;
import static br.com.wellaren.cluberlibrary.ui.LoginActivityTest.esperarToast;
import static br.com.wellaren.cluberlibrary.ui.LoginActivityTest.prefs;
import static br.com.wellaren.cluberlibrary.ui.LoginActivityTest.texto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.wellaren.cluberlibrary.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;
import backend.ContaApi;
import host.Host;

@RunWith(RobolectricTestRunner.class)
public class ValidarEmailActivityTest {
    private static Backend backend;
    private final Host host = new Host();
    /**
     * Created fresh in resetBackend; the assertions on it after the app acts rely on the backend
     * updating this same map.
     */
    private Map<String, Object> cliente;
    private long id;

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
        cliente = backend.store.novoCliente("Fabi", "fabi@email.com", "segredo", "11987654321");
        // Without this flag, login would stop at phone validation instead of reaching the e-mail
        // screen.
        cliente.put("TelefoneValido", true);
        id = (Long) cliente.get("ClienteID");
    }

    /** Logs in the user, whose e-mail is not yet confirmed; the screen sends the e-mail as it opens. */
    private ValidarEmailActivity entrarSemEmailValido() {
        entrar(host, "fabi@email.com", "segredo");
        ValidarEmailActivity activity = host.waitFor(ValidarEmailActivity.class);
        // Waiting for the toast ensures the link was sent, so linksEmail has an entry for the
        // client before a test reads it.
        esperarToast(host, "Enviamos um link de confirmação para fabi@email.com.");
        return activity;
    }

    /** Opens a link of the e-mail, as the user does in a browser. */
    private static String abrir(String link) throws IOException {
        // try-with-resources closes the stream, and a failed request throws IOException out of the
        // test.
        try (InputStream in = new URL(link).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void validateGoesOnOnlyAfterTheLinkIsOpened() throws Exception {
        ValidarEmailActivity validar = entrarSemEmailValido();
        assertEquals("fabi@email.com", texto(validar, R.id.validar_email_text_email));

        validar.findViewById(R.id.validar_email_btn).performClick();
        esperarToast(host, "O e-mail ainda não foi confirmado. Abra o link que enviamos.");
        assertEquals(validar, host.current());

        // Opening the recorded link is what confirms the address; the page text shows the backend
        // accepted it, and only then does the button move on.
        assertTrue(abrir(backend.area(ContaApi.class).linksEmail.get(id)).contains("E-mail confirmado."));
        validar.findViewById(R.id.validar_email_btn).performClick();
        host.waitFor(NavigationActivity.class);
        assertTrue(prefs(host).getBoolean("EMAIL_VALIDO", false));
    }

    @Test
    public void editedEmailGetsItsOwnLinkResendAndLogout() throws Exception {
        ValidarEmailActivity validar = entrarSemEmailValido();
        // Kept from before the edit so the test can check that it stops working.
        String linkAntigo = backend.area(ContaApi.class).linksEmail.get(id);

        validar.findViewById(R.id.validar_email_btn_email).performClick();
        assertEquals("fabi@email.com", texto(validar, R.id.validar_email_edit_email));
        digitar(validar, R.id.validar_email_edit_email, "fabi@novo.com");
        validar.findViewById(R.id.validar_email_btn_ok).performClick();
        esperarToast(host, validar.getString(R.string.msg_validar_email_upd_ok));
        assertEquals("fabi@novo.com", prefs(host).getString("EMAIL", null));
        assertEquals("fabi@novo.com", texto(validar, R.id.validar_email_text_email));
        assertEquals("fabi@novo.com", cliente.get("Email"));

        // After the change the old link is refused, and the client is back to unconfirmed.
        assertTrue(abrir(linkAntigo).contains("Link inválido"));
        assertFalse((Boolean) cliente.get("EmailValido"));

        validar.findViewById(R.id.validar_email_btn_reenviar).performClick();
        esperarToast(host, "Enviamos um link de confirmação para fabi@novo.com.");

        validar.findViewById(R.id.validar_email_btn_logout).performClick();
        host.waitFor(LoginActivity.class);
        // getLong returns 0 whether the id was removed or set to 0.
        assertEquals(0, prefs(host).getLong("USUARIO_ID", 0));
    }
}

/*
 * Exercises the phone-validation screen. Each test creates a client whose phone is not yet
 * validated, logs in through the shared LoginActivityTest helpers and lands on ValidarActivity.
 * One test asks for a new SMS code and reads it from the backend's record. It checks that a wrong
 * code keeps the user on the screen, while the right one moves on to e-mail validation and marks
 * the phone valid both in preferences and on the client record. The other test edits the number
 * and then logs out.
 */
package br.com.wellaren.cluberlibrary.ui;

import static br.com.wellaren.cluberlibrary.ui.LoginActivityTest.digitar;
import static br.com.wellaren.cluberlibrary.ui.LoginActivityTest.entrar;
import static br.com.wellaren.cluberlibrary.ui.LoginActivityTest.esperarToast;
import static br.com.wellaren.cluberlibrary.ui.LoginActivityTest.prefs;
import static br.com.wellaren.cluberlibrary.ui.LoginActivityTest.texto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.wellaren.cluberlibrary.R;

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
public class ValidarActivityTest {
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
     * Login data comes from the client map, and waitFor returns the validation screen that the
     * login opens for a client without a valid phone.
     */
    private ValidarActivity entrarSemTelefoneValido(Map<String, Object> cliente) {
        entrar(host, (String) cliente.get("Email"), (String) cliente.get("Senha"));
        return host.waitFor(ValidarActivity.class);
    }

    @Test
    public void resentCodeValidatesThePhoneAndAWrongOneShowsTheError() {
        Map<String, Object> cliente = backend.store.novoCliente("Eva", "eva@email.com", "segredo", "11987654321");
        long id = (Long) cliente.get("ClienteID");
        ValidarActivity validar = entrarSemTelefoneValido(cliente);
        assertEquals("Eva", texto(validar, R.id.validar_text_nome));
        // The stored digits 11987654321 are shown formatted as (11) 98765-4321.
        assertEquals("(11) 98765-4321", texto(validar, R.id.validar_text_celular));

        validar.findViewById(R.id.validar_btn_sms).performClick();
        esperarToast(host, validar.getString(R.string.msg_validar_reenviar_sms_ok));
        // This is the code the backend issued for this client on the resend; unboxing throws if
        // none was recorded.
        int codigo = backend.area(ContaApi.class).codigosSms.get(id);

        // Picks a code sure to differ from the real one: 4321 becomes 4322, and 9999 wraps to 1000
        // rather than 10000, so the digit count stays the same.
        digitar(validar, R.id.validar_edit_codigo, String.valueOf(codigo == 9999 ? 1000 : codigo + 1));
        validar.findViewById(R.id.validar_btn).performClick();
        esperarToast(host, "Código inválido.");
        assertEquals(validar, host.current());

        digitar(validar, R.id.validar_edit_codigo, String.valueOf(codigo));
        validar.findViewById(R.id.validar_btn).performClick();
        host.waitFor(ValidarEmailActivity.class);
        esperarToast(host, "Enviamos um link de confirmação para eva@email.com.");
        assertTrue(prefs(host).getBoolean("TELEFONE_VALIDO", false));
        assertEquals(true, cliente.get("TelefoneValido"));
    }

    @Test
    public void editedNumberGetsANewCodeAndLogoutGoesBackToLogin() {
        Map<String, Object> cliente = backend.store.novoCliente("Eva", "eva@email.com", "segredo", "11987654321");
        long id = (Long) cliente.get("ClienteID");
        ValidarActivity validar = entrarSemTelefoneValido(cliente);

        validar.findViewById(R.id.validar_btn_celular).performClick();
        assertEquals("(11) 98765-4321", texto(validar, R.id.validar_edit_celular));
        digitar(validar, R.id.validar_edit_celular, "21912345678");
        validar.findViewById(R.id.validar_btn_ok).performClick();
        esperarToast(host, validar.getString(R.string.msg_validar_upd_ok));
        assertEquals("21912345678", prefs(host).getString("TELEFONE", null));
        assertEquals("(21) 91234-5678", texto(validar, R.id.validar_text_celular));
        assertEquals("21912345678", cliente.get("Celular"));
        // The edited number got a code of its own on the backend.
        assertTrue(backend.area(ContaApi.class).codigosSms.containsKey(id));

        validar.findViewById(R.id.validar_btn_logout).performClick();
        host.waitFor(LoginActivity.class);
        // getLong returns 0 both when the id was removed and when it was set to 0, so either
        // passes.
        assertEquals(0, prefs(host).getLong("USUARIO_ID", 0));
    }
}

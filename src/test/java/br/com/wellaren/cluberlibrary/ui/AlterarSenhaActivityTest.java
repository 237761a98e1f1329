/*
 * Tests the change-password screen opened from the home menu. alterar fills the current, new and
 * confirmation fields of whichever activity is in front and taps the button. The client map
 * returned by entrar then shows whether the stored Senha changed. One test expects success, a
 * return to the home and a toast. The other checks two failures: a wrong current password gives a
 * toast, and a mismatched confirmation gives a field error. In both failures the stored password
 * stays the same.
 */
package br.com.wellaren.cluberlibrary.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import br.com.wellaren.cluberlibrary.R;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import host.Host;

@RunWith(RobolectricTestRunner.class)
public class AlterarSenhaActivityTest {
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
     * Looks up every field on host.current() at call time, so it must only run while the
     * change-password screen is the current activity.
     */
    private void alterar(String atual, String nova, String confirma) {
        ((EditText) host.current().findViewById(R.id.alterar_senha_edit_atual)).setText(atual);
        ((EditText) host.current().findViewById(R.id.alterar_senha_edit_nova)).setText(nova);
        ((EditText) host.current().findViewById(R.id.alterar_senha_edit_confirma)).setText(confirma);
        host.current().findViewById(R.id.alterar_senha_btn).performClick();
    }

    /**
     * Returns the error text shown under a TextInputLayout, or null when it shows none.
     */
    private CharSequence erro(int textInputId) {
        return ((TextInputLayout) host.current().findViewById(textInputId)).getError();
    }

    @Test
    public void changePasswordFromTheMenu() {
        Map<String, Object> cliente = NavigationActivityTest.entrar(host, backend);
        NavigationActivityTest.abrir(host, R.id.nav_alterar_senha, AlterarSenhaActivity.class);

        alterar("segredo", "nova-senha", "nova-senha");
        host.waitFor(NavigationActivity.class);
        assertEquals(host.current().getString(R.string.msg_alterar_senha_ok), ShadowToast.getTextOfLatestToast());
        assertEquals("nova-senha", cliente.get("Senha"));
    }

    @Test
    public void wrongCurrentPasswordOrDifferentConfirmationShowTheirErrors() {
        Map<String, Object> cliente = NavigationActivityTest.entrar(host, backend);
        AlterarSenhaActivity tela = NavigationActivityTest.abrir(host, R.id.nav_alterar_senha, AlterarSenhaActivity.class);

        alterar("errada", "nova-senha", "nova-senha");
        // Waiting for the progress dialog to close as well means the screen is idle again before
        // the next attempt is typed.
        host.waitUntil(() -> "Senha atual incorreta.".equals(ShadowToast.getTextOfLatestToast()) && !tela.isShowingProgressDialog());
        assertEquals("segredo", cliente.get("Senha"));

        // Clears the last toast so that the null check below can only see a toast raised by the
        // mismatched attempt.
        ShadowToast.reset();
        alterar("segredo", "nova-senha", "outra-senha");
        // The mismatch is caught on the screen without a request, so there is no condition to
        // await; 300 ms of settling is given before the checks.
        host.settle(300);
        assertEquals(tela.getString(R.string.msg_alterar_senha_confirma_diferente), erro(R.id.alterar_senha_textInput_confirma));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("segredo", cliente.get("Senha"));
    }
}

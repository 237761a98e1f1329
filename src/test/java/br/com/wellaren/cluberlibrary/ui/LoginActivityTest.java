/*
 * Drives the login screen end to end against one backend, started for the whole class and reset
 * before each test, so each test fills the store with only the clients it needs. The static
 * helpers take the Host so other screen tests can reuse them, and abrirLogin has to come first:
 * the app opens on a dialog that must be confirmed before the login screen appears. Tests then
 * type into fields, or answer the Google or Facebook sign-in request the host recorded. Finally
 * they check which screen comes next, what was saved in the preferences and what changed in the
 * client's record in the backend store.
 */
package br.com.wellaren.cluberlibrary.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.messaging.FirebaseMessaging;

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
import backend.ContaApi;
import host.Host;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Shared by every test in the class: created in startBackend and stopped in stopBackend, and
     * its data lasts between tests only until resetBackend runs.
     */
    private static Backend backend;
    /**
     * A new Host for each test, because JUnit makes a fresh instance of the class for every test
     * method.
     */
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
        // Runs before each test, so a client created by one test cannot make another test's email
        // look already registered or let its login succeed.
        backend.reset();
    }

    /** Starts the app with no user saved, which comes to the login screen. */
    static LoginActivity abrirLogin(Host host) {
        host.launch();
        // Waits until the opening dialog is actually shown before clicking its positive button;
        // the login activity is only expected after that click.
        host.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return host.waitFor(LoginActivity.class);
    }

    /**
     * Only fills in and submits the form and does not wait for the answer, so callers wait for the
     * next screen or a toast themselves.
     */
    static LoginActivity entrar(Host host, String login, String senha) {
        LoginActivity activity = abrirLogin(host);
        digitar(activity, R.id.login_edit_usuario, login);
        digitar(activity, R.id.login_edit_senha, senha);
        activity.findViewById(R.id.login_btn).performClick();
        return activity;
    }

    /**
     * setText replaces the whole field, so calling it again on the same id, as the sign-up test
     * does with the email, overwrites the earlier value.
     */
    static void digitar(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String texto(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Looks only at the latest toast and needs an exact match of the whole text.
     */
    static void esperarToast(Host host, String text) {
        host.waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static SharedPreferences prefs(Host host) {
        // Reads the same preferences the app writes on login; the tests pass 0 as the default for
        // USUARIO_ID, so 0 means no user is saved.
        return SharedPreferencesUtil.getAppSharedPreferences(host.application());
    }

    /** The sign-in screen (Google's or Facebook's) that the login started answers with an account. */
    private void responderSignIn(LoginActivity login, String action, Intent conta) {
        // step lets the request started by the click reach host.outside; the last entry there is
        // taken as the sign-in request, its action is checked, and the account is then handed back
        // to the activity as a RESULT_OK result.
        host.step();
        Intent pedido = host.outside.get(host.outside.size() - 1);
        assertEquals(action, pedido.getAction());
        shadowOf(login).receiveResult(pedido, Activity.RESULT_OK, conta);
    }

    @Test
    public void loginGoesOnAndTheNextStartSkipsTheLogin() {
        // With both validation flags true, this login is expected to end on NavigationActivity.
        Map<String, Object> cliente = backend.store.novoCliente("Ana", "ana@email.com", "segredo", "11987654321");
        cliente.put("TelefoneValido", true);
        cliente.put("EmailValido", true);
        long id = (Long) cliente.get("ClienteID");

        entrar(host, "ANA@email.com ", "segredo");
        host.waitFor(NavigationActivity.class);
        assertEquals(id, prefs(host).getLong("USUARIO_ID", 0));
        assertEquals("Ana", prefs(host).getString("NOME", null));
        // Login must send the device's messaging token to the backend for this client.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), backend.store.fcmToken(id));

        // The next start also refreshes the config; it is awaited so that no broadcast of it is
        // left for a later test.
        boolean[] config = {false};
        LocalBroadcastManager.getInstance(host.application()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                config[0] = true;
            }
        }, new IntentFilter("ACTION_CONFIG_SISTEMA"));
        Host again = new Host();
        // A second Host starts the app again while the preferences saved by the first login are
        // still in place.
        again.launch();
        again.waitUntil(() -> {
            // This is checked on every poll, so the login screen showing up even briefly fails the
            // test instead of being waited past.
            assertFalse(again.current() instanceof LoginActivity);
            return config[0] && again.current() instanceof NavigationActivity;
        });
    }

    @Test
    public void wrongPasswordShowsTheErrorAndClearsThePassword() {
        backend.store.novoCliente("Ana", "ana@email.com", "segredo", "11987654321");

        LoginActivity login = entrar(host, "ana@email.com", "errada");
        esperarToast(host, "E-mail ou senha inválidos.");
        // After the failure the password field is empty, the login screen is still the current one
        // and no user ID has been stored.
        assertEquals("", texto(login, R.id.login_edit_senha));
        assertEquals(login, host.current());
        assertEquals(0, prefs(host).getLong("USUARIO_ID", 0));
    }

    @Test
    public void forgottenPasswordShowsTheBackendMessageOrAsksForTheEmail() {
        Map<String, Object> cliente = backend.store.novoCliente("Ana", "ana@email.com", "segredo", "11987654321");
        LoginActivity login = abrirLogin(host);

        login.findViewById(R.id.login_btn_esqueci_senha).performClick();
        // With the email field empty, the message is checked at once, with no wait.
        assertEquals(login.getString(R.string.msg_login_esqueci_senha_vazio), ShadowToast.getTextOfLatestToast());

        digitar(login, R.id.login_edit_usuario, "ana@email.com");
        login.findViewById(R.id.login_btn_esqueci_senha).performClick();
        esperarToast(host, "Enviamos uma nova senha para ana@email.com.");
        // The backend sets a new password, so the old one no longer matches.
        assertNotEquals("segredo", cliente.get("Senha"));
    }

    @Test
    public void googleUserWithoutPasswordSetsOneAndGoesOn() {
        // The password is empty but a GoogleID is set, so after Google sign-in the app shows a
        // dialog, and the value confirmed there becomes the client's password.
        Map<String, Object> cliente = backend.store.novoCliente("Bia", "bia@gmail.com", "", "11987654321");
        cliente.put("GoogleID", "g-7");
        cliente.put("TelefoneValido", true);
        cliente.put("EmailValido", true);
        LoginActivity login = abrirLogin(host);

        login.findViewById(R.id.login_btn_google).performClick();
        responderSignIn(login, GoogleSignIn.ACTION_SIGN_IN, new Intent().putExtra(GoogleSignIn.EXTRA_ID, "g-7")
                .putExtra(GoogleSignIn.EXTRA_EMAIL, "bia@gmail.com").putExtra(GoogleSignIn.EXTRA_DISPLAY_NAME, "Bia"));
        // Checking for the androidx AlertDialog type tells this dialog apart from the framework
        // dialog that abrirLogin confirmed.
        host.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.login_oauth_edit_senha)).setText("nova1");
        ((EditText) dialog.findViewById(R.id.login_oauth_edit_confirma)).setText("nova1");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        host.waitFor(NavigationActivity.class);
        assertEquals("nova1", cliente.get("Senha"));
    }

    @Test
    public void facebookAccountOfAKnownEmailJoinsTheUserAndLogsIn() {
        Map<String, Object> cliente = backend.store.novoCliente("Caio", "caio@email.com", "segredo", "11987654321");
        cliente.put("TelefoneValido", true);
        cliente.put("EmailValido", true);
        LoginActivity login = abrirLogin(host);

        login.findViewById(R.id.login_btn_facebook).performClick();
        // The Facebook ID fb-1 belongs to no client, but the email matches Caio, so the test
        // expects fb-1 to be stored on his record and him to be logged in.
        responderSignIn(login, LoginManager.ACTION_LOGIN, new Intent().putExtra(LoginManager.EXTRA_ID, "fb-1")
                .putExtra(LoginManager.EXTRA_EMAIL, "caio@email.com").putExtra(LoginManager.EXTRA_NAME, "Caio"));

        host.waitFor(NavigationActivity.class);
        assertEquals("fb-1", cliente.get("FacebookID"));
        assertEquals(cliente.get("ClienteID"), prefs(host).getLong("USUARIO_ID", 0));
    }

    @Test
    public void unknownGoogleAccountSignsUpWithBirthDateAndIsLoggedIn() {
        backend.store.novoCliente("Ana", "ana@email.com", "segredo", "11987654321");
        LoginActivity login = abrirLogin(host);
        login.findViewById(R.id.login_btn_google).performClick();
        // The Google account's name and email must show up already filled in on the sign-up form.
        responderSignIn(login, GoogleSignIn.ACTION_SIGN_IN, new Intent().putExtra(GoogleSignIn.EXTRA_ID, "g-9")
                .putExtra(GoogleSignIn.EXTRA_EMAIL, "davi@gmail.com").putExtra(GoogleSignIn.EXTRA_DISPLAY_NAME, "Davi"));

        CadastroActivity cadastro = host.waitFor(CadastroActivity.class);
        assertEquals("Davi", texto(cadastro, R.id.cadastro_edit_nome));
        assertEquals("davi@gmail.com", texto(cadastro, R.id.cadastro_edit_email));
        digitar(cadastro, R.id.cadastro_edit_documento, "52998224725");
        digitar(cadastro, R.id.cadastro_edit_celular, "11912345678");
        digitar(cadastro, R.id.cadastro_edit_senha, "abc");
        digitar(cadastro, R.id.cadastro_edit_confirma_senha, "abc");
        // The document field is formatted as it is typed, so 52998224725 shows as 529.982.247-25,
        // while the value stored later keeps only the digits.
        assertEquals("529.982.247-25", texto(cadastro, R.id.cadastro_edit_documento));

        cadastro.findViewById(R.id.cadastro_edit_data_nascimento).performClick();
        DataNascimentoActivity data = host.waitFor(DataNascimentoActivity.class);
        // In DatePickerDialog month 0 is January, so updateDate(1990, 0, 15) must come back to the
        // form as 15/01/1990 and be stored as 1990-01-15.
        data.findViewById(R.id.data_nascimento_edit).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(1990, 0, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work queued by the picker's button before the screen's OK button is clicked.
        host.step();
        data.findViewById(R.id.cartao_token_btn_ok).performClick();
        host.waitFor(CadastroActivity.class);
        assertEquals("15/01/1990", texto(cadastro, R.id.cadastro_edit_data_nascimento));

        // Ana already has this email, so the sign-up is refused and the form stays open so the
        // email can be changed.
        digitar(cadastro, R.id.cadastro_edit_email, "ana@email.com");
        cadastro.findViewById(R.id.cadastro_btn).performClick();
        esperarToast(host, "Este e-mail já está cadastrado.");

        digitar(cadastro, R.id.cadastro_edit_email, "davi@gmail.com");
        cadastro.findViewById(R.id.cadastro_btn).performClick();
        // The sign-up ends on ValidarActivity with the new ID saved, and ContaApi must then hold
        // an SMS code for that ID.
        host.waitFor(ValidarActivity.class);
        long id = prefs(host).getLong("USUARIO_ID", 0);
        Map<String, Object> novo = backend.store.cliente(id);
        assertEquals("davi@gmail.com", novo.get("Email"));
        assertEquals("abc", novo.get("Senha"));
        assertEquals("g-9", novo.get("GoogleID"));
        assertEquals("52998224725", novo.get("CPFouCNPJ"));
        assertEquals("1990-01-15", novo.get("DataNascimento"));
        assertNotNull(backend.area(ContaApi.class).codigosSms.get(id));
    }

    @Test
    public void linksOpenTheSignUpAndTheContactPage() {
        LoginActivity login = abrirLogin(host);

        clicarLink(login, R.id.login_btn_cadastrar);
        CadastroActivity cadastro = host.waitFor(CadastroActivity.class);
        // Opened from the link rather than from Google, the sign-up form starts with no email.
        assertEquals("", texto(cadastro, R.id.cadastro_edit_email));
        // Going back returns to the login screen, and the earlier login reference is used again
        // for the next link.
        cadastro.onBackPressed();
        host.waitFor(LoginActivity.class);

        clicarLink(login, R.id.login_btn_fale_conosco);
        WebViewActivity web = host.waitFor(WebViewActivity.class);
        // The contact page URL is the backend's address with its API path replaced by /admin/,
        // followed by FaleConosco.
        assertEquals(backend.url().replace(Backend.API, "/admin/") + "FaleConosco", web.getIntent().getStringExtra(WebViewActivity.EXTRA_URL));
    }

    /**
     * The link is a span inside the text, not the view's own click listener, so the first
     * ClickableSpan is called directly; the text must be Spanned and hold at least one such span,
     * or the cast or the index fails.
     */
    private static void clicarLink(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        ((Spanned) view.getText()).getSpans(0, view.length(), ClickableSpan.class)[0].onClick(view);
    }
}

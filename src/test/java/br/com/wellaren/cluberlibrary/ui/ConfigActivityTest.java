/*
 * Robolectric tests of the settings screen, reached from the home menu by a logged-in client
 * through the NavigationActivityTest helpers. Each test taps preference rows in the screen's
 * PreferenceFragment list, picked by key or by title, then checks what follows: the share intent,
 * the pages a WebViewActivity opens and fetches from the test backend, the Xiaomi help page, and
 * the account-deletion flow that logs the user out. One backend serves the whole class and is
 * reset before each test, while each test instance gets its own Host.
 */
package br.com.wellaren.cluberlibrary.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.webkit.WebView;
import android.widget.ListView;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;
import host.Host;

@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest {
    /**
     * Started once in startBackend and stopped in stopBackend, so every test method of the class
     * talks to the same server.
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
        // Runs before every test, so each one starts from the backend's reset state instead of
        // data an earlier test left behind.
        backend.reset();
    }

    /** Taps the settings entry whose key is the string keyId. */
    private void tocar(int keyId) {
        // A preference with no key never matches, because equals on a String returns false for
        // null.
        tocar(p -> host.current().getString(keyId).equals(p.getKey()));
    }

    /** Taps the settings entry shown that the test picks. */
    private void tocar(Predicate<Preference> escolha) {
        // The cast requires ConfigActivity to be the current activity, which is why the tests go
        // back to it before tapping the next entry.
        ConfigActivity config = (ConfigActivity) host.current();
        PreferenceFragment fragment = (PreferenceFragment) config.getFragmentManager().findFragmentById(android.R.id.content);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        // Header rows and anything else that is not a Preference are skipped; only the first
        // matching row is clicked, with its position passed as both position and id.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof Preference && escolha.test((Preference) list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        // Fails the test when no shown row matches, rather than letting it go on without a tap.
        throw new AssertionError("entry not shown");
    }

    private static String pagina(String url) throws Exception {
        // Fetches the page for real and decodes it as UTF-8, so accented text such as "Política"
        // can be compared.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The settings, opened from the home menu of a logged user, who is given. */
    private Map<String, Object> abrirConfig() {
        Map<String, Object> cliente = NavigationActivityTest.entrar(host, backend);
        NavigationActivityTest.abrir(host, R.id.nav_config, ConfigActivity.class);
        // Lets pending work run after the screen opens, so the preference list exists before tocar
        // looks at it.
        host.step();
        return cliente;
    }

    @Test
    public void shareAndPagesOfPolicyAndTerms() throws Exception {
        // The admin base is the backend URL with its API path swapped for "/admin/"; each page URL
        // checked below is this base plus a page name.
        String admin = backend.url().replace(Backend.API, "/admin/");
        abrirConfig();

        tocar(R.string.pref_share_key);
        host.step();
        // The first intent recorded as leaving the app wraps the real ACTION_SEND in EXTRA_INTENT,
        // as a chooser intent does.
        Intent share = host.outside.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(admin + "Compartilhar", share.getStringExtra(Intent.EXTRA_TEXT));

        tocar(R.string.pref_politica_privacidade_key);
        String url = host.waitFor(WebViewActivity.class).getIntent().getStringExtra(WebViewActivity.EXTRA_URL);
        assertEquals(admin + "PoliticaPrivacidade", url);
        assertTrue(pagina(url).contains("Política de privacidade"));
        // Going back makes ConfigActivity current again, which the next tocar call needs for its
        // cast.
        host.current().onBackPressed();
        host.waitFor(ConfigActivity.class);

        tocar(R.string.pref_termo_uso_key);
        url = host.waitFor(WebViewActivity.class).getIntent().getStringExtra(WebViewActivity.EXTRA_URL);
        assertTrue(pagina(url).contains("Termos de uso"));
    }

    @Test
    public void xiaomiHelpOpensTheAdminPage() throws Exception {
        // The manufacturer is set before the screen opens so the Xiaomi entry is listed; that row
        // is then matched by its title, not a key.
        ShadowBuild.setManufacturer("Xiaomi");
        abrirConfig();

        tocar(p -> host.current().getString(R.string.pref_xiaomi).equals(String.valueOf(p.getTitle())));
        WebView web = host.waitFor(WebViewActivity.class).findViewById(R.id.webview);
        // Reads the URL the WebView actually loaded, rather than the intent extra.
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals(backend.url().replace(Backend.API, "/admin/") + "Ajuda/PermissaoXiaomi", url);
        assertTrue(pagina(url).contains("PermissaoXiaomi"));
    }

    @Test
    public void deleteAccountConfirmsLogsOutAndOpensTheDeletionPage() throws Exception {
        Map<String, Object> cliente = abrirConfig();

        tocar(R.string.pref_excluir_cadastro_key);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();
        // getLong falls back to 0 when the key is absent, so this passes whether logout removed
        // the id or zeroed it.
        assertEquals(0, SharedPreferencesUtil.getAppSharedPreferences(host.application()).getLong("USUARIO_ID", 0));

        String url = host.waitFor(WebViewActivity.class).getIntent().getStringExtra(WebViewActivity.EXTRA_URL);
        // Only the prefix is fixed; whatever follows it in the URL is not compared.
        assertTrue(url.startsWith(backend.url().replace(Backend.API, "/admin/") + "ExcluirCadastro/1/"));
        // The expected e-mail comes from the client map that abrirConfig returned.
        assertTrue(pagina(url).contains("Excluir o cadastro de " + cliente.get("Email")));

        host.current().onBackPressed();
        host.waitFor(LoginActivity.class);
        // Leaving the deletion page lands on LoginActivity, which must then show the logout
        // notification text.
        host.waitUntil(() -> host.visibleTexts().contains(host.current().getString(R.string.msg_notification_usuario_logout_texto)));
    }
}

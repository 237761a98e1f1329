/*
 * Shows the app's settings as a PreferenceFragment inside a preference activity with an up button.
 * The fragment attaches click actions to preferences from the XML: sharing the app link, opening
 * the privacy policy and terms pages, an extra entry on Xiaomi devices, and account deletion.
 * Deletion logs out, opens a web page for result, and when it returns the activity broadcasts
 * ACTION_LOGOUT locally.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.wellaren.cluberlibrary.AppCompatPreferenceActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.Cliente;
import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.CryptoSecurity;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;
import br.com.wellaren.cluberlibrary.util.XiaomiUtil;

public class ConfigActivity extends AppCompatPreferenceActivity {

    /**
     * Static because the static fragment's dialog assigns it; it is set just before the deletion
     * page opens.
     */
    private static Activity activity;

    private static final int REQUEST_EXCLUIR_CADASTRO = 1001;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Places the preference fragment as the whole content view.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new ConfigPreferenceFragment()).commit();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result code, cancel included, sends the logout broadcast. Cliente.logout has already
        // run before the page opened.
        if (requestCode == REQUEST_EXCLUIR_CADASTRO) {
            Intent intent = new Intent("ACTION_LOGOUT");
            intent.putExtra("EXTRA_MESSAGE", getString(R.string.msg_notification_usuario_logout_texto));
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    public static class ConfigPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.preferences);

            // Shared by the share action and the account deletion dialog.
            final SharedPreferences sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getActivity().getApplicationContext());

            Preference pref = findPreference(getString(R.string.pref_share_key));
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    // This urlAdmin overload also takes the preferences, unlike the policy and
                    // terms links.
                    String urlCompartilharApp = AppUtil.urlAdmin(getActivity(), sharedPreferences, R.string.url_compartilhamento_app);
                    AppUtil.shareText(getActivity(), getString(R.string.pref_share), urlCompartilharApp);
                    return true;
                }
            });

            // The Xiaomi entry is built in code, not in XML, and appended to the support category
            // only on those devices; it opens WebViewActivity with ACTION_XIAOMI_PERMISSION.
            if (XiaomiUtil.isXiaomi()) {
                pref = new Preference(getActivity());
                pref.setTitle(R.string.pref_xiaomi);
                pref.setIntent(new Intent(getActivity(), WebViewActivity.class)
                        .putExtra("EXTRA_ACTION", WebViewActivity.ACTION_XIAOMI_PERMISSION));
                PreferenceCategory preferenceSuporte = (PreferenceCategory) findPreference(getString(R.string.pref_category_suporte_key));
                preferenceSuporte.addPreference(pref);
            }

            pref = findPreference(getString(R.string.pref_politica_privacidade_key));
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    String url = AppUtil.urlAdmin(getActivity(), R.string.url_politica_privacidade);
                    AppUtil.openWebView(getActivity(), url);
                    return true;
                }
            });

            pref = findPreference(getString(R.string.pref_termo_uso_key));
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    String url = AppUtil.urlAdmin(getActivity(), R.string.url_termo_uso);
                    AppUtil.openWebView(getActivity(), url);
                    return true;
                }
            });

            pref = findPreference(getString(R.string.pref_excluir_cadastro_key));
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.pref_excluir_msg_dialog_desconectar)
                            .setPositiveButton(R.string.pref_excluir_dialog_desconectar, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    activity = getActivity();
                                    // Read before Cliente.logout runs; defaults to 0 when absent.
                                    long usuarioID = sharedPreferences.getLong("USUARIO_ID", 0);
                                    Cliente.logout(activity);

                                    // The URL is the admin base, then "/1/", then the URL-encoded,
                                    // encrypted user id.
                                    String url = AppUtil.urlAdmin(activity, R.string.url_excluir_cadastro) + "/" + 1 + "/" + Uri.encode(CryptoSecurity.encrypt(String.valueOf(usuarioID)));
                                    // Uses REQUEST_EXCLUIR_CADASTRO, so returning from the page
                                    // reaches the check in onActivityResult.
                                    AppUtil.openWebViewForResult(activity, url, false, null, REQUEST_EXCLUIR_CADASTRO);
                                }
                            })
                            .setNegativeButton(R.string.dialog_cancelar, new DialogInterface.OnClickListener() {
                                // Cancel only dismisses the dialog; nothing is logged out.
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                    return true;
                }
            });
        }
    }
}

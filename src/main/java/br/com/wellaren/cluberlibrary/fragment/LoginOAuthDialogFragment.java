/*
 * Collects a new password twice in an alert dialog and checks it on the device. It then POSTs the
 * password, with the client id from the arguments and the two OAuth ids, to the server. On success
 * it closes and hands the client the server returned to the host activity, which must implement
 * LoginOAuthDialogListener. The request carries TAG and "LOGIN_OAUTH_SENHA", so onDestroy can
 * cancel it by the same pair.
 */
package br.com.wellaren.cluberlibrary.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import br.com.wellaren.cluberlibrary.AppConfig;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.Cliente;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;

import com.android.volley.Request;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user who signed in with Google or Facebook and has no password yet sets one here; once the
 * server takes it, the host screen goes on with the user.
 */
public class LoginOAuthDialogFragment extends DialogFragment {
    private static final String TAG = LoginOAuthDialogFragment.class.getSimpleName();
    /**
     * Bundle keys, so the client and ids are still there when the system recreates the dialog.
     */
    private static final String ARG_CLIENTE = "ARG_CLIENTE";
    private static final String ARG_FACEBOOK_ID = "ARG_FACEBOOK_ID";
    private static final String ARG_GOOGLE_ID = "ARG_GOOGLE_ID";

    public interface LoginOAuthDialogListener {
        void onDialogPositiveClick(Cliente clienteLogado);
    }

    private LoginOAuthDialogListener listener;

    /**
     * Either OAuth id may be null; it is stored and later sent as given. Cliente travels as
     * Serializable.
     */
    public static LoginOAuthDialogFragment newInstance(Cliente cliente, String facebookID, String googleID) {
        LoginOAuthDialogFragment fragment = new LoginOAuthDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_CLIENTE, cliente);
        args.putString(ARG_FACEBOOK_ID, facebookID);
        args.putString(ARG_GOOGLE_ID, googleID);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must implement the listener, or this cast throws ClassCastException as soon as
        // the dialog attaches.
        listener = (LoginOAuthDialogListener) context;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_login_oauth, null);
        final EditText editSenha = view.findViewById(R.id.login_oauth_edit_senha);
        final EditText editConfirma = view.findViewById(R.id.login_oauth_edit_confirma);

        // The positive button gets a null listener here and its real one in the show listener. A
        // button set through the builder closes the dialog on any tap, so the dialog would close
        // even when the password is refused.
        final AlertDialog dialog = new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.login_oauth_titulo)
                .setView(view)
                .setPositiveButton(R.string.login_oauth_btn, null)
                .setNegativeButton(R.string.dialog_cancelar, null)
                .create();
        // getButton only returns the button once the dialog is shown, hence the show listener.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String senha = editSenha.getText().toString().trim();
            // Length counts after trimming: "  ab " becomes "ab", two characters, so the error
            // shows with 3 as its minimum.
            if (senha.length() < 3) {
                editSenha.setError(getString(R.string.msg_cadastro_senha_tamanho_invalido, 3));
            } else if (!senha.equals(editConfirma.getText().toString().trim())) {
                editConfirma.setError(getString(R.string.msg_alterar_senha_confirma_diferente));
            } else {
                definirSenha(senha);
            }
        }));
        return dialog;
    }

    private void definirSenha(String senha) {
        Cliente cliente = (Cliente) requireArguments().getSerializable(ARG_CLIENTE);
        // The client id goes in the query string; the password and the OAuth ids go as form
        // parameters.
        String url = AppConfig.Defaults.getServerUrlWebservices() + "Cliente/DefinirSenhaOauth?clienteID=" + cliente.getClienteID();
        Map<String, String> params = new HashMap<>();
        params.put("senha", senha);
        params.put("facebookID", requireArguments().getString(ARG_FACEBOOK_ID));
        params.put("googleID", requireArguments().getString(ARG_GOOGLE_ID));

        VolleyController.getInstance(requireContext()).makeRequest(Request.Method.POST, url, params, new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject result) throws JSONException {
                // getString on a nested object gives its JSON text, which Gson reads into a
                // Cliente. A missing "Cliente" key throws JSONException out of onSuccess.
                Cliente clienteLogado = new Gson().fromJson(result.getString("Cliente"), Cliente.class);
                // Closes first, then notifies the host with the new client.
                dismiss();
                listener.onDialogPositiveClick(clienteLogado);
            }

            @Override
            public void onError(ErrorMessage errorMessage) {
                // The fragment may already be detached when the error comes back; then getContext
                // is null and no toast is shown.
                if (getContext() != null) {
                    Toast.makeText(getContext(), errorMessage.getMessageOrDefault(getString(R.string.msg_login_oauth_erro_default)), Toast.LENGTH_LONG).show();
                }
            }
        }, TAG, "LOGIN_OAUTH_SENHA");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the request from definirSenha, found by the same TAG and name it was made with.
        VolleyController.getInstance(requireContext()).cancelRequest(TAG, "LOGIN_OAUTH_SENHA");
    }
}

/*
 * Runs the e-mail verification screen that ValidarActivity opens when EMAIL_VALIDO is false. On
 * opening, it requests a verification e-mail for the stored address. The user can then ask the
 * server whether the address is verified, resend the message, or edit and resubmit the address.
 * Each action is a POST to a Cliente web-service URL handled by one of three Volley callbacks, all
 * sharing the app's SharedPreferences for USUARIO_ID, NOME and EMAIL. A verified answer sets
 * EMAIL_VALIDO and replaces the task with NavigationActivity, while carregarDados switches between
 * the edit and validation layouts by always restoring validation mode.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import br.com.wellaren.cluberlibrary.AppConfig;
import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.Cliente;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyCallbackParams;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.KeyboardUtils;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ValidarEmailActivity extends BaseActivity {
    /**
     * Serves both as the log tag and as the first request tag that onPause_onDestroy cancels by.
     */
    private static final String TAG = "ValidarEmailActivity";

    /**
     * Lets the anonymous listeners and callbacks reach the Activity, since `this` inside them is
     * the anonymous object.
     */
    private Activity activity;

    private SharedPreferences sharedPreferences;
    /**
     * Only one of the edit and validation layouts is left visible after the edit-button listener
     * or carregarDados runs.
     */
    private ViewGroup layoutEditar;
    private ViewGroup layoutValidar;
    private TextInputLayout textInputEmail;
    private TextView textNome;
    private TextView textEmail;
    private EditText editEmail;
    private Button btnValidar;
    private ImageButton btnEmail;
    private ImageButton btnOk;
    private ImageButton btnCancelar;
    private Button btnReenviarEmail;
    private Button btnLogout;

    private View.OnClickListener btnValidarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String email = textEmail.getText().toString();
            long id = sharedPreferences.getLong("USUARIO_ID", 0);
            String url = AppConfig.Defaults.getServerUrlWebservices() +"Cliente/VerificaEmailValidado?id="+id+"&email="+Uri.encode(email);

            Map<String, String> params = new HashMap<>();
            showProgressDialog(activity, "", getString(R.string.msg_validar_email_processando), true);
            VolleyController controller = VolleyController.getInstance(activity);
            // This tag string is repeated exactly in the cancel list in onPause_onDestroy.
            controller.makeRequest(Request.Method.POST, url, params, validarEmailVolleyCallback, TAG, "USUARIO_EMAIIL_VALIDAR");
        }
    };

    /**
     * Switches to edit mode, pre-filled with the stored EMAIL as plain text (no mask watcher is
     * attached here), and shows the keyboard.
     */
    private View.OnClickListener btnEmailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            layoutValidar.setVisibility(View.GONE);
            layoutEditar.setVisibility(View.VISIBLE);
            String email = sharedPreferences.getString("EMAIL", null);
            editEmail.setText(email);
            editEmail.requestFocus();
            KeyboardUtils.showKeyboard(activity);
        }
    };

    /**
     * Discards the typed address and goes back to validation mode with the stored address.
     */
    private View.OnClickListener btnEmailCancelarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            KeyboardUtils.hideKeyboard(activity);
            editEmail.setText(null);
            carregarDados();
        }
    };

    /**
     * Submits the new address with update=true, and EMAIL is updated only after the server answers
     * with success.
     */
    private View.OnClickListener btnEmailOkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String email = editEmail.getText().toString();
            // The only check is that the text is non-empty; the address format is not checked
            // here.
            if (!email.isEmpty()){
                enviaEmailVerificacao(email, true);
            }

        }
    };

    /**
     * Resends to the address shown in textEmail, not to the edit field.
     */
    private View.OnClickListener btnReenviarEmailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String email = textEmail.getText().toString();
            if (!email.isEmpty()){
                enviaEmailVerificacao(email, false);
            }

        }
    };

    private View.OnClickListener btnLogoutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            logout();
        }
    };

    /**
     * Any success counts as verified, and the JSON content is not read.
     */
    private VolleyCallback validarEmailVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject jsonObject) throws JSONException {
            dismissProgressDialog();

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("EMAIL_VALIDO", true);
            // The synchronous commit saves the flag before the task is replaced.
            editor.commit();

            Intent intent = new Intent(activity, NavigationActivity.class);
            // Clearing the task removes this screen and the earlier ones, so Back cannot return to
            // verification.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "validarEmailVolleyCallback: onError: "+error);
            dismissProgressDialog();
            showErrorToast(getApplicationContext(), error, getString(R.string.msg_validar_email_erro_default));
        }
    };

    /**
     * Handles update=true; the address comes back through extras under "email", the same key
     * enviaEmailVerificacao stores it with.
     */
    private VolleyCallbackParams cadastroUpdVolleyCallback = new VolleyCallbackParams() {
        @Override
        public void onSuccess(JSONObject jsonObject, Map<String, Object> extras) throws JSONException {
            dismissProgressDialog();
            String email = (String) extras.get("email");
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("EMAIL", email);
            editor.commit();
            Toast.makeText(getApplicationContext(), R.string.msg_validar_email_upd_ok, Toast.LENGTH_LONG).show();
            KeyboardUtils.hideKeyboard(activity);
            editEmail.setText(null);
            // Redisplays the saved address in validation mode.
            carregarDados();
        }

        @Override
        public void onError(ErrorMessage error, Map<String, Object> extras) {
            LogUtil.d(TAG, "cadastroUpdVolleyCallback: onError: "+error);
            dismissProgressDialog();
            showErrorToast(getApplicationContext(), error, getString(R.string.msg_validar_email_upd_erro_default));
        }
    };

    /**
     * Reports the result of a resend, including the automatic one from onCreate, and writes
     * nothing to preferences.
     */
    private VolleyCallback reenviarEmailVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject jsonObject) throws JSONException {
            dismissProgressDialog();
            String defaultMessage = getString(R.string.msg_validar_email_reenviar_sms_ok);
            String mensagem;

            // Prefer the server's message when it sends a non-empty one
            if (jsonObject.has("message")){
                // Example: {"message":""} shows the default text, {"message":"Sent"} shows "Sent",
                // and a body without "message" shows the default.
                mensagem = jsonObject.getString("message").isEmpty() ? defaultMessage : jsonObject.getString("message");
            }
            else{
                mensagem = defaultMessage;
            }
            Toast.makeText(getApplicationContext(), mensagem, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "reenviarEmailVolleyCallback: onError: "+error);
            dismissProgressDialog();
            showErrorToast(getApplicationContext(), error, getString(R.string.msg_validar_email_reenviar_sms_erro_default));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_validar_email);

        this.activity = this;

        this.sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());
        this.layoutEditar = (ViewGroup) findViewById(R.id.validar_email_layout_email_edit);
        this.layoutValidar = (ViewGroup) findViewById(R.id.validar_email_layout_validar);
        this.textInputEmail = (TextInputLayout) findViewById(R.id.validar_email_textInput_email);
        this.textNome = (TextView) findViewById(R.id.validar_email_text_nome);
        this.textEmail = (TextView) findViewById(R.id.validar_email_text_email);
        this.editEmail = (EditText) findViewById(R.id.validar_email_edit_email);
        this.btnEmail = (ImageButton) findViewById(R.id.validar_email_btn_email);
        this.btnOk = (ImageButton) findViewById(R.id.validar_email_btn_ok);
        this.btnCancelar = (ImageButton) findViewById(R.id.validar_email_btn_cancel);
        this.btnReenviarEmail = (Button) findViewById(R.id.validar_email_btn_reenviar);
        this.btnLogout = (Button) findViewById(R.id.validar_email_btn_logout);
        this.btnValidar = (Button) findViewById(R.id.validar_email_btn);

        this.btnEmail.setOnClickListener(btnEmailClickListener);
        this.btnOk.setOnClickListener(btnEmailOkClickListener);
        this.btnCancelar.setOnClickListener(btnEmailCancelarClickListener);
        this.btnReenviarEmail.setOnClickListener(btnReenviarEmailClickListener);
        this.btnLogout.setOnClickListener(btnLogoutClickListener);
        this.btnValidar.setOnClickListener(btnValidarClickListener);

        // The order matters here, because carregarDados fills textEmail from EMAIL before the
        // automatic resend below reads it; that automatic resend has no non-empty check.
        carregarDados();

        // Send the verification e-mail as soon as the screen opens
        enviaEmailVerificacao(textEmail.getText().toString(), false);
    }

    private void carregarDados(){
        String nome = sharedPreferences.getString("NOME", null);
        String email = sharedPreferences.getString("EMAIL", null);

        textNome.setText(nome);
        textEmail.setText(email);

        layoutEditar.setVisibility(View.GONE);
        layoutValidar.setVisibility(View.VISIBLE);
    }

    // update == true changes the registered e-mail; otherwise the verification e-mail is sent again
    private void enviaEmailVerificacao(String email, boolean update){
        long id = sharedPreferences.getLong("USUARIO_ID", 0);
        String url = AppConfig.Defaults.getServerUrlWebservices() +"Cliente/EnviaEmailVerificacao?id="+id+"&email="+Uri.encode(email);

        Map<String, String> params = new HashMap<>();
        String URL_TAG;
        if (update){
            // The update and resend tags both appear in the cancel list.
            URL_TAG = "USUARIO_ALTERAR";
            showProgressDialog(activity, "", getString(R.string.msg_validar_email_upd_processando), true);
            Map<String, Object> extras = new HashMap<>();
            extras.put("email", email);

            VolleyController controller = VolleyController.getInstance(activity);
            controller.makeRequest(Request.Method.POST, url, params, cadastroUpdVolleyCallback, extras, TAG, URL_TAG);
        }
        else{
            URL_TAG = "USUARIO_REENVIAR_EMAIL";
            showProgressDialog(activity, "", getString(R.string.msg_validar_email_reenviar_sms_processando), true);
            VolleyController controller = VolleyController.getInstance(activity);
            controller.makeRequest(Request.Method.POST, url, params, reenviarEmailVolleyCallback, TAG, URL_TAG);
        }

    }

    private void logout(){
        // Delegates to Cliente.logout with null as the second argument.
        Cliente.logout(activity,null);
    }

    @Override
    public void onBackPressed() {
        // While editing the e-mail, back cancels the edit instead of leaving
        if (layoutEditar.getVisibility() == View.VISIBLE){
            // Goes through the cancel listener so Back resets the screen exactly as the cancel
            // button does.
            btnCancelar.callOnClick();
        }
        else{
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause_onDestroy() {
        // Hook inherited from BaseActivity. It asks VolleyController to cancel this TAG's requests
        // for the three tags used here, spelled exactly as they were passed to makeRequest.
        VolleyController.getInstance(getApplicationContext()).cancelRequest(TAG, "USUARIO_ALTERAR", "USUARIO_REENVIAR_EMAIL", "USUARIO_EMAIIL_VALIDAR");
    }
}

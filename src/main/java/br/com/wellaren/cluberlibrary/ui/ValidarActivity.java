/*
 * Drives the phone-verification screen: the user types the SMS code, asks for the code to be
 * resent, or switches to an editor to register another number. Each action becomes a POST to a
 * Cliente web-service URL, and its answer arrives in one of three Volley callbacks. User id, name
 * and phone are read from the app's SharedPreferences, and the callbacks write TELEFONE or
 * TELEFONE_VALIDO back there. Two ViewGroups act as modes, and carregarDados always returns the
 * screen to validation mode. A verified code replaces the task with the e-mail check or the main
 * screen.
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
import br.com.wellaren.cluberlibrary.util.MaskUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ValidarActivity extends BaseActivity {
    /**
     * Used both as the log tag and as the first request tag, so the cancellation in
     * onPause_onDestroy only reaches requests made with this same value.
     */
    private static final String TAG = "ValidarActivity";

    /**
     * Kept so the anonymous listeners and callbacks can pass the Activity, because inside them
     * `this` is the anonymous object.
     */
    private Activity activity;

    /**
     * App-wide preferences shared with ValidarEmailActivity; the keys USUARIO_ID, NOME, TELEFONE
     * and EMAIL_VALIDO link the two screens.
     */
    private SharedPreferences sharedPreferences;
    /**
     * The edit and validation layouts are two modes; the edit-button listener and carregarDados
     * each leave exactly one of them visible.
     */
    private ViewGroup layoutEditar;
    private ViewGroup layoutValidar;
    private TextInputLayout textInputCelular;
    private TextInputLayout textInputCodigo;
    private TextView textNome;
    private TextView textCelular;
    private EditText editCelular;
    private EditText editCodigo;
    private ImageButton btnCelular;
    private ImageButton btnOk;
    private ImageButton btnCancelar;
    private Button btnValidar;
    private Button btnSms;
    private Button btnLogout;

    /**
     * Validate button: sends the typed code together with the stored user id, and an empty field
     * does nothing and shows no message. Example: id 42 and code "12 34" give
     * ...VerificaCodigoSMS?id=42&codigo=12%2034. The params map stays empty, so all data travels
     * in the query string.
     */
    private View.OnClickListener btnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String stringCodigo = editCodigo.getText().toString();
            if (!stringCodigo.isEmpty()){
                String url = AppConfig.Defaults.getServerUrlWebservices() +"Cliente/VerificaCodigoSMS?id=";
                // If USUARIO_ID was never stored, the default 0 is sent as the id.
                long id = sharedPreferences.getLong("USUARIO_ID", 0);
                url = url+id+"&codigo="+Uri.encode(stringCodigo);

                Map<String, String> params = new HashMap<>();
                // Both branches of validarVolleyCallback dismiss this dialog.
                showProgressDialog(activity, "", getString(R.string.msg_validar_processando), true);
                VolleyController controller = VolleyController.getInstance(activity);
                // The tag "USUARIO_TELEFONE_VALIDAR" is also in the cancel list in
                // onPause_onDestroy.
                controller.makeRequest(Request.Method.POST, url, params, validarVolleyCallback, TAG, "USUARIO_TELEFONE_VALIDAR");
            }
        }
    };

    /**
     * Switches to edit mode, pre-filled with the stored phone in TEL mask form, and opens the
     * keyboard on that field.
     */
    private View.OnClickListener btnCelularClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Clears the code so a code typed for the old number is not still there when the
            // screen returns to validation mode.
            editCodigo.setText(null);
            layoutValidar.setVisibility(View.GONE);
            layoutEditar.setVisibility(View.VISIBLE);
            String celular = sharedPreferences.getString("TELEFONE", null);
            editCelular.setText(MaskUtil.mask(MaskUtil.MaskType.TEL, celular));
            editCelular.requestFocus();
            KeyboardUtils.showKeyboard(activity);
        }
    };

    /**
     * Confirms a new number by taking the unmasked form of the input and, if it is non-empty,
     * calling enviaCodigoSms with update=true. The number is saved locally only when the server
     * answers with success.
     */
    private View.OnClickListener btnCelularOkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String stringCelular = MaskUtil.unmask(editCelular.getText().toString());
            if (!stringCelular.isEmpty()){
                enviaCodigoSms(stringCelular, true);
            }

        }
    };

    /**
     * Cancel hides the keyboard and clears the input, and carregarDados redisplays the stored
     * phone in validation mode, so nothing typed is kept.
     */
    private View.OnClickListener btnCelularCancelarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            KeyboardUtils.hideKeyboard(activity);
            editCelular.setText(null);
            carregarDados();
        }
    };

    /**
     * Resend takes the number shown in textCelular, which carregarDados filled from the stored
     * TELEFONE, not from the edit field.
     */
    private View.OnClickListener btnSmsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String stringCelular = MaskUtil.unmask(textCelular.getText().toString());
            if (!stringCelular.isEmpty()){
                enviaCodigoSms(stringCelular, false);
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
     * The response body is not inspected; any success marks the phone as valid.
     */
    private VolleyCallback validarVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject jsonObject) throws JSONException {
            dismissProgressDialog();

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("TELEFONE_VALIDO", true);
            // commit() writes synchronously, so the flag is saved before the next activity starts
            // and this one finishes.
            editor.commit();

            // The default is true, so if EMAIL_VALIDO was never stored the e-mail step is skipped
            // and NavigationActivity opens.
            boolean emailValidado = sharedPreferences.getBoolean("EMAIL_VALIDO", true);

            // Phone is validated: go on to e-mail validation if still pending, otherwise to the main screen
            Intent intent = new Intent(activity, !emailValidado ? ValidarEmailActivity.class : NavigationActivity.class);
            // NEW_TASK together with CLEAR_TASK drops the existing back stack, so Back from the
            // next screen cannot return here.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "validarVolleyCallback: onError: "+error);
            dismissProgressDialog();
            showErrorToast(getApplicationContext(), error, getString(R.string.msg_validar_erro_default));
        }
    };

    /**
     * Handles update=true. The new number arrives through extras under "celular", the key that
     * enviaCodigoSms puts, because this single callback instance keeps no per-request state.
     */
    private VolleyCallbackParams cadastroUpdVolleyCallback = new VolleyCallbackParams() {
        @Override
        public void onSuccess(JSONObject jsonObject, Map<String, Object> extras) throws JSONException {
            dismissProgressDialog();
            String celular = (String) extras.get("celular");

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("TELEFONE", celular);
            editor.commit();

            Toast.makeText(getApplicationContext(), R.string.msg_validar_upd_ok, Toast.LENGTH_LONG).show();
            KeyboardUtils.hideKeyboard(activity);
            editCelular.setText(null);
            // Returns to validation mode, now showing the newly saved number masked.
            carregarDados();
        }

        @Override
        public void onError(ErrorMessage error, Map<String, Object> extras) {
            LogUtil.d(TAG, "cadastroUpdVolleyCallback: onError: "+error);
            dismissProgressDialog();
            showErrorToast(getApplicationContext(), error, getString(R.string.msg_validar_upd_erro_default));
        }
    };

    /**
     * Only reports the result; nothing is written to preferences.
     */
    private VolleyCallback reenviarSmsVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject jsonObject) throws JSONException {
            dismissProgressDialog();
            Toast.makeText(getApplicationContext(), R.string.msg_validar_reenviar_sms_ok, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "reenviarSmsVolleyCallback: onError: "+error);
            dismissProgressDialog();
            showErrorToast(getApplicationContext(), error, getString(R.string.msg_validar_reenviar_sms_erro_default));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_validar);

        this.activity = this;

        // Must be assigned before carregarDados runs, because that method reads from it.
        this.sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());
        this.layoutEditar = (ViewGroup) findViewById(R.id.validar_layout_celular_edit);
        this.layoutValidar = (ViewGroup) findViewById(R.id.validar_layout_validar);
        this.textInputCelular = (TextInputLayout) findViewById(R.id.validar_textInput_celular);
        this.textInputCodigo = (TextInputLayout) findViewById(R.id.validar_textInput_codigo);
        this.textNome = (TextView) findViewById(R.id.validar_text_nome);
        this.textCelular = (TextView) findViewById(R.id.validar_text_celular);
        this.editCelular = (EditText) findViewById(R.id.validar_edit_celular);
        this.editCodigo = (EditText) findViewById(R.id.validar_edit_codigo);
        this.btnCelular = (ImageButton) findViewById(R.id.validar_btn_celular);
        this.btnOk = (ImageButton) findViewById(R.id.validar_btn_ok);
        this.btnCancelar = (ImageButton) findViewById(R.id.validar_btn_cancel);
        this.btnValidar = (Button) findViewById(R.id.validar_btn);
        this.btnSms = (Button) findViewById(R.id.validar_btn_sms);
        this.btnLogout = (Button) findViewById(R.id.validar_btn_logout);

        // The TEL mask watcher formats the text as it is typed, which is why the listeners unmask
        // the text before sending it.
        this.editCelular.addTextChangedListener(MaskUtil.insert(MaskUtil.MaskType.TEL, editCelular));

        this.btnCelular.setOnClickListener(btnCelularClickListener);
        this.btnOk.setOnClickListener(btnCelularOkClickListener);
        this.btnCancelar.setOnClickListener(btnCelularCancelarClickListener);
        this.btnValidar.setOnClickListener(btnClickListener);
        this.btnSms.setOnClickListener(btnSmsClickListener);
        this.btnLogout.setOnClickListener(btnLogoutClickListener);

        // Fills the name and phone and starts the screen in validation mode.
        carregarDados();
    }

    private void carregarDados(){
        String nome = sharedPreferences.getString("NOME", null);
        String celular = sharedPreferences.getString("TELEFONE", null);

        textNome.setText(nome);
        textCelular.setText(MaskUtil.mask(MaskUtil.MaskType.TEL, celular));

        layoutEditar.setVisibility(View.GONE);
        layoutValidar.setVisibility(View.VISIBLE);
    }

    // update == true changes the registered phone number; otherwise the SMS code is sent again
    private void enviaCodigoSms(String celular, boolean update){
        // Both modes call the same EnviaCodigoSMS endpoint and differ only in the progress text,
        // the callback and the request tag. Example: id 42 and "5551234" give
        // ...EnviaCodigoSMS?id=42&celular=5551234.
        long id = sharedPreferences.getLong("USUARIO_ID", 0);


        String url = AppConfig.Defaults.getServerUrlWebservices() +"Cliente/EnviaCodigoSMS?id="+id+"&celular="+Uri.encode(celular);
        Map<String, String> params = new HashMap<>();
        String URL_TAG;
        // The two tags chosen here match the tags cancelled in onPause_onDestroy.
        if (update){
            URL_TAG = "USUARIO_ALTERAR";
            showProgressDialog(activity, "", getString(R.string.msg_validar_upd_processando), true);
            Map<String, Object> extras = new HashMap<>();
            extras.put("celular", celular);

            VolleyController controller = VolleyController.getInstance(activity);
            controller.makeRequest(Request.Method.POST, url, params, cadastroUpdVolleyCallback, extras, TAG, URL_TAG);
        }
        else{
            URL_TAG = "USUARIO_REENVIAR_SMS";
            showProgressDialog(activity, "", getString(R.string.msg_validar_reenviar_sms_processando), true);
            VolleyController controller = VolleyController.getInstance(activity);
            controller.makeRequest(Request.Method.POST, url, params, reenviarSmsVolleyCallback, TAG, URL_TAG);
        }

    }

    private void logout(){
        // Delegates to Cliente.logout, passing null as the second argument.
        Cliente.logout(activity,null);
    }

    @Override
    public void onBackPressed() {
        // While editing the phone number, back cancels the edit instead of leaving
        if (layoutEditar.getVisibility() == View.VISIBLE){
            // Reusing the cancel listener means Back and the cancel button perform the same reset.
            btnCancelar.callOnClick();
        }
        else{
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause_onDestroy() {
        // Hook inherited from BaseActivity. It asks VolleyController to cancel requests under this
        // TAG for all three request tags this screen uses.
        VolleyController.getInstance(getApplicationContext()).cancelRequest(TAG, "USUARIO_ALTERAR", "USUARIO_REENVIAR_SMS", "USUARIO_TELEFONE_VALIDAR");
    }
}

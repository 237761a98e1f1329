/*
 * Collects the sign-up data, checks it locally with validar, and posts it as a form to the
 * "Cliente" web service. The client in the response is handed to Cliente.loginOuContinuarCadastro.
 * The country saved under "PAIS" decides the field masks set in prepararViewsPais and how the
 * document is checked and sent, so onCreate reads it before those run. The birth date comes from
 * DataNascimentoActivity through onActivityResult. An OAuth account in the intent pre-fills name
 * and e-mail and sends its ids with the request, and onPause_onDestroy cancels the request by its
 * tag.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import br.com.wellaren.cluberlibrary.AppConfig;
import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.Cliente;
import br.com.wellaren.cluberlibrary.classe.LoginOAuthModelApp;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.CpfCnpjMask;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.MaskUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;
import br.com.wellaren.cluberlibrary.util.ValidationUtil;

import com.android.volley.Request;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-up of a new user: name, e-mail, document, phone, birth date (picked in
 * DataNascimentoActivity) and password. A Google or Facebook account without a user
 * (LoginOAuthModelApp.EXTRA_KEY) fills the name and e-mail and is joined to the new user. The new
 * user goes on as after a login.
 */
public class CadastroActivity extends BaseActivity {
    /**
     * Also the Volley tag which, with "USUARIO_CADASTRAR", lets onPause_onDestroy cancel the
     * sign-up request.
     */
    private static final String TAG = CadastroActivity.class.getSimpleName();
    /**
     * Matched in onActivityResult to tell the birth-date picker's answer apart.
     */
    private static final int REQUEST_DATA_NASCIMENTO = 1;

    private Activity activity;
    private SharedPreferences sharedPreferences;
    private LoginOAuthModelApp loginOAuthModelApp;
    /**
     * Country code from preferences. It may be null and is passed as is to AppUtil.isBrasil and
     * ValidationUtil.
     */
    private String strPais;

    private TextInputLayout textInputNome;
    private TextInputLayout textInputEmail;
    private TextInputLayout textInputDocumento;
    private TextInputLayout textInputCelular;
    private TextInputLayout textInputDataNascimento;
    private TextInputLayout textInputSenha;
    private TextInputLayout textInputConfirmaSenha;
    private EditText editNome;
    private EditText editEmail;
    private EditText editDocumento;
    private EditText editCelular;
    private EditText editDataNascimento;
    private EditText editSenha;
    private EditText editConfirmaSenha;
    private Button btnCadastro;

    private View.OnClickListener editDataNascimentoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The birth-date field opens the picker instead of taking the date directly; its
            // answer arrives in onActivityResult.
            startActivityForResult(new Intent(activity, DataNascimentoActivity.class), REQUEST_DATA_NASCIMENTO);
        }
    };

    private View.OnClickListener btnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Nothing is sent unless every check passed; validar has already marked each failing
            // field.
            if (validar()) {
                String documento = editDocumento.getText().toString().trim();

                String url = AppConfig.Defaults.getServerUrlWebservices() + "Cliente";
                Map<String, String> params = new HashMap<>();
                params.put("ClienteNome", editNome.getText().toString().trim());
                params.put("Email", editEmail.getText().toString().trim());
                // In Brazil the document goes with its mask removed by MaskUtil.unmask; a foreign
                // document goes trimmed, exactly as typed.
                params.put("CPFouCNPJ", AppUtil.isBrasil(strPais) ? MaskUtil.unmask(documento) : documento);
                params.put("Celular", MaskUtil.unmask(editCelular.getText().toString()));
                // The shown date is parsed back and reformatted for the web service. validar has
                // already rejected any text for which parseDate returns null.
                params.put("DataNascimento", AppUtil.formatDateWeb(AppUtil.parseDate(editDataNascimento.getText().toString())));
                params.put("Senha", editSenha.getText().toString().trim());
                // Both ids are null when the sign-up does not come from an OAuth account.
                params.put("FacebookID", loginOAuthModelApp == null ? null : loginOAuthModelApp.getFacebookID());
                params.put("GoogleID", loginOAuthModelApp == null ? null : loginOAuthModelApp.getGoogleID());
                // Push id saved under "FCM_ID", or an empty string when none was saved.
                params.put("fcmId", sharedPreferences.getString("FCM_ID", ""));
                params.put("plataforma", "A");

                // Shown before the request; both callback branches dismiss it.
                showProgressDialog(activity, "", getString(R.string.msg_cadastro_processando), true);
                // The tag pair is what onPause_onDestroy uses to cancel this request if the screen
                // pauses or closes first.
                VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, params, cadastroVolleyCallback, TAG, "USUARIO_CADASTRAR");
            }
        }
    };

    private VolleyCallback cadastroVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            dismissProgressDialog();

            // The response must carry "Cliente" as a JSON string. getString throws JSONException
            // when it is missing, which onSuccess declares.
            Cliente clienteLogado = new Gson().fromJson(result.getString("Cliente"), Cliente.class);
            // From here the flow is the same as after a login.
            clienteLogado.loginOuContinuarCadastro(activity);
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "cadastroVolleyCallback: onError: " + error);
            dismissProgressDialog();
            // msg_cadastro_erro_default is passed as the default text for the error toast.
            showErrorToast(getApplicationContext(), error, getString(R.string.msg_cadastro_erro_default));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cadastro);
        setDisplayHomeAsUpEnabled(true, true);

        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());
        // Read before prepararViewsPais and validar, which both depend on the country.
        strPais = sharedPreferences.getString("PAIS", null);
        // Null unless the caller passes an OAuth account without a user.
        loginOAuthModelApp = (LoginOAuthModelApp) getIntent().getSerializableExtra(LoginOAuthModelApp.EXTRA_KEY);

        textInputNome = findViewById(R.id.cadastro_textInput_nome);
        textInputEmail = findViewById(R.id.cadastro_textInput_email);
        textInputDocumento = findViewById(R.id.cadastro_textInput_documento);
        textInputCelular = findViewById(R.id.cadastro_textInput_celular);
        textInputDataNascimento = findViewById(R.id.cadastro_textInput_data_nascimento);
        textInputSenha = findViewById(R.id.cadastro_textInput_senha);
        textInputConfirmaSenha = findViewById(R.id.cadastro_textInput_confirma_senha);
        editNome = findViewById(R.id.cadastro_edit_nome);
        editEmail = findViewById(R.id.cadastro_edit_email);
        editDocumento = findViewById(R.id.cadastro_edit_documento);
        editCelular = findViewById(R.id.cadastro_edit_celular);
        editDataNascimento = findViewById(R.id.cadastro_edit_data_nascimento);
        editSenha = findViewById(R.id.cadastro_edit_senha);
        editConfirmaSenha = findViewById(R.id.cadastro_edit_confirma_senha);
        btnCadastro = findViewById(R.id.cadastro_btn);

        editDataNascimento.setOnClickListener(editDataNascimentoClickListener);
        btnCadastro.setOnClickListener(btnClickListener);

        // Runs after the views are found, since it adds watchers and hints to them.
        prepararViewsPais();

        // Only on first creation, so text restored after a rotation is not overwritten by the
        // account's data.
        if (savedInstanceState == null && loginOAuthModelApp != null) {
            editNome.setText(loginOAuthModelApp.getNome());
            editEmail.setText(loginOAuthModelApp.getEmail());
        }
    }

    /**
     * Masks and hint of the document and phone as CadastroUpdActivity has them: CPF (or CNPJ,
     * where the config allows) in Brazil, any text for a foreign document.
     */
    private void prepararViewsPais() {
        // In Brazil the phone always gets the TEL mask. The CPF/CNPJ mask, numeric keyboard and
        // hint apply only when AppConfig.Defaults.PAIS is 0.
        if (AppUtil.isBrasil(strPais)) {
            if (AppConfig.Defaults.PAIS == 0) {
                // CNPJ is allowed when the preference was never saved.
                boolean permiteCNPJ = sharedPreferences.getBoolean("PERMITE_CNPJ_CLIENTES", true);
                editDocumento.addTextChangedListener(CpfCnpjMask.insert(editDocumento, permiteCNPJ));
                editDocumento.setInputType(InputType.TYPE_CLASS_NUMBER);
                textInputDocumento.setHint(permiteCNPJ ? R.string.cadastro_documento_hint : R.string.cadastro_documento_CPF_hint);
            }
            editCelular.addTextChangedListener(MaskUtil.insert(MaskUtil.MaskType.TEL, editCelular));
        } else {
            // Outside Brazil no mask is added, so document and phone are taken as typed.
            textInputDocumento.setHint(R.string.cadastro_documento_estrangeiro_hint);
        }
    }

    /**
     * Marks every failing field and returns false if there is one.
     */
    private boolean validar() {
        // Every old error is cleared first, so a field fixed since the last tap is no longer
        // marked.
        TextInputLayout[] textInputs = {textInputNome, textInputEmail, textInputDocumento, textInputCelular,
                textInputDataNascimento, textInputSenha, textInputConfirmaSenha};
        for (TextInputLayout textInput : textInputs) {
            textInput.setError(null);
            textInput.setErrorEnabled(false);
        }

        // All checks run even after one fails, so every bad field is marked in a single tap.
        boolean sucesso = true;
        String email = editEmail.getText().toString().trim();
        String documento = editDocumento.getText().toString().trim();
        String senha = editSenha.getText().toString().trim();

        if (editNome.getText().toString().trim().isEmpty()) {
            textInputNome.setError(getString(R.string.msg_cadastro_nome_vazio));
            sucesso = false;
        }

        if (email.isEmpty()) {
            textInputEmail.setError(getString(R.string.msg_cadastro_email_vazio));
            sucesso = false;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            textInputEmail.setError(getString(R.string.msg_cadastro_email_invalido));
            sucesso = false;
        }

        if (documento.isEmpty()) {
            // The empty-document message differs between Brazil and other countries.
            textInputDocumento.setError(getString(AppUtil.isBrasil(strPais) ? R.string.msg_cadastro_documento_vazio : R.string.msg_cadastro_documento_vazio_estrangeiro));
            sucesso = false;
        } else if (!ValidationUtil.isValidDocument(documento, strPais)) {
            textInputDocumento.setError(getString(R.string.msg_cadastro_documento_invalido));
            sucesso = false;
        }

        // The phone is only checked for being non-empty; its format is not checked here.
        if (editCelular.getText().toString().trim().isEmpty()) {
            textInputCelular.setError(getString(R.string.msg_cadastro_celular_vazio));
            sucesso = false;
        }

        // An empty field and an unparsable date both count as a missing birth date.
        if (AppUtil.parseDate(editDataNascimento.getText().toString()) == null) {
            textInputDataNascimento.setError(getString(R.string.msg_cadastro_data_nascimento_vazio));
            sucesso = false;
        }

        // At least 3 characters after trimming, so " ab " fails. The confirmation is compared only
        // once the length passes, and the 3 also fills the message.
        if (senha.length() < 3) {
            textInputSenha.setError(getString(R.string.msg_cadastro_senha_tamanho_invalido, 3));
            sucesso = false;
        } else if (!senha.equals(editConfirmaSenha.getText().toString().trim())) {
            textInputConfirmaSenha.setError(getString(R.string.msg_alterar_senha_confirma_diferente));
            sucesso = false;
        }

        return sucesso;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or a missing Intent leaves the date field as it was.
        if (requestCode == REQUEST_DATA_NASCIMENTO && resultCode == RESULT_OK && data != null) {
            editDataNascimento.setText(data.getStringExtra("EXTRA_DATA_NASCIMENTO"));
        }
    }

    @Override
    protected void onPause_onDestroy() {
        // Cancels only the sign-up request, found by its tag pair.
        VolleyController.getInstance(getApplicationContext()).cancelRequest(TAG, "USUARIO_CADASTRAR");
    }
}

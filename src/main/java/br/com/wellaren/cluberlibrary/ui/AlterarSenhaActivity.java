/*
 * Lets the signed-in client change the password: the button runs validar, and only when every
 * field passes are the trimmed current and new passwords posted to "Cliente/RedefinirSenha", with
 * the client id from shared preferences in the query string. A progress dialog stays up from
 * sending until a callback dismisses it; success shows a confirmation toast and closes the screen,
 * failure shows an error toast and leaves the form for another try. The pending request is
 * cancelled by its "REDEFINIR_SENHA" tag in onPause_onDestroy.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import br.com.wellaren.cluberlibrary.AppConfig;
import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Alterar senha do cliente<br/>
 */
public class AlterarSenhaActivity extends BaseActivity{

    /*
     * Constantes
     */
    private static final String TAG = "AlterarSenhaActivity";

    /*
     * Variaveis
     */
    private Activity activity;
    private SharedPreferences sharedPreferences;

    /*
     * Views
     */
    private TextInputLayout textInputSenhaAtual;
    private TextInputLayout textInputNovaSenha;
    private TextInputLayout textInputConfirmaSenha;

    private EditText editSenhaAtual;
    private EditText editNovaSenha;
    private EditText editConfirmaSenha;

    private Button btnAlterar;

    /*
     * Eventos
     */
    private View.OnClickListener btnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Nothing is sent when validation fails; the field errors set by validar stay visible
            // instead.
            if (validar()){
                // Obter dados
                String senhaAtual = editSenhaAtual.getText().toString().trim();
                String novaSenha = editNovaSenha.getText().toString().trim();
                // clienteID is 0 when "USUARIO_ID" was never stored; it goes into the URL, while
                // the passwords travel in the params map.
                long clienteID = sharedPreferences.getLong("USUARIO_ID", 0);

                // Construir requisição
                String url = AppConfig.Defaults.getServerUrlWebservices() + "Cliente/RedefinirSenha?clienteID=" + String.valueOf(clienteID);
                Map<String, String> params = new HashMap<String, String>();
                params.put("SenhaAtual", senhaAtual);
                params.put("SenhaNova", novaSenha);

                // Shown before sending; each callback below dismisses it first.
                showProgressDialog(activity, "", getString(R.string.msg_alterar_senha_processando), true);

                // Enviar requisição
                VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, params, alterarSenhaVolleyCallback, TAG, "REDEFINIR_SENHA");
            }
        }
    };

    VolleyCallback alterarSenhaVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            // Dismissing before finish() keeps the dialog from outliving the activity being
            // closed.
            dismissProgressDialog();
            // Sucesso
            Toast.makeText(getApplicationContext(), R.string.msg_alterar_senha_ok, Toast.LENGTH_LONG).show();
            // Fechar Activity
            finish();
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "alterarSenhaVolleyCallback: onError: " + errorMessage);
            dismissProgressDialog();
            showErrorToast(getApplicationContext(), errorMessage, getString(R.string.msg_alterar_senha_erro_default));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alterar_senha);

        // Obter activity
        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        // Obter views
        textInputSenhaAtual = (TextInputLayout) findViewById(R.id.alterar_senha_textInput_atual);
        textInputNovaSenha = (TextInputLayout) findViewById(R.id.alterar_senha_textInput_nova);
        textInputConfirmaSenha = (TextInputLayout) findViewById(R.id.alterar_senha_textInput_confirma);
        editSenhaAtual = (EditText) findViewById(R.id.alterar_senha_edit_atual);
        editNovaSenha = (EditText) findViewById(R.id.alterar_senha_edit_nova);
        editConfirmaSenha = (EditText) findViewById(R.id.alterar_senha_edit_confirma);
        btnAlterar = (Button) findViewById(R.id.alterar_senha_btn);

        // Adicionar listener
        btnAlterar.setOnClickListener(this.btnClickListener);
    }

    /**
     * Uma View de edição será "marcada" em vermelho se houver uma mensagem de erro.<br/>
     * Validar campos de senha atual, nova senha e confirmação de senha.
     * @return true se campos estiverem validados
     */
    private boolean validar(){
        // Errors from a previous attempt are cleared first, so each field only shows what is wrong
        // with its current value.
        limparErros();
        // All three checks run even after one fails, so every invalid field is marked in one pass
        // rather than just the first.
        boolean validar = true;
        // Obter dados
        String senhaAtual = editSenhaAtual.getText().toString().trim();
        String novaSenha = editNovaSenha.getText().toString().trim();
        // Values are trimmed, so a field holding only spaces counts as empty, and "abc " as new
        // password matches "abc" as confirmation.
        String confirmaSenha = editConfirmaSenha.getText().toString().trim();

        // Campo "Senha atual"
        if (senhaAtual.isEmpty()){
            textInputSenhaAtual.setError(getString(R.string.msg_alterar_senha_atual_vazio));
            validar = false;
        }

        // Campo "Nova senha"
        if (novaSenha.isEmpty()){
            textInputNovaSenha.setError(getString(R.string.msg_alterar_senha_nova_vazio));
            validar = false;
        } else if(novaSenha.length() < 3){
            // The minimum length 3 is also the number formatted into the message; for example "ab"
            // has length 2 and gets this error, while "abc" passes.
            textInputNovaSenha.setError(String.format(getString(R.string.msg_cadastro_senha_tamanho_invalido), 3));
            validar = false;
        }

        // Campo "Confirmar senha"
        if (confirmaSenha.isEmpty()){
            textInputConfirmaSenha.setError(getString(R.string.msg_alterar_senha_confirma_vazio));
            validar = false;
        } else if (!novaSenha.equals(confirmaSenha)) {
            // Confirmation is compared with equals, so case matters: "Abc" and "abc" do not match.
            textInputConfirmaSenha.setError(getString(R.string.msg_alterar_senha_confirma_diferente));
            validar = false;
        }

        // true only when none of the checks above set an error.
        return validar;
    }

    private void limparErros(){
        textInputSenhaAtual.setError(null);
        // setErrorEnabled(false) after clearing the text also removes the space TextInputLayout
        // reserves for the error line.
        textInputSenhaAtual.setErrorEnabled(false);

        textInputNovaSenha.setError(null);
        textInputNovaSenha.setErrorEnabled(false);

        textInputConfirmaSenha.setError(null);
        textInputConfirmaSenha.setErrorEnabled(false);
    }

    @Override
    protected void onPause_onDestroy() {
        // Cancelar requisições pendentes
        VolleyController.getInstance(activity).cancelRequest(TAG, "REDEFINIR_SENHA");
    }
}

/*
 * Screen where the user creates a new chat message template or edits one passed in through the
 * Intent. onCreate reads the extras and the stored user id, then prepararResStrings and
 * carregarDados set up the header, button and text field for create or edit mode. OK validates the
 * text, then POSTs a new template or PUTs the edited one through VolleyController. On success, the
 * matching callback parses the template returned by the server with Gson, sets it with a list
 * position as the activity result, and finishes. Cancel just finishes, without calling setResult.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import br.com.wellaren.cluberlibrary.AppConfig;
import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.MensagemChatTemplate;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.KeyboardUtils;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MensagemChatTemplateActivity extends BaseActivity {
    private static final String TAG = MensagemChatTemplateActivity.class.getSimpleName();
    /**
     * Key for the caller's list position. It is read with a default of -1 and returned with the
     * result, so an edit can be matched to its row.
     */
    public static final String EXTRA_POSITION = "EXTRA_POSITION";
    public static final String EXTRA_PARA_TIPO_ENTIDADE_ID = "EXTRA_PARA_TIPO_ENTIDADE_ID";
    private Activity activity;
    private SharedPreferences sharedPreferences;
    private int position;
    private int paraTipoEntidadeID;
    private MensagemChatTemplate objMensagemChatTemplate;
    private TextView textMsgHeader;
    private EditText editMsg;
    private Button btnOK;
    private Button btnCancelar;
    private long usuarioId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mensagem_chat_template);
        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        // Defaults to -1 when absent. This value is only echoed back by
        // alterarMensagemVolleyCallback, never used for lookup here.
        position = getIntent().getIntExtra(EXTRA_POSITION, -1);
        // Defaults to 0 when absent, which makes adicionarMensagem leave ParaTipoEntidadeID out of
        // the request.
        paraTipoEntidadeID = getIntent().getIntExtra(EXTRA_PARA_TIPO_ENTIDADE_ID, 0);
        // A null template means create mode and a non-null one means edit mode; every branch in
        // this class keys off this null check.
        objMensagemChatTemplate = (MensagemChatTemplate)getIntent().getSerializableExtra(MensagemChatTemplate.EXTRA_KEY);

        textMsgHeader = (TextView)findViewById(R.id.mensagem_chat_template_msg_header);
        editMsg = (EditText)findViewById(R.id.mensagem_chat_template_edit_msg);

        btnOK = (Button)findViewById(R.id.mensagem_chat_template_btn_ok);
        btnCancelar = (Button)findViewById(R.id.mensagem_chat_template_btn_cancelar);

        btnOK.setOnClickListener(btnOKClickListener);
        btnCancelar.setOnClickListener(btnCancelarClickListener);

        // Falls back to 0 when no id is stored, and that value is then sent as ClienteID "0".
        usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);

        prepararResStrings();
        carregarDados();
    }


    /**
     * Only changes labels: the create strings when there is no template, the "upd" strings when
     * editing.
     */
    private void prepararResStrings() {
        if (objMensagemChatTemplate == null) {
            textMsgHeader.setText(R.string.mensagem_chat_template_msg);
            btnOK.setText(R.string.mensagem_chat_template_btn_ok);
        } else {
            textMsgHeader.setText(R.string.mensagem_chat_template_upd_msg);
            btnOK.setText(R.string.mensagem_chat_template_upd_btn_ok);
        }
    }


    /**
     * Create mode focuses the empty field and opens the keyboard; edit mode only prefills the
     * existing text and leaves focus alone.
     */
    private void carregarDados() {
        if (objMensagemChatTemplate == null) {
            editMsg.requestFocus();
            KeyboardUtils.showKeyboard(activity);
        } else {
            editMsg.setText(objMensagemChatTemplate.getMensagem());
        }
    }


    private View.OnClickListener btnOKClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // When validation fails, a toast has already been shown, nothing is sent and the
            // keyboard stays open.
            if (validar()) {
                KeyboardUtils.hideKeyboard(activity);
                if (objMensagemChatTemplate == null) {
                    adicionarMensagem();
                } else {
                    editarMensagem(objMensagemChatTemplate.getMensagemChatTemplateID());
                }
            }
        }
    };


    private View.OnClickListener btnCancelarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };


    /**
     * The only rule is that the trimmed text is not empty, so "   " is rejected. The result is
     * true exactly when no error message was set.
     */
    private boolean validar() {
        String mensagemErro = null;

        // Validar campo: Mensagem
        if (editMsg.getText().toString().trim().isEmpty()) {
            mensagemErro = getString(R.string.msg_mensagem_chat_template_dados_vazio);
        }

        if (mensagemErro != null) {
            Toast.makeText(activity, mensagemErro, Toast.LENGTH_LONG).show();
        }

        return mensagemErro == null;
    }


    // Inserir Mensagens
    private void adicionarMensagem() {
        // The dialog opens before the request and both callbacks dismiss it, so every outcome that
        // reaches a callback closes it.
        showProgressDialog(activity, "", getString(R.string.msg_mensagem_chat_template_processando), true);
        // The trimmed text is what gets sent, so "  hi " is stored as "hi".
        String mensagem = editMsg.getText().toString().trim();
        String url = AppConfig.Defaults.getServerUrlWebservices() + "MensagemChatTemplate";
        Map<String, String> parametros = new HashMap<>();
        parametros.put("ClienteID", String.valueOf(usuarioId));
        // Sent as the fixed value 1 on every insert, unlike the optional recipient type below.
        parametros.put("DeTipoEntidadeID", String.valueOf(1));
        parametros.put("Mensagem", mensagem);
        // For example, an extra of 3 sends "3", while 0 or any negative value omits the key
        // entirely.
        if (paraTipoEntidadeID > 0) {
            parametros.put("ParaTipoEntidadeID", String.valueOf(paraTipoEntidadeID));
        }
        VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, parametros, inserirMensagemVolleyCallback, TAG, "MENSAGEM_CHAT_TEMPLATE_INSERIR");
    }

    private VolleyCallback inserirMensagemVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject jsonObj) throws JSONException {
            dismissProgressDialog();
            Gson gson = new Gson();
            // This local variable shadows the field. getString throws JSONException when the
            // "MensagemChatTemplate" key is missing, after the dialog has already been dismissed.
            MensagemChatTemplate objMensagemChatTemplate = gson.fromJson(jsonObj.getString("MensagemChatTemplate"), MensagemChatTemplate.class);

            // Retornar objeto para Activity chamadora...
            Intent returnIntent = new Intent();
            // A new template is returned with position -1, the same value used when no position
            // was passed in.
            returnIntent.putExtra(EXTRA_POSITION, -1);
            returnIntent.putExtra(MensagemChatTemplate.EXTRA_KEY, objMensagemChatTemplate);
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "inserirMensagemVolleyCallback: onError: " + error);
            dismissProgressDialog();
            // Shows the server's message when there is one, otherwise the create-specific fallback
            // string; the screen stays open so the user can retry.
            String mensagem = error.getMessageOrDefault(getString(R.string.msg_mensagem_chat_template_erro_default));
            AppUtil.showAlertDialogOK(activity, mensagem);
        }
    };

    // Editar Mensagem
    private void editarMensagem(long mensagemChatTemplateID) {
        showProgressDialog(activity, "", getString(R.string.msg_mensagem_chat_template_upd_processando), true);
        String mensagem = editMsg.getText().toString().trim();
        // The template id goes both in the URL path and in the body, for example
        // "MensagemChatTemplate/42" with MensagemChatTemplateID "42".
        String url = AppConfig.Defaults.getServerUrlWebservices() + "MensagemChatTemplate/" + mensagemChatTemplateID;
        Map<String, String> parametros = new HashMap<>();
        parametros.put("MensagemChatTemplateID", String.valueOf(mensagemChatTemplateID));
        parametros.put("Mensagem", mensagem);
        // PUT sends only the id and text; ClienteID and the entity types are not resent on edit.
        VolleyController.getInstance(activity).makeRequest(Request.Method.PUT, url, parametros, alterarMensagemVolleyCallback, TAG, "MENSAGEM_CHAT_TEMPLATE_ALTERAR");
    }

    private VolleyCallback alterarMensagemVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject jsonObj) throws JSONException {
            dismissProgressDialog();
            Gson gson = new Gson();
            MensagemChatTemplate objMensagemChatTemplate = gson.fromJson(jsonObj.getString("MensagemChatTemplate"), MensagemChatTemplate.class);

            // Retornar objeto para Activity chamadora...
            Intent returnIntent = new Intent();
            // Echoes the position received in onCreate, so the caller gets back the same index it
            // sent, or -1 if none was given.
            returnIntent.putExtra(EXTRA_POSITION, position);
            returnIntent.putExtra(MensagemChatTemplate.EXTRA_KEY, objMensagemChatTemplate);
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "alterarMensagemVolleyCallback: onError: " + error);
            dismissProgressDialog();
            // Same error flow as insertion, but with the update-specific fallback message.
            String mensagem = error.getMessageOrDefault(getString(R.string.msg_mensagem_chat_template_upd_erro_default));
            AppUtil.showAlertDialogOK(activity, mensagem);
        }
    };

}

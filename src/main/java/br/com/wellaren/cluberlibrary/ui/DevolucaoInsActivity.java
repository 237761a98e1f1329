/*
 * Keeps the chosen request in objSolicitacaoCliente, either from the intent or from
 * DevolucaoSolicitacaoActivity through onActivityResult. exibirSolicitacao redraws its summary
 * whenever that choice changes. OK checks the request first and then the object. It then posts the
 * client id, request id, object and note, and the screen closes with RESULT_OK only after the
 * server accepts. The pending post is tagged, and onPause_onDestroy cancels it.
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
import br.com.wellaren.cluberlibrary.classe.SolicitacaoCliente;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for the return of an object left in a vehicle: the request it was left in (given by the
 * caller, as OcorrenciaActivity does with "DevolucaoObjeto" and "Observacao", or picked in
 * DevolucaoSolicitacaoActivity), the object and a note. Creates the return
 * (Solicitacao/CriarSolicitacaoDevolucao); RESULT_OK once it is created.
 */
public class DevolucaoInsActivity extends BaseActivity {

    private static final String TAG = DevolucaoInsActivity.class.getSimpleName();

    /**
     * Matched in onActivityResult for the request picker's answer.
     */
    private static final int REQUEST_SOLICITACAO = 1001;

    private Activity activity;
    private SharedPreferences sharedPreferences;
    /**
     * Null until a request is given or picked; while it is null OK sends nothing.
     */
    private SolicitacaoCliente objSolicitacaoCliente;

    private TextView textSolicitacao;
    private TextInputLayout textInputObjeto;
    private EditText editObjeto;
    private EditText editObservacao;

    private View.OnClickListener btnSolicitacaoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(activity, DevolucaoSolicitacaoActivity.class);
            startActivityForResult(intent, REQUEST_SOLICITACAO);
        }
    };

    private View.OnClickListener btnOkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clears the old error so a field that is now filled is no longer marked.
            textInputObjeto.setError(null);
            String objeto = editObjeto.getText().toString().trim();

            // A missing request has no field to mark, so a toast reports it. Only one problem is
            // reported per tap, the request before the object.
            if (objSolicitacaoCliente == null) {
                Toast.makeText(activity, R.string.msg_devolucao_ins_solicitacao_vazio, Toast.LENGTH_LONG).show();
            } else if (objeto.isEmpty()) {
                textInputObjeto.setError(getString(R.string.msg_devolucao_ins_objeto_vazio));
            } else {
                String url = AppConfig.Defaults.getServerUrlWebservices() + "Solicitacao/CriarSolicitacaoDevolucao";
                Map<String, String> params = new HashMap<>();
                params.put("ClienteID", String.valueOf(sharedPreferences.getLong("USUARIO_ID", 0)));
                // The id comes from the Solicitacao nested in the chosen SolicitacaoCliente.
                params.put("SolicitacaoID", String.valueOf(objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID()));
                params.put("DevolucaoObjeto", objeto);
                // The note is sent untrimmed and may be empty.
                params.put("Observacao", editObservacao.getText().toString());

                showProgressDialog(activity, "", getString(R.string.msg_devolucao_ins_processando), true);
                VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, params, devolucaoVolleyCallback, TAG, "DEVOLUCAO_INSERIR");
            }
        }
    };

    private VolleyCallback devolucaoVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            dismissProgressDialog();
            // Uses the application context because finish follows at once.
            Toast.makeText(getApplicationContext(), R.string.msg_devolucao_ins_ok, Toast.LENGTH_LONG).show();
            setResult(RESULT_OK);
            finish();
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "devolucaoVolleyCallback: onError: " + errorMessage);
            dismissProgressDialog();
            showErrorToast(activity, errorMessage, getString(R.string.msg_devolucao_ins_erro_default));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devolucao_ins);
        setDisplayHomeAsUpEnabled(true, true);

        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());
        // Null when the caller gives no request; the user then picks one.
        objSolicitacaoCliente = (SolicitacaoCliente) getIntent().getSerializableExtra(SolicitacaoCliente.EXTRA_KEY);

        textSolicitacao = findViewById(R.id.devolucao_ins_text_solicitacao);
        textInputObjeto = findViewById(R.id.devolucao_ins_textInput_objeto);
        editObjeto = findViewById(R.id.devolucao_ins_edit_objeto);
        editObservacao = findViewById(R.id.devolucao_ins_edit_observacao);
        Button btnSolicitacao = findViewById(R.id.devolucao_ins_btn_solicitacao);
        Button btnOk = findViewById(R.id.devolucao_ins_btn_ok);

        // Absent extras come back as null, which leaves these fields empty.
        editObjeto.setText(getIntent().getStringExtra("DevolucaoObjeto"));
        editObservacao.setText(getIntent().getStringExtra("Observacao"));
        // A request given by the caller is the one the object was left in; otherwise it is picked.
        btnSolicitacao.setVisibility(objSolicitacaoCliente == null ? View.VISIBLE : View.GONE);

        btnSolicitacao.setOnClickListener(btnSolicitacaoClickListener);
        btnOk.setOnClickListener(btnOkClickListener);

        exibirSolicitacao();
    }

    private void exibirSolicitacao() {
        // Shows the same "no request" message as the toast until one is chosen.
        if (objSolicitacaoCliente == null) {
            textSolicitacao.setText(R.string.msg_devolucao_ins_solicitacao_vazio);
        } else {
            // The summary shows the request's creation date and time, as two-digit day, month and
            // year with 24-hour time, and its origin address.
            textSolicitacao.setText(getString(R.string.devolucao_ins_text_solicitacao,
                    AppUtil.formatDateTime(objSolicitacaoCliente.getObjSolicitacao().getDataHoraCriacao(), "dd/MM/yy HH:mm"),
                    objSolicitacaoCliente.getObjSolicitacao().getOrigemEndereco()));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // DevolucaoSolicitacaoActivity gives the request tapped, or RESULT_OK without one.
        if (requestCode == REQUEST_SOLICITACAO && resultCode == RESULT_OK && data != null && data.hasExtra(SolicitacaoCliente.EXTRA_KEY)) {
            // Replaces any earlier pick and redraws the summary.
            objSolicitacaoCliente = (SolicitacaoCliente) data.getSerializableExtra(SolicitacaoCliente.EXTRA_KEY);
            exibirSolicitacao();
        }
    }

    @Override
    protected void onPause_onDestroy() {
        // Cancels only the return request, found by its tag pair.
        VolleyController.getInstance(activity).cancelRequest(TAG, "DEVOLUCAO_INSERIR");
    }
}

/*
 * Collects the card's data, checks only that each field is filled, and posts it to the "Cartao"
 * web service for the client saved under "USUARIO_ID". The number and the CVV are passed through
 * CryptoSecurity.encrypt before they are put in the form. On success the screen closes with
 * RESULT_OK. On error it stays open with a toast so the user can try again. onPause_onDestroy
 * cancels the pending request by its tag.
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
import br.com.wellaren.cluberlibrary.util.CryptoSecurity;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.MaskUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers a new card of the client. The number and the CVV go to the server encrypted, as in
 * CartaoTokenActivity; the server has the gateway approve the card. RESULT_OK when it is saved.
 */
public class CartaoCadastroActivity extends BaseActivity {

    private static final String TAG = CartaoCadastroActivity.class.getSimpleName();

    /**
     * Card type set by the caller and sent unchanged as "TipoCartao"; null when the extra is
     * absent.
     */
    public static final String EXTRA_TIPO_CARTAO = "EXTRA_TIPO_CARTAO";

    private Activity activity;
    private SharedPreferences sharedPreferences;
    private String tipoCartao;

    private TextInputLayout[] textInputs;
    private EditText editNumeroCartao;
    private EditText editNome;
    private EditText editValidadeMes;
    private EditText editValidadeAno;
    private EditText editCvv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cartao_cadastro);
        setDisplayHomeAsUpEnabled(true, true);

        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());
        tipoCartao = getIntent().getStringExtra(EXTRA_TIPO_CARTAO);

        // validar walks this array and reads each layout's own EditText, so every required field
        // must be listed here.
        textInputs = new TextInputLayout[] {
                findViewById(R.id.cartao_cadastro_textInput_numero_cartao),
                findViewById(R.id.cartao_cadastro_textInput_nome),
                findViewById(R.id.cartao_cadastro_textInput_validade_mes),
                findViewById(R.id.cartao_cadastro_textInput_validade_ano),
                findViewById(R.id.cartao_cadastro_textInput_cvv)
        };
        editNumeroCartao = findViewById(R.id.cartao_cadastro_edit_numero_cartao);
        editNome = findViewById(R.id.cartao_cadastro_edit_nome);
        editValidadeMes = findViewById(R.id.cartao_cadastro_edit_validade_mes);
        editValidadeAno = findViewById(R.id.cartao_cadastro_edit_validade_ano);
        editCvv = findViewById(R.id.cartao_cadastro_edit_cvv);
        Button btnOK = findViewById(R.id.cartao_cadastro_btn_ok);
        Button btnCancelar = findViewById(R.id.cartao_cadastro_btn_cancelar);

        // The mask adds separators while typing; MaskUtil.unmask removes them before encryption.
        editNumeroCartao.addTextChangedListener(MaskUtil.insert(MaskUtil.MaskType.CC, editNumeroCartao));
        btnOK.setOnClickListener(btnOKClickListener);
        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Checks only that every field is filled, marking each empty one; the card itself is checked
     * by the server.
     */
    private boolean validar() {
        boolean valido = true;
        for (TextInputLayout textInput : textInputs) {
            textInput.setError(null);
            textInput.setErrorEnabled(false);
            // getEditText is the field wrapped by this layout, so each layout in textInputs must
            // wrap an EditText.
            if (textInput.getEditText().getText().toString().trim().isEmpty()) {
                // A one-space error marks the field without text under it; one toast explains all
                // empty fields instead.
                textInput.setError(" ");
                valido = false;
            }
        }
        if (!valido) {
            // Shown once per tap, however many fields are empty.
            Toast.makeText(activity, R.string.msg_cartao_cadastro_dados_vazio, Toast.LENGTH_LONG).show();
        }
        return valido;
    }

    private View.OnClickListener btnOKClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (validar()) {
                String url = AppConfig.Defaults.getServerUrlWebservices() + "Cartao";
                Map<String, String> map = new HashMap<>();
                // 0 when no user id has been saved.
                map.put("ClienteID", String.valueOf(sharedPreferences.getLong("USUARIO_ID", 0)));
                map.put("TipoCartao", tipoCartao);
                map.put("NomeNoCartao", editNome.getText().toString().trim());
                map.put("ValidadeMes", editValidadeMes.getText().toString().trim());
                map.put("ValidadeAno", editValidadeAno.getText().toString().trim());
                // Only the unmasked number is encrypted.
                map.put("NumeroCartao", CryptoSecurity.encrypt(MaskUtil.unmask(editNumeroCartao.getText().toString())));
                // The CVV is trimmed but not unmasked, since it has no mask.
                map.put("CvvCartao", CryptoSecurity.encrypt(editCvv.getText().toString().trim()));

                showProgressDialog(activity, "", getString(R.string.msg_cartao_cadastro_processando), true);
                VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, map, cadastrarVolleyCallback, TAG, "CARTAO_CADASTRAR");
            }
        }
    };

    private VolleyCallback cadastrarVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject jsonObject) throws JSONException {
            dismissProgressDialog();
            // The caller learns from RESULT_OK that a card was saved; the response body is not
            // read.
            setResult(RESULT_OK);
            finish();
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "cadastrarVolleyCallback: onError: " + errorMessage);
            dismissProgressDialog();
            showErrorToast(activity, errorMessage, getString(R.string.msg_cartao_cadastro_erro_default));
        }
    };

    @Override
    protected void onPause_onDestroy() {
        // Cancels only the card request, found by its tag pair.
        VolleyController.getInstance(activity).cancelRequest(TAG, "CARTAO_CADASTRAR");
    }
}

/*
 * Shows a stored card's details and asks the user to type the full card number and CVV, then
 * registers a token for the card. The card arrives as a Serializable extra and the branch id as a
 * long extra, and carregarDados fills in the header views. OK validates both fields and posts the
 * branch id, the card id and the number and CVV, each passed through CryptoSecurity.encrypt. On
 * success it returns RESULT_OK and finishes; on failure it shows a toast and stays open so the
 * user can retry. Cancel closes the screen without a result.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.wellaren.cluberlibrary.AppConfig;
import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.Cartao;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.CryptoSecurity;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.MaskUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CartaoTokenActivity extends BaseActivity {

    private static final String TAG = CartaoTokenActivity.class.getSimpleName();

    /**
     * Intent key for the branch id. When the caller omits it, the id defaults to 0 and 0 is posted
     * as FilialID.
     */
    public static final String EXTRA_FILIAL_ID = "EXTRA_FILIAL_ID";

    private Activity activity;
    private SharedPreferences sharedPreferences;

    private Cartao objCartao;
    private long filialId;

    private ImageView imgBandeira;
    private TextView textCartaoNumero;
    private TextView textCartaoNome;
    private TextView textCartaoValidade;
    private TextInputLayout textInputNumeroCartao;
    private TextInputLayout textInputCvv;
    private EditText editNumeroCartao;
    private EditText editCvv;
    private Button btnOK;
    private Button btnCancelar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cartao_token);

        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        // carregarDados and the OK listener use this object without a null check, so callers must
        // put a Cartao under Cartao.EXTRA_KEY.
        objCartao = (Cartao) getIntent().getSerializableExtra(Cartao.EXTRA_KEY);
        filialId = getIntent().getLongExtra(EXTRA_FILIAL_ID, 0);

        imgBandeira = (ImageView) findViewById(R.id.cartao_token_img_bandeira);
        textCartaoNumero = (TextView) findViewById(R.id.cartao_token_text_cartao_numero);
        textCartaoNome = (TextView) findViewById(R.id.cartao_token_text_cartao_nome);
        textCartaoValidade = (TextView) findViewById(R.id.cartao_token_text_cartao_validade);
        textInputNumeroCartao = (TextInputLayout) findViewById(R.id.cartao_token_textInput_numero_cartao);
        textInputCvv = (TextInputLayout) findViewById(R.id.cartao_token_textInput_cvv);
        editNumeroCartao = (EditText) findViewById(R.id.cartao_token_edit_numero_cartao);
        editCvv = (EditText) findViewById(R.id.cartao_token_edit_cvv);
        btnOK = (Button) findViewById(R.id.cartao_token_btn_ok);
        btnCancelar = (Button) findViewById(R.id.cartao_token_btn_cancelar);

        // The card mask inserts formatting characters while the user types, which is why the OK
        // listener calls MaskUtil.unmask instead of using the raw text.
        editNumeroCartao.addTextChangedListener(MaskUtil.insert(MaskUtil.MaskType.CC, editNumeroCartao));

        // ok
        btnOK.setOnClickListener(btnOKClickListener);

        // cancelar
        btnCancelar.setOnClickListener(btnCancelarClickListener);

        carregarDados();
    }

    private void carregarDados() {
        textCartaoNumero.setText(objCartao.getNumeroCartao());
        textCartaoNome.setText(getString(R.string.cartao_descricao,
                objCartao.getTipoCartaoText(getResources()),
                objCartao.getNomeNoCartao()));
        textCartaoValidade.setText(getString(R.string.cartao_validade,
                objCartao.getValidadeMes(),
                objCartao.getValidadeAno()));

        // Cleared first so no stale drawable stays visible when the card has no flag image URL.
        // Glide loads only for a non-empty URL and keeps the decoded resource in its disk cache.
        imgBandeira.setImageDrawable(null);

        if (!TextUtils.isEmpty(objCartao.getBandeiraCartaoImg())) {
            Glide.with(activity)
                    .load(objCartao.getBandeiraCartaoImg())
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .into(imgBandeira);
        }
    }

    /**
     * Checks each field on its own, so both get marked when both are empty, and shows a single
     * toast because both cases set the same message. For example, an empty number with CVV "123"
     * marks only the number field, shows the toast and returns false.
     */
    private boolean validar() {
        boolean valido = true;
        String msg = null;
        // Clears marks from the last attempt first, so a field the user has since filled is no
        // longer flagged.
        limparErros();

        String numeroCartao = editNumeroCartao.getText().toString().trim();
        String cvvCartao = editCvv.getText().toString().trim();

        if (numeroCartao.isEmpty()) {
            // A single space turns on the error state without showing any text under the field;
            // the toast carries the message.
            textInputNumeroCartao.setError(" ");
            msg = getString(R.string.msg_cartao_token_dados_vazio);
            valido = false;
        }

        if (cvvCartao.isEmpty()) {
            textInputCvv.setError(" ");
            msg = getString(R.string.msg_cartao_token_dados_vazio);
            valido = false;
        }

        if (msg != null) {
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
        }

        return valido;
    }

    private void limparErros() {
        textInputNumeroCartao.setError(null);
        // Disabling errors also removes the space the layout kept for the error line.
        textInputNumeroCartao.setErrorEnabled(false);
        textInputCvv.setError(null);
        textInputCvv.setErrorEnabled(false);
    }

    // listeners ************************************

    private View.OnClickListener btnOKClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (validar()) {
                // validar only checked the trimmed text for emptiness, so the number sent is the
                // unmasked field content.
                String numeroCartao = MaskUtil.unmask(editNumeroCartao.getText().toString());
                String cvvCartao = editCvv.getText().toString().trim();

                String url = AppConfig.Defaults.getServerUrlWebservices() + "Cartao/CadastrarToken";
                Map<String, String> map = new HashMap<>();
                map.put("FilialID", String.valueOf(filialId));
                map.put("CartaoID", String.valueOf(objCartao.getCartaoID()));
                // Only the number and CVV go through CryptoSecurity.encrypt. The branch and card
                // ids are sent as plain strings.
                map.put("NumeroCartao", CryptoSecurity.encrypt(numeroCartao));
                map.put("CvvCartao", CryptoSecurity.encrypt(cvvCartao));

                // Both callbacks dismiss this dialog, whether the request succeeds or fails.
                showProgressDialog(activity, "", getString(R.string.msg_cartao_token_processando), true);
                VolleyController.getInstance(activity).makeRequest(
                        Request.Method.POST,
                        url,
                        map,
                        cadastrarTokenVolleyCallback,
                        TAG,
                        "CARTAO_CADASTRAR");
            }
        }
    };

    private View.OnClickListener btnCancelarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Finishes without calling setResult, so the caller receives Activity.RESULT_CANCELED.
            finish();
        }
    };

    private VolleyCallback cadastrarTokenVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject jsonObject) throws JSONException {
            dismissProgressDialog();

            if (activity != null) {
                // The response body is not read; RESULT_OK alone tells the caller the token was
                // registered.
                setResult(RESULT_OK);
                finish();
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "cadastrarTokenVolleyCallback: onError: " + errorMessage);
            dismissProgressDialog();

            if (activity != null) {
                // The screen stays open with the typed values intact, so the user can press OK
                // again.
                showErrorToast(activity, errorMessage, getString(R.string.msg_cartao_token_erro_default));
            }
        }
    };

}

/*
 * Shows the discount coupons the server offers the current user for a payment type, city and
 * state. The user applies one either by tapping it in the list or by typing a code for the server
 * to validate. An applied Promocao is handed back through setResult under Promocao.EXTRA_KEY and
 * the screen finishes, while removing the active coupon sends back a null Promocao but keeps the
 * screen open. objPromocao is the shared state: it starts from the intent, is replaced by either
 * way of applying, and decides through cupomAtivo which layout is shown. Each request carries TAG
 * plus its own name so onPause_onDestroy can cancel it.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.AppConfig;
import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.adapter.PromocaoAdapter;
import br.com.wellaren.cluberlibrary.classe.Promocao;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

public class PromocaoActivity extends BaseActivity {

    private static final String TAG = "PromocaoActivity";

    /**
     * Intent extra keys set by the caller. When absent, the two IDs default to 0 and the city and
     * state to null.
     */
    public static final String EXTRA_TIPO_PAGAMENTO_ID = "EXTRA_TIPO_PAGAMENTO_ID";
    public static final String EXTRA_SERVICO_ITEM_ID = "EXTRA_SERVICO_ITEM_ID";
    public static final String EXTRA_CIDADE_DESC = "EXTRA_CIDADE_DESC";
    public static final String EXTRA_ESTADO_SIGLA = "EXTRA_ESTADO_SIGLA";

    // Globais
    private Activity activity;
    private SharedPreferences sharedPreferences;
    private long usuarioId;
    private long mTipoPagamentoID;
    private long mServicoItemID;
    private String mCidadeDesc;
    private String mEstadoSigla;
    /**
     * The coupon currently applied; null means none, which shows the code entry layout.
     */
    private Promocao objPromocao;

    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private TextInputLayout textInputCupom;
    private EditText editCupom;
    private Button btnOk;
    private TextView textCodigo;
    private ImageButton btnExcluir;
    private ViewGroup layoutCupom;
    private ViewGroup layoutAplicado;

    private PromocaoAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promocao);
        setDisplayHomeAsUpEnabled(true, true);
        setupErrorView(R.id.error_view, R.id.view_data);

        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        // A coupon the caller already chose may arrive here; cupomAtivo below then shows it as
        // applied.
        objPromocao = (Promocao) getIntent().getSerializableExtra(Promocao.EXTRA_KEY);
        mTipoPagamentoID = getIntent().getLongExtra(EXTRA_TIPO_PAGAMENTO_ID, 0);
        mServicoItemID = getIntent().getLongExtra(EXTRA_SERVICO_ITEM_ID, 0);
        mCidadeDesc = getIntent().getStringExtra(EXTRA_CIDADE_DESC);
        mEstadoSigla = getIntent().getStringExtra(EXTRA_ESTADO_SIGLA);

        progressBar = findViewById(R.id.promocao_progress);
        recyclerView = findViewById(R.id.promocao_recyclerView);
        textInputCupom = findViewById(R.id.promocao_textInput_cupom);
        editCupom = findViewById(R.id.promocao_edit_cupom);
        btnOk = findViewById(R.id.promocao_btn_ok);
        textCodigo = findViewById(R.id.promocao_text_codigo);
        btnExcluir = findViewById(R.id.promocao_btn_excluir);
        layoutCupom = findViewById(R.id.promocao_layout_cupom);
        layoutAplicado = findViewById(R.id.promocao_layout_aplicado);

        btnOk.setOnClickListener(btnOkClickListener);
        btnExcluir.setOnClickListener(btnExcluirClickListener);

        // The layout manager is set once here; listarCupons and the list callback only swap
        // adapters on it.
        LinearLayoutManager llm = new LinearLayoutManager(activity);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);
        recyclerView.setHasFixedSize(false);

        // This must be read before listarCupons, which sends it as clienteID; 0 is sent when no
        // user ID is stored.
        usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);

        // Fetching the list and showing the applied state run independently; cupomAtivo does not
        // wait for the reply.
        listarCupons();
        cupomAtivo();
    }

    /* ------------------------------------ Listeners ------------------------------------ */

    private RecyclerViewListenerHack.OnClickListener listClickListener = new RecyclerViewListenerHack.OnClickListener<Promocao>() {
        @Override
        public void onClickListener(View view, int position, Promocao promocao) {
            // Taps on coupons that are not valid for this payment type and service item are
            // ignored with no message. A valid one is applied, and the screen closes at once.
            if(promocao.isValido(mTipoPagamentoID, mServicoItemID, 0)) {
                objPromocao = promocao;
                aplicarDesconto();
            }
        }
    };

    private View.OnClickListener btnOkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            limparErros();

            // An empty field sends nothing. The text is uppercased in the field itself because
            // verificarCupom reads it back from there, so typing "promo10" sends "PROMO10". The
            // cursor is then moved back to the end of the text.
            String cupom = editCupom.getText().toString();
            if (!TextUtils.isEmpty(cupom)) {
                editCupom.setText(cupom.toUpperCase());
                editCupom.setSelection(cupom.length());

                verificarCupom();
            }
        }
    };

    private View.OnClickListener btnExcluirClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The result is set without finishing. The caller receives a null Promocao when the
            // user leaves, unless a later apply replaces it through aplicarDesconto.
            objPromocao = null;

            cupomAtivo();

            setResult(RESULT_OK, new Intent().putExtra(Promocao.EXTRA_KEY, objPromocao));
        }
    };

    /* ------------------------------------ Volley ------------------------------------ */

    private VolleyCallback cuponsVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject object) throws JSONException {
            progressBar.setVisibility(View.GONE);

            // The "Promocao" field holds the list as a JSON string; getString throws JSONException
            // if the field is missing.
            List<Promocao> promocoes = Promocao.decodeJsonList(object.getString("Promocao"));

            // A null or empty list leaves the adapter null, as listarCupons set it, so the list
            // simply stays blank.
            if (activity != null && promocoes != null && !promocoes.isEmpty()) {
                adapter = new PromocaoAdapter(activity, promocoes,
                        listClickListener, null, mTipoPagamentoID, mServicoItemID);
                recyclerView.setAdapter(adapter);
            }
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "cuponsVolleyCallback: onError: " + error);

            progressBar.setVisibility(View.GONE);
            // Retry calls listarCupons again, which hides this error view and clears the list
            // before the new request.
            showErrorView(error, getString(R.string.msg_promocao_listar_erro_default), new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    listarCupons();
                }
            });
        }
    };

    private VolleyCallback cupomVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject object) throws JSONException {
            dismissProgressDialog();

            // A reply carrying "Promocao" means the code was accepted. Otherwise the server's
            // "msg" text is shown under the input, and it stays until limparErros runs on the next
            // OK tap.
            if (object.has("Promocao")) {
                objPromocao = Promocao.decodeJson(object.getString("Promocao"));
                aplicarDesconto();
            } else {
                textInputCupom.setError(object.getString("msg"));
            }
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "cupomVolleyCallback: onError: " + error);

            dismissProgressDialog();
            showErrorToast(activity, error, getString(R.string.msg_promocao_erro_default));
        }
    };

    /* ------------------------------------- Others ------------------------------------- */

    private void cupomAtivo() {
        // Exactly one of the two layouts is visible: the code entry when nothing is applied, or
        // the applied coupon's code otherwise.
        if (objPromocao == null) {
            layoutCupom.setVisibility(View.VISIBLE);
            layoutAplicado.setVisibility(View.GONE);
            textCodigo.setText(null);
        } else {
            layoutCupom.setVisibility(View.GONE);
            layoutAplicado.setVisibility(View.VISIBLE);
            textCodigo.setText(objPromocao.getCupom());
        }
    }

    private void listarCupons() {
        String url = AppConfig.Defaults.getServerUrlWebservices() + "Promocao/ListarCupons";
        Map<String, String> params = new HashMap<>();
        params.put("clienteID", String.valueOf(usuarioId));
        params.put("tipoPagamentoID", String.valueOf(mTipoPagamentoID));
        // cidade and estado come straight from the intent extras and can be null.
        params.put("cidade", mCidadeDesc);
        params.put("estado", mEstadoSigla);

        // The error view is hidden and the old adapter dropped first, so both the first load and a
        // retry start from a blank list under the progress bar.
        hideErrorView();
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setAdapter(null);
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params,
                cuponsVolleyCallback, TAG, "CUPOM_LISTAR");
    }

    private void limparErros() {
        // Clears the server message from the previous attempt before a new code is checked.
        textInputCupom.setError(null);
        textInputCupom.setErrorEnabled(false);
    }

    private void verificarCupom() {
        // The progress dialog opened here is closed by cupomVolleyCallback on both success and
        // error.
        showProgressDialog(activity, "", getString(R.string.msg_promocao_processando), true);

        String codigo = editCupom.getText().toString();
        // The parameters are the same as in listarCupons plus the code; the user ID is read again
        // from preferences here rather than from the field.
        long usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);

        String url = AppConfig.Defaults.getServerUrlWebservices() + "Promocao/ValidarCupom";
        Map<String, String> params = new HashMap<>();
        params.put("cupom", codigo);
        params.put("clienteID", String.valueOf(usuarioId));
        params.put("tipoPagamentoID", String.valueOf(mTipoPagamentoID));
        params.put("cidade", mCidadeDesc);
        params.put("estado", mEstadoSigla);
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params,
                cupomVolleyCallback, TAG, "CUPOM_VALIDAR");
    }

    private void aplicarDesconto() {
        // The result must be set before finish so the caller receives the chosen Promocao under
        // Promocao.EXTRA_KEY.
        Toast.makeText(activity, R.string.msg_promocao_ok, Toast.LENGTH_LONG).show();
        setResult(RESULT_OK, new Intent().putExtra(Promocao.EXTRA_KEY, objPromocao));
        finish();
    }

    @Override
    protected void onPause_onDestroy() {
        // Cancels both requests by the tags given in listarCupons and verificarCupom. Any new
        // request must have its tag added here to be cancelled too.
        VolleyController.getInstance(getApplicationContext()).cancelRequest(TAG, "CUPOM_LISTAR", "CUPOM_VALIDAR");
    }
}

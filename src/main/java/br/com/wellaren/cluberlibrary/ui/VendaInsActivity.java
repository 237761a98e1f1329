/*
 * Lets the user put together and submit a sale request for a destination received as an intent
 * extra. On a fresh start it opens the service picker at once; the chosen service and payment
 * method come back through onActivityResult and are drawn on screen. The OK button validates both,
 * copies payment and observation into the request and POSTs it with Volley. If the server error
 * carries card-complement or device-fingerprint data, the matching screen is opened and its result
 * triggers another POST, so creation can loop through these screens until it succeeds or fails
 * with a plain error. The request and payment objects are the shared state and survive recreation
 * through the saved-instance Bundle.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.NestedScrollView;

import br.com.wellaren.cluberlibrary.AppConfig;
import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.CalculoServicoItem;
import br.com.wellaren.cluberlibrary.classe.Cartao;
import br.com.wellaren.cluberlibrary.classe.Destino;
import br.com.wellaren.cluberlibrary.classe.FormaPagamento;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoVenda;
import br.com.wellaren.cluberlibrary.location.Geocode;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state lives in objSolicitacaoVenda and objFormaPagamento, and every network callback and
 * child-activity result reads or updates these two fields.
 */
public class VendaInsActivity extends BaseActivity {
    private static final String TAG = VendaInsActivity.class.getSimpleName();

    /**
     * The request codes passed to startActivityForResult below are compared in onActivityResult to
     * tell which child screen returned.
     */
    private static final int REQUEST_CRUD = 1000;
    private static final int REQUEST_ENDERECO = 1001;
    private static final int REQUEST_SERVICO = 1002;
    private static final int REQUEST_TIPO_PAGAMENTO = 1003;
    private static final int REQUEST_CARTAO_COMPLEMENTO = 1004;
    private static final int REQUEST_GETNET_DEVICE_FINGERPRINT = 1005;

    /**
     * Bundle keys under which onSaveInstanceState stores the two state objects and onCreate reads
     * them back.
     */
    private static final String STATE_SOLICITACAO_VENDA = "STATE_SOLICITACAO_VENDA";
    private static final String STATE_FORMA_PAGAMENTO = "STATE_FORMA_PAGAMENTO";

    private Activity activity;
    private SharedPreferences sharedPreferences;

    private NestedScrollView scrollView;
    private ViewGroup layoutObs;
    private ViewGroup layoutLocal, layoutServico, layoutServicoDados;
    private TextView textLocal;
    private ImageView imgServico;
    private TextView textServicoNome;
    private TextView textTipoServicoValor;
    private EditText editObservacao;
    private ImageButton btnEditServico;
    private Button btnTipoPagamento;
    private Button btnOk;

    /**
     * Holds destination, chosen service, its JSON and the device fingerprint; the payment method
     * is kept apart in objFormaPagamento and only copied in when OK is pressed.
     */
    private SolicitacaoVenda objSolicitacaoVenda;
    private FormaPagamento objFormaPagamento;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_venda_ins);

        setDisplayHomeAsUpEnabled(true, true);
        setupErrorView(R.id.error_view, R.id.view_data);

        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        // Read on every create but only used as the destination when there is no saved state.
        Geocode objGeocode = (Geocode)getIntent().getSerializableExtra(Geocode.EXTRA_KEY);

        scrollView = findViewById(R.id.venda_ins_scroll);

        layoutObs = findViewById(R.id.venda_ins_layout_obs);
        layoutLocal = findViewById(R.id.venda_ins_layout_local);
        layoutServico = findViewById(R.id.venda_ins_layout_servico);
        layoutServicoDados = findViewById(R.id.venda_ins_layout_servico_dados);

        textLocal = findViewById(R.id.venda_ins_text_local);
        imgServico = findViewById(R.id.venda_ins_tipo_servico_img);
        textServicoNome = findViewById(R.id.venda_ins_tipo_servico_desc);
        textTipoServicoValor = findViewById(R.id.venda_ins_tipo_servico_valor);

        editObservacao = findViewById(R.id.venda_ins_edit_observacao);
        btnOk = findViewById(R.id.venda_ins_btn_ok);

        btnEditServico = findViewById(R.id.venda_ins_btn_edit_servico);
        btnTipoPagamento = findViewById(R.id.venda_ins_btn_forma_pagamento);

        btnEditServico.setOnClickListener(editServicoClickListener);

        btnTipoPagamento.setOnClickListener(btnTipoPagamentoClickListener);
        btnOk.setOnClickListener(btnOkClickListener);

        // After recreation both objects come from the Bundle; otherwise a new request is built and
        // the service picker is opened straight away, so choosing a service is the first step.
        if (savedInstanceState != null) {
            objSolicitacaoVenda = (SolicitacaoVenda)savedInstanceState.getSerializable(STATE_SOLICITACAO_VENDA);
            objFormaPagamento = (FormaPagamento)savedInstanceState.getSerializable(STATE_FORMA_PAGAMENTO);
        } else {
            objSolicitacaoVenda = new SolicitacaoVenda();
            objSolicitacaoVenda.setDestino(objGeocode);
            btnEditServico.callOnClick();
        }

        // getSerializable returns null if the key was never stored, so screen redraw is skipped in
        // that case instead of dereferencing null.
        if (objSolicitacaoVenda != null) {
            restaurarDados();
        }
    }

    private void exibirLocal() {
        textLocal.setText(objSolicitacaoVenda.getObjDestino().getDestinoEndereco());
    }

    /**
     * Expects getObjCalculoServicoItem to be non-null; callers check this or call it right after
     * setRota.
     */
    private void exibirServico() {
        layoutServicoDados.setVisibility(View.VISIBLE);

        Glide.with(activity)
            .load(objSolicitacaoVenda.getObjCalculoServicoItem().getIcone())
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
            .placeholder(R.drawable.ic_image_gray_24dp)
            .into(imgServico);

        textServicoNome.setText(objSolicitacaoVenda.getObjCalculoServicoItem().getServicoNome());

        // The R.string.valor format receives the currency string and the service's total value.
        textTipoServicoValor.setText(getString(R.string.valor, getString(R.string.moeda), objSolicitacaoVenda.getObjCalculoServicoItem().getValorTotal()));
    }

    /**
     * Does nothing when no payment is chosen yet. The text and right-hand arrow are set at once;
     * the icon is then loaded asynchronously at 16dp square and, when ready, placed on the left
     * while the arrow is set again, since setCompoundDrawablesWithIntrinsicBounds replaces all
     * four drawables.
     */
    private void exibirFormaPagamento() {
        if (objFormaPagamento != null) {
            final Resources res = getResources();

            btnTipoPagamento.setText(objFormaPagamento.getDescricao());
            btnTipoPagamento.setCompoundDrawablesWithIntrinsicBounds(null, null, ResourcesCompat.getDrawable(res, R.drawable.ic_forma_pagamento_arrow_24, null), null);

            if (!TextUtils.isEmpty(objFormaPagamento.getIcone())) {
                final int px = AppUtil.convertDpToPx(activity, 16.0F);

                Glide.with(activity)
                    .asDrawable()
                    .load(objFormaPagamento.getIcone())
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .apply(new RequestOptions().override(px, px))
                    .into(new CustomTarget<Drawable>() {
                        @Override
                        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                            btnTipoPagamento.setCompoundDrawablesWithIntrinsicBounds(resource, null, ResourcesCompat.getDrawable(res, R.drawable.ic_forma_pagamento_arrow_24, null), null);
                        }
                        @Override
                        public void onLoadCleared(Drawable placeholder) {}
                    });
            }
        }
    }

    /**
     * Sends the current destination to the service screen; its result arrives under
     * REQUEST_SERVICO.
     */
    private View.OnClickListener editServicoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent mIntent = new Intent(activity, VendaServicoActivity.class);
            mIntent.putExtra(Destino.EXTRA_KEY, objSolicitacaoVenda.getObjDestino());
            startActivityForResult(mIntent, REQUEST_SERVICO);
        }
    };

    private View.OnClickListener btnTipoPagamentoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Falls back to 0 when no service has been picked, so the payment screen can be opened
            // before a service is chosen.
            long servicoItemID = objSolicitacaoVenda != null && objSolicitacaoVenda.getObjCalculoServicoItem() != null ? objSolicitacaoVenda.getObjCalculoServicoItem().getServicoItemID() : 0;

            Intent mIntent = new Intent(activity, FormaPagamentoActivity.class);
            mIntent.putExtra("EXTRA_SOLICITACAO", true);
            mIntent.putExtra("EXTRA_SERVICO_ITEM_ID", servicoItemID);
            mIntent.putExtra("EXTRA_LATITUDE", objSolicitacaoVenda.getObjDestino().getLat());
            mIntent.putExtra("EXTRA_LONGITUDE", objSolicitacaoVenda.getObjDestino().getLon());
            mIntent.putExtra("EXTRA_VALOR", objSolicitacaoVenda.getValor());
            mIntent.putExtra("EXTRA_TIPO_SOLICITACAO", 3);
            startActivityForResult(mIntent, REQUEST_TIPO_PAGAMENTO);
        }
    };

    private View.OnClickListener btnOkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Payment and observation are copied into the request only after validation passes,
            // right before sending.
            if (validar()) {
                objSolicitacaoVenda.setPagamento(objFormaPagamento);
                objSolicitacaoVenda.setObservacao(editObservacao.getText().toString());
                criarSolicitacao();
            }
        }
    };

    /**
     * Checks the service first, then the payment, so only the first missing choice is reported in
     * the toast; returns true only when both are set.
     */
    private boolean validar() {
        String message = null;

        // Servico
        if (objSolicitacaoVenda.getObjCalculoServicoItem() == null) {
            message = getString(R.string.msg_maps_tipo_servico_nao_selecionado);

        // Pagamento
        } else if (objFormaPagamento == null) {
            message = getString(R.string.msg_maps_forma_pagamento_nao_selecionado);
        }

        if (!TextUtils.isEmpty(message)) {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    private void criarSolicitacao() {
        // Falls back to 0 when no user id is stored in preferences.
        long clienteID = sharedPreferences.getLong("USUARIO_ID", 0);

        // The endpoint takes a list of destinations; this screen always sends a list with exactly
        // one.
        List<Destino> lstDestinos = new ArrayList<>();
        lstDestinos.add(objSolicitacaoVenda.getObjDestino());

        String URL = AppConfig.Defaults.getServerUrlWebservices() + "Solicitacao/CriarSolicitacao";

        Map<String, String> params = new HashMap<>();
        params.put("ClienteID", String.valueOf(clienteID));
        params.put("Ambiente", "A");
        params.put("TipoPagamentoID", String.valueOf(objSolicitacaoVenda.getTipoPagamentoID()));
        params.put("CartaoID", String.valueOf(objSolicitacaoVenda.getCartaoID()));
        params.put("Valor", String.valueOf(objSolicitacaoVenda.getValor()));
        params.put("objCalculoServicoItem", objSolicitacaoVenda.getJsonCalculoServicoItem());
        params.put("lstDestino", new Gson().toJson(lstDestinos));
        params.put("Observacao", objSolicitacaoVenda.getObservacao());
        // The fingerprint value itself is added only when one has been collected, which happens
        // after the server asked for it through the error path.
        params.put("UtilizaGetnetFingerprint", String.valueOf(true));

        if (!TextUtils.isEmpty(objSolicitacaoVenda.getGetnetDeviceFingerprint())) {
            params.put("GetnetDeviceFingerprint", objSolicitacaoVenda.getGetnetDeviceFingerprint());
        }

        showProgressDialog(activity, "", getString(R.string.msg_solicitacao_criar_processando), true);
        // The SOLICITACAO_CRIAR tag is one of those cancelled in onPause_onDestroy.
        VolleyController.getInstance(activity).makeRequest(Request.Method.POST, URL, params, criarSolicitacaoVolleyCallback, TAG, "SOLICITACAO_CRIAR");
    }

    /**
     * RESULT_OK is set before the dialog so the caller receives it once the user confirms and
     * finish runs; the dialog is not cancelable, so OK is the only way out.
     */
    private VolleyCallback criarSolicitacaoVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject obj) throws JSONException {
            dismissProgressDialog();

            // Success
            setResult(RESULT_OK);

            // Alerta
            new AlertDialog.Builder(activity)
                .setMessage(R.string.msg_venda_ins_ok)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                }).show();
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "criarSolicitacaoVolleyCallback: onError: " + errorMessage);
            dismissProgressDialog();

            // Tries the card-complement screen first, then the fingerprint screen, each chosen
            // only when Cartao returns a non-null intent built from the error's data; if neither
            // applies, the stored fingerprint is cleared so the next attempt does not resend it,
            // and a toast shows the error with a default message.
            if (activity != null) {
                long clienteID = sharedPreferences.getLong("USUARIO_ID", 0);

                //Janela de complemento de cartao
                Intent mIntent = Cartao.getIntentCartaoToken(activity, errorMessage.getObj(), clienteID);

                if (mIntent != null) {
                    startActivityForResult(mIntent, REQUEST_CARTAO_COMPLEMENTO);

                } else {
                    mIntent = Cartao.getIntentGetnetDeviceID(activity, errorMessage.getObj(), clienteID);

                    if (mIntent != null) {
                        startActivityForResult(mIntent, REQUEST_GETNET_DEVICE_FINGERPRINT);

                    } else {
                        objSolicitacaoVenda.setGetnetDeviceFingerprint(null);
                        showErrorToast(activity, errorMessage, getString(R.string.msg_solicitacao_criar_erro_default));
                    }
                }
            }
        }
    };

    /**
     * A successful token renewal repeats the whole criarSolicitacao call; a failure shows an alert
     * using the server message or the default one.
     */
    private VolleyCallback renovarTokenGatewayVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject obj) throws JSONException {
            dismissProgressDialog();
            criarSolicitacao();
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "renovarTokenGatewayVolleyCallback: onError: " + errorMessage);
            dismissProgressDialog();

            String msg = errorMessage.getMessageOrDefault(getString(R.string.msg_solicitacao_criar_erro_default));
            AppUtil.showAlertDialogOK(activity, msg);
        }
    };

    /**
     * The service block is hidden first and shown again only if a service is set, so a restored
     * request without a service shows no stale data.
     */
    private void restaurarDados() {
        exibirLocal();

        layoutServicoDados.setVisibility(View.GONE);
        if (objSolicitacaoVenda.getObjCalculoServicoItem() != null) {
            exibirServico();
        }
        exibirFormaPagamento();
    }

    /**
     * Sends the token returned by the card-complement screen; renovarTokenGatewayVolleyCallback
     * then retries creating the request.
     */
    private void RenovarTokenGateway(String gatewayToken) {
        showProgressDialog(activity, "", getString(R.string.msg_solicitacao_criar_processando), true);

        String URL = AppConfig.Defaults.getServerUrlWebservices() + "Cartao/RenovarTokenGateway";

        Map<String, String> params = new HashMap<>();
        params.put("gatewayToken", gatewayToken);

        VolleyController.getInstance(activity).makeRequest(Request.Method.POST, URL, params, renovarTokenGatewayVolleyCallback, TAG, "GATEWAY_TOKEN_RENOVAR");
    }

    @Override
    protected void onPause_onDestroy() {
        // Cancels pending requests by this activity's TAG and the listed request names, so
        // callbacks do not run after pause or destroy.
        VolleyController.getInstance(activity).cancelRequest(TAG, "SERVICO_ITEM_LISTAR", "SOLICITACAO_CRIAR", "GATEWAY_TOKEN_RENOVAR");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Stores the chosen service together with its JSON form; criarSolicitacao later sends that
        // JSON as objCalculoServicoItem.
        if (requestCode == REQUEST_SERVICO) {
            if (resultCode == RESULT_OK) {
                objSolicitacaoVenda.setRota(
                    (CalculoServicoItem) data.getSerializableExtra(CalculoServicoItem.EXTRA_KEY),
                        data.getStringExtra("EXTRA_JSON_CALCULO_SERVICO_ITEM")
                );

                exibirServico();
            }

        } else if (requestCode == REQUEST_TIPO_PAGAMENTO) {
            if (resultCode == RESULT_OK) {
                // Only a RESULT_OK replaces the payment method; cancelling the picker keeps the
                // previous choice.
                objFormaPagamento = (FormaPagamento) data.getSerializableExtra(FormaPagamento.EXTRA_KEY);
                exibirFormaPagamento();
            }

        } else if (requestCode == REQUEST_CARTAO_COMPLEMENTO) {
            // With a non-empty token the token is renewed first and creation follows in its
            // callback; without one, creation is retried directly.
            if (resultCode == RESULT_OK) {
                String gatewayToken = null;

                if (data != null) {
                    gatewayToken = data.getStringExtra("EXTRA_KEY_RESULT");
                }

                if (!TextUtils.isEmpty(gatewayToken)) {
                    RenovarTokenGateway(gatewayToken);
                } else {
                    criarSolicitacao();
                }
            }

        } else if (requestCode == REQUEST_GETNET_DEVICE_FINGERPRINT) {
            // An empty or missing fingerprint leaves the request as it was and nothing is resent.
            if (resultCode == RESULT_OK && data != null) {
                String deviceFingerprint = data.getStringExtra("EXTRA_KEY_RESULT");

                if (!TextUtils.isEmpty(deviceFingerprint)) {
                    objSolicitacaoVenda.setGetnetDeviceFingerprint(deviceFingerprint);
                    // The earlier dialog is dismissed before criarSolicitacao opens its own
                    // progress dialog.
                    dismissProgressDialog();
                    criarSolicitacao();
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the request and the payment method are saved. The observation text is saved by the
        // EditText's own state, and restaurarDados redraws the payment button.
        outState.putSerializable(STATE_SOLICITACAO_VENDA, objSolicitacaoVenda);
        outState.putSerializable(STATE_FORMA_PAGAMENTO, objFormaPagamento);

        super.onSaveInstanceState(outState);
    }
}

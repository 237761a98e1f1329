/*
 * Shows one of the client's ride requests and, when it has one, its provider, then offers the
 * follow-up screens. onCreate takes the request from saved state or the intent, and carregarDados
 * either fetches it by id or draws it at once. After the ride is drawn, consultarPrestador asks
 * for the provider, and prestadorVolleyCallback fills the provider block and may prompt for the
 * rating. Both network callbacks share one error view, whose retry reruns carregarDados. The
 * rating returned by AvaliacaoActivity is written back into the held request, so the stars,
 * avaliado() and the saved state all see it.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.AppConfig;
import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.adapter.DestinoDetalheAdapter;
import br.com.wellaren.cluberlibrary.classe.Avaliacao;
import br.com.wellaren.cluberlibrary.classe.PrestadorVeiculo;
import br.com.wellaren.cluberlibrary.classe.Solicitacao;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoCliente;
import br.com.wellaren.cluberlibrary.location.StaticMapUrl;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

/**
 * Detail of one ride of the client: origin, stops, status, number, value, date, static map,
 * payment and provider. A finished ride (status 4) also offers its fare breakdown (tap on the
 * value), the rating (tap on the stars while unrated) and a problem report. The request comes in
 * the intent (SolicitacaoCliente.EXTRA_KEY) or is fetched by EXTRA_SOLICITACAO_ID; with "Avaliar"
 * (the finished-ride notification) an unrated finished ride asks for the rating. RESULT_OK tells
 * the caller the ride was rated.
 */
public class SolicitacaoDetalheActivity extends BaseActivity {

    /**
     * Serves as the log tag and also as the Volley tag, so onPause_onDestroy can cancel both named
     * requests of this screen.
     */
    private static final String TAG = SolicitacaoDetalheActivity.class.getSimpleName();
    /**
     * Pairs avaliar() with onActivityResult; another request code leaves the rating untouched.
     */
    public static final int REQUEST_AVALIACAO = 1001;

    private Activity activity;
    private SharedPreferences sharedPreferences;
    /**
     * The ride shown. It is null until the intent, the saved state or the by-id query supplies it,
     * and exibirDados, avaliado() and every listener read it, so it must be set before any of them
     * runs.
     */
    private SolicitacaoCliente objSolicitacaoCliente;
    /**
     * Null until the provider query succeeds, and it is not saved, so a recreated screen fetches
     * it again. While it is null, carregarDadosPrestador hides the provider block.
     */
    private PrestadorVeiculo objPrestadorVeiculo;
    /**
     * It defaults to 0 when the extra is absent, and it is read only when no request object came
     * with the intent.
     */
    private long solicitacaoId;
    /**
     * Set from the "Avaliar" extra and cleared once the prompt is shown, so the prompt appears at
     * most once per screen instance.
     */
    private boolean flagAvaliar;
    private TextView textEndereco;
    private TextView textOrigemObservacao;
    private TextView textStatus;
    private TextView textNumeroPedido;
    private TextView textValor;
    private TextView textDataHora;
    private TextView textFormaPagamento;
    private RecyclerView recyclerView;
    private ImageView imgMap;
    private ViewGroup layoutPrestador;
    private ImageView imgPrestador;
    private TextView textNomePrestador;
    private TextView textCarroPrestador;
    private RatingBar ratingNota;
    private Button btnOcorrencia;

    /**
     * It is attached only for a finished ride, and it passes the same request object on to the
     * breakdown screen.
     */
    private View.OnClickListener textValorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(activity, SolicitacaoOkDetalheActivity.class);
            intent.putExtra(SolicitacaoCliente.EXTRA_KEY, objSolicitacaoCliente);
            startActivity(intent);
        }
    };

    private View.OnTouchListener ratingNotaTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // A rating already given is only shown; the stars open the rating screen while unrated.
            if (event.getAction() == MotionEvent.ACTION_UP && !avaliado()) {
                avaliar();
            }
            // Consuming every event keeps the bar from moving its stars under the finger, so the
            // stars change only through setRating.
            return true;
        }
    };

    /**
     * Opens the problem report for the ride shown; the button is visible only when the ride is
     * finished.
     */
    private View.OnClickListener btnOcorrenciaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(activity, OcorrenciaActivity.class);
            intent.putExtra(SolicitacaoCliente.EXTRA_KEY, objSolicitacaoCliente);
            startActivity(intent);
        }
    };

    /**
     * The request by id: the first element of the "SolicitacaoCliente" array; none (not the
     * client's) is an error.
     */
    private VolleyCallback solicitacaoVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            dismissProgressDialog();

            // getString throws JSONException when the key is absent, which the callback signature
            // lets propagate.
            List<SolicitacaoCliente> list = SolicitacaoCliente.decodeJsonList(result.getString("SolicitacaoCliente"));
            if (list == null || list.isEmpty()) {
                // A blank ErrorMessage makes showErrorView fall back to the default message passed
                // there.
                onError(new ErrorMessage());
                return;
            }
            // Only the first element is used, since the query filters by a single request id.
            objSolicitacaoCliente = list.get(0);
            // The ride is drawn before the provider is asked for, so the screen fills even if the
            // provider query fails or is skipped.
            exibirDados();
            consultarPrestador();
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "solicitacaoVolleyCallback: onError: " + errorMessage);
            dismissProgressDialog();

            showErrorView(errorMessage, getString(R.string.msg_solicitacao_detalhe_erro_default), new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    carregarDados();
                }
            });
        }
    };

    private VolleyCallback prestadorVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            dismissProgressDialog();

            // Gson maps the nested JSON string onto PrestadorVeiculo, and the provider block is
            // redrawn with it right away.
            objPrestadorVeiculo = new Gson().fromJson(result.getString("PrestadorVeiculo"), PrestadorVeiculo.class);
            carregarDadosPrestador();

            // Asked once the ride is all shown, when it is finished and not yet rated.
            if (flagAvaliar && objSolicitacaoCliente.getObjSolicitacao().getStatusSolicitacaoID() == 4L && !avaliado()) {
                // Cleared before the dialog so that a second provider response, for example after
                // a retry, does not ask again.
                flagAvaliar = false;
                AppUtil.showAlertDialogOK(activity, R.string.msg_solicitacao_detalhe_avaliacao, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        avaliar();
                    }
                });
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            // A provider failure uses the same error view and retry, so a retry draws the ride
            // again and repeats the provider query.
            solicitacaoVolleyCallback.onError(errorMessage);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_solicitacao_detalhe);
        setupErrorView(R.id.error_view, R.id.view_data);
        setDisplayHomeAsUpEnabled(true, true);
        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        objSolicitacaoCliente = (SolicitacaoCliente) getIntent().getSerializableExtra(SolicitacaoCliente.EXTRA_KEY);
        // 0 when absent. It then goes as "0" into the by-id query.
        solicitacaoId = getIntent().getLongExtra("EXTRA_SOLICITACAO_ID", 0);
        // Asked once: a recreated screen does not ask again.
        flagAvaliar = savedInstanceState == null && getIntent().getBooleanExtra("Avaliar", false);

        textEndereco = findViewById(R.id.solicitacao_detalhe_text_endereco);
        textOrigemObservacao = findViewById(R.id.solicitacao_detalhe_text_origem_observacao);
        textStatus = findViewById(R.id.solicitacao_detalhe_text_status);
        textNumeroPedido = findViewById(R.id.solicitacao_detalhe_text_numero_pedido);
        textValor = findViewById(R.id.solicitacao_detalhe_text_valor);
        textDataHora = findViewById(R.id.solicitacao_detalhe_datahora);
        textFormaPagamento = findViewById(R.id.solicitacao_detalhe_text_forma_pagamento);
        recyclerView = findViewById(R.id.solicitacao_detalhe_recyclerView);
        imgMap = findViewById(R.id.solicitacao_detalhe_map_foto);
        layoutPrestador = findViewById(R.id.solicitacao_detalhe_layout_prestador);
        imgPrestador = findViewById(R.id.solicitacao_detalhe_prestador_foto);
        textNomePrestador = findViewById(R.id.solicitacao_detalhe_prestador_nome);
        textCarroPrestador = findViewById(R.id.solicitacao_detalhe_prestador_carro);
        ratingNota = findViewById(R.id.solicitacao_detalhe_prestador_avaliacao);
        btnOcorrencia = findViewById(R.id.solicitacao_detalhe_btn_ocorrencia);

        // A touch listener rather than a click listener, so the bar's own touch handling is
        // replaced and not only observed.
        ratingNota.setOnTouchListener(ratingNotaTouchListener);
        btnOcorrencia.setOnClickListener(btnOcorrenciaClickListener);

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(false);

        // The saved object overrides the intent's, so a ride fetched or rated before recreation is
        // shown as it was then, with no new by-id query.
        if (savedInstanceState != null)
            objSolicitacaoCliente = (SolicitacaoCliente) savedInstanceState.getSerializable(SolicitacaoCliente.EXTRA_KEY);

        carregarDados();
    }

    private void carregarDados() {
        // Clears any earlier error so a retry starts from the data view.
        hideErrorView();
        if (objSolicitacaoCliente == null) {
            consultarSolicitacao();
        } else {
            exibirDados();
            consultarPrestador();
        }
    }

    private void exibirDados() {
        Solicitacao objSolicitacao = objSolicitacaoCliente.getObjSolicitacao();

        textEndereco.setText(objSolicitacao.getOrigemEndereco());
        textOrigemObservacao.setText(objSolicitacao.getOrigemObservacao());
        textOrigemObservacao.setVisibility(TextUtils.isEmpty(objSolicitacao.getOrigemObservacao()) ? View.GONE : View.VISIBLE);
        // A new adapter is built on each call, so redrawing replaces the list of stops.
        recyclerView.setAdapter(new DestinoDetalheAdapter(activity, objSolicitacaoCliente.getLstDestino()));

        textNumeroPedido.setText(String.valueOf(objSolicitacao.getSolicitacaoID()));
        textStatus.setText(objSolicitacaoCliente.getStatusSolicitacaoDesc());
        // Fills the string resource with the currency resource and the total, in that order.
        textValor.setText(getString(R.string.valor, getString(R.string.moeda), objSolicitacaoCliente.getValorTotal()));
        // Pattern "dd/MM/yy HH:mm" gives a two-digit year and a 24-hour time.
        textDataHora.setText(AppUtil.formatDateTime(objSolicitacao.getDataHoraCriacao(), "dd/MM/yy HH:mm"));

        // Requests a 640x320 static map of the ride. DiskCacheStrategy.RESOURCE keeps the decoded
        // image on disk, not the source data.
        Glide
                .with(activity)
                .load(StaticMapUrl.getStaticMap(activity, objSolicitacaoCliente, 640, 320))
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .into(imgMap);

        // Empty when no payment method came. When a partial balance is above 0, its description is
        // appended, giving "<method> + <balance>".
        String formaPagamento = objSolicitacaoCliente.getObjFormaPagamento() == null ? "" : objSolicitacaoCliente.getObjFormaPagamento().getDescricao();
        if (objSolicitacaoCliente.getSaldoParcial() > 0)
            formaPagamento += " + " + objSolicitacaoCliente.getDescricaoSaldoParcial();
        textFormaPagamento.setText(formaPagamento);

        // It draws the provider only if one is already held, which is the case after recreation or
        // a redraw, and otherwise hides the block.
        carregarDadosPrestador();

        // Only a finished ride has a fare breakdown, a rating and a problem report.
        boolean finalizada = objSolicitacao.getStatusSolicitacaoID() == 4L;
        // Null removes the listener, so only a finished ride opens the fare breakdown.
        textValor.setOnClickListener(finalizada ? textValorClickListener : null);
        ratingNota.setVisibility(finalizada ? View.VISIBLE : View.GONE);
        // An unrated ride shows 0 stars.
        ratingNota.setRating(avaliado() ? objSolicitacaoCliente.getObjAvaliacao().getNota() : 0f);
        btnOcorrencia.setVisibility(finalizada ? View.VISIBLE : View.GONE);
    }

    private void carregarDadosPrestador() {
        if (objPrestadorVeiculo != null) {
            layoutPrestador.setVisibility(View.VISIBLE);
            // An empty photo URL skips the load, and the image view keeps whatever it showed.
            if (!TextUtils.isEmpty(objPrestadorVeiculo.getFoto())) {
                Glide.with(activity).load(objPrestadorVeiculo.getFoto()).diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(imgPrestador);
            }
            textNomePrestador.setText(objPrestadorVeiculo.getPrestadorNome());
            textCarroPrestador.setText(objPrestadorVeiculo.getVeiculoDesc());
        } else {
            layoutPrestador.setVisibility(View.GONE);
        }
    }

    private boolean avaliado() {
        // Rated means an Avaliacao with an id above 0; a null one or an id of 0 counts as unrated.
        return objSolicitacaoCliente.getObjAvaliacao() != null && objSolicitacaoCliente.getObjAvaliacao().getAvaliacaoID() > 0;
    }

    private void avaliar() {
        Intent intent = new Intent(activity, AvaliacaoActivity.class);
        intent.putExtra(SolicitacaoCliente.EXTRA_KEY, objSolicitacaoCliente);
        intent.putExtra(PrestadorVeiculo.EXTRA_KEY, objPrestadorVeiculo);
        // Sends the request and whatever provider is held. The result comes back in
        // onActivityResult under REQUEST_AVALIACAO.
        startActivityForResult(intent, REQUEST_AVALIACAO);
    }

    private void consultarSolicitacao() {
        showProgressDialog(activity, "", getString(R.string.msg_solicitacao_detalhe_processando), true);

        String url = AppConfig.Defaults.getServerUrlWebservices() + "Cliente/Solicitacoes";
        Map<String, String> params = new HashMap<>();
        // The client comes from the stored USUARIO_ID, which is 0 when it is not stored.
        // acompOuHist is empty and tipoSolicitacao is 1.
        params.put("clienteID", String.valueOf(sharedPreferences.getLong("USUARIO_ID", 0)));
        params.put("acompOuHist", "");
        params.put("solicitacaoID", String.valueOf(solicitacaoId));
        params.put("tipoSolicitacao", String.valueOf(1));

        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, solicitacaoVolleyCallback, TAG, "SOLICITACAO_CONSULTAR");
    }

    /**
     * The provider of the ride; a ride no provider took (id 0) has none to show.
     */
    private void consultarPrestador() {
        long prestadorId = objSolicitacaoCliente.getObjSolicitacao().getPrestadorID();
        // It returns before any progress dialog, so with no provider the rating prompt, which
        // lives in prestadorVolleyCallback, is never shown.
        if (prestadorId == 0)
            return;

        showProgressDialog(activity, "", getString(R.string.msg_solicitacao_detalhe_processando), true);

        String url = AppConfig.Defaults.getServerUrlWebservices() + "Prestador/PrestadorViagemDetalhe";
        Map<String, String> params = new HashMap<>();
        params.put("prestadorID", String.valueOf(prestadorId));

        // Tagged so onPause_onDestroy can cancel it.
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, prestadorVolleyCallback, TAG, "PRESTADOR_CONSULTAR");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The rating given is shown and handed to the caller, whose list changed.
        if (requestCode == REQUEST_AVALIACAO && resultCode == RESULT_OK) {
            // The returned Avaliacao replaces the held one, so avaliado() turns true and further
            // taps on the stars no longer open the rating screen.
            objSolicitacaoCliente.setObjAvaliacao((Avaliacao) data.getSerializableExtra(Avaliacao.EXTRA_KEY));
            ratingNota.setRating(avaliado() ? objSolicitacaoCliente.getObjAvaliacao().getNota() : 0f);
            // Hands the same result data to the caller as RESULT_OK.
            setResult(RESULT_OK, data);
        }
    }

    @Override
    protected void onPause_onDestroy() {
        // Cancels both queries when the screen pauses or is destroyed, so their callbacks do not
        // touch the views afterwards.
        VolleyController.getInstance(activity).cancelRequest(TAG, "SOLICITACAO_CONSULTAR", "PRESTADOR_CONSULTAR");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saving the request lets onCreate skip the by-id query after recreation, and it keeps any
        // rating given.
        outState.putSerializable(SolicitacaoCliente.EXTRA_KEY, objSolicitacaoCliente);
        super.onSaveInstanceState(outState);
    }
}

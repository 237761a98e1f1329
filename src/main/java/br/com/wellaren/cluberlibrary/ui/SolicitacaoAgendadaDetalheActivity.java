/*
 * Shows a scheduled request: origin address and note, destination list, order number, status,
 * total value, scheduled date and time, payment method, a static map and the assigned provider.
 * The request comes from the intent or saved state. If it is missing, it is fetched from the
 * webservice, displayed, and then the provider is fetched separately by provider ID. The fields
 * objSolicitacaoCliente and objPrestadorVeiculo are shared: the callbacks and onActivityResult
 * write them, and exibirDados and CarregarDadosPrestador read them. Cancelling asks for
 * confirmation, posts to the cancel endpoint and closes the screen with RESULT_OK. Tracking opens
 * a map screen, and the request it returns replaces the current one and triggers a reload.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.AppConfig;
import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.adapter.DestinoDetalheAdapter;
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
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

public class SolicitacaoAgendadaDetalheActivity extends BaseActivity {

    private static final String TAG = "SolicitacaoAgendadaDetalheActivity";
    /**
     * Request code passed to startActivityForResult by the tracking button; onActivityResult
     * matches it to accept the returned request.
     */
    public static final int REQUEST_ACOMPANHAR_SOLICITACAO = 1001;

    private Activity activity;
    private SharedPreferences sharedPreferences;
    /**
     * Request being shown, set from the intent, saved state, the server response or the tracking
     * result; while it is null, carregarDados fetches it instead of displaying it.
     */
    private SolicitacaoCliente objSolicitacaoCliente;
    private PrestadorVeiculo objPrestadorVeiculo;
    /**
     * Used only by consultarSolicitacao, when no request object was supplied; it defaults to 0 if
     * the extra is absent.
     */
    private long solicitacaoId;
    /**
     * Overwritten by consultarPrestador and the request callback with the request's own provider
     * ID; 0 hides the provider section and skips the provider query.
     */
    private long prestadorId;
    private TextView textEndereco;
    private TextView textOrigemObservacao;
    private TextView textStatus;
    private TextView textNumeroPedido;
    private TextView textValor;
    private RecyclerView recyclerView;
    private ImageView imgPrestador;
    private ImageView imgMap;
    private TextView textNomePrestador;
    private TextView textCarroPrestador;
    private TextView textFormaPagamento;
    private TextView textDataHora;
    private Button btnCancelar;
    private Button btnAcompanhar;
    private ViewGroup layoutPrestador;


    /**
     * Opens the value detail screen with the current request, so the user can see how the total
     * shown in textValor is made up.
     */
    private View.OnClickListener textValorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(activity, SolicitacaoOkDetalheActivity.class);
            intent.putExtra(SolicitacaoCliente.EXTRA_KEY, objSolicitacaoCliente);
            startActivity(intent);
        }
    };

    /**
     * Builds a confirmation dialog. Only the positive button calls cancelar; the negative button
     * just lets the dialog close.
     */
    private View.OnClickListener btnCancelarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setMessage(R.string.msg_dialog_cancelar_solicitacao)
                    .setPositiveButton(R.string.dialog_confirmar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelar();
                        }
                    })
                    .setNegativeButton(R.string.dialog_cancelar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });

            // If the request returns a non-empty cancellation-fee message, the dialog gets a
            // custom layout showing it; a null or empty message leaves the plain message dialog.
            String msgTaxaCancelamento = objSolicitacaoCliente.getMsgTaxaCancelamento(getApplicationContext());
            if (!TextUtils.isEmpty(msgTaxaCancelamento)) {
                View layout = View.inflate(activity, R.layout.dialog_cancelar, null);
                TextView textMsg = (TextView) layout.findViewById(R.id.cancelar_text_msg);
                textMsg.setText(msgTaxaCancelamento);
                builder.setView(layout);
            }

            builder.show();
        }
    };

    /**
     * Started for a result, so that an updated request sent back by the tracking screen can
     * replace this one in onActivityResult.
     */
    private View.OnClickListener btnAcompanharClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(activity, MapsAcompanharActivity.class);
            intent.putExtra(SolicitacaoCliente.EXTRA_KEY, objSolicitacaoCliente);
            startActivityForResult(intent, REQUEST_ACOMPANHAR_SOLICITACAO);
        }
    };

    /**
     * Handles the request query; on success it closes the progress dialog, parses the request,
     * updates prestadorId and continues the normal display flow.
     */
    private VolleyCallback solicitacaoVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {

            dismissProgressDialog();

            // The date pattern has no time zone or fractional seconds, so server dates must match
            // it exactly for Gson to parse them.
            Gson gson = new GsonBuilder()
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                    .create();

            // Only the first element of the "SolicitacaoCliente" array is used; an empty array
            // makes getJSONObject(0) throw a JSONException.
            JSONArray jsonArray = result.getJSONArray("SolicitacaoCliente");
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            objSolicitacaoCliente = gson.fromJson(jsonObject.toString(), SolicitacaoCliente.class);
            prestadorId = objSolicitacaoCliente.getObjSolicitacao().getPrestadorID();

            // Display runs before the provider query, so the request data shows immediately while
            // the provider section waits for its own response.
            exibirDados();
            consultarPrestador();
        }

        @Override
        public void onError(ErrorMessage errorMessage) {

            LogUtil.d(TAG, "solicitacaoVolleyCallback: onError: " + errorMessage);

            dismissProgressDialog();

            // Retry calls carregarDados again; since the request is still null after a failed
            // query, it fetches the request once more.
            showErrorView(errorMessage, getString(R.string.msg_solicitacao_detalhe_erro_default), new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    carregarDados();
                }
            });
        }
    };

    /**
     * Handles the provider query; the result fills objPrestadorVeiculo and refreshes only the
     * provider section.
     */
    private VolleyCallback prestadorVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {

            dismissProgressDialog();

            Gson gson = new Gson();
            // The "PrestadorVeiculo" value is read as a string and then parsed by Gson; a missing
            // key throws a JSONException.
            objPrestadorVeiculo = gson.fromJson(result.getString("PrestadorVeiculo"), PrestadorVeiculo.class);
            CarregarDadosPrestador();
        }

        @Override
        public void onError(ErrorMessage errorMessage) {

            // Errors reuse the request handler, so they show the same error view, and its retry
            // reruns the whole carregarDados flow.
            solicitacaoVolleyCallback.onError(errorMessage);
        }
    };

    /**
     * Handles the cancellation. On success it may open the cancellation-reason screen, then shows
     * a toast and closes with RESULT_OK; on error it only shows a toast and stays open.
     */
    private VolleyCallback cancelarVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {

            dismissProgressDialog();

            // The reason screen opens only when the app preference UTILIZA_MOTIVO_CANCELAMENTO is
            // true; it defaults to false when unset.
            if (objSolicitacaoCliente != null && sharedPreferences.getBoolean("UTILIZA_MOTIVO_CANCELAMENTO", false)) {
                Intent intent = new Intent(activity, MotivoCancelamentoActivity.class);
                intent.putExtra(SolicitacaoCliente.EXTRA_KEY, objSolicitacaoCliente);
                startActivity(intent);
            }
            Toast.makeText(getApplicationContext(), R.string.msg_solicitacao_andamento_detalhe_cancelar_ok_default, Toast.LENGTH_LONG).show();
            // RESULT_OK tells the caller that the request changed, before this screen finishes.
            setResult(RESULT_OK);
            finish();
        }

        @Override
        public void onError(ErrorMessage errorMessage) {

            LogUtil.d(TAG, "cancelarVolleyCallback: onError: " + errorMessage);

            dismissProgressDialog();

            showErrorToast(getApplicationContext(), errorMessage, getString(R.string.msg_solicitacao_andamento_detalhe_cancelar_erro_default));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The error view is set up and activity is assigned before any listener or request can use
        // them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_solicitacao_agendada_detalhe);
        setupErrorView(R.id.error_view, R.id.view_data);
        setDisplayHomeAsUpEnabled(true, true);
        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        // Pegando dados
        objSolicitacaoCliente = (SolicitacaoCliente) getIntent().getSerializableExtra(SolicitacaoCliente.EXTRA_KEY);
        // The provider from the intent, if any, is shown by exibirDados before the provider query
        // returns.
        objPrestadorVeiculo = (PrestadorVeiculo) getIntent().getSerializableExtra(PrestadorVeiculo.EXTRA_KEY);
        solicitacaoId = getIntent().getLongExtra("EXTRA_SOLICITACAO_ID", 0);
        prestadorId = getIntent().getLongExtra("EXTRA_PRESTADOR_ID", 0);

        // Encontra componentes
        textEndereco = (TextView) findViewById(R.id.solicitacao_agendada_detalhe_text_endereco);
        textOrigemObservacao = (TextView) findViewById(R.id.solicitacao_agendada_detalhe_text_origem_observacao);
        textStatus = (TextView) findViewById(R.id.solicitacao_agendada_detalhe_text_status);
        textNumeroPedido = (TextView) findViewById(R.id.solicitacao_agendada_detalhe_text_numero_pedido);
        textValor = (TextView) findViewById(R.id.solicitacao_agendada_detalhe_text_valor);
        textDataHora = (TextView) findViewById(R.id.solicitacao_agendada_detalhe_datahora);
        textNomePrestador = (TextView) findViewById(R.id.solicitacao_agendada_detalhe_prestador_nome);
        textCarroPrestador = (TextView) findViewById(R.id.solicitacao_agendada_detalhe_prestador_carro);
        recyclerView = (RecyclerView) findViewById(R.id.solicitacao_agendada_detalhe_recyclerView);
        imgPrestador = (ImageView) findViewById(R.id.solicitacao_agendada_detalhe_prestador_foto);
        imgMap = (ImageView) findViewById(R.id.solicitacao_agendada_detalhe_map_foto);
        textFormaPagamento = (TextView) findViewById(R.id.solicitacao_agendada_detalhe_text_forma_pagamento);
        btnCancelar = (Button) findViewById(R.id.solicitacao_agendada_detalhe_btn_cancelar);
        layoutPrestador = (ViewGroup) findViewById(R.id.solicitacao_agendada_detalhe_layout_prestador);
        btnAcompanhar = (Button) findViewById(R.id.solicitacao_agendada_detalhe_btn_acompanhar);

        // Listeners
        textValor.setOnClickListener(textValorClickListener);
        btnCancelar.setOnClickListener(btnCancelarClickListener);
        btnAcompanhar.setOnClickListener(btnAcompanharClickListener);

        // Configura lista
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(false);

        // A saved request overrides the one from the intent, so a recreated screen shows the last
        // loaded or returned request rather than the original extra.
        if (savedInstanceState != null)
            objSolicitacaoCliente = (SolicitacaoCliente) savedInstanceState.getSerializable(SolicitacaoCliente.EXTRA_KEY);

        // Carregando dados
        carregarDados();
    }

    // Fluxo principal - inicializa ou atualiza dados {
    private void carregarDados() {
        // Clears any earlier error. Then it either fetches the request, or, when a request is
        // already held, displays it and refreshes the provider.
        hideErrorView();
        if (objSolicitacaoCliente == null) {
            consultarSolicitacao();
        } else {
            exibirDados();
            consultarPrestador();
        }
    }
    // Fluxo principal - inicializa ou atualiza dados }

    private void exibirDados() {

        // Precondition: objSolicitacaoCliente is non-null here, since both callers check or set it
        // first.
        Solicitacao objSolicitacao = objSolicitacaoCliente.getObjSolicitacao();

        textEndereco.setText(objSolicitacao.getOrigemEndereco());

        textOrigemObservacao.setText(objSolicitacao.getOrigemObservacao());
        // TextUtils.isEmpty treats null and "" alike, so a missing note hides the view instead of
        // leaving a blank line.
        textOrigemObservacao.setVisibility(TextUtils.isEmpty(objSolicitacao.getOrigemObservacao()) ? View.GONE : View.VISIBLE);

        // Configura adaptador
        DestinoDetalheAdapter adapter = new DestinoDetalheAdapter(activity,  objSolicitacaoCliente.getLstDestino());

        // A new adapter is created on every display, so reloads replace the destination list
        // rather than appending to it.
        recyclerView.setAdapter(adapter);

        textNumeroPedido.setText(String.valueOf(objSolicitacao.getSolicitacaoID()));
        textStatus.setText(objSolicitacaoCliente.getStatusSolicitacaoDesc());
        // Formats with the R.string.valor pattern, with the currency string as the first argument
        // and the request total as the second.
        textValor.setText(getString(R.string.valor, getString(R.string.moeda), objSolicitacaoCliente.getValorTotal()));
        textDataHora.setText(AppUtil.formatDateTime(objSolicitacao.getDataHoraAgendamento(), "dd/MM/yy HH:mm"));

        // Shows whatever provider is held now: the intent's provider, the last fetched one, or
        // nothing. consultarPrestador later replaces it.
        CarregarDadosPrestador();

        // Static map image requested at 640 by 320 for the request's route.
        String urlImagem = StaticMapUrl.getStaticMap(activity, objSolicitacaoCliente, 640, 320);

        Glide
                .with(activity)
                .load(urlImagem)
                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .into(imgMap);

        textFormaPagamento.setText(objSolicitacaoCliente.getObjFormaPagamento().getDescricao());
        // With a partial balance above 0, a payment description "X" and balance description "Y"
        // are shown as "X + Y".
        if (objSolicitacaoCliente.getSaldoParcial() > 0)
        {
            textFormaPagamento.setText(objSolicitacaoCliente.getObjFormaPagamento().getDescricao() + " + " + objSolicitacaoCliente.getDescricaoSaldoParcial());
        }
        // Clears any earlier icon first, so a payment method without an icon does not keep the
        // previous method's icon.
        textFormaPagamento.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        if (!TextUtils.isEmpty(objSolicitacaoCliente.getObjFormaPagamento().getIcone())) {

            // The icon is sized to 16dp, converted to pixels for this screen's density, and placed
            // as the left compound drawable.
            int px16 = AppUtil.convertDpToPx(activity, 16);

            Glide
                    .with(activity)
                    .asDrawable()
                    .load(objSolicitacaoCliente.getObjFormaPagamento().getIcone())
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .apply(new RequestOptions().override(px16, px16))
                    .into(new CustomTarget<Drawable>() {
                        @Override
                        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                            textFormaPagamento.setCompoundDrawablesWithIntrinsicBounds(resource, null, null, null);
                        }
                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {

                        }
                    });
        }

        // Status IDs 2 and 3 show the tracking button; any other ID hides it.
        if (objSolicitacao.getStatusSolicitacaoID() == 2L
        ||  objSolicitacao.getStatusSolicitacaoID() == 3L)
        {
            // Exibe botao acompanhar durante a execucao
            btnAcompanhar.setVisibility(View.VISIBLE);
        }
        else
        {
            // Oculta botao acompanhar
            btnAcompanhar.setVisibility(View.GONE);
        }

        // Status IDs 1 and 2 show the cancel button. So ID 2 shows both buttons, 1 shows only
        // cancel, 3 shows only tracking, and any other ID shows neither.
        if (objSolicitacao.getStatusSolicitacaoID() == 2L
        || objSolicitacao.getStatusSolicitacaoID() == 1L)
        {
            // Exibe botao cancelar durante a execucao
            btnCancelar.setVisibility(View.VISIBLE);
        }
        else
        {
            btnCancelar.setVisibility(View.GONE);
        }
    }

    /**
     * Shows or hides the provider section depending on whether objPrestadorVeiculo is set.
     */
    private void CarregarDadosPrestador()
    {
        if (objPrestadorVeiculo != null) {
            layoutPrestador.setVisibility(View.VISIBLE);

            // An empty or null photo skips loading, so imgPrestador keeps whatever image it
            // already had.
            if (objPrestadorVeiculo.getFoto() != null && !TextUtils.isEmpty(objPrestadorVeiculo.getFoto())) {
                Glide.with(activity).load(objPrestadorVeiculo.getFoto()).diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(imgPrestador);
            }
            textNomePrestador.setText(objPrestadorVeiculo.getPrestadorNome());
            textCarroPrestador.setText(objPrestadorVeiculo.getVeiculoDesc());
        }
        else
        {
            layoutPrestador.setVisibility(View.GONE);
        }
    }

    /**
     * Consulta dados da solicitação
     */
    private void consultarSolicitacao() {

        // The progress dialog stays up until the request callback dismisses it on success or
        // error.
        showProgressDialog(activity, "",
                getString(R.string.msg_solicitacao_detalhe_processando), true);

        // Montando url
        long clienteID = sharedPreferences.getLong("USUARIO_ID", 0);
        // The query sends the logged-in client ID (0 if the USUARIO_ID preference is unset), an
        // empty acompOuHist, this request's ID and tipoSolicitacao 1.
        String url = AppConfig.Defaults.getServerUrlWebservices() + "Cliente/Solicitacoes";

        // Montando params
        Map<String, String> params = new HashMap<>();
        params.put("clienteID", String.valueOf(clienteID));
        params.put("acompOuHist", "");
        params.put("solicitacaoID", String.valueOf(solicitacaoId));
        params.put("tipoSolicitacao", String.valueOf(1));

        // The tag SOLICITACAO_CONSULTAR lets onPause_onDestroy cancel this query.
        VolleyController.getInstance(activity).makeRequest(
                Request.Method.GET,
                url,
                params,
                solicitacaoVolleyCallback,
                TAG,
                "SOLICITACAO_CONSULTAR"
        );
    }

    /**
     * Consulta prestador
     */
    private void consultarPrestador() {

        // The held request's provider ID takes precedence over the intent extra; a request fetched
        // with no provider sets it to 0.
        if (objSolicitacaoCliente != null) {
            prestadorId = objSolicitacaoCliente.getObjSolicitacao().getPrestadorID();
        }

        // With no provider, the section is hidden and no query is sent, so no progress dialog is
        // shown either.
        if (prestadorId == 0) {
            layoutPrestador.setVisibility(View.GONE);
        }
        else {

            showProgressDialog(activity, "",
                    getString(R.string.msg_solicitacao_detalhe_processando), true);

            // Montando url
            String url = AppConfig.Defaults.getServerUrlWebservices() + "Prestador/PrestadorViagemDetalhe";

            // Montando params
            Map<String, String> params = new HashMap<>();
            // Only the provider ID is sent; the response is handled by prestadorVolleyCallback
            // under the tag PRESTADOR_CONSULTAR.
            params.put("prestadorID", String.valueOf(prestadorId));

            VolleyController.getInstance(activity).makeRequest(
                    Request.Method.GET,
                    url,
                    params,
                    prestadorVolleyCallback,
                    TAG,
                    "PRESTADOR_CONSULTAR"
            );
        }
    }

    // Método Cancelar {
    private void cancelar() {

        String url;
        // The request ID and tipo=C go in the query string, so the POST body map stays empty.
        url = AppConfig.Defaults.getServerUrlWebservices() + "Solicitacao/CancelarSolicitacao";

        // Montando url
        url += "?solicitacaoID=" + objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID()
                + "&tipo=C";

        Map<String, String> params = new HashMap<>();

        // The dialog closes in cancelarVolleyCallback on both success and error.
        showProgressDialog(activity, "",
                getString(R.string.msg_solicitacao_andamento_detalhe_cancelar_processando), true);

        VolleyController.getInstance(activity).makeRequest(
                Request.Method.POST,
                url,
                params,
                cancelarVolleyCallback,
                TAG,
                "SOLICITACAO_CANCELAR"
        );
    }
    // Método Cancelar }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on a RESULT_OK from the tracking screen, matched by its request code.
        if (resultCode == RESULT_OK && requestCode == REQUEST_ACOMPANHAR_SOLICITACAO) {

            // Substitui a solicitação
            objSolicitacaoCliente = (SolicitacaoCliente) data.getSerializableExtra(SolicitacaoCliente.EXTRA_KEY);

            // Invalida o prestador
            objPrestadorVeiculo = null;

            // Atualiza tela
            carregarDados();

            // Passes the change on to this screen's caller, even though this screen stays open.
            setResult(RESULT_OK);
        }
    }

    @Override
    protected void onPause_onDestroy() {
        // Cancels only the two query tags when the screen pauses or is destroyed; a cancellation
        // already sent under SOLICITACAO_CANCELAR is not among them.
        VolleyController.getInstance(activity).cancelRequest(TAG,
                "SOLICITACAO_CONSULTAR",
                "PRESTADOR_CONSULTAR");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the request is saved; after recreation the provider comes from the intent extra
        // again and is then refetched.
        outState.putSerializable(SolicitacaoCliente.EXTRA_KEY, objSolicitacaoCliente);
        super.onSaveInstanceState(outState);
    }
}

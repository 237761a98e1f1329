/*
 * Shows one client's service request: order, status, first destination, value, date, service,
 * payment method, provider and vehicle, star rating and a message thread with the provider.
 * Loading runs as a chain of requests. If no request object came from the intent or saved state,
 * it is fetched by id. The provider is fetched next, then the messages, and each success renders
 * the screen again through exibirDados. objSolicitacaoCliente, objPrestadorVeiculo and adapter are
 * shared by every callback. Sent messages and messages from local broadcasts both go through
 * listAddChat. Finished (historical) requests show rating, occurrence and receipt controls, while
 * ongoing ones show the message input and, unless the request is a trip, a cancel button.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.NestedScrollView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.AppConfig;
import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.adapter.MensagemChatVendaAdapter;
import br.com.wellaren.cluberlibrary.classe.Avaliacao;
import br.com.wellaren.cluberlibrary.classe.MensagemChat;
import br.com.wellaren.cluberlibrary.classe.PrestadorVeiculo;
import br.com.wellaren.cluberlibrary.classe.Solicitacao;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoCliente;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.NotificationUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

public class VendaDetalheActivity extends BaseActivity {

    private static final String TAG = "VendaDetalheActivity";

    public static final int REQUEST_CRUD = 1000;
    /**
     * Request code for the rating screen opened by the star touch listener; onActivityResult only
     * reacts to this code with RESULT_OK.
     */
    public static final int REQUEST_AVALIACAO = 1001;
    /**
     * Static and public, so other classes can read it. onResume sets it true and onPause sets it
     * false, so it is true only while an instance is in the foreground.
     */
    public static boolean mResume;

    private Activity activity;
    private SharedPreferences sharedPreferences;

    private NestedScrollView layoutScroll;
    private TextView textNumeroPedido;
    private TextView textStatus;
    private TextView textEnderecoDestino;
    private TextView textValor;
    private TextView textDataHora;
    private TextView textServico;
    private TextView textNomePrestador;
    private TextView textCarroPrestador;
    private RecyclerView recyclerViewFollowUp;
    private RatingBar ratingNota;
    private ImageView imgPrestador;
    private TextView textFormaPagamento;
    private Button btnOcorrencia;
    private Button btnCancelar;
    private ViewGroup layoutFollowUpObs;
    private EditText editFollowUpObs;
    private ImageButton btnFollowUpEnviar;
    private ProgressBar progressBarFollowUpBtn;

    /**
     * Central state of the screen, read by every render and request. It stays null until it comes
     * from the intent, the saved state or the request fetch.
     */
    private SolicitacaoCliente objSolicitacaoCliente;
    private PrestadorVeiculo objPrestadorVeiculo;
    /**
     * Used only when no request object is available. Both ids fall back to 0 when the extra is
     * missing.
     */
    private long solicitacaoId;
    /**
     * Overwritten with the request's provider id once the request is known, so the extra matters
     * only before that.
     */
    private long prestadorId;

    /**
     * Null until the message list loads or the first message arrives through listAddChat.
     */
    private MensagemChatVendaAdapter adapter;

    /**
     * Set by the "Avaliar" extra of the VC push (sale finished): the rating prompt and auto-scroll.
     */
    boolean flagAvaliar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_venda_detalhe);
        setDisplayHomeAsUpEnabled(true,true);
        setupErrorView(R.id.error_view, R.id.view_data);

        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        // Any extra may be absent: the objects then stay null and the ids become 0.
        objSolicitacaoCliente = (SolicitacaoCliente) getIntent().getSerializableExtra(SolicitacaoCliente.EXTRA_KEY);
        objPrestadorVeiculo = (PrestadorVeiculo) getIntent().getSerializableExtra(PrestadorVeiculo.EXTRA_KEY);
        solicitacaoId = getIntent().getLongExtra("EXTRA_SOLICITACAO_ID", 0);
        prestadorId = getIntent().getLongExtra("EXTRA_PRESTADOR_ID", 0);
        flagAvaliar = getIntent().getBooleanExtra("Avaliar", false);

        layoutScroll = (NestedScrollView) findViewById(R.id.venda_detalhe_scrollView);
        textEnderecoDestino = (TextView) findViewById(R.id.venda_detalhe_text_endereco_destino);
        textStatus = (TextView) findViewById(R.id.venda_detalhe_text_status);
        textNumeroPedido = (TextView) findViewById(R.id.venda_detalhe_text_numero_pedido);
        textValor = (TextView) findViewById(R.id.venda_detalhe_text_valor);
        textDataHora = (TextView) findViewById(R.id.venda_detalhe_datahora);
        textServico = (TextView) findViewById(R.id.venda_detalhe_text_servico);
        textNomePrestador = (TextView) findViewById(R.id.venda_detalhe_prestador_nome);
        textCarroPrestador = (TextView) findViewById(R.id.venda_detalhe_prestador_carro);
        recyclerViewFollowUp = (RecyclerView) findViewById(R.id.venda_detalhe_recyclerView_follow_up);
        ratingNota = (RatingBar) findViewById(R.id.venda_detalhe_prestador_avaliacao);
        imgPrestador = (ImageView) findViewById(R.id.venda_detalhe_prestador_foto);
        textFormaPagamento = (TextView) findViewById(R.id.venda_detalhe_text_forma_pagamento);
        btnOcorrencia = (Button) findViewById(R.id.venda_detalhe_btn_ocorrencia);
        btnCancelar = (Button) findViewById(R.id.venda_andamento_detalhe_btn_cancelar);
        layoutFollowUpObs = (ViewGroup) findViewById(R.id.venda_detalhe_layout_follow_up_obs);
        editFollowUpObs = (EditText) findViewById(R.id.venda_detalhe_edit_follow_up_obs);
        btnFollowUpEnviar = (ImageButton) findViewById(R.id.venda_detalhe_btn_follow_up_enviar);
        progressBarFollowUpBtn = (ProgressBar) findViewById(R.id.venda_detalhe_progress_btn_follow_up);

        ratingNota.setOnTouchListener(ratingNotaTouchListener);
        btnOcorrencia.setOnClickListener(btnOcorrenciaClickListener);
        btnFollowUpEnviar.setOnClickListener(btnFollowUpClickListener);
        btnCancelar.setOnClickListener(btnCancelarClickListener);

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerViewFollowUp.setLayoutManager(layoutManager);
        recyclerViewFollowUp.setHasFixedSize(false);
        recyclerViewFollowUp.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));

        // Registered here and unregistered in onDestroy, so incoming chat broadcasts are handled
        // for the whole life of the activity, including while it is paused.
        final IntentFilter intentFilter = new IntentFilter("ACTION_CHAT_MENSAGEM_VENDA");
        LocalBroadcastManager.getInstance(activity.getApplicationContext())
                .registerReceiver(mVendaMensagemChatReceiver, intentFilter);

        // A saved request object replaces the intent's, so a recreated screen skips the request
        // fetch. The provider and the messages are still fetched again by carregarDados.
        if (savedInstanceState != null)
            objSolicitacaoCliente = (SolicitacaoCliente) savedInstanceState.getSerializable(SolicitacaoCliente.EXTRA_KEY);

        carregarDados();
    }

    /**
     * Entry point of the loading chain and the target of every retry. With a request object it
     * renders at once (provider fields stay empty if objPrestadorVeiculo is null) and then fetches
     * the provider. Without one it fetches the request, whose callback continues the chain.
     */
    private void carregarDados() {

        // Clears any error view left by a failed earlier attempt before a retry starts.
        hideErrorView();

        if(objSolicitacaoCliente == null){
            consultarSolicitacao();
            return;
        }

        exibirDados();
        consultarPrestador();
    }

    /**
     * Runs after each step of the chain, so it must be repeatable. Both branches set visibility,
     * listeners and drawables explicitly instead of relying on what an earlier call left. The
     * destination list must hold at least one entry, because get(0) on an empty list throws.
     */
    private void exibirDados() {
        //Dados Solicitacao
        Solicitacao objSolicitacao = objSolicitacaoCliente.getObjSolicitacao();

        //Dados Avaliacao
        Avaliacao objAvaliacao = objSolicitacaoCliente.getObjAvaliacao();

        //Exibe os dados
        textEnderecoDestino.setText(objSolicitacaoCliente.getLstDestino().get(0).getDestinoEndereco()); //Apenas exibe o 1o destino da lista de destinos
        textNumeroPedido.setText(String.valueOf(objSolicitacao.getSolicitacaoID()));
        textStatus.setText(objSolicitacaoCliente.getStatusSolicitacaoDesc());
        textValor.setText(getString(R.string.valor, getString(R.string.moeda), objSolicitacaoCliente.getValorTotal()));
        textDataHora.setText(AppUtil.formatDateTime(objSolicitacao.getDataHoraCriacao(), "dd/MM/yy HH:mm"));
        textServico.setText(objSolicitacaoCliente.getServicoNome());
        // With no rating object the stars show 0, which the touch listener reads as "not yet
        // rated".
        float nota;
        if(objAvaliacao == null)
            nota = 0;
        else
            nota = objAvaliacao.getNota();
        ratingNota.setRating(nota);
        // Provider fields are filled only once the provider is known. On the first render of the
        // chain this block is usually skipped and filled on the next call.
        if(objPrestadorVeiculo != null){
            if(objPrestadorVeiculo.getFoto() != null && !TextUtils.isEmpty(objPrestadorVeiculo.getFoto()))
                Glide.with(activity)
                        .load(objPrestadorVeiculo.getFoto())
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .into(imgPrestador);
            textNomePrestador.setText(objPrestadorVeiculo.getPrestadorNome());
            textCarroPrestador.setText(objPrestadorVeiculo.getVeiculoDesc());
        }
        textFormaPagamento.setText(objSolicitacaoCliente.getObjFormaPagamento().getDescricao());
        // The old icon is removed first, so a payment method without an icon does not keep the
        // drawable from a previous render.
        textFormaPagamento.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        if(!TextUtils.isEmpty(objSolicitacaoCliente.getObjFormaPagamento().getIcone())){
            // The icon is requested at a fixed 16 dp, converted to pixels, in both width and
            // height, so it lines up with the text.
            final int size = AppUtil.convertDpToPx(activity, 16);
            // The icon is applied asynchronously as the start compound drawable when Glide
            // delivers it. onLoadCleared leaves the view as it is.
            Glide.with(activity)
                    .asDrawable()
                    .load(objSolicitacaoCliente.getObjFormaPagamento().getIcone())
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .apply(new RequestOptions().override(size, size))
                    .into(new CustomTarget<Drawable>() {
                        @Override
                        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                            textFormaPagamento.setCompoundDrawablesWithIntrinsicBounds(resource, null, null, null);
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) { }
                    });
        }

        // Finished request: the message input is hidden, while rating, occurrence and a
        // receipt-style value link are shown.
        if(objSolicitacao.isHistorico()) {
            layoutFollowUpObs.setVisibility(View.GONE);
            ratingNota.setVisibility(View.VISIBLE);
            btnOcorrencia.setVisibility(View.VISIBLE);
            textValor.setOnClickListener(textValorClickListener);
            final Drawable drawableRight = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_receipt_black_24dp, null);
            textValor.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawableRight, null);

            // Re-applies the stored grade only for a saved rating, one whose id is above 0.
            if (avaliado())
                ratingNota.setRating(objSolicitacaoCliente.getObjAvaliacao().getNota());

            //verifica se o usuario deseja avaliar
            if (flagAvaliar){
                // Asked once, though the data shows again when the provider comes.
                flagAvaliar = false;
                //exibe o alerta
                AppUtil.showAlertDialogOK(activity, R.string.msg_solicitacao_detalhe_avaliacao);

                //rola ate o fim da tela
                layoutScroll.post(new Runnable() {
                    @Override
                    public void run() {
                        layoutScroll.scrollTo(0, recyclerViewFollowUp.getBottom());
                    }
                });
            }
        }
        else{
            // Ongoing request: messaging is enabled and the historical controls and value link are
            // removed, undoing anything an earlier render may have set.
            layoutFollowUpObs.setVisibility(View.VISIBLE);
            ratingNota.setVisibility(View.GONE);
            btnOcorrencia.setVisibility(View.GONE);
            textValor.setOnClickListener(null);
            textValor.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
        }
        //botão cancelar: oculto para viagens e histórico
        btnCancelar.setVisibility(objSolicitacao.isViagem() || objSolicitacao.isHistorico() ? View.GONE : View.VISIBLE);
    }

    private void setVisibleCampo(TextView view){
        view.setVisibility(TextUtils.isEmpty(view.getText()) ? View.GONE : View.VISIBLE);
    }

    private String getDateText(Date date){
        return date == null ? "" : AppUtil.formatDateTime(date);
    }

    /**
     * True only when a rating object exists and has a positive id. A rating object with id 0
     * counts as not rated.
     */
    private boolean avaliado() {
        return objSolicitacaoCliente.getObjAvaliacao() != null && objSolicitacaoCliente.getObjAvaliacao().getAvaliacaoID() > 0;
    }

    /**
     * Fetches this one request for the logged-in client. The client id comes from preferences and
     * is 0 when none is stored. The request id is the intent extra.
     */
    private void consultarSolicitacao(){
        showProgressDialog(activity, "", getString(R.string.msg_solicitacao_detalhe_processando), true);

        long clienteId = sharedPreferences.getLong("USUARIO_ID", 0);
        String url = AppConfig.Defaults.getServerUrlWebservices() + "Cliente/Solicitacoes";

        Map<String, String> params = new HashMap<>();
        params.put("clienteID", String.valueOf(clienteId));
        params.put("acompOuHist", "");
        params.put("solicitacaoID", String.valueOf(solicitacaoId));
        params.put("tipoSolicitacao", String.valueOf(3));

        VolleyController.getInstance(activity)
                .makeRequest(Request.Method.GET, url, params, solicitacaoVolleyCallback, TAG, "SOLICITACAO_CONSULTAR");
    }

    /**
     * Takes the first element of the "SolicitacaoCliente" array. An empty array or a missing key
     * throws JSONException before anything is rendered. Dates are parsed with the pattern set
     * here.
     */
    private VolleyCallback solicitacaoVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject jsonObjectResult) throws JSONException {
            dismissProgressDialog();

            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

            //Solicitacao
            JSONArray jsonSolicitacao = jsonObjectResult.getJSONArray("SolicitacaoCliente");
            JSONObject jsonObject = jsonSolicitacao.getJSONObject(0);
            objSolicitacaoCliente = gson.fromJson(jsonObject.toString(), SolicitacaoCliente.class);
            // Records the provider id so the provider fetch can use it. consultarPrestador reads
            // it from the object again anyway.
            prestadorId = objSolicitacaoCliente.getObjSolicitacao().getPrestadorID();

            exibirDados();

            consultarPrestador();
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "solicitacaoVolleyCallback: onError: " + errorMessage);
            dismissProgressDialog();
            // A failed request fetch only shows a toast and offers no retry view, unlike the
            // provider and message failures.
            showErrorToast(getApplicationContext(), errorMessage, getString(R.string.msg_solicitacao_detalhe_erro_default));
        }
    };

    /**
     * Uses the request's provider id when the object is loaded. Otherwise it keeps whatever
     * prestadorId holds, which is the intent extra or 0.
     */
    private void consultarPrestador(){
        showProgressDialog(activity, "", getString(R.string.msg_solicitacao_detalhe_processando), true);

        if(objSolicitacaoCliente != null)
            prestadorId = objSolicitacaoCliente.getObjSolicitacao().getPrestadorID();

        String url = AppConfig.Defaults.getServerUrlWebservices() + "Prestador/PrestadorViagemDetalhe";

        Map<String, String> params = new HashMap<>();
        params.put("prestadorID", String.valueOf(prestadorId));

        VolleyController.getInstance(activity)
                .makeRequest(Request.Method.GET, url, params, prestadorVolleyCallback, TAG, "PRESTADOR_CONSULTAR");
    }

    /**
     * Parses the provider with a plain Gson, with no date format set, then renders again to fill
     * the provider fields. Only after that are the messages loaded.
     */
    private VolleyCallback prestadorVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject jsonObjectResult) throws JSONException {
            dismissProgressDialog();

            objPrestadorVeiculo = new Gson().fromJson(jsonObjectResult.getString("PrestadorVeiculo"), PrestadorVeiculo.class);

            exibirDados();
            consultarFollowUp();
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "prestadorVolleyCallback: onError: " + errorMessage);
            dismissProgressDialog();
            // Retry restarts from carregarDados. Since the request object is set by now, the retry
            // re-renders and fetches the provider again without refetching the request.
            showErrorView(errorMessage, getString(R.string.msg_solicitacao_detalhe_erro_default), new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    carregarDados();
                }
            });
        }
    };

    /**
     * Consumes every touch by returning true, so the stars cannot be changed by hand. Releasing on
     * a bar that shows 0 opens the rating screen, while a bar already showing a grade does
     * nothing.
     */
    private View.OnTouchListener ratingNotaTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(event.getAction() == MotionEvent.ACTION_UP){
                //Chama tela de avaliacao
                if(ratingNota.getRating() <= 0){
                    Intent it = new Intent(activity, AvaliacaoActivity.class);
                    it.putExtra(SolicitacaoCliente.EXTRA_KEY, objSolicitacaoCliente);
                    it.putExtra(PrestadorVeiculo.EXTRA_KEY, objPrestadorVeiculo);
                    startActivityForResult(it, REQUEST_AVALIACAO);
                }
            }
            return true;
        }
    };

    /**
     * Opens the occurrence screen for this request. The button is visible only on historical
     * requests.
     */
    private View.OnClickListener btnOcorrenciaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent it = new Intent(activity, OcorrenciaActivity.class);
            it.putExtra(SolicitacaoCliente.EXTRA_KEY, objSolicitacaoCliente);
            startActivity(it);
        }
    };

    /**
     * Attached only in the historical branch of exibirDados. It opens the detail screen for the
     * request.
     */
    private View.OnClickListener textValorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Abre a Tela de Detalhe
            Intent it = new Intent(activity, SolicitacaoOkDetalheActivity.class);
            it.putExtra(SolicitacaoCliente.EXTRA_KEY, objSolicitacaoCliente);
            startActivity(it);
        }
    };

    /**
     * Asks for confirmation before cancelling. The negative button only dismisses the dialog.
     */
    private View.OnClickListener btnCancelarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            new AlertDialog.Builder(activity)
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
                            //cancela
                        }
                    })
                    .show();
        }
    };

    /**
     * Reached only from the provider callback, by which point objSolicitacaoCliente is set, so the
     * request id is available.
     */
    private void consultarFollowUp(){
        showProgressDialog(activity, "", getString(R.string.msg_solicitacao_detalhe_processando), true);

        String url = AppConfig.Defaults.getServerUrlWebservices() + "MensagemChat/MensagemChatBySolicitacaoID_Simples";

        Map<String, String> params = new HashMap<>();
        params.put("solicitacaoID", String.valueOf(objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID()));

        VolleyController.getInstance(activity)
                .makeRequest(Request.Method.GET, url, params, followUpVolleyCallback, TAG, "FOLLOW_UP_OBJETOS_LISTAR");
    }

    /**
     * Builds a new adapter from the server list each time. Any message added through listAddChat
     * before this arrives is replaced by the server's list.
     */
    private VolleyCallback followUpVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject jsonObjectResult) throws JSONException {
            dismissProgressDialog();

            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

            // A missing "MensagemChat" key throws JSONException, and the dialog has already been
            // dismissed by then.
            JSONArray jsonArray = jsonObjectResult.getJSONArray("MensagemChat");
            Type type = new TypeToken<ArrayList<MensagemChat>>() {}.getType();
            List<MensagemChat> lst = gson.fromJson(jsonArray.toString(), type);

            adapter = new MensagemChatVendaAdapter(activity, lst);
            recyclerViewFollowUp.setAdapter(adapter);

            setFollowUpHint();
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "followUpVolleyCallback: onError: " + errorMessage);
            dismissProgressDialog();
            showErrorView(errorMessage, getString(R.string.msg_follow_up_objeto_load_erro_default), new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    carregarDados();
                }
            });
        }
    };

    private View.OnClickListener btnFollowUpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            gravarFollowUp();
        }
    };

    /**
     * Sends the typed text for this client and request. The text is read before the request goes
     * out. The field is cleared only on success, so a failed send keeps the user's text.
     */
    private void gravarFollowUp(){
        if(!validarFollowUp())
            return;

        //exibe uma msg de processando...
        showProgressDialog(activity, "", getString(R.string.msg_follow_up_objeto_enviar_processando), true);

        final long clienteId = sharedPreferences.getLong("USUARIO_ID", 0);
        final String mensagem = editFollowUpObs.getText().toString();

        String url = AppConfig.Defaults.getServerUrlWebservices() + "MensagemChat/CriarMensagemChat";

        Map<String, String> params = new HashMap<>();
        params.put("ClienteID", String.valueOf(clienteId));
        params.put("SolicitacaoID", String.valueOf(objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID()));
        params.put("Mensagem", mensagem);

        VolleyController.getInstance(activity)
                .makeRequest(Request.Method.POST, url, params, followUpInsVolleyCallback, TAG, "FOLLOW_UP_OBJETOS_INSERIR");
    }

    /**
     * Appends the message as the server returned it, not the locally typed text, then empties the
     * input.
     */
    private VolleyCallback followUpInsVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject jsonObjectResult) throws JSONException {
            dismissProgressDialog();

            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
            MensagemChat objMensagemChat = gson.fromJson(jsonObjectResult.getString("MensagemChat"), MensagemChat.class);

            listAddChat(objMensagemChat);

            editFollowUpObs.setText(null);
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "followUpInsVolleyCallback: onError: " + errorMessage.toString());
            dismissProgressDialog();
            showErrorToast(getApplicationContext(), errorMessage, getString(R.string.msg_follow_up_objeto_enviar_erro_default));
        }
    };

    /**
     * Rejects only an empty field. A text made only of spaces passes, because only isEmpty is
     * checked.
     */
    private boolean validarFollowUp(){
        boolean retorno = true;
        String msgErro = null;

        String v = editFollowUpObs.getText().toString();
        if(v.isEmpty())
            retorno = false;

        if(!TextUtils.isEmpty(msgErro))
            Toast.makeText(activity, msgErro, Toast.LENGTH_LONG).show();

        return retorno;
    }

    /**
     * The request id and type C travel in the query string, while the POST parameters stay empty.
     */
    private void cancelar(){
        final String url = AppConfig.Defaults.getServerUrlWebservices() + "Solicitacao/CancelarSolicitacao" +
                "?solicitacaoID=" + objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID() +
                "&tipo=C";

        final HashMap<String, String> params = new HashMap<>();

        showProgressDialog(activity, "", getString(R.string.msg_venda_detalhe_cancelar_processando), true);

        VolleyController.getInstance(activity)
                .makeRequest(Request.Method.POST, url, params, cancelarVolleyCallback, TAG, "SOLICITACAO_CANCELAR");
    }

    /**
     * On success it reports RESULT_OK to the caller and closes the screen. On failure it stays
     * open with a toast.
     */
    private VolleyCallback cancelarVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject jsonObjectResult) throws JSONException {
            dismissProgressDialog();

            Toast.makeText(getApplicationContext(), R.string.msg_venda_detalhe_cancelar_ok_default,
                    Toast.LENGTH_LONG).show();

            setResult(Activity.RESULT_OK);
            finish();
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "cancelarVolleyCallback: onError: " + errorMessage);
            dismissProgressDialog();
            showErrorToast(getApplicationContext(), errorMessage, getString(R.string.msg_venda_detalhe_cancelar_erro_default));
        }
    };

    /**
     * Used by both the send callback and the broadcast receiver. If a message comes before the
     * list has loaded, an adapter is created and attached here.
     */
    private void listAddChat(MensagemChat objMensagemChat) {

        if(adapter == null) {
            adapter = new MensagemChatVendaAdapter(activity, new ArrayList<MensagemChat>());
            recyclerViewFollowUp.setAdapter(adapter);
        }

        adapter.add(objMensagemChat);

        setFollowUpHint();
    }

    /**
     * The hint depends on who wrote the last message. For example, with [client, provider] the
     * reply hint shows, and with an empty list or a client-last list the default hint shows. The
     * adapter must already exist, which both callers ensure.
     */
    private void setFollowUpHint(){
        boolean respondendo = false;
        List<MensagemChat> list = adapter.getList();
        if(list != null && !list.isEmpty()){
            respondendo = list.get(list.size() - 1).isPrestador();
        }

        editFollowUpObs.setHint(respondendo ? R.string.follow_up_observacao_resposta_hint : R.string.follow_up_observacao_hint);
    }

    /**
     * A rating saved with RESULT_OK updates the stars and is passed to this screen's own caller.
     * The result intent is expected to be non-null.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == REQUEST_AVALIACAO && resultCode == Activity.RESULT_OK){

            // Stores the returned rating, which may be null, on the request. Later renders and
            // saved state then include it.
            objSolicitacaoCliente.setObjAvaliacao((Avaliacao) data.getSerializableExtra(Avaliacao.EXTRA_KEY));

            float nota;
            if (objSolicitacaoCliente.getObjAvaliacao() == null)
                nota = 0;
            else
                nota = objSolicitacaoCliente.getObjAvaliacao().getNota();

            // Once the grade is above 0, the touch listener stops opening the rating screen.
            ratingNota.setRating(nota);

            // Forwards the rating screen's intent unchanged as this activity's result.
            setResult(Activity.RESULT_OK, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreate, using the same application-context manager.
        LocalBroadcastManager.getInstance(activity.getApplicationContext())
                .unregisterReceiver(mVendaMensagemChatReceiver);
    }

    @Override
    protected void onPause_onDestroy() {
        // Cancels all five request tags this screen uses, grouped under TAG, so none of their
        // callbacks runs afterwards.
        VolleyController.getInstance(activity).cancelRequest(TAG,
                "SOLICITACAO_CONSULTAR", "PRESTADOR_CONSULTAR", "SOLICITACAO_CANCELAR", "FOLLOW_UP_OBJETOS_LISTAR", "FOLLOW_UP_OBJETOS_INSERIR");
    }

    /*
     *  Receiver que escuta se alguma notificação chegou enquanto a activity estiver em uso
     */
    private BroadcastReceiver mVendaMensagemChatReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "mVendaMensagemChatReceiver: " + intent.getAction());
            // A message arriving before the list has loaded still creates an adapter through
            // listAddChat. The later server list then replaces it.
            if(intent.getAction().equals("ACTION_CHAT_MENSAGEM_VENDA")){
                MensagemChat objMensagemChat = (MensagemChat) intent.getSerializableExtra(MensagemChat.EXTRA_KEY);

                //Adiciona o chat retornado na lista
                listAddChat(objMensagemChat);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Clears the notification with id 3 whenever the screen comes to the foreground.
        NotificationUtil.clearNotification(3, this);
        mResume = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        mResume = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves only the request object. The provider and the messages are fetched again on
        // recreation.
        outState.putSerializable(SolicitacaoCliente.EXTRA_KEY, objSolicitacaoCliente);

        super.onSaveInstanceState(outState);
    }
}

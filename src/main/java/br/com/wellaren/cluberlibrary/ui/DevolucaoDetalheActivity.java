/*
 * Shows the detail of a return (devolucao) request, with its destination, status, value, object,
 * provider, payment method and a follow-up message thread, plus rating and occurrence actions once
 * the request is in history. Data comes from intent extras or, when no request object was passed,
 * from web services in a chain: request, then provider, then follow-up list. Each success callback
 * renders again through exibirDados and starts the next query. Follow-up messages from the user's
 * own posts and from the local broadcast "ACTION_FOLLOW_UP" both go through listAddFollowUp, which
 * keeps the input hint in step with the last message. The request object is saved in instance
 * state, and pending requests are cancelled by tag in onPause_onDestroy.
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
import br.com.wellaren.cluberlibrary.adapter.FollowUpObjetosAdapter;
import br.com.wellaren.cluberlibrary.classe.Avaliacao;
import br.com.wellaren.cluberlibrary.classe.FollowUpObjetos;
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

public class DevolucaoDetalheActivity extends BaseActivity {

    private static final String TAG = DevolucaoDetalheActivity.class.getSimpleName();

    /**
     * Request code passed to startActivityForResult when opening the rating screen, and matched
     * again in onActivityResult to pick up the returned evaluation.
     */
    public static final int REQUEST_AVALIACAO = 1001;

    /**
     * Static, so it is shared by every instance: it is true between onResume and onPause and false
     * otherwise. Because it is public, other code can read it to know whether this screen is in
     * the foreground.
     */
    public static boolean mResume;

    private Activity activity;

    private SharedPreferences sharedPreferences;

    private NestedScrollView layoutScroll;
    private TextView textEnderecoDestino;
    private TextView textStatus;
    private TextView textNumeroPedido;
    private TextView textValor;
    private TextView textDataHora;
    private TextView textObjeto;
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
     * Null until it comes from the extras, the saved state or consultarSolicitacao. exibirDados,
     * consultarFollowUp, gravarFollowUp and cancelar all dereference it, so they must only run
     * after it is set.
     */
    private SolicitacaoCliente objSolicitacaoCliente;
    private PrestadorVeiculo objPrestadorVeiculo;
    /**
     * Null until the follow-up list loads or listAddFollowUp creates an empty one. setFollowUpHint
     * reads it without a null check, so it is only called after one of those two has run.
     */
    private FollowUpObjetosAdapter adapter;

    /**
     * Falls back to 0 when the extra is absent, and is only used as the query parameter in
     * consultarSolicitacao.
     */
    private long solicitacaoId;
    /**
     * Starts from the extra (0 if absent) but is overwritten from the request object whenever one
     * is available.
     */
    private long prestadorId;

    /**
     * Set from the push extra and cleared after the first prompt, so later renders of the same
     * screen do not ask again.
     */
    boolean flagAvaliar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_devolucao_detalhe);

        setDisplayHomeAsUpEnabled(true, true);

        setupErrorView(R.id.error_view, R.id.view_data);

        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        // Either extra may be missing, which leaves the field null. A null request object makes
        // carregarDados fetch it from the server.
        objSolicitacaoCliente = (SolicitacaoCliente) getIntent().getSerializableExtra(SolicitacaoCliente.EXTRA_KEY);
        objPrestadorVeiculo = (PrestadorVeiculo) getIntent().getSerializableExtra(PrestadorVeiculo.EXTRA_KEY);
        solicitacaoId = getIntent().getLongExtra("EXTRA_SOLICITACAO_ID", 0);
        prestadorId = getIntent().getLongExtra("EXTRA_PRESTADOR_ID", 0);
        // The DC push (return delivered) opens this screen with "Avaliar" to ask for the rating.
        flagAvaliar = getIntent().getBooleanExtra("Avaliar", false);

        layoutScroll = findViewById(R.id.solicitacao_detalhe_scrollView);
        textEnderecoDestino = findViewById(R.id.solicitacao_detalhe_text_endereco_destino);
        textStatus = findViewById(R.id.solicitacao_detalhe_text_status);
        textNumeroPedido = findViewById(R.id.solicitacao_detalhe_text_numero_pedido);
        textValor = findViewById(R.id.solicitacao_detalhe_text_valor);
        textDataHora = findViewById(R.id.solicitacao_detalhe_datahora);
        textObjeto = findViewById(R.id.solicitacao_detalhe_text_objeto);
        textNomePrestador = findViewById(R.id.solicitacao_detalhe_prestador_nome);
        textCarroPrestador = findViewById(R.id.solicitacao_detalhe_prestador_carro);
        recyclerViewFollowUp = findViewById(R.id.solicitacao_detalhe_recyclerView_follow_up);
        ratingNota = findViewById(R.id.solicitacao_detalhe_prestador_avaliacao);
        imgPrestador = findViewById(R.id.solicitacao_detalhe_prestador_foto);
        textFormaPagamento = findViewById(R.id.solicitacao_detalhe_text_forma_pagamento);
        btnOcorrencia = findViewById(R.id.solicitacao_detalhe_btn_ocorrencia);
        btnCancelar = findViewById(R.id.solicitacao_andamento_detalhe_btn_cancelar);
        layoutFollowUpObs = findViewById(R.id.solicitacao_detalhe_layout_follow_up_obs);
        editFollowUpObs = findViewById(R.id.solicitacao_detalhe_edit_follow_up_obs);
        btnFollowUpEnviar = findViewById(R.id.solicitacao_detalhe_btn_follow_up_enviar);
        progressBarFollowUpBtn = findViewById(R.id.solicitacao_detalhe_progress_btn_follow_up);

        // The rating bar gets a touch listener rather than a change listener so that it can
        // consume every touch and act only as a button.
        ratingNota.setOnTouchListener(ratingNotaTouchListener);
        btnOcorrencia.setOnClickListener(btnOcorrenciaClickListener);
        btnFollowUpEnviar.setOnClickListener(btnFollowUpClickListener);
        btnCancelar.setOnClickListener(btnCancelarClickListener);

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerViewFollowUp.setLayoutManager(layoutManager);
        recyclerViewFollowUp.setHasFixedSize(false);

        // Linhas separadoras entre os itens
        DividerItemDecoration decoration = new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL);
        recyclerViewFollowUp.addItemDecoration(decoration);

        // Atualização em background
        IntentFilter filterFollowUp = new IntentFilter("ACTION_FOLLOW_UP");
        // Registered here and unregistered only in onDestroy, so broadcast follow-ups are still
        // added to the list while the screen is paused.
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(mFollowUpReceiver, filterFollowUp);

        // Runs after the extras are read, so on recreation the saved copy wins, including any
        // evaluation stored in onActivityResult.
        if (savedInstanceState != null) {
            objSolicitacaoCliente = (SolicitacaoCliente) savedInstanceState.getSerializable(SolicitacaoCliente.EXTRA_KEY);
        }

        carregarDados();
    }

    /**
     * Also serves as the retry action of the error view. With a request object it renders at once
     * and then fetches the provider. Without one it starts the chain at the request query, whose
     * callback renders and then fetches the provider.
     */
    private void carregarDados() {
        hideErrorView();

        if (objSolicitacaoCliente == null) consultarSolicitacao();
        else {
            exibirDados();
            consultarPrestador();
        }
    }

    /**
     * Always returns true, so the bar never changes by touch. Only on finger lift while the rating
     * is still 0 does it open the rating screen, so once a rating exists, touches do nothing.
     */
    private View.OnTouchListener ratingNotaTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP && ratingNota.getRating() <= 0) {
                Intent it = new Intent(activity, AvaliacaoActivity.class);
                it.putExtra(SolicitacaoCliente.EXTRA_KEY, objSolicitacaoCliente);
                it.putExtra(PrestadorVeiculo.EXTRA_KEY, objPrestadorVeiculo);
                startActivityForResult(it, REQUEST_AVALIACAO);
            }
            // Cancelar evento de toque
            return true;
        }
    };

    /**
     * Opens the occurrence screen for this request. The button is only visible in the history
     * state.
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
     * Attached to the value text only in the history state, where a receipt icon marks the value
     * as tappable. It opens the detail screen for the finished request.
     */
    private View.OnClickListener textValorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent it = new Intent(activity, SolicitacaoOkDetalheActivity.class);
            it.putExtra(SolicitacaoCliente.EXTRA_KEY, objSolicitacaoCliente);
            startActivity(it);
        }
    };

    /**
     * Called up to three times per load (from carregarDados, after the request loads, after the
     * provider loads), so every branch resets the listeners, icons and visibility it touches
     * instead of relying on earlier state. It expects at least one destination and a payment
     * method on the request.
     */
    private void exibirDados() {
        Solicitacao sol = objSolicitacaoCliente.getObjSolicitacao();
        Avaliacao aval = objSolicitacaoCliente.getObjAvaliacao();

        // Only the first destination's address is shown.
        textEnderecoDestino.setText(objSolicitacaoCliente.getLstDestino().get(0).getDestinoEndereco());

        textNumeroPedido.setText(String.valueOf(sol.getSolicitacaoID()));
        textStatus.setText(objSolicitacaoCliente.getStatusSolicitacaoDesc());
        // The value string is formatted with the currency symbol and the total, in that argument
        // order.
        textValor.setText(getString(R.string.valor, getString(R.string.moeda), objSolicitacaoCliente.getValorTotal()));

        textDataHora.setText(AppUtil.formatDateTime(sol.getDataHoraCriacao(), "dd/MM/yy HH:mm"));
        textObjeto.setText(sol.getDevolucaoObjeto());

        // An absent evaluation shows zero stars. The touch listener treats zero as the trigger to
        // open the rating screen.
        float rating = aval == null ? 0f : aval.getNota();
        ratingNota.setRating(rating);

        if (objPrestadorVeiculo != null) {
            // With no photo URL the image view keeps whatever it showed before. Glide loads the
            // photo asynchronously and caches the decoded resource on disk.
            if (objPrestadorVeiculo.getFoto() != null && !TextUtils.isEmpty(objPrestadorVeiculo.getFoto())) {
                // Carregar imagem do prestador
                Glide.with(activity).load(objPrestadorVeiculo.getFoto()).diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(imgPrestador);
            }
            textNomePrestador.setText(objPrestadorVeiculo.getPrestadorNome());
            textCarroPrestador.setText(objPrestadorVeiculo.getVeiculoDesc());
        }

        // Exibir ícone na esquerda da forma de pagamento
        textFormaPagamento.setText(objSolicitacaoCliente.getObjFormaPagamento().getDescricao());
        // Cleared before the asynchronous icon load, so a re-render never keeps the previous
        // payment method's icon while the new one loads or when the new one has no icon.
        textFormaPagamento.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        if (!TextUtils.isEmpty(objSolicitacaoCliente.getObjFormaPagamento().getIcone())) {
            // The icon is forced to a 16dp square. For example, at a density of 2.0 that is 32 by
            // 32 pixels, sized to sit beside the text.
            final int iconSize = AppUtil.convertDpToPx(activity, 16);
            RequestOptions options = new RequestOptions().override(iconSize, iconSize);
            Glide.with(activity)
                    .asDrawable()
                    .load(objSolicitacaoCliente.getObjFormaPagamento().getIcone())
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .apply(options)
                    .into(new CustomTarget<Drawable>() {
                        // Nothing is done when Glide clears the target, so the drawable already
                        // set on the text stays in place.
                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                        }

                        @Override
                        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                            textFormaPagamento.setCompoundDrawablesWithIntrinsicBounds(resource, null, null, null);
                        }
                    });
        }

        // In history the thread is read-only: the message input is hidden and the rating, the
        // occurrence button and the tappable value appear. Otherwise the opposite holds.
        if (sol.isHistorico()) {
            layoutFollowUpObs.setVisibility(View.GONE);
            ratingNota.setVisibility(View.VISIBLE);
            btnOcorrencia.setVisibility(View.VISIBLE);

            textValor.setOnClickListener(textValorClickListener);
            textValor.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                    ResourcesCompat.getDrawable(getResources(), R.drawable.ic_receipt_black_24dp, null), null);

            // Only an evaluation with an id above 0 counts as a stored rating.
            if (avaliado()) {
                ratingNota.setRating(objSolicitacaoCliente.getObjAvaliacao().getNota());
            }

            if (flagAvaliar) {
                // Asked once, though the data shows again when the provider comes.
                flagAvaliar = false;
                AppUtil.showAlertDialogOK(activity, R.string.msg_solicitacao_detalhe_avaliacao);
                // Posted so that the scroll runs after layout, when the recycler's bottom edge has
                // its real position. The result is that the rating area below the thread comes
                // into view.
                layoutScroll.post(new Runnable() {
                    @Override
                    public void run() {
                        layoutScroll.scrollTo(0, recyclerViewFollowUp.getBottom());
                    }
                });
            }
        } else {
            layoutFollowUpObs.setVisibility(View.VISIBLE);
            ratingNota.setVisibility(View.GONE);
            btnOcorrencia.setVisibility(View.GONE);

            textValor.setOnClickListener(null);
            textValor.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
        }

        // Cancelling is offered only while the request is neither in trip nor in history.
        btnCancelar.setVisibility(sol.isViagem() || sol.isHistorico() ? View.GONE : View.VISIBLE);
    }

    /**
     * Hides a text view whose text is empty and shows it otherwise, so fields without a value take
     * no space.
     */
    private void setVisibleCampo(TextView campoView) {
        final boolean isVisible = !TextUtils.isEmpty(campoView.getText());
        campoView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * A null date becomes an empty string; any other date uses AppUtil's default format.
     */
    private String getDateText(Date data) {
        return data == null ? "" : AppUtil.formatDateTime(data);
    }

    /**
     * True only when an evaluation object exists and carries a positive id. A rating object
     * without an id does not count.
     */
    private boolean avaliado() {
        return objSolicitacaoCliente.getObjAvaliacao() != null && objSolicitacaoCliente.getObjAvaliacao().getAvaliacaoID() > 0;
    }

    /**
     * Takes only the first element of the "SolicitacaoCliente" array. Dates are parsed in the
     * local "yyyy-MM-dd'T'HH:mm:ss" pattern, without a zone.
     */
    private VolleyCallback solicitacaoVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject jsonObject) throws JSONException {
            dismissProgressDialog();

            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
            JSONArray jsa = jsonObject.getJSONArray("SolicitacaoCliente");
            JSONObject json = jsa.getJSONObject(0);

            objSolicitacaoCliente = gson.fromJson(json.toString(), SolicitacaoCliente.class);
            // The provider id is copied out before the provider query, which reads it as its only
            // parameter.
            prestadorId = objSolicitacaoCliente.getObjSolicitacao().getPrestadorID();

            exibirDados();
            consultarPrestador();
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "solicitacaoVolleyCallback: onError: " + errorMessage);
            dismissProgressDialog();
            // A failure here shows only a toast, with no retry view, leaving the screen without
            // request data.
            showErrorToast(getApplicationContext(), errorMessage, getString(R.string.msg_solicitacao_detalhe_erro_default));
        }
    };

    /**
     * The client id comes from the app preferences and falls back to 0 if it was never stored. The
     * request id and a fixed type value of 2 select this request, and the history filter is sent
     * blank.
     */
    private void consultarSolicitacao() {
        showProgressDialog(activity, "", getString(R.string.msg_solicitacao_detalhe_processando), true);

        long clienteId = sharedPreferences.getLong("USUARIO_ID", 0);

        String url = AppConfig.Defaults.getServerUrlWebservices() + "Cliente/Solicitacoes";
        Map<String, String> params = new HashMap<>();
        params.put("clienteID", String.valueOf(clienteId));
        params.put("acompOuHist", "");
        params.put("solicitacaoID", String.valueOf(solicitacaoId));
        params.put("tipoSolicitacao", String.valueOf(2));

        VolleyController controller = VolleyController.getInstance(activity);
        controller.makeRequest(Request.Method.GET, url, params, solicitacaoVolleyCallback, TAG,
                "SOLICITACAO_CONSULTAR");
    }

    /**
     * On success it stores the provider, renders again so the name, car and photo appear, and then
     * loads the follow-up thread.
     */
    private VolleyCallback prestadorVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject jsonObject) throws JSONException {
            dismissProgressDialog();

            objPrestadorVeiculo = new Gson().fromJson(jsonObject.getString("PrestadorVeiculo"),
                    PrestadorVeiculo.class);

            exibirDados();
            consultarFollowUp();
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "prestadorVolleyCallback: onError: " + errorMessage);
            dismissProgressDialog();

            // The retry runs carregarDados. By this point the request object is set, so the retry
            // goes straight to the provider query.
            showErrorView(errorMessage, getString(R.string.msg_solicitacao_detalhe_erro_default), new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    carregarDados();
                }
            });
        }
    };


    /**
     * Shows a progress dialog and asks for the provider's details. The provider id from the
     * request takes precedence over the extra, which is used only when no request object exists.
     */
    private void consultarPrestador() {
        showProgressDialog(activity, "", getString(R.string.msg_solicitacao_detalhe_processando), true);

        if (objSolicitacaoCliente != null) {
            prestadorId = objSolicitacaoCliente.getObjSolicitacao().getPrestadorID();
        }

        String url = AppConfig.Defaults.getServerUrlWebservices() + "Prestador/PrestadorViagemDetalhe";
        Map<String, String> params = new HashMap<>();
        params.put("prestadorID", String.valueOf(prestadorId));

        VolleyController controller = VolleyController.getInstance(activity);
        controller.makeRequest(Request.Method.GET, url, params, prestadorVolleyCallback, TAG,
                "PRESTADOR_CONSULTAR");
    }

    /**
     * Each successful load builds a new adapter from the server list. This replaces any list
     * created earlier by listAddFollowUp.
     */
    private VolleyCallback followUpVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject jsonObject) throws JSONException {
            dismissProgressDialog();

            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
            // The items are parsed into the list in the order of the JSON array, and
            // setFollowUpHint reads the last one.
            JSONArray jsa = jsonObject.getJSONArray("FollowUpObjetos");

            Type listType = new TypeToken<ArrayList<FollowUpObjetos>>() {
            }.getType();
            List<FollowUpObjetos> list = gson.fromJson(jsa.toString(), listType);

            adapter = new FollowUpObjetosAdapter(activity, list);
            recyclerViewFollowUp.setAdapter(adapter);

            // Runs after the adapter is set, since setFollowUpHint reads the adapter's list.
            setFollowUpHint();
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "followUpVolleyCallback: onError: " + errorMessage);
            dismissProgressDialog();

            showErrorView(errorMessage, getString(R.string.msg_follow_up_objeto_load_erro_default),
                    new ErrorView.RetryListener() {
                        @Override
                        public void onRetry() {
                            carregarDados();
                        }
                    });
        }
    };

    /**
     * Last step of the loading chain. The request id is taken from the loaded object, not from the
     * extra.
     */
    private void consultarFollowUp() {
        showProgressDialog(activity, "", getString(R.string.msg_solicitacao_detalhe_processando), true);

        String url = AppConfig.Defaults.getServerUrlWebservices() + "FollowUpObjetos/FollowUpObjetosBySolicitacaoID";
        Map<String, String> params = new HashMap<>();
        params.put("solicitacaoID", String.valueOf(objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID()));

        VolleyController controller = VolleyController.getInstance(activity);
        controller.makeRequest(Request.Method.GET, url, params, followUpVolleyCallback, TAG,
                "FOLLOW_UP_OBJETOS_LISTAR");
    }

    /**
     * The server returns the created item, which is appended locally instead of reloading the
     * whole list.
     */
    private VolleyCallback followUpInsVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject jsonObject) throws JSONException {
            dismissProgressDialog();

            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
            FollowUpObjetos objFollow = gson.fromJson(jsonObject.getString("FollowUpObjetos"), FollowUpObjetos.class);

            // Adiciona na lista de follow-up.
            listAddFollowUp(objFollow);
            // The input is cleared only on success, so a failed send keeps the typed text for
            // another try.
            editFollowUpObs.setText(null);
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "followUpInsVolleyCallback: onError: " + errorMessage.toString());
            dismissProgressDialog();

            showErrorToast(getApplicationContext(), errorMessage, getString(R.string.msg_follow_up_objeto_enviar_erro_default));
        }
    };

    private View.OnClickListener btnFollowUpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            gravarFollowUp();
        }
    };

    /**
     * Posts the typed text for this request with TipoClientePrestadorID 1. setFollowUpHint treats
     * 2 on the last item as a reply from the other side.
     */
    private void gravarFollowUp() {
        if (validarFollowUp()) {
            showProgressDialog(activity, "", getString(R.string.msg_follow_up_objeto_enviar_processando), true);

            String observacao = editFollowUpObs.getText().toString();

            String url = AppConfig.Defaults.getServerUrlWebservices() + "FollowUpObjetos/CriarFollowUpObjetos";
            Map<String, String> params = new HashMap<>();
            params.put("SolicitacaoID", String.valueOf(objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID()));
            params.put("TipoClientePrestadorID", String.valueOf(1));
            params.put("Observacao", observacao);

            VolleyController controller = VolleyController.getInstance(activity);

            controller.makeRequest(Request.Method.POST, url, params, followUpInsVolleyCallback, TAG,
                    "FOLLOW_UP_OBJETOS_INSERIR");
        }
    }

    /**
     * Only completely empty text is rejected, so whitespace-only text passes. A rejected send does
     * nothing visible beyond not sending.
     */
    private boolean validarFollowUp() {
        boolean valid = true;
        String msg = null;

        if (editFollowUpObs.getText().toString().isEmpty()) {
            valid = false;
        }

        if (!TextUtils.isEmpty(msg)) Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();

        return valid;
    }

    /**
     * On success it reports RESULT_OK to the activity that started this screen and closes.
     */
    private VolleyCallback cancelarVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject jsonObject) throws JSONException {
            dismissProgressDialog();

            Toast.makeText(getApplicationContext(), R.string.msg_devolucao_detalhe_cancelar_ok_default,
                    Toast.LENGTH_LONG).show();

            setResult(RESULT_OK);
            finish();
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "cancelarVolleyCallback: onError: " + errorMessage);
            dismissProgressDialog();

            showErrorToast(getApplicationContext(), errorMessage, getString(R.string.msg_devolucao_detalhe_cancelar_erro_default));
        }
    };

    /**
     * Asks for confirmation first. The negative button does nothing, so the dialog simply closes.
     */
    private View.OnClickListener btnCancelarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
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
                            // Não cancelar
                        }
                    })
                    .show();
        }
    };

    /**
     * The request id and the type "C" travel in the query string, while the POST body parameters
     * stay empty.
     */
    private void cancelar() {
        String url = AppConfig.Defaults.getServerUrlWebservices() + "Solicitacao/CancelarSolicitacao";
        url += "?solicitacaoID=" + objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID();
        url += "&tipo=C";

        Map<String, String> params = new HashMap<>();

        // The progress dialog is shown after the URL is built, just before the request is queued.
        showProgressDialog(activity, "", getString(R.string.msg_devolucao_detalhe_cancelar_processando), true);

        VolleyController controller = VolleyController.getInstance(activity);
        controller.makeRequest(Request.Method.POST, url, params, cancelarVolleyCallback, TAG,
                "SOLICITACAO_CANCELAR");
    }

    /**
     * Handles follow-up items pushed by local broadcast while the screen exists, appending each
     * one to the thread.
     */
    private BroadcastReceiver mFollowUpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "mFollowUpReceiver: " + intent.getAction());

            if (intent.getAction().equals("ACTION_FOLLOW_UP")) {
                // The item travels as a Serializable extra under the FollowUpObjetos key.
                FollowUpObjetos objFollowUp = (FollowUpObjetos) intent.getSerializableExtra(FollowUpObjetos.EXTRA_KEY);

                listAddFollowUp(objFollowUp);
            }
        }
    };

    /**
     * Creates an empty adapter when none exists, so an item that arrives before the list loads
     * still has somewhere to go. A later list load replaces that adapter.
     */
    private void listAddFollowUp(FollowUpObjetos objFollow) {
        if (adapter == null) {
            List<FollowUpObjetos> list = new ArrayList<>();
            adapter = new FollowUpObjetosAdapter(activity, list);
            recyclerViewFollowUp.setAdapter(adapter);
        }

        adapter.add(objFollow);

        setFollowUpHint();
    }

    /**
     * Picks the input hint from the author of the last message. For example, if the last item has
     * type 2 the reply hint is used, while an empty list or a last item of type 1 gives the
     * default hint.
     */
    private void setFollowUpHint() {
        List<FollowUpObjetos> list = adapter.getList();
        boolean possuiResposta = false;
        if (list != null && !list.isEmpty()) {
            FollowUpObjetos lastItem = list.get(list.size() - 1);
            possuiResposta = lastItem.getTipoClientePrestadorID() == 2L;
        }

        editFollowUpObs.setHint(possuiResposta ? R.string.follow_up_observacao_resposta_hint
                : R.string.follow_up_observacao_hint);
    }

    /**
     * On a positive result it stores the returned evaluation, updates the stars and passes the
     * same data on as this screen's own result. The data intent is expected to be present with
     * RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_AVALIACAO) {
            if (resultCode == RESULT_OK) {
                // Storing the evaluation on the request object also means it is saved in instance
                // state.
                objSolicitacaoCliente.setObjAvaliacao((Avaliacao) data.getSerializableExtra(Avaliacao.EXTRA_KEY));
                float rating = objSolicitacaoCliente.getObjAvaliacao() == null ? 0f : objSolicitacaoCliente.getObjAvaliacao().getNota();
                ratingNota.setRating(rating);
                setResult(RESULT_OK, data);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreate, so the receiver stays active for the whole life
        // of the activity.
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(mFollowUpReceiver);
    }

    /**
     * Cancels every request tag this screen uses, so no callback runs against a screen that is
     * going away.
     */
    @Override
    protected void onPause_onDestroy() {
        VolleyController.getInstance(activity).cancelRequest(TAG,
                "SOLICITACAO_CONSULTAR",
                "PRESTADOR_CONSULTAR",
                "SOLICITACAO_CANCELAR",
                "FOLLOW_UP_OBJETOS_LISTAR",
                "FOLLOW_UP_OBJETOS_INSERIR");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Cancelar notificações
        NotificationUtil.clearNotification(2, this);
        // Set after the notifications are cleared, marking the screen as in the foreground.
        mResume = true;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cleared on pause, so the flag is true only while the screen is in the foreground.
        mResume = false;
    }

    /**
     * The request object is saved before the superclass call. If it is still null, restoring gives
     * null and carregarDados fetches it again.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(SolicitacaoCliente.EXTRA_KEY, objSolicitacaoCliente);
        super.onSaveInstanceState(outState);
    }
}

/*
 * Lists the user's alert notifications from the webservice in a vertical RecyclerView and lets the
 * user toggle their read state. onCreate sets up the list and calls listarAlertas, whose callback
 * fills a new AlertaNotificacaoAdapter, shows an empty view, or shows an error view whose retry
 * calls listarAlertas again. A tap on an unread item marks it read and a long press on a read item
 * marks it unread, both through lerAlerta, which changes the item locally and then posts the
 * change. The reply carries the unread count, which is stored in shared preferences and announced
 * by a local broadcast.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.AppConfig;
import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.adapter.AlertaNotificacaoAdapter;
import br.com.wellaren.cluberlibrary.classe.AlertaNotificacao;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.android.volley.Request;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

/**
 * Listar notificações de alertas do usuário<br/>
 */
public class AlertaNotificacaoActivity extends BaseActivity {

    /*
     * Constantes
     */
    private static final String TAG = "AlertaNotificacaoActivity";

    /*
     * Variaveis
     */
    private Activity activity;
    private SharedPreferences sharedPreferences;

    /**
     * Created only when a non-empty list arrives; lerAlerta relies on it, which holds because
     * clicks can only come from rows this adapter shows.
     */
    private AlertaNotificacaoAdapter adapter;

    /*
     * Views
     */
    private ProgressBar progressBar;
    private RecyclerView recyclerView;

    /*
     * Eventos
     */
    private RecyclerViewListenerHack.OnClickListener listClickListener = new RecyclerViewListenerHack.OnClickListener<AlertaNotificacao>() {
        // A tap only goes one way, unread to read; tapping an item already read does nothing here.
        @Override
        public void onClickListener(View view, int position, AlertaNotificacao notificacao) {
            // Verificar se notificação já está lida
            if (!notificacao.isLido()) lerAlerta(notificacao, position, true);
        }
    };

    private RecyclerViewListenerHack.OnLongClickListener listLongClickListener = new RecyclerViewListenerHack.OnLongClickListener<AlertaNotificacao>() {
        // A long press is the only path back to unread, and only for items already read.
        @Override
        public void onLongPressClickListener(View view, int position, AlertaNotificacao notificacao) {
            // Verificar se notificação já está lida
            if (notificacao.isLido()) lerAlerta(notificacao, position, false);
        }
    };

    private VolleyCallback alertaVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            // Ocultar progressBar
            progressBar.setVisibility(View.GONE);

            // The list arrives as a JSON string under "AlertaNotificacao" and decodeJsonList turns
            // it into objects; getString throws JSONException if the key is missing.
            String json = response.getString("AlertaNotificacao");
            List<AlertaNotificacao> listResult = AlertaNotificacao.decodeJsonList(json);

            // Configurar adapter do recyclerView
            if (activity != null && listResult != null) {
                // When decodeJsonList returns null, neither an adapter nor the empty view is set,
                // so the screen stays blank with the progress bar hidden.
                if (!listResult.isEmpty()) {
                    adapter = new AlertaNotificacaoAdapter(activity, listResult, listClickListener, listLongClickListener);
                    recyclerView.setAdapter(adapter);
                } else {
                    // Lista vazia
                    showEmptyView(getString(R.string.msg_alerta_notificacao_listar_vazio));
                }
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "alertaVolleyCallback: onError: " + errorMessage);

            // Exibir mensagem de erro
            progressBar.setVisibility(View.GONE);
            // The retry calls listarAlertas, which hides this error view again and clears the list
            // before sending the new request.
            showErrorView(errorMessage, getString(R.string.msg_alerta_notificacao_listar_erro_default), new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    // Tentar novamente
                    listarAlertas();
                }
            });
        }
    };

    private VolleyCallback lerAlertaVolleyCallback = new VolleyCallback() {
        // The response's "QuantidadeNaoLidos" becomes the stored unread indicator, 0 through
        // optInt when absent, and commit writes it synchronously before the broadcast, so
        // receivers reading the preference see the new value.
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            // Atualizar indicador de alertas de notificações
            sharedPreferences.edit().putInt("ALERTA_NOTIFICACAO_INDICADOR", response.optInt("QuantidadeNaoLidos")).commit();

            // Enviar Broadcast
            Intent intent = new Intent("ACTION_ALERTA_NOTIFICACAO_INDICADOR");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            // A failed update is only logged: the item keeps the read state set in lerAlerta and
            // the stored indicator stays as it was.
            LogUtil.d(TAG, "lerAlertaVolleyCallback: onError: " + errorMessage);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alerta_notificacao);
        setDisplayHomeAsUpEnabled(true, true);
        setupErrorView(R.id.error_view, R.id.view_data);

        // Obter activity
        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        // Obter views
        this.progressBar = (ProgressBar) findViewById(R.id.alerta_notificacao_progress);
        this.recyclerView = (RecyclerView) findViewById(R.id.alerta_notificacao_recyclerView);

        // Configurar recyclerView
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(activity);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL); // Linha por linha
        this.recyclerView.setLayoutManager(mLayoutManager);
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.addItemDecoration(new DividerItemDecoration(activity, LinearLayoutManager.VERTICAL));

        // Listar alertas
        listarAlertas();
    }

    /**
     * Listagem de todas as notificações de alertas do usuário
     */
    private void listarAlertas(){
        // Dados enviados por parâmetros
        long usuarioID = sharedPreferences.getLong("USUARIO_ID", 0);

        // usuarioID comes from "USUARIO_ID" in shared preferences and is sent as 0 when it was
        // never stored; tipoClientePrestadorID is always sent as 1.
        String url = AppConfig.Defaults.getServerUrlWebservices() + "AlertaNotificacao";
        Map<String, String> params = new HashMap<String, String>();
        params.put("tipoClientePrestadorID", String.valueOf(1));
        params.put("usuarioID", String.valueOf(usuarioID));

        // Before each request the error view is hidden, the spinner shown and the adapter removed,
        // so a retry starts from an empty list rather than stale rows.
        hideErrorView();
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setAdapter(null);

        // Enviar requisição
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, alertaVolleyCallback, TAG, "ALERTA_NOTIFICACAO_LISTAR");
    }

    /**
     * Marcar uma notificação de alerta como lida ou não lida
     */
    private void lerAlerta(AlertaNotificacao notificacao, int position, boolean lido){
        // Atualizar status (lido) da mensagem
        notificacao.setLido(lido);
        // The row is updated before the request is sent, so the list shows the change at once.
        adapter.changeItem(position, notificacao);

        // Both values go in the URL query, so the params map sent with the POST stays empty;
        // isLido is appended as Java boolean text, "true" or "false".
        String url = AppConfig.Defaults.getServerUrlWebservices() + "AlertaNotificacao/Lido?alertaNotificacaoID=" + notificacao.getAlertaNotificacaoID() + "&lido=" + notificacao.isLido();
        HashMap<String, String> params = new HashMap<String, String>();

        // Enviar requisição
        VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url,  params, lerAlertaVolleyCallback, TAG, "ALERTA_NOTIFICACAO_LER");
    }

    /**
     * Both tags are cancelled together: the list load and any pending read update.
     */
    @Override
    protected void onPause_onDestroy() {
        // Cancelar requisições pendentes
        VolleyController.getInstance(activity).cancelRequest(TAG, "ALERTA_NOTIFICACAO_LISTAR", "ALERTA_NOTIFICACAO_LER");
    }
}

/*
 * Shows the logged-in client's request history as a vertical list loaded from the web service.
 * onCreate sets up the list and calls listarHistorico, which clears the screen and sends a GET
 * tagged with TAG and "HISTORICO_LISTAR". historicoVolleyCallback then either fills the list,
 * shows an empty message, or shows an error view whose retry sends the same request again. Tapping
 * a row opens SolicitacaoDetalheActivity for a result. An OK result is passed on to this screen's
 * own caller and reloads the list.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;

import br.com.wellaren.cluberlibrary.AppConfig;
import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.adapter.HistoricoAdapter;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoLista;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

public class HistoricoActivity extends BaseActivity {
    private static final String TAG = HistoricoActivity.class.getSimpleName();
    /**
     * Request code shared by the detail launch in listClickListener and the check in
     * onActivityResult; both must use the same value.
     */
    private static final int REQUEST_SOLICITACAO_DETALHES = 1001;

    private Activity activity;
    private SharedPreferences sharedPreferences;

    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private HistoricoAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_historico);
        setDisplayHomeAsUpEnabled(true, true);

        setupErrorView(R.id.error_view, R.id.view_data);

        this.activity = this;
        this.sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        this.progressBar = findViewById(R.id.historico_progress);

        this.recyclerView = findViewById(R.id.historico_recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        this.recyclerView.setLayoutManager(linearLayoutManager);
        this.recyclerView.setHasFixedSize(true);

        listarHistorico();
    }

    private void listarHistorico() {
        //Obter o id do usuário logado
        long usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);

        String urlRequest = AppConfig.Defaults.getServerUrlWebservices() + "Cliente/ListaSolicitacoesHistorico";
        Map<String, String> params = new HashMap<>();
        params.put("clienteID", String.valueOf(usuarioId));

        // The old error view and rows are cleared before each load, so a retry or a reload after
        // the detail screen never shows stale data while the request runs.
        hideErrorView();
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setAdapter(null);
        // The tag and key pair must match the one in onPause_onDestroy, or that cancel would not
        // reach this request.
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, urlRequest, params, historicoVolleyCallback, TAG, "HISTORICO_LISTAR");
    }

    /**
     * Given to every adapter built in onSuccess; it passes the tapped request's ID to the detail
     * screen.
     */
    private RecyclerViewListenerHack.OnClickListener listClickListener = new RecyclerViewListenerHack.OnClickListener<SolicitacaoLista>() {
        @Override
        public void onClickListener(View view, int position, SolicitacaoLista solicitacao) {
            Intent it = new Intent(activity, SolicitacaoDetalheActivity.class);
            it.putExtra("EXTRA_SOLICITACAO_ID", solicitacao.getSolicitacaoID());
            startActivityForResult(it, REQUEST_SOLICITACAO_DETALHES);
        }
    };

    private VolleyCallback historicoVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject jsonObject) throws JSONException {
            progressBar.setVisibility(View.GONE);
            // The list arrives as a JSON string under "SolicitacaoLista"; a missing key makes
            // getString throw JSONException out of onSuccess, after the progress bar is already
            // hidden.
            List<SolicitacaoLista> list = SolicitacaoLista.decodeJsonList(jsonObject.getString("SolicitacaoLista"));

            // A null list leaves the screen blank, because listarHistorico already removed the
            // adapter; an empty list shows the empty message instead.
            if (activity != null && list != null) {
                if (!list.isEmpty()) {
                    adapter = new HistoricoAdapter(activity, list, listClickListener,null);
                    recyclerView.setAdapter(adapter);
                } else {
                    showEmptyView(getString(R.string.msg_historico_listar_vazio));
                }
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "acompanharVolleyCallback: onError: " + errorMessage);
            progressBar.setVisibility(View.GONE);

            // Retry calls listarHistorico, which hides this error view again before sending the
            // request.
            showErrorView(errorMessage, getString(R.string.msg_historico_listar_erro_default), new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    listarHistorico();
                }
            });
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the detail screen reloads; leaving it with back or cancel keeps
        // the current list.
        if (requestCode == REQUEST_SOLICITACAO_DETALHES && resultCode == Activity.RESULT_OK) {
            // Marks this screen's own result as OK, so whatever opened the history also learns
            // that a request changed.
            setResult(Activity.RESULT_OK);
            listarHistorico();
        }
    }

    @Override
    protected void onPause_onDestroy() {
        // Cancels the history request by the same tag and key used in listarHistorico.
        VolleyController.getInstance(activity).cancelRequest(TAG, "HISTORICO_LISTAR");
    }
}

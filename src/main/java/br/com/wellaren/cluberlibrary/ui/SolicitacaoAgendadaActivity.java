/*
 * Shows the logged-in client's scheduled requests in a list loaded from the webservice, with
 * pull-to-refresh, an error view with retry, and links to a detail screen and to a new scheduling
 * flow. Every load goes through ListarSolicitacoesAgendadas, which clears the list, shows a
 * spinner and fires a Volley GET. The request's callback then fills a fresh adapter, shows an
 * empty view or shows an error view. A detail screen returning RESULT_OK triggers a reload, while
 * a date chosen in the new-scheduling flow is passed on to this activity's caller and the activity
 * closes.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;

import br.com.wellaren.cluberlibrary.AppConfig;
import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.adapter.SolicitacaoAgendadaAdapter;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoCliente;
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

public class SolicitacaoAgendadaActivity extends BaseActivity {

    /**
     * Serves as both the log tag and the Volley request tag, so the request it tags can be
     * cancelled later.
     */
    private static final String TAG = SolicitacaoAgendadaActivity.class.getSimpleName();

    /**
     * The two request codes are how onActivityResult tells which child screen returned.
     */
    public static final int REQUEST_DATA_AGENDAMENTO = 1001;
    public static final int REQUEST_DETALHE_AGENDAMENTO = 1002;

    private Activity activity;
    private SharedPreferences sharedPreferences;
    private ProgressBar progressBar;
    private SwipeRefreshLayout srlSolicitacoesAgendadas;
    private SwipeRefreshLayout srlErrorView;
    private RecyclerView recyclerView;
    private SolicitacaoAgendadaAdapter adapter;
    private Button btnNovaSolicitacao;

    /**
     * The clicked item is put on the Intent under SolicitacaoCliente.EXTRA_KEY, and the detail
     * screen is opened for a result so that RESULT_OK from it reloads the list.
     */
    private RecyclerViewListenerHack.OnClickListener listClickListener = new RecyclerViewListenerHack.OnClickListener<SolicitacaoCliente>() {
        @Override
        public void onClickListener(View view, int position, SolicitacaoCliente data) {
            Intent intent = new Intent(activity, SolicitacaoAgendadaDetalheActivity.class);
            intent.putExtra(SolicitacaoCliente.EXTRA_KEY, data);
            startActivityForResult(intent, REQUEST_DETALHE_AGENDAMENTO);
        }
    };

    private View.OnClickListener btnNovaSolicitacaoClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            startActivityForResult(new Intent(activity, DataAgendamentoActivity.class), REQUEST_DATA_AGENDAMENTO);
        }
    };

    /**
     * This one listener is attached to both the list's swipe layout and the error view's, so
     * pulling either one reloads the same way.
     */
    private SwipeRefreshLayout.OnRefreshListener srlSolicitacoesAgendadasOnRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            ListarSolicitacoesAgendadas();
        }
    };

    private VolleyCallback solicitacaoAgendadaVolleyCallback = new VolleyCallback() {

        @Override
        public void onSuccess(JSONObject data) throws JSONException {
            progressBar.setVisibility(View.GONE);

            // getString throws JSONException when the "SolicitacaoCliente" key is absent, and
            // onSuccess declares that exception instead of catching it.
            List<SolicitacaoCliente> solicitacoesCliente = SolicitacaoCliente.decodeJsonList(data.getString("SolicitacaoCliente"));
            // If decoding yields null, neither the list nor the empty view is set, so the list
            // stays blank from the clear done before the request.
            if(activity != null && solicitacoesCliente != null) {
                if(!solicitacoesCliente.isEmpty()) {
                    // Each successful load builds a new adapter instead of updating the old one.
                    adapter = new SolicitacaoAgendadaAdapter(activity, solicitacoesCliente, listClickListener, null);
                    recyclerView.setAdapter(adapter);
                } else {
                    showEmptyView(getString(R.string.solicitacao_agendada_msg_listar_vazio));
                }
            }

            // Reached for both a filled and an empty result, and ends whichever swipe indicator is
            // spinning.
            hideRefreshProgressBar();
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "solicitacaoAgendadaVolleyCallback: onError: " + errorMessage);
            progressBar.setVisibility(View.GONE);

            // The retry calls the same loader, which hides the error view again before requesting.
            showErrorView(errorMessage, getString(R.string.solicitacao_agendada_msg_erro_default), new ErrorView.RetryListener() {

                @Override
                public void onRetry() {
                    ListarSolicitacoesAgendadas();
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_solicitacao_agendada);
        setDisplayHomeAsUpEnabled(true, true);
        // Hands BaseActivity's error-view setup the layout ids of the error view, the data
        // container and the error view's swipe layout.
        setupErrorView(R.id.error_view, R.id.view_data, R.id.error_view_swiperefresh);

        // Kept as the Context used by the listeners and callbacks above.
        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());
        progressBar = (ProgressBar) findViewById(R.id.solicitacao_agendada_progress);
        recyclerView = (RecyclerView) findViewById(R.id.solicitacao_agendada_recyclerView);
        btnNovaSolicitacao = (Button) findViewById(R.id.solicitacao_agendada_btn_nova_solicitacao);
        srlSolicitacoesAgendadas = (SwipeRefreshLayout) findViewById(R.id.solicitacao_agendada_swiperefresh);
        srlErrorView = (SwipeRefreshLayout) findViewById(R.id.error_view_swiperefresh);

        btnNovaSolicitacao.setOnClickListener(btnNovaSolicitacaoClickListener);
        srlSolicitacoesAgendadas.setOnRefreshListener(srlSolicitacoesAgendadasOnRefreshListener);
        srlErrorView.setOnRefreshListener(srlSolicitacoesAgendadasOnRefreshListener);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(RecyclerViewListenerHack.createDivider(activity, LinearLayoutManager.VERTICAL, 16, 16));

        // First load happens as soon as the views are wired.
        ListarSolicitacoesAgendadas();
    }

    private void ListarSolicitacoesAgendadas() {
        // The client id is read from key "USUARIO_ID" and falls back to 0 if it was never saved;
        // an id of 42 is sent as clienteID=42.
        long clienteID = sharedPreferences.getLong("USUARIO_ID", 0);
        String url = AppConfig.Defaults.getServerUrlWebservices() + "Cliente/ListaSolicitacoesAgendadas";
        Map<String, String> params = new HashMap<String, String>();
        params.put("clienteID", String.valueOf(clienteID));

        hideErrorView();
        // During a swipe the swipe spinner is already showing, so the centre progress bar appears
        // only for the first load, retries and reloads triggered by a result.
        if(!srlSolicitacoesAgendadas.isRefreshing())
            progressBar.setVisibility(View.VISIBLE);
        // Clears the old items so stale entries are not shown while the request is in flight.
        recyclerView.setAdapter(null);

        // The TAG plus "SOLICITACAO_AGENDADAS_LISTAR" pair is the same one onPause_onDestroy uses
        // to cancel this request.
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, solicitacaoAgendadaVolleyCallback, TAG, "SOLICITACAO_AGENDADAS_LISTAR");
    }

    /**
     * Each layout is reset only if it is currently refreshing, through post so the change runs on
     * that view's message queue, and it is also re-enabled.
     */
    public void hideRefreshProgressBar() {
        if(srlSolicitacoesAgendadas != null && srlSolicitacoesAgendadas.isRefreshing()) {
            srlSolicitacoesAgendadas.post(new Runnable() {
                @Override
                public void run() {
                    srlSolicitacoesAgendadas.setRefreshing(false);
                    srlSolicitacoesAgendadas.setEnabled(true);
                }
            });
        }

        if(srlErrorView != null && srlErrorView.isRefreshing()) {
            srlErrorView.post(new Runnable() {
                @Override
                public void run() {
                    srlErrorView.setRefreshing(false);
                    srlErrorView.setEnabled(true);
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == REQUEST_DETALHE_AGENDAMENTO) {
            if(resultCode == RESULT_OK) {
                ListarSolicitacoesAgendadas();
            }
        } else if(requestCode == REQUEST_DATA_AGENDAMENTO) {
            // A chosen date ends this screen too: the "EXTRA_DATA_AGENDAMENTO" extra is copied
            // unchanged into this activity's own result for its caller.
            if(resultCode == RESULT_OK) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("EXTRA_DATA_AGENDAMENTO", data.getSerializableExtra("EXTRA_DATA_AGENDAMENTO"));
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        }
    }

    @Override
    protected void onPause_onDestroy() {
        // Cancels a pending list request by its tag pair so its callback does not update views
        // afterwards.
        VolleyController.getInstance(activity).cancelRequest(TAG, "SOLICITACAO_AGENDADAS_LISTAR");
    }

    @Override
    public void onBackPressed() {
        // Back always returns RESULT_OK, with no data, to the caller.
        setResult(RESULT_OK);
        super.onBackPressed();
    }
}

/*
 * Shows the history of delivery requests for the client id stored in shared preferences. The view
 * is built and the list set up in onCreateView, which at once calls listarHistorico to send a GET
 * through VolleyController. historicoVolleyCallback then fills the RecyclerView with a new
 * SolicitacaoEntregaAdapter, shows an empty message, or shows an error view whose retry calls
 * listarHistorico again. onPause_onDestroy cancels the pending request by the same tag pair used
 * to send it, and tapping a row opens EntregaSolicitacaoDetalheActivity with that request's id.
 */
package br.com.wellaren.cluberlibrary.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;

import br.com.wellaren.cluberlibrary.AppConfig;
import br.com.wellaren.cluberlibrary.BaseFragment;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.adapter.SolicitacaoEntregaAdapter;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoCliente;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.ui.EntregaSolicitacaoDetalheActivity;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

public class EntregaHistoricoFragment extends BaseFragment {
    private static final String TAG = EntregaHistoricoFragment.class.getSimpleName();

    private Activity activity;
    private SharedPreferences sharedPreferences;

    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private SolicitacaoEntregaAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_entrega_historico, container, false);

        setupErrorView(view, R.id.error_view, R.id.view_data);
        activity = getActivity();
        // The activity is kept in a field because the callbacks and the click listener use it
        // after onCreateView returns.
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(activity.getApplicationContext());

        progressBar = (ProgressBar) view.findViewById(R.id.entrega_historico_progress);

        recyclerView = (RecyclerView) view.findViewById(R.id.entrega_historico_recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));

        // Loading starts on every view creation, so each time the view is rebuilt a new request is
        // sent.
        listarHistorico();

        return view;
    }

    private void listarHistorico() {
        // With no stored USUARIO_ID this reads 0, and the request is still sent with clienteID
        // "0".
        long clienteId = sharedPreferences.getLong("USUARIO_ID", 0);

        String path = AppConfig.Defaults.getServerUrlWebservices() + "Cliente/Solicitacoes";
        Map<String, String> params = new HashMap<>();
        params.put("clienteID", String.valueOf(clienteId));
        params.put("acompOuHist", "H");
        // Every value goes through String.valueOf because the params map holds only strings;
        // solicitacaoID is fixed at 0 here.
        params.put("solicitacaoID", String.valueOf(0));
        // 4 = delivery request type
        params.put("tipoSolicitacao", String.valueOf(4));

        // The UI is reset before each request, including retries: the old error is hidden, the
        // spinner shown, and the adapter detached so rows from an earlier load do not stay
        // visible.
        hideErrorView();
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setAdapter(null);

        // The TAG and "ENTREGA_HISTORICO_LISTAR" pair must match the one in onPause_onDestroy for
        // cancellation to find this request.
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, path, params,
                historicoVolleyCallback, TAG, "ENTREGA_HISTORICO_LISTAR");
    }

    @Override
    protected void onPause_onDestroy() {
        // Changing the tag pair here without changing makeRequest in listarHistorico would leave
        // the list request uncancelled.
        VolleyController.getInstance(activity).cancelRequest(TAG, "ENTREGA_HISTORICO_LISTAR");
    }

    /**
     * Passed into each new adapter; the detail screen gets the id from the clicked item's
     * getObjSolicitacao.
     */
    private RecyclerViewListenerHack.OnClickListener listClickListener = new RecyclerViewListenerHack.OnClickListener<SolicitacaoCliente>() {
        @Override
        public void onClickListener(View view, int position, SolicitacaoCliente item) {
            Intent intentDetalhe = new Intent(activity, EntregaSolicitacaoDetalheActivity.class);
            intentDetalhe.putExtra("EXTRA_SOLICITACAO_ID", item.getObjSolicitacao().getSolicitacaoID());
            startActivity(intentDetalhe);
        }
    };

    private VolleyCallback historicoVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject resultado) throws JSONException {
            // The spinner is hidden before parsing, so it is gone even when getString throws
            // JSONException.
            progressBar.setVisibility(View.GONE);

            // The list is read from the key named by the class's simple name,
            // "SolicitacaoCliente"; org.json's getString throws if that key is absent.
            List<SolicitacaoCliente> solicitacoes = SolicitacaoCliente.decodeJsonList(resultado
                    .getString(SolicitacaoCliente.class.getSimpleName()));

            // If the list is null or the activity field is null, nothing is shown at all: no rows
            // and no empty message.
            if (activity != null && solicitacoes != null) {
                if (!solicitacoes.isEmpty()) {
                    // A fresh adapter is built per load rather than updating the old one; the
                    // fourth argument is passed as null.
                    adapter = new SolicitacaoEntregaAdapter(activity, solicitacoes, listClickListener, null);
                    recyclerView.setAdapter(adapter);
                } else {
                    showEmptyView(getString(R.string.msg_entrega_historico_listar_vazio));
                }
            }
        }

        @Override
        public void onError(final ErrorMessage errorMessage) {
            LogUtil.d(TAG, "acompanharVolleyCallback: onError: " + errorMessage);

            progressBar.setVisibility(View.GONE);
            // The retry listener reruns listarHistorico, which hides this error view and shows the
            // spinner again before resending.
            showErrorView(errorMessage, getString(R.string.msg_entrega_historico_listar_erro_default),
                    new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    listarHistorico();
                }
            });
        }
    };
}

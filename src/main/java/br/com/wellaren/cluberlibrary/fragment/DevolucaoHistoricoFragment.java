/*
 * Lists the past return requests of the client whose ID is stored under USUARIO_ID and opens a
 * detail screen for a tapped one. onCreateView wires the views and calls listarHistorico, which
 * clears the list, shows the progress bar and sends a GET answered in historicoVolleyCallback.
 * Success builds a fresh DevolucaoAdapter or shows a plain empty message; failure shows an error
 * view whose retry calls listarHistorico again. Unlike DevolucaoAcompanharFragment there is no
 * start button, and a returning detail screen does not trigger a reload.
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
import br.com.wellaren.cluberlibrary.adapter.DevolucaoAdapter;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoCliente;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.ui.DevolucaoDetalheActivity;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

public class DevolucaoHistoricoFragment extends BaseFragment {

    private static final String TAG = "DevolucaoHistoricoFragment";
    /**
     * Paired with TAG in both makeRequest and cancelRequest; both calls must use the same pair.
     */
    private static final String REQUEST_TAG_DEVOLUCAO_HISTORICO_LISTAR = "DEVOLUCAO_HISTORICO_LISTAR";

    private Activity activity;
    private SharedPreferences sharedPreferences;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private DevolucaoAdapter adapter;

    /**
     * Started with code 1001, which onActivityResult below does not check, so returning from the
     * detail screen leaves the list unchanged.
     */
    private RecyclerViewListenerHack.OnClickListener listClickListener = new RecyclerViewListenerHack.OnClickListener<SolicitacaoCliente>() {
        @Override
        public void onClickListener(View view, int position, SolicitacaoCliente item) {
            Intent intent = new Intent(activity, DevolucaoDetalheActivity.class);
            intent.putExtra(SolicitacaoCliente.EXTRA_KEY, item);
            startActivityForResult(intent, 1001);
        }
    };

    private VolleyCallback historicoVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            // Hidden before parsing, so a JSONException from getString on a missing key still
            // leaves the spinner hidden.
            progressBar.setVisibility(View.GONE);

            List<SolicitacaoCliente> data = SolicitacaoCliente.decodeJsonList(response.getString("SolicitacaoCliente"));
            // The list stays empty because listarHistorico already removed the adapter.
            if (activity == null || data == null) return;

            if (!data.isEmpty()) {
                adapter = new DevolucaoAdapter(activity, data, listClickListener, null);
                recyclerView.setAdapter(adapter);
            } else {
                // The empty message has no action, so from this state the list reloads only when
                // the view is created again.
                showEmptyView(getString(R.string.msg_devolucao_historico_listar_vazio));
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "acompanharVolleyCallback: onError: " + errorMessage);

            progressBar.setVisibility(View.GONE);

            // Retry reruns the full load, which hides this error view first.
            showErrorView(
                    errorMessage,
                    getString(R.string.msg_devolucao_historico_listar_erro_default),
                    new ErrorView.RetryListener() {
                        @Override
                        public void onRetry() {
                            listarHistorico();
                        }
                    });
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_devolucao_historico, container, false);

        // Done before listarHistorico below, which hides and shows these views.
        setupErrorView(rootView, R.id.error_view, R.id.view_data);

        activity = getActivity();
        // activity is dereferenced here, so the fragment must be attached when its view is
        // created.
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(activity.getApplicationContext());

        progressBar = (ProgressBar) rootView.findViewById(R.id.devolucao_historico_progress);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.devolucao_historico_recyclerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));

        // Runs on every view creation, so a rebuilt view fetches the history again.
        listarHistorico();

        return rootView;
    }

    private void listarHistorico() {
        // A missing key sends clienteID "0". With USUARIO_ID 42 the GET carries clienteID=42,
        // acompOuHist=H, solicitacaoID=0, tipoSolicitacao=2.
        long clienteID = sharedPreferences.getLong("USUARIO_ID", 0);
        String url = AppConfig.Defaults.getServerUrlWebservices() + "Cliente/Solicitacoes";
        Map<String, String> params = new HashMap<>();
        params.put("clienteID", String.valueOf(clienteID));
        // "H" is the only parameter that differs from the request in DevolucaoAcompanharFragment.
        params.put("acompOuHist", "H");
        params.put("solicitacaoID", String.valueOf(0));
        params.put("tipoSolicitacao", String.valueOf(2));

        hideErrorView();
        progressBar.setVisibility(View.VISIBLE);
        // Clears old rows so they are not shown during loading or beside an error view.
        recyclerView.setAdapter(null);

        VolleyController.getInstance(activity).makeRequest(
                Request.Method.GET, url, params, historicoVolleyCallback, TAG, REQUEST_TAG_DEVOLUCAO_HISTORICO_LISTAR);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only delegates to the superclass; no request code or result is checked here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause_onDestroy() {
        // Uses the same TAG and request tag pair as the makeRequest call in listarHistorico.
        VolleyController.getInstance(activity).cancelRequest(TAG, REQUEST_TAG_DEVOLUCAO_HISTORICO_LISTAR);
    }
}

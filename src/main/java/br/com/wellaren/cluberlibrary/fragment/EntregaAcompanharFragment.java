/*
 * Lists the open requests with tipoSolicitacao 4 for the client whose ID is stored under
 * USUARIO_ID, shown through SolicitacaoEntregaAdapter. onCreateView wires the views and calls
 * listarAcompanhar, which clears the list, shows the progress bar and sends a GET answered in
 * acompanharVolleyCallback. Success builds a fresh adapter or shows an empty message; failure
 * shows an error view whose retry repeats the request. Tapping a row opens
 * EntregaSolicitacaoDetalheActivity without waiting for a result, so returning from it never
 * reloads the list.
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

public class EntregaAcompanharFragment extends BaseFragment {

    private static final String TAG = "EntregaAcompanharFragment";
    /**
     * Paired with TAG in both makeRequest and cancelRequest; both calls must use the same pair.
     */
    private static final String REQUEST_TAG_ENTREGA_ACOMPANHAR_LISTAR = "ENTREGA_ACOMPANHAR_LISTAR";

    private Activity activity;
    private SharedPreferences sharedPreferences;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private SolicitacaoEntregaAdapter adapter;

    /**
     * Passes only the request ID rather than the whole item, and uses startActivity, so no result
     * comes back to this fragment.
     */
    private RecyclerViewListenerHack.OnClickListener listClickListener = new RecyclerViewListenerHack.OnClickListener<SolicitacaoCliente>() {
        @Override
        public void onClickListener(View view, int position, SolicitacaoCliente item) {
            Intent intent = new Intent(activity, EntregaSolicitacaoDetalheActivity.class);
            // getObjSolicitacao must be non-null for the tapped item, or this line throws.
            intent.putExtra("EXTRA_SOLICITACAO_ID", item.getObjSolicitacao().getSolicitacaoID());
            startActivity(intent);
        }
    };

    private VolleyCallback acompanharVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            // Hidden before parsing, so a JSONException from getString on a missing key still
            // leaves the spinner hidden.
            progressBar.setVisibility(View.GONE);

            List<SolicitacaoCliente> data = SolicitacaoCliente.decodeJsonList(response.getString("SolicitacaoCliente"));
            // The list stays empty because listarAcompanhar already removed the adapter.
            if (activity == null || data == null) return;

            if (!data.isEmpty()) {
                adapter = new SolicitacaoEntregaAdapter(activity, data, listClickListener, null);
                recyclerView.setAdapter(adapter);
            } else {
                // The empty message has no action, so from this state the list reloads only when
                // the view is created again.
                showEmptyView(EntregaAcompanharFragment.this.getString(R.string.msg_entrega_acompanhar_listar_vazio));
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "acompanharVolleyCallback: onError: " + errorMessage);

            progressBar.setVisibility(View.GONE);

            // Retry reruns the full load, which hides this error view first.
            showErrorView(
                    errorMessage,
                    getString(R.string.msg_entrega_acompanhar_listar_erro_default),
                    new ErrorView.RetryListener() {
                        @Override
                        public void onRetry() {
                            listarAcompanhar();
                        }
                    });
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_entrega_acompanhar, container, false);

        // Done before listarAcompanhar below, which hides and shows these views.
        setupErrorView(rootView, R.id.error_view, R.id.view_data);

        activity = getActivity();
        // activity is dereferenced here, so the fragment must be attached when its view is
        // created.
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(activity.getApplicationContext());

        progressBar = (ProgressBar) rootView.findViewById(R.id.entrega_acompanhar_progress);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.entrega_acompanhar_recyclerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));

        // Runs on every view creation, so a rebuilt view fetches the list again.
        listarAcompanhar();

        return rootView;
    }

    private void listarAcompanhar() {
        // A missing key sends clienteID "0". With USUARIO_ID 42 the GET carries clienteID=42,
        // acompOuHist=A, solicitacaoID=0, tipoSolicitacao=4.
        long clienteID = sharedPreferences.getLong("USUARIO_ID", 0);
        String url = AppConfig.Defaults.getServerUrlWebservices() + "Cliente/Solicitacoes";
        Map<String, String> params = new HashMap<>();
        params.put("clienteID", String.valueOf(clienteID));
        params.put("acompOuHist", "A");
        params.put("solicitacaoID", String.valueOf(0));
        // Apart from the adapter, this value is the only difference from the request in
        // DevolucaoAcompanharFragment, which sends 2.
        params.put("tipoSolicitacao", String.valueOf(4));

        hideErrorView();
        progressBar.setVisibility(View.VISIBLE);
        // Clears old rows so they are not shown during loading or beside an error view.
        recyclerView.setAdapter(null);

        VolleyController.getInstance(activity).makeRequest(
                Request.Method.GET, url, params, acompanharVolleyCallback, TAG, REQUEST_TAG_ENTREGA_ACOMPANHAR_LISTAR);
    }

    @Override
    protected void onPause_onDestroy() {
        // Uses the same TAG and request tag pair as the makeRequest call in listarAcompanhar.
        VolleyController.getInstance(activity).cancelRequest(TAG, REQUEST_TAG_ENTREGA_ACOMPANHAR_LISTAR);
    }
}

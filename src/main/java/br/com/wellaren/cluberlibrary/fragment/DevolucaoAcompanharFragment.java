/*
 * Shows the open return requests of the client whose ID is stored under USUARIO_ID, fetched from
 * the webservice, and lets the user open one or start a new one. onCreateView wires the views and
 * calls listarAcompanhar, which clears the list, shows the progress bar and sends a GET whose
 * answer lands in acompanharVolleyCallback. That callback either builds a new DevolucaoAdapter or
 * shows an empty or error view; their retry actions lead to a fresh request or to the start
 * button. The detail and start screens both use request code 1000, so a RESULT_OK from either
 * reloads the list in onActivityResult.
 */
package br.com.wellaren.cluberlibrary.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import br.com.wellaren.cluberlibrary.ui.DevolucaoInsActivity;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

public class DevolucaoAcompanharFragment extends BaseFragment {

    private static final String TAG = "DevolucaoAcompanharFragment";
    /**
     * Passed with TAG to both makeRequest and cancelRequest; the pair must stay the same in both
     * calls for the pending list request to be cancelled.
     */
    private static final String REQUEST_TAG_DEVOLUCAO_ACOMPANHAR_LISTAR = "DEVOLUCAO_ACOMPANHAR_LISTAR";

    /**
     * Cached in onCreateView and used as context by the listeners, the adapter and
     * VolleyController.
     */
    private Activity activity;
    private SharedPreferences sharedPreferences;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    /**
     * Replaced by a new instance on each successful load rather than updated in place.
     */
    private DevolucaoAdapter adapter;
    private Button btnIniciar;

    /**
     * Opens the detail screen with the whole tapped SolicitacaoCliente as an extra; code 1000
     * makes a RESULT_OK from it reload the list.
     */
    private RecyclerViewListenerHack.OnClickListener listClickListener = new RecyclerViewListenerHack.OnClickListener<SolicitacaoCliente>() {
        @Override
        public void onClickListener(View view, int position, SolicitacaoCliente item) {
            Intent intent = new Intent(activity, DevolucaoDetalheActivity.class);
            intent.putExtra(SolicitacaoCliente.EXTRA_KEY, item);
            startActivityForResult(intent, 1000);
        }
    };

    /**
     * Also reached from the empty view's retry action through callOnClick, so both entry points
     * start the same flow under code 1000.
     */
    private View.OnClickListener btnIniciarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(activity, DevolucaoInsActivity.class);
            startActivityForResult(intent, 1000);
        }
    };

    private VolleyCallback acompanharVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            // Hidden before parsing, so a JSONException from getString on a missing key still
            // leaves the spinner hidden.
            progressBar.setVisibility(View.GONE);

            List<SolicitacaoCliente> data = SolicitacaoCliente.decodeJsonList(response.getString("SolicitacaoCliente"));
            // The list stays empty here because listarAcompanhar already removed the adapter.
            if (activity == null || data == null) return;

            if (!data.isEmpty()) {
                adapter = new DevolucaoAdapter(activity, data, listClickListener, null);
                recyclerView.setAdapter(adapter);
            } else {
                // With zero items the empty view's action carries the start-button label and runs
                // the same start flow as the button.
                showEmptyView(
                        getString(R.string.msg_devolucao_acompanhar_listar_vazio),
                        getString(R.string.devolucao_ins_btn_iniciar),
                        new ErrorView.RetryListener() {
                            @Override
                            public void onRetry() {
                                btnIniciar.callOnClick();
                            }
                        });
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "acompanharVolleyCallback: onError: " + errorMessage);

            progressBar.setVisibility(View.GONE);

            // Retry reruns the whole load, which first hides this error view again.
            showErrorView(
                    errorMessage,
                    getString(R.string.msg_devolucao_acompanhar_listar_erro_default),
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
        View rootView = inflater.inflate(R.layout.fragment_devolucao_acompanhar, container, false);

        // Done before the listarAcompanhar call below, which hides and shows these views.
        setupErrorView(rootView, R.id.error_view, R.id.view_data);

        activity = getActivity();
        // activity is dereferenced here, so the fragment must be attached when its view is
        // created.
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(activity.getApplicationContext());

        progressBar = (ProgressBar) rootView.findViewById(R.id.devolucao_acompanhar_progress);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.devolucao_acompanhar_recyclerView);
        btnIniciar = (Button) rootView.findViewById(R.id.devolucao_acompanhar_btn_iniciar);
        btnIniciar.setOnClickListener(btnIniciarClickListener);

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
        // acompOuHist=A, solicitacaoID=0, tipoSolicitacao=2.
        long clienteID = sharedPreferences.getLong("USUARIO_ID", 0);
        String url = AppConfig.Defaults.getServerUrlWebservices() + "Cliente/Solicitacoes";
        Map<String, String> params = new HashMap<>();
        params.put("clienteID", String.valueOf(clienteID));
        // "A" selects this list; DevolucaoHistoricoFragment sends "H" with the other parameters
        // unchanged.
        params.put("acompOuHist", "A");
        params.put("solicitacaoID", String.valueOf(0));
        params.put("tipoSolicitacao", String.valueOf(2));

        hideErrorView();
        progressBar.setVisibility(View.VISIBLE);
        // Clears old rows so they are not shown during loading or beside an error view.
        recyclerView.setAdapter(null);

        VolleyController.getInstance(activity).makeRequest(
                Request.Method.GET, url, params, acompanharVolleyCallback, TAG, REQUEST_TAG_DEVOLUCAO_ACOMPANHAR_LISTAR);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_OK from a screen started with code 1000 reloads; a cancelled return leaves
        // the list as it is.
        if (requestCode == 1000 && resultCode == Activity.RESULT_OK) {
            listarAcompanhar();
        }
    }

    @Override
    protected void onPause_onDestroy() {
        // Uses the same TAG and request tag pair as the makeRequest call in listarAcompanhar.
        VolleyController.getInstance(activity).cancelRequest(TAG, REQUEST_TAG_DEVOLUCAO_ACOMPANHAR_LISTAR);
    }
}

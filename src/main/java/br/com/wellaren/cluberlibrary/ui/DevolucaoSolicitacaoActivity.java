/*
 * Loads the logged-in client's latest requests from the web service and shows them in a list.
 * Tapping a row returns that request to the caller, while its button opens a detail screen.
 * listarHistorico sends a Volley GET tagged with TAG plus a request name, and
 * historicoVolleyCallback turns the JSON array into SolicitacaoCliente objects for
 * SolicitacaoAdapter. It shows an empty view or a retryable error view instead when there is
 * nothing to list or the call fails. The same tag pair is used to cancel the request when the
 * screen pauses or is destroyed, and the list is reloaded after the detail screen reports a
 * change.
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

import br.com.wellaren.cluberlibrary.AppConfig;
import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.adapter.SolicitacaoAdapter;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoCliente;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

public class DevolucaoSolicitacaoActivity extends BaseActivity {
    private static final String TAG = DevolucaoSolicitacaoActivity.class.getSimpleName();

    private Activity activity;
    private SharedPreferences sharedPreferences;

    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private SolicitacaoAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_solicitacao_devolucao);
        setDisplayHomeAsUpEnabled(true, true);
        setupErrorView(R.id.error_view, R.id.view_data);

        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        progressBar = findViewById(R.id.devolucao_solicitacao_progress);

        // RecyclerView
        recyclerView = findViewById(R.id.devolucao_solicitacao_recyclerView);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(activity);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(mLayoutManager);
        // The rows are assumed not to change the RecyclerView's own size, which lets the layout
        // skip re-measuring it.
        recyclerView.setHasFixedSize(true);

        listarHistorico();
    }

    /**
     * Can run more than once: at creation, on retry, and after a detail screen returns OK. Each
     * run resets the error view and list before requesting.
     */
    private void listarHistorico() {
        String url = AppConfig.Defaults.getServerUrlWebservices() + "Cliente/UltimasSolicitacoes";
        // A missing user id falls back to 0, which is still sent as the clienteID query value.
        long clienteId = sharedPreferences.getLong("USUARIO_ID", 0);
        url += "?clienteID=" + clienteId;
        HashMap<String, String> params = new HashMap<>();

        hideErrorView();
        progressBar.setVisibility(View.VISIBLE);
        // Removes the previous adapter so old rows are not shown while the new request is in
        // flight.
        recyclerView.setAdapter(null);
        // The request name must match the one in onPause_onDestroy for cancellation to find this
        // request.
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, historicoVolleyCallback, TAG, "SOLICITACAO_ULTIMAS_LISTAR");
    }

    private static final int ACOMPANHAR_REQUEST_CODE = 1001;
    private RecyclerViewListenerHack.OnClickListener listClickListener = new RecyclerViewListenerHack.OnClickListener<SolicitacaoCliente>() {
        @Override
        public void onClickListener(View view, int position, SolicitacaoCliente classe) {
            // Only the item's button opens the detail screen for a result. A tap anywhere else
            // returns the chosen request and closes this screen.
            if (view.getId() == R.id.item_solicitacao_btn) {
                Intent intent = new Intent(activity, SolicitacaoDetalheActivity.class);
                intent.putExtra(SolicitacaoCliente.EXTRA_KEY, classe);
                startActivityForResult(intent, ACOMPANHAR_REQUEST_CODE);
            } else {
                Intent data = new Intent();
                data.putExtra(SolicitacaoCliente.EXTRA_KEY, classe);
                setResult(RESULT_OK, data);
                finish();
            }
        }
    };

    private VolleyCallback historicoVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            progressBar.setVisibility(View.GONE);

            // The date pattern must match the service's timestamp format, or Gson cannot parse the
            // date fields.
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
            // Throws JSONException if the response lacks the "SolicitacaoCliente" array. The
            // callback declares that exception instead of catching it.
            JSONArray array = response.getJSONArray("SolicitacaoCliente");
            Type objectsListType = new TypeToken<ArrayList<SolicitacaoCliente>>() {}.getType();
            List<SolicitacaoCliente> objects = gson.fromJson(array.toString(), objectsListType);
            if (activity != null && objects != null) {
                // An empty array shows the empty message in place of the list instead of an empty
                // adapter.
                if (objects.isEmpty()) {
                    showEmptyView(getString(R.string.msg_devolucao_solicitacao_listar_vazio));
                } else {
                    adapter = new SolicitacaoAdapter(activity, objects, listClickListener, null);
                    recyclerView.setAdapter(adapter);
                }
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "acompanharVolleyCallback: onError: " + errorMessage);
            progressBar.setVisibility(View.GONE);
            // The retry listener repeats the same request through listarHistorico.
            showErrorView(errorMessage, getString(R.string.msg_historico_listar_erro_default), new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    listarHistorico();
                }
            });
        }
    };

    @Override
    protected void onPause_onDestroy() {
        // Drops any pending list request so its callback does not run against a paused or
        // destroyed screen.
        VolleyController.getInstance(activity).cancelRequest(TAG, "SOLICITACAO_ULTIMAS_LISTAR");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ACOMPANHAR_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // Passes RESULT_OK, without data, on to this screen's caller so it learns
                // something changed, then refreshes the list to show the new state.
                setResult(RESULT_OK);
                listarHistorico();
            }
        }
    }

}

/*
 * Lists the service items available at a destination's coordinates and, when the user taps one,
 * asks the server to compute that item's sale values and returns the result to the caller.
 * onCreate reads the Destino from the intent, sets up a vertical list and starts listarServicos.
 * servicosVolleyCallback fills the adapter, shows an empty message or shows an error view with
 * retry. A tap passes only the item ID to calcularValores, and calcularValoresVolleyCallback
 * finishes with RESULT_OK. Both requests are named so that onPause_onDestroy can cancel them.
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
import br.com.wellaren.cluberlibrary.adapter.VendaServicoAdapter;
import br.com.wellaren.cluberlibrary.classe.CalculoServicoItem;
import br.com.wellaren.cluberlibrary.classe.Destino;
import br.com.wellaren.cluberlibrary.generic.RecyclerViewListenerHack;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

public class VendaServicoActivity extends BaseActivity {

    /**
     * Used as the log tag and also as the group tag for both Volley requests, so the cancel call
     * below matches them.
     */
    private static final String TAG = "VendaServicoActivity";

    /**
     * Result extra that carries the raw JSON text of the computed item, next to the deserialized
     * object stored under CalculoServicoItem.EXTRA_KEY.
     */
    public static final String EXTRA_JSON_CALCULO_SERVICO_ITEM = "EXTRA_JSON_CALCULO_SERVICO_ITEM";

    private Activity activity;
    private SharedPreferences sharedPreferences;
    /**
     * The launching intent must supply this; both request builders read its lat/lon without a null
     * check, so a missing extra throws NullPointerException.
     */
    private Destino objDestino;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;

    private VendaServicoAdapter adapter;
    /**
     * Only the tapped item's ID is forwarded, and the sale values come from a new server request
     * rather than from the listed item.
     */
    private RecyclerViewListenerHack.OnClickListener listClickListener = new RecyclerViewListenerHack.OnClickListener<CalculoServicoItem>() {
        @Override
        public void onClickListener(View view, int position, CalculoServicoItem item) {
            calcularValores(item.getServicoItemID());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_venda_servico);

        setDisplayHomeAsUpEnabled(true, true);
        setupErrorView(R.id.error_view, R.id.view_data);

        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        objDestino = (Destino) getIntent().getSerializableExtra(Destino.EXTRA_KEY);

        progressBar = (ProgressBar) findViewById(R.id.venda_servico_progress);

        recyclerView = (RecyclerView) findViewById(R.id.venda_servico_recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        // Carregar dados do recyclerview.
        listarServicos();
    }

    @Override
    protected void onPause_onDestroy() {
        // Passes both request names used in this class, so either request that is still in flight
        // is cancelled when the screen pauses or is destroyed.
        VolleyController.getInstance(activity).cancelRequest(TAG, "SERVICO_LISTAR", "SERVICO_ITEM_LISTAR");
    }

    /**
     * Hides any error, shows the spinner and detaches the old adapter, so a retry starts from an
     * empty list before the GET goes out with the destination coordinates.
     */
    private void listarServicos() {
        String endpoint = "ServicoItem/ServicoVenda";
        String url = AppConfig.Defaults.getServerUrlWebservices() + endpoint;

        Map<String, String> values = new HashMap<>();
        values.put("latitude", objDestino.getLat());
        values.put("longitude", objDestino.getLon());

        hideErrorView();
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setAdapter(null);

        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, values, servicosVolleyCallback, TAG, "SERVICO_LISTAR");
    }

    private VolleyCallback servicosVolleyCallback =  new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            progressBar.setVisibility(View.GONE);

            Type listType = new TypeToken<ArrayList<CalculoServicoItem>>(){}.getType();
            // getString returns the array's JSON text for Gson to parse. The TypeToken is needed
            // because List's element type is erased at runtime.
            List<CalculoServicoItem> items = new Gson().fromJson(result.getString("ServicoItem"), listType);
            // If the field holds JSON null, Gson returns null, and then the spinner is hidden with
            // neither the list nor an empty message shown.
            if (activity != null && items != null) {
                // Define o adapter.
                if (!items.isEmpty()) {
                    adapter = new VendaServicoAdapter(activity, items, listClickListener, null);
                    recyclerView.setAdapter(adapter);
                }
                else {
                    // An empty array shows the empty message instead of an empty list.
                    showEmptyView(getString(R.string.msg_venda_servico_listar_vazio));
                }
            }
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "servicosVolleyCallback: onError: " + error);

            progressBar.setVisibility(View.GONE);
            // Retry calls listarServicos again, which hides this error view before it reloads.
            showErrorView(error, getString(R.string.msg_venda_servico_listar_erro_default), new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    listarServicos();
                }
            });
        }
    };

    private void calcularValores(long servicoItemId) {
        // A modal progress dialog is shown until one of the two callbacks dismisses it.
        showProgressDialog(activity, "", getString(R.string.msg_venda_servico_calcular_processando), true);

        // Falls back to 0 when no user ID is stored, so the request then sends clienteID=0.
        long usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);

        String endpoint = "ServicoItem/CalcularValoresVenda";
        String url = AppConfig.Defaults.getServerUrlWebservices() + endpoint;

        Map<String, String> values = new HashMap<>();
        values.put("clienteID", String.valueOf(usuarioId));
        values.put("servicoItemID", String.valueOf(servicoItemId));
        values.put("latitude", objDestino.getLat());
        values.put("longitude", objDestino.getLon());

        // Named "SERVICO_ITEM_LISTAR" to match the cancel call in onPause_onDestroy.
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, values, calcularValoresVolleyCallback, TAG, "SERVICO_ITEM_LISTAR");
    }

    private VolleyCallback calcularValoresVolleyCallback =  new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            dismissProgressDialog();

            // Only the first element of the array is used. An empty array makes getJSONObject(0)
            // throw JSONException out of onSuccess.
            JSONObject jsonObject = result.getJSONArray("CalculoServicoItem").getJSONObject(0);

            CalculoServicoItem calculoServicoItem = new Gson().fromJson(jsonObject.toString(), CalculoServicoItem.class);

            // The result carries the same element twice, once as the parsed object and once as
            // JSON text.
            Intent intent = new Intent();
            intent.putExtra(CalculoServicoItem.EXTRA_KEY, calculoServicoItem);
            intent.putExtra(EXTRA_JSON_CALCULO_SERVICO_ITEM, jsonObject.toString());
            setResult(RESULT_OK, intent);
            finish();
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "calcularValoresVolleyCallback: onError: " + error);

            dismissProgressDialog();
            // On error the list stays open, so the user can tap the item again.
            showErrorToast(activity, error, getString(R.string.msg_venda_servico_calcular_erro_default));
        }
    };
}

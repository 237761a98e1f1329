/*
 * Lists the Pix charges of the user stored under "USUARIO_ID" in shared preferences, and opens
 * PixActivity for a tapped entry. listarPix is the single load path. It runs from onCreate, from
 * the error view's retry, and from onActivityResult when PixActivity returns RESULT_OK. Each run
 * clears the list and error view, shows the progress bar and sends a GET tagged "PIX_LISTAR". The
 * callback then builds a new adapter, shows an empty message or shows a retryable error view.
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
import br.com.wellaren.cluberlibrary.adapter.PixAdapter;
import br.com.wellaren.cluberlibrary.classe.Pix;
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

public class PixHistoricoActivity extends BaseActivity {

    private static final String TAG = PixHistoricoActivity.class.getSimpleName();

    /**
     * Ties the PixActivity launch to onActivityResult, which reloads the list only for this code.
     */
    private static final int REQUEST_REFRESH = 1001;

    private Activity activity;
    private SharedPreferences sharedPreferences;

    private long usuarioId;

    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private PixAdapter adapter;

    private RecyclerViewListenerHack.OnClickListener listClickListener = new RecyclerViewListenerHack.OnClickListener<Pix>() {
        @Override
        public void onClickListener(View view, int position, Pix data) {
            // EXTRA_REFRESH makes PixActivity query a still-valid Pix at once; it returns
            // RESULT_OK when the Pix turns out paid or invalid, which triggers a reload here.
            startActivityForResult(new Intent(activity, PixActivity.class)
                    .putExtra(Pix.EXTRA_KEY, data)
                    .putExtra(PixActivity.EXTRA_REFRESH, true), REQUEST_REFRESH
            );
        }
    };

    private VolleyCallback pixVolleyCallback = new VolleyCallback() {

        @Override
        public void onSuccess(JSONObject jsonObject) throws JSONException {
            // Hidden before the null checks below, so the spinner also disappears when decoding
            // yields no list.
            progressBar.setVisibility(View.GONE);

            List<Pix> pixLista = Pix.decodeJsonList(jsonObject.getString("Pix"));
            // A null list leaves the screen blank, with neither rows nor the empty message.
            if (activity == null || pixLista == null) return;

            if (!pixLista.isEmpty()) {
                // A new adapter is built on every load, not updated in place, matching the null
                // adapter set at the start of listarPix.
                adapter = new PixAdapter(
                        activity,
                        pixLista,
                        listClickListener,
                        null
                );
                recyclerView.setAdapter(adapter);
            } else {
                showEmptyView(getString(R.string.msg_pix_historico_listar_vazio));
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "pixVolleyCallback: onError: " + errorMessage);

            progressBar.setVisibility(View.GONE);
            showErrorView(
                    errorMessage,
                    getString(R.string.msg_pix_historico_listar_erro_default),
                    new ErrorView.RetryListener() {
                        @Override
                        public void onRetry() {
                            // listarPix hides the error view again before retrying.
                            listarPix();
                        }
                    });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pix_historico);
        setDisplayHomeAsUpEnabled(true, true);
        setupErrorView(R.id.error_view, R.id.view_data);

        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        progressBar = (ProgressBar) findViewById(R.id.pix_historico_progress);
        recyclerView = (RecyclerView) findViewById(R.id.pix_historico_recyclerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(RecyclerViewListenerHack.createDivider(activity, LinearLayoutManager.VERTICAL, 16, 16));

        // Defaults to 0 when nothing is stored, and the request is still sent with usuarioID=0.
        usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);

        listarPix();
    }

    private void listarPix() {
        String url = AppConfig.Defaults.getServerUrlWebservices() + "Pix";

        Map<String, String> params = new HashMap<String, String>();
        params.put("tipoEntidadeID", String.valueOf(1));
        params.put("usuarioID", String.valueOf(usuarioId));

        hideErrorView();
        progressBar.setVisibility(View.VISIBLE);
        // Clears the previous rows so they don't stay visible behind the progress bar while
        // reloading.
        recyclerView.setAdapter(null);
        VolleyController.getInstance(activity).makeRequest(
                Request.Method.GET, url, params, pixVolleyCallback, TAG, "PIX_LISTAR"
        );
    }

    @Override
    protected void onPause_onDestroy() {
        // Cancels only the list request, the one request this screen issues.
        VolleyController.getInstance(activity).cancelRequest(TAG, "PIX_LISTAR");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_REFRESH:
                // Any other result, such as leaving PixActivity with back before any status
                // change, keeps the current list.
                if (resultCode == RESULT_OK) {
                    listarPix();
                }
                break;
        }
    }
}

/*
 * Shows the balance history of the user whose ID is stored under USUARIO_ID, for a date range, as
 * a paged list fetched with GET requests to the SaldoClienteHistorico web service through
 * VolleyController. onCreate binds the views and both date fields, and carregarTela starts the
 * first load on a fresh start. Changing a date, reaching the end of the list, retrying after an
 * error and restoring state all go through listarSaldoHistorico. Pages use a cursor: ultimoId is 0
 * for a first page and otherwise holds the ID of the last loaded row. The callback then either
 * builds a new adapter or appends to the current one, sharing mTasking, mAllItemsLoaded, ultimoId
 * and adapter with the listeners.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.AppConfig;
import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.adapter.SaldoHistoricoAdapter;
import br.com.wellaren.cluberlibrary.classe.SaldoHistorico;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;
import br.com.wellaren.cluberlibrary.view.DateEditText;

import com.android.volley.Request;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

public class SaldoHistoricoActivity extends BaseActivity {
    
    /**
     * Also used with SALDO_HISTORICO as the pair under which requests are made and cancelled in
     * VolleyController.
     */
    private static final String TAG = SaldoHistoricoActivity.class.getSimpleName();

    /**
     * Page size, sent as qtdRetorno on every request.
     */
    private static final int LIMIT_ITENS = 50;

    /**
     * Read once in onCreate; falls back to 0 when no USUARIO_ID is stored and is then sent as
     * clienteID unchanged.
     */
    private long usuarioId;
    private Activity activity;
    private SharedPreferences sharedPreferences;

    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private SaldoHistoricoAdapter adapter;
    private DateEditText editFiltroDataInicio;
    private DateEditText editFiltroDataFim;
    private TextView labelItemValor;
    private TextView labelItemSaldo;

    /**
     * True from the start of a request until its callback runs; blocks further scroll-triggered
     * pages meanwhile.
     */
    private boolean mTasking = false;
    /**
     * Set by the callback only when a page comes back empty, so a page shorter than LIMIT_ITENS
     * still lets one more request go out; cleared whenever a first page is requested.
     */
    private boolean mAllItemsLoaded = false;
    /**
     * Paging cursor sent as ultimoID: 0 asks for the first page and rebuilds the list, any other
     * value is the ID of the last row shown and the result is appended.
     */
    private long ultimoId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_saldo_historico);
        setupErrorView(R.id.error_view, R.id.view_data);

        activity = this;

        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        progressBar = (ProgressBar) findViewById(R.id.saldo_historico_progress);
        recyclerView = (RecyclerView) findViewById(R.id.saldo_historico_recyclerView);
        labelItemValor = (TextView) findViewById(R.id.saldo_historico_text_valor_label);
        labelItemSaldo = (TextView) findViewById(R.id.saldo_historico_text_saldo_label);

        editFiltroDataInicio = (DateEditText) findViewById(R.id.saldo_historico_edit_filtro_data_inicio);
        editFiltroDataFim = (DateEditText) findViewById(R.id.saldo_historico_edit_filtro_data_fim);
        editFiltroDataInicio.setOnDateSelectedListener(editFiltroDateSelectedListener);
        editFiltroDataFim.setOnDateSelectedListener(editFiltroDateSelectedListener);

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addOnScrollListener(scrollListener);

        usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);

        // Runs after usuarioId is read, because the first load sends it.
        carregarTela(savedInstanceState);
    }

    /**
     * Either date changing restarts from the first page; the date passed in is not used, since the
     * range is read back from both fields' text.
     */
    private DateEditText.OnDateSelectedListener editFiltroDateSelectedListener =
            new DateEditText.OnDateSelectedListener() {
                @Override
                public void onDateSelectedListener(View v, Date date) {
                    ultimoId = 0;
                    listarSaldoHistorico();
                }
            };

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if (adapter != null) {
                // The cast holds because onCreate installs a LinearLayoutManager.
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                List<SaldoHistorico> list = adapter.getList();
                // Loads the next page when the last item is fully visible: with 50 rows loaded and
                // position 49 completely in view, 49 + 1 == 50, so ultimoId becomes the ID of row
                // 49 and the following page is requested.
                if (list != null && list.size() == layoutManager.findLastCompletelyVisibleItemPosition() + 1
                        && !mTasking && !mAllItemsLoaded) {
                    ultimoId = list.get(list.size() - 1).getSaldoHistoricoID();
                    listarSaldoHistorico();
                }
            }
        }
    };

    private void carregarTela(Bundle savedInstanceState) {

        // Both column headers embed the currency symbol from R.string.moeda.
        labelItemValor.setText(getString(R.string.saldo_historico_item_valor, getString(R.string.moeda)));
        labelItemSaldo.setText(getString(R.string.saldo_historico_item_saldo, getString(R.string.moeda)));

        mTasking = false;

        // Only on a fresh start; after recreation onRestoreInstanceState does the load instead.
        // The default range is the last seven days up to today, e.g. opened on the 10th it runs
        // from the 3rd to the 10th.
        if (savedInstanceState == null) {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_MONTH, -7);
            editFiltroDataInicio.setText(AppUtil.formatDate(calendar.getTime()));
            editFiltroDataFim.setText(AppUtil.formatDate(new Date()));
            listarSaldoHistorico();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // ultimoId is 0 in the recreated instance, so this is a first-page load using whatever
        // text the date fields hold.
        listarSaldoHistorico();
    }

    @Override
    protected void onPause_onDestroy() {

        // Cancels any pending page so no response for it is delivered once the activity pauses or
        // is destroyed.
        VolleyController.getInstance(activity).cancelRequest(TAG, "SALDO_HISTORICO");
    }

    private void listarSaldoHistorico() {
        // A single request at a time; scroll events fire often and would otherwise queue duplicate
        // pages. A first page (a new filter) still goes ahead and replaces the one in flight.
        if (mTasking && ultimoId != 0) {
            return;
        }
        mTasking = true;

        // Cancelling before each request leaves only the newest one able to deliver, so a response
        // for an older range cannot be appended to or replace the new list.
        VolleyController.getInstance(activity).cancelRequest(TAG, "SALDO_HISTORICO");

        hideErrorView();

        // A first page clears the list and the end flag and checks the range; an invalid range
        // stops here with the empty view shown and mTasking released, so a later date change can
        // try again. Only first pages show the progress bar.
        if (ultimoId == 0) {
            mAllItemsLoaded = false;
            adapter = null;
            recyclerView.setAdapter(null);
            if (!validar()) {
                mTasking = false;
                return;
            }
            progressBar.setVisibility(View.VISIBLE);
        }

        // The fields hold display-format dates; they are parsed and reformatted into the web
        // service's format.
        String dataInicio = AppUtil.formatDateWeb(AppUtil.parseDate(editFiltroDataInicio.getText().toString()));
        String dataFim = AppUtil.formatDateWeb(AppUtil.parseDate(editFiltroDataFim.getText().toString()));

        String requestUrl = AppConfig.Defaults.getServerUrlWebservices() + "SaldoClienteHistorico";
        Map<String, String> params = new HashMap<>();
        params.put("clienteID", String.valueOf(usuarioId));
        params.put("dataInicio", dataInicio);
        params.put("dataFim", dataFim);
        params.put("qtdRetorno", String.valueOf(LIMIT_ITENS));
        params.put("ultimoID", String.valueOf(ultimoId));

        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, requestUrl, params, saldoHistoricoVolleyCallback,
                TAG, "SALDO_HISTORICO");
    }

    /**
     * Returns false and shows the empty view with the period message when either field fails to
     * parse or the start is after the end; equal dates pass.
     */
    private boolean validar() {

        String erroMessage = null;
        boolean valido = true;

        Date dataInicio = AppUtil.parseDate(editFiltroDataInicio.getText().toString());
        Date dataFim = AppUtil.parseDate(editFiltroDataFim.getText().toString());

        if (dataInicio == null || dataFim == null || dataInicio.after(dataFim)) {
            valido = false;
            erroMessage = getString(R.string.msg_saldo_historico_periodo_invalido);
        }

        if (!TextUtils.isEmpty(erroMessage)) {
            showEmptyView(erroMessage);
        }

        return valido;
    }


    //region SaldoHistorico VolleyCallback

    //--------------------------------------------------- SaldoHistorico VolleyCalback

    private VolleyCallback saldoHistoricoVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            // Runs before decoding so the spinner and busy flag are reset even when the page is
            // then ignored.
            progressBar.setVisibility(View.GONE);
            mTasking = false;

            List<SaldoHistorico> lista = SaldoHistorico.decodeJsonList(result.getString("SaldoHistorico"));
            if (activity == null || lista == null) {
                return;
            }

            mAllItemsLoaded = lista.size() == 0;

            // A null adapter means a first page was requested (listarSaldoHistorico cleared it),
            // so this page replaces the list, and an empty first page shows the empty message.
            if (adapter == null || adapter.getList() == null) {
                adapter = new SaldoHistoricoAdapter(activity, lista);
                recyclerView.setAdapter(adapter);

                if (lista.isEmpty()) {
                    showEmptyView(getString(R.string.msg_saldo_historico_listar_vazio));
                }

            } else if (!lista.isEmpty()) {
                // Later pages append; an empty later page only stops further paging through
                // mAllItemsLoaded.
                adapter.addAll(lista);
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage) {

            LogUtil.d(TAG, "saldoHistoricoVolleyCallback: onError: " + errorMessage);

            progressBar.setVisibility(View.GONE);
            mTasking = false;

            // Retry keeps the current ultimoId, so a failed later page retries that same page and
            // a failed first page starts over.
            showErrorView(errorMessage, getString(R.string.msg_saldo_historico_listar_erro_default), new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    listarSaldoHistorico();
                }
            });
        }
    };

    //--------------------------------------------------- SaldoHistorico VolleyCalback

    //endregion SaldoHistorico VolleyCallback


}

/*
 * Lists the logged-in user's referral history for a chosen date period, loading it in pages of up
 * to LIMIT_ITENS entries. Each page asks the server for items after ultimoId, the ID of the last
 * item already loaded. The value 0 means start from the first page. Changing either date resets
 * ultimoId to 0 and reloads. Scrolling to the last fully visible row sets ultimoId and requests
 * the next page. mTasking, mAllItemsLoaded and ultimoId are shared by the loader, the scroll
 * listener and the response callback, and together they keep one page request at a time and stop
 * paging once the server returns nothing.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;

import br.com.wellaren.cluberlibrary.AppConfig;
import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.adapter.IndicacaoHistoricoAdapter;
import br.com.wellaren.cluberlibrary.classe.IndicacaoHistorico;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;
import br.com.wellaren.cluberlibrary.view.DateEditText;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

public class IndicacaoHistoricoActivity extends BaseActivity {
    private static final String TAG = IndicacaoHistoricoActivity.class.getSimpleName();

    /**
     * Page size, sent as qtdRetorno.
     */
    private static final int LIMIT_ITENS = 50;
    /**
     * True from sending a request until its callback runs. While it is set, the scroll listener
     * asks for no further page.
     */
    private boolean mTasking = false;
    /**
     * Set only by an empty response; a short page does not set it. For example, 60 items load as
     * 50, then 10 (still false), then 0 (true). Reset when a first page starts.
     */
    private boolean mAllItemsLoaded = false;
    /**
     * Paging cursor sent as ultimoID: 0 for the first page, otherwise the ID of the last item in
     * the adapter.
     */
    private long ultimoId = 0;

    private Activity activity;
    private SharedPreferences sharedPreferences;

    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private IndicacaoHistoricoAdapter adapter;
    private DateEditText editFiltroDataInicio;
    private DateEditText editFiltroDataFim;

    private long usuarioId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_indicacao_historico);
        setDisplayHomeAsUpEnabled(true, true);

        setupErrorView(R.id.error_view, R.id.view_data);

        this.activity = this;
        this.sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());

        this.progressBar = findViewById(R.id.indicacao_historico_progress);
        this.recyclerView = findViewById(R.id.indicacao_historico_recyclerView);

        LinearLayoutManager llm = new LinearLayoutManager(activity);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        this.recyclerView.setLayoutManager(llm);
        this.recyclerView.setHasFixedSize(true);
        // Scroll events drive the loading of later pages.
        this.recyclerView.addOnScrollListener(scrollListener);

        this.editFiltroDataInicio = findViewById(R.id.indicacao_historico_edit_filtro_data_inicio);
        this.editFiltroDataFim = findViewById(R.id.indicacao_historico_edit_filtro_data_fim);

        // Both date fields share one listener, so a change to either one restarts the list from
        // the first page.
        editFiltroDataInicio.setOnDateSelectedListener(editFiltroDateSelectedListener);
        editFiltroDataFim.setOnDateSelectedListener(editFiltroDateSelectedListener);

        // Read once here; 0 when no id is stored.
        this.usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);

        carregarTela(savedInstanceState);
    }

    private void carregarTela(Bundle savedInstanceState) {
        mTasking = false;

        // Preencher o período padrão e listar dados
        if (savedInstanceState == null) {
            Calendar c = Calendar.getInstance();
            // Default period runs from seven days before now through today.
            c.add(Calendar.DAY_OF_MONTH, -7);

            editFiltroDataInicio.setText(AppUtil.formatDate(c.getTime()));
            editFiltroDataFim.setText(AppUtil.formatDate(new Date()));

            listarIndicacaoHistorico();
        }
    }

    private void listarIndicacaoHistorico() {
        // Ignored while a request is in flight, so fast scrolling cannot send the same page twice; a
        // first page (a new filter) still goes ahead and replaces the one in flight.
        if (!mTasking || ultimoId == 0) {
            mTasking = true;
            // Cancelar carregamentos anteriores
            VolleyController.getInstance(activity).cancelRequest(TAG, "INDICACAO_HISTORICO");

            hideErrorView();

            // A first page resets paging and removes the adapter. Only the first page shows the
            // progress bar; later pages load without it.
            if (ultimoId == 0) {
                mAllItemsLoaded = false;
                adapter = null;
                recyclerView.setAdapter(null);

                // Validar a pesquisa por período
                boolean validado = validar();
                // An invalid period sends no request. mTasking is cleared so the next date change
                // can load, and the list stays empty with validar's message shown.
                if (!validado) {
                    mTasking = false;
                    return;
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            Date dataInicio = AppUtil.parseDate(editFiltroDataInicio.getText().toString());
            String dataInicioWeb = AppUtil.formatDateWeb(dataInicio);
            Date dataFim = AppUtil.parseDate(editFiltroDataFim.getText().toString());
            String dataFimWeb = AppUtil.formatDateWeb(dataFim);

            String urlRequest = AppConfig.Defaults.getServerUrlWebservices() + "IndicacaoHistorico";
            Map<String, String> params = new HashMap<>();
            params.put("tipoEntidadeID", String.valueOf(1));
            params.put("usuarioID", String.valueOf(usuarioId));
            params.put("dataInicio", dataInicioWeb);
            params.put("dataFim", dataFimWeb);
            params.put("qtdRetorno", String.valueOf(LIMIT_ITENS));
            // Zero on a first page, or the cursor set by the scroll listener.
            params.put("ultimoID", String.valueOf(ultimoId));
            VolleyController.getInstance(activity).makeRequest(Request.Method.GET, urlRequest, params, indicacaoHistoricoVolleyCallback, TAG, "INDICACAO_HISTORICO");
        }
    }

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // The adapter is null until the first page answers and after each reset, so no paging
            // can start then.
            if (adapter != null) {
                LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();

                List<IndicacaoHistorico> list = adapter.getList();
                if (list != null) {
                    int lastItemCount = list.size();
                    int lastVisibleItem = llm.findLastCompletelyVisibleItemPosition();

                    // Fires when the last loaded row is fully visible. For example, with 50 items
                    // loaded and position 49 visible, 50 == 49 + 1.
                    if (lastItemCount == lastVisibleItem + 1) {
                        if (!mTasking) {
                            if (!mAllItemsLoaded) {
                                // The last item's ID becomes the cursor, so the server returns the
                                // entries after it.
                                IndicacaoHistorico item = list.get(lastItemCount - 1);
                                ultimoId = item.getIndicacaoHistoricoID();
                                listarIndicacaoHistorico();
                            }
                        }
                    }
                }
            }
        }
    };

    private DateEditText.OnDateSelectedListener editFiltroDateSelectedListener = new DateEditText.OnDateSelectedListener() {
        @Override
        public void onDateSelectedListener(View view, Date date) {
            // Limpar a lista e carregar a partir do primeiro item
            ultimoId = 0;
            listarIndicacaoHistorico();
        }
    };

    private VolleyCallback indicacaoHistoricoVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject jsonObject) throws JSONException {
            progressBar.setVisibility(View.GONE);
            // Cleared before parsing, so the scroll listener can ask for the next page even if
            // this response fails to decode.
            mTasking = false;
            List<IndicacaoHistorico> list = IndicacaoHistorico.decodeJsonList(jsonObject.getString("IndicacaoHistorico"));

            if (activity != null && list != null) {
                // Only an empty page ends paging, which costs one extra request when the last page
                // is short.
                mAllItemsLoaded = list.size() == 0;

                // An existing adapter means this was a later page, so its items are appended.
                // Otherwise it is a first page and gets a new adapter.
                if (adapter != null && adapter.getList() != null) {
                    if (!list.isEmpty()) {
                        adapter.addAll(list);
                    }
                } else {
                    adapter = new IndicacaoHistoricoAdapter(activity, list);
                    recyclerView.setAdapter(adapter);

                    // The empty message appears only for an empty first page; an empty later page
                    // just stops paging.
                    if (list.isEmpty()) {
                        showEmptyView(getString(R.string.msg_indicacao_historico_listar_vazio));
                    }
                }
            }
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "indicacaoHistoricoVolleyCallback: onError: " + errorMessage);
            progressBar.setVisibility(View.GONE);
            // Retry calls listarIndicacaoHistorico with the current ultimoId. A failed later page
            // therefore asks for the same page again, and a failed first page starts over.
            mTasking = false;

            showErrorView(errorMessage, getString(R.string.msg_indicacao_historico_listar_erro_default), new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    listarIndicacaoHistorico();
                }
            });
        }
    };

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A recreated activity is a new instance with ultimoId 0, so this loads the first page
        // with the restored dates.
        listarIndicacaoHistorico();
    }

    /**
     * Valid when both fields parse to a date and the start is not after the end. Start equal to
     * end passes; a start one day after the end fails. On failure it shows the period error
     * through showEmptyView.
     */
    private boolean validar() {
        boolean validado = false;
        String erro = null;

        // Validar o período da pesquisa
        Date dataInicio = AppUtil.parseDate(editFiltroDataInicio.getText().toString());
        Date dataFim = AppUtil.parseDate(editFiltroDataFim.getText().toString());
        if (dataInicio != null && dataFim != null && !dataInicio.after(dataFim)) {
            validado = true;
        } else {
            erro = getString(R.string.msg_indicacao_historico_periodo_invalido);
        }

        // erro is set only in the invalid branch, so the message appears exactly when validar
        // returns false.
        if (!TextUtils.isEmpty(erro)) {
            showEmptyView(erro);
        }

        return validado;
    }

    @Override
    protected void onPause_onDestroy() {
        // Uses the same tag and key as the requests in listarIndicacaoHistorico.
        VolleyController.getInstance(activity).cancelRequest(TAG, "INDICACAO_HISTORICO");
    }
}

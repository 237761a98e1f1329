/*
 * Loads one delivery by id from the server, fills the views with it, and lets the user cancel it
 * after a confirmation. The loaded object is kept in a field and written to the instance state, so
 * after recreation it is shown again without a new request; otherwise onCreate asks the server for
 * it. A load failure shows a retryable error view, while a cancel failure only shows a toast and
 * leaves the screen as it was. Both requests share TAG with different names, so onPause_onDestroy
 * can drop them together.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.wellaren.cluberlibrary.AppConfig;
import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.adapter.EntregaDestinoDetalheAdapter;
import br.com.wellaren.cluberlibrary.classe.Solicitacao;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoClienteEntrega;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.LogUtil;

import com.android.volley.Request;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tr.xip.errorview.ErrorView;

/**
 * Shows one delivery: number, status, date, service, value, payment, origin and destinations.
 * A delivery not yet under way nor finished can be cancelled.<br>
 * Extras: EXTRA_SOLICITACAO_ID (long).<br>
 * Result: RESULT_OK once cancelled.
 */
public class EntregaSolicitacaoDetalheActivity extends BaseActivity {

    private static final String TAG = EntregaSolicitacaoDetalheActivity.class.getSimpleName();

    private Activity activity;
    /**
     * Falls back to 0 when the extra is missing, and is sent to the server as it is in both
     * requests.
     */
    private long solicitacaoId;
    /**
     * Stays null until the first successful load. It is saved in onSaveInstanceState and read back
     * in onCreate.
     */
    private SolicitacaoClienteEntrega objSolicitacaoClienteEntrega;

    private TextView textNumeroPedido;
    private TextView textStatus;
    private TextView textDataHora;
    private TextView textServico;
    private TextView textValor;
    private TextView textFormaPagamento;
    private TextView textOrigem;
    private RecyclerView recyclerViewDestinos;
    private Button btnCancelar;

    /**
     * Cancelling always goes through a confirmation dialog, and its negative button does nothing.
     */
    private View.OnClickListener btnCancelarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.msg_dialog_entrega_cancelar)
                    .setPositiveButton(R.string.dialog_confirmar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelar();
                        }
                    })
                    .setNegativeButton(R.string.dialog_cancelar, null)
                    .show();
        }
    };

    /**
     * Decodes the "SolicitacaoClienteEntrega" string of the answer, then fills every view from it.
     */
    private VolleyCallback solicitacaoVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject jsonObject) throws JSONException {
            dismissProgressDialog();
            objSolicitacaoClienteEntrega = SolicitacaoClienteEntrega.decodeJson(jsonObject.getString("SolicitacaoClienteEntrega"));
            exibirDados();
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "solicitacaoVolleyCallback: onError: " + errorMessage);
            dismissProgressDialog();
            // Retry repeats the same query, and consultarSolicitacao hides this error view before
            // it starts.
            showErrorView(errorMessage, getString(R.string.msg_entrega_detalhe_erro_default), new ErrorView.RetryListener() {
                @Override
                public void onRetry() {
                    consultarSolicitacao();
                }
            });
        }
    };

    /**
     * Toasts the success and returns RESULT_OK, so the caller learns that the delivery was
     * cancelled.
     */
    private VolleyCallback cancelarVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject jsonObject) throws JSONException {
            dismissProgressDialog();
            Toast.makeText(activity, R.string.msg_entrega_detalhe_cancelar_ok, Toast.LENGTH_LONG).show();
            setResult(RESULT_OK);
            finish();
        }

        @Override
        public void onError(ErrorMessage errorMessage) {
            LogUtil.d(TAG, "cancelarVolleyCallback: onError: " + errorMessage);
            dismissProgressDialog();
            // The screen stays open with its data, so the user may try cancelling again.
            showErrorToast(activity, errorMessage, getString(R.string.msg_entrega_detalhe_cancelar_erro_default));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entrega_solicitacao_detalhe);
        setDisplayHomeAsUpEnabled(true, true);
        // Registers the error view and the data view that showErrorView and hideErrorView act on.
        setupErrorView(R.id.error_view, R.id.view_data);

        activity = this;
        solicitacaoId = getIntent().getLongExtra("EXTRA_SOLICITACAO_ID", 0);

        textNumeroPedido = findViewById(R.id.entrega_detalhe_text_numero_pedido);
        textStatus = findViewById(R.id.entrega_detalhe_text_status);
        textDataHora = findViewById(R.id.entrega_detalhe_datahora);
        textServico = findViewById(R.id.entrega_detalhe_text_servico);
        textValor = findViewById(R.id.entrega_detalhe_text_valor);
        textFormaPagamento = findViewById(R.id.entrega_detalhe_text_forma_pagamento);
        textOrigem = findViewById(R.id.entrega_detalhe_text_origem);
        recyclerViewDestinos = findViewById(R.id.entrega_detalhe_recyclerView_destino);
        btnCancelar = findViewById(R.id.entrega_detalhe_btn_cancelar);

        // The listener is set here, but whether the button shows is decided in exibirDados once
        // the delivery is known.
        btnCancelar.setOnClickListener(btnCancelarClickListener);
        recyclerViewDestinos.setLayoutManager(new LinearLayoutManager(activity));
        recyclerViewDestinos.addItemDecoration(new DividerItemDecoration(activity, DividerItemDecoration.VERTICAL));

        // After recreation, the delivery saved in onSaveInstanceState is taken back, which avoids
        // a new request.
        if (savedInstanceState != null) {
            objSolicitacaoClienteEntrega = (SolicitacaoClienteEntrega) savedInstanceState.getSerializable(SolicitacaoClienteEntrega.EXTRA_KEY);
        }

        // The saved state holds null when the screen was recreated before the first load finished,
        // so the query runs again in that case too.
        if (objSolicitacaoClienteEntrega == null) {
            consultarSolicitacao();
        } else {
            exibirDados();
        }
    }

    /**
     * Needs the delivery to be loaded. Each call sets every text and a new destination adapter, so
     * it can run again without leaving stale rows.
     */
    private void exibirDados() {
        Solicitacao sol = objSolicitacaoClienteEntrega.getObjSolicitacao();

        textNumeroPedido.setText(getString(R.string.entrega_numero, sol.getSolicitacaoID()));
        textStatus.setText(objSolicitacaoClienteEntrega.getStatusSolicitacaoDesc());
        // Shown as day/month with a two-digit year, then hours and minutes in 24-hour time.
        textDataHora.setText(AppUtil.formatDateTime(sol.getDataHoraCriacao(), "dd/MM/yy HH:mm"));
        textServico.setText(objSolicitacaoClienteEntrega.getServicoNome());
        textValor.setText(getString(R.string.valor, getString(R.string.moeda), objSolicitacaoClienteEntrega.getValorTotal()));
        textFormaPagamento.setText(objSolicitacaoClienteEntrega.getObjFormaPagamento().getDescricao());
        textOrigem.setText(objSolicitacaoClienteEntrega.getObjOrigem().getDestinoEndereco());
        recyclerViewDestinos.setAdapter(new EntregaDestinoDetalheAdapter(activity, objSolicitacaoClienteEntrega.getLstDestino()));

        // Cancel is offered only for requests that are neither under way nor historical.
        btnCancelar.setVisibility(sol.isViagem() || sol.isHistorico() ? View.GONE : View.VISIBLE);
    }

    /**
     * The error view is hidden first, so a retry after a failure starts with the data area, not
     * the old error.
     */
    private void consultarSolicitacao() {
        hideErrorView();
        showProgressDialog(activity, "", getString(R.string.msg_entrega_detalhe_processando), true);

        String url = AppConfig.Defaults.getServerUrlWebservices() + "Cliente/DetalheEntrega";
        Map<String, String> params = new HashMap<>();
        params.put("solicitacaoID", String.valueOf(solicitacaoId));
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, solicitacaoVolleyCallback, TAG, "SOLICITACAO_CONSULTAR");
    }

    private void cancelar() {
        showProgressDialog(activity, "", getString(R.string.msg_entrega_detalhe_cancelar_processando), true);

        // The id and tipo=C go in the query string, and the form body is empty.
        String url = AppConfig.Defaults.getServerUrlWebservices() + "Solicitacao/CancelarSolicitacao?solicitacaoID=" + solicitacaoId + "&tipo=C";
        VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, new HashMap<String, String>(), cancelarVolleyCallback, TAG, "SOLICITACAO_CANCELAR");
    }

    @Override
    protected void onPause_onDestroy() {
        // Cancels both the query and the cancellation by name, whichever is pending.
        VolleyController.getInstance(activity).cancelRequest(TAG, "SOLICITACAO_CONSULTAR", "SOLICITACAO_CANCELAR");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Holds null if nothing was loaded yet, and onCreate then queries again.
        outState.putSerializable(SolicitacaoClienteEntrega.EXTRA_KEY, objSolicitacaoClienteEntrega);
        super.onSaveInstanceState(outState);
    }
}

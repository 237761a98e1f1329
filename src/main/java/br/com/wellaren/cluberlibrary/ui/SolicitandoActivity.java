/*
 * Creates a ride request on the server and then follows an immediate ride until a provider takes
 * it or it ends. onCreate either starts the creation or, if a request was saved, goes straight to
 * waiting. After creation, a scheduled ride only shows a notice, and an immediate ride stores its
 * id as ATIVO_SOLICITACAO_ID and starts waiting. Status polls chain through runnableStatus,
 * consultarStatus and statusVolleyCallback, and local broadcasts can cut in; both feed
 * processarStatus, which either keeps polling, opens the tracking screen or reports the end.
 * objSolicitacaoCliente is the shared state: whether it is present decides creating versus
 * waiting, and it is what back, cancelling and the saved state use.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.wellaren.cluberlibrary.AppConfig;
import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.CalculoServicoItem;
import br.com.wellaren.cluberlibrary.classe.ClienteTerceiro;
import br.com.wellaren.cluberlibrary.classe.Destino;
import br.com.wellaren.cluberlibrary.classe.FormaPagamento;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoCliente;
import br.com.wellaren.cluberlibrary.location.Geocode;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for the ride: creates the request (Solicitacao/CriarSolicitacao) from the origin
 * (Geocode.EXTRA_KEY), the stops (DestinoActivity.EXTRA_DESTINOS), the optional date
 * (EXTRA_DATA_AGENDAMENTO) and passenger (ClienteTerceiro.EXTRA_KEY), the priced service
 * (CalculoServicoItem.EXTRA_KEY) and the payment (FormaPagamento.EXTRA_KEY). A scheduled ride is
 * only booked. Otherwise the screen waits until a provider accepts (push through
 * ACTION_ATUALIZAR_SOLICITACAO, or the status, asked every few seconds) and hands the request to
 * MapsAcompanharActivity; cancelling while waiting cancels the request. Result RESULT_OK when the
 * request goes on.
 */
public class SolicitandoActivity extends BaseActivity {

    /**
     * Serves as the log tag and the Volley tag that onPause_onDestroy cancels by.
     */
    public static final String TAG = "SolicitandoActivity";
    /**
     * The poll interval, in seconds. Multiplied by 1000 it gives the 5000 ms delay passed to
     * handlerPost.
     */
    private static final int SEGUNDOS_STATUS = 5;

    private Activity activity;
    private SharedPreferences sharedPreferences;
    /**
     * Null until creation succeeds. It is saved across recreation so that a recreated screen waits
     * and does not create a second request.
     */
    private SolicitacaoCliente objSolicitacaoCliente;
    private TextView textMsg;
    /**
     * Hidden while the request is being created. onBackPressed reads its visibility to decide
     * whether back means cancelling.
     */
    private Button btnCancelar;

    private View.OnClickListener btnCancelarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Cancelling needs confirmation; the negative button only closes the dialog.
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.msg_solicitando_cancelar)
                    .setPositiveButton(R.string.dialog_confirmar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelarSolicitacao();
                        }
                    })
                    .setNegativeButton(R.string.dialog_cancelar, null)
                    .show();
        }
    };

    private Runnable runnableStatus = new Runnable() {
        @Override
        public void run() {
            // Each run sends one query, and the next run is scheduled from the query's callback,
            // so polls follow one another and do not overlap.
            consultarStatus();
        }
    };

    private BroadcastReceiver mSolicitacaoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "mSolicitacaoReceiver: " + intent.getAction());
            // Broadcasts that arrive before the request exists are ignored.
            if (objSolicitacaoCliente == null)
                return;
            SolicitacaoCliente objNovo = (SolicitacaoCliente) intent.getSerializableExtra(SolicitacaoCliente.EXTRA_KEY);
            // A broadcast without an object triggers an immediate query; one carrying another
            // request id is dropped.
            if (objNovo == null)
                consultarStatus();
            else if (objNovo.getObjSolicitacao().getSolicitacaoID() == objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID())
                processarStatus(objNovo);
        }
    };

    private VolleyCallback criarSolicitacaoVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            dismissProgressDialog();
            // The created request, including its id, which the status queries and cancellation
            // use.
            objSolicitacaoCliente = SolicitacaoCliente.decodeJson(response.getString("SolicitacaoCliente"));
            // The server's scheduling date marks a scheduled ride.
            if (objSolicitacaoCliente.getObjSolicitacao().getDataHoraAgendamento() != null) {
                // A scheduled ride waits for its date; it is followed from the scheduled rides.
                setResult(RESULT_OK);
                AppUtil.showAlertDialogOK(activity, R.string.msg_solicitando_agendada, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
            } else {
                // Stores the id of the active ride; it is removed when the ride is cancelled or
                // ends with another status.
                sharedPreferences.edit().putLong("ATIVO_SOLICITACAO_ID", objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID()).apply();
                aguardar();
            }
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "criarSolicitacaoVolleyCallback: onError: " + error);
            dismissProgressDialog();
            // A failed creation shows a toast and closes the screen without setting a result.
            showErrorToast(activity, error, getString(R.string.msg_solicitacao_criar_erro_default));
            finish();
        }
    };

    private VolleyCallback statusVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            List<SolicitacaoCliente> list = SolicitacaoCliente.decodeJsonList(response.getString("SolicitacaoCliente"));
            // A null or empty answer is treated like a failure and retried after the poll
            // interval, so polling goes on through network errors.
            if (list != null && !list.isEmpty())
                processarStatus(list.get(0));
            else
                handlerPost(runnableStatus, SEGUNDOS_STATUS * 1000, true);
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "statusVolleyCallback: onError: " + error);
            handlerPost(runnableStatus, SEGUNDOS_STATUS * 1000, true);
        }
    };

    private VolleyCallback cancelarVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject response) throws JSONException {
            dismissProgressDialog();
            // The cancelled ride is no longer the active one.
            sharedPreferences.edit().remove("ATIVO_SOLICITACAO_ID").apply();
            Toast.makeText(activity, R.string.msg_solicitando_cancelar_ok, Toast.LENGTH_LONG).show();
            finish();
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "cancelarVolleyCallback: onError: " + error);
            dismissProgressDialog();
            showErrorToast(activity, error, getString(R.string.msg_solicitando_cancelar_erro_default));
            // After a failed cancel, the status is asked for at once, so a ride already taken or
            // ended still reaches processarStatus, and status 1 resumes polling.
            consultarStatus();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_solicitando);

        activity = this;
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());
        textMsg = findViewById(R.id.solicitando_text_msg);
        btnCancelar = findViewById(R.id.solicitando_btn_cancelar);
        btnCancelar.setOnClickListener(btnCancelarClickListener);

        // Both actions reach the same receiver and get the same handling.
        IntentFilter filter = new IntentFilter("ACTION_ATUALIZAR_SOLICITACAO");
        filter.addAction("ACTION_ATUALIZAR_SOLICITACAO_CANCELADO");
        // Registered here and unregistered in onPause_onDestroy.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mSolicitacaoReceiver, filter);

        if (savedInstanceState != null)
            objSolicitacaoCliente = (SolicitacaoCliente) savedInstanceState.getSerializable(SolicitacaoCliente.EXTRA_KEY);
        // Until the request exists, cancel stays hidden and back simply leaves the screen.
        if (objSolicitacaoCliente == null) {
            btnCancelar.setVisibility(View.GONE);
            criarSolicitacao();
        } else {
            aguardar();
        }
    }

    private void criarSolicitacao() {
        Intent intent = getIntent();
        Geocode objOrigem = (Geocode) intent.getSerializableExtra(Geocode.EXTRA_KEY);
        @SuppressWarnings("unchecked")
        List<Geocode> listDestinos = (List<Geocode>) intent.getSerializableExtra(DestinoActivity.EXTRA_DESTINOS);
        Date dataAgendamento = (Date) intent.getSerializableExtra("EXTRA_DATA_AGENDAMENTO");
        ClienteTerceiro objClienteTerceiro = (ClienteTerceiro) intent.getSerializableExtra(ClienteTerceiro.EXTRA_KEY);
        CalculoServicoItem objCalculoServicoItem = (CalculoServicoItem) intent.getSerializableExtra(CalculoServicoItem.EXTRA_KEY);
        FormaPagamento objFormaPagamento = (FormaPagamento) intent.getSerializableExtra(FormaPagamento.EXTRA_KEY);

        List<Destino> lstDestinos = new ArrayList<>();
        // Each stop becomes a Destino numbered from 1 in list order, so two stops get 1 and 2. The
        // 0 passed first is the same for every stop.
        for (int i = 0; i < listDestinos.size(); i++) {
            lstDestinos.add(Destino.fromGeocode(listDestinos.get(i), 0, i + 1));
        }

        String url = AppConfig.Defaults.getServerUrlWebservices() + "Solicitacao/CriarSolicitacao";
        Map<String, String> params = new HashMap<>();
        // The client comes from the stored USUARIO_ID, which is 0 when it is not stored.
        params.put("ClienteID", String.valueOf(sharedPreferences.getLong("USUARIO_ID", 0)));
        params.put("Ambiente", "A");
        params.put("TipoSolicitacao", "1");
        // The payment type and card id come from the chosen FormaPagamento.
        params.put("TipoPagamentoID", String.valueOf(objFormaPagamento.getTipoPagamentoID()));
        params.put("CartaoID", String.valueOf(objFormaPagamento.getCartaoID()));
        params.put("Valor", String.valueOf(objCalculoServicoItem.getValorTotal()));
        // The priced service and the stops are sent as Gson JSON strings inside the form
        // parameters.
        params.put("objCalculoServicoItem", new Gson().toJson(objCalculoServicoItem));
        params.put("lstDestino", new Gson().toJson(lstDestinos));
        params.put("OrigemEndereco", objOrigem.getAddressDescription());
        params.put("OrigemLat", String.valueOf(objOrigem.getLatitude()));
        params.put("OrigemLon", String.valueOf(objOrigem.getLongitude()));
        params.put("OrigemCEP", objOrigem.getPostalCode());
        params.put("OrigemPlaceID", objOrigem.getPlaceId());
        params.put("MapsApiID", String.valueOf(objOrigem.getMapsApiId()));
        if (dataAgendamento != null)
            params.put("DataHoraAgendamento", AppUtil.formatDateTime(dataAgendamento, "yyyy-MM-dd'T'HH:mm:ss"));
        if (objClienteTerceiro != null)
            params.put("NomeContato", objClienteTerceiro.getNome());
        params.put("UtilizaGetnetFingerprint", String.valueOf(true));

        showProgressDialog(activity, "", getString(R.string.msg_solicitacao_criar_processando), true);
        // A POST whose params are sent as the request body and tagged for cancellation.
        VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, params, criarSolicitacaoVolleyCallback, TAG, "SOLICITACAO_CRIAR");
    }

    private void aguardar() {
        textMsg.setText(R.string.msg_solicitando_procurando);
        btnCancelar.setVisibility(View.VISIBLE);
        // The first status query runs one interval after waiting starts.
        handlerPost(runnableStatus, SEGUNDOS_STATUS * 1000, true);
    }

    private void consultarStatus() {
        String url = AppConfig.Defaults.getServerUrlWebservices() + "Cliente/Solicitacoes";
        Map<String, String> params = new HashMap<>();
        params.put("clienteID", String.valueOf(sharedPreferences.getLong("USUARIO_ID", 0)));
        params.put("acompOuHist", "");
        // Filters the client's requests down to this one, the same query the detail screen uses.
        params.put("solicitacaoID", String.valueOf(objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID()));
        params.put("tipoSolicitacao", "1");
        VolleyController.getInstance(activity).makeRequest(Request.Method.GET, url, params, statusVolleyCallback, TAG, "SOLICITACAO_STATUS");
    }

    /**
     * 1: still waiting; 2 or 3: a provider took it; any other status ended it.
     */
    private void processarStatus(SolicitacaoCliente objNovo) {
        // The held object is replaced so that the saved state and a later cancel use the latest
        // data.
        objSolicitacaoCliente = objNovo;
        long status = objNovo.getObjSolicitacao().getStatusSolicitacaoID();
        if (status == 1) {
            // Status 1 schedules the next poll.
            handlerPost(runnableStatus, SEGUNDOS_STATUS * 1000, true);
        } else if (status == 2 || status == 3) {
            Intent intent = new Intent(activity, MapsAcompanharActivity.class);
            intent.putExtra(SolicitacaoCliente.EXTRA_KEY, objSolicitacaoCliente);
            startActivity(intent);
            // The caller gets RESULT_OK because the ride goes on in MapsAcompanharActivity.
            setResult(RESULT_OK);
            finish();
        } else {
            // A request that ended this way is no longer active. Hiding cancel makes back simply
            // leave, and the dialog is not cancelable, so OK is what closes the screen.
            sharedPreferences.edit().remove("ATIVO_SOLICITACAO_ID").apply();
            btnCancelar.setVisibility(View.GONE);
            new AlertDialog.Builder(activity)
                    .setMessage(getString(R.string.msg_solicitando_encerrada, objNovo.getStatusSolicitacaoDesc()))
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).show();
        }
    }

    private void cancelarSolicitacao() {
        showProgressDialog(activity, "", getString(R.string.msg_solicitando_cancelar_processando), true);
        // The id and tipo=C go in the query string, and the form body is empty.
        String url = AppConfig.Defaults.getServerUrlWebservices() + "Solicitacao/CancelarSolicitacao?solicitacaoID="
                + objSolicitacaoCliente.getObjSolicitacao().getSolicitacaoID() + "&tipo=C";
        VolleyController.getInstance(activity).makeRequest(Request.Method.POST, url, new HashMap<String, String>(), cancelarVolleyCallback, TAG, "SOLICITACAO_CANCELAR");
    }

    @Override
    public void onBackPressed() {
        // Leaving while a provider is being searched for is cancelling.
        if (objSolicitacaoCliente != null && btnCancelar.getVisibility() == View.VISIBLE)
            btnCancelarClickListener.onClick(btnCancelar);
        else
            super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(SolicitacaoCliente.EXTRA_KEY, objSolicitacaoCliente);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause_onDestroy() {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mSolicitacaoReceiver);
        // Cancels any pending creation, status or cancel request, so their callbacks do not run
        // after the screen pauses or is destroyed.
        VolleyController.getInstance(activity).cancelRequest(TAG, "SOLICITACAO_CRIAR", "SOLICITACAO_STATUS", "SOLICITACAO_CANCELAR");
    }
}

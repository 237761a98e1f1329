/*
 * Reloads one ride request after a push and broadcasts its current state. The start intent
 * supplies the request id and whether it was accepted. The service queries the client's requests
 * filtered by that id, passes the first one found to local receivers together with the accept
 * flag, then stops this start.
 */
package br.com.wellaren.cluberlibrary.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.wellaren.cluberlibrary.AppConfig;
import br.com.wellaren.cluberlibrary.classe.SolicitacaoCliente;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.android.volley.Request;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A ride request changed (a push: accepted, provider arrived, started, finished, ...): loads it
 * from the server (EXTRA_SOLICITACAO_ID) and broadcasts ACTION_ATUALIZAR_SOLICITACAO with it under
 * SolicitacaoCliente.EXTRA_KEY and EXTRA_ACEITOU, for the screens that follow it.
 */
public class SolicitacaoService extends Service {
    private static final String TAG = SolicitacaoService.class.getSimpleName();

    /**
     * Keeps the caller's extras, such as EXTRA_SOLICITACAO_ID and EXTRA_ACEITOU, and only sets the
     * target class.
     */
    public static void enqueueWork(Context context, Intent intent) {
        intent.setClass(context, SolicitacaoService.class);
        context.startService(intent);
    }

    /**
     * The intent is final so that the success callback can read EXTRA_ACEITOU from it when the
     * answer arrives.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // A restart without an intent has no request id, so this start stops at once.
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        String url = AppConfig.Defaults.getServerUrlWebservices() + "Cliente/Solicitacoes";
        Map<String, String> params = new HashMap<>();
        // This is a GET, so these four params become the URL query; a user who is not logged in is
        // sent as 0.
        params.put("clienteID", String.valueOf(SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext()).getLong("USUARIO_ID", 0)));
        params.put("acompOuHist", "");
        // A missing request id is sent as 0.
        params.put("solicitacaoID", String.valueOf(intent.getLongExtra("EXTRA_SOLICITACAO_ID", 0)));
        params.put("tipoSolicitacao", "1");

        VolleyController.getInstance(getApplicationContext()).makeRequest(Request.Method.GET, url, params, new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject result) throws JSONException {
                // A missing "SolicitacaoCliente" field throws a JSONException and ends in onError,
                // with no broadcast.
                List<SolicitacaoCliente> list = SolicitacaoCliente.decodeJsonList(result.getString("SolicitacaoCliente"));
                // Only the first request in the list is broadcast; an empty or null list
                // broadcasts nothing but still stops the start.
                if (list != null && !list.isEmpty()) {
                    Intent atualizar = new Intent("ACTION_ATUALIZAR_SOLICITACAO");
                    atualizar.putExtra(SolicitacaoCliente.EXTRA_KEY, list.get(0));
                    // The accept flag comes from the push intent, not from the loaded request, and
                    // is false when absent.
                    atualizar.putExtra("EXTRA_ACEITOU", intent.getBooleanExtra("EXTRA_ACEITOU", false));
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(atualizar);
                }
                stopSelf(startId);
            }

            @Override
            public void onError(ErrorMessage errorMessage) {
                LogUtil.d(TAG, "onError: " + errorMessage);
                stopSelf(startId);
            }
        }, TAG, "SOLICITACAO_CONSULTAR");
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

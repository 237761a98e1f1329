/*
 * Counts the logged user's unread alerts by loading all of them from the server, keeps the count
 * in the app preferences and tells listening screens that it changed. Each start queues one GET
 * through VolleyController, and both callbacks end with stopSelf for that start's id, so the
 * service stops once the newest start's load has answered.
 */
package br.com.wellaren.cluberlibrary.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.wellaren.cluberlibrary.AppConfig;
import br.com.wellaren.cluberlibrary.classe.AlertaNotificacao;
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
 * Refreshes the count of unread notification alerts (a new alert was pushed, or the home opened):
 * loads the user's alerts, stores the unread count as ALERTA_NOTIFICACAO_INDICADOR and broadcasts
 * ACTION_ALERTA_NOTIFICACAO_INDICADOR, as AlertaNotificacaoActivity does when one is read.
 */
public class AlertaNotificacaoIndicadorService extends Service {
    private static final String TAG = AlertaNotificacaoIndicadorService.class.getSimpleName();

    /**
     * Reuses the caller's intent, with whatever extras it carries, and only replaces its target
     * with this service.
     */
    public static void enqueueWork(Context context, Intent intent) {
        intent.setClass(context, AlertaNotificacaoIndicadorService.class);
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        String url = AppConfig.Defaults.getServerUrlWebservices() + "AlertaNotificacao";
        Map<String, String> params = new HashMap<>();
        params.put("tipoClientePrestadorID", String.valueOf(1));
        // A user who is not logged in is sent as 0.
        params.put("usuarioID", String.valueOf(SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext()).getLong("USUARIO_ID", 0)));

        VolleyController.getInstance(getApplicationContext()).makeRequest(Request.Method.GET, url, params, new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject result) throws JSONException {
                // A missing "AlertaNotificacao" field throws here, VolleyController then calls
                // onError, and no count is stored.
                List<AlertaNotificacao> list = AlertaNotificacao.decodeJsonList(result.getString("AlertaNotificacao"));
                int naoLidos = 0;
                // A null list counts as no unread alerts and stores 0.
                if (list != null) {
                    for (AlertaNotificacao alerta : list) {
                        if (!alerta.isLido()) naoLidos++;
                    }
                }
                // commit writes before the broadcast below, so a receiver that reads the
                // preference sees the new count.
                SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext()).edit().putInt("ALERTA_NOTIFICACAO_INDICADOR", naoLidos).commit();
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("ACTION_ALERTA_NOTIFICACAO_INDICADOR"));
                // stopSelf with this start's id does nothing while a later start is pending, so
                // overlapping refreshes each get to finish.
                stopSelf(startId);
            }

            @Override
            public void onError(ErrorMessage errorMessage) {
                LogUtil.d(TAG, "onError: " + errorMessage);
                stopSelf(startId);
            }
        }, TAG, "ALERTA_NOTIFICACAO_INDICADOR");
        // If the process is killed, the system does not start this load again.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

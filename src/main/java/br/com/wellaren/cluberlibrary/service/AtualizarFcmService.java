/*
 * Stores a newly issued push token locally and, when a user is logged in, posts it to the server
 * for that user. The preference write comes before the login check, so a token that arrives before
 * login is kept. The POST runs only when there is a token and a user id above 0.
 */
package br.com.wellaren.cluberlibrary.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import br.com.wellaren.cluberlibrary.AppConfig;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.android.volley.Request;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Keeps the push token (EXTRA_TOKEN) as FCM_ID, which the login sends, and gives it to the server
 * for the logged user.
 */
public class AtualizarFcmService extends Service {
    private static final String TAG = AtualizarFcmService.class.getSimpleName();

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // A restart with no intent, or an intent with no token extra, changes nothing.
        String token = intent == null ? null : intent.getStringExtra("EXTRA_TOKEN");
        SharedPreferences preferences = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext());
        long usuarioId = preferences.getLong("USUARIO_ID", 0);
        if (token == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // commit writes at once and replaces any older token.
        preferences.edit().putString("FCM_ID", token).commit();
        if (usuarioId <= 0) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        // The client id goes in the URL query, while the token and the platform go in the form
        // body, because JsonRequest puts a POST's params in the body.
        String url = AppConfig.Defaults.getServerUrlWebservices() + "Cliente/AtualizarFcm?clienteID=" + usuarioId;
        Map<String, String> params = new HashMap<>();
        params.put("fcmId", token);
        params.put("plataforma", "A");

        // A failure is only logged: the token stays stored, and this service does not send it
        // again.
        VolleyController.getInstance(getApplicationContext()).makeRequest(Request.Method.POST, url, params, new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                stopSelf(startId);
            }

            @Override
            public void onError(ErrorMessage errorMessage) {
                LogUtil.w(TAG, "onError: " + errorMessage);
                stopSelf(startId);
            }
        }, TAG, "FCM_ATUALIZAR");
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

/*
 * Fetches the system settings with one GET, has ConfigSistema save them, and answers with a
 * broadcast either way so a waiting screen learns the outcome. Success and every failure,
 * including an unreadable answer that VolleyController turns into onError, go through finish,
 * which broadcasts and stops this start.
 */
package br.com.wellaren.cluberlibrary.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.wellaren.cluberlibrary.AppConfig;
import br.com.wellaren.cluberlibrary.classe.ConfigSistema;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.LogUtil;

import com.android.volley.Request;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the system config from the server and stores it for this build, then broadcasts
 * ACTION_CONFIG_SISTEMA with EXTRA_OK telling whether it worked.
 */
public class ConfigSistemaService extends Service {
    private static final String TAG = ConfigSistemaService.class.getSimpleName();

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        String url = AppConfig.Defaults.getServerUrlWebservices() + "ConfigSistema";
        Map<String, String> params = new HashMap<>();
        params.put("plataforma", "A");

        VolleyController.getInstance(getApplicationContext()).makeRequest(Request.Method.GET, url, params, new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject result) throws JSONException {
                // A missing "ConfigSistema" field throws a JSONException, which ends in onError
                // and finish(false).
                ConfigSistema configSistema = new Gson().fromJson(result.getString("ConfigSistema"), ConfigSistema.class);
                // Saved before finish runs, so the broadcast goes out only after saveConfig
                // returns.
                configSistema.saveConfig(getApplicationContext(), true);
                finish(true, startId);
            }

            @Override
            public void onError(ErrorMessage errorMessage) {
                LogUtil.d(TAG, "onError: " + errorMessage);
                finish(false, startId);
            }
        }, TAG, "CONFIG_SISTEMA");
        return START_NOT_STICKY;
    }

    /**
     * The one exit of both callbacks: it broadcasts the outcome, then stops this start.
     */
    private void finish(boolean ok, int startId) {
        Intent intent = new Intent("ACTION_CONFIG_SISTEMA");
        intent.putExtra("EXTRA_OK", ok);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        stopSelf(startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

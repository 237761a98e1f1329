/*
 * Talks to the server about ads for the screens: each start either loads the ad set and broadcasts
 * it, or posts one user action on one ad. enqueueWorkMode packs the mode and the ad id into the
 * start intent. onStartCommand branches on the mode, and each path queues one request whose
 * callbacks stop the service for that start id.
 */
package br.com.wellaren.cluberlibrary.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.wellaren.cluberlibrary.AppConfig;
import br.com.wellaren.cluberlibrary.classe.Anuncio;
import br.com.wellaren.cluberlibrary.classe.ModelAnuncios;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ads: mode 1 loads the ads of every screen that shows them (Anuncio) and broadcasts them as
 * ACTION_ANUNCIO_GET (ModelAnuncios.EXTRA_KEY); modes 2 shown and 3 clicked tell the server what
 * the user did with an ad (Anuncio/Acao).
 */
public class AnuncioService extends Service {
    private static final String TAG = AnuncioService.class.getSimpleName();

    /**
     * The ad id is put in the intent even for mode 1, which does not use it.
     */
    public static void enqueueWorkMode(Context context, int mode, long anuncioId) {
        Intent intent = new Intent(context, AnuncioService.class);
        intent.putExtra("EXTRA_MODE", mode);
        intent.putExtra(Anuncio.EXTRA_ANUNCIO_ID, anuncioId);
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // A null intent has no mode to read, so this start stops at once.
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // Only mode 1 loads. Any other value, including the 0 of a missing extra, falls through to
        // the action post with that value as tipo.
        if (intent.getIntExtra("EXTRA_MODE", 0) == 1) {
            carregar(startId);
            return START_NOT_STICKY;
        }
        Map<String, String> params = new HashMap<>();
        // A missing ad id is sent as 0.
        params.put("anuncioID", String.valueOf(intent.getLongExtra(Anuncio.EXTRA_ANUNCIO_ID, 0)));
        // The mode itself is the action code the server receives: mode 2 is sent as tipo=2.
        params.put("tipo", String.valueOf(intent.getIntExtra("EXTRA_MODE", 0)));
        params.put("usuarioID", String.valueOf(SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext()).getLong("USUARIO_ID", 0)));

        // This is a POST, so the three fields go in the form body.
        VolleyController.getInstance(getApplicationContext()).makeRequest(Request.Method.POST,
                AppConfig.Defaults.getServerUrlWebservices() + "Anuncio/Acao", params, new VolleyCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        // The answer is ignored; success or failure only ends the start.
                        stopSelf(startId);
                    }

                    @Override
                    public void onError(ErrorMessage errorMessage) {
                        LogUtil.d(TAG, "onError: " + errorMessage);
                        stopSelf(startId);
                    }
                }, TAG, "ANUNCIO_ACAO");
        return START_NOT_STICKY;
    }

    /**
     * Loads the ads for the logged user and broadcasts them; startId is passed in so the callbacks
     * stop the right start.
     */
    private void carregar(final int startId) {
        Map<String, String> params = new HashMap<>();
        params.put("usuarioID", String.valueOf(SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext()).getLong("USUARIO_ID", 0)));

        VolleyController.getInstance(getApplicationContext()).makeRequest(Request.Method.GET,
                AppConfig.Defaults.getServerUrlWebservices() + "Anuncio", params, new VolleyCallback() {
                    @Override
                    public void onSuccess(JSONObject result) throws JSONException {
                        // The field is read as text and handed to Gson. A missing field throws a
                        // JSONException, which VolleyController turns into onError, so no
                        // broadcast is sent.
                        ModelAnuncios modelAnuncios = new Gson().fromJson(result.getString("ModelAnuncios"), ModelAnuncios.class);
                        Intent intent = new Intent("ACTION_ANUNCIO_GET");
                        intent.putExtra(ModelAnuncios.EXTRA_KEY, modelAnuncios);
                        // This is a local broadcast, so only receivers registered inside this app
                        // get the ads.
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                        stopSelf(startId);
                    }

                    @Override
                    public void onError(ErrorMessage errorMessage) {
                        // No broadcast is sent on failure.
                        LogUtil.d(TAG, "onError: " + errorMessage);
                        stopSelf(startId);
                    }
                }, TAG, "ANUNCIO_CARREGAR");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

/*
 * Posts a delivery receipt for one chat message. The message comes from the start intent and the
 * user id from the app preferences, and one POST carries both. The start stops right away when
 * either is missing, and otherwise once the server answers.
 */
package br.com.wellaren.cluberlibrary.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import br.com.wellaren.cluberlibrary.AppConfig;
import br.com.wellaren.cluberlibrary.classe.MensagemChat;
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
 * Tells the server that a chat message (MensagemChat.EXTRA_KEY, handed on by the push service)
 * reached the logged user's device.
 */
public class RecebeuMensagemChatService extends Service {
    private static final String TAG = RecebeuMensagemChatService.class.getSimpleName();

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // A null intent or a missing extra gives null here.
        MensagemChat mensagemChat = intent == null ? null : (MensagemChat) intent.getSerializableExtra(MensagemChat.EXTRA_KEY);
        long usuarioId = SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext()).getLong("USUARIO_ID", 0);
        // Without a logged user (an id of 0 or below) there is no one to report for, so no request
        // is made.
        if (mensagemChat == null || usuarioId <= 0) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        String url = AppConfig.Defaults.getServerUrlWebservices() + "MensagemChat/Recebeu";
        Map<String, String> params = new HashMap<>();
        // Both ids are sent as decimal text in the form body.
        params.put("MensagemChatID", String.valueOf(mensagemChat.getMensagemChatID()));
        params.put("ClienteID", String.valueOf(usuarioId));

        VolleyController.getInstance(getApplicationContext()).makeRequest(Request.Method.POST, url, params, new VolleyCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                stopSelf(startId);
            }

            @Override
            public void onError(ErrorMessage errorMessage) {
                LogUtil.w(TAG, "onError: " + errorMessage);
                // The receipt is not retried after a failure.
                stopSelf(startId);
            }
        }, TAG, "MENSAGEM_CHAT_RECEBEU");
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

/*
 * Reports an app failure to the server log with one POST. insertLogApp turns the caller's values
 * into string extras of a start intent. onStartCommand copies those extras into the form, adds the
 * platform, device and app version, and stops this start once the server answers, either way.
 */
package br.com.wellaren.cluberlibrary.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import br.com.wellaren.cluberlibrary.AppConfig;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.LogUtil;

import com.android.volley.Request;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends a failure of the app to the server's log (LogApp), so that it can be seen there.
 */
public class LogAppService extends Service {
    private static final String TAG = LogAppService.class.getSimpleName();

    public static void insertLogApp(Context context, long usuarioId, String tipoUsuario, String classe, String metodo,
                                    Object dados, String retorno, Throwable erro) {
        Intent intent = new Intent(context, LogAppService.class);
        // Sent as text so that every field can be read back with getStringExtra.
        intent.putExtra("UsuarioID", String.valueOf(usuarioId));
        intent.putExtra("TipoUsuario", tipoUsuario);
        intent.putExtra("Classe", classe);
        intent.putExtra("Metodo", metodo);
        // Objects are sent as their toString, and a null stays null.
        intent.putExtra("Dados", dados == null ? null : dados.toString());
        intent.putExtra("Retorno", retorno);
        // The throwable's stack trace, with its causes, as one string.
        intent.putExtra("Erro", erro == null ? null : Log.getStackTraceString(erro));
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // A restart without an intent has nothing to report.
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        Map<String, String> params = new HashMap<>();
        // Absent extras come back as null, and JsonRequest drops null params, so those fields are
        // simply not sent.
        for (String key : new String[]{"UsuarioID", "TipoUsuario", "Classe", "Metodo", "Dados", "Retorno", "Erro"}) {
            params.put(key, intent.getStringExtra(key));
        }
        params.put("Plataforma", "A");
        params.put("VersaoDispositivo", AppUtil.getAndroidVersion());
        params.put("ModeloDispositivo", AppUtil.getDeviceName());
        params.put("VersaoApp", AppConfig.AppBuild.VERSION_NAME);

        VolleyController.getInstance(getApplicationContext()).makeRequest(Request.Method.POST,
                AppConfig.Defaults.getServerUrlWebservices() + "LogApp", params, new VolleyCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        stopSelf(startId);
                    }

                    @Override
                    public void onError(ErrorMessage errorMessage) {
                        // A failed report is only logged and is not sent again.
                        LogUtil.w(TAG, "onError: " + errorMessage);
                        stopSelf(startId);
                    }
                }, TAG, "LOG_APP");
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

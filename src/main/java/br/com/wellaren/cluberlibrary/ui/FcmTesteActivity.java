package br.com.wellaren.cluberlibrary.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.wellaren.cluberlibrary.AppConfig;
import br.com.wellaren.cluberlibrary.BaseActivity;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyCallbackParams;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.service.LogAppService;
import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;
import br.com.wellaren.cluberlibrary.util.XiaomiUtil;

import com.android.volley.Request;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen that runs a two-step push diagnostic: first fetch the FCM token and register it on the
 * server, then ask the server to send a test push. The push step counts as passed when the
 * receiver gets the "ACTION_FCM_TESTE" local broadcast.
 */
public class FcmTesteActivity extends BaseActivity {

    private static final String TAG = "FcmTesteActivity";

    private Activity activity;
    private SharedPreferences sharedPreferences;

    private TextView textDiagnosticoMsg, textTokenMsg, textPushMsg;
    private ImageView imgToken, imgPush;
    private ProgressBar progressBarToken, progressBarPush;
    private Button btnTeste;
    private ViewGroup viewXiaomi;
    private View viewXiaomiLinha;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fcm_teste);
        setDisplayHomeAsUpEnabled(true, true);

        // Variavel que contem a Activity atual nesta classe
        activity = this;

        // Instanciando o objeto responsavel para manipulacao de sharedpreferences
        sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(activity);

        // Referências do layout e configuração
        textDiagnosticoMsg = (TextView) findViewById(R.id.fcm_teste_text_diagnostico_msg);
        textTokenMsg = (TextView) findViewById(R.id.fcm_teste_text_token_msg);
        textPushMsg = (TextView) findViewById(R.id.fcm_teste_text_push_msg);
        imgToken = (ImageView) findViewById(R.id.fcm_teste_img_token);
        imgPush = (ImageView) findViewById(R.id.fcm_teste_img_push);
        progressBarToken = (ProgressBar) findViewById(R.id.fcm_teste_progress_token);
        progressBarPush = (ProgressBar) findViewById(R.id.fcm_teste_progress_push);
        btnTeste = (Button) findViewById(R.id.fcm_teste_btn);
        viewXiaomi = (ViewGroup) findViewById(R.id.fcm_teste_view_xiaomi);
        viewXiaomiLinha = findViewById(R.id.fcm_teste_linha_xiaomi);

        btnTeste.setOnClickListener(btnTesteClickListener);
        viewXiaomi.setOnClickListener(viewXiaomiClickListener);

        // Registrando receiver para atualizar status da tela
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(mFcmTesteReceiver, new IntentFilter("ACTION_FCM_TESTE"));

        // Verificando se é aparelho da Xiaomi
        isXiaomi();

        // Iniciando o teste
        iniciarTeste();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This unregisters the same receiver instance on the application-context manager used in
        // onCreate. Registering and unregistering must use the same manager, or the receiver
        // outlives the Activity and touches destroyed views.
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(mFcmTesteReceiver);
    }

    @Override
    protected void onPause_onDestroy() {
        // The tags must match those passed to makeRequest, or pending callbacks still fire after
        // the screen is paused or destroyed.
        VolleyController.getInstance(getApplicationContext()).cancelRequest(TAG, "FCM_ATUALIZAR", "FCM_ENVIAR_PUSH");
    }

    private View.OnClickListener btnTesteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            iniciarTeste();
        }
    };

    /** Configura o visual das Views resetado-as para a ação de teste */
    private void resetViews() {
        textDiagnosticoMsg.setText(null);
        imgToken.setImageDrawable(null);
        textTokenMsg.setText(null);
        progressBarToken.setVisibility(View.GONE);
        textPushMsg.setText(null);
        imgPush.setImageDrawable(null);
        progressBarPush.setVisibility(View.GONE);
        btnTeste.setVisibility(View.VISIBLE);
    }

    /** Reseta as Views e inicia o teste do token e do PUSH */
    private void iniciarTeste() {
        // Resetando visual das Views
        resetViews();

        // Configurando Views
        textDiagnosticoMsg.setText(R.string.fcm_teste_diagnostico_processando);
        // The button is hidden while a run is in progress, so a second run can't start in
        // parallel. Every terminal path (showErrorToken, showErrorPush, the receiver) shows it
        // again. The server-success path of the push step doesn't, because it waits for the
        // broadcast.
        btnTeste.setVisibility(View.INVISIBLE);

        // Iniciando teste
        verificarFCM();
    }

    private void verificarFCM() {
        progressBarToken.setVisibility(View.VISIBLE);
        textTokenMsg.setText(R.string.msg_fcm_teste_token_firebase_processando);

        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                // On failure, the push step is never started and the run ends here with the token
                // shown as an error.
                if (!task.isSuccessful()) {
                    LogUtil.w(TAG, "Fetching FCM registration token failed", task.getException());
                    showErrorToken(getString(R.string.msg_fcm_teste_token_firebase_erro_default));
                    // The logged user id is 0, not the one read from preferences.
                    LogAppService.insertLogApp(activity, 0L, "Cliente", "FcmTesteActivity", "verificarFCM", null, null, task.getException());
                    return;
                }

                // Pegando o novo FCM ID gerado
                String fcmId = task.getResult();
                atualizarFCM(fcmId);
            }
        });
    }

    private VolleyCallbackParams atualizarFCMCallbackParams = new VolleyCallbackParams() {
        @Override
        public void onSuccess(JSONObject result, Map<String, Object> params) throws JSONException {
            // Atualizando o FCM ID novo no SharedPreferences
            String fcmId = (String) params.get("fcmId");
            // The token is saved locally only after the server accepted it. On error the stored
            // "FCM_ID" is left unchanged.
            SharedPreferencesUtil.getAppSharedPreferences(getApplicationContext()).edit().putString("FCM_ID", fcmId).apply();

            // Mensagem de confirmação da atualização no servidor
            String tag = result.optBoolean("AtualizarFcm") ? getString(R.string.msg_fcm_teste_token_web_ok) : null;

            // Atualizando as Views com os novos valores
            progressBarToken.setVisibility(View.GONE);
            imgToken.setImageResource(R.drawable.ic_check_circle_green_24dp);
            textTokenMsg.setText(tag);

            // Iniciando verificacao do PUSH
            verificarPush();
        }

        @Override
        public void onError(ErrorMessage error, Map<String, Object> params) {
            LogUtil.d(TAG, "atualizarFCMCallbackParams: onError: " + error);
            String message = error.getMessageOrDefault(getString(R.string.msg_fcm_teste_token_web_erro_default));
            showErrorToken(message);
        }
    };

    /**
     * Atualizando o FirebaseMessagingID no WebService.<br>
     * Ao obter um novo FCM id do Google, deve ser atualizado no WebService para que as mensagens Push enviadas pelo servidor cheguem ao
     * aplicativo.
     *
     * @param fcmId FirebaseMessaging id a ser utilizado para atualizar no servidor web
     */
    private void atualizarFCM(String fcmId) {
        // Atualizando as Views com os novos valores
        textTokenMsg.setText(R.string.msg_fcm_teste_token_web_processando);

        // Obtendo ID do cliente atual
        long userId = sharedPreferences.getLong("USUARIO_ID", 0);

        // Montando url
        String url = AppConfig.Defaults.getServerUrlWebservices() + "Cliente/AtualizarFcm" + "?clienteID=" + userId;

        // Criando um mapa com os parâmetros que serão enviados
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("fcmId", fcmId);
        // "A" identifies the Android platform to the server.
        parameters.put("plataforma", "A"); // A - Android

        // Parâmetros repassados ao callback da requisição
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("fcmId", fcmId);

        // Variável que gerencia as requisições com o servidor
        VolleyController.getInstance(getApplicationContext()).makeRequest(Request.Method.POST, url, parameters, atualizarFCMCallbackParams, params, TAG, "FCM_ATUALIZAR");
    }

    private VolleyCallback enviarPushCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            // Replies that arrive after the push step already finished (for example, the broadcast
            // came first and hid the bar) are ignored, so a late reply can't overwrite the result.
            if (progressBarPush.getVisibility() == View.VISIBLE) {
                // Verificando se o servidor conseguiu enviar o PUSH
                if (result.optInt("success") > 0) {
                    String message = getString(R.string.msg_fcm_teste_push_web_ok);
                    textPushMsg.setText(message);
                } else {
                    String message;

                    // If failure > 0, the raw "results" text is shown to the user inside the error
                    // message.
                    if (result.optInt("failure") > 0) {
                        String extraMessage = result.optString("results");
                        message = getString(R.string.msg_fcm_teste_push_web_erro, extraMessage);
                    } else {
                        message = getString(R.string.msg_fcm_teste_push_erro_default);
                    }

                    // A server-side failure is routed through onError so both paths share the same
                    // error display.
                    onError(new ErrorMessage(0, message, ""));
                }
            }
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "enviarPushCallbackParams: onError: " + error);
            String message = error.getMessageOrDefault(getString(R.string.msg_fcm_teste_push_erro_default));
            showErrorPush(message);
        }
    };

    /** Verificacao do envio e recebimento do PUSH */
    private void verificarPush() {
        progressBarPush.setVisibility(View.VISIBLE);
        textPushMsg.setText(R.string.msg_fcm_teste_push_processando);

        // Obtendo ID do cliente atual
        long userId = sharedPreferences.getLong("USUARIO_ID", 0);

        // Montando url
        String url = AppConfig.Defaults.getServerUrlWebservices() + "Cliente/EnviarPush" + "?clienteID=" + userId;

        // Criando um mapa com os parâmetros que serão enviados
        HashMap<String, String> parameters = new HashMap<String, String>();

        // Variável que gerencia as requisições com o servidor
        VolleyController.getInstance(getApplicationContext()).makeRequest(Request.Method.POST, url, parameters, enviarPushCallback, TAG, "FCM_ENVIAR_PUSH");
    }

    /** Mostra ao usuário a mensagem de erro da etapa do token */
    private void showErrorToken(String message) {
        progressBarToken.setVisibility(View.GONE);
        imgToken.setImageResource(R.drawable.ic_error_red_24dp);
        textTokenMsg.setText(message);
        textDiagnosticoMsg.setText(R.string.fcm_teste_diagnostico_completo);
        btnTeste.setVisibility(View.VISIBLE);
    }

    private void showErrorPush(String message) {
        progressBarPush.setVisibility(View.GONE);
        imgPush.setImageResource(R.drawable.ic_error_red_24dp);
        textPushMsg.setText(message);
        textDiagnosticoMsg.setText(R.string.fcm_teste_diagnostico_completo);
        btnTeste.setVisibility(View.VISIBLE);
    }

    private View.OnClickListener viewXiaomiClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AppUtil.openWebView(activity, WebViewActivity.ACTION_XIAOMI_PERMISSION);
        }
    };

    private void isXiaomi() {
        boolean isXiaomi = XiaomiUtil.isXiaomi();

        if (isXiaomi) {
            // Habilitando configuração mostrada ao usuário com o passo-a-passo para validar as notificações PUSH do aplicaivo
            viewXiaomi.setVisibility(View.VISIBLE);
            viewXiaomiLinha.setVisibility(View.VISIBLE);
        } else {
            // Desabilitando configuração mostrada ao usuário com o passo-a-passo para validar as notificações PUSH do aplicaivo
            viewXiaomi.setVisibility(View.GONE);
            viewXiaomiLinha.setVisibility(View.GONE);
        }
    }

    /** BroadcastReceiver capaz de receber mensagem que o comando de teste do FCM foi recebido */
    private BroadcastReceiver mFcmTesteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "mFcmTesteReceiver: " + intent.getAction());
            // This is the only place that marks the push step as successful. The action check
            // mirrors the IntentFilter registered in onCreate.
            if (intent.getAction().equals("ACTION_FCM_TESTE")) {
                progressBarPush.setVisibility(View.GONE);
                imgPush.setImageResource(R.drawable.ic_check_circle_green_24dp);
                textPushMsg.setText(null);
                textDiagnosticoMsg.setText(R.string.fcm_teste_diagnostico_completo);
                btnTeste.setVisibility(View.VISIBLE);
            }
        }
    };
}

/*
 * Shows a splash screen, with an optional GIF, while startup checks run, then opens the next
 * screen and finishes itself. On the first onResume it checks Play Services, then starts two
 * checks together: it runs or arms ConfigSistemaService, and it sends a version request guarded by
 * a timeout. A version answer, a request error or the timeout each lead into versionOk. From there
 * the flow either runs the config service and waits for its ACTION_CONFIG_SISTEMA broadcast, or
 * moves on to the location permission and then to login, validation or navigation. Separately, the
 * FCM token is fetched and handed to AtualizarFcmService. onDestroy cancels pending handlers, the
 * receiver and tagged requests.
 */
package br.com.wellaren.cluberlibrary.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import br.com.wellaren.cluberlibrary.AppConfig;
import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.classe.VersaoApp;
import br.com.wellaren.cluberlibrary.network.ErrorMessage;
import br.com.wellaren.cluberlibrary.network.VolleyCallback;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.service.AtualizarFcmService;
import br.com.wellaren.cluberlibrary.service.ConfigSistemaService;
import br.com.wellaren.cluberlibrary.service.LogAppService;
import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.GifDrawableImageViewTarget;
import br.com.wellaren.cluberlibrary.util.GooglePlayUtil;
import br.com.wellaren.cluberlibrary.util.LogUtil;
import br.com.wellaren.cluberlibrary.util.PermissionUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {

    /**
     * 20000 ms, so the version check gets 20 seconds before runnableTimeout treats it as failed
     * and lets startup continue.
     */
    private static final int SPLASH_VERSAO_APP_TIMEOUT = 20000;  //in Millis

    private final static String TAG = SplashActivity.class.getSimpleName();

    private Activity activity;

    private ImageView imageView;
    private TextView textView;
    private Button button;

    private Handler splashHandler;
    private Runnable runnableSplash;

    /**
     * Set when the version request is sent and cleared by cancelVersaoAppRequest, so a response
     * that arrives after the timeout or after onDestroy is ignored by the callback.
     */
    private boolean isListeningVersaoApp = false;
    /**
     * Makes the checks start only on the first onResume of this instance, so coming back from a
     * permission dialog or the store does not restart the flow.
     */
    private boolean isFirstResume = true;

    private Handler timeoutHandler;

    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Resets the static maintenance state in AppConfig.Defaults so values left from an earlier
        // run do not carry into this startup.
        AppConfig.Defaults.objManutencao = null;
        AppConfig.Defaults.MANUTENCAO_API = false;

        activity = this;

        preferences = SharedPreferencesUtil.getAppSharedPreferences(this);

        // Splash
        imageView = findViewById(R.id.splash_imageView);
        textView = findViewById(R.id.splash_textView);
        button = findViewById(R.id.splash_button);

        splashGif();

        isFirstResume = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (isFirstResume) {
            isFirstResume = false;
            iniciarVerificacoes();
            getFCM();
        }
    }

    private void checkConfigSistema() {
        // The stored code defaults to 0, so a build that never saved its code takes the else
        // branch. When the codes match, the service is started with no receiver registered. When
        // they differ, the receiver is registered first, so the later broadcast from configSistema
        // via versionOk can reach it.
        if (AppConfig.AppBuild.VERSION_CODE == preferences.getInt("APP_BUILD_VERSION_CODE", 0)) {
            configSistema();
        } else {
            // Registra receiver para ConfigSistema
            LocalBroadcastManager.getInstance(activity.getApplicationContext())
                    .registerReceiver(mConfigSistemaReceiver, new IntentFilter("ACTION_CONFIG_SISTEMA"));
        }
    }

    /**
     * On EXTRA_OK it unregisters itself and re-enters versionOk. On failure it stays registered
     * and shows a retry button that reruns configSistema, so the retry's broadcast still arrives.
     */
    private BroadcastReceiver mConfigSistemaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.d(TAG, "mConfigSistemaReceiver: " + intent.getAction());

            // Drops broadcasts that arrive once the activity is finishing or destroyed, so no
            // dialogs or screens open on a dead activity.
            if (isClosed()) {
                return;
            }

            if (intent.getAction().equals("ACTION_CONFIG_SISTEMA")) {
                if (intent.getBooleanExtra("EXTRA_OK", false)) {
                    unregisterConfigSistemaReceiver();
                    versionOk();
                } else {
                    exibirErro(getString(R.string.msg_splash_config_sistema_erro), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            configSistema();
                        }
                    });
                }
            }
        }
    };

    /**
     * Its result comes back only through the ACTION_CONFIG_SISTEMA broadcast, and only if
     * mConfigSistemaReceiver is registered at that time.
     */
    private void configSistema() {
        resetErrorViews();

        Intent service = new Intent(this, ConfigSistemaService.class);
        startService(service);
    }

    /**
     * Entry point of the check chain. If Play Services is unavailable, nothing else starts and the
     * retry button calls this method again.
     */
    private void iniciarVerificacoes() {
        resetErrorViews();

        GooglePlayUtil mGooglePlayUtil = new GooglePlayUtil();
        if (mGooglePlayUtil.checkPlayServices(this)) {
            checkConfigSistema();
            checkFirebaseForUpdate();
        } else {
            LogUtil.i(TAG, "No valid Google Play Services APK found.");
            exibirErro(getString(R.string.msg_play_services_update), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    iniciarVerificacoes();
                }
            });
        }
    }

    /**
     * Skips the explanation dialog when the permission is already granted, or when the dialog was
     * passed before and the system reports no rationale to show. On a first launch the flag is
     * false and the permission is not granted, so the dialog appears. It cannot be cancelled, so
     * its only exit is the button that goes on to appPermissionsLocation.
     */
    private void appPermissions() {

        boolean backgroundPermission1st = preferences.getBoolean("BACKGROUND_PERMISSION_1ST", false);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || (backgroundPermission1st && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION))) {
            appPermissionsLocation();
        } else {
            int msgTextId = R.string.msg_dialog_background_location_permission;
            // Uses a different explanation text when the stored UTILIZA_MOBILIDADE flag is true.
            // The app description is inserted into whichever text is chosen.
            if (preferences.getBoolean("UTILIZA_MOBILIDADE", false)) {
                msgTextId = R.string.msg_dialog_background_location_permission_mobilidade;
            }

            new AlertDialog.Builder(activity)
                    .setTitle(R.string.msg_dialog_background_location_permission_title)
                    .setMessage(getString(msgTextId, getString(R.string.app_desc)))
                    .setCancelable(false)
                    .setPositiveButton(R.string.dialog_background_location_permission, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            appPermissionsLocation();
                        }
                    })
                    .show();
        }
    }

    private void appPermissionsLocation() {

        // Records that the user went past the explanation step, which the second condition in
        // appPermissions reads on later launches.
        if (!preferences.getBoolean("BACKGROUND_PERMISSION_1ST", false)) {
            preferences.edit().putBoolean("BACKGROUND_PERMISSION_1ST", true).commit();
        }

        // Goes on directly only when validate returns true. Otherwise the flow resumes through
        // onRequestPermissionsResult, which calls continuar.
        if (PermissionUtil.validate(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION})) {
            continuar();
        }
    }

    private void continuar() {
        verificarUsuario();
    }

    private void verificarUsuario() {
        // A USUARIO_ID above 0 counts as logged in. Both validity flags default to true, so
        // missing values go to NavigationActivity. The phone is checked before the email, so when
        // both are false the user sees ValidarActivity first.
        if (preferences.getLong("USUARIO_ID", 0) > 0) {
            if (preferences.getBoolean("TELEFONE_VALIDO", true) && preferences.getBoolean("EMAIL_VALIDO", true)) {
                startActivityTime(new Intent(activity, NavigationActivity.class));
            } else if (!preferences.getBoolean("TELEFONE_VALIDO", true)) {
                startActivityTime(new Intent(activity, ValidarActivity.class));
            } else if (!preferences.getBoolean("EMAIL_VALIDO", true)) {
                startActivityTime(new Intent(activity, ValidarEmailActivity.class));
            }
        } else {
            startActivityTime(new Intent(activity, LoginActivity.class));
        }
    }

    /**
     * Runs alongside the check chain and does not affect it. A failed token fetch is logged
     * through LogAppService. An exception while starting AtualizarFcmService is caught and
     * printed, so it cannot break the splash flow.
     */
    private void getFCM() {
        FirebaseMessaging.getInstance()
                .getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        LogUtil.w(TAG, "isSuccessful: " + task.isSuccessful());

                        if (!task.isSuccessful()) {
                            LogUtil.w(TAG, "Fetching FCM registration token failed", task.getException());
                            LogAppService.insertLogApp(activity, 0, "Cliente", "SplashActivity", "getFCM", null, null, task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();

                        try {
                            Intent intent = new Intent(SplashActivity.this, AtualizarFcmService.class);
                            intent.putExtra("EXTRA_TOKEN", token);
                            SplashActivity.this.startService(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    private boolean isClosed() {
        return activity == null || isFinishing() || isDestroyed();
    }

    /**
     * The timeout is posted before the request is sent, so a request that never answers still ends
     * the wait after SPLASH_VERSAO_APP_TIMEOUT. The request carries the "VERSAO_APP" tag, which
     * cancelVersaoAppRequest and onDestroy use to cancel it.
     */
    private void checkFirebaseForUpdate() {
        LogUtil.d(TAG, "CHECKING FOR NEW VERSION");

        timeoutHandler = new Handler();
        timeoutHandler.postDelayed(runnableTimeout, SPLASH_VERSAO_APP_TIMEOUT);

        String url = AppUtil.getVersaoAppUrl();
        Map<String, String> params = new HashMap<>();
        params.put("nomeConstante", AppConfig.Defaults.NOME_CONSTANTE);

        VolleyController.getInstance(getApplicationContext())
                .makeRequestVersaoApp(Request.Method.GET, url, params, versaoAppVolleyCallback, TAG, "VERSAO_APP");
        isListeningVersaoApp = true;
    }

    private void needUpdateOrOpen(final VersaoApp versaoApp) {
        // A null VersaoApp is treated as "no update required" and startup goes on.
        if (versaoApp == null) {
            versionOk();
        } else {
            String webApiUrl = versaoApp.getWebApiUrl();
            // Saves the server-supplied web API URL to preferences only when it is non-blank, so
            // an empty value never replaces a stored one.
            if (webApiUrl != null && !webApiUrl.trim().isEmpty()) {
                preferences.edit().putString("WEBAPI_URL", webApiUrl).commit();
            }

            boolean needUpdate = versaoApp != null && versaoApp.needUpdate();
            // When an update is required, either button dismisses the dialog and the dismiss
            // listener finishes the activity, so startup never goes past this point. The positive
            // button opens the store URL first.
            if (needUpdate) {
                new androidx.appcompat.app.AlertDialog.Builder(this)
                        .setTitle(R.string.msg_update_title)
                        .setMessage(R.string.msg_update_message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.msg_update_btn, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                redirectToStore(versaoApp.getStoreAppUrl());
                            }
                        })
                        .setNegativeButton(R.string.msg_update_btn_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                finish();
                            }
                        })
                        .create()
                        .show();
            } else {
                versionOk();
            }
        }
    }

    private void redirectToStore(String updateUrl) {
        final Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(updateUrl));
        // Needed because the store opens as its own task while this activity finishes.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * If config was already saved for this build, it goes to permissions. Otherwise it runs the
     * config service, and the flow continues from mConfigSistemaReceiver.
     */
    private void versionOk() {
        if (AppConfig.AppBuild.VERSION_CODE == preferences.getInt("APP_BUILD_VERSION_CODE", 0)) {
            appPermissions();
        } else {
            configSistema();
        }
    }

    /**
     * A failed or timed-out version check does not block the user: startup goes on as if the
     * version were fine, and a toast says it could not be verified.
     */
    private void checkUpdateError() {
        versionOk();
        Toast.makeText(getApplicationContext(), R.string.msg_update_message_verify, Toast.LENGTH_LONG).show();
    }

    private VolleyCallback versaoAppVolleyCallback = new VolleyCallback() {
        @Override
        public void onSuccess(JSONObject result) throws JSONException {
            releaseTimeoutHandler();
            // The timeout is released before the guard, so a response that is ignored still clears
            // the pending timeout. After a timeout, isListeningVersaoApp is false and the response
            // is dropped.
            if (isClosed() || !isListeningVersaoApp) {
                return;
            }

            // The VersaoApp entry is read as a JSON string and then parsed by Gson. A missing key
            // throws JSONException out of onSuccess.
            VersaoApp versaoApp = new Gson().fromJson(result.getString("VersaoApp"), VersaoApp.class);
            needUpdateOrOpen(versaoApp);
        }

        @Override
        public void onError(ErrorMessage error) {
            LogUtil.d(TAG, "versaoAppVolleyCallback: onError: " + error);

            releaseTimeoutHandler();
            if (isClosed() || !isListeningVersaoApp) {
                return;
            }

            LogAppService.insertLogApp(activity, 0, "Cliente", "SplashActivity", "checkFirebaseForUpdate", null, null, new Exception(error.getMessage()));
            checkUpdateError();
        }
    };

    /**
     * Clears the field after removing the callback, so later calls, such as the one from
     * onDestroy, do nothing.
     */
    private void releaseTimeoutHandler() {
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacks(runnableTimeout);
            timeoutHandler = null;
        }
    }

    private void cancelVersaoAppRequest() {
        VolleyController.getInstance(activity).cancelRequest(TAG, "VERSAO_APP");
        isListeningVersaoApp = false;
    }

    /**
     * Runs only if no response came in time. It cancels the request first, so a late reply is
     * dropped, and then continues as a version-check error.
     */
    private Runnable runnableTimeout = new Runnable() {
        @Override
        public void run() {
            LogUtil.w(TAG, "runnableTimeout: #1: Past " + SPLASH_VERSAO_APP_TIMEOUT + " miliseconds");
            cancelVersaoAppRequest();
            checkUpdateError();
        }
    };

    /**
     * The listener passed in reruns the step that failed, and resetErrorViews hides these views
     * again when that step starts.
     */
    private void exibirErro(String erro, View.OnClickListener buttonListener) {
        textView.setText(erro);
        textView.setVisibility(View.VISIBLE);

        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(buttonListener);
    }

    private void splashGif() {
        // Loads the GIF only when a resource id above 0 is set. A loop count above 0 selects the
        // constructor that limits repeats.
        if (AppConfig.Defaults.SPLASH_GIF_RES > 0) {
            GifDrawableImageViewTarget gifDrawableImageViewTarget;
            if (AppConfig.Defaults.SPLASH_GIF_LOOP_COUNT > 0) {
                gifDrawableImageViewTarget = new GifDrawableImageViewTarget(imageView, AppConfig.Defaults.SPLASH_GIF_LOOP_COUNT);
            } else {
                gifDrawableImageViewTarget = new GifDrawableImageViewTarget(imageView);
            }

            Glide.with(activity)
                    .load(AppConfig.Defaults.SPLASH_GIF_RES)
                    .into(gifDrawableImageViewTarget);
        }
    }

    /**
     * Holds the splash on screen for at least SPLASH_MINIMUM_DISPLAY_LENGTH ms. A value of 0 or
     * less launches at once. finish() takes the splash off the back stack in both cases.
     */
    private void startActivityTime(Intent intent) {
        resetErrorViews();

        if (AppConfig.Defaults.SPLASH_MINIMUM_DISPLAY_LENGTH > 0) {
            runnableSplash = new RunnableSplash(intent);
            splashHandler = new Handler();
            splashHandler.postDelayed(runnableSplash, AppConfig.Defaults.SPLASH_MINIMUM_DISPLAY_LENGTH);
        } else {
            startActivity(intent);
            finish();
        }
    }

    /**
     * Called from onDestroy so a delayed launch does not fire after the activity is gone.
     */
    private void releaseSplashHandler() {
        if (splashHandler != null) {
            splashHandler.removeCallbacks(runnableSplash);
            splashHandler = null;
        }
    }

    private void unregisterConfigSistemaReceiver() {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mConfigSistemaReceiver);
    }

    private void resetErrorViews() {
        textView.setText(null);
        textView.setVisibility(View.GONE);

        button.setVisibility(View.GONE);
        button.setOnClickListener(null);
    }

    /**
     * Tears down everything that could call back into the destroyed activity: pending runnables,
     * the version request and its listening flag, the config receiver, and requests tagged
     * FCM_ATUALIZAR or VERSAO_APP.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        releaseSplashHandler();
        releaseTimeoutHandler();
        cancelVersaoAppRequest();
        unregisterConfigSistemaReceiver();
        VolleyController.getInstance(getApplicationContext()).cancelRequest(TAG, "FCM_ATUALIZAR", "VERSAO_APP");
    }

    /**
     * Keeps the target intent for the delayed launch posted by startActivityTime.
     */
    private class RunnableSplash implements Runnable {
        private Intent mIntent;

        RunnableSplash(Intent intent) {
            mIntent = intent;
        }

        @Override
        public void run() {
            startActivity(mIntent);
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // PermissionUtil.REQUEST_CODE is the code this flow expects for the location request. The flow
        // continues whatever the grant result, so a denial does not block startup.
        if (requestCode == PermissionUtil.REQUEST_CODE) {
            continuar();
        }
    }
}

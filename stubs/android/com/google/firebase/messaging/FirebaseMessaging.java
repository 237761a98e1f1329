package com.google.firebase.messaging;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Firebase Cloud Messaging, a push service that can't be had here. This device gets a
 * token (kept across starts, like the real one) and is told of it through the app's messaging
 * service. deliver plays the part of Google's servers: a message sent to this device's token
 * starts the app's service declared for com.google.firebase.MESSAGING_EVENT, as Android would.
 */
public class FirebaseMessaging {
    private static final String PREFERENCES = "firebase_messaging_stand_in";
    private static FirebaseMessaging instance;

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public Task<String> getToken() {
        return Tasks.forResult(token(application()));
    }

    /**
     * Sends a message to a device: it reaches this app only when the token is this device's.
     * May be called from any thread; the service starts on the main thread.
     */
    public static boolean deliver(String token, final Map<String, String> data) {
        final Application application = application();
        if (token == null || !token.equals(token(application))) {
            return false;
        }
        final Intent intent = serviceIntent(application, FirebaseMessagingService.ACTION_MESSAGE);
        if (intent == null) {
            return false;
        }
        for (Map.Entry<String, String> entry : data.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                application.startService(intent);
            }
        });
        return true;
    }

    private static synchronized String token(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String token = preferences.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString("token", token).commit();
            Intent intent = serviceIntent(context, FirebaseMessagingService.ACTION_NEW_TOKEN);
            if (intent != null) {
                context.startService(intent.putExtra(FirebaseMessagingService.EXTRA_TOKEN, token));
            }
        }
        return token;
    }

    private static Intent serviceIntent(Context context, String action) {
        Intent query = new Intent(FirebaseMessagingService.ACTION_MESSAGE).setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(query, 0);
        if (services.isEmpty()) {
            return null;
        }
        return new Intent(action).setClassName(context, services.get(0).serviceInfo.name);
    }

    private static Application application() {
        try {
            return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}

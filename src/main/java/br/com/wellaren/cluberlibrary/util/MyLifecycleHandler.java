/*
 * Three static counters are raised and lowered in the matching created/destroyed, started/stopped
 * and resumed/paused callbacks, and each query reports whether its counter is above zero. The
 * counts are right only if one instance is registered before the first activity is created.
 */
package br.com.wellaren.cluberlibrary.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the app's activities, so that code outside them (push messages) knows whether the app is
 * open, visible or in the foreground. Registered by the Application.
 */
public class MyLifecycleHandler implements Application.ActivityLifecycleCallbacks {
    /**
     * Static, so the queries work without a reference to the registered handler.
     */
    private static int created;
    private static int started;
    private static int resumed;

    public static boolean isApplicationOpen() {
        return created > 0;
    }

    public static boolean isApplicationVisible() {
        return started > 0;
    }

    public static boolean isApplicationInForeground() {
        return resumed > 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        created++;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        started++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumed++;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        resumed--;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        started--;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        created--;
    }
}

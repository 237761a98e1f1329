/*
 * At start-up, registers the activity lifecycle handler and fills AppConfig.AppBuild from the
 * installed package. It then writes the API base URL into AppConfig.Defaults and keeps that URL
 * current by listening to the app's shared preferences.
 */
package br.com.wellaren.cluberlibrary;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import br.com.wellaren.cluberlibrary.util.MyLifecycleHandler;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

/**
 * The host app's part: its build values, the activity counter, and the API URL. The URL is the
 * one the version check stored (WEBAPI_URL) once there is one; before that it is the setting
 * cluber.webapi.url, which points at the machine that serves the API.
 */
public class ClienteApplication extends Application {
    public static final String SETTING_WEBAPI_URL = "cluber.webapi.url";

    /**
     * Kept in a field because SharedPreferences holds its listeners only weakly; a listener held
     * nowhere else could be collected and stop firing.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener webApiUrlListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    if ("WEBAPI_URL".equals(key)) {
                        setWebApiUrl(sharedPreferences);
                    }
                }
            };

    @Override
    public void onCreate() {
        super.onCreate();

        registerActivityLifecycleCallbacks(new MyLifecycleHandler());

        AppConfig.AppBuild.APPLICATION_ID = getPackageName();
        // Comes from the debuggable flag of the installed application, not from a compile-time
        // constant.
        AppConfig.AppBuild.DEBUG = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        AppConfig.AppBuild.BUILD_TYPE = AppConfig.AppBuild.DEBUG ? "debug" : "release";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            AppConfig.AppBuild.VERSION_NAME = packageInfo.versionName;
            AppConfig.AppBuild.VERSION_CODE = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Looking up the app's own package is not expected to fail; if it does, start-up stops
            // with this exception.
            throw new IllegalStateException(e);
        }

        SharedPreferences preferences = SharedPreferencesUtil.getAppSharedPreferences(this);
        // Read once before the listener is registered, so the URL is set even if WEBAPI_URL never
        // changes.
        setWebApiUrl(preferences);
        preferences.registerOnSharedPreferenceChangeListener(webApiUrlListener);
    }

    private void setWebApiUrl(SharedPreferences preferences) {
        String url = preferences.getString("WEBAPI_URL", "");
        // A blank or whitespace-only stored value falls back to the system property. If that is
        // missing too, the URL stays empty.
        if (url.trim().isEmpty()) {
            url = System.getProperty(SETTING_WEBAPI_URL, "");
        }
        // The result always ends in a slash so paths can be appended: "api" becomes "api/", "api/"
        // is kept as is, and an empty URL becomes "/".
        AppConfig.Defaults.setServerUrlWebservices(url.endsWith("/") ? url : url + "/");
    }
}

package br.com.wellaren.cluberlibrary.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The preferences that every screen shares: the logged user, the system config and the flags of
 * the startup checks.
 */
public class SharedPreferencesUtil {
    private static final String NAME = "br.com.wellaren.cluberlibrary.preferences";

    public static SharedPreferences getAppSharedPreferences(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }
}

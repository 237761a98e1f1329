package com.facebook;

import android.content.Intent;

/**
 * Stand-in for the Facebook SDK's login (see login.LoginManager): hands the login screen's answer
 * to the registered callback.
 */
public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new com.facebook.login.LoginManager.Callbacks();
        }
    }
}

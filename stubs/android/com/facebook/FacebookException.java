package com.facebook;

/**
 * Stand-in for the Facebook SDK's login, a sign-in service that is not rebuilt here (see
 * login.LoginManager).
 */
public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}

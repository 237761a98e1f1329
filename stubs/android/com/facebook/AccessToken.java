package com.facebook;

/**
 * Stand-in for the Facebook SDK's login (see login.LoginManager): the token of the logged-in
 * profile, which carries the profile that GraphRequest's "me" answers.
 */
public class AccessToken {
    private static AccessToken current;

    final String userId;
    final String name;
    final String email;

    public AccessToken(String userId, String name, String email) {
        this.userId = userId;
        this.name = name;
        this.email = email;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public boolean isExpired() {
        return false;
    }
}

package br.com.wellaren.cluberlibrary.classe;

import java.io.Serializable;

/**
 * A Google or Facebook account that has no user yet: what the sign-up starts from.
 */
public class LoginOAuthModelApp implements Serializable {
    public static final String EXTRA_KEY = "br.com.wellaren.cluberlibrary.classe.LoginOAuthModelApp";

    private String Email;
    private String Nome;
    private String FacebookID;
    private String GoogleID;

    public String getEmail() {
        return Email;
    }

    public String getNome() {
        return Nome;
    }

    public String getFacebookID() {
        return FacebookID;
    }

    public String getGoogleID() {
        return GoogleID;
    }
}

/*
 * The logged user, plus the session bookkeeping built on the app's preferences.
 * loginOuContinuarCadastro writes the user's fields there and moves on to the next screen of the
 * sign-up flow. The two logout methods remove the user's keys from those same preferences, and the
 * Activity version also returns to the login screen. Preferences outside USER_KEYS, such as the
 * stored config, are left alone.
 */
package br.com.wellaren.cluberlibrary.classe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import br.com.wellaren.cluberlibrary.ui.LoginActivity;
import br.com.wellaren.cluberlibrary.ui.NavigationActivity;
import br.com.wellaren.cluberlibrary.ui.ValidarActivity;
import br.com.wellaren.cluberlibrary.ui.ValidarEmailActivity;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import java.io.Serializable;

/**
 * The app's user as the server gives it (Cliente/Login, Cliente/{id}, ...).
 */
public class Cliente implements Serializable {
    /**
     * These are the keys logout removes, including some that loginOuContinuarCadastro never
     * writes; any key added to the login must be added here too, or it survives logout.
     */
    private static final String[] USER_KEYS = {"USUARIO_ID", "NOME", "EMAIL", "TELEFONE", "FOTO",
            "TELEFONE_VALIDO", "EMAIL_VALIDO", "NOTA_MEDIA", "SALDO", "ATIVO_SOLICITACAO_ID", "ALERTA_NOTIFICACAO_INDICADOR"};

    private long ClienteID;
    private String ClienteNome;
    private String Email;
    private String Celular;
    private String Foto;
    private String Senha;
    private boolean TelefoneValido;
    private boolean EmailValido;
    private double NotaMedia;
    private String CPFouCNPJ;
    private long GeneroUsuarioID;
    private Endereco Endereco;

    public long getClienteID() {
        return ClienteID;
    }

    public String getClienteNome() {
        return ClienteNome;
    }

    public String getEmail() {
        return Email;
    }

    public String getCelular() {
        return Celular;
    }

    public String getFoto() {
        return Foto;
    }

    public String getSenha() {
        return Senha;
    }

    public boolean isTelefoneValido() {
        return TelefoneValido;
    }

    public boolean isEmailValido() {
        return EmailValido;
    }

    public double getNotaMedia() {
        return NotaMedia;
    }

    public String getCPFouCNPJ() {
        return CPFouCNPJ;
    }

    /**
     * 0 when no gender was chosen.
     */
    public long getGeneroUsuarioID() {
        return GeneroUsuarioID;
    }

    public Endereco getEndereco() {
        return Endereco;
    }

    /**
     * Keeps the logged user and goes on to what the account still lacks: the phone check, then
     * the e-mail check, then the home screen.
     */
    public void loginOuContinuarCadastro(Activity activity) {
        // commit writes synchronously, so the stored user is in place before the next screen
        // starts. NotaMedia is narrowed to float because preferences have no double type.
        SharedPreferencesUtil.getAppSharedPreferences(activity).edit()
                .putLong("USUARIO_ID", ClienteID)
                .putString("NOME", ClienteNome)
                .putString("EMAIL", Email)
                .putString("TELEFONE", Celular)
                .putString("FOTO", Foto)
                .putBoolean("TELEFONE_VALIDO", TelefoneValido)
                .putBoolean("EMAIL_VALIDO", EmailValido)
                .putFloat("NOTA_MEDIA", (float) NotaMedia)
                .commit();

        Class<?> next;
        // The first missing check wins. For example, a valid phone with an unvalidated e-mail goes
        // to ValidarEmailActivity; only with both valid does the user reach NavigationActivity.
        if (!TelefoneValido) {
            next = ValidarActivity.class;
        } else if (!EmailValido) {
            next = ValidarEmailActivity.class;
        } else {
            next = NavigationActivity.class;
        }
        Intent intent = new Intent(activity, next);
        // NEW_TASK together with CLEAR_TASK wipes the back stack, so Back cannot return to the
        // login or sign-up screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Forgets the logged user.
     */
    public static void logout(Context context) {
        SharedPreferences.Editor editor = SharedPreferencesUtil.getAppSharedPreferences(context).edit();
        // Removing an absent key does nothing, so this works even when no user had logged in.
        for (String key : USER_KEYS) {
            editor.remove(key);
        }
        editor.commit();
    }

    /**
     * Forgets the logged user and goes back to the login screen, which shows the message when
     * there is one.
     */
    public static void logout(Activity activity, String message) {
        logout(activity);
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(LoginActivity.EXTRA_MESSAGE, message);
        activity.startActivity(intent);
        activity.finish();
    }
}

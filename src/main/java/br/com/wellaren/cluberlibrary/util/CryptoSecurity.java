package br.com.wellaren.cluberlibrary.util;

import android.util.Base64;

import br.com.wellaren.cluberlibrary.AppConfig;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The AES cipher (CBC, PKCS5 padding) that the app shares with its server, with the key and IV of
 * AppConfig: data sent encrypted (card data, ids in links) and data the server stores encrypted
 * (map API keys). Encrypted text is Base64.
 */
public class CryptoSecurity {
    private static final String TAG = "CryptoSecurity";

    public static String encrypt(String text) {
        try {
            byte[] bytes = cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            LogUtil.e(TAG, "encrypt: " + e);
            return "";
        }
    }

    /**
     * The text, or "" when it is not one that this key encrypted (an empty setting, for one).
     */
    public static String decrypt(String text) {
        try {
            byte[] bytes = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(text, Base64.DEFAULT));
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            LogUtil.e(TAG, "decrypt: " + e);
            return "";
        }
    }

    private static Cipher cipher(int mode) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(AppConfig.Defaults.CRYPTO_KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(AppConfig.Defaults.CRYPTO_IV));
        return cipher;
    }
}

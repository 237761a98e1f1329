/*
 * Each pattern is read one character at a time: a # takes the next digit and any other character
 * is copied, which is what apply does, while pattern picks one per type, phones switching to the
 * nine-digit form past ten digits. insert returns a watcher that rebuilds the field from its
 * digits on each change.
 */
package br.com.wellaren.cluberlibrary.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import br.com.wellaren.cluberlibrary.interfaces.TextFinishCallback;

/**
 * Masks of Brazilian phone numbers, CEPs, card numbers and documents. A field keeps the mask as
 * the user types; the server always gets the digits alone (unmask).
 */
public class MaskUtil {

    public enum MaskType {
        TEL, CEP, CC
    }

    private static final String TEL_8 = "(##) ####-####";
    private static final String TEL_9 = "(##) #####-####";
    private static final String CEP = "#####-###";
    private static final String CC = "#### #### #### ####";
    private static final String CPF = "###.###.###-##";
    private static final String CNPJ = "##.###.###/####-##";

    /**
     * Only ASCII digits stay; null gives an empty string, so callers never work on null.
     */
    public static String unmask(String text) {
        return text == null ? "" : text.replaceAll("[^0-9]", "");
    }

    public static String mask(MaskType type, String text) {
        String digits = unmask(text);
        return apply(pattern(type, digits), digits);
    }

    /**
     * A CPF (11 digits) or a CNPJ (14 digits); other lengths stay as they are.
     */
    public static String maskDocument(String text) {
        String digits = unmask(text);
        if (digits.length() == 11) {
            return apply(CPF, digits);
        } else if (digits.length() == 14) {
            return apply(CNPJ, digits);
        }
        // Returns the text as given, not its digits, so other lengths keep their own characters.
        return text;
    }

    public static TextWatcher insert(MaskType type, EditText editText) {
        return insert(type, editText, null);
    }

    /**
     * Keeps the field masked while it is typed; the callback is told each time the mask is
     * filled.
     */
    public static TextWatcher insert(final MaskType type, final EditText editText, final TextFinishCallback callback) {
        return new TextWatcher() {
            // Set while this watcher writes the field, so the onTextChanged that its own setText
            // fires returns at once instead of recursing.
            private boolean isUpdating;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (isUpdating) {
                    return;
                }
                String digits = unmask(s.toString());
                String pattern = pattern(type, digits);
                String masked = apply(pattern, digits);
                isUpdating = true;
                editText.setText(masked);
                editText.setSelection(masked.length());
                isUpdating = false;
                // The pattern's digit count comes from turning each # into 0 and unmasking. For
                // phones, 10 digits fill TEL_8 and fire the callback; an 11th switches to TEL_9
                // and fires it again.
                if (callback != null && digits.length() == unmask(pattern.replace('#', '0')).length()) {
                    callback.onFinish(editText);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
    }

    private static String pattern(MaskType type, String digits) {
        switch (type) {
            case TEL:
                return digits.length() > 10 ? TEL_9 : TEL_8;
            case CEP:
                return CEP;
            default:
                return CC;
        }
    }

    private static String apply(String pattern, String digits) {
        StringBuilder masked = new StringBuilder();
        int i = 0;
        for (char c : pattern.toCharArray()) {
            // Stops when the digits run out, so no separator trails: for CEP, 12345 gives 12345
            // and 123456 gives 12345-6. Digits beyond the pattern are dropped.
            if (i >= digits.length()) {
                break;
            }
            if (c == '#') {
                masked.append(digits.charAt(i++));
            } else {
                masked.append(c);
            }
        }
        return masked.toString();
    }
}

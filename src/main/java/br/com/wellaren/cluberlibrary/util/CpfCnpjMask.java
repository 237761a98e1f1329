/*
 * Builds a TextWatcher that re-masks the whole field after every change. It strips the text to
 * digits, picks a pattern, and writes the masked text back with the cursor at the end. A flag is
 * held around its own setText so that the change it makes is not masked again.
 */
package br.com.wellaren.cluberlibrary.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Keeps a document field masked while it is typed: a CPF (###.###.###-##), or, where a CNPJ is
 * allowed, a CNPJ (##.###.###/####-##) once more than 11 digits are typed.
 */
public class CpfCnpjMask {
    private static final String CPF = "###.###.###-##";
    private static final String CNPJ = "##.###.###/####-##";

    public static TextWatcher insert(final EditText editText, final boolean isCNPJ) {
        return new TextWatcher() {
            private boolean isUpdating;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (isUpdating) {
                    return;
                }
                String digits = MaskUtil.unmask(s.toString());
                // When isCNPJ is false the CPF pattern always applies, and digits past the
                // eleventh are dropped.
                String pattern = (isCNPJ && digits.length() > 11) ? CNPJ : CPF;
                StringBuilder masked = new StringBuilder();
                int i = 0;
                // Copies pattern characters until the digits run out, so a separator never trails:
                // the digits 1234 give "123.4", and 123 gives "123".
                for (char c : pattern.toCharArray()) {
                    if (i >= digits.length()) {
                        break;
                    }
                    masked.append(c == '#' ? digits.charAt(i++) : c);
                }
                // setText fires onTextChanged again at once. The flag makes that nested call
                // return early.
                isUpdating = true;
                editText.setText(masked);
                editText.setSelection(masked.length());
                isUpdating = false;
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
    }
}

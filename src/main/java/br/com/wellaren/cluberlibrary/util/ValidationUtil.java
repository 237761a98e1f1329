package br.com.wellaren.cluberlibrary.util;

/**
 * Validation of the user's document: in Brazil a CPF or a CNPJ with valid check digits; elsewhere
 * (a foreign document) any non-blank text.
 */
public class ValidationUtil {

    public static boolean isValidDocument(String document, String pais) {
        if (!AppUtil.isBrasil(pais)) {
            return document != null && !document.trim().isEmpty();
        }
        String digits = MaskUtil.unmask(document);
        if (digits.length() == 11) {
            return isValid(digits, 9, new int[]{10, 9, 8, 7, 6, 5, 4, 3, 2})
                    && isValid(digits, 10, new int[]{11, 10, 9, 8, 7, 6, 5, 4, 3, 2});
        } else if (digits.length() == 14) {
            return isValid(digits, 12, new int[]{5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2})
                    && isValid(digits, 13, new int[]{6, 5, 4, 3, 2, 9, 8, 7, 6, 5, 4, 3, 2});
        }
        return false;
    }

    /**
     * The check digit at position from the digits before it and their weights; a document of one
     * repeated digit is never valid.
     */
    private static boolean isValid(String digits, int position, int[] weights) {
        if (digits.chars().distinct().count() == 1) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < position; i++) {
            sum += (digits.charAt(i) - '0') * weights[i];
        }
        int rest = sum % 11;
        int check = rest < 2 ? 0 : 11 - rest;
        return check == digits.charAt(position) - '0';
    }
}

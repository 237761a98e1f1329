package br.com.wellaren.cluberlibrary.util;

import org.json.JSONObject;

/**
 * Optional ids as the server takes them: JSON null in a JSON body, and no param at all in a form
 * (VolleyController leaves out params whose value is null).
 */
public class JsonUtil {

    public static Object getObjectFromNullable(Long value) {
        return value == null ? JSONObject.NULL : value;
    }

    public static String getStringFromNullable(Long value) {
        return value == null ? null : String.valueOf(value);
    }
}

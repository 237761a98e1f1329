package br.com.wellaren.cluberlibrary.network;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Like VolleyCallback, with the caller's own values handed back as they were given; they are not
 * sent to the server.
 */
public interface VolleyCallbackParams {
    void onSuccess(JSONObject result, Map<String, Object> params) throws JSONException;

    void onError(ErrorMessage errorMessage, Map<String, Object> params);
}

/*
 * Fetches a route from the app's own web service to one or more destinations and delivers it
 * through a callback on the UI thread. The public overloads first wrap a single destination in a
 * list and then fetch the shared preferences. The private overload moves the work to a worker
 * thread. There the stored user id is read, a POST form is built, a blocking request is sent, and
 * the JSON reply is turned into Directions by Directions.fromDevBase. Exactly one of the three
 * callback methods runs per call.
 */
package br.com.wellaren.cluberlibrary.location;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import br.com.wellaren.cluberlibrary.AppConfig;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class DirectionsRequest {

    private static final String TAG = "DirectionsRequest";

    // CALLBACK INTERFACE

    public interface DirectionsCallback {
        public void onSuccess(Directions directions, Map<String, Object> callbackParams);

        public void notFound(Map<String, Object> callbackParams);

        public void onError(Exception exception, Map<String, Object> callbackParams);
    }

    // REQUEST DATA

    public static void getDirections(final Activity activity, final String tagPrefix,
                                     final LatLng latLngOrig,final LatLng latLngDest,
                                     final DirectionsCallback callback,
                                     Map<String, Object> callbackParams,
                                     final int tipoDirections) {
        // A one-element list, so the single-destination overload follows the same path as the list
        // overload.
        final List<LatLng> listLatLngDest = new ArrayList<>(1);
        listLatLngDest.add(latLngDest);

        getDirections(activity, tagPrefix, latLngOrig, listLatLngDest, callback,
                callbackParams, tipoDirections);
    }

    public static void getDirections(final Activity activity, final String tagPrefix,
                                     final LatLng latLngOrig,
                                     final List<LatLng> listLatLngDest,
                                     final DirectionsCallback callback,
                                     Map<String, Object> callbackParams,
                                     final int tipoDirections) {
        // Preferences are fetched on the caller's thread and passed on; only the user id is read
        // from them later, on the worker thread.
        final SharedPreferences preferences = SharedPreferencesUtil.getAppSharedPreferences(activity.getApplicationContext());
        getDirections(activity, tagPrefix, preferences, latLngOrig, listLatLngDest,
                callback, callbackParams, tipoDirections);
    }

    private static void getDirections(final Activity activity, final String tagPrefix,
                                      final SharedPreferences preferences,
                                      final LatLng latLngOrig, final List<LatLng> listLatLngDest,
                                      final DirectionsCallback callback,
                                      Map<String, Object> callbackParams,
                                      final int tipoDirections) {
        // A null map becomes an empty one; this same instance goes to whichever callback runs.
        final Map<String, Object> callbackParamsFinal = callbackParams == null ? new HashMap<String, Object>() : callbackParams;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any exception from the request or from the parsing skips the success branch
                    // and is sent to onError instead; a null result without an exception means
                    // notFound.
                    final Directions directions = getDirectionsInner(activity,
                            tagPrefix, preferences, latLngOrig, listLatLngDest, tipoDirections);

                    // Callbacks are posted through the Activity given by the caller, so it is held
                    // by the worker until the request finishes.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (directions != null) {
                                callback.onSuccess(directions, callbackParamsFinal);
                            } else {
                                callback.notFound(callbackParamsFinal);
                            }
                        }
                    });
                } catch (final Exception ex) {
                    ex.printStackTrace();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(ex, callbackParamsFinal);
                        }
                    });
                }
            }
        }).start();
    }

    private static Directions getDirectionsInner(Context context, String tagPrefix,
                                                 SharedPreferences preferences,
                                                 LatLng latLngOrig, List<LatLng> listLatLngDest,
                                                 int tipoDirections) throws Exception {
        // With no stored user the id defaults to 0 and is sent as "0".
        return getDirectionsDevBase(context, tagPrefix, latLngOrig, listLatLngDest,
                tipoDirections, preferences.getLong("USUARIO_ID", 0L));
    }

    private static Directions getDirectionsDevBase(Context context, String tagPrefix,
                                                   LatLng latLngOrig, List<LatLng> listLatLngDest,
                                                   int tipoDirections,
                                                   long usuarioID) throws Exception {
        return Directions.fromDevBase(context, getJSONObjectDevBase(context, tagPrefix,
                latLngOrig, listLatLngDest, tipoDirections, usuarioID));
    }

    private static JSONObject getJSONObjectDevBase(Context context, String tagPrefix,
                                                   LatLng latLngOrig, List<LatLng> listLatLngDest,
                                                   int tipoDirections, long usuarioID) {
        String url = AppConfig.Defaults.getServerUrlWebservices() + "ConfigMapsApi/Directions";

        Map<String, String> postParams = new HashMap<>();
        // Every value is sent as a string form field; the entity type is always "1".
        postParams.put("TipoEntidadeID", String.valueOf(1));
        postParams.put("UsuarioID", String.valueOf(usuarioID));
        postParams.put("LatOrig", String.valueOf(latLngOrig.latitude));
        postParams.put("LngOrig", String.valueOf(latLngOrig.longitude));
        // All destinations go together as one JSON array, built by Gson from the AppLatLng
        // conversion of the list.
        postParams.put("LatLngDestino", new Gson().toJson(AppLatLng.listByLatLngs(listLatLngDest)));
        postParams.put("GetRetornoDirections",String.valueOf(true));
        // Only a positive type is sent; with 0 or a negative value the field is left out entirely.
        if (tipoDirections > 0) {
            postParams.put("TipoDirections",String.valueOf(tipoDirections));
        }
        // Blocks the worker thread until the reply arrives; it uses the five-argument overload,
        // unlike the CEP lookups, which pass an extra false.
        return VolleyController.getInstance(context).synchronousRequest(Request.Method.POST, url, postParams,tagPrefix,
                "DIRECTIONS_API");
    }
}

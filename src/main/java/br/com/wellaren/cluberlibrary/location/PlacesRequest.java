/*
 * Runs autocomplete and place-detail lookups against the app server one at a time. Each request
 * becomes a PlacesData in mQueue. runQueue starts the first entry only when nothing is running,
 * does the POST on a new thread, and posts the result to the Activity's UI thread. There the
 * callback runs, isRunning is cleared and runQueue is called again. A random-UUID session token is
 * shared by autocomplete calls until it expires; each details request clears it.
 */
package br.com.wellaren.cluberlibrary.location;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import br.com.wellaren.cluberlibrary.AppConfig;
import br.com.wellaren.cluberlibrary.network.VolleyController;
import br.com.wellaren.cluberlibrary.service.LogAppService;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import com.android.volley.Request;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class PlacesRequest {

    private static final String TAG = "PlacesRequest";

    /**
     * Minutes are converted to milliseconds with float math; for example, 3 minutes gives 180000.
     */
    private static final long GOOGLE_SESSION_TOKEN_REFRESH_MILISECONDS = (long) (AppConfig.Defaults.GOOGLE_SESSION_TOKEN_REFRESH_MINUTES * 60f * 1000f);
    /**
     * 0 means no token, so the first checkSessionToken replaces it.
     */
    private long mTimeSessionToken = 0;
    private String mSessionToken;

    private Activity mActivity;
    private String mTagPrefix;

    /**
     * isRunning stays true from the moment runQueue dequeues an entry until the UI-thread handler
     * clears it. cancelCallbacks only suppresses delivery; the handler still resets isRunning and
     * advances the queue.
     */
    private boolean isRunning = false;
    private boolean cancelCallbacks = false;
    private List<PlacesData> mQueue = new ArrayList<>();

    public PlacesRequest(Activity activity, String tagPrefix){
        mActivity = activity;
        mTagPrefix = tagPrefix;
    }

    /**
     * When canCancelCurrentProcess is set and something is queued, the last entry is overwritten
     * if it is an autocomplete, so a fast typist only gets the newest text fetched. The request
     * already in flight is unaffected. Otherwise the request is appended.
     */
    public synchronized void getPlaces(LatLng latLngOrigin, final String query, final PlacesCallback callback, Map<String, Object> callbackParams, boolean canCancelCurrentProcess){
        try {
            boolean updated = false;

            if (canCancelCurrentProcess && mQueue.size() > 0){
                updated = mQueue.get(mQueue.size() - 1).updateAutocomplete(latLngOrigin, query, callback, callbackParams);
            }

            if (!updated){
                mQueue.add(new PlacesData(latLngOrigin, query, null, callback, null, callbackParams, true));
            }

            runQueue();
        } catch (Exception e){
            e.printStackTrace();

            Map<String, Object> logParams = new HashMap<>();
            logParams.put("latLngOrigin", latLngOrigin);
            logParams.put("query", query);
            LogAppService.insertLogApp(mActivity, 0, "Places", TAG, "getPlaces",
                    logParams, null, e);

            // returnError reports on the UI thread and also clears isRunning and restarts the
            // queue.
            returnError(e, callback, callbackParams);
        }
    }

    /**
     * Drops all queued work and suppresses the in-flight request's callback. If a request is
     * running, runQueue returns at once, so this entry starts only after the handler of the
     * current request runs; runQueue then resets cancelCallbacks for it.
     */
    public synchronized void getPlacesDetailsGoogleDevBase(Places places, final PlacesDetailsCallback callback, Map<String, Object> callbackParams){
        try {
            mQueue.clear();
            cancel();

            mQueue.add(new PlacesData(null, null, places, null, callback, callbackParams, false));
            runQueue();
        } catch (Exception e){
            e.printStackTrace();

            Map<String, Object> logParams = new HashMap<>();
            logParams.put("places", places);
            LogAppService.insertLogApp(mActivity, 0, "Places", TAG, "getPlaces",
                    logParams, null, e);

            returnError(e, callback, callbackParams);
        }
    }

    /**
     * The next runQueue sets the flag back to false, so only the request currently in flight loses
     * its callback.
     */
    public void cancel(){
        cancelCallbacks = true;
    }

    /**
     * Because the method is synchronized, checking and setting isRunning together keeps at most
     * one request in flight. The entry is removed before its thread starts.
     */
    private synchronized void runQueue(){
        if (isRunning) return;

        if (mQueue.size() > 0){
            isRunning = true;
            cancelCallbacks = false;
            final PlacesData placesData = mQueue.remove(0);

            try {
                if (placesData.autocomplete){
                    // The token is refreshed only when it has expired, so consecutive
                    // autocompletes share it.
                    checkSessionToken();
                    getPlaces(mActivity, mTagPrefix, placesData.latLngOrigin, placesData.query, mSessionToken, placesData.callback, placesData.callbackParams);
                } else {
                    getPlacesDetailsGoogleDevBase(mActivity, mTagPrefix, placesData.places, mSessionToken, placesData.detailsCallback, placesData.callbackParams);
                    // The token value has already been passed to the worker, so clearing it here
                    // only makes the next autocomplete start a new session.
                    clearSessionToken();
                }

            } catch (Exception e){
                e.printStackTrace();
                isRunning = false;
                LogAppService.insertLogApp(mActivity, 0, "Places", TAG, "runQueue",
                        placesData, null, e);
                returnError(e, placesData);
            }
        }
    }

    private void refreshSessionToken(){
        mSessionToken = UUID.randomUUID().toString();
        mTimeSessionToken = System.currentTimeMillis();
    }

    private void checkSessionToken(){
        long time = System.currentTimeMillis();
        // For example, with a token set at time t and an interval of 180000, it is kept at
        // t+179999 and replaced at t+180000.
        if (time >= mTimeSessionToken + GOOGLE_SESSION_TOKEN_REFRESH_MILISECONDS){
            clearSessionToken();
            refreshSessionToken();
        }
    }

    private void clearSessionToken(){
        mSessionToken = null;
        mTimeSessionToken = 0;
    }

    private void getPlaces(final Activity activity, final String tagPrefix, final LatLng latLngOrigin, final String query, final String sessionToken, final PlacesCallback callback, Map<String, Object> params) {
        // Callbacks always receive a map, even when the caller passed null.
        final Map<String, Object> callbackParams = (params == null) ? new HashMap<String, Object>() : params;

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    final List<Places> listPlaces = getPlacesInner(activity, tagPrefix, latLngOrigin, query, sessionToken);

                    // Results are handed to the UI thread. A null list is reported as onError with
                    // a plain Exception.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!cancelCallbacks){
                                if (listPlaces != null){
                                    callback.onSuccess(listPlaces, callbackParams);
                                } else {
                                    callback.onError(new Exception(), callbackParams);
                                }
                            }

                            // These two lines run even when the callback was suppressed, so the
                            // queue keeps draining.
                            isRunning = false;
                            runQueue();
                        }
                    });

                } catch (Exception e){
                    // Network or parsing failures go through returnError, which also clears
                    // isRunning and advances the queue.
                    e.printStackTrace();
                    returnError(e, callback, callbackParams);
                }
            }
        });
        thread.start();
    }

    private void getPlacesDetailsGoogleDevBase(final Activity activity, final String tagPrefix, final Places places, final String sessionToken, final PlacesDetailsCallback callback, Map<String, Object> params) {
        final Map<String, Object> callbackParams = (params == null) ? new HashMap<String, Object>() : params;

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    SharedPreferences sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(activity.getApplicationContext());
                    // The user id comes from app preferences and is 0 when absent.
                    long usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);

                    // places is changed in place: its geocode is replaced by the server result,
                    // which may be null, and the same object is what onSuccess receives.
                    places.setGeocode(getPlacesDetailsDevBase(activity, tagPrefix, places, sessionToken, usuarioId));

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!cancelCallbacks){
                                if (places.getGeocode() != null){
                                    callback.onSuccess(places, callbackParams);
                                } else {
                                    callback.onError(new Exception(), callbackParams);
                                }
                            }

                            isRunning = false;
                            runQueue();
                        }
                    });

                } catch (Exception e){
                    e.printStackTrace();
                    returnError(e, callback, callbackParams);
                }
            }
        });
        thread.start();
    }

    private List<Places> getPlacesInner(Context context, String tagPrefix, LatLng latLngOrigin, String query, String sessionToken) throws Exception{
        List<Places> listPlaces = null;

        SharedPreferences sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(context.getApplicationContext());

        long usuarioId = sharedPreferences.getLong("USUARIO_ID", 0);
        LatLng latLngUsed;

        // The origin is latLngOrigin when given. Otherwise the last saved LATITUDE/LONGITUDE
        // strings are used. If those are missing or unparsable, the empty-string default makes
        // parseDouble throw and AppConfig's defaults are used.
        if (latLngOrigin != null){
            latLngUsed = latLngOrigin;
        } else {
            try {
                String latAntiga = sharedPreferences.getString("LATITUDE", "");
                String lonAntiga = sharedPreferences.getString("LONGITUDE", "");
                latLngUsed = new LatLng(Double.parseDouble(latAntiga), Double.parseDouble(lonAntiga));
            } catch (Exception e){
                latLngUsed = new LatLng(AppConfig.Defaults.LATITUDE, AppConfig.Defaults.LONGITUDE);
            }
        }

        listPlaces = getPlacesDevBase(context, tagPrefix, latLngUsed, query, sessionToken, usuarioId);

        return listPlaces;
    }

    /**
     * Picks the returnError overload from the entry's autocomplete flag, since only one of its two
     * callbacks is set.
     */
    private void returnError(final Exception exception, final PlacesData placesData){
        if (placesData.autocomplete){
            returnError(exception, placesData.callback, placesData.callbackParams);
        } else {
            returnError(exception, placesData.detailsCallback, placesData.callbackParams);
        }
    }

    /**
     * Both overloads post to the UI thread, clear isRunning and call runQueue, so a failure still
     * lets the next queued request start.
     */
    private void returnError(final Exception exception, final PlacesCallback callback, Map<String, Object> params){
        final Map<String, Object> callbackParams = (params == null) ? new HashMap<String, Object>() : params;

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!cancelCallbacks){
                    callback.onError(exception, callbackParams);
                }

                isRunning = false;
                runQueue();
            }
        });
    }

    private void returnError(final Exception exception, final PlacesDetailsCallback callback, Map<String, Object> params){
        final Map<String, Object> callbackParams = (params == null) ? new HashMap<String, Object>() : params;

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!cancelCallbacks){
                    callback.onError(exception, callbackParams);
                }

                isRunning = false;
                runQueue();
            }
        });
    }

    private List<Places> getPlacesDevBase(Context context, String tagPrefix, LatLng latLng, String query, String sessionToken, long usuarioId) throws Exception {
        JSONObject jsonObjectServer = getJSONObjectDevBase(context, tagPrefix, latLng, query, sessionToken, usuarioId);

        return Places.fromDevBase(jsonObjectServer);
    }

    private JSONObject getJSONObjectDevBase(Context context, String tagPrefix, LatLng latLng, String query, String sessionToken, long usuarioId) {
        // The JSON returned by synchronousRequest comes straight back to the worker thread, where
        // it is parsed.
        String url = AppConfig.Defaults.getServerUrlWebservices() + "ConfigMapsApi/Places";
        Map<String, String> params = new HashMap<>();
        params.put("TipoEntidadeID", String.valueOf(1));
        params.put("UsuarioID", String.valueOf(usuarioId));
        params.put("Lat", String.valueOf(latLng.latitude));
        params.put("Lng", String.valueOf(latLng.longitude));
        params.put("Param", query);
        // For autocomplete calls, checkSessionToken has just set the token, so it is non-null
        // here.
        params.put("SessionString", sessionToken);

        VolleyController volleyController = VolleyController.getInstance(context);
        return volleyController.synchronousRequest(Request.Method.POST, url, params, tagPrefix, "PLACES_API");
    }

    private Geocode getPlacesDetailsDevBase(Context context, String tagPrefix, Places places, String sessionToken, long usuarioId) throws Exception {
        JSONObject jsonObjectServer = getJSONObjectDetailDevBase(context, tagPrefix, places, sessionToken, usuarioId);

        // The place's complete text is passed along with the server response.
        return Geocode.fromDevBasePlacesDetails(jsonObjectServer, places.getCompleteText());
    }

    private JSONObject getJSONObjectDetailDevBase(Context context, String tagPrefix, Places places, String sessionToken, long usuarioId) {
        String url = AppConfig.Defaults.getServerUrlWebservices() + "ConfigMapsApi/PlacesDetails";
        Map<String, String> params = new HashMap<>();
        params.put("TipoEntidadeID", String.valueOf(1));
        params.put("UsuarioID", String.valueOf(usuarioId));
        params.put("PlaceID", places.getPlaceId());
        // mSessionToken is null here when no autocomplete has run since the previous details
        // request cleared it.
        params.put("SessionString", sessionToken);

        VolleyController volleyController = VolleyController.getInstance(context);
        return volleyController.synchronousRequest(Request.Method.POST, url, params, tagPrefix, "PLACES_API");
    }

    public interface PlacesCallback{
        void onSuccess(List<Places> placesList, Map<String, Object> callbackParams);
        void onError(Exception exception, Map<String, Object> callbackParams);
    }

    public interface PlacesDetailsCallback{
        void onSuccess(Places places, Map<String, Object> callbackParams);
        void onError(Exception exception, Map<String, Object> callbackParams);
    }

    /**
     * Describes one queued request. The autocomplete flag decides whether latLngOrigin, query and
     * callback or places and detailsCallback are used.
     */
    class PlacesData{
        private LatLng latLngOrigin;
        private String query;
        private Places places;

        private PlacesCallback callback;
        private PlacesDetailsCallback detailsCallback;
        private Map<String, Object> callbackParams;
        private boolean autocomplete;

        public PlacesData(LatLng latLngOrigin, String query, Places places, PlacesCallback callback, PlacesDetailsCallback detailsCallback, Map<String, Object> callbackParams, boolean autocomplete) {
            this.latLngOrigin = latLngOrigin;
            this.query = query;
            this.places = places;
            this.callback = callback;
            this.detailsCallback = detailsCallback;
            this.callbackParams = callbackParams;
            this.autocomplete = autocomplete;
        }

        /**
         * Only autocomplete entries can be overwritten. A details entry returns false, so
         * getPlaces appends instead of replacing it.
         */
        public boolean updateAutocomplete(LatLng latLngOrigin, String query, PlacesCallback callback, Map<String, Object> callbackParams){
            if (autocomplete){
                this.latLngOrigin = latLngOrigin;
                this.query = query;
                this.places = null;
                this.callback = callback;
                this.detailsCallback = null;
                this.callbackParams = callbackParams;
                return true;
            } else {
                return false;
            }
        }
    }
}

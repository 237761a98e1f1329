/*
 * All three getGeocode methods end in the list version. The single-search ones wrap their callback
 * with toListCallback, which passes on the first address. The list version takes a lookup number
 * for the tag, then works through the searches one by one on a new thread. Each search is answered
 * by a Geocode it already holds, by the device geocoder or by the server. The outcome is posted to
 * the UI thread, where the number is checked against the tag's latest. The static lookups map is
 * the only shared state, and all its reads and writes hold its lock.
 */
package br.com.wellaren.cluberlibrary.location;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;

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

/**
 * Turns searches (a place id, a point or a text) into addresses through the server's geocoding
 * (ConfigMapsApi/Geocode), or a point into an address through the device's geocoder (maps API 4,
 * "nativo"). The work runs off the UI thread; the callbacks arrive on it. A list gives one address
 * per search, in the same order (none for no search), or notFound when any of them has none.
 */
public class GeocodeRequest {

    /**
     * Once the lookup ends, exactly one of these three is called, unless cancelPrevious drops the
     * answer.
     */
    public interface GeocodeCallback {
        void onSuccess(Geocode geocode, Map<String, Object> callbackParams);
        void onError(Exception exception, Map<String, Object> callbackParams);
        void notFound(Map<String, Object> callbackParams);
    }

    public interface GeocodeListCallback {
        void onSuccess(List<Geocode> list, Map<String, Object> callbackParams);
        void onError(Exception exception, Map<String, Object> callbackParams);
        void notFound(Map<String, Object> callbackParams);
    }

    // Lookups started per tag; with cancelPrevious, the answer of an older lookup of the same tag
    // is dropped.
    private static final Map<String, Integer> lookups = new HashMap<>();

    /**
     * nativo hands maps API 4 to the search, and false hands it 0; run then uses
     * getMapsApiNativoCorrect(false) to choose the path.
     */
    public static void getGeocode(Activity activity, String tag, double lat, double lng, GeocodeCallback callback,
                                  Map<String, Object> callbackParams, boolean cancelPrevious, boolean nativo) {
        List<GeocodeSearch> list = new ArrayList<>(1);
        list.add(GeocodeSearch.withLatLng(new LatLng(lat, lng), nativo ? 4 : 0));
        getGeocode(activity, tag, list, toListCallback(callback), callbackParams, cancelPrevious);
    }

    public static void getGeocode(Activity activity, String tag, GeocodeSearch search, GeocodeCallback callback,
                                  Map<String, Object> callbackParams, boolean cancelPrevious) {
        List<GeocodeSearch> list = new ArrayList<>(1);
        list.add(search);
        getGeocode(activity, tag, list, toListCallback(callback), callbackParams, cancelPrevious);
    }

    public static void getGeocode(final Activity activity, final String tag, final List<GeocodeSearch> listSearch,
                                  final GeocodeListCallback callback, Map<String, Object> params, final boolean cancelPrevious) {
        // A null map is replaced by an empty one, so callbacks never get null params.
        final Map<String, Object> callbackParams = params == null ? new HashMap<String, Object>() : params;
        // The number is taken on the calling thread before the worker starts, so numbers follow
        // the order of the calls.
        final int lookup = nextLookup(tag, cancelPrevious);
        // Each call starts its own thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Geocode> list = new ArrayList<>(listSearch.size());
                Exception error = null;
                try {
                    for (GeocodeSearch search : listSearch) {
                        // A search that already holds a Geocode is used as is. One with a LatLng
                        // that getMapsApiNativoCorrect(false) accepts goes to the device geocoder,
                        // and any other goes to the server.
                        Geocode geocode = search.getGeocode() != null ? search.getGeocode()
                                : search.getLatLng() != null && search.getMapsApiNativoCorrect(false) ? getGeocodeNativo(activity, search.getLatLng())
                                : getGeocodeDevBase(activity, tag, search);
                        // One miss drops everything found so far: with three searches and the
                        // second not found, the answer is notFound and the third never runs.
                        if (geocode == null) {
                            list = null;
                            break;
                        }
                        list.add(geocode);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    error = e;
                }
                final List<Geocode> result = list;
                final Exception exception = error;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (lookups) {
                            // The answer is dropped when a newer call with cancelPrevious raised
                            // the tag's number. For example, call A gets 1 and call B gets 2, so
                            // A's answer finds 2 and is dropped. A call without cancelPrevious
                            // never raises the number and is never checked.
                            if (cancelPrevious && lookups.get(tag) != lookup)
                                return;
                        }
                        if (exception != null)
                            callback.onError(exception, callbackParams);
                        else if (result == null)
                            callback.notFound(callbackParams);
                        else
                            callback.onSuccess(result, callbackParams);
                    }
                });
            }
        }).start();
    }

    /**
     * A counter per tag, starting from 0; cancelPrevious adds 1, otherwise the current value is
     * returned unchanged.
     */
    private static int nextLookup(String tag, boolean cancelPrevious) {
        synchronized (lookups) {
            Integer last = lookups.get(tag);
            int lookup = (last == null ? 0 : last) + (cancelPrevious ? 1 : 0);
            lookups.put(tag, lookup);
            return lookup;
        }
    }

    /**
     * list.get(0) holds because a single search that succeeds yields a list of exactly one.
     */
    private static GeocodeListCallback toListCallback(final GeocodeCallback callback) {
        return new GeocodeListCallback() {
            @Override
            public void onSuccess(List<Geocode> list, Map<String, Object> callbackParams) {
                callback.onSuccess(list.get(0), callbackParams);
            }

            @Override
            public void onError(Exception exception, Map<String, Object> callbackParams) {
                callback.onError(exception, callbackParams);
            }

            @Override
            public void notFound(Map<String, Object> callbackParams) {
                callback.notFound(callbackParams);
            }
        };
    }

    /**
     * The server answers "Geocode" as it keeps places (PlacesDevBase), or null when it found none.
     */
    private static Geocode getGeocodeDevBase(Activity activity, String tag, GeocodeSearch search) throws Exception {
        // A search with no server parameters counts as not found, and no request is made.
        Map<String, String> params = search.getGeocodeParamsDevBase();
        if (params == null)
            return null;
        params.put("TipoEntidadeID", String.valueOf(1));
        // 0 is sent when no USUARIO_ID is stored.
        params.put("UsuarioID", String.valueOf(SharedPreferencesUtil.getAppSharedPreferences(activity).getLong("USUARIO_ID", 0)));
        String url = AppConfig.Defaults.getServerUrlWebservices() + "ConfigMapsApi/Geocode";
        // The answer comes back as the return value, so this worker thread waits for it.
        JSONObject json = VolleyController.getInstance(activity).synchronousRequest(Request.Method.POST, url, params, tag, "GEOCODE");
        // isNull is true both for a missing key and for a JSON null.
        if (json.isNull("Geocode"))
            return null;
        // Gson reads the nested JSON text as a PlacesDevBase, which builds the Geocode.
        return new Gson().fromJson(json.getString("Geocode"), PlacesDevBase.class).createGeocode();
    }

    private static Geocode getGeocodeNativo(Activity activity, LatLng latLng) throws Exception {
        // Asks for at most one address in AppConfig.Defaults.LOCALE; an IOException from the
        // geocoder reaches run and becomes onError.
        List<Address> list = new Geocoder(activity, AppConfig.Defaults.LOCALE).getFromLocation(latLng.latitude, latLng.longitude, 1);
        if (list == null || list.isEmpty())
            return null;
        Address a = list.get(0);
        String endereco = a.getAddressLine(0);
        return new Geocode(a.getThoroughfare(), a.getSubThoroughfare(), a.getSubLocality(), a.getLocality(), a.getAdminArea(),
                a.getCountryName(), a.getPostalCode(), latLng.latitude, latLng.longitude, endereco, endereco, null, 4, 0);
    }
}

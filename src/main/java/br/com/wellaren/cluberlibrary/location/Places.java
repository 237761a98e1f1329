/*
 * Represents an autocomplete suggestion: display text, an optional provider place id with its maps
 * API id, optional coordinates and an optional resolved Geocode. Static parsers build lists of
 * Places from Google predictions (id 1), Mapbox features (id 2) and Here results (id 3).
 * fromDevBase reads the server envelope and either hands its raw provider payload to the matching
 * parser or converts the server's own records through PlacesDevBase.
 */
package br.com.wellaren.cluberlibrary.location;

import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Places implements Serializable {

    public static final String EXTRA_KEY = "br.com.wellaren.cluberlibrary.location.Places";

    private String mainText;
    private String secondaryText;
    private String placeId;
    private int mapsApiId;
    private Geocode geocode;
    /**
     * latitude and longitude default to 0, and getLatLng treats the pair (0, 0) as "no
     * coordinates".
     */
    private double latitude;
    private double longitude;

    public Places(String mainText, String secondaryText, String placeId, int mapsApiId) {
        this.mainText = mainText;
        this.secondaryText = secondaryText;
        this.placeId = placeId;
        this.mapsApiId = mapsApiId;
    }

    public Places(String mainText, String secondaryText, String placeId, int mapsApiId, double latitude, double longitude) {
        this.mainText = mainText;
        this.secondaryText = secondaryText;
        this.placeId = placeId;
        this.mapsApiId = mapsApiId;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * When geocode is non-null, its coordinates are copied so getLatLng works without consulting
     * it; a null geocode leaves both at 0.
     */
    public Places(String mainText, String secondaryText, String placeId, int mapsApiId, Geocode geocode) {
        this.mainText = mainText;
        this.secondaryText = secondaryText;
        this.placeId = placeId;
        this.mapsApiId = mapsApiId;
        this.geocode = geocode;

        if (geocode != null){
            this.latitude = geocode.getLatitude();
            this.longitude = geocode.getLongitude();
        }
    }

    /**
     * The geocode's address description becomes the main text and the secondary text is empty.
     * geocode must be non-null because it is dereferenced before delegation.
     */
    public Places(Geocode geocode){
        this(geocode.getAddressDescription(), "", geocode.getPlaceId(), geocode.getMapsApiId(), geocode);
    }

    public String getMainText() {
        return mainText;
    }

    public String getSecondaryText() {
        return secondaryText;
    }

    public String getPlaceId() {
        return placeId;
    }

    public int getMapsApiId() {
        return mapsApiId;
    }

    public Geocode getGeocode() {
        return geocode;
    }

    public void setGeocode(Geocode geocode) {
        this.geocode = geocode;
    }

    /**
     * For example, "Rua A" and "Centro" give "Rua A - Centro"; a null or empty secondary text
     * leaves the main text alone.
     */
    public String getCompleteText(){
        String text = mainText;
        if (!TextUtils.isEmpty(secondaryText)){
            text += " - " + secondaryText;
        }
        return text;
    }

    public LatLng getLatLng(){
        // A real point at exactly latitude 0, longitude 0 also yields null.
        return latitude == 0 && longitude == 0 ? null : new LatLng(latitude, longitude);
    }

    /**
     * A missing predictions, structured_formatting, main_text or place_id throws. secondary_text
     * is read with optString, so its absence gives "" instead. These Places carry API id 1 and no
     * coordinates.
     */
    public static List<Places> fromGoogle(JSONObject jsonPlaces) throws Exception{
        List<Places> placesList = new ArrayList<>();

        JSONArray predictions = jsonPlaces.getJSONArray("predictions");
        for (int i = 0; i < predictions.length(); i++) {
            JSONObject place = predictions.getJSONObject(i);
            JSONObject structuredFormatting = place.getJSONObject("structured_formatting");

            placesList.add(new Places(structuredFormatting.getString("main_text"),
                    structuredFormatting.optString("secondary_text"),
                    place.getString("place_id"), 1));
        }

        return placesList;
    }

    /**
     * With geocodeNow, each feature is geocoded at once through Geocode.fromMapbox. Otherwise only
     * its center point is kept. In both cases there is no place id, and the API id is 2.
     */
    public static List<Places> fromMapbox(JSONObject jsonPlaces, boolean geocodeNow) throws Exception{
        List<Places> placesList = new ArrayList<>();

        JSONArray features = jsonPlaces.getJSONArray("features");
        for (int i = 0; i < features.length(); i++) {
            JSONObject place = features.getJSONObject(i);

            if (geocodeNow){
                placesList.add(new Places(place.getString("place_name"), null, null, 2,
                        Geocode.fromMapbox(place, place.getString("place_name"))));
            } else {
                // center lists longitude first, so index 1 is passed as latitude.
                JSONArray centerArray = place.getJSONArray("center");
                placesList.add(new Places(place.getString("place_name"), null, null, 2,
                        centerArray.getDouble(1), centerArray.getDouble(0)));
            }

        }

        return placesList;
    }

    public static List<Places> fromHere(JSONObject jsonPlaces) throws Exception{
        List<Places> placesList = new ArrayList<>();

        JSONArray resultsArray = jsonPlaces.getJSONArray("results");
        for (int i = 0; i < resultsArray.length(); i++) {
            // At most five results are kept; for example, 8 results give 5 Places.
            if (i >= 5) break;
            JSONObject place = resultsArray.getJSONObject(i);
            JSONArray positionArray = place.getJSONArray("position");
            // Line breaks in vicinity become separators, so "A\nB" becomes "A - B". position is
            // read as latitude then longitude, and the API id is 3.
            placesList.add(new Places(place.getString("title"),
                    place.optString("vicinity", "").replace("\n", " - "),
                    null, 3, positionArray.getDouble(0), positionArray.getDouble(1)));
        }

        return placesList;
    }

    public static List<Places> fromDevBase(JSONObject jsonObjectServer) throws Exception {

        // A positive MapsApiID means the server returned the provider's raw response
        int mapsApiId = jsonObjectServer.getJSONObject("Places").getInt("MapsApiID");
        if (mapsApiId > 0){
            JSONObject jsonPlaces = jsonObjectServer.getJSONObject("Places").getJSONObject("Objeto");
            // A positive id other than 1, 2 or 3 returns null instead of an empty list.
            return mapsApiId == 1 ? fromGoogle(jsonPlaces) :
                    (mapsApiId == 2 ? fromMapbox(jsonPlaces, true): (
                            mapsApiId == 3 ? fromHere(jsonPlaces) : null));
        } else {
            // Otherwise Objeto is an array of the server's own records. Gson maps them by field
            // name onto PlacesDevBase, and each is converted separately. A null Gson result gives
            // an empty list.
            List<Places> placesList = new ArrayList<>();

            JSONArray jsonArray = jsonObjectServer.getJSONObject("Places").getJSONArray("Objeto");

            Type placesType = new TypeToken<ArrayList<PlacesDevBase>>() {}.getType();
            List<PlacesDevBase> placesDevBaseArrayList = new Gson().fromJson(jsonArray.toString(), placesType);

            if (placesDevBaseArrayList != null){
                for (PlacesDevBase placesDevBase : placesDevBaseArrayList){
                    placesList.add(placesDevBase.createPlaces());
                }
            }

            return placesList;
        }
    }
}

/*
 * Holds one address and its position, together with the source that produced it. The two factories
 * read JSON, and both throw when a key they need is missing. fromMapbox tags its result with maps
 * API 2, and fromDevBasePlacesDetails tags it with the server's MapsApiID or 1. GeocodeRequest's
 * device lookup builds one with 4.
 */
package br.com.wellaren.cluberlibrary.location;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One address with its position, from the server's geocoding, a maps provider or the device's
 * geocoder. Serializable so it can travel under EXTRA_KEY.
 */
public class Geocode implements Serializable {

    public static final String EXTRA_KEY = "br.com.wellaren.cluberlibrary.location.Geocode";

    private String street;
    private String number;
    private String neighborhood;
    private String city;
    private String state;
    private String country;
    private String postalCode;
    private double latitude;
    private double longitude;
    private String addressDescription;
    private String addressLine;
    private String placeId;
    /**
     * Which source built this address: 2 from fromMapbox, 4 from the device geocoder, otherwise
     * the server's value.
     */
    private int mapsApiId;
    /**
     * Both factories here set 0.
     */
    private long placesDevBaseID;

    public Geocode(String street, String number, String neighborhood, String city, String state, String country,
                   String postalCode, double latitude, double longitude, String addressDescription, String addressLine,
                   String placeId, int mapsApiId, long placesDevBaseID) {
        this.street = street;
        this.number = number;
        this.neighborhood = neighborhood;
        this.city = city;
        this.state = state;
        this.country = country;
        this.postalCode = postalCode;
        this.latitude = latitude;
        this.longitude = longitude;
        this.addressDescription = addressDescription;
        this.addressLine = addressLine;
        this.placeId = placeId;
        this.mapsApiId = mapsApiId;
        this.placesDevBaseID = placesDevBaseID;
    }

    public String getAddressDescription() {
        return addressDescription;
    }

    public String getPlaceId() {
        return placeId;
    }

    public int getMapsApiId() {
        return mapsApiId;
    }

    public long getPlacesDevBaseID() {
        return placesDevBaseID;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * A new LatLng on every call.
     */
    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    /**
     * A Mapbox geocoding feature: "center" is longitude then latitude; postcode, city, state and
     * neighbourhood come from its "context" entries, named by their id prefix.
     */
    public static Geocode fromMapbox(JSONObject feature, String placeName) throws Exception {
        JSONArray center = feature.getJSONArray("center");
        // Entries not found in "context" stay "", not null.
        String cep = "", cidade = "", estado = "", bairro = "";
        JSONArray context = feature.optJSONArray("context");
        // The null check is part of the loop condition, so a feature without "context" leaves all
        // four blank.
        for (int i = 0; context != null && i < context.length(); i++) {
            JSONObject item = context.getJSONObject(i);
            String id = item.optString("id");
            // Prefixes are tried in this order and the first match wins; a later entry with the
            // same prefix overwrites an earlier one. For a region, the letters-and-dash prefix is
            // cut from short_code, so "BR-SP" becomes "SP"; without short_code the region's "text"
            // is used.
            if (id.startsWith("postcode")) cep = item.optString("text");
            else if (id.startsWith("place")) cidade = item.optString("text");
            else if (id.startsWith("region")) estado = item.optString("short_code", item.optString("text")).replaceFirst("^[A-Za-z]+-", "");
            else if (id.startsWith("neighborhood")) bairro = item.optString("text");
        }
        // Street comes from "text" and number from "address"; country stays blank, and placeName
        // fills both description and line. With center [-46.63, -23.55], latitude is -23.55 and
        // longitude -46.63.
        return new Geocode(feature.optString("text"), feature.optString("address"), bairro, cidade, estado, "", cep,
                center.getDouble(1), center.getDouble(0), placeName, placeName, feature.optString("id"), 2, 0);
    }

    /**
     * The server's answer to a place-details call: the place as the server keeps it, under
     * "PlacesDetails". The text the user picked describes it, as in the list.
     */
    public static Geocode fromDevBasePlacesDetails(JSONObject json, String completeText) throws Exception {
        // getJSONObject throws when "PlacesDetails" is missing or not an object.
        JSONObject place = json.getJSONObject("PlacesDetails");
        // Street, number, neighbourhood and country stay blank, and "Lat" and "Lon" are required
        // (getDouble throws). A missing "Endereco" falls back to completeText, and a missing
        // "MapsApiID" gives 1.
        return new Geocode("", "", "", place.optString("CidadeNome"), place.optString("EstadoNome"), "",
                place.optString("CEP"), place.getDouble("Lat"), place.getDouble("Lon"), completeText,
                place.optString("Endereco", completeText), place.optString("PlaceID"), place.optInt("MapsApiID", 1), 0);
    }
}

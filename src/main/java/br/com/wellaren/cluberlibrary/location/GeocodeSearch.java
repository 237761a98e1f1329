/*
 * Holds one way of pointing at a location: an already resolved Geocode, a provider place id with
 * its maps API id, a free-text address, or coordinates. Instances come only from the static
 * factories, because the constructor is private. getGeocodeParamsDevBase turns the unresolved
 * forms into request parameters. The two getMaps…Correct methods let a stored positive API id
 * override the defaults the caller passes in.
 */
package br.com.wellaren.cluberlibrary.location;

import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;
import java.util.Map;

public class GeocodeSearch {

    private Geocode geocode;
    private String placeId;
    private int mapsApiId;
    private String location;
    private LatLng latLng;

    private GeocodeSearch() {
    }

    public Geocode getGeocode() {
        return geocode;
    }

    public String getLocation() {
        return location;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    /**
     * PlaceID and MapsApiID are added only as a pair, when the place id is non-empty and the API
     * id is non-zero. Coordinates take priority over the address text, so a search holding both
     * sends only Lat/Lng. When nothing applies, as with a search built by withGeocode, the method
     * returns null instead of an empty map.
     */
    public Map<String, String> getGeocodeParamsDevBase(){
        Map<String, String> params = new HashMap<>();

        if (!TextUtils.isEmpty(placeId) && mapsApiId != 0){
            params.put("PlaceID", placeId);
            params.put("MapsApiID", String.valueOf(mapsApiId));
        }

        if (latLng != null){
            params.put("Lat", String.valueOf(latLng.latitude));
            params.put("Lng", String.valueOf(latLng.longitude));
        } else if (!TextUtils.isEmpty(location)){
            params.put("Address", location);
        }

        return !params.isEmpty() ? params : null;
    }

    /**
     * Factories that never set mapsApiId leave it at 0, so the caller's default is used; for
     * example, withLatLng(p) with a default of 1 returns 1.
     */
    public int getMapsApiCorrect(int mapsApiDefault){
        return mapsApiId > 0 ? mapsApiId : mapsApiDefault;
    }

    public boolean getMapsApiNativoCorrect(boolean mapsApiNativoDefault){
        // Maps API id 4 is the native one
        return mapsApiId > 0 ? mapsApiId == 4 : mapsApiNativoDefault;
    }

    public static GeocodeSearch withGeocode(Geocode geocode){
        GeocodeSearch geocodeSearch = new GeocodeSearch();
        geocodeSearch.geocode = geocode;
        return geocodeSearch;
    }

    public static GeocodeSearch withPlaceId(String placeId, int mapsApiId){
        // Delegates with a null address, so getGeocodeParamsDevBase can only send
        // PlaceID/MapsApiID for such a search.
        return withPlaceId(placeId, mapsApiId, null);
    }

    public static GeocodeSearch withPlaceId(String placeId, int mapsApiId, String location){
        GeocodeSearch geocodeSearch = new GeocodeSearch();
        geocodeSearch.placeId = placeId;
        geocodeSearch.mapsApiId = mapsApiId;
        geocodeSearch.location = location;
        return geocodeSearch;
    }

    public static GeocodeSearch withLocation(String location){
        GeocodeSearch geocodeSearch = new GeocodeSearch();
        geocodeSearch.location = location;
        return geocodeSearch;
    }

    public static GeocodeSearch withLatLng(LatLng latLng){
        GeocodeSearch geocodeSearch = new GeocodeSearch();
        geocodeSearch.latLng = latLng;
        return geocodeSearch;
    }

    public static GeocodeSearch withLatLng(LatLng latLng, int mapsApiId){
        GeocodeSearch geocodeSearch = new GeocodeSearch();
        geocodeSearch.latLng = latLng;
        geocodeSearch.mapsApiId = mapsApiId;
        return geocodeSearch;
    }

    /**
     * If place already carries a Geocode, only that Geocode is kept. Otherwise its id, API id,
     * "main - secondary" text and coordinates (null when both are 0) are copied for
     * getGeocodeParamsDevBase to choose from.
     */
    public static GeocodeSearch withPlaces(Places place){
        GeocodeSearch geocodeSearch = new GeocodeSearch();
        if (place.getGeocode() == null){
            geocodeSearch.placeId = place.getPlaceId();
            geocodeSearch.mapsApiId = place.getMapsApiId();
            geocodeSearch.location = place.getCompleteText();
            geocodeSearch.latLng = place.getLatLng();
        } else {
            geocodeSearch.geocode = place.getGeocode();
        }
        return geocodeSearch;
    }
}

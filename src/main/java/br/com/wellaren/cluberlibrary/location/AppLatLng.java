/*
 * Holds one point in the field names the server reads; listByLatLngs turns map points into these.
 */
package br.com.wellaren.cluberlibrary.location;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * A point as the server reads it (Gson field names).
 */
public class AppLatLng {

    private double Lat;
    private double Lng;

    public AppLatLng(double lat, double lng) {
        Lat = lat;
        Lng = lng;
    }

    /**
     * Same size and order as the input; an empty list gives an empty list.
     */
    public static List<AppLatLng> listByLatLngs(List<LatLng> list) {
        List<AppLatLng> listAppLatLng = new ArrayList<>(list.size());
        for (LatLng latLng : list) {
            listAppLatLng.add(new AppLatLng(latLng.latitude, latLng.longitude));
        }
        return listAppLatLng;
    }
}

package br.com.wellaren.cluberlibrary.classe;

import com.google.android.gms.maps.model.LatLng;

/**
 * The last position a provider reported, as the server sends it (Gson field names).
 */
public class GeoLocalizacao {

    private double Latitude;
    private double Longitude;

    public LatLng getLatLng() {
        return new LatLng(Latitude, Longitude);
    }
}

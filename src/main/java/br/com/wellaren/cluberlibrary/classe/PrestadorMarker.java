package br.com.wellaren.cluberlibrary.classe;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * A provider on the map: the last known position, the marker drawn for it, and whether the marker
 * already got the pin of its vehicle type.
 */
public class PrestadorMarker {

    private final long prestadorId;
    private final long tipoVeiculoId;
    private LatLng latLng;
    private Marker marker;
    private boolean pinBitmap;

    public PrestadorMarker(long prestadorId, long tipoVeiculoId, double lat, double lng) {
        this.prestadorId = prestadorId;
        this.tipoVeiculoId = tipoVeiculoId;
        this.latLng = new LatLng(lat, lng);
    }

    public long getTipoVeiculoId() {
        return tipoVeiculoId;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
    }

    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    public boolean isPinBitmap() {
        return pinBitmap;
    }

    public void setPinBitmap(boolean pinBitmap) {
        this.pinBitmap = pinBitmap;
    }
}

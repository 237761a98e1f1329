package br.com.wellaren.cluberlibrary.classe;

import br.com.wellaren.cluberlibrary.location.Geocode;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

/**
 * One stop of a request, as the server sends and reads it (Gson field names). Seq is its place
 * in the route (1..4); Retorno marks the way back to the origin that some services add.
 */
public class Destino implements Serializable {

    public static final String EXTRA_KEY = "br.com.wellaren.cluberlibrary.classe.Destino";

    private long DestinoID;
    private int Seq;
    private String DestinoEndereco;
    private String Observacao;
    private String Lat;
    private String Lon;
    private String CEP;
    private String PlaceID;
    private int MapsApiID;
    private String CidadeDesc;
    private String EstadoSigla;
    private String NomeContato;
    private String EmailContato;
    private String CelularContato;
    private boolean Chegou;
    private boolean Retorno;
    // The point of the drawn route next to this stop (see SolicitacaoCliente.setRota).
    private transient LatLng latLngPolyline;

    public long getDestinoID() {
        return DestinoID;
    }

    public String getDestinoEndereco() {
        return DestinoEndereco;
    }

    public String getObservacao() {
        return Observacao;
    }

    public String getLat() {
        return Lat;
    }

    public String getLon() {
        return Lon;
    }

    public String getCidadeDesc() {
        return CidadeDesc;
    }

    public String getEstadoSigla() {
        return EstadoSigla;
    }

    public String getNomeContato() {
        return NomeContato;
    }

    public String getEmailContato() {
        return EmailContato;
    }

    public String getCelularContato() {
        return CelularContato;
    }

    public boolean isChegou() {
        return Chegou;
    }

    public boolean isRetorno() {
        return Retorno;
    }

    public LatLng getLatLng() {
        return new LatLng(Double.parseDouble(Lat), Double.parseDouble(Lon));
    }

    public LatLng getLatLngPolyline() {
        return latLngPolyline;
    }

    public void setLatLngPolyline(LatLng latLngPolyline) {
        this.latLngPolyline = latLngPolyline;
    }

    /**
     * A stop for the server from a geocoded address; destinoID 0 is a new stop.
     */
    public static Destino fromGeocode(Geocode geocode, long destinoID, int seq) {
        Destino destino = new Destino();
        destino.DestinoID = destinoID;
        destino.Seq = seq;
        destino.DestinoEndereco = geocode.getAddressDescription();
        destino.Lat = String.valueOf(geocode.getLatitude());
        destino.Lon = String.valueOf(geocode.getLongitude());
        destino.CEP = geocode.getPostalCode();
        destino.PlaceID = geocode.getPlaceId();
        destino.MapsApiID = geocode.getMapsApiId();
        destino.CidadeDesc = geocode.getCity();
        destino.EstadoSigla = geocode.getState();
        return destino;
    }
}

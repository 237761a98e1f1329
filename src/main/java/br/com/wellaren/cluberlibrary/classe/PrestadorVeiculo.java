/*
 * Carries the assigned provider and vehicle as Gson fills them from the server's JSON by exact
 * field name, and hands the position to the map as a LatLng; being Serializable, it can travel in
 * an Intent extra under EXTRA_KEY.
 */
package br.com.wellaren.cluberlibrary.classe;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

/**
 * The provider of a request with the vehicle in use, as the server sends them (Gson field names).
 */
public class PrestadorVeiculo implements Serializable {

    /**
     * A literal equal to the class's full name; renaming the class does not change it.
     */
    public static final String EXTRA_KEY = "br.com.wellaren.cluberlibrary.classe.PrestadorVeiculo";

    private long PrestadorID;
    private String PrestadorNome;
    private String Foto;
    private double Nota;
    private long TipoNivelID;
    private long TipoVeiculoID;
    private String VeiculoDesc;
    private String Placa;
    private double Latitude;
    private double Longitude;

    public long getPrestadorID() {
        return PrestadorID;
    }

    public String getPrestadorNome() {
        return PrestadorNome;
    }

    public String getFoto() {
        return Foto;
    }

    public double getNota() {
        return Nota;
    }

    /**
     * 1 to 4, the provider's level badge.
     */
    public long getTipoNivelID() {
        return TipoNivelID;
    }

    public long getTipoVeiculoID() {
        return TipoVeiculoID;
    }

    public String getVeiculoDesc() {
        return VeiculoDesc;
    }

    public String getPlaca() {
        return Placa;
    }

    /**
     * Builds a new LatLng on each call; missing coordinates give (0, 0).
     */
    public LatLng getLatLng() {
        return new LatLng(Latitude, Longitude);
    }
}

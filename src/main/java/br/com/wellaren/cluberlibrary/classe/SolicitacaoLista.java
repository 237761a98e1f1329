/*
 * One row of the client's request history that Gson fills from JSON by exact field name; only
 * decodeJsonList creates these, and each getter returns its field as decoded.
 */
package br.com.wellaren.cluberlibrary.classe;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A request as the client's history lists it (Gson field names; dates yyyy-MM-dd'T'HH:mm:ss): its
 * date, status, value, origin and stops, enough for a row and its static map.
 */
public class SolicitacaoLista {
    private long SolicitacaoID;
    private Date DataHoraCriacao;
    private String StatusSolicitacaoDesc;
    private double ValorTotal;
    private String OrigemEndereco;
    /**
     * The origin coordinates arrive as strings, so callers must parse them before any numeric use.
     */
    private String OrigemLat;
    private String OrigemLon;
    /**
     * Starts empty so that a row without stops still yields a list, since Gson runs the default
     * constructor.
     */
    private List<DestinoLista> lstDestino = new ArrayList<>();

    /**
     * Nothing is caught here: malformed text throws JsonParseException to the caller, unlike
     * SaldoHistorico.decodeJsonList.
     */
    public static List<SolicitacaoLista> decodeJsonList(String json) {
        return new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create()
                .fromJson(json, new TypeToken<ArrayList<SolicitacaoLista>>(){}.getType());
    }

    public long getSolicitacaoID() {
        return SolicitacaoID;
    }

    public Date getDataHoraCriacao() {
        return DataHoraCriacao;
    }

    public String getStatusSolicitacaoDesc() {
        return StatusSolicitacaoDesc;
    }

    public double getValorTotal() {
        return ValorTotal;
    }

    public String getOrigemEndereco() {
        return OrigemEndereco;
    }

    public String getOrigemLat() {
        return OrigemLat;
    }

    public String getOrigemLon() {
        return OrigemLon;
    }

    public List<DestinoLista> getLstDestino() {
        return lstDestino;
    }
}

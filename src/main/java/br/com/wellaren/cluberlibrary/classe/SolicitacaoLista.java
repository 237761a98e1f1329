package br.com.wellaren.cluberlibrary.classe;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * A request as the client's history lists it (Gson field names; dates yyyy-MM-dd'T'HH:mm:ss): its
 * origin and its stops, enough for a row and its static map.
 */
public class SolicitacaoLista {
    private long SolicitacaoID;
    private String OrigemLat;
    private String OrigemLon;
    private List<DestinoLista> lstDestino = new ArrayList<>();

    public static List<SolicitacaoLista> decodeJsonList(String json) {
        return new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create()
                .fromJson(json, new TypeToken<ArrayList<SolicitacaoLista>>(){}.getType());
    }

    public long getSolicitacaoID() {
        return SolicitacaoID;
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

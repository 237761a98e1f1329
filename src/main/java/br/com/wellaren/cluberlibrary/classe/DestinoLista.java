package br.com.wellaren.cluberlibrary.classe;

/**
 * A stop of a request in the client's history list (SolicitacaoLista).
 */
public class DestinoLista {
    private String Lat;
    private String Lon;

    public String getLat() {
        return Lat;
    }

    public String getLon() {
        return Lon;
    }
}

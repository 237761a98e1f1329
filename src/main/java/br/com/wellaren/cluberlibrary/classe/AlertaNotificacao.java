/*
 * One alert, built by Gson from the server's JSON list, with a read flag the app can change
 * locally through setLido.
 */
package br.com.wellaren.cluberlibrary.classe;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.util.Date;
import java.util.List;

/**
 * A notification alert the server keeps for the user (a notice of the operator), read or not.
 */
public class AlertaNotificacao {
    private long AlertaNotificacaoID;
    private String Titulo;
    private String Mensagem;
    private Date DataHoraCriacao;
    private boolean Lido;

    public static List<AlertaNotificacao> decodeJsonList(String json) {
        try {
            // Dates must match yyyy-MM-dd'T'HH:mm:ss, with no zone or fraction. A bad date or
            // malformed JSON raises JsonParseException, and the caller gets null instead of a
            // list.
            return new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create()
                    .fromJson(json, new TypeToken<List<AlertaNotificacao>>() {}.getType());
        } catch (JsonParseException e) {
            return null;
        }
    }

    public long getAlertaNotificacaoID() {
        return AlertaNotificacaoID;
    }

    public String getTitulo() {
        return Titulo;
    }

    public String getMensagem() {
        return Mensagem;
    }

    public Date getDataHoraCriacao() {
        return DataHoraCriacao;
    }

    public boolean isLido() {
        return Lido;
    }

    public void setLido(boolean lido) {
        // This changes only this object; nothing here sends the change to the server.
        Lido = lido;
    }
}

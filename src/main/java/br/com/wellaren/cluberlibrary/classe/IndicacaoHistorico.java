/*
 * Turns a JSON array of referral events into a list of objects, each with an id, a creation time
 * and a text, using a Gson set up for the dates' text format.
 */
package br.com.wellaren.cluberlibrary.classe;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.util.Date;
import java.util.List;

/**
 * An event of the user's referrals (someone signed up or used the code, a bonus was credited).
 */
public class IndicacaoHistorico {
    private long IndicacaoHistoricoID;
    private Date DataHoraCriacao;
    private String Descricao;

    public static List<IndicacaoHistorico> decodeJsonList(String json) {
        try {
            // Dates must match the pattern exactly, with no zone or milliseconds, and are read in
            // the device's default zone; any other form fails parsing and lands in the catch.
            return new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create()
                    .fromJson(json, new TypeToken<List<IndicacaoHistorico>>() {}.getType());
        } catch (JsonParseException e) {
            // Bad JSON or a bad date gives null rather than an empty list, so callers must check
            // for it.
            return null;
        }
    }

    public long getIndicacaoHistoricoID() {
        return IndicacaoHistoricoID;
    }

    public Date getDataHoraCriacao() {
        return DataHoraCriacao;
    }

    public String getDescricao() {
        return Descricao;
    }
}

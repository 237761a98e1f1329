package br.com.wellaren.cluberlibrary.classe;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * The referral code a user ("DE", the one who refers) got for a campaign.
 */
public class IndicacaoDE {
    private long CampanhaIndicacaoID;
    private String Codigo;

    /**
     * Null when the text is not one.
     */
    public static IndicacaoDE decodeJson(String json) {
        try {
            return new Gson().fromJson(json, IndicacaoDE.class);
        } catch (JsonParseException e) {
            return null;
        }
    }

    public long getCampanhaIndicacaoID() {
        return CampanhaIndicacaoID;
    }

    public String getCodigo() {
        return Codigo;
    }
}

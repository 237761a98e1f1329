/*
 * Holds one Pix charge that Gson fills from server JSON by the private field names, so each field
 * name must match its JSON key exactly. Both decoders build a fresh Gson that reads dates as
 * yyyy-MM-dd'T'HH:mm:ss, and they return null instead of throwing when the text cannot be parsed.
 * Callers branch on isValido, isPago or isInvalido, then build the shown text from string
 * resources with the payment time or the server's status description.
 */
package br.com.wellaren.cluberlibrary.classe;

import android.content.res.Resources;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.util.AppUtil;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * A Pix charge: the code to pay (QRCode, "copia e cola"), its value and status. Status 1 waits
 * for payment, 2 is paid, 3 is void (expired or its request cancelled).
 */
public class Pix implements Serializable {
    public static final String EXTRA_KEY = Pix.class.getName();

    /**
     * Values of StatusPixID; any other value, such as 0 when the JSON lacks the key, makes
     * isValido, isPago and isInvalido all false.
     */
    private static final long STATUS_VALIDO = 1;
    private static final long STATUS_PAGO = 2;
    private static final long STATUS_INVALIDO = 3;

    private long PixID;
    private String QRCode;
    private double Valor;
    private long StatusPixID;
    private String StatusPixDesc;
    private Date DataHoraCriacao;
    private Date DataHoraPagamento;

    private static Gson gson() {
        return new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();
    }

    /**
     * Null when the text is not a charge.
     */
    public static Pix decodeJson(String json) {
        try {
            return gson().fromJson(json, Pix.class);
        } catch (JsonParseException e) {
            // Also covers JsonSyntaxException, which extends JsonParseException.
            return null;
        }
    }

    public static List<Pix> decodeJsonList(String json) {
        try {
            return gson().fromJson(json, new TypeToken<List<Pix>>() {}.getType());
        } catch (JsonParseException e) {
            return null;
        }
    }

    public long getPixID() {
        return PixID;
    }

    public String getQRCode() {
        return QRCode;
    }

    public double getValor() {
        return Valor;
    }

    public String getStatusPixDesc() {
        return StatusPixDesc;
    }

    public Date getDataHoraCriacao() {
        return DataHoraCriacao;
    }

    public boolean isValido() {
        return StatusPixID == STATUS_VALIDO;
    }

    public boolean isPago() {
        return StatusPixID == STATUS_PAGO;
    }

    public boolean isInvalido() {
        return StatusPixID == STATUS_INVALIDO;
    }

    public String getMsgStatusPago(Resources resources) {
        // Fills pix_status_pago with DataHoraPagamento as AppUtil.formatDateTime renders it.
        return resources.getString(R.string.pix_status_pago, AppUtil.formatDateTime(DataHoraPagamento));
    }

    public String getMsgStatusInvalido(Resources resources) {
        // The reason shown is the server's StatusPixDesc, not a local text.
        return resources.getString(R.string.pix_status_invalido, StatusPixDesc);
    }
}

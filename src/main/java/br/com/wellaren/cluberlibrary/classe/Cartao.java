package br.com.wellaren.cluberlibrary.classe;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.ui.CartaoTokenActivity;
import br.com.wellaren.cluberlibrary.util.AppUtil;

import com.google.gson.Gson;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * A card saved by the client. The server sends only the masked number; status 2 is approved.
 */
public class Cartao implements Serializable {
    public static final String EXTRA_KEY = Cartao.class.getName();

    private static final long STATUS_APROVADO = 2;

    private long CartaoID;
    private String TipoCartao;
    private String NumeroCartao;
    private String NomeNoCartao;
    private int ValidadeMes;
    private int ValidadeAno;
    private long StatusCartaoID;
    private String StatusCartaoDesc;
    private String BandeiraCartaoImg;

    public long getCartaoID() {
        return CartaoID;
    }

    public String getNumeroCartao() {
        return NumeroCartao;
    }

    public String getNomeNoCartao() {
        return NomeNoCartao;
    }

    public String getValidadeMes() {
        return (ValidadeMes < 10 ? "0" : "") + ValidadeMes;
    }

    public String getValidadeAno() {
        return String.valueOf(ValidadeAno);
    }

    public String getStatusCartaoDesc() {
        return StatusCartaoDesc;
    }

    public String getBandeiraCartaoImg() {
        return BandeiraCartaoImg;
    }

    public boolean isAprovado() {
        return StatusCartaoID == STATUS_APROVADO;
    }

    /**
     * "C" is a credit card, "D" a debit card.
     */
    public String getTipoCartaoText(Resources resources) {
        return resources.getString("D".equals(TipoCartao) ? R.string.cartao_tipo_debito : R.string.cartao_tipo_credito);
    }

    /**
     * When the server refuses a payment because the card's token must be made again, its error
     * object carries the card ("CartaoToken") and the branch ("FilialID"): the screen that asks the
     * user for the card number and CVV again. Null when the error asks for nothing of the kind.
     */
    public static Intent getIntentCartaoToken(Context context, JSONObject obj, long usuarioId) {
        JSONObject cartao = (obj == null ? null : obj.optJSONObject("CartaoToken"));
        if (cartao == null) {
            return null;
        }
        return new Intent(context, CartaoTokenActivity.class)
                .putExtra(EXTRA_KEY, new Gson().fromJson(cartao.toString(), Cartao.class))
                .putExtra(CartaoTokenActivity.EXTRA_FILIAL_ID, obj.optLong("FilialID"));
    }

    /**
     * When the gateway needs the device fingerprint, the error object carries the page that takes
     * it ("GetnetDeviceIDUrl"); the page hands the fingerprint back through the web view's
     * callback. Null when the error asks for nothing of the kind.
     */
    public static Intent getIntentGetnetDeviceID(Context context, JSONObject obj, long usuarioId) {
        String url = (obj == null ? null : obj.optString("GetnetDeviceIDUrl", null));
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        url = Uri.parse(url).buildUpon().appendQueryParameter("usuarioID", String.valueOf(usuarioId)).build().toString();
        return AppUtil.getIntentWebView(context, url, true, null);
    }
}

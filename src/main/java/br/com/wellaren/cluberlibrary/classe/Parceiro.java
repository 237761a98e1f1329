/*
 * Holds a partner business's data for the list and detail screens and builds three derived texts
 * from it. These are the discount as a formatted string, the rules link filled with the logged
 * user's stored data, and a one-line address made only from the parts that are present. All other
 * fields are returned as received.
 */
package br.com.wellaren.cluberlibrary.classe;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.util.AppUtil;
import br.com.wellaren.cluberlibrary.util.SharedPreferencesUtil;

import java.io.Serializable;

/**
 * A partner (Parceiro) as Parceiro/ListaParceiro gives it: its photos, texts, discount (a
 * percentage), address, phone, coordinates (text, "0" when unknown) and the link of its rules;
 * passed to the detail screen under EXTRA_KEY.
 */
public class Parceiro implements Serializable {
    public static final String EXTRA_KEY = "br.com.wellaren.cluberlibrary.classe.Parceiro";

    private long ParceiroID;
    private String ParceiroNome;
    private String Foto;
    private String FotoCapa;
    private String DescricaoPromocao;
    private double Desconto;
    private String DescricaoFuncionamento;
    private String Descricao;
    private String DescricaoRegra;
    private String CampoURL;
    private String Logradouro;
    private String Numero;
    private String Bairro;
    private String CidadeDesc;
    private String EstadoSigla;
    private String Celular;
    private String Latitude;
    private String Longitude;

    public long getParceiroID() {
        return ParceiroID;
    }

    public String getParceiroNome() {
        return ParceiroNome;
    }

    public String getFoto() {
        return Foto;
    }

    public String getFotoCapa() {
        return FotoCapa;
    }

    public String getDescricaoPromocao() {
        return DescricaoPromocao;
    }

    public String getDescontoText(Resources resources) {
        // The number formatted by AppUtil.formatDecimal fills the parceria_desconto resource text,
        // so the wording around it comes from resources.
        return resources.getString(R.string.parceria_desconto, AppUtil.formatDecimal(Desconto, 0, 2));
    }

    public String getDescricaoFuncionamento() {
        return DescricaoFuncionamento;
    }

    public String getDescricao() {
        return Descricao;
    }

    public String getDescricaoRegra() {
        return DescricaoRegra;
    }

    public String getCampoURL() {
        return CampoURL;
    }

    /**
     * CampoURL with the logged user's data in place of the fields it names: {ClienteID}, {Nome},
     * {Email} and {Celular}.
     */
    public String getCampoURLAlterada(Context context) {
        // Reads the app-wide preferences through the application context, so any Context works
        // here.
        SharedPreferences sharedPreferences = SharedPreferencesUtil.getAppSharedPreferences(context.getApplicationContext());
        // Missing preferences become 0 or empty text. Name, email and phone are encoded with
        // Uri.encode, so a value such as "A B" becomes "A%20B" and can't break the link; the
        // numeric id needs no encoding. A null CampoURL throws here.
        return CampoURL.replace("{ClienteID}", String.valueOf(sharedPreferences.getLong("USUARIO_ID", 0)))
                .replace("{Nome}", Uri.encode(sharedPreferences.getString("NOME", "")))
                .replace("{Email}", Uri.encode(sharedPreferences.getString("EMAIL", "")))
                .replace("{Celular}", Uri.encode(sharedPreferences.getString("TELEFONE", "")));
    }

    /**
     * "Logradouro, Numero - Bairro - Cidade/UF", leaving out the parts not given.
     */
    public String getEnderecoCompleto() {
        StringBuilder texto = new StringBuilder();
        // With Logradouro "L", Numero "10", an empty Bairro, CidadeDesc "C" and EstadoSigla "UF",
        // the result is "L, 10 - C/UF".
        juntar(texto, ", ", Logradouro);
        juntar(texto, ", ", Numero);
        juntar(texto, " - ", Bairro);
        juntar(texto, " - ", CidadeDesc);
        juntar(texto, "/", EstadoSigla);
        return texto.toString();
    }

    private static void juntar(StringBuilder texto, String separador, String parte) {
        if (!TextUtils.isEmpty(parte)) {
            // A separator goes before a part only when text already exists, so the result never
            // starts with one. An absent part drops its own separator, so with only Logradouro "L"
            // and CidadeDesc "C" the result is "L - C".
            texto.append(texto.length() > 0 ? separador : "").append(parte);
        }
    }

    public String getCelular() {
        return Celular;
    }

    public String getLatitude() {
        return Latitude;
    }

    public String getLongitude() {
        return Longitude;
    }
}

/*
 * A referral campaign decoded by Gson, plus two helpers for the referral screen. addSectionsToList
 * turns the flat list into rows interleaved with header objects. getMsgRegras builds the rules
 * text from the description and both bonuses.
 */
package br.com.wellaren.cluberlibrary.classe;

import android.content.res.Resources;

import br.com.wellaren.cluberlibrary.R;
import br.com.wellaren.cluberlibrary.generic.GenericObject;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A referral campaign: whom to refer (PARA_TipoEntidadeID 1 clients, 2 providers), the bonus of
 * the one who refers (ValorDE) and of the one referred (ValorPARA), and the user's code, empty
 * until generated.
 */
public class CampanhaIndicacao {
    private long CampanhaIndicacaoID;
    private String Descricao;
    private long PARA_TipoEntidadeID;
    private double ValorDE;
    private double ValorPARA;
    private String Codigo;

    public static List<CampanhaIndicacao> decodeJsonList(String json) {
        try {
            // Malformed JSON yields null rather than an exception, so callers must check for null.
            return new Gson().fromJson(json, new TypeToken<List<CampanhaIndicacao>>() {}.getType());
        } catch (JsonParseException e) {
            return null;
        }
    }

    /**
     * The campaigns grouped by whom they refer, each group under a section header.
     */
    public static List<Object> addSectionsToList(Resources resources, List<CampanhaIndicacao> list) {
        // Sorts a copy, so the caller's list keeps its order. Collections.sort is stable, so
        // campaigns of the same type stay in the server's order.
        List<CampanhaIndicacao> sorted = new ArrayList<>(list);
        Collections.sort(sorted, new Comparator<CampanhaIndicacao>() {
            @Override
            public int compare(CampanhaIndicacao a, CampanhaIndicacao b) {
                return Long.compare(a.PARA_TipoEntidadeID, b.PARA_TipoEntidadeID);
            }
        });

        List<Object> result = new ArrayList<>();
        // Starting at -1 makes the first item always open a header. Example: types [2, 1, 2] sort
        // to [1, 2, 2] and become client header, 1, provider header, 2, 2; an empty list gives an
        // empty result.
        long tipo = -1;
        for (CampanhaIndicacao item : sorted) {
            if (item.PARA_TipoEntidadeID != tipo) {
                tipo = item.PARA_TipoEntidadeID;
                // Only type 2 gets the provider header; every other type, 0 included, gets the
                // client label, but each distinct type still opens its own section.
                result.add(GenericObject.createSection(resources.getString(
                        tipo == 2 ? R.string.campanha_indicacao_section_prestador : R.string.campanha_indicacao_section_cliente)));
            }
            result.add(item);
        }
        return result;
    }

    public long getCampanhaIndicacaoID() {
        return CampanhaIndicacaoID;
    }

    public long getPARA_TipoEntidadeID() {
        return PARA_TipoEntidadeID;
    }

    public String getCodigo() {
        return Codigo;
    }

    public void setCodigo(String codigo) {
        Codigo = codigo;
    }

    public String getMsgRegras(Resources resources) {
        // Both bonuses are formatted through valor with the currency symbol, then fill the rules
        // string after the description.
        return resources.getString(R.string.campanha_indicacao_regras, Descricao,
                resources.getString(R.string.valor, resources.getString(R.string.moeda), ValorDE),
                resources.getString(R.string.valor, resources.getString(R.string.moeda), ValorPARA));
    }
}

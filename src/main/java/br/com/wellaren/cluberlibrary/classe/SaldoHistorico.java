/*
 * One balance-statement row that Gson fills from JSON by exact field name; only decodeJsonList
 * creates these, and after that the fields are reached only through read-only getters.
 */
package br.com.wellaren.cluberlibrary.classe;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.util.Date;
import java.util.List;

/**
 * An entry of the client's balance statement: what moved the balance (Valor, negative for a
 * debit) and the balance after it.
 */
public class SaldoHistorico {
    private long SaldoHistoricoID;
    private Date DataHoraCriacao;
    private String Descricao;
    private double Valor;
    /**
     * The balance after this entry, as sent by the server; nothing here recomputes it from Valor.
     */
    private double Saldo;

    /**
     * Builds a Gson that reads dates as yyyy-MM-dd'T'HH:mm:ss on each call; text Gson cannot parse
     * yields null, so callers must handle a null list.
     */
    public static List<SaldoHistorico> decodeJsonList(String json) {
        try {
            return new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create()
                    .fromJson(json, new TypeToken<List<SaldoHistorico>>() {}.getType());
        } catch (JsonParseException e) {
            return null;
        }
    }

    public long getSaldoHistoricoID() {
        return SaldoHistoricoID;
    }

    public Date getDataHoraCriacao() {
        return DataHoraCriacao;
    }

    public String getDescricao() {
        return Descricao;
    }

    public double getValor() {
        return Valor;
    }

    public double getSaldo() {
        return Saldo;
    }
}

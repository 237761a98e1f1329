/*
 * Holds one goods item of a delivery destination, filled from the data by field name and passed
 * between screens as a Serializable under EXTRA_KEY. It has no setters, so every value comes only
 * from the deserialized data.
 */
package br.com.wellaren.cluberlibrary.classe;

import java.io.Serializable;

/**
 * A goods item of a destination with its category, as the server sends it. Measures are in
 * centimetres, the weight in kilograms.
 */
public class MercadoriaCategoria implements Serializable {
    /**
     * The key is built from the class name, so renaming or moving the class changes it; sender and
     * receiver both read this constant and stay matched.
     */
    public static final String EXTRA_KEY = MercadoriaCategoria.class.getName();

    private long MercadoriaID;
    private String Descricao;
    private long CategoriaMercadoriaID;
    private String CategoriaMercadoriaDesc;
    /**
     * Altura, Largura and Comprimento are whole centimetres, so fractional sizes can't be held,
     * while Peso and Valor are doubles.
     */
    private int Altura;
    private int Largura;
    private int Comprimento;
    private int Quantidade;
    private double Peso;
    private double Valor;
    /**
     * Gson leaves this null when the data has no such field.
     */
    private String DocumentoFiscal;

    public long getMercadoriaID() {
        return MercadoriaID;
    }

    public String getDescricao() {
        return Descricao;
    }

    public long getCategoriaMercadoriaID() {
        return CategoriaMercadoriaID;
    }

    public String getCategoriaMercadoriaDesc() {
        return CategoriaMercadoriaDesc;
    }

    public int getAltura() {
        return Altura;
    }

    public int getLargura() {
        return Largura;
    }

    public int getComprimento() {
        return Comprimento;
    }

    public int getQuantidade() {
        return Quantidade;
    }

    public double getPeso() {
        return Peso;
    }

    public double getValor() {
        return Valor;
    }

    public String getDocumentoFiscal() {
        return DocumentoFiscal;
    }
}

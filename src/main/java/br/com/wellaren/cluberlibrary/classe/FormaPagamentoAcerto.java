package br.com.wellaren.cluberlibrary.classe;

import java.io.Serializable;

/**
 * A payment method of the client's account (settlements): a kind of payment, or a saved card
 * (type 1 with its Cartao).
 */
public class FormaPagamentoAcerto implements Serializable {
    public static final String EXTRA_KEY = FormaPagamentoAcerto.class.getName();

    private long TipoPagamentoAcertoID;
    private String TipoPagamentoAcertoDesc;
    private String Icone;
    private Cartao Cartao;

    public long getTipoPagamentoAcertoID() {
        return TipoPagamentoAcertoID;
    }

    public String getTipoPagamentoAcertoDesc() {
        return TipoPagamentoAcertoDesc;
    }

    public String getIcone() {
        return Icone;
    }

    public Cartao getCartao() {
        return Cartao;
    }

    public boolean isCartao() {
        return Cartao != null;
    }

    /**
     * A saved card counts only once approved; other methods always do.
     */
    public boolean isAprovado() {
        return Cartao == null || Cartao.isAprovado();
    }
}

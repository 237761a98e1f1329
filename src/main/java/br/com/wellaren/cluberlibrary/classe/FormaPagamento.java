package br.com.wellaren.cluberlibrary.classe;

import android.content.res.Resources;

import br.com.wellaren.cluberlibrary.R;

import java.io.Serializable;

/**
 * A payment method for a request: a kind of payment (TipoPagamentoID), or a saved card with its
 * Cartao. PossePagamento 2 means the provider receives the payment; ReceberColetaOuEntrega tells
 * whether at pickup ("C") or at delivery ("E"). ViaApp: charged through the app.
 */
public class FormaPagamento implements Serializable {
    public static final String EXTRA_KEY = FormaPagamento.class.getName();

    /** Billed clients pay by invoice. */
    private static final long TIPO_PAGAMENTO_FATURADO = 3;

    private long TipoPagamentoID;
    private String TipoPagamentoDesc;
    private String Descricao;
    private String Informacao;
    private String Icone;
    private Cartao Cartao;
    private int PossePagamento;
    private String ReceberColetaOuEntrega;
    private boolean ViaApp;

    public static FormaPagamento newFaturado(Resources resources) {
        FormaPagamento formaPagamento = new FormaPagamento();
        formaPagamento.TipoPagamentoID = TIPO_PAGAMENTO_FATURADO;
        formaPagamento.TipoPagamentoDesc = resources.getString(R.string.forma_pagamento_faturado);
        formaPagamento.Descricao = formaPagamento.TipoPagamentoDesc;
        return formaPagamento;
    }

    public long getTipoPagamentoID() {
        return TipoPagamentoID;
    }

    public String getTipoPagamentoDesc() {
        return TipoPagamentoDesc;
    }

    /**
     * The text of the chosen method (for a card, with its masked number).
     */
    public String getDescricao() {
        return Descricao;
    }

    public String getInformacao() {
        return Informacao;
    }

    public String getIcone() {
        return Icone;
    }

    public Cartao getCartao() {
        return Cartao;
    }

    public long getCartaoID() {
        return Cartao == null ? 0 : Cartao.getCartaoID();
    }

    public boolean isCartao() {
        return Cartao != null;
    }

    /**
     * A saved card can be chosen only once approved; other methods always can.
     */
    public boolean isAprovado() {
        return Cartao == null || Cartao.isAprovado();
    }

    public int getPossePagamento() {
        return PossePagamento;
    }

    public String getReceberColetaOuEntrega() {
        return ReceberColetaOuEntrega;
    }

    public boolean isViaApp() {
        return ViaApp;
    }
}

package br.com.wellaren.cluberlibrary.classe;

import br.com.wellaren.cluberlibrary.util.AppUtil;

import java.io.Serializable;

/**
 * A balance top-up amount: the credit it gives, the discount on it, what is paid, and a note.
 */
public class ValorRecarga implements Serializable {
    private long ValorRecargaID;
    private double ValorCredito;
    private double Desconto;
    private String Mensagem;

    public long getValorRecargaID() {
        return ValorRecargaID;
    }

    public double getValorCredito() {
        return ValorCredito;
    }

    /**
     * The discount, as a percentage of the credit.
     */
    public double getDesconto() {
        return Desconto;
    }

    public String getDescontoPorcentagemText() {
        return AppUtil.formatDecimal(Desconto, 0, 2) + "%";
    }

    public double getValorPagar() {
        return ValorCredito * (1 - Desconto / 100);
    }

    public String getMensagem() {
        return Mensagem;
    }
}

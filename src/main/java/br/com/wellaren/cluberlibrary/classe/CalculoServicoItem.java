/*
 * Holds one service option's price breakdown, filled from the server's calculation, since the
 * class has no setters or constructor to set it otherwise. Because it is Serializable, it travels
 * between screens as an Intent extra under EXTRA_KEY. The getters return the fields as stored. The
 * one exception is getFatorTabelaDinamicaAux, which substitutes 1 for a missing factor.
 */
package br.com.wellaren.cluberlibrary.classe;

import java.io.Serializable;

/**
 * The price of a service for a request, as the server calculates it (Gson field names): the
 * total and its parts, the dynamic factor (1 = none) and the cashback (TipoCashBackID 1 = percent
 * of Valor, 2 = amount). Distancia is in km.
 */
public class CalculoServicoItem implements Serializable {

    /**
     * The sender and the receiver must both use this constant to find the object among an Intent's
     * extras.
     */
    public static final String EXTRA_KEY = "br.com.wellaren.cluberlibrary.classe.CalculoServicoItem";

    /**
     * The field names are the JSON keys, so renaming a field breaks its mapping to the server's
     * response.
     */
    private long ServicoItemID;
    private long TipoCashBackID;
    private long TipoClienteID;
    private String ServicoNome;
    private String Icone;
    private String Mensagem;
    private String MensagemAgendamento;
    private String EmpresaNome;
    private double Valor;
    private double ValorTotal;
    private double ValorMinimo;
    private double ValorBase;
    private double ValorTempo;
    private double ValorDistancia;
    private double ValorRetiradaPassageiro;
    private double ValorRetornoPrestador;
    private double CustoFixo;
    private double ValorParadaAdicional;
    private double ValorTotalFaixaPrecoCidade;
    private double ValorSubtotal;
    private double SaldoPendente;
    /**
     * Stored raw, so 0 when absent; callers wanting a usable multiplier go through
     * getFatorTabelaDinamicaAux.
     */
    private double FatorTabelaDinamica;
    private double ValorCashBack;
    private double Distancia;
    private double ValorRetornoPagamento;
    private boolean ExibeMensagemPopUp;
    private boolean PrecoPreCalculado;
    private boolean RecalcularRetiradaPassageiro;
    private boolean CobrarRetiradaPassageiro;

    public long getServicoItemID() {
        return ServicoItemID;
    }

    public long getTipoCashBackID() {
        return TipoCashBackID;
    }

    /**
     * 2: the client is billed.
     */
    public long getTipoClienteID() {
        return TipoClienteID;
    }

    public String getServicoNome() {
        return ServicoNome;
    }

    public String getIcone() {
        return Icone;
    }

    public String getMensagem() {
        return Mensagem;
    }

    public String getMensagemAgendamento() {
        return MensagemAgendamento;
    }

    public String getEmpresaNome() {
        return EmpresaNome;
    }

    public double getValor() {
        return Valor;
    }

    public double getValorTotal() {
        return ValorTotal;
    }

    public double getValorMinimo() {
        return ValorMinimo;
    }

    public double getValorBase() {
        return ValorBase;
    }

    public double getValorTempo() {
        return ValorTempo;
    }

    public double getValorDistancia() {
        return ValorDistancia;
    }

    public double getValorRetiradaPassageiro() {
        return ValorRetiradaPassageiro;
    }

    public double getValorRetornoPrestador() {
        return ValorRetornoPrestador;
    }

    public double getCustoFixo() {
        return CustoFixo;
    }

    public double getValorParadaAdicional() {
        return ValorParadaAdicional;
    }

    public double getValorTotalFaixaPrecoCidade() {
        return ValorTotalFaixaPrecoCidade;
    }

    public double getValorSubtotal() {
        return ValorSubtotal;
    }

    public double getSaldoPendente() {
        return SaldoPendente;
    }

    public double getFatorTabelaDinamica() {
        return FatorTabelaDinamica;
    }

    public double getValorCashBack() {
        return ValorCashBack;
    }

    public double getDistancia() {
        return Distancia;
    }

    /**
     * The dynamic factor, 1 when the server sends none.
     */
    public double getFatorTabelaDinamicaAux() {
        // For example, 1.5 stays 1.5, while 0 (absent) or -2 becomes 1, so a price multiplied by
        // it keeps its value when no factor came.
        return FatorTabelaDinamica > 0 ? FatorTabelaDinamica : 1;
    }

    public double getValorRetornoPagamentoAux() {
        // Unlike getFatorTabelaDinamicaAux, this applies no default: it returns 0 when the server
        // sent no value.
        return ValorRetornoPagamento;
    }

    public boolean isExibeMensagemPopUp() {
        return ExibeMensagemPopUp;
    }

    public boolean isPrecoPreCalculado() {
        return PrecoPreCalculado;
    }

    public boolean isRecalcularRetiradaPassageiro() {
        return RecalcularRetiradaPassageiro;
    }

    public boolean isCobrarRetiradaPassageiro() {
        return CobrarRetiradaPassageiro;
    }
}

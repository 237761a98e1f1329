package br.com.wellaren.cluberlibrary.classe;

import com.google.gson.GsonBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The delivery the client is putting together, as the screens hand it on: the draft the server
 * keeps (id, vehicle group, origin, destinations with their goods), then what the summary adds
 * (the priced services, the chosen service, payment and coupon, the gateway's fingerprint).
 */
public class SolicitacaoEntrega implements Serializable {
    public static final String EXTRA_KEY = SolicitacaoEntrega.class.getName();

    private long SolicitacaoID;
    private AgrupamentoVeiculo objAgrupamentoVeiculo;
    private Destino objOrigemEndereco;
    private List<DestinoMercadoria> listDestinoMercadorias = new ArrayList<>();
    private CalculoServicoItem objCalculoServicoItem;
    private long TipoPagamentoID;
    private long CartaoID;
    private double Valor;
    private double ValorDesconto;
    private Promocao objPromocao;
    private String GetnetDeviceFingerprint;
    private String jsonLstCalculoServicoItem;

    /**
     * The draft as the server keeps it.
     */
    public static SolicitacaoEntrega fromSolicitacaoCliente(SolicitacaoClienteEntrega obj) {
        SolicitacaoEntrega solicitacao = new SolicitacaoEntrega();
        solicitacao.SolicitacaoID = obj.getObjSolicitacao().getSolicitacaoID();
        solicitacao.objAgrupamentoVeiculo = obj.getObjAgrupamentoVeiculo();
        solicitacao.objOrigemEndereco = obj.getObjOrigem();
        solicitacao.listDestinoMercadorias = obj.getLstDestino();
        return solicitacao;
    }

    public long getSolicitacaoId() {
        return SolicitacaoID;
    }

    public AgrupamentoVeiculo getObjAgrupamentoVeiculo() {
        return objAgrupamentoVeiculo;
    }

    public void setObjAgrupamentoVeiculo(AgrupamentoVeiculo objAgrupamentoVeiculo) {
        this.objAgrupamentoVeiculo = objAgrupamentoVeiculo;
    }

    public Destino getObjOrigemEndereco() {
        return objOrigemEndereco;
    }

    public List<DestinoMercadoria> getListDestinoMercadorias() {
        return listDestinoMercadorias;
    }

    /**
     * The chosen service and payment, with the value and the coupon's discount on it (none when
     * the coupon does not hold for them).
     */
    public void setRotaPagamento(CalculoServicoItem objCalculoServicoItem, FormaPagamento objFormaPagamento) {
        this.objCalculoServicoItem = objCalculoServicoItem;
        TipoPagamentoID = objFormaPagamento.getTipoPagamentoID();
        CartaoID = objFormaPagamento.getCartaoID();
        Valor = objCalculoServicoItem.getValorTotal();
        ValorDesconto = objPromocao != null && objPromocao.isValido(TipoPagamentoID, objCalculoServicoItem.getServicoItemID(), Valor)
                ? objPromocao.getValorDesconto(objCalculoServicoItem) : 0;
    }

    public CalculoServicoItem getObjCalculoServicoItem() {
        return objCalculoServicoItem;
    }

    /**
     * The chosen service as JSON, in the server's form.
     */
    public String getJsonCalculoServicoItem() {
        return new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create().toJson(objCalculoServicoItem);
    }

    public long getTipoPagamentoID() {
        return TipoPagamentoID;
    }

    public long getCartaoID() {
        return CartaoID;
    }

    public double getValor() {
        return Valor;
    }

    public double getValorDesconto() {
        return ValorDesconto;
    }

    public Promocao getObjPromocao() {
        return objPromocao;
    }

    public void setObjPromocao(Promocao objPromocao) {
        this.objPromocao = objPromocao;
    }

    public String getGetnetDeviceFingerprint() {
        return GetnetDeviceFingerprint;
    }

    public void setGetnetDeviceFingerprint(String getnetDeviceFingerprint) {
        GetnetDeviceFingerprint = getnetDeviceFingerprint;
    }

    public String getJsonLstCalculoServicoItem() {
        return jsonLstCalculoServicoItem;
    }

    public void setJsonLstCalculoServicoItem(String jsonLstCalculoServicoItem) {
        this.jsonLstCalculoServicoItem = jsonLstCalculoServicoItem;
    }
}

package br.com.wellaren.cluberlibrary.classe;

import br.com.wellaren.cluberlibrary.location.Geocode;

import java.io.Serializable;

/**
 * A sale being put together in VendaInsActivity: the address it is for (its one destination), the
 * service priced there with the server's JSON of that price, the payment, a note and the device
 * fingerprint the card gateway may ask for.
 */
public class SolicitacaoVenda implements Serializable {

    private Destino objDestino;
    private CalculoServicoItem objCalculoServicoItem;
    private String jsonCalculoServicoItem;
    private long TipoPagamentoID;
    private long CartaoID;
    private String Observacao;
    private String GetnetDeviceFingerprint;

    public void setDestino(Geocode geocode) {
        objDestino = Destino.fromGeocode(geocode, 0, 1);
    }

    public Destino getObjDestino() {
        return objDestino;
    }

    public CalculoServicoItem getObjCalculoServicoItem() {
        return objCalculoServicoItem;
    }

    /**
     * The service chosen, as priced, and the JSON the server gave for it (sent back as is).
     */
    public void setRota(CalculoServicoItem objCalculoServicoItem, String json) {
        this.objCalculoServicoItem = objCalculoServicoItem;
        this.jsonCalculoServicoItem = json;
    }

    public String getJsonCalculoServicoItem() {
        return jsonCalculoServicoItem;
    }

    /**
     * The price of the service chosen, 0 while there is none.
     */
    public double getValor() {
        return objCalculoServicoItem == null ? 0 : objCalculoServicoItem.getValorTotal();
    }

    public void setPagamento(FormaPagamento objFormaPagamento) {
        TipoPagamentoID = objFormaPagamento.getTipoPagamentoID();
        CartaoID = objFormaPagamento.getCartaoID();
    }

    public long getTipoPagamentoID() {
        return TipoPagamentoID;
    }

    public long getCartaoID() {
        return CartaoID;
    }

    public String getObservacao() {
        return Observacao;
    }

    public void setObservacao(String observacao) {
        Observacao = observacao;
    }

    public String getGetnetDeviceFingerprint() {
        return GetnetDeviceFingerprint;
    }

    public void setGetnetDeviceFingerprint(String getnetDeviceFingerprint) {
        GetnetDeviceFingerprint = getnetDeviceFingerprint;
    }
}

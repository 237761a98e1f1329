package br.com.wellaren.cluberlibrary.classe;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A delivery as the server sends it (Gson field names; dates yyyy-MM-dd'T'HH:mm:ss): the request,
 * its vehicle group, origin and destinations with their goods, and, once confirmed, its status,
 * service, value and payment. The chat flags tell whether the pickup's chats are open.
 */
public class SolicitacaoClienteEntrega implements Serializable {
    public static final String EXTRA_KEY = SolicitacaoClienteEntrega.class.getName();

    private Solicitacao objSolicitacao;
    private AgrupamentoVeiculo objAgrupamentoVeiculo;
    private Destino objOrigem;
    private List<DestinoMercadoria> lstDestino = new ArrayList<>();
    private FormaPagamento objFormaPagamento;
    private String StatusSolicitacaoDesc;
    private String ServicoNome;
    private double ValorTotal;
    private boolean ExibeChatColetaAdmin;
    private boolean ExibeChatColetaClientePrestador;

    /**
     * Null when the text is no delivery (such as "null").
     */
    public static SolicitacaoClienteEntrega decodeJson(String json) {
        try {
            return new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create().fromJson(json, SolicitacaoClienteEntrega.class);
        } catch (JsonParseException e) {
            return null;
        }
    }

    public Solicitacao getObjSolicitacao() {
        return objSolicitacao;
    }

    public AgrupamentoVeiculo getObjAgrupamentoVeiculo() {
        return objAgrupamentoVeiculo;
    }

    public Destino getObjOrigem() {
        return objOrigem;
    }

    public List<DestinoMercadoria> getLstDestino() {
        return lstDestino;
    }

    public FormaPagamento getObjFormaPagamento() {
        return objFormaPagamento;
    }

    public String getStatusSolicitacaoDesc() {
        return StatusSolicitacaoDesc;
    }

    public String getServicoNome() {
        return ServicoNome;
    }

    public double getValorTotal() {
        return ValorTotal;
    }

    public boolean showChatColetaAdmin() {
        return ExibeChatColetaAdmin;
    }

    public boolean showChatColetaClientePrestador() {
        return ExibeChatColetaClientePrestador;
    }
}

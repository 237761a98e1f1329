/*
 * Holds one vehicle grouping as a read-only bundle of an ID, description, message, image reference
 * and five flags, exposed only through getters. The flags are plain booleans, so any not set on an
 * instance read as false. EXTRA_KEY is the class's fully qualified name, a key string under which
 * Serializable instances can be stored.
 */
package br.com.wellaren.cluberlibrary.classe;

import java.io.Serializable;

public class AgrupamentoVeiculo implements Serializable {
    public static final String EXTRA_KEY = AgrupamentoVeiculo.class.getName();

    private long AgrupamentoVeiculoID;
    private String AgrupamentoVeiculoDesc;
    private String Mensagem;
    private String ImagemAgrupamento;

    private boolean InformaMedidas;
    private boolean InformaPeso;
    private boolean InformaProdutos;
    private boolean InformaDocumentoFiscal;
    private boolean ProdutoUnico;

    public long getAgrupamentoVeiculoID() {
        return AgrupamentoVeiculoID;
    }

    public String getAgrupamentoVeiculoDesc() {
        return AgrupamentoVeiculoDesc;
    }

    public String getMensagem() {
        return Mensagem;
    }

    public String getImagemAgrupamento() {
        return ImagemAgrupamento;
    }

    public boolean isInformaMedidas() {
        return InformaMedidas;
    }

    public boolean isInformaPeso() {
        return InformaPeso;
    }

    public boolean isInformaProdutos() {
        return InformaProdutos;
    }

    public boolean isInformaDocumentoFiscal() {
        return InformaDocumentoFiscal;
    }

    public boolean isProdutoUnico() {
        return ProdutoUnico;
    }
}

package br.com.wellaren.cluberlibrary.classe;

import java.io.Serializable;

/**
 * The user's address as the server keeps it; EnderecoID is null while the user has none. State
 * and city are 0 when not set.
 */
public class Endereco implements Serializable {
    private Long EnderecoID;
    private String Logradouro;
    private String Numero;
    private String Complemento;
    private String Bairro;
    private String CEP;
    private long EstadoID;
    private long CidadeID;

    public Long getEnderecoID() {
        return EnderecoID;
    }

    public String getLogradouro() {
        return Logradouro;
    }

    public String getNumero() {
        return Numero;
    }

    public String getComplemento() {
        return Complemento;
    }

    public String getBairro() {
        return Bairro;
    }

    public String getCEP() {
        return CEP;
    }

    public long getEstadoID() {
        return EstadoID;
    }

    public long getCidadeID() {
        return CidadeID;
    }
}

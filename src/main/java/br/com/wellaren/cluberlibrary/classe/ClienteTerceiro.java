package br.com.wellaren.cluberlibrary.classe;

import java.io.Serializable;

/**
 * The passenger of a trip asked for someone else; the request carries the name as its contact
 * (Solicitacao.NomeContato).
 */
public class ClienteTerceiro implements Serializable {

    public static final String EXTRA_KEY = "br.com.wellaren.cluberlibrary.classe.ClienteTerceiro";

    private String Nome;

    public ClienteTerceiro(String nome) {
        Nome = nome;
    }

    public String getNome() {
        return Nome;
    }
}

/*
 * Carries one rating record: its own ID, the related SolicitacaoID and ClienteID, an integer Nota
 * and a comment, with getters only.
 */
package br.com.wellaren.cluberlibrary.classe;

import java.io.Serializable;

public class Avaliacao implements Serializable {
    public static final String EXTRA_KEY = Avaliacao.class.getName();

    private long AvaliacaoID;
    private long SolicitacaoID;
    private long ClienteID;
    private int Nota;
    private String Comentario;

    public long getAvaliacaoID() {
        return AvaliacaoID;
    }

    public long getSolicitacaoID() {
        return SolicitacaoID;
    }

    public long getClienteID() {
        return ClienteID;
    }

    public int getNota() {
        return Nota;
    }

    public String getComentario() {
        return Comentario;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Avaliacao{");
        sb.append("AvaliacaoID=").append(AvaliacaoID);
        sb.append(", SolicitacaoID=").append(SolicitacaoID);
        sb.append(", ClienteID=").append(ClienteID);
        sb.append(", Nota=").append(Nota);
        sb.append(", Comentario='").append(Comentario).append('\'');
        sb.append('}');
        return sb.toString();
    }
}

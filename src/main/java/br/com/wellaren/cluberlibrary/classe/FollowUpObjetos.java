package br.com.wellaren.cluberlibrary.classe;

import android.content.res.Resources;

import br.com.wellaren.cluberlibrary.R;

import java.io.Serializable;
import java.util.Date;

/**
 * One entry of the thread of a return (follow-up of a lost object): who wrote it
 * (TipoClientePrestadorID 1 client, 2 provider), when, and the text.
 */
public class FollowUpObjetos implements Serializable {
    public static final String EXTRA_KEY = FollowUpObjetos.class.getName();

    private long SolicitacaoID;
    private long TipoClientePrestadorID;
    private Date DataHora;
    private String Observacao;

    public long getSolicitacaoID() {
        return SolicitacaoID;
    }

    public long getTipoClientePrestadorID() {
        return TipoClientePrestadorID;
    }

    public String getTipoClientePrestadorText(Resources resources) {
        return resources.getString(TipoClientePrestadorID == 2 ? R.string.follow_up_tipo_prestador : R.string.follow_up_tipo_cliente);
    }

    public Date getDataHora() {
        return DataHora;
    }

    public String getObservacao() {
        return Observacao;
    }
}

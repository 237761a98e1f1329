/*
 * A partner type whose ID and description are exposed to ClickToSelectEditText as its Listable id
 * and label.
 */
package br.com.wellaren.cluberlibrary.classe;

import br.com.wellaren.cluberlibrary.view.ClickToSelectEditText;

/**
 * A partner type (TipoParceiro) of the partner filter; passed between screens under EXTRA_KEY.
 */
public class TipoParceiro implements ClickToSelectEditText.Listable {
    public static final String EXTRA_KEY = "br.com.wellaren.cluberlibrary.classe.TipoParceiro";

    private long TipoParceiroID;
    private String TipoParceiroDesc;

    public long getTipoParceiroID() {
        return TipoParceiroID;
    }

    public String getTipoParceiroDesc() {
        return TipoParceiroDesc;
    }

    /**
     * getId and getLabel return the same fields as the named getters, so both views of the type
     * stay in step.
     */
    @Override
    public long getId() {
        return TipoParceiroID;
    }

    @Override
    public String getLabel() {
        return TipoParceiroDesc;
    }
}

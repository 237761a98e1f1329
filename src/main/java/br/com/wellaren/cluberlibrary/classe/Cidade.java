package br.com.wellaren.cluberlibrary.classe;

import br.com.wellaren.cluberlibrary.view.ClickToSelectEditText;

/**
 * A city (Cidade), as the city lists give it; passed between screens under EXTRA_KEY.
 */
public class Cidade implements ClickToSelectEditText.Listable {
    public static final String EXTRA_KEY = "br.com.wellaren.cluberlibrary.classe.Cidade";

    private long CidadeID;
    private String CidadeDesc;

    public long getCidadeID() {
        return CidadeID;
    }

    public String getCidadeDesc() {
        return CidadeDesc;
    }

    @Override
    public long getId() {
        return CidadeID;
    }

    @Override
    public String getLabel() {
        return CidadeDesc;
    }
}

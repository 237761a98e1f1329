package br.com.wellaren.cluberlibrary.classe;

import br.com.wellaren.cluberlibrary.view.ClickToSelectEditText;

/**
 * A kind of goods, as the server lists them for the goods form's picker.
 */
public class CategoriaMercadoria implements ClickToSelectEditText.Listable {
    private long CategoriaMercadoriaID;
    private String CategoriaMercadoriaDesc;

    @Override
    public long getId() {
        return CategoriaMercadoriaID;
    }

    @Override
    public String getLabel() {
        return CategoriaMercadoriaDesc;
    }
}

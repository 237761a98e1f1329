package br.com.wellaren.cluberlibrary.classe;

import br.com.wellaren.cluberlibrary.view.ClickToSelectEditText;

/**
 * A gender the user may choose in the profile (GeneroUsuario).
 */
public class GeneroUsuario implements ClickToSelectEditText.Listable {
    private long GeneroUsuarioID;
    private String GeneroUsuarioDesc;

    @Override
    public long getId() {
        return GeneroUsuarioID;
    }

    @Override
    public String getLabel() {
        return GeneroUsuarioDesc;
    }
}

package br.com.wellaren.cluberlibrary.classe;

import java.io.Serializable;
import java.util.List;

/**
 * The ads of one screen, as the server sends them (Gson field names).
 */
public class ListaAnuncios implements Serializable {

    private List<Anuncio> ListaTela;

    public List<Anuncio> getListaTela() {
        return ListaTela;
    }
}

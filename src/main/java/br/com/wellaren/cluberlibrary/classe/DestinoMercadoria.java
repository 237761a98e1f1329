package br.com.wellaren.cluberlibrary.classe;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A destination of a delivery with the goods to leave there, as the server sends it. The chat
 * flags tell whether this destination's chats are open.
 */
public class DestinoMercadoria implements Serializable {
    public static final String EXTRA_KEY = DestinoMercadoria.class.getName();

    private Destino objDestino;
    private List<MercadoriaCategoria> lstMercadoria = new ArrayList<>();
    private boolean ExibeChatEntregaAdmin;
    private boolean ExibeChatEntregaClientePrestador;

    public Destino getObjDestino() {
        return objDestino;
    }

    public List<MercadoriaCategoria> getLstMercadoria() {
        return lstMercadoria;
    }

    public boolean showChatEntregaAdmin() {
        return ExibeChatEntregaAdmin;
    }

    public boolean showChatEntregaClientePrestador() {
        return ExibeChatEntregaClientePrestador;
    }
}

package br.com.wellaren.cluberlibrary.classe;

import java.util.List;

/**
 * A chat of a request as the server sends it (Gson field names): the request's status, who the
 * client talks to (the provider and the administrator, name and photo) and the messages.
 */
public class UsuariosMensagemChat {

    private long StatusSolicitacaoID;
    private String PrestadorFoto;
    private String PrestadorNome;
    private String AdministradorFoto;
    private String AdministradorNome;
    private List<MensagemChat> LstMensagemChat;

    public long getStatusSolicitacaoID() {
        return StatusSolicitacaoID;
    }

    public String getPrestadorFoto() {
        return PrestadorFoto;
    }

    public String getPrestadorNome() {
        return PrestadorNome;
    }

    public String getAdministradorFoto() {
        return AdministradorFoto;
    }

    public String getAdministradorNome() {
        return AdministradorNome;
    }

    public List<MensagemChat> getLstMensagemChat() {
        return LstMensagemChat;
    }
}

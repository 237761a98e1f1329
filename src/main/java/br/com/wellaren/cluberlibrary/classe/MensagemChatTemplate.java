package br.com.wellaren.cluberlibrary.classe;

import java.io.Serializable;

/**
 * A quick reply of the chat as the server sends it (Gson field names): its text and the client
 * who wrote it (none for the system's own, which the client can use but not change).
 */
public class MensagemChatTemplate implements Serializable {

    public static final String EXTRA_KEY = MensagemChatTemplate.class.getName();

    private long MensagemChatTemplateID;
    private String Mensagem;
    private long ClienteID;

    public long getMensagemChatTemplateID() {
        return MensagemChatTemplateID;
    }

    public String getMensagem() {
        return Mensagem;
    }

    public long getClienteID() {
        return ClienteID;
    }
}

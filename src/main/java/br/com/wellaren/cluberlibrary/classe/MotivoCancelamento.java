package br.com.wellaren.cluberlibrary.classe;

/**
 * A reason the client may give for cancelling a request (Gson field names).
 */
public class MotivoCancelamento {

    private long MotivoCancelamentoID;
    private String MotivoCancelamentoDesc;

    public long getMotivoCancelamentoID() {
        return MotivoCancelamentoID;
    }

    public String getMotivoCancelamentoDesc() {
        return MotivoCancelamentoDesc;
    }
}

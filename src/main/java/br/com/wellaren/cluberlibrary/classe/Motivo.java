package br.com.wellaren.cluberlibrary.classe;

import br.com.wellaren.cluberlibrary.view.ClickToSelectEditText;

/**
 * A reason for reporting a problem with a request (Gson field names); reason 1 is an object left
 * in the vehicle, which asks for a return.
 */
public class Motivo implements ClickToSelectEditText.Listable {

    private long MotivoID;
    private String MotivoDesc;

    public long getMotivoID() {
        return MotivoID;
    }

    @Override
    public long getId() {
        return MotivoID;
    }

    @Override
    public String getLabel() {
        return MotivoDesc;
    }
}

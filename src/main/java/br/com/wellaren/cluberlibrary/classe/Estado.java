/*
 * Carries a state's id, abbreviation and name and lets a ClickToSelectEditText picker list it,
 * using EstadoID as the item's id and EstadoDesc as its label.
 */
package br.com.wellaren.cluberlibrary.classe;

import br.com.wellaren.cluberlibrary.view.ClickToSelectEditText;

/**
 * A state of the country (Estado), with its abbreviation (Sigla) and name.
 */
public class Estado implements ClickToSelectEditText.Listable {
    private long EstadoID;
    private String Sigla;
    private String EstadoDesc;

    public long getEstadoID() {
        return EstadoID;
    }

    public String getSigla() {
        return Sigla;
    }

    public String getEstadoDesc() {
        return EstadoDesc;
    }

    @Override
    public long getId() {
        return EstadoID;
    }

    /**
     * The picker shows the full name, not the Sigla.
     */
    @Override
    public String getLabel() {
        return EstadoDesc;
    }
}

package br.com.wellaren.cluberlibrary.classe;

import java.util.ArrayList;
import java.util.List;

/**
 * A change of the stops of a request: the new or changed stops, and the IDs of those to delete.
 */
public class SolicitacaoTrajeto {

    private List<Destino> lstDestino = new ArrayList<>();
    private final List<Long> lstDelete = new ArrayList<>();

    public List<Destino> getLstDestino() {
        return lstDestino;
    }

    public void setLstDestino(List<Destino> lstDestino) {
        this.lstDestino = lstDestino;
    }

    public List<Long> getLstDelete() {
        return lstDelete;
    }

    public void addDelete(long destinoID) {
        lstDelete.add(destinoID);
    }
}

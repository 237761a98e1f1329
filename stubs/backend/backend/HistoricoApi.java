package backend;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static backend.Backend.obj;

/**
 * Ride history and scheduled rides: the client's finished or cancelled rides (as SolicitacaoLista,
 * newest first) and the rides booked for a date (DataHoraAgendamento) that have not ended, soonest
 * first. The detail of a ride, its provider, cancelling and the provider's side (which starts a
 * scheduled ride too) are CorridaApi's and AcompanharApi's. An endpoint whose path is in foraDoAr
 * answers an error.
 */
public class HistoricoApi {
    public final Set<String> foraDoAr = new HashSet<>();

    private final Backend b;

    HistoricoApi(Backend b) {
        this.b = b;

        b.get("Cliente/ListaSolicitacoesHistorico", req -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> s : corridas(req)) {
                if (CorridaApi.historico(s)) {
                    list.add(0, b.store.solicitacaoClienteJson(s));
                }
            }
            return obj("SolicitacaoLista", list);
        });

        b.get("Cliente/ListaSolicitacoesAgendadas", req -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> s : corridas(req)) {
                if (s.get("DataHoraAgendamento") != null && !CorridaApi.historico(s)) {
                    list.add(b.store.solicitacaoClienteJson(s));
                }
            }
            list.sort((s1, s2) -> ((Date) s1.get("DataHoraAgendamento")).compareTo((Date) s2.get("DataHoraAgendamento")));
            return obj("SolicitacaoCliente", list);
        });
    }

    /** The rides (TipoSolicitacao 1) of the client clienteID, oldest first. */
    private List<Map<String, Object>> corridas(Backend.Req req) {
        if (foraDoAr.contains(req.path)) {
            throw new Backend.Fail(503, "Serviço indisponível no momento.");
        }
        long clienteId = req.getLong("clienteID");
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> s : b.store.solicitacoes.values()) {
            if (((Number) s.get("ClienteID")).longValue() == clienteId && ((Number) s.get("TipoSolicitacao")).intValue() == 1) {
                list.add(s);
            }
        }
        return list;
    }
}

package backend;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import static backend.Backend.obj;

/**
 * Returns of objects left in a ride (TipoSolicitacao 2, made by AcompanharApi's
 * Solicitacao/CriarSolicitacaoDevolucao; the client's list and cancel are CorridaApi's): the rides
 * a return can be asked for, and the follow-ups of a return, the thread between the client
 * (TipoClientePrestadorID 1) and the provider (2). The provider's side is played here: avancar
 * moves a return on, responder writes in its thread (push FU).
 */
public class DevolucaoApi {
    /** What bringing an object back costs. */
    public double valor = 15.0;
    /** The follow-ups of every return, in the order written. */
    public final List<Map<String, Object>> followUps = new ArrayList<>();

    private final Backend b;

    DevolucaoApi(Backend b) {
        this.b = b;

        // The client's finished rides, newest first: the ones an object may have been left in.
        b.get("Cliente/UltimasSolicitacoes", req -> {
            long clienteId = req.getLong("clienteID");
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> s : b.store.solicitacoes.values()) {
                if (((Number) s.get("ClienteID")).longValue() == clienteId && ((Number) s.get("TipoSolicitacao")).intValue() == 1
                        && ((Number) s.get("StatusSolicitacaoID")).longValue() == 4) {
                    list.add(0, b.store.solicitacaoClienteJson(s));
                }
            }
            return obj("SolicitacaoCliente", list.subList(0, Math.min(10, list.size())));
        });

        b.get("FollowUpObjetos/FollowUpObjetosBySolicitacaoID", req -> {
            long id = (Long) devolucao(req.getLong("solicitacaoID")).get("SolicitacaoID");
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> f : followUps) {
                if (f.get("SolicitacaoID").equals(id)) {
                    list.add(f);
                }
            }
            return obj("FollowUpObjetos", list);
        });

        b.post("FollowUpObjetos/CriarFollowUpObjetos", req ->
                obj("FollowUpObjetos", novo(req.getLong("SolicitacaoID"), req.getLong("TipoClientePrestadorID"), req.opt("Observacao", ""))));
    }

    /**
     * The provider moves the return on by one event: takes it (2, push DI), sets off with the
     * object (3) and hands it over at the client's address (4, push DC) with the way driven, from
     * where the ride ended to the return's destination (DistanciaTotal, km), and its time at the
     * fare's 30 km/h (TempoTotal, minutes). Gives the new status.
     */
    public long avancar(long solicitacaoId) {
        synchronized (b.store) {
            Map<String, Object> s = devolucao(solicitacaoId);
            long status = ((Number) s.get("StatusSolicitacaoID")).longValue();
            if (status < 4) {
                s.put("StatusSolicitacaoID", status + 1);
            }
            if (status == 1) {
                b.push(((Number) s.get("ClienteID")).longValue(), "DI", solicitacaoId);
            } else if (status == 3) {
                List<?> paradas = (List<?>) b.store.solicitacao(((Number) s.get("SolicitacaoViagemID")).longValue()).get("lstDestino");
                Map<?, ?> fim = (Map<?, ?>) paradas.get(paradas.size() - 1), destino = (Map<?, ?>) ((List<?>) s.get("lstDestino")).get(0);
                double km = CorridaApi.distancia(CorridaApi.num(fim.get("Lat")), CorridaApi.num(fim.get("Lon")),
                        CorridaApi.num(destino.get("Lat")), CorridaApi.num(destino.get("Lon"))) / 1000;
                s.put("DataHoraFim", new Date());
                s.put("DistanciaTotal", km);
                s.put("TempoTotal", CorridaApi.minutos(km));
                b.push(((Number) s.get("ClienteID")).longValue(), "DC", solicitacaoId);
            }
            return ((Number) s.get("StatusSolicitacaoID")).longValue();
        }
    }

    /** The provider writes in the return's thread; the client hears it by push (FU). */
    public Map<String, Object> responder(long solicitacaoId, String observacao) {
        Map<String, Object> f = novo(solicitacaoId, 2, observacao);
        // Pushes carry dates as /Date(ms)/ of the server's local time, as the app's messaging service reads them.
        Map<String, Object> objeto = new LinkedHashMap<>(f);
        long ms = ((Date) f.get("DataHora")).getTime();
        objeto.put("DataHora", "/Date(" + (ms + TimeZone.getDefault().getOffset(ms)) + ")/");
        b.push(((Number) devolucao(solicitacaoId).get("ClienteID")).longValue(), "FU", objeto);
        return f;
    }

    /** A follow-up of a return still open. */
    private Map<String, Object> novo(long solicitacaoId, long tipo, String observacao) {
        synchronized (b.store) {
            Map<String, Object> s = devolucao(solicitacaoId);
            if (CorridaApi.historico(s)) {
                throw new Backend.Fail(400, "A devolução já foi encerrada.");
            }
            if (observacao.trim().isEmpty()) {
                throw new Backend.Fail(400, "Escreva a mensagem.");
            }
            Map<String, Object> f = obj("SolicitacaoID", s.get("SolicitacaoID"),
                    "TipoClientePrestadorID", tipo, "DataHora", new Date(), "Observacao", observacao.trim());
            followUps.add(f);
            return f;
        }
    }

    private Map<String, Object> devolucao(long solicitacaoId) {
        Map<String, Object> s = b.store.solicitacao(solicitacaoId);
        if (((Number) s.get("TipoSolicitacao")).intValue() != 2) {
            throw new Backend.Fail(404, "Devolução não encontrada.");
        }
        return s;
    }
}

package backend;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import static backend.Backend.obj;

/**
 * Sales (TipoSolicitacao 3): the services sold at an address, each by a seller (a provider of
 * CorridaApi) who serves the addresses within RaioKm of his base, priced as the service's price
 * plus the way from the base; and the chat between the client and the seller of a sale (kept in
 * Store.mensagensChat). A sale is made by CorridaApi's Solicitacao/CriarSolicitacao (the item of a
 * sale service) and listed and cancelled there. The seller's side is played here: avancar moves a
 * sale on, responder writes in its chat (push MCV).
 */
public class VendaApi {
    /** The services sold: ServicoItemID, ServicoNome, EmpresaNome, Icone, Mensagem, PrestadorID, Preco, ValorKm, Lat, Lon, RaioKm. */
    public final List<Map<String, Object>> servicos = new ArrayList<>();

    private final Backend b;

    VendaApi(Backend b) {
        this.b = b;
        b.area(CorridaApi.class).prestadores.add(obj("PrestadorID", 601L, "PrestadorNome", "Ana Vendedora", "Foto", "", "Nota", 4.9,
                "TipoNivelID", 2L, "TipoVeiculoID", 1L, "VeiculoDesc", "Casa & Cia", "Placa", "", "Latitude", -23.5505, "Longitude", -46.6340));
        servicos.add(obj("ServicoItemID", 301L, "ServicoNome", "Instalação de ar-condicionado", "EmpresaNome", "Casa & Cia", "Icone", "",
                "Mensagem", "Aparelhos até 12.000 BTUs", "PrestadorID", 601L, "Preco", 250.0, "ValorKm", 2.0, "Lat", -23.5505, "Lon", -46.6340, "RaioKm", 10.0));
        servicos.add(obj("ServicoItemID", 302L, "ServicoNome", "Limpeza de sofá", "EmpresaNome", "Casa & Cia", "Icone", "",
                "Mensagem", "", "PrestadorID", 601L, "Preco", 120.0, "ValorKm", 2.0, "Lat", -23.5505, "Lon", -46.6340, "RaioKm", 10.0));

        b.get("ServicoItem/ServicoVenda", req -> {
            double lat = req.getDouble("latitude"), lon = req.getDouble("longitude");
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> s : servicos) {
                if (km(s, lat, lon) <= (Double) s.get("RaioKm")) {
                    list.add(obj("ServicoItemID", s.get("ServicoItemID"), "ServicoNome", s.get("ServicoNome"), "EmpresaNome", s.get("EmpresaNome"),
                            "Icone", s.get("Icone"), "Mensagem", s.get("Mensagem")));
                }
            }
            return obj("ServicoItem", list);
        });

        b.get("ServicoItem/CalcularValoresVenda", req -> {
            b.store.cliente(req.getLong("clienteID"));
            double lat = req.getDouble("latitude"), lon = req.getDouble("longitude");
            Map<String, Object> s = atende(servico(req.getLong("servicoItemID")), lat, lon);
            double km = km(s, lat, lon), preco = (Double) s.get("Preco");
            double valorKm = Math.round(km * (Double) s.get("ValorKm") * 100) / 100.0;
            double total = Math.round((preco + valorKm) * 100) / 100.0;
            return obj("CalculoServicoItem", List.of(obj("ServicoItemID", s.get("ServicoItemID"), "ServicoNome", s.get("ServicoNome"),
                    "EmpresaNome", s.get("EmpresaNome"), "Icone", s.get("Icone"), "Mensagem", s.get("Mensagem"), "ValorBase", preco,
                    "ValorDistancia", valorKm, "Valor", total, "ValorSubtotal", total, "ValorTotal", total,
                    "Distancia", km, "PrecoPreCalculado", true)));
        });

        b.get("MensagemChat/MensagemChatBySolicitacaoID_Simples", req -> {
            Object id = b.store.solicitacao(req.getLong("solicitacaoID")).get("SolicitacaoID");
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> m : b.store.mensagensChat) {
                if (m.get("SolicitacaoID").equals(id)) {
                    list.add(m);
                }
            }
            return obj("MensagemChat", list);
        });

        b.post("MensagemChat/CriarMensagemChat", req -> {
            Map<String, Object> s = b.store.solicitacao(req.getLong("SolicitacaoID"));
            if (((Number) s.get("ClienteID")).longValue() != req.getLong("ClienteID")) {
                throw new Backend.Fail(404, "Solicitação não encontrada.");
            }
            return obj("MensagemChat", mensagem(s, 1, req.opt("Mensagem", "")));
        });
    }

    /**
     * The sale service of an item, checked to serve the (one) destination; null when the item is
     * not of a sale service.
     */
    Map<String, Object> servicoVenda(long servicoItemId, List<Map<String, Object>> destinos) {
        for (Map<String, Object> s : servicos) {
            if (s.get("ServicoItemID").equals(servicoItemId)) {
                Map<String, Object> d = destinos.get(0);
                return atende(s, Double.parseDouble(String.valueOf(d.get("Lat"))), Double.parseDouble(String.valueOf(d.get("Lon"))));
            }
        }
        return null;
    }

    /**
     * The seller moves the sale on by one event: takes it (2, push VI), starts the service (3)
     * and finishes it (4, push VC) with the way it was priced on, from the seller's base to the
     * address (DistanciaTotal, km), and its time at the fare's 30 km/h (TempoTotal, minutes).
     * Gives the new status.
     */
    public long avancar(long solicitacaoId) {
        synchronized (b.store) {
            Map<String, Object> s = venda(solicitacaoId);
            long status = ((Number) s.get("StatusSolicitacaoID")).longValue();
            if (status < 4) {
                s.put("StatusSolicitacaoID", status + 1);
            }
            if (status == 1) {
                b.push(((Number) s.get("ClienteID")).longValue(), "VI", solicitacaoId);
            } else if (status == 3) {
                s.put("DataHoraFim", new Date());
                Map<?, ?> destino = (Map<?, ?>) ((List<?>) s.get("lstDestino")).get(0);
                double km = km(servico(((Number) s.get("ServicoItemID")).longValue()), CorridaApi.num(destino.get("Lat")), CorridaApi.num(destino.get("Lon")));
                s.put("DistanciaTotal", km);
                s.put("TempoTotal", CorridaApi.minutos(km));
                b.push(((Number) s.get("ClienteID")).longValue(), "VC", solicitacaoId);
            }
            return ((Number) s.get("StatusSolicitacaoID")).longValue();
        }
    }

    /** The seller writes in the sale's chat; the client hears it by push (MCV). */
    public Map<String, Object> responder(long solicitacaoId, String texto) {
        Map<String, Object> m = mensagem(venda(solicitacaoId), 2, texto);
        // Pushes carry dates as /Date(ms)/ of the server's local time, as the app's messaging service reads them.
        Map<String, Object> objeto = new LinkedHashMap<>(m);
        long ms = ((Date) m.get("DataHoraEnviou")).getTime();
        objeto.put("DataHoraEnviou", "/Date(" + (ms + TimeZone.getDefault().getOffset(ms)) + ")/");
        b.push(((Number) m.get("ClienteID")).longValue(), "MCV", objeto);
        return m;
    }

    /** A message in the chat of a request still open. */
    private Map<String, Object> mensagem(Map<String, Object> s, int deTipoEntidadeId, String texto) {
        synchronized (b.store) {
            if (CorridaApi.historico(s)) {
                throw new Backend.Fail(400, "A solicitação já foi encerrada.");
            }
            if (texto.trim().isEmpty()) {
                throw new Backend.Fail(400, "Escreva a mensagem.");
            }
            return b.store.novaMensagemChat(s, deTipoEntidadeId, texto.trim());
        }
    }

    private Map<String, Object> servico(long servicoItemId) {
        for (Map<String, Object> s : servicos) {
            if (s.get("ServicoItemID").equals(servicoItemId)) {
                return s;
            }
        }
        throw new Backend.Fail(404, "Serviço não encontrado.");
    }

    private static Map<String, Object> atende(Map<String, Object> s, double lat, double lon) {
        if (km(s, lat, lon) > (Double) s.get("RaioKm")) {
            throw new Backend.Fail(400, "Este serviço não atende o endereço escolhido.");
        }
        return s;
    }

    /** Km from the seller's base to a point, two decimals. */
    private static double km(Map<String, Object> s, double lat, double lon) {
        return Math.round(CorridaApi.distancia((Double) s.get("Lat"), (Double) s.get("Lon"), lat, lon) / 10) / 100.0;
    }

    private Map<String, Object> venda(long solicitacaoId) {
        Map<String, Object> s = b.store.solicitacao(solicitacaoId);
        if (((Number) s.get("TipoSolicitacao")).intValue() != 3) {
            throw new Backend.Fail(404, "Compra não encontrada.");
        }
        return s;
    }
}

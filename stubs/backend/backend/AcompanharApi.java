package backend;

import com.google.gson.reflect.TypeToken;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import static backend.Backend.obj;

/**
 * Rides, following and finishing: what the screens of a ride a provider took ask for (the ride
 * map: the request, the pins of the vehicle types, the provider and his position, route
 * refreshes), changing the stops, the reasons of a cancel, and the end: rating, tip, problem
 * report, and the return of an object left in the vehicle. The provider moves the ride on with
 * CorridaApi.avancar; recalcularRetirada plays the server pricing the pickup again once the
 * provider set off. Ads report here what the user did with them.
 */
public class AcompanharApi {
    /** Vehicle types with their map pin (PinBase64, a PNG). */
    public final List<Map<String, Object>> tiposVeiculo = new ArrayList<>();
    public final List<Map<String, Object>> motivosCancelamento = new ArrayList<>();
    /** Reasons of a problem report; 1 is an object left in the vehicle. */
    public final List<Map<String, Object>> motivos = new ArrayList<>();
    /** Ratings given (with BlackList: the client never wants this provider again). */
    public final List<Map<String, Object>> avaliacoes = new ArrayList<>();
    public final List<Map<String, Object>> ocorrencias = new ArrayList<>();
    /** Ads shown (tipo 2) and clicked (tipo 3). */
    public final List<Map<String, Object>> anuncioAcoes = new ArrayList<>();
    /** Whether new requests let the client tip the provider. */
    public boolean permiteGorjeta = true;
    /** Whether a client may cancel once the pickup value was recalculated. */
    public boolean cancelamentoRecalculoRetirada = true;

    private final Backend b;

    AcompanharApi(Backend b) {
        this.b = b;
        tiposVeiculo.add(obj("TipoVeiculoID", 1L, "TipoVeiculoDesc", "Carro", "Pin", "carro.png", "PinBase64", pin(new Color(0x1565C0))));
        tiposVeiculo.add(obj("TipoVeiculoID", 2L, "TipoVeiculoDesc", "Moto", "Pin", "moto.png", "PinBase64", pin(new Color(0xFF8F00))));
        motivosCancelamento.add(obj("MotivoCancelamentoID", 1L, "MotivoCancelamentoDesc", "O motorista demorou"));
        motivosCancelamento.add(obj("MotivoCancelamentoID", 2L, "MotivoCancelamentoDesc", "Mudei de planos"));
        motivosCancelamento.add(obj("MotivoCancelamentoID", 3L, "MotivoCancelamentoDesc", "Pedi por engano"));
        motivos.add(obj("MotivoID", 1L, "MotivoDesc", "Esqueci um objeto no veículo"));
        motivos.add(obj("MotivoID", 2L, "MotivoDesc", "Problema com o motorista"));
        motivos.add(obj("MotivoID", 3L, "MotivoDesc", "Problema com o valor cobrado"));
        motivos.add(obj("MotivoID", 4L, "MotivoDesc", "Outro"));

        b.get("Cliente/SolicitacaoMapa", req -> obj("SolicitacaoCliente", daCliente(req)));
        b.get("Cliente/Solicitacao", req -> obj("SolicitacaoCliente", daCliente(req)));

        b.get("TipoVeiculo", req -> obj("TipoVeiculo", tiposVeiculo));

        b.get("Prestador/PrestadorViagem", req -> obj("PrestadorVeiculo", corrida().prestador(req.getLong("prestadorID"))));
        b.get("Prestador/PrestadorViagemDetalhe", req -> obj("PrestadorVeiculo", corrida().prestador(req.getLong("prestadorID"))));

        b.get("GeoLocalizacao/LocalizacaoPrestador", req -> {
            Map<String, Object> p = corrida().prestador(req.getLong("prestadorID"));
            return obj("GeoLocalizacao", obj("PrestadorID", p.get("PrestadorID"), "Latitude", p.get("Latitude"), "Longitude", p.get("Longitude")));
        });

        // The client asked for a new route and position: only counted.
        b.post("Solicitacao/ContadorAtualizarRota", req -> {
            Map<String, Object> s = b.store.solicitacao(req.getLong("solicitacaoID"));
            s.put("ContadorAtualizarRota", ((Number) s.getOrDefault("ContadorAtualizarRota", 0)).intValue() + 1);
            return obj();
        });

        // New or changed stops (DestinoID 0: a new one, placed at its Seq) and stops deleted; a
        // stop the provider reached stays as it is. TrajetoAlterado counts the changes (push AT).
        b.post("Solicitacao/AlterarTrajeto", req -> {
            Map<String, Object> s = b.store.solicitacao(req.getLong("solicitacaoID"));
            if (CorridaApi.historico(s)) {
                throw new Backend.Fail(400, "A solicitação já foi encerrada.");
            }
            @SuppressWarnings("unchecked") List<Map<String, Object>> destinos = (List<Map<String, Object>>) s.get("lstDestino");
            List<Map<String, Object>> novos = Backend.GSON.fromJson(req.get("lstDestino"), new TypeToken<List<Map<String, Object>>>() {}.getType());
            List<Number> excluir = Backend.GSON.fromJson(req.opt("lstDelete", "[]"), new TypeToken<List<Number>>() {}.getType());
            for (Number id : excluir) {
                destinos.remove(naoAlcancado(destinos, id.longValue()));
            }
            for (Map<String, Object> novo : novos) {
                long id = ((Number) novo.get("DestinoID")).longValue();
                novo.put("Chegou", false);
                novo.put("DestinoID", id);
                if (id > 0) {
                    naoAlcancado(destinos, id).putAll(novo);
                } else {
                    novo.put("DestinoID", b.store.nextId());
                    destinos.add(Math.min(destinos.size(), Math.max(0, ((Number) novo.get("Seq")).intValue() - 1)), novo);
                }
            }
            s.put("TrajetoAlterado", ((Number) s.getOrDefault("TrajetoAlterado", 0)).intValue() + 1);
            b.push(((Number) s.get("ClienteID")).longValue(), "AT", s.get("SolicitacaoID"));
            return obj("SolicitacaoCliente", b.store.solicitacaoClienteJson(s));
        });

        b.get("MotivoCancelamento/GetMotivosCancelamento", req -> obj("MotivosCancelamento", motivosCancelamento));

        b.post("MotivoCancelamento/AlterarSolicitacaoHist", req -> {
            Map<String, Object> s = b.store.solicitacao(req.getLong("solicitacaoID"));
            long motivoId = req.getLong("motivoCancelamentoID");
            if (motivosCancelamento.stream().noneMatch(m -> m.get("MotivoCancelamentoID").equals(motivoId))) {
                throw new Backend.Fail(404, "Motivo não encontrado.");
            }
            if (((Number) s.get("StatusSolicitacaoID")).longValue() != 6) {
                throw new Backend.Fail(400, "A solicitação não foi cancelada pelo cliente.");
            }
            s.put("MotivoCancelamentoID", motivoId);
            return obj();
        });

        b.get("Motivo/GetMotivos", req -> obj("Motivos", motivos));

        b.post("Ocorrencia/CriarOcorrencia", req -> {
            b.store.solicitacao(req.getLong("SolicitacaoID"));
            long motivoId = req.getLong("MotivoID");
            if (motivos.stream().noneMatch(m -> m.get("MotivoID").equals(motivoId))) {
                throw new Backend.Fail(404, "Motivo não encontrado.");
            }
            ocorrencias.add(obj("OcorrenciaID", b.store.nextId(), "SolicitacaoID", req.getLong("SolicitacaoID"), "MotivoID", motivoId,
                    "Observacao", req.opt("Observacao", ""), "Arquivo", req.opt("Arquivo", null), "DataHoraCriacao", new Date()));
            return obj();
        });

        // A finished ride is rated once; the rating goes back with its id.
        b.post("Avaliacao", req -> {
            Map<String, Object> s = b.store.solicitacao(req.getLong("SolicitacaoID"));
            int nota = (int) req.getLong("Nota");
            if (((Number) s.get("StatusSolicitacaoID")).longValue() != 4) {
                throw new Backend.Fail(400, "Só uma viagem finalizada pode ser avaliada.");
            }
            if (s.get("objAvaliacao") != null) {
                throw new Backend.Fail(400, "Esta viagem já foi avaliada.");
            }
            if (nota < 1 || nota > 5) {
                throw new Backend.Fail(400, "A nota vai de 1 a 5.");
            }
            Map<String, Object> avaliacao = obj("AvaliacaoID", b.store.nextId(), "SolicitacaoID", s.get("SolicitacaoID"),
                    "ClienteID", req.getLong("ClienteID"), "Nota", nota, "Comentario", req.opt("Comentario", ""));
            s.put("objAvaliacao", avaliacao);
            Map<String, Object> registro = new LinkedHashMap<>(avaliacao);
            registro.put("PrestadorID", req.getLong("PrestadorID"));
            registro.put("BlackList", Boolean.parseBoolean(req.opt("blackList", "false")));
            avaliacoes.add(registro);
            return obj("Avaliacao", avaliacao);
        });

        // A tip is charged as the ride was paid: a ride paid by Pix gets a Pix charge for it.
        b.post("Solicitacao/Gorjeta", req -> {
            Map<String, Object> s = b.store.solicitacao(req.getLong("SolicitacaoID"));
            double valor = req.getDouble("Valor");
            if (((Number) s.get("StatusSolicitacaoID")).longValue() != 4 || !Boolean.TRUE.equals(s.get("PermiteReceberGorjeta"))) {
                throw new Backend.Fail(400, "Esta viagem não aceita gorjeta.");
            }
            if (((Number) s.getOrDefault("ValorGorjeta", 0)).doubleValue() > 0) {
                throw new Backend.Fail(400, "A gorjeta desta viagem já foi dada.");
            }
            s.put("ValorGorjeta", valor);
            boolean pix = ((Number) s.get("TipoPagamentoID")).longValue() == DinheiroApi.PIX;
            return obj("Pix", pix ? b.area(DinheiroApi.class).novoPix(req.getLong("ClienteID"), (Long) s.get("SolicitacaoID"), valor) : null);
        });

        // The return of an object left in a finished ride: a request of its own (TipoSolicitacao
        // 2) that brings it from the provider of the ride to the client's origin.
        b.post("Solicitacao/CriarSolicitacaoDevolucao", req -> {
            Map<String, Object> viagem = b.store.solicitacao(req.getLong("SolicitacaoID"));
            if (((Number) viagem.get("ClienteID")).longValue() != req.getLong("ClienteID")) {
                throw new Backend.Fail(404, "Solicitação não encontrada.");
            }
            if (((Number) viagem.get("StatusSolicitacaoID")).longValue() != 4) {
                throw new Backend.Fail(400, "Só é possível pedir a devolução de um objeto de uma viagem finalizada.");
            }
            if (req.opt("DevolucaoObjeto", "").trim().isEmpty()) {
                throw new Backend.Fail(400, "Descreva o objeto.");
            }
            long id = b.store.nextId();
            Map<String, Object> s = new LinkedHashMap<>();
            s.put("SolicitacaoID", id);
            s.put("TipoSolicitacao", 2);
            s.put("StatusSolicitacaoID", 1L);
            s.put("ClienteID", viagem.get("ClienteID"));
            s.put("PrestadorID", viagem.get("PrestadorID"));
            s.put("SolicitacaoViagemID", viagem.get("SolicitacaoID"));
            s.put("DataHoraCriacao", new Date());
            s.put("DevolucaoObjeto", req.get("DevolucaoObjeto").trim());
            s.put("OrigemObservacao", req.opt("Observacao", ""));
            // Paid as the ride was, at the return's price.
            s.put("TipoPagamentoID", viagem.get("TipoPagamentoID"));
            s.put("objFormaPagamento", viagem.get("objFormaPagamento"));
            s.put("Valor", b.area(DevolucaoApi.class).valor);
            s.put("ValorTotal", b.area(DevolucaoApi.class).valor);
            s.put("lstDestino", List.of(obj("DestinoID", b.store.nextId(), "Seq", 1, "DestinoEndereco", viagem.get("OrigemEndereco"),
                    "Lat", viagem.get("OrigemLat"), "Lon", viagem.get("OrigemLon"), "Chegou", false)));
            b.store.solicitacoes.put(id, s);
            return obj("SolicitacaoCliente", b.store.solicitacaoClienteJson(s));
        });

        b.post("Anuncio/Acao", req -> {
            anuncioAcoes.add(obj("AnuncioID", req.getLong("anuncioID"), "Tipo", req.getLong("tipo"), "UsuarioID", req.getLong("usuarioID")));
            return obj();
        });
    }

    /**
     * The server prices the pickup again (the provider set off from farther away): the ride's
     * value changes by the difference; the client sees it on the next look at the request.
     */
    public void recalcularRetirada(long solicitacaoId, double valorRetirada) {
        synchronized (b.store) {
            Map<String, Object> s = b.store.solicitacao(solicitacaoId);
            double diferenca = valorRetirada - ((Number) s.getOrDefault("ValorRetiradaPassageiro", 0)).doubleValue();
            s.put("ValorRetiradaPassageiro", valorRetirada);
            s.put("Valor", ((Number) s.get("Valor")).doubleValue() + diferenca);
            s.put("ValorTotal", ((Number) s.get("ValorTotal")).doubleValue() + diferenca);
            s.put("UtilizaCancelamentoRecalculoRetirada", cancelamentoRecalculoRetirada);
        }
    }

    private CorridaApi corrida() {
        return b.area(CorridaApi.class);
    }

    /** The request (clienteID, solicitacaoID) as a list of one, or none when not the client's. */
    private List<Object> daCliente(Backend.Req req) {
        Map<String, Object> s = b.store.solicitacoes.get(req.getLong("solicitacaoID"));
        List<Object> list = new ArrayList<>();
        if (s != null && ((Number) s.get("ClienteID")).longValue() == req.getLong("clienteID")) {
            list.add(b.store.solicitacaoClienteJson(s));
        }
        return list;
    }

    private static Map<String, Object> naoAlcancado(List<Map<String, Object>> destinos, long destinoId) {
        for (Map<String, Object> d : destinos) {
            if (((Number) d.get("DestinoID")).longValue() == destinoId) {
                if (Boolean.TRUE.equals(d.get("Chegou"))) {
                    throw new Backend.Fail(400, "Uma parada já alcançada não pode ser alterada.");
                }
                return d;
            }
        }
        throw new Backend.Fail(404, "Parada não encontrada.");
    }

    /** A round pin of the colour, 32 px, as a Base64 PNG. */
    private static String pin(Color cor) {
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(cor);
        g.fillOval(0, 0, 32, 32);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
}

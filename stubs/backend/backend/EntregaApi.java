/*
 * Keeps deliveries in memory: the constructor seeds two vehicle groups, three goods categories,
 * three services and two coupons, then registers each endpoint on the Backend as a lambda over
 * these lists and the rascunhos map. A draft is built in order through OrigemEntrega,
 * Destino/Entrega and Mercadoria. It is priced by precos from straight-line distances between
 * consecutive stops and the total goods weight. confirmar moves the draft out of rascunhos into
 * the store's solicitacoes, after which draft-only lookups such as destino and rascunhoDoDestino
 * no longer find its destinations.
 */
package backend;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static backend.Backend.obj;

/**
 * Deliveries: the vehicle groups and the goods' categories, the client's draft kept here while it
 * is put together (origin, destinations with their contact and goods), its pricing by the
 * delivery services of its group, coupons, and confirming it, which makes it a request of the
 * store (TipoSolicitacao 4) that Cliente/Solicitacoes lists and the provider's side moves on
 * (CorridaApi.avancar). The card gateway, a billing service, is played plainly: a saved card
 * without a gateway token has it asked for once (the error carries the card, as the app's
 * Cartao.getIntentCartaoToken reads it).
 */
public class EntregaApi {
    public final List<Map<String, Object>> agrupamentos = new ArrayList<>();
    public final List<Map<String, Object>> categorias = new ArrayList<>();
    /** The delivery services: their group, the most weight they carry (kg) and their prices. */
    public final List<Map<String, Object>> servicos = new ArrayList<>();
    /** Coupons, as Promocao, with Cidade and Estado where they hold (null = anywhere). */
    public final List<Map<String, Object>> cupons = new ArrayList<>();
    /** Drafts by SolicitacaoID, one per client at most. */
    public final Map<Long, Map<String, Object>> rascunhos = new LinkedHashMap<>();
    /** Gateway tokens renewed by the app. */
    public final List<String> tokensGateway = new ArrayList<>();

    private final Backend b;

    EntregaApi(Backend b) {
        this.b = b;
        agrupamentos.add(obj("AgrupamentoVeiculoID", 1L, "AgrupamentoVeiculoDesc", "Moto", "Mensagem", "Documentos e pequenos volumes",
                "ImagemAgrupamento", "", "InformaMedidas", false, "InformaPeso", false, "InformaProdutos", false,
                "InformaDocumentoFiscal", false, "ProdutoUnico", false));
        agrupamentos.add(obj("AgrupamentoVeiculoID", 2L, "AgrupamentoVeiculoDesc", "Utilitário", "Mensagem", "Cargas com nota fiscal",
                "ImagemAgrupamento", "", "InformaMedidas", true, "InformaPeso", true, "InformaProdutos", true,
                "InformaDocumentoFiscal", true, "ProdutoUnico", false));
        categorias.add(obj("CategoriaMercadoriaID", 1L, "CategoriaMercadoriaDesc", "Documentos"));
        categorias.add(obj("CategoriaMercadoriaID", 2L, "CategoriaMercadoriaDesc", "Eletrônicos"));
        categorias.add(obj("CategoriaMercadoriaID", 3L, "CategoriaMercadoriaDesc", "Móveis"));
        servicos.add(obj("ServicoItemID", 11L, "AgrupamentoVeiculoID", 1L, "ServicoNome", "Moto Entrega", "Mensagem", "Até 20 kg",
                "PesoMaximo", 20.0, "ValorBase", 6.0, "ValorKm", 1.5, "ValorParadaAdicional", 3.0, "ValorMinimo", 10.0));
        servicos.add(obj("ServicoItemID", 12L, "AgrupamentoVeiculoID", 2L, "ServicoNome", "Fiorino", "Mensagem", "Até 600 kg",
                "PesoMaximo", 600.0, "ValorBase", 20.0, "ValorKm", 3.0, "ValorParadaAdicional", 8.0, "ValorMinimo", 40.0));
        servicos.add(obj("ServicoItemID", 13L, "AgrupamentoVeiculoID", 2L, "ServicoNome", "Caminhão 3/4", "Mensagem", "Até 3.000 kg",
                "PesoMaximo", 3000.0, "ValorBase", 60.0, "ValorKm", 5.0, "ValorParadaAdicional", 15.0, "ValorMinimo", 120.0));
        cupons.add(obj("PromocaoID", 21L, "Cupom", "ENTREGA10", "Descricao", "10% de desconto na entrega", "Percentual", true, "Desconto", 10.0,
                "ValorMinimo", 0.0, "TipoPagamentoID", 0L, "TipoPagamentoDesc", null, "ServicoItemID", 0L, "ServicoNome", null,
                "Cidade", null, "Estado", "SP"));
        cupons.add(obj("PromocaoID", 22L, "Cupom", "PIX5", "Descricao", "R$ 5,00 de desconto pagando com Pix", "Percentual", false, "Desconto", 5.0,
                "ValorMinimo", 20.0, "TipoPagamentoID", DinheiroApi.PIX, "TipoPagamentoDesc", "Pix", "ServicoItemID", 0L, "ServicoNome", null,
                "Cidade", null, "Estado", null));

        b.get("AgrupamentoVeiculo", req -> obj("AgrupamentoVeiculo", agrupamentos));
        b.get("CategoriaMercadoria", req -> obj("CategoriaMercadoria", categorias));

        b.get("Solicitacao/Retomar", req -> {
            Map<String, Object> s = rascunhoDe(req.getLong("clienteID"));
            return obj("SolicitacaoClienteEntrega", s == null ? null : entrega(s));
        });

        b.post("Solicitacao/Excluir", req -> {
            rascunho(req.getLong("solicitacaoID"));
            rascunhos.remove(req.getLong("solicitacaoID"));
            return obj();
        });

        // The origin of the client's draft; with SolicitacaoID 0 a new draft of the group given,
        // which takes the place of any draft the client had.
        b.post("Solicitacao/OrigemEntrega", req -> {
            long clienteId = req.getLong("ClienteID");
            b.store.cliente(clienteId);
            Map<String, Object> s;
            if (req.optLong("SolicitacaoID", 0) == 0) {
                Map<String, Object> anterior = rascunhoDe(clienteId);
                if (anterior != null) {
                    rascunhos.remove(anterior.get("SolicitacaoID"));
                }
                s = obj("SolicitacaoID", b.store.nextId(), "ClienteID", clienteId, "StatusSolicitacaoID", 0L,
                        "objAgrupamentoVeiculo", agrupamento(req.getLong("AgrupamentoVeiculoID")), "lstDestino", new ArrayList<>());
                rascunhos.put((Long) s.get("SolicitacaoID"), s);
            } else {
                s = rascunho(req.getLong("SolicitacaoID"));
            }
            Map<String, Object> origem = endereco(req, new LinkedHashMap<>());
            s.put("objOrigem", origem);
            for (String[] k : new String[][]{{"OrigemEndereco", "DestinoEndereco"}, {"OrigemLat", "Lat"}, {"OrigemLon", "Lon"}, {"OrigemCEP", "CEP"},
                    {"OrigemPlaceID", "PlaceID"}, {"MapsApiID", "MapsApiID"}, {"OrigemObservacao", "Observacao"}, {"NomeContato", "NomeContato"},
                    {"EmailContato", "EmailContato"}, {"CelularContato", "CelularContato"}}) {
                s.put(k[0], origem.get(k[1]));
            }
            return obj("SolicitacaoClienteEntrega", entrega(s));
        });

        // A destination of a draft: DestinoID 0 adds one to the draft SolicitacaoID; otherwise its
        // contact (and address, when sent) change.
        b.post("Destino/Entrega", req -> {
            Map<String, Object> d;
            if (req.optLong("DestinoID", 0) == 0) {
                List<Map<String, Object>> destinos = destinos(rascunho(req.getLong("SolicitacaoID")));
                d = obj("DestinoID", b.store.nextId(), "Seq", destinos.size() + 1, "Chegou", false, "lstMercadoria", new ArrayList<>());
                destinos.add(d);
            } else {
                d = destino(req.getLong("DestinoID"));
            }
            endereco(req, d);
            return obj("DestinoMercadoria", destinoMercadoria(d, 0));
        });

        b.post("Destino/Excluir", req -> {
            Map<String, Object> d = destino(req.getLong("destinoID"));
            List<Map<String, Object>> destinos = destinos(rascunhoDoDestino(d));
            destinos.remove(d);
            for (int i = 0; i < destinos.size(); i++) {
                destinos.get(i).put("Seq", i + 1);
            }
            return obj();
        });

        b.get("Destino/Mercadoria", req -> obj("DestinoMercadoria", destinoMercadoria(destino(req.getLong("destinoID")), 0)));

        // A goods item of a destination: MercadoriaID for a change, none for a new one.
        b.post("Mercadoria", req -> {
            Map<String, Object> d = destino(req.getLong("DestinoID"));
            Map<String, Object> categoria = null;
            for (Map<String, Object> c : categorias) {
                if (c.get("CategoriaMercadoriaID").equals(req.getLong("CategoriaMercadoriaID"))) {
                    categoria = c;
                }
            }
            if (categoria == null || req.opt("Descricao", "").trim().isEmpty() || req.getLong("Quantidade") <= 0) {
                throw new Backend.Fail(400, "Informe a descrição, a categoria e a quantidade.");
            }
            List<Map<String, Object>> mercadorias = mercadorias(d);
            Map<String, Object> m = null;
            for (Map<String, Object> item : mercadorias) {
                if (item.get("MercadoriaID").equals(req.optLong("MercadoriaID", 0))) {
                    m = item;
                }
            }
            if (m == null) {
                m = obj("MercadoriaID", b.store.nextId());
                mercadorias.add(m);
            }
            m.putAll(obj("Descricao", req.get("Descricao"), "CategoriaMercadoriaID", categoria.get("CategoriaMercadoriaID"),
                    "CategoriaMercadoriaDesc", categoria.get("CategoriaMercadoriaDesc"), "Altura", req.getLong("Altura"),
                    "Comprimento", req.getLong("Comprimento"), "Largura", req.getLong("Largura"), "Quantidade", req.getLong("Quantidade"),
                    "Peso", req.getDouble("Peso"), "Valor", req.getDouble("Valor"), "DocumentoFiscal", req.opt("DocumentoFiscal", null)));
            return obj("MercadoriaPesos", obj("PesoTotal", peso(destinos(rascunhoDoDestino(d))), "PesoDestino", peso(List.of(d))));
        });

        b.post("ServicoItem/CalcularValoresEntrega", req -> obj("CalculoServicoItem", precos(rascunho(req.getLong("solicitacaoID")))));

        b.post("Solicitacao/DestinoCobranca", req -> {
            Map<String, Object> s = rascunho(req.getLong("solicitacaoID"));
            Map<String, Object> d = destino(req.getLong("destinoID"));
            if (rascunhoDoDestino(d) != s) {
                throw new Backend.Fail(400, "O destino não é desta entrega.");
            }
            s.put("DestinoCobrancaID", d.get("DestinoID"));
            return obj();
        });

        // The method of the client's last request, as the methods for a delivery list it.
        b.get("Cliente/UltimaFormaPagamento", req -> {
            long clienteId = req.getLong("clienteID");
            List<Map<String, Object>> solicitacoes = new ArrayList<>(b.store.solicitacoes.values());
            for (int i = solicitacoes.size() - 1; i >= 0; i--) {
                Map<String, Object> s = solicitacoes.get(i);
                if (((Number) s.get("ClienteID")).longValue() == clienteId && s.get("TipoPagamentoID") != null) {
                    return obj("FormaPagamento", b.area(DinheiroApi.class).formaPagamento(clienteId, ((Number) s.get("TipoPagamentoID")).longValue(),
                            ((Number) s.getOrDefault("CartaoID", 0L)).longValue()));
                }
            }
            throw new Backend.Fail(404, "Nenhuma forma de pagamento usada ainda.");
        });

        b.get("Promocao/Count", req -> obj("CountPromocao", cuponsDe(req).size()));
        b.get("Promocao/ListarCupons", req -> obj("Promocao", cuponsDe(req)));

        // A typed code: the coupon when it holds where the request starts, else why not ("msg").
        b.get("Promocao/ValidarCupom", req -> {
            for (Map<String, Object> cupom : cupons) {
                if (cupom.get("Cupom").toString().equalsIgnoreCase(req.get("cupom").trim())) {
                    return cuponsDe(req).contains(cupom) ? obj("Promocao", cupom) : obj("msg", "Este cupom não vale nesta cidade.");
                }
            }
            return obj("msg", "Cupom inválido.");
        });

        b.post("Cartao/RenovarTokenGateway", req -> {
            if (req.opt("gatewayToken", "").trim().isEmpty()) {
                throw new Backend.Fail(400, "Token do cartão inválido.");
            }
            tokensGateway.add(req.get("gatewayToken"));
            return obj();
        });

        b.post("Solicitacao/ConfirmarSolicitacaoEntrega", req -> obj("SolicitacaoClienteEntrega", entrega(confirmar(req.getLong("SolicitacaoID"),
                req.getLong("ServicoItemID"), req.optLong("TipoPagamentoID", 0), req.optLong("CartaoID", 0), req.optLong("PromocaoID", 0)))));

        b.get("Cliente/DetalheEntrega", req -> {
            Map<String, Object> s = b.store.solicitacao(req.getLong("solicitacaoID"));
            if (((Number) s.get("TipoSolicitacao")).intValue() != 4) {
                throw new Backend.Fail(404, "Entrega não encontrada.");
            }
            return obj("SolicitacaoClienteEntrega", entrega(s));
        });
    }

    // ---------------------------------------------------------------- stand-in steps and helpers

    /**
     * A draft of the client as the screens leave it: the group, the origin and the destinations
     * (addresses of CorridaApi's table, by their start), without contact nor goods.
     */
    public Map<String, Object> novoRascunho(long clienteId, long agrupamentoId, String origem, String... destinos) {
        Map<String, Object> o = lugar(origem);
        Map<String, Object> s = obj("SolicitacaoID", b.store.nextId(), "ClienteID", clienteId, "StatusSolicitacaoID", 0L,
                "objAgrupamentoVeiculo", agrupamento(agrupamentoId), "lstDestino", new ArrayList<>(), "objOrigem", o,
                "OrigemEndereco", o.get("DestinoEndereco"), "OrigemLat", o.get("Lat"), "OrigemLon", o.get("Lon"));
        for (String destino : destinos) {
            Map<String, Object> d = lugar(destino);
            d.putAll(obj("DestinoID", b.store.nextId(), "Seq", destinos(s).size() + 1, "Chegou", false, "lstMercadoria", new ArrayList<>()));
            destinos(s).add(d);
        }
        rascunhos.put((Long) s.get("SolicitacaoID"), s);
        return s;
    }

    /** A goods item of the draft's destination (index from 0). */
    public void novaMercadoria(Map<String, Object> rascunho, int destino, String descricao, double peso) {
        mercadorias(destinos(rascunho).get(destino)).add(obj("MercadoriaID", b.store.nextId(), "Descricao", descricao,
                "CategoriaMercadoriaID", 2L, "CategoriaMercadoriaDesc", "Eletrônicos", "Altura", 50L, "Comprimento", 60L, "Largura", 70L,
                "Quantidade", 1L, "Peso", peso, "Valor", 1000.0, "DocumentoFiscal", "NF1"));
    }

    /**
     * The draft made a request waiting for a provider, with the service, payment and coupon
     * given, as the app's confirmation asks.
     */
    public Map<String, Object> confirmar(long solicitacaoId, long servicoItemId, long tipoPagamentoId, long cartaoId, long promocaoId) {
        Map<String, Object> s = rascunho(solicitacaoId);
        Map<String, Object> forma = b.area(DinheiroApi.class).formaPagamento((Long) s.get("ClienteID"), tipoPagamentoId, cartaoId);
        Map<String, Object> servico = null;
        for (Map<String, Object> preco : precos(s)) {
            if (preco.get("ServicoItemID").equals(servicoItemId)) {
                servico = preco;
            }
        }
        if (servico == null) {
            throw new Backend.Fail(400, "O serviço escolhido não atende a esta entrega.");
        }
        Map<String, Object> cartao = b.area(DinheiroApi.class).cartoes.get(cartaoId);
        if (cartao != null && !Boolean.TRUE.equals(cartao.get("PossuiTokenGateway"))) {
            throw new Backend.Fail(400, "Confirme os dados do cartão.", obj("CartaoToken", cartao, "FilialID", 1L));
        }
        double valor = (Double) servico.get("ValorTotal"), desconto = 0;
        for (Map<String, Object> cupom : cupons) {
            if (cupom.get("PromocaoID").equals(promocaoId) && vale(cupom, tipoPagamentoId, servicoItemId, valor)) {
                double d = (Double) cupom.get("Desconto");
                desconto = Math.min(valor, (Boolean) cupom.get("Percentual") ? Math.round(valor * d) / 100.0 : d);
            }
        }
        s.putAll(servico);
        s.putAll(obj("TipoSolicitacao", 4, "StatusSolicitacaoID", 1L, "PrestadorID", 0L, "DataHoraCriacao", new Date(),
                "TipoPagamentoID", tipoPagamentoId, "CartaoID", cartaoId, "objFormaPagamento", forma, "PromocaoID", promocaoId,
                "Valor", valor, "ValorDesconto", desconto, "ValorTotal", valor - desconto, "PrestadorChegouOrigem", false, "Pausado", false));
        rascunhos.remove(solicitacaoId);
        b.store.solicitacoes.put(solicitacaoId, s);
        return s;
    }

    /** An address of CorridaApi's table as a destination: coordinates as text. */
    private Map<String, Object> lugar(String inicio) {
        for (Map<String, Object> e : b.area(CorridaApi.class).enderecos) {
            if (e.get("Endereco").toString().startsWith(inicio)) {
                return obj("DestinoEndereco", e.get("Endereco"), "Lat", String.valueOf(e.get("Lat")), "Lon", String.valueOf(e.get("Lon")),
                        "CEP", e.get("CEP"), "PlaceID", e.get("PlaceID"), "MapsApiID", 1L, "CidadeDesc", e.get("CidadeNome"), "EstadoSigla", e.get("EstadoNome"));
            }
        }
        throw new IllegalArgumentException(inicio);
    }

    /** A delivery (draft or request) as the app reads SolicitacaoClienteEntrega. */
    private Map<String, Object> entrega(Map<String, Object> s) {
        long prestadorId = ((Number) s.getOrDefault("PrestadorID", 0L)).longValue();
        boolean aberta = !CorridaApi.historico(s);
        List<Map<String, Object>> lstDestino = new ArrayList<>();
        for (Map<String, Object> d : destinos(s)) {
            lstDestino.add(destinoMercadoria(d, aberta ? prestadorId : 0));
        }
        return obj("objSolicitacao", s, "objAgrupamentoVeiculo", s.get("objAgrupamentoVeiculo"), "objOrigem", s.get("objOrigem"),
                "lstDestino", lstDestino, "objFormaPagamento", s.get("objFormaPagamento"),
                "StatusSolicitacaoDesc", b.store.solicitacaoClienteJson(s).get("StatusSolicitacaoDesc"),
                "ServicoNome", s.get("ServicoNome"), "ValorTotal", s.getOrDefault("ValorTotal", 0.0),
                "ExibeChatColetaAdmin", true, "ExibeChatColetaClientePrestador", aberta && prestadorId > 0);
    }

    /** The chat with the provider about a destination is open while a provider carries it there. */
    private static Map<String, Object> destinoMercadoria(Map<String, Object> d, long prestadorId) {
        return obj("objDestino", d, "lstMercadoria", d.get("lstMercadoria"), "ExibeChatEntregaAdmin", true,
                "ExibeChatEntregaClientePrestador", prestadorId > 0 && !(Boolean) d.get("Chegou"));
    }

    /** The address (objDestino, JSON of Destino) and the contact sent, put into the map given. */
    private static Map<String, Object> endereco(Backend.Req req, Map<String, Object> d) {
        if (req.params.containsKey("objDestino")) {
            Map<String, Object> destino = Backend.GSON.fromJson(req.get("objDestino"), new TypeToken<Map<String, Object>>() {}.getType());
            for (String k : new String[]{"DestinoEndereco", "Lat", "Lon", "CEP", "PlaceID", "CidadeDesc", "EstadoSigla"}) {
                d.put(k, destino.get(k));
            }
            d.put("MapsApiID", ((Number) destino.getOrDefault("MapsApiID", 0)).longValue());
        }
        for (String k : new String[]{"Observacao", "NomeContato", "EmailContato", "CelularContato"}) {
            d.put(k, req.opt(k, ""));
        }
        return d;
    }

    /**
     * The price of each service of the draft's group able to carry its goods: base + km over the
     * route (origin, then each destination in turn, in a straight line) + each destination after
     * the first, at least the minimum.
     */
    private List<Map<String, Object>> precos(Map<String, Object> s) {
        List<Map<String, Object>> destinos = destinos(s);
        if (s.get("objOrigem") == null || destinos.isEmpty()) {
            throw new Backend.Fail(400, "Informe a retirada e ao menos um destino.");
        }
        double lat = num(s.get("OrigemLat")), lon = num(s.get("OrigemLon")), metros = 0;
        for (Map<String, Object> d : destinos) {
            metros += CorridaApi.distancia(lat, lon, num(d.get("Lat")), num(d.get("Lon")));
            lat = num(d.get("Lat"));
            lon = num(d.get("Lon"));
        }
        double km = metros / 1000, peso = peso(destinos);
        Object grupo = ((Map<?, ?>) s.get("objAgrupamentoVeiculo")).get("AgrupamentoVeiculoID");
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> servico : servicos) {
            if (servico.get("AgrupamentoVeiculoID").equals(grupo) && peso <= (Double) servico.get("PesoMaximo")) {
                double base = (Double) servico.get("ValorBase"), minimo = (Double) servico.get("ValorMinimo");
                double valorKm = centavos(km * (Double) servico.get("ValorKm"));
                double paradas = (destinos.size() - 1) * (Double) servico.get("ValorParadaAdicional");
                double valor = Math.max(minimo, centavos(base + valorKm + paradas));
                list.add(obj("ServicoItemID", servico.get("ServicoItemID"), "ServicoNome", servico.get("ServicoNome"), "EmpresaNome", "Cluber",
                        "Icone", "", "Mensagem", servico.get("Mensagem"), "ValorBase", base, "ValorDistancia", valorKm,
                        "ValorParadaAdicional", paradas, "ValorMinimo", minimo, "Valor", valor, "ValorSubtotal", valor,
                        "ValorTotal", valor, "FatorTabelaDinamica", 1.0, "Distancia", km, "PrecoPreCalculado", true));
            }
        }
        return list;
    }

    /** The coupons that hold where the request starts (cidade, estado). */
    private List<Map<String, Object>> cuponsDe(Backend.Req req) {
        b.store.cliente(req.getLong("clienteID"));
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> cupom : cupons) {
            if ((cupom.get("Cidade") == null || cupom.get("Cidade").equals(req.opt("cidade", null)))
                    && (cupom.get("Estado") == null || cupom.get("Estado").equals(req.opt("estado", null)))) {
                list.add(cupom);
            }
        }
        return list;
    }

    private static boolean vale(Map<String, Object> cupom, long tipoPagamentoId, long servicoItemId, double valor) {
        long tipo = (Long) cupom.get("TipoPagamentoID"), servico = (Long) cupom.get("ServicoItemID");
        return (tipo == 0 || tipo == tipoPagamentoId) && (servico == 0 || servico == servicoItemId) && valor >= (Double) cupom.get("ValorMinimo");
    }

    private Map<String, Object> agrupamento(long id) {
        for (Map<String, Object> a : agrupamentos) {
            if (a.get("AgrupamentoVeiculoID").equals(id)) {
                return a;
            }
        }
        throw new Backend.Fail(404, "Tipo de veículo não encontrado.");
    }

    private Map<String, Object> rascunho(long solicitacaoId) {
        Map<String, Object> s = rascunhos.get(solicitacaoId);
        if (s == null) {
            throw new Backend.Fail(404, "Entrega em criação não encontrada.");
        }
        return s;
    }

    private Map<String, Object> rascunhoDe(long clienteId) {
        for (Map<String, Object> s : rascunhos.values()) {
            if (s.get("ClienteID").equals(clienteId)) {
                return s;
            }
        }
        return null;
    }

    private Map<String, Object> destino(long destinoId) {
        for (Map<String, Object> s : rascunhos.values()) {
            for (Map<String, Object> d : destinos(s)) {
                if (d.get("DestinoID").equals(destinoId)) {
                    return d;
                }
            }
        }
        throw new Backend.Fail(404, "Destino não encontrado.");
    }

    private Map<String, Object> rascunhoDoDestino(Map<String, Object> d) {
        for (Map<String, Object> s : rascunhos.values()) {
            if (destinos(s).contains(d)) {
                return s;
            }
        }
        throw new Backend.Fail(404, "Destino não encontrado.");
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> destinos(Map<String, Object> s) {
        return (List<Map<String, Object>>) s.get("lstDestino");
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> mercadorias(Map<String, Object> d) {
        return (List<Map<String, Object>>) d.get("lstMercadoria");
    }

    /** Kilograms of the goods of the destinations. */
    private static double peso(List<Map<String, Object>> destinos) {
        double peso = 0;
        for (Map<String, Object> d : destinos) {
            for (Map<String, Object> m : mercadorias(d)) {
                peso += (Double) m.get("Peso") * (Long) m.get("Quantidade");
            }
        }
        return peso;
    }

    private static double num(Object o) {
        return o instanceof Number ? ((Number) o).doubleValue() : Double.parseDouble(String.valueOf(o));
    }

    private static double centavos(double valor) {
        return Math.round(valor * 100) / 100.0;
    }
}

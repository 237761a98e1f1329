/*
 * Nothing here calls a maps service. Places come only from the eight fixed São Paulo addresses,
 * and a point geocodes only to the nearest of them within 3000 m. Routes and fares use haversine
 * straight-line metres at 30 km/h: 1 km takes 2 minutes, so the car costs 5 + 2.00 + 0.60 = 7.60,
 * which is raised to its 10.00 minimum. Every waiting request is taken by the first provider in
 * the list.
 */
package backend;

import com.google.gson.reflect.TypeToken;

import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import static backend.Backend.obj;

/**
 * Rides: the maps services the server wraps (places search and details, geocoding and routes,
 * answered from a small table of addresses of its own and straight-line routes), the address
 * history, ride pricing, creating a request, the client's requests and cancelling. The provider's
 * side (the driver app) is played here: avancar(id) moves a request on one event at a time
 * (accept, drive to the origin, arrive, start, reach each stop, finish), reporting the provider's
 * position and pushing the client; with the setting cluber.prestador.segundos > 0 every active
 * ride moves on by itself that often.
 */
public class CorridaApi {
    /** The maps table: Endereco, PlaceID, CEP, Lat, Lon, CidadeNome, EstadoNome. */
    public final List<Map<String, Object>> enderecos = new ArrayList<>();
    /** Places the app saved (PlacesDevBase/Insere), with PlacesDevBaseID and a use counter. */
    public final List<Map<String, Object>> places = new ArrayList<>();
    /** The ride services and their prices. */
    public final List<Map<String, Object>> servicos = new ArrayList<>();
    /** The providers, as PrestadorVeiculo; Latitude/Longitude is their position. */
    public final List<Map<String, Object>> prestadores = new ArrayList<>();
    /** The dynamic factor applied to the prices (1 = none). */
    public double fatorDinamico = 1;
    /** What cancelling costs once a provider has accepted. */
    public double taxaCancelamento = 0;

    private final Backend b;

    CorridaApi(Backend b) {
        this.b = b;
        endereco("Avenida Paulista, 1000 - Bela Vista", "01310-100", -23.5650, -46.6520);
        endereco("Rua Augusta, 500 - Consolação", "01305-000", -23.5530, -46.6530);
        endereco("Praça da Sé - Sé", "01001-000", -23.5505, -46.6340);
        endereco("Rua Vergueiro, 2000 - Vila Mariana", "04101-000", -23.5800, -46.6390);
        endereco("Avenida Brigadeiro Faria Lima, 3000 - Itaim Bibi", "01451-000", -23.5870, -46.6810);
        endereco("Rua Oscar Freire, 900 - Jardim Paulista", "01426-001", -23.5640, -46.6720);
        endereco("Estação da Luz - Luz", "01120-010", -23.5347, -46.6357);
        endereco("Aeroporto de Congonhas - Campo Belo", "04626-911", -23.6261, -46.6566);
        servicos.add(obj("ServicoItemID", 1L, "ServicoID", 1L, "ServicoNome", "Carro", "EmpresaNome", "Cluber", "Icone", "",
                "Mensagem", "Até 4 passageiros", "ValorBase", 5.0, "ValorKm", 2.0, "ValorMinuto", 0.3, "ValorMinimo", 10.0));
        servicos.add(obj("ServicoItemID", 2L, "ServicoID", 2L, "ServicoNome", "Moto", "EmpresaNome", "Cluber", "Icone", "",
                "Mensagem", "Um passageiro", "ValorBase", 3.0, "ValorKm", 1.2, "ValorMinuto", 0.2, "ValorMinimo", 7.0));
        prestadores.add(obj("PrestadorID", 501L, "PrestadorNome", "João Motorista", "Foto", "", "Nota", 4.8, "TipoNivelID", 2L,
                "TipoVeiculoID", 1L, "VeiculoDesc", "Fiat Argo prata", "Placa", "ABC1D23", "Latitude", -23.5558, "Longitude", -46.6396));

        b.post("ConfigMapsApi/Places", req -> {
            List<Map<String, Object>> predictions = new ArrayList<>();
            for (Map<String, Object> e : buscar(req.get("Param"))) {
                String[] partes = ((String) e.get("Endereco")).split(" - ", 2);
                predictions.add(obj("place_id", e.get("PlaceID"), "structured_formatting",
                        obj("main_text", partes[0], "secondary_text", (partes.length > 1 ? partes[1] + ", " : "") + e.get("CidadeNome"))));
            }
            return obj("Places", obj("MapsApiID", 1, "Objeto", obj("predictions", predictions, "status", "OK")));
        });

        b.post("ConfigMapsApi/PlacesDetails", req -> {
            Map<String, Object> e = porPlaceId(req.get("PlaceID"));
            if (e == null) {
                throw new Backend.Fail(404, "Local não encontrado.");
            }
            return obj("PlacesDetails", e);
        });

        // The search as GeocodeSearch gives it: a place id, else a point (the address nearest to
        // it), else an address text.
        b.post("ConfigMapsApi/Geocode", req -> {
            Map<String, Object> e = null;
            if (req.params.containsKey("PlaceID")) {
                e = porPlaceId(req.get("PlaceID"));
            } else if (req.params.containsKey("Lat")) {
                e = maisProximo(req.getDouble("Lat"), req.getDouble("Lng"), 3000);
            } else if (req.params.containsKey("Address")) {
                List<Map<String, Object>> list = buscar(req.get("Address"));
                e = list.isEmpty() ? null : list.get(0);
            }
            return obj("Geocode", e == null ? null : placesDevBase(e));
        });

        // A straight line through the stops, at 30 km/h.
        b.post("ConfigMapsApi/Directions", req -> {
            List<Map<String, Object>> pontos = new ArrayList<>();
            pontos.add(obj("Lat", req.getDouble("LatOrig"), "Lng", req.getDouble("LngOrig")));
            List<Map<String, Object>> destinos = Backend.GSON.fromJson(req.get("LatLngDestino"), new TypeToken<List<Map<String, Object>>>() {}.getType());
            for (Map<String, Object> d : destinos) {
                pontos.add(obj("Lat", d.get("Lat"), "Lng", d.get("Lng")));
            }
            double metros = 0;
            for (int i = 1; i < pontos.size(); i++) {
                metros += distancia(num(pontos.get(i - 1).get("Lat")), num(pontos.get(i - 1).get("Lng")), num(pontos.get(i).get("Lat")), num(pontos.get(i).get("Lng")));
            }
            return obj("Directions", obj("DurationValue", (int) Math.round(metros / (30 / 3.6)), "DistanceValue", (int) Math.round(metros), "Polyline", pontos));
        });

        b.get("Solicitacao/EndHistoricoPlacesDevBase", req -> historico(req, false));
        b.get("Destino/EndHistoricoPlacesDevBase", req -> historico(req, true));

        b.post("PlacesDevBase/Insere", req -> {
            List<Map<String, Object>> list = Backend.GSON.fromJson(req.get("lstPlacesDevBase"), new TypeToken<List<Map<String, Object>>>() {}.getType());
            for (Map<String, Object> p : list) {
                if (placeSalvo(p) == null) {
                    p.put("PlacesDevBaseID", b.store.nextId());
                    p.put("Quantidade", 1);
                    places.add(p);
                }
            }
            return obj();
        });

        b.post("PlacesDevBase/Incrementa", req -> {
            long id = req.getLong("placesDevBaseID");
            for (Map<String, Object> p : places) {
                if (((Number) p.get("PlacesDevBaseID")).longValue() == id) {
                    p.put("Quantidade", ((Number) p.get("Quantidade")).intValue() + 1);
                    return obj();
                }
            }
            throw new Backend.Fail(404, "Local não encontrado.");
        });

        // The price of each service for the route: base + km + minutes (straight line at 30 km/h),
        // at least the minimum, times the dynamic factor. Without stops only the minimum is known.
        b.post("ServicoItem/CalcularValoresViagem", req -> {
            b.store.cliente(req.getLong("clienteID"));
            double lat = req.getDouble("latitude"), lon = req.getDouble("longitude"), metros = 0;
            List<Map<String, Object>> destinos = Backend.GSON.fromJson(req.get("lstDestino"), new TypeToken<List<Map<String, Object>>>() {}.getType());
            for (Map<String, Object> d : destinos) {
                double dLat = num(d.get("Lat")), dLon = num(d.get("Lon"));
                metros += distancia(lat, lon, dLat, dLon);
                lat = dLat;
                lon = dLon;
            }
            double km = metros / 1000, minutos = minutos(km);
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> s : servicos) {
                double base = num(s.get("ValorBase")), valorKm = centavos(km * num(s.get("ValorKm"))), valorMin = centavos(minutos * num(s.get("ValorMinuto")));
                double minimo = num(s.get("ValorMinimo"));
                double valor = destinos.isEmpty() ? minimo : Math.max(minimo, centavos(base + valorKm + valorMin));
                list.add(obj("ServicoItemID", s.get("ServicoItemID"), "ServicoNome", s.get("ServicoNome"), "EmpresaNome", s.get("EmpresaNome"),
                        "Icone", s.get("Icone"), "Mensagem", s.get("Mensagem"), "ValorBase", base, "ValorDistancia", valorKm, "ValorTempo", valorMin,
                        "ValorMinimo", minimo, "Valor", valor, "ValorSubtotal", valor, "FatorTabelaDinamica", fatorDinamico,
                        "ValorTotal", centavos(valor * fatorDinamico), "Distancia", km, "PrecoPreCalculado", !destinos.isEmpty()));
            }
            return obj("CalculoServicoItem", list);
        });

        b.post("Solicitacao/CriarSolicitacao", req -> {
            long clienteId = req.getLong("ClienteID");
            b.store.cliente(clienteId);
            if (req.optLong("TipoPagamentoID", 0) == 0) {
                throw new Backend.Fail(400, "Escolha a forma de pagamento.");
            }
            Map<String, Object> item = Backend.GSON.fromJson(req.get("objCalculoServicoItem"), new TypeToken<Map<String, Object>>() {}.getType());
            List<Map<String, Object>> destinos = Backend.GSON.fromJson(req.get("lstDestino"), new TypeToken<List<Map<String, Object>>>() {}.getType());
            // The item of a sale service makes a sale (VendaApi), taken by the service's seller.
            Map<String, Object> venda = b.area(VendaApi.class).servicoVenda(((Number) item.get("ServicoItemID")).longValue(), destinos);
            // A saved card without a gateway token (PossuiTokenGateway: given when it is registered
            // or typed again) has it asked for: the error carries the card, as the app's
            // Cartao.getIntentCartaoToken reads it.
            Map<String, Object> cartao = b.area(DinheiroApi.class).cartoes.get(req.optLong("CartaoID", 0));
            if (cartao != null && !Boolean.TRUE.equals(cartao.get("PossuiTokenGateway"))) {
                throw new Backend.Fail(400, "Confirme os dados do cartão.", obj("CartaoToken", cartao, "FilialID", 1L));
            }
            Map<String, Object> s = new LinkedHashMap<>(item);
            long id = b.store.nextId();
            s.put("SolicitacaoID", id);
            s.put("ServicoItemID", ((Number) item.get("ServicoItemID")).longValue());
            s.put("TipoSolicitacao", venda == null ? (int) req.optLong("TipoSolicitacao", 1) : 3);
            s.put("StatusSolicitacaoID", 1L);
            s.put("ClienteID", clienteId);
            s.put("PrestadorID", venda == null ? 0L : venda.get("PrestadorID"));
            s.put("DataHoraCriacao", new Date());
            s.put("DataHoraAgendamento", data(req.opt("DataHoraAgendamento", null)));
            for (String k : new String[]{"OrigemEndereco", "OrigemLat", "OrigemLon", "OrigemCEP", "OrigemPlaceID", "NomeContato"}) {
                s.put(k, req.opt(k, null));
            }
            s.put("MapsApiID", req.optLong("MapsApiID", 0));
            s.put("OrigemObservacao", req.opt("Observacao", null));
            s.put("TipoPagamentoID", req.getLong("TipoPagamentoID"));
            s.put("CartaoID", req.optLong("CartaoID", 0));
            s.put("objFormaPagamento", b.area(DinheiroApi.class).formaPagamento(clienteId, req.getLong("TipoPagamentoID"), req.optLong("CartaoID", 0)));
            s.put("PermiteReceberGorjeta", venda == null && b.area(AcompanharApi.class).permiteGorjeta);
            s.put("Valor", req.getDouble("Valor"));
            s.put("PrestadorChegouOrigem", false);
            s.put("Pausado", false);
            for (Map<String, Object> d : destinos) {
                d.put("DestinoID", b.store.nextId());
                d.put("Chegou", false);
            }
            s.put("lstDestino", destinos);
            b.store.solicitacoes.put(id, s);
            return obj("SolicitacaoCliente", b.store.solicitacaoClienteJson(s));
        });

        // acompOuHist: "A" in progress (a given request in any state: the ride map follows it to
        // its end), "H" finished or cancelled (4 to 10), "" both;
        // solicitacaoID 0: all of them; tipoSolicitacao: 1 ride, 2 return, 3 sale, 4 delivery.
        b.get("Cliente/Solicitacoes", req -> {
            long clienteId = req.getLong("clienteID");
            long solicitacaoId = req.optLong("solicitacaoID", 0);
            long tipo = req.optLong("tipoSolicitacao", 0);
            String acompOuHist = req.opt("acompOuHist", "");
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> s : b.store.solicitacoes.values()) {
                boolean historico = historico(s);
                if (((Number) s.get("ClienteID")).longValue() == clienteId
                        && (solicitacaoId == 0 || ((Number) s.get("SolicitacaoID")).longValue() == solicitacaoId)
                        && (tipo == 0 || ((Number) s.get("TipoSolicitacao")).longValue() == tipo)
                        && (acompOuHist.isEmpty() || acompOuHist.equals("H") == historico || (acompOuHist.equals("A") && solicitacaoId != 0))) {
                    list.add(0, b.store.solicitacaoClienteJson(s));
                }
            }
            return obj("SolicitacaoCliente", list);
        });

        // The client cancels (tipo C): status 6.
        b.post("Solicitacao/CancelarSolicitacao", req -> {
            Map<String, Object> s = b.store.solicitacao(req.getLong("solicitacaoID"));
            if (historico(s)) {
                throw new Backend.Fail(400, "A solicitação já foi encerrada.");
            }
            s.put("StatusSolicitacaoID", 6L);
            s.put("DataHoraFim", new Date());
            return obj();
        });

        int segundos = Integer.getInteger("cluber.prestador.segundos", 0);
        if (segundos > 0) {
            final Timer timer = new Timer("prestador", true);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (b.area(CorridaApi.class) != CorridaApi.this) {
                        timer.cancel();
                        return;
                    }
                    synchronized (b.store) {
                        for (Map<String, Object> s : new ArrayList<>(b.store.solicitacoes.values())) {
                            if (((Number) s.get("TipoSolicitacao")).intValue() == 1 && !historico(s) && s.get("DataHoraAgendamento") == null) {
                                avancar(((Number) s.get("SolicitacaoID")).longValue());
                            }
                        }
                    }
                }
            }, segundos * 1000L, segundos * 1000L);
        }
    }

    /**
     * The provider side moves the request on by one event: a waiting request (1) is accepted by
     * the first provider (2, push A), who drives to the origin in two moves and arrives (push AV),
     * then starts the trip (3, push 37), reaches each stop in turn, and finishes (4, push C) with
     * the distance driven from the origin through the stops (DistanciaTotal, km) and its time
     * (TempoTotal, minutes), measured as the fare is worked out.
     * Gives the new status.
     */
    public long avancar(long solicitacaoId) {
        synchronized (b.store) {
            Map<String, Object> s = b.store.solicitacao(solicitacaoId);
            long clienteId = ((Number) s.get("ClienteID")).longValue();
            long status = ((Number) s.get("StatusSolicitacaoID")).longValue();
            // The driver is put 0.01 degrees north-east of the origin on acceptance. Each later
            // call halves the remaining distance until it is within 1000 m, and the next call
            // after that marks the arrival.
            Map<String, Object> p = status == 1 ? prestadores.get(0) : prestador(((Number) s.get("PrestadorID")).longValue());
            double origemLat = num(s.get("OrigemLat")), origemLon = num(s.get("OrigemLon"));
            if (status == 1) {
                s.put("StatusSolicitacaoID", 2L);
                s.put("PrestadorID", p.get("PrestadorID"));
                s.put("DataHoraPrestadorAceitou", new Date());
                s.put("CodigoVerificador", 1000 + (int) (solicitacaoId % 9000));
                s.put("ValorTaxaCancelamento", taxaCancelamento);
                posicao(p, origemLat + 0.01, origemLon + 0.01);
                b.push(clienteId, "A", solicitacaoId);
            } else if (status == 2 && !(Boolean) s.get("PrestadorChegouOrigem")) {
                double lat = num(p.get("Latitude")), lon = num(p.get("Longitude"));
                if (distancia(lat, lon, origemLat, origemLon) > 1000) {
                    posicao(p, (lat + origemLat) / 2, (lon + origemLon) / 2);
                } else {
                    posicao(p, origemLat, origemLon);
                    s.put("PrestadorChegouOrigem", true);
                    b.push(clienteId, "AV", solicitacaoId);
                }
            } else if (status == 2) {
                s.put("StatusSolicitacaoID", 3L);
                s.put("DataHoraInicio", new Date());
                s.put("DistanciaTotal", 0.0);
                b.push(clienteId, "37", solicitacaoId);
            } else if (status == 3) {
                for (Object o : (List<?>) s.get("lstDestino")) {
                    @SuppressWarnings("unchecked") Map<String, Object> d = (Map<String, Object>) o;
                    if (!(Boolean) d.get("Chegou")) {
                        d.put("Chegou", true);
                        double km = distancia(num(p.get("Latitude")), num(p.get("Longitude")), num(d.get("Lat")), num(d.get("Lon"))) / 1000;
                        s.put("DistanciaTotal", num(s.get("DistanciaTotal")) + km);
                        posicao(p, num(d.get("Lat")), num(d.get("Lon")));
                        return 3;
                    }
                }
                s.put("TempoTotal", minutos(num(s.get("DistanciaTotal"))));
                s.put("StatusSolicitacaoID", 4L);
                s.put("DataHoraFim", new Date());
                b.push(clienteId, "C", solicitacaoId);
            }
            return ((Number) s.get("StatusSolicitacaoID")).longValue();
        }
    }

    public Map<String, Object> prestador(long prestadorId) {
        for (Map<String, Object> p : prestadores) {
            if (((Number) p.get("PrestadorID")).longValue() == prestadorId) {
                return p;
            }
        }
        throw new Backend.Fail(404, "Prestador não encontrado.");
    }

    private static void posicao(Map<String, Object> p, double lat, double lon) {
        p.put("Latitude", lat);
        p.put("Longitude", lon);
    }

    static boolean historico(Map<String, Object> s) {
        long status = ((Number) s.get("StatusSolicitacaoID")).longValue();
        return status >= 4 && status <= 10;
    }

    /** Past origins, or past destinations, of the client's rides, newest first, without repeats. */
    private Map<String, Object> historico(Backend.Req req, boolean destinos) {
        long clienteId = req.getLong("clienteID");
        int quantidade = (int) req.optLong("quantidade", 5);
        List<Map<String, Object>> list = new ArrayList<>();
        List<Object> vistos = new ArrayList<>();
        List<Map<String, Object>> solicitacoes = new ArrayList<>(b.store.solicitacoes.values());
        for (int i = solicitacoes.size() - 1; i >= 0 && list.size() < quantidade; i--) {
            Map<String, Object> s = solicitacoes.get(i);
            if (((Number) s.get("ClienteID")).longValue() != clienteId || s.get("OrigemEndereco") == null) {
                continue;
            }
            List<Map<String, Object>> enderecosSolicitacao = new ArrayList<>();
            if (destinos) {
                for (Object o : (List<?>) s.get("lstDestino")) {
                    @SuppressWarnings("unchecked") Map<String, Object> d = (Map<String, Object>) o;
                    enderecosSolicitacao.add(obj("Endereco", d.get("DestinoEndereco"), "PlaceID", d.get("PlaceID"), "MapsApiID", d.get("MapsApiID"),
                            "CEP", d.get("CEP"), "Lat", d.get("Lat"), "Lon", d.get("Lon"), "CidadeNome", d.get("CidadeDesc"), "EstadoNome", d.get("EstadoSigla")));
                }
            } else {
                enderecosSolicitacao.add(obj("Endereco", s.get("OrigemEndereco"), "PlaceID", s.get("OrigemPlaceID"), "MapsApiID", s.get("MapsApiID"),
                        "CEP", s.get("OrigemCEP"), "Lat", s.get("OrigemLat"), "Lon", s.get("OrigemLon")));
            }
            for (Map<String, Object> e : enderecosSolicitacao) {
                if (list.size() < quantidade && !vistos.contains(e.get("Endereco"))) {
                    vistos.add(e.get("Endereco"));
                    Map<String, Object> salvo = placeSalvo(e);
                    e.put("PlacesDevBaseID", salvo == null ? 0L : salvo.get("PlacesDevBaseID"));
                    list.add(e);
                }
            }
        }
        return obj("PlacesDevBase", list);
    }

    private Map<String, Object> placeSalvo(Map<String, Object> p) {
        for (Map<String, Object> salvo : places) {
            if (p.get("Endereco") != null && p.get("Endereco").equals(salvo.get("Endereco"))) {
                return salvo;
            }
        }
        return null;
    }

    private void endereco(String endereco, String cep, double lat, double lon) {
        enderecos.add(obj("Endereco", endereco, "PlaceID", "sp-" + (enderecos.size() + 1), "MapsApiID", 1, "CEP", cep,
                "Lat", lat, "Lon", lon, "CidadeNome", "São Paulo", "EstadoNome", "SP"));
    }

    /** A place as the app reads PlacesDevBase: coordinates as text. */
    private Map<String, Object> placesDevBase(Map<String, Object> e) {
        Map<String, Object> p = new LinkedHashMap<>(e);
        p.put("Lat", String.valueOf(e.get("Lat")));
        p.put("Lon", String.valueOf(e.get("Lon")));
        Map<String, Object> salvo = placeSalvo(e);
        p.put("PlacesDevBaseID", salvo == null ? 0L : salvo.get("PlacesDevBaseID"));
        return p;
    }

    private Map<String, Object> porPlaceId(String placeId) {
        for (Map<String, Object> e : enderecos) {
            if (e.get("PlaceID").equals(placeId)) {
                return e;
            }
        }
        return null;
    }

    /** The addresses holding every word of the text, accents and case aside. */
    private List<Map<String, Object>> buscar(String texto) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> e : enderecos) {
            boolean todas = true;
            for (String palavra : simples(texto).split("[\\s,-]+")) {
                todas &= simples((String) e.get("Endereco")).contains(palavra);
            }
            if (todas) {
                list.add(e);
            }
        }
        return list;
    }

    private Map<String, Object> maisProximo(double lat, double lon, double ateMetros) {
        Map<String, Object> melhor = null;
        double menor = ateMetros;
        for (Map<String, Object> e : enderecos) {
            double d = distancia(lat, lon, num(e.get("Lat")), num(e.get("Lon")));
            if (d <= menor) {
                menor = d;
                melhor = e;
            }
        }
        return melhor;
    }

    private static String simples(String texto) {
        return Normalizer.normalize(texto, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase().trim();
    }

    static double num(Object o) {
        return o instanceof Number ? ((Number) o).doubleValue() : Double.parseDouble(String.valueOf(o));
    }

    private static double centavos(double valor) {
        return Math.round(valor * 100) / 100.0;
    }

    /** The minutes a way of so many km takes at the fare's 30 km/h. */
    static double minutos(double km) {
        return km / 30 * 60;
    }

    /** Metres between two points (haversine). */
    static double distancia(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static Date data(String texto) {
        if (texto == null || texto.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(Backend.DATE_FORMAT).parse(texto);
        } catch (ParseException e) {
            throw new Backend.Fail(400, "Data inválida: " + texto);
        }
    }
}

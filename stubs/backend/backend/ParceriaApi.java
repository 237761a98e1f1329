/*
 * Seeds the partner types and four partners when the Backend builds it, then registers three GET
 * handlers on that Backend which read the same lists on every call, so later changes to tipos,
 * parceiros or foraDoAr show in the next answer. Partner ids come from the store's shared counter,
 * while each type id is passed in. A given parceiroID overrides the other filters; the name filter
 * is a lowercased substring, so an empty name matches every partner.
 */
package backend;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static backend.Backend.obj;

/**
 * The partners (Parceiro): a small table of its own, listed with the filters of the search (city,
 * type, a part of the name) or by id for the detail, the cities that have partners and the
 * partner types. Photos are named under /fotos/ but none is kept, so the app shows its
 * placeholders. An endpoint whose path is in foraDoAr answers an error.
 */
public class ParceriaApi {
    public final List<Map<String, Object>> tipos = new ArrayList<>();
    public final List<Map<String, Object>> parceiros = new ArrayList<>();
    public final Set<String> foraDoAr = new HashSet<>();

    ParceriaApi(Backend b) {
        tipo(1, "Restaurante");
        tipo(2, "Farmácia");
        tipo(3, "Academia");
        String fotos = b.url().replace(Backend.API, "/fotos/");
        Map<String, Object> p = parceiro(b, 1, "Pizzaria Bella Napoli", 15, 3550308, "São Paulo", "SP", "-23.561414", "-46.655881");
        p.put("DescricaoPromocao", "Desconto em todas as pizzas, de segunda a quinta.");
        p.put("DescricaoFuncionamento", "Segunda a domingo, das 18h às 23h");
        p.put("Descricao", "Pizzas de forno a lenha desde 1985.");
        p.put("DescricaoRegra", "Válido para consumo no local. Apresente o aplicativo no caixa.");
        p.put("CampoURL", "https://parceiros.exemplo.com.br/regras/1?cliente={ClienteID}");
        p.put("Logradouro", "Avenida Paulista");
        p.put("Numero", "1000");
        p.put("Bairro", "Bela Vista");
        p.put("Celular", "11987651234");
        p.put("Foto", fotos + "parceiro-1.jpg");
        p.put("FotoCapa", fotos + "parceiro-1-capa.jpg");
        p = parceiro(b, 2, "Farmácia Saúde Total", 10, 3550308, "São Paulo", "SP", "-23.548943", "-46.638818");
        p.put("DescricaoPromocao", "Desconto em medicamentos genéricos.");
        p.put("Logradouro", "Rua Direita");
        p.put("Numero", "50");
        p.put("Bairro", "Sé");
        p.put("Celular", "1132104455");
        p = parceiro(b, 3, "Academia Corpo em Forma", 20, 3509502, "Campinas", "SP", "-22.905560", "-47.060830");
        p.put("DescricaoPromocao", "Desconto na mensalidade do plano anual.");
        p.put("DescricaoFuncionamento", "Segunda a sábado, das 6h às 22h");
        p = parceiro(b, 1, "Cantina da Nonna", 10, 3304557, "Rio de Janeiro", "RJ", "0", "0");
        p.put("DescricaoPromocao", "Desconto nas massas da casa.");

        b.get("Parceiro/ListaParceiro", req -> {
            disponivel("Parceiro/ListaParceiro");
            req.getLong("clienteID");
            long parceiroId = req.optLong("parceiroID", 0);
            long cidadeId = req.optLong("cidadeID", 0);
            long tipoId = req.optLong("tipoParceiroID", 0);
            String nome = req.opt("nome", "").trim().toLowerCase(Locale.ROOT);
            List<Map<String, Object>> lista = new ArrayList<>();
            for (Map<String, Object> parceiro : parceiros) {
                if (parceiroId > 0 ? parceiro.get("ParceiroID").equals(parceiroId)
                        : (cidadeId == 0 || parceiro.get("CidadeID").equals(cidadeId))
                        && (tipoId == 0 || parceiro.get("TipoParceiroID").equals(tipoId))
                        && parceiro.get("ParceiroNome").toString().toLowerCase(Locale.ROOT).contains(nome)) {
                    lista.add(parceiro);
                }
            }
            return obj("Parceiro", lista);
        });

        b.get("Parceiro/Cidades", req -> {
            disponivel("Parceiro/Cidades");
            Map<Object, Map<String, Object>> cidades = new LinkedHashMap<>();
            for (Map<String, Object> parceiro : parceiros) {
                cidades.put(parceiro.get("CidadeID"), obj("CidadeID", parceiro.get("CidadeID"), "CidadeDesc", parceiro.get("CidadeDesc")));
            }
            return obj("Cidade", new ArrayList<>(cidades.values()));
        });

        b.get("TipoParceiro", req -> {
            disponivel("TipoParceiro");
            return obj("TipoParceiro", tipos);
        });
    }

    private void disponivel(String path) {
        if (foraDoAr.contains(path)) {
            throw new Backend.Fail(503, "Serviço de parceiros indisponível no momento.");
        }
    }

    private void tipo(long id, String desc) {
        tipos.add(obj("TipoParceiroID", id, "TipoParceiroDesc", desc));
    }

    /** A partner of the table, with the fields every partner has; the others are put by the caller. */
    private Map<String, Object> parceiro(Backend b, long tipoId, String nome, double desconto, long cidadeId, String cidade, String uf, String lat, String lon) {
        Map<String, Object> parceiro = obj("ParceiroID", b.store.nextId(), "ParceiroNome", nome, "TipoParceiroID", tipoId,
                "Desconto", desconto, "CidadeID", cidadeId, "CidadeDesc", cidade, "EstadoSigla", uf, "Latitude", lat, "Longitude", lon);
        parceiros.add(parceiro);
        return parceiro;
    }
}

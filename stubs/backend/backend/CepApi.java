package backend;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static backend.Backend.obj;

/**
 * Stand-in for the three public CEP services that the app's CepWebApiRequest asks (ViaCEP,
 * Postmon, República Virtual), outside servers that can't be had: their three request forms,
 * answered from a small address table of its own, on the backend's server under /cep/ (see
 * Pages). The setting cluber.url.redirects (redirects) sends the app's requests for those hosts
 * here. A service named in foraDoAr answers an error, as one that is down.
 */
public class CepApi {
    public static final String PREFIX = "/cep/";

    /** Address by CEP: street type, street, district, city, state abbreviation. */
    public final Map<String, String[]> enderecos = new LinkedHashMap<>();
    /** Services down: "viacep", "postmon", "republicavirtual". */
    public final Set<String> foraDoAr = new HashSet<>();

    CepApi(Backend b) {
        enderecos.put("01310100", new String[]{"Avenida", "Paulista", "Bela Vista", "São Paulo", "SP"});
        enderecos.put("20040020", new String[]{"Avenida", "Rio Branco", "Centro", "Rio de Janeiro", "RJ"});
        enderecos.put("30130010", new String[]{"Avenida", "Afonso Pena", "Centro", "Belo Horizonte", "MG"});
    }

    /** The value of cluber.url.redirects that sends the three services' URLs to this backend. */
    public static String redirects(Backend b) {
        String base = b.url().replace(Backend.API, PREFIX);
        return "https://viacep.com.br/=" + base + "viacep/,"
                + "http://api.postmon.com.br/=" + base + "postmon/,"
                + "http://cep.republicavirtual.com.br/=" + base + "republicavirtual/";
    }

    /** The answer to a request under /cep/ (path without it), as each service gives it. */
    Object serve(String path, Map<String, String> params) {
        String servico = path.substring(0, Math.max(0, path.indexOf('/')));
        if (foraDoAr.contains(servico)) {
            throw new Backend.Fail(503, "Serviço indisponível");
        }
        Matcher viaCep = Pattern.compile("viacep/ws/(\\d{8})/json/?").matcher(path);
        Matcher postmon = Pattern.compile("postmon/v1/cep/(\\d{8})").matcher(path);
        if (viaCep.matches()) {
            String[] e = enderecos.get(viaCep.group(1));
            return e == null ? obj("erro", true)
                    : obj("cep", viaCep.group(1), "logradouro", e[0] + " " + e[1], "bairro", e[2], "localidade", e[3], "uf", e[4]);
        }
        if (postmon.matches()) {
            String[] e = enderecos.get(postmon.group(1));
            if (e == null) {
                throw new Backend.Fail(404, "CEP não encontrado");
            }
            return obj("cep", postmon.group(1), "logradouro", e[0] + " " + e[1], "bairro", e[2], "cidade", e[3], "estado", e[4]);
        }
        if (path.equals("republicavirtual/web_cep.php")) {
            String[] e = enderecos.get(params.getOrDefault("cep", ""));
            return e == null ? obj("resultado", "0", "resultado_txt", "CEP não encontrado")
                    : obj("resultado", "1", "tipo_logradouro", e[0], "logradouro", e[1], "bairro", e[2], "cidade", e[3], "uf", e[4]);
        }
        return null;
    }
}

/*
 * Seeds genders and three states with their cities when the Backend builds it, then registers
 * handlers on that Backend that read and change the client maps kept in its store. The profile
 * update checks name, e-mail, phone and address before it writes anything, so a rejected address
 * leaves the client unchanged, and it sends the SMS only after the new phone is stored. An address
 * sent without EnderecoID, or for a client with no address yet, takes a new id from the store's
 * shared counter. A photo's name joins the client id, a fresh store id and NomeArquivo, or .jpg
 * when that is absent.
 */
package backend;

import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import static backend.Backend.obj;

/**
 * The user's profile: the lists of the profile form (genders, states, cities by state), the user's
 * data and address, photo and password; and the about screen's curiosity. Photos are kept here
 * and served under /fotos/ (see Pages).
 */
public class PerfilApi {
    public final List<Map<String, Object>> generos = new ArrayList<>();
    public final List<Map<String, Object>> estados = new ArrayList<>();
    /** Cities by EstadoID. */
    public final Map<Long, List<Map<String, Object>>> cidades = new LinkedHashMap<>();
    /** Photos by file name. */
    public final Map<String, byte[]> fotos = new LinkedHashMap<>();

    PerfilApi(Backend b) {
        genero(1, "Feminino");
        genero(2, "Masculino");
        genero(3, "Prefiro não informar");
        estado(35, "SP", "São Paulo", 3550308, "São Paulo", 3509502, "Campinas", 3548500, "Santos");
        estado(33, "RJ", "Rio de Janeiro", 3304557, "Rio de Janeiro", 3303302, "Niterói");
        estado(31, "MG", "Minas Gerais", 3106200, "Belo Horizonte", 3170206, "Uberlândia");

        b.get("GeneroUsuario", req -> obj("GeneroUsuario", generos));
        b.get("Estado", req -> obj("Estado", estados));
        b.get("Cidade/CidadePorEstado", req -> obj("Cidade", cidades.getOrDefault(req.getLong("estadoID"), new ArrayList<>())));

        b.get("Cliente/{id}", req -> obj("Cliente", b.store.clienteJson(b.store.cliente(req.getLong("id")))));

        // A changed phone or e-mail has to be confirmed again: the new phone gets a code by SMS.
        b.put("Cliente/PutClienteEndereco", req -> {
            Map<String, Object> cliente = b.store.cliente(req.getLong("id"));
            String nome = req.get("ClienteNome").trim();
            String email = req.get("Email").trim();
            String celular = req.get("Celular");
            if (nome.isEmpty() || email.isEmpty() || celular.isEmpty()) {
                throw new Backend.Fail(400, "Informe nome, e-mail e celular.");
            }
            Map<String, Object> endereco = endereco(b, req.get("Endereco"), cliente.get("Endereco"));
            boolean celularNovo = !celular.equals(cliente.get("Celular"));
            if (celularNovo) {
                cliente.put("TelefoneValido", false);
            }
            if (!email.equalsIgnoreCase((String) cliente.get("Email"))) {
                cliente.put("EmailValido", false);
            }
            cliente.put("ClienteNome", nome);
            cliente.put("Email", email);
            cliente.put("Celular", celular);
            cliente.put("CPFouCNPJ", req.get("CPFouCNPJ"));
            cliente.put("GeneroUsuarioID", req.optLong("GeneroUsuarioID", 0) == 0 ? null : req.getLong("GeneroUsuarioID"));
            cliente.put("Endereco", endereco);
            if (celularNovo) {
                b.area(ContaApi.class).enviarSms(cliente);
            }
            return obj("Cliente", b.store.clienteJson(cliente));
        });

        b.post("Cliente/GravarAlterarFoto", req -> {
            Map<String, Object> cliente = b.store.cliente(req.getLong("clienteID"));
            byte[] foto;
            try {
                foto = Base64.getDecoder().decode(req.get("Arquivo"));
            } catch (IllegalArgumentException e) {
                foto = new byte[0];
            }
            if (foto.length == 0) {
                throw new Backend.Fail(400, "Arquivo inválido.");
            }
            String nome = cliente.get("ClienteID") + "-" + b.store.nextId() + req.opt("NomeArquivo", ".jpg");
            fotos.put(nome, foto);
            cliente.put("Foto", b.url().replace(Backend.API, "/fotos/") + nome);
            return obj("Foto", cliente.get("Foto"));
        });

        b.post("Cliente/RedefinirSenha", req -> {
            Map<String, Object> cliente = b.store.cliente(req.getLong("clienteID"));
            if (!Objects.equals(cliente.get("Senha"), req.get("SenhaAtual"))) {
                throw new Backend.Fail(400, "Senha atual incorreta.");
            }
            if (req.get("SenhaNova").length() < 3) {
                throw new Backend.Fail(400, "A nova senha deve ter ao menos 3 caracteres.");
            }
            cliente.put("Senha", req.get("SenhaNova"));
            return obj();
        });

        b.get("Curiosity", req -> obj("OK", "Plataforma " + req.get("plataforma") + ": "
                + b.store.clientes.size() + " cliente(s) cadastrado(s) neste servidor."));
    }

    private void genero(long id, String desc) {
        generos.add(obj("GeneroUsuarioID", id, "GeneroUsuarioDesc", desc));
    }

    /** A state and its cities, given as id, name pairs. */
    private void estado(long id, String sigla, String desc, Object... cidadesIdDesc) {
        estados.add(obj("EstadoID", id, "Sigla", sigla, "EstadoDesc", desc));
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = 0; i < cidadesIdDesc.length; i += 2) {
            list.add(obj("CidadeID", ((Number) cidadesIdDesc[i]).longValue(), "CidadeDesc", cidadesIdDesc[i + 1], "EstadoID", id));
        }
        cidades.put(id, list);
    }

    /**
     * The address sent as JSON text: none when every field is empty; otherwise street, number,
     * district, CEP and a city of the state are required. Sent with its id, it keeps the id of the
     * address it replaces; sent without one, it is a new address with a new id.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> endereco(Backend b, String json, Object atual) {
        Map<String, Object> e = Backend.GSON.fromJson(json, Map.class);
        String[] textos = {"Logradouro", "Numero", "Complemento", "Bairro", "CEP"};
        boolean vazio = e.get("EstadoID") == null && e.get("CidadeID") == null;
        for (String campo : textos) {
            e.put(campo, e.get(campo) == null ? "" : e.get(campo).toString().trim());
            vazio &= e.get(campo).toString().isEmpty();
        }
        if (vazio) {
            return null;
        }
        long estadoId = e.get("EstadoID") == null ? 0 : ((Number) e.get("EstadoID")).longValue();
        long cidadeId = e.get("CidadeID") == null ? 0 : ((Number) e.get("CidadeID")).longValue();
        boolean cidadeDoEstado = cidades.getOrDefault(estadoId, new ArrayList<>()).stream()
                .anyMatch(c -> c.get("CidadeID").equals(cidadeId));
        if (!cidadeDoEstado || e.get("Logradouro").toString().isEmpty() || e.get("Numero").toString().isEmpty()
                || e.get("Bairro").toString().isEmpty() || e.get("CEP").toString().isEmpty()) {
            throw new Backend.Fail(400, "Endereço incompleto.");
        }
        Long enderecoId = atual == null || e.get("EnderecoID") == null ? b.store.nextId() : (Long) ((Map<String, Object>) atual).get("EnderecoID");
        return obj("EnderecoID", enderecoId, "Logradouro", e.get("Logradouro"), "Numero", e.get("Numero"),
                "Complemento", e.get("Complemento"), "Bairro", e.get("Bairro"), "CEP", e.get("CEP"),
                "EstadoID", estadoId, "CidadeID", cidadeId);
    }
}

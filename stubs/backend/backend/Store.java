package backend;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The backend stand-in's data, in memory: the app's users and their push tokens, and the
 * requests (rides, deliveries, returns, sales) that several areas share. Records are maps whose
 * keys are the field names of the app's model classes, so that they go out as the app reads them.
 * Each area keeps what only it uses in its own class.
 */
public class Store {
    /** Users by ClienteID; "Senha" is kept only here and never sent. */
    public final Map<Long, Map<String, Object>> clientes = new LinkedHashMap<>();
    /**
     * Requests by SolicitacaoID: one map each, with the fields of Solicitacao (SolicitacaoID,
     * StatusSolicitacaoID, ClienteID, ...), TipoSolicitacao (1 ride, 2 return, 3 sale, 4
     * delivery) and those of SolicitacaoCliente (lstDestino, ValorTotal, ...).
     */
    public final Map<Long, Map<String, Object>> solicitacoes = new LinkedHashMap<>();
    /**
     * Chat messages of all requests, in the order written, with the fields of MensagemChat
     * (DeTipoEntidadeID: 1 client, 2 provider, 3 administrator).
     */
    public final List<Map<String, Object>> mensagensChat = new ArrayList<>();

    private final Map<Long, String> fcmTokens = new LinkedHashMap<>();
    private long nextId = 1000;

    /** A new id, unique across the store. */
    public synchronized long nextId() {
        return ++nextId;
    }

    public synchronized void setFcmToken(long usuarioId, String token) {
        fcmTokens.put(usuarioId, token);
    }

    public synchronized String fcmToken(long usuarioId) {
        return fcmTokens.get(usuarioId);
    }

    public Map<String, Object> cliente(long clienteId) {
        Map<String, Object> cliente = clientes.get(clienteId);
        if (cliente == null) {
            throw new Backend.Fail(404, "Cliente não encontrado.");
        }
        return cliente;
    }

    /** A new user, as the sign-up keeps it: not yet validated, no photo, no address. */
    public synchronized Map<String, Object> novoCliente(String nome, String email, String senha, String celular) {
        Map<String, Object> cliente = new LinkedHashMap<>();
        long id = nextId();
        cliente.put("ClienteID", id);
        cliente.put("ClienteNome", nome);
        cliente.put("Email", email);
        cliente.put("Celular", celular);
        cliente.put("Senha", senha);
        cliente.put("Foto", "");
        cliente.put("CPFouCNPJ", "");
        cliente.put("TelefoneValido", false);
        cliente.put("EmailValido", false);
        cliente.put("NotaMedia", 5.0);
        cliente.put("GeneroUsuarioID", null);
        cliente.put("Endereco", null);
        clientes.put(id, cliente);
        return cliente;
    }

    /** A user as the app gets it: the password itself never goes out, only whether there is one. */
    public Map<String, Object> clienteJson(Map<String, Object> cliente) {
        Map<String, Object> json = new LinkedHashMap<>(cliente);
        Object senha = cliente.get("Senha");
        json.put("Senha", senha == null || senha.toString().isEmpty() ? "" : "*");
        return json;
    }

    private static final String[] STATUS = {"", "Procurando prestador", "Prestador a caminho", "Em andamento", "Finalizada",
            "Cancelada pelo prestador", "Cancelada pelo cliente", "Cancelada: tentativas excedidas", "Cancelada: tentativas excedidas",
            "Cancelada pelo administrador", "Cancelada pelo sistema"};

    /** A request as the app reads SolicitacaoCliente: its fields, with the request under objSolicitacao. */
    public Map<String, Object> solicitacaoClienteJson(Map<String, Object> solicitacao) {
        Map<String, Object> json = new LinkedHashMap<>(solicitacao);
        int status = ((Number) solicitacao.get("StatusSolicitacaoID")).intValue();
        json.putIfAbsent("StatusSolicitacaoDesc", status < STATUS.length ? STATUS[status] : "");
        json.put("objSolicitacao", solicitacao);
        return json;
    }

    /** A message of the chat between a request's client and its provider, written now. */
    public synchronized Map<String, Object> novaMensagemChat(Map<String, Object> solicitacao, int deTipoEntidadeId, String mensagem) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("MensagemChatID", nextId());
        m.put("SolicitacaoID", solicitacao.get("SolicitacaoID"));
        m.put("DestinoID", 0L);
        m.put("TipoSolicitacao", solicitacao.get("TipoSolicitacao"));
        m.put("ClienteID", solicitacao.get("ClienteID"));
        m.put("PrestadorID", solicitacao.get("PrestadorID"));
        m.put("AdministradorID", null);
        m.put("DeTipoEntidadeID", deTipoEntidadeId);
        m.put("Mensagem", mensagem);
        m.put("Audio", null);
        m.put("DataHoraEnviou", new Date());
        mensagensChat.add(m);
        return m;
    }

    public Map<String, Object> solicitacao(long solicitacaoId) {
        Map<String, Object> solicitacao = solicitacoes.get(solicitacaoId);
        if (solicitacao == null) {
            throw new Backend.Fail(404, "Solicitação não encontrada.");
        }
        return solicitacao;
    }
}

package backend;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import static backend.Backend.obj;

/**
 * The chat about a request (a ride, or a delivery and one of its stops, DestinoID): the client
 * talks with the provider and with the central's operator (DeTipoEntidadeID 1 client, 2 provider,
 * 3 operator). The messages are kept in Store.mensagensChat; those of the operator's chat carry
 * AdministradorID and no PrestadorID. Audio messages keep the file here, served under /audios/
 * (see Pages). Quick replies: the system's own (ClienteID 0) and each client's. The provider's
 * and the operator's side is played here: responder writes in a chat and pushes it (MCN).
 */
public class ChatApi {
    public static final long ADMINISTRADOR_ID = 1;
    public static final String AUDIOS = "/audios/";
    public String administradorNome = "Central Cluber";
    /** The audio files of the messages, by name. */
    public final Map<String, byte[]> audios = new LinkedHashMap<>();
    /** Quick replies: MensagemChatTemplateID, Mensagem, ClienteID (0: the system's), ParaTipoEntidadeID. */
    public final List<Map<String, Object>> templates = new ArrayList<>();

    private final Backend b;

    ChatApi(Backend b) {
        this.b = b;
        template(0, 2, "Estou aguardando no local de embarque.");
        template(0, 2, "Pode me ligar, por favor?");
        template(0, 3, "Preciso de ajuda com a minha viagem.");

        b.get("MensagemChat/MensagensCount", req -> {
            Map<String, Object> s = b.store.solicitacao(req.getLong("solicitacaoID"));
            long destinoId = req.optLong("destinoID", 0);
            return obj("MensagensCount", obj("Prestador", chat(s, destinoId, false).size(), "Administrador", chat(s, destinoId, true).size()));
        });

        b.get("MensagemChat/MensagemChatBySolicitacaoID", req -> {
            Map<String, Object> s = b.store.solicitacao(req.getLong("solicitacaoID"));
            Map<String, Object> p = prestadorId(s) > 0 ? b.area(CorridaApi.class).prestador(prestadorId(s)) : new LinkedHashMap<>();
            return obj("UsuariosMensagemChat", obj("StatusSolicitacaoID", s.get("StatusSolicitacaoID"),
                    "PrestadorNome", p.get("PrestadorNome"), "PrestadorFoto", p.get("Foto"),
                    "AdministradorNome", administradorNome, "AdministradorFoto", "",
                    "LstMensagemChat", chat(s, req.optLong("destinoID", 0), req.optLong("paraTipoEntidadeID", 2) == 3)));
        });

        b.post("MensagemChat/EnviarMensagemAudio", req -> {
            Map<String, Object> s = b.store.solicitacao(req.getLong("SolicitacaoID"));
            if (((Number) s.get("ClienteID")).longValue() != req.getLong("ClienteID")) {
                throw new Backend.Fail(404, "Solicitação não encontrada.");
            }
            String audio = req.opt("Audio", "");
            byte[] arquivo = audio.isEmpty() ? null : Base64.getDecoder().decode(req.get("Arquivo"));
            return obj("MensagemChat", mensagem(s, req.optLong("DestinoID", 0), 1, req.optLong("paraTipoEntidadeID", 2) == 3,
                    req.opt("Mensagem", ""), audio, arquivo));
        });

        b.post("MensagemChat/Recebeu", req -> {
            for (Map<String, Object> m : b.store.mensagensChat) {
                if (m.get("MensagemChatID").equals(req.getLong("MensagemChatID")) && ((Number) m.get("ClienteID")).longValue() == req.getLong("ClienteID")) {
                    m.put("DataHoraRecebeu", new Date());
                    return obj();
                }
            }
            throw new Backend.Fail(404, "Mensagem não encontrada.");
        });

        b.get("MensagemChatTemplate/MensagensCliente", req -> {
            long clienteId = req.getLong("clienteID"), para = req.optLong("paraTipoEntidadeID", 0);
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> t : templates) {
                if ((t.get("ClienteID").equals(0L) || t.get("ClienteID").equals(clienteId)) && (para == 0 || t.get("ParaTipoEntidadeID").equals(para))) {
                    list.add(t);
                }
            }
            return obj("MensagemChatTemplate", list);
        });

        b.post("MensagemChatTemplate", req -> {
            b.store.cliente(req.getLong("ClienteID"));
            return obj("MensagemChatTemplate", template(req.getLong("ClienteID"), req.optLong("ParaTipoEntidadeID", 0), texto(req)));
        });

        b.put("MensagemChatTemplate/{id}", req -> {
            Map<String, Object> t = templateDoCliente(req.getLong("id"));
            t.put("Mensagem", texto(req));
            return obj("MensagemChatTemplate", t);
        });

        b.delete("MensagemChatTemplate/{id}", req -> {
            templates.remove(templateDoCliente(req.getLong("id")));
            return obj();
        });
    }

    /**
     * The provider (or, with administrador, the central's operator) writes in the chat of a
     * request (and stop, destinoId; 0: the whole request) a text, or an audio file (its name and
     * bytes); the client hears it by push (MCN).
     */
    public Map<String, Object> responder(long solicitacaoId, long destinoId, boolean administrador, String texto, String audio, byte[] arquivo) {
        synchronized (b.store) {
            Map<String, Object> m = mensagem(b.store.solicitacao(solicitacaoId), destinoId, administrador ? 3 : 2, administrador, texto, audio, arquivo);
            // Pushes carry dates as /Date(ms)/ of the server's local time, as the app's messaging service reads them.
            Map<String, Object> objeto = new LinkedHashMap<>(m);
            long ms = ((Date) m.get("DataHoraEnviou")).getTime();
            objeto.put("DataHoraEnviou", "/Date(" + (ms + TimeZone.getDefault().getOffset(ms)) + ")/");
            b.push(((Number) m.get("ClienteID")).longValue(), "MCN", objeto);
            return m;
        }
    }

    /** A message in the provider's or the operator's chat of a request still open. */
    private Map<String, Object> mensagem(Map<String, Object> s, long destinoId, int de, boolean administrador, String texto, String audio, byte[] arquivo) {
        boolean temAudio = audio != null && !audio.isEmpty();
        if (CorridaApi.historico(s)) {
            throw new Backend.Fail(400, "A solicitação já foi encerrada.");
        }
        if (!administrador && prestadorId(s) <= 0) {
            throw new Backend.Fail(400, "Ainda não há um prestador nesta solicitação.");
        }
        if (texto.trim().isEmpty() && !temAudio) {
            throw new Backend.Fail(400, "Escreva a mensagem.");
        }
        Map<String, Object> m = b.store.novaMensagemChat(s, de, texto.trim());
        m.put("DestinoID", destinoId);
        if (administrador) {
            m.put("PrestadorID", null);
            m.put("AdministradorID", ADMINISTRADOR_ID);
        }
        if (temAudio) {
            audios.put(audio, arquivo);
            m.put("Audio", audio);
            m.put("AudioDownload", b.url().replace(Backend.API, AUDIOS) + audio);
        }
        return m;
    }

    private List<Map<String, Object>> chat(Map<String, Object> s, long destinoId, boolean administrador) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> m : b.store.mensagensChat) {
            if (m.get("SolicitacaoID").equals(s.get("SolicitacaoID")) && ((Number) m.get("DestinoID")).longValue() == destinoId
                    && (m.get("AdministradorID") != null) == administrador) {
                list.add(m);
            }
        }
        return list;
    }

    private static long prestadorId(Map<String, Object> s) {
        Object id = s.get("PrestadorID");
        return id == null ? 0 : ((Number) id).longValue();
    }

    private Map<String, Object> template(long clienteId, long para, String texto) {
        Map<String, Object> t = obj("MensagemChatTemplateID", b.store.nextId(), "Mensagem", texto, "ClienteID", clienteId,
                "DeTipoEntidadeID", 1L, "ParaTipoEntidadeID", para);
        templates.add(t);
        return t;
    }

    /** A client's own quick reply; the system's cannot be changed. */
    private Map<String, Object> templateDoCliente(long id) {
        for (Map<String, Object> t : templates) {
            if (t.get("MensagemChatTemplateID").equals(id)) {
                if (t.get("ClienteID").equals(0L)) {
                    throw new Backend.Fail(403, "Esta mensagem não pode ser alterada.");
                }
                return t;
            }
        }
        throw new Backend.Fail(404, "Mensagem não encontrada.");
    }

    private static String texto(Backend.Req req) {
        String texto = req.opt("Mensagem", "").trim();
        if (texto.isEmpty()) {
            throw new Backend.Fail(400, "Escreva a mensagem.");
        }
        return texto;
    }
}

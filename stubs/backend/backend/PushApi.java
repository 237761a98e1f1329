package backend;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static backend.Backend.obj;

/**
 * Push messages, notification alerts and ads. The push test: the server sends the "FCM" push to
 * the user's registered device and answers as Google's legacy send does (success/failure/results);
 * falhaFcm, when set, is the error Google gives for the device. Notification alerts of the
 * operator, per user (TipoClientePrestadorID 1 client), read or not: novoAlerta writes one and
 * pushes AL. Ads of the screens that show them, under the names of ModelAnuncios' lists
 * (AnunciosPrincipal, ...): novoAnuncio. While foraDoAr, the alerts list answers an error.
 */
public class PushApi {
    public String falhaFcm;
    public boolean foraDoAr;
    public final List<Map<String, Object>> alertas = new ArrayList<>();
    public final Map<String, List<Map<String, Object>>> anuncios = new LinkedHashMap<>();

    private final Backend b;

    PushApi(Backend b) {
        this.b = b;

        b.post("Cliente/EnviarPush", req -> {
            long clienteId = req.getLong("clienteID");
            b.store.cliente(clienteId);
            String erro = b.store.fcmToken(clienteId) == null ? "MissingRegistration" : falhaFcm;
            if (erro != null) {
                return obj("success", 0, "failure", 1, "results", List.of(obj("error", erro)));
            }
            b.push(clienteId, "FCM", null);
            return obj("success", 1, "failure", 0, "results", List.of(obj("message_id", "0:" + b.store.nextId())));
        });

        b.get("AlertaNotificacao", req -> {
            if (foraDoAr) {
                throw new Backend.Fail(503, "Serviço indisponível.");
            }
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> a : alertas) {
                if (a.get("UsuarioID").equals(req.getLong("usuarioID")) && a.get("TipoClientePrestadorID").equals(req.getLong("tipoClientePrestadorID"))) {
                    list.add(0, a);
                }
            }
            return obj("AlertaNotificacao", list);
        });

        b.post("AlertaNotificacao/Lido", req -> {
            Map<String, Object> alerta = alertas.stream().filter(a -> a.get("AlertaNotificacaoID").equals(req.getLong("alertaNotificacaoID")))
                    .findFirst().orElseThrow(() -> new Backend.Fail(404, "Notificação não encontrada."));
            alerta.put("Lido", req.getBoolean("lido"));
            long naoLidos = alertas.stream().filter(a -> a.get("UsuarioID").equals(alerta.get("UsuarioID")) && !(Boolean) a.get("Lido")).count();
            return obj("QuantidadeNaoLidos", naoLidos);
        });

        b.get("Anuncio", req -> {
            Map<String, Object> model = new LinkedHashMap<>();
            anuncios.forEach((lista, list) -> model.put(lista, obj("ListaTela", list)));
            return obj("ModelAnuncios", model);
        });
    }

    /** The operator writes an alert to a client: kept unread, and the client's app told (AL). */
    public Map<String, Object> novoAlerta(long clienteId, String titulo, String mensagem) {
        Map<String, Object> alerta;
        synchronized (b.store) {
            alerta = obj("AlertaNotificacaoID", b.store.nextId(), "UsuarioID", clienteId, "TipoClientePrestadorID", 1L,
                    "Titulo", titulo, "Mensagem", mensagem, "DataHoraCriacao", new Date(), "Lido", false);
            alertas.add(alerta);
        }
        b.push(clienteId, "AL", null);
        return alerta;
    }

    /** An ad with a text (no image) shown for the seconds given, in the list of ModelAnuncios named. */
    public Map<String, Object> novoAnuncio(String lista, String texto, String hyperlink, int tempoExibicao) {
        Map<String, Object> anuncio = obj("AnuncioID", b.store.nextId(), "Imagem", null, "Texto", texto,
                "Hyperlink", hyperlink, "TempoExibicao", tempoExibicao);
        anuncios.computeIfAbsent(lista, k -> new ArrayList<>()).add(anuncio);
        return anuncio;
    }
}

/*
 * Accounts live only in the in-memory store. Passwords are kept and compared as plain trimmed
 * text. A forgotten password is replaced by a random six-digit one, from 100000 to 999999, which
 * goes only to the log. The phone code is a four-digit number from 1000 to 9999, kept in
 * codigosSms until it is matched.
 */
package backend;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import static backend.Backend.obj;

/**
 * The user's account: log in (password, Google, Facebook), sign-up, forgotten password, and the
 * checks of the phone (a code by SMS) and of the e-mail (a link by e-mail). SMS and e-mails are
 * not sent: the stand-in writes them to its log, and keeps the last ones here, as it keeps the
 * messages of the contact page.
 */
public class ContaApi {
    /** Path of the links that the verification e-mails carry (served by Pages). */
    static final String LINK_EMAIL = "/admin/ConfirmarEmail/";

    /** The code sent by SMS to each user, until it is confirmed. */
    public final Map<Long, Integer> codigosSms = new LinkedHashMap<>();
    /** The last verification link e-mailed to each user. */
    public final Map<Long, String> linksEmail = new LinkedHashMap<>();
    /** The messages posted on the contact page that the login screen opens (see Pages): Nome, Email, Mensagem, DataHora. */
    public final List<Map<String, Object>> mensagensFaleConosco = new ArrayList<>();
    /** Links not yet opened, by token: the user and the address they confirm. */
    private final Map<String, Map.Entry<Long, String>> tokens = new LinkedHashMap<>();
    private final Random random = new Random();
    private final Backend b;

    ContaApi(Backend b) {
        this.b = b;

        b.post("Cliente/Login", req -> {
            Map<String, Object> cliente = porEmail(req.get("login"));
            String senha = req.get("senha").trim();
            if (cliente == null || senha.isEmpty() || !senha.equals(cliente.get("Senha"))) {
                throw new Backend.Fail(400, "E-mail ou senha inválidos.");
            }
            return logado(cliente, req);
        });

        b.post("Cliente/LoginOauth", req -> {
            String facebookId = req.opt("facebookID", null);
            String googleId = req.opt("googleID", null);
            String email = req.opt("login", "");
            if (facebookId == null && googleId == null) {
                throw new Backend.Fail(400, "Conta do Google ou do Facebook não informada.");
            }
            Map<String, Object> cliente = null;
            for (Map<String, Object> c : b.store.clientes.values()) {
                if (daConta(c, facebookId, googleId)) {
                    cliente = c;
                    break;
                }
            }
            if (cliente == null && (cliente = porEmail(email)) != null) {
                // The provider vouches for the address: its account is joined to the user of that e-mail.
                cliente.put(facebookId != null ? "FacebookID" : "GoogleID", facebookId != null ? facebookId : googleId);
            }
            if (cliente == null) {
                return obj("LoginOAuthModelApp", obj("Email", email, "Nome", req.opt("usuarioNome", ""),
                        "FacebookID", facebookId, "GoogleID", googleId));
            }
            return logado(cliente, req);
        });

        b.post("Cliente/DefinirSenhaOauth", req -> {
            Map<String, Object> cliente = b.store.cliente(req.getLong("clienteID"));
            if (!daConta(cliente, req.opt("facebookID", null), req.opt("googleID", null))) {
                throw new Backend.Fail(403, "A conta do Google ou do Facebook não é deste usuário.");
            }
            if (!"".equals(b.store.clienteJson(cliente).get("Senha"))) {
                throw new Backend.Fail(400, "Este usuário já tem senha.");
            }
            String senha = req.get("senha").trim();
            if (senha.length() < 3) {
                throw new Backend.Fail(400, "A senha deve ter ao menos 3 caracteres.");
            }
            cliente.put("Senha", senha);
            return obj("Cliente", b.store.clienteJson(cliente));
        });

        b.post("Cliente/EsqueciMinhaSenha", req -> {
            String email = req.get("email").trim();
            Map<String, Object> cliente = porEmail(email);
            if (cliente == null) {
                throw new Backend.Fail(404, "E-mail não cadastrado.");
            }
            String senha = String.valueOf(100000 + random.nextInt(900000));
            cliente.put("Senha", senha);
            Backend.log("e-mail para " + email + ": a sua nova senha é " + senha);
            return obj("mensagem", "Enviamos uma nova senha para " + email + ".");
        });

        b.post("Cliente", req -> {
            String email = req.get("Email").trim();
            String senha = req.get("Senha").trim();
            if (porEmail(email) != null) {
                throw new Backend.Fail(400, "Este e-mail já está cadastrado.");
            }
            if (senha.length() < 3) {
                throw new Backend.Fail(400, "A senha deve ter ao menos 3 caracteres.");
            }
            Map<String, Object> cliente = b.store.novoCliente(req.get("ClienteNome").trim(), email, senha, celular(req.get("Celular")));
            cliente.put("CPFouCNPJ", req.get("CPFouCNPJ"));
            cliente.put("DataNascimento", req.get("DataNascimento"));
            cliente.put("FacebookID", req.opt("FacebookID", null));
            cliente.put("GoogleID", req.opt("GoogleID", null));
            enviarSms(cliente);
            return logado(cliente, req);
        });

        b.post("Cliente/EnviaCodigoSMS", req -> {
            Map<String, Object> cliente = b.store.cliente(req.getLong("id"));
            String celular = celular(req.get("celular"));
            if (!celular.equals(cliente.get("Celular"))) {
                cliente.put("Celular", celular);
                cliente.put("TelefoneValido", false);
            }
            enviarSms(cliente);
            return obj();
        });

        b.post("Cliente/VerificaCodigoSMS", req -> {
            long id = req.getLong("id");
            Map<String, Object> cliente = b.store.cliente(id);
            Integer codigo = codigosSms.get(id);
            if (codigo == null || !req.get("codigo").trim().equals(codigo.toString())) {
                throw new Backend.Fail(400, "Código inválido.");
            }
            codigosSms.remove(id);
            cliente.put("TelefoneValido", true);
            return obj();
        });

        b.post("Cliente/EnviaEmailVerificacao", req -> {
            long id = req.getLong("id");
            Map<String, Object> cliente = b.store.cliente(id);
            String email = req.get("email").trim();
            if (email.isEmpty()) {
                throw new Backend.Fail(400, "Informe o e-mail.");
            }
            if (!email.equalsIgnoreCase((String) cliente.get("Email"))) {
                if (porEmail(email) != null) {
                    throw new Backend.Fail(400, "Este e-mail já está cadastrado.");
                }
                cliente.put("Email", email);
                cliente.put("EmailValido", false);
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, new AbstractMap.SimpleEntry<>(id, email));
            String link = b.url().replace(Backend.API, LINK_EMAIL) + token;
            linksEmail.put(id, link);
            Backend.log("e-mail para " + email + ": confirme o seu e-mail em " + link);
            return obj("message", "Enviamos um link de confirmação para " + email + ".");
        });

        b.post("Cliente/VerificaEmailValidado", req -> {
            Map<String, Object> cliente = b.store.cliente(req.getLong("id"));
            if (!Boolean.TRUE.equals(cliente.get("EmailValido")) || !req.get("email").trim().equalsIgnoreCase((String) cliente.get("Email"))) {
                throw new Backend.Fail(400, "O e-mail ainda não foi confirmado. Abra o link que enviamos.");
            }
            return obj();
        });
    }

    /** The page of a verification link: the address is confirmed if it is still the user's. */
    String confirmarEmail(String token) {
        synchronized (b.store) {
            Map.Entry<Long, String> link = tokens.remove(token);
            Map<String, Object> cliente = link == null ? null : b.store.clientes.get(link.getKey());
            if (cliente == null || !link.getValue().equalsIgnoreCase((String) cliente.get("Email"))) {
                return "<html><body><h1>Link inválido ou vencido.</h1></body></html>";
            }
            cliente.put("EmailValido", true);
            return "<html><body><h1>E-mail confirmado.</h1></body></html>";
        }
    }

    /** Whether the Google or Facebook account is the user's. */
    private static boolean daConta(Map<String, Object> cliente, String facebookId, String googleId) {
        return (facebookId != null && facebookId.equals(cliente.get("FacebookID")))
                || (googleId != null && googleId.equals(cliente.get("GoogleID")));
    }

    private Map<String, Object> porEmail(String email) {
        for (Map<String, Object> cliente : b.store.clientes.values()) {
            if (!email.trim().isEmpty() && email.trim().equalsIgnoreCase((String) cliente.get("Email"))) {
                return cliente;
            }
        }
        return null;
    }

    private static String celular(String celular) {
        String digitos = celular.replaceAll("[^0-9]", "");
        if (digitos.length() < 10 || digitos.length() > 11) {
            throw new Backend.Fail(400, "Celular inválido.");
        }
        return digitos;
    }

    /** A new code for the user's phone, "sent" by SMS. */
    void enviarSms(Map<String, Object> cliente) {
        long id = (Long) cliente.get("ClienteID");
        int codigo = 1000 + random.nextInt(9000);
        codigosSms.put(id, codigo);
        Backend.log("SMS para " + cliente.get("Celular") + ": o seu código é " + codigo);
    }

    /** The user who logged in, whose device now gets the pushes. */
    private Map<String, Object> logado(Map<String, Object> cliente, Backend.Req req) {
        String fcmId = req.opt("fcmId", "");
        if (!fcmId.isEmpty()) {
            b.store.setFcmToken((Long) cliente.get("ClienteID"), fcmId);
        }
        return obj("Cliente", b.store.clienteJson(cliente));
    }
}

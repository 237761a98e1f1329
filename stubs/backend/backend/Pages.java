package backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * What the server answers outside the API: the admin site's pages that the app opens (a small HTML
 * page), the users' photos (image bytes), the CEP services' stand-in (a JSON answer, see CepApi);
 * null when there is no such thing.
 */
class Pages {
    static Object serve(Backend backend, HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith(ContaApi.LINK_EMAIL)) {
            return backend.area(ContaApi.class).confirmarEmail(path.substring(ContaApi.LINK_EMAIL.length()));
        }
        if (path.startsWith(CepApi.PREFIX)) {
            Map<String, String> params = new LinkedHashMap<>();
            Backend.parse(exchange.getRequestURI().getRawQuery(), params);
            return backend.area(CepApi.class).serve(path.substring(CepApi.PREFIX.length()), params);
        }
        if (path.startsWith("/fotos/")) {
            return backend.area(PerfilApi.class).fotos.get(path.substring("/fotos/".length()));
        }
        if (path.startsWith(ChatApi.AUDIOS)) {
            return backend.area(ChatApi.class).audios.get(path.substring(ChatApi.AUDIOS.length()));
        }
        if (path.startsWith("/admin/ExcluirCadastro/1/")) {
            return excluirCadastro(backend, exchange.getRequestMethod(), path.substring("/admin/ExcluirCadastro/1/".length()));
        }
        if (path.equals("/admin/PoliticaPrivacidade")) {
            return page("Política de privacidade", "Os seus dados são usados apenas para prestar os serviços do aplicativo.");
        }
        if (path.equals("/admin/TermoUso")) {
            return page("Termos de uso", "Ao usar o aplicativo, você aceita estes termos.");
        }
        if (path.equals("/admin/FaleConosco")) {
            return faleConosco(backend, exchange.getRequestMethod(), Backend.body(exchange.getRequestBody()));
        }
        if (path.startsWith("/admin/")) {
            String page = path.substring("/admin/".length());
            return "<html><body><h1>" + page + "</h1></body></html>";
        }
        return null;
    }

    private static String page(String title, String text) {
        return "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title
                + "</h1><p>" + text + "</p></body></html>";
    }

    /**
     * The account deletion page of the user whose id the app sent encrypted (CryptoSecurity's key
     * and IV, settings cluber.crypto.key and cluber.crypto.iv): it asks to confirm, and a POST
     * deletes the account.
     */
    private static String excluirCadastro(Backend backend, String method, String token) {
        long id;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE,
                    new SecretKeySpec(System.getProperty("cluber.crypto.key", "").getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(System.getProperty("cluber.crypto.iv", "").getBytes(StandardCharsets.UTF_8)));
            id = Long.parseLong(new String(cipher.doFinal(java.util.Base64.getDecoder().decode(token)), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
        synchronized (backend.store) {
            Map<String, Object> cliente = backend.store.clientes.get(id);
            if (cliente == null) {
                return page("Excluir cadastro", "Cadastro não encontrado.");
            }
            if (method.equals("POST")) {
                backend.store.clientes.remove(id);
                return page("Excluir cadastro", "O cadastro de " + cliente.get("Email") + " foi excluído.");
            }
            return page("Excluir cadastro", "Excluir o cadastro de " + cliente.get("Email") + "?"
                    + "<form method=\"post\"><button type=\"submit\">Excluir</button></form>");
        }
    }

    /**
     * The contact page: a form of name, e-mail and message; a POST with all three filled is kept
     * (ContaApi.mensagensFaleConosco) and confirmed, else the form comes again.
     */
    private static String faleConosco(Backend backend, String method, String body) {
        Map<String, String> params = new LinkedHashMap<>();
        Backend.parse(body, params);
        String nome = params.getOrDefault("nome", "").trim();
        String email = params.getOrDefault("email", "").trim();
        String mensagem = params.getOrDefault("mensagem", "").trim();
        String aviso = "Escreva-nos: responderemos por e-mail.";
        if (method.equals("POST")) {
            if (!nome.isEmpty() && !email.isEmpty() && !mensagem.isEmpty()) {
                Backend.log("fale conosco de " + nome + " <" + email + ">: " + mensagem);
                synchronized (backend.store) {
                    backend.area(ContaApi.class).mensagensFaleConosco.add(Backend.obj("Nome", nome, "Email", email, "Mensagem", mensagem, "DataHora", new Date()));
                }
                return page("Fale conosco", "Obrigado, " + html(nome) + ". Recebemos a sua mensagem e responderemos para " + html(email) + ".");
            }
            aviso = "Preencha nome, e-mail e mensagem.";
        }
        return page("Fale conosco", aviso + "<form method=\"post\">"
                + "<p><label>Nome<br><input name=\"nome\" value=\"" + html(nome) + "\" required></label></p>"
                + "<p><label>E-mail<br><input type=\"email\" name=\"email\" value=\"" + html(email) + "\" required></label></p>"
                + "<p><label>Mensagem<br><textarea name=\"mensagem\" rows=\"5\" required>" + html(mensagem) + "</textarea></label></p>"
                + "<button type=\"submit\">Enviar</button></form>");
    }

    /** The user's text as HTML text. */
    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}

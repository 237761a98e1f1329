package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's REST backend, a server that can't be had here: a small HTTP server on
 * loopback that does the work of the calls the app makes, on data it keeps in memory.
 *
 * Settings (system properties): cluber.backend.port (0 = any free port), cluber.server.username
 * and cluber.server.password (the Basic authorization the app sends, from its native library).
 * Requests are read as the app's VolleyController sends them (params in the query string and in a
 * form body); answers are JSON objects with the keys the screens read; an error is an HTTP error
 * status with {"Message": text}. Each area of the app is one class of its own (see Api), made once
 * per backend: its constructor registers its endpoints, all written the same way,
 * get/post/put/delete(path, handler), and its fields hold what only that area keeps.
 */
public class Backend {
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    public static final Gson GSON = new GsonBuilder().setDateFormat(DATE_FORMAT).serializeNulls().create();

    /** A request: its path variables, query and form params, as strings. */
    public static class Req {
        public final String method;
        public final String path;
        public final Map<String, String> params = new LinkedHashMap<>();

        Req(String method, String path) {
            this.method = method;
            this.path = path;
        }

        public String get(String name) {
            String value = params.get(name);
            if (value == null) {
                throw new Fail(400, "Parâmetro obrigatório: " + name);
            }
            return value;
        }

        public String opt(String name, String def) {
            String value = params.get(name);
            return value == null ? def : value;
        }

        public long getLong(String name) {
            try {
                return Long.parseLong(get(name).trim());
            } catch (NumberFormatException e) {
                throw new Fail(400, "Parâmetro inválido: " + name);
            }
        }

        public long optLong(String name, long def) {
            String value = params.get(name);
            return (value == null || value.trim().isEmpty() || value.equals("null")) ? def : getLong(name);
        }

        public double getDouble(String name) {
            try {
                return Double.parseDouble(get(name).trim().replace(',', '.'));
            } catch (NumberFormatException e) {
                throw new Fail(400, "Parâmetro inválido: " + name);
            }
        }

        public boolean getBoolean(String name) {
            return Boolean.parseBoolean(get(name).trim());
        }
    }

    /** An error answer: HTTP status and the message the app shows, with what else it tells. */
    public static class Fail extends RuntimeException {
        public final int status;
        public final Map<String, Object> obj;

        public Fail(int status, String message) {
            this(status, message, new LinkedHashMap<>());
        }

        public Fail(int status, String message, Map<String, Object> obj) {
            super(message);
            this.status = status;
            this.obj = obj;
        }
    }

    public interface Handler {
        Object handle(Req req);
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final List<String> names = new ArrayList<>();
        final Handler handler;

        Route(String method, String path, Handler handler) {
            this.method = method;
            this.handler = handler;
            Matcher m = Pattern.compile("\\{([A-Za-z]+)\\}").matcher(path);
            StringBuffer regex = new StringBuffer();
            while (m.find()) {
                names.add(m.group(1));
                m.appendReplacement(regex, "([^/]+)");
            }
            m.appendTail(regex);
            pattern = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE);
        }
    }

    public static final String API = "/api/";

    private final HttpServer server;
    private final List<Route> routes = new ArrayList<>();
    private final Map<Class<?>, Object> areas = new LinkedHashMap<>();
    private final String username = System.getProperty("cluber.server.username", "");
    private final String password = System.getProperty("cluber.server.password", "");
    /** The data the endpoints work on. */
    public Store store = new Store();
    /** Hands a push (device token, FCM data) to the push service; set by whoever hosts the app. */
    private volatile BiConsumer<String, Map<String, String>> pushSink;

    private Backend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        Api.registerAll(this);
    }

    public static Backend start() throws IOException {
        return start(Integer.getInteger("cluber.backend.port", 0));
    }

    public static Backend start(int port) throws IOException {
        Backend backend = new Backend(port);
        backend.server.start();
        log("backend on " + backend.url());
        return backend;
    }

    /** Forgets all data and settings, as a new backend would start. */
    public synchronized void reset() {
        routes.clear();
        areas.clear();
        store = new Store();
        Api.registerAll(this);
    }

    public void stop() {
        server.stop(0);
    }

    /** The base URL of the API, as the app takes it. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + API;
    }

    void add(Object area) {
        areas.put(area.getClass(), area);
    }

    /** An area of the backend, to look at or change what it keeps. */
    public <T> T area(Class<T> type) {
        return type.cast(areas.get(type));
    }

    public void setPushSink(BiConsumer<String, Map<String, String>> pushSink) {
        this.pushSink = pushSink;
    }

    /**
     * Sends a push to a user's device, as the server does through Firebase: data key "message" with
     * the JSON of Identificador, UsuarioID and Objeto.
     */
    public void push(long usuarioId, String identificador, Object objeto) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("Identificador", identificador);
        message.put("Sequencia", 1);
        message.put("UsuarioID", usuarioId);
        message.put("Objeto", objeto);
        push(usuarioId, message);
    }

    public void push(long usuarioId, Map<String, Object> message) {
        String token = store.fcmToken(usuarioId);
        Map<String, String> data = new LinkedHashMap<>();
        data.put("message", GSON.toJson(message));
        log("push to " + usuarioId + ": " + data.get("message"));
        BiConsumer<String, Map<String, String>> sink = pushSink;
        if (token != null && sink != null) {
            sink.accept(token, data);
        }
    }

    public void get(String path, Handler handler) {
        routes.add(new Route("GET", path, handler));
    }

    public void post(String path, Handler handler) {
        routes.add(new Route("POST", path, handler));
    }

    public void put(String path, Handler handler) {
        routes.add(new Route("PUT", path, handler));
    }

    public void delete(String path, Handler handler) {
        routes.add(new Route("DELETE", path, handler));
    }

    public static void log(String text) {
        System.out.println("[backend] " + text);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String fullPath = exchange.getRequestURI().getPath();
        int status = 200;
        Object answer;
        try {
            if (!fullPath.startsWith(API)) {
                answer = Pages.serve(this, exchange);
                if (answer instanceof String) {
                    send(exchange, 200, "text/html; charset=utf-8", (String) answer);
                    return;
                } else if (answer instanceof byte[]) {
                    send(exchange, 200, "image/jpeg", (byte[]) answer);
                    return;
                } else if (answer == null) {
                    throw new Fail(404, "Página não encontrada");
                }
            } else {
                if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    throw new Fail(401, "Não autorizado");
                }
                String path = fullPath.substring(API.length()).replaceAll("/+$", "");
                Req req = new Req(method, path);
                parse(exchange.getRequestURI().getRawQuery(), req.params);
                parse(body(exchange.getRequestBody()), req.params);
                answer = dispatch(req);
            }
        } catch (Fail fail) {
            status = fail.status;
            Map<String, Object> error = error(fail.getMessage());
            error.putAll(fail.obj);
            answer = error;
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            answer = error("Erro no servidor: " + e);
        }
        String json = GSON.toJson(answer == null ? new LinkedHashMap<>() : answer);
        log(method + " " + exchange.getRequestURI() + " -> " + status + " " + (json.length() > 300 ? json.substring(0, 300) + "…" : json));
        send(exchange, status, "application/json; charset=utf-8", json);
    }

    private Object dispatch(Req req) {
        boolean pathFound = false;
        // Paths without variables first: "Cliente/Login" is not "Cliente/{id}".
        List<Route> ordered = new ArrayList<>(routes);
        ordered.sort((r1, r2) -> Boolean.compare(!r1.names.isEmpty(), !r2.names.isEmpty()));
        for (Route route : ordered) {
            Matcher m = route.pattern.matcher(req.path);
            if (!m.matches()) {
                continue;
            }
            pathFound = true;
            if (!route.method.equals(req.method)) {
                continue;
            }
            for (int i = 0; i < route.names.size(); i++) {
                req.params.put(route.names.get(i), URLDecoder.decode(m.group(i + 1), StandardCharsets.UTF_8));
            }
            synchronized (store) {
                return route.handler.handle(req);
            }
        }
        throw new Fail(pathFound ? 405 : 404, "Recurso não encontrado: " + req.method + " " + req.path);
    }

    private boolean authorized(String header) {
        String expected = "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        return expected.equals(header);
    }

    public static Map<String, Object> error(String message) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("Message", message);
        return error;
    }

    /** An answer object from key/value pairs. */
    public static Map<String, Object> obj(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    static void parse(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            into.put(key, value);
        }
    }

    static String body(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        send(exchange, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Runs the backend alone, until the process is stopped. */
    public static void main(String[] args) throws IOException {
        start();
    }
}

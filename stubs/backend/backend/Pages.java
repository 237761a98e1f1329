package backend;

import com.sun.net.httpserver.HttpExchange;

/**
 * Pages outside the API (the admin site's pages that the app opens, links sent by e-mail):
 * answered with a small HTML page, or null when there is no such page.
 */
class Pages {
    static String serve(Backend backend, HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith(ContaApi.LINK_EMAIL)) {
            return backend.area(ContaApi.class).confirmarEmail(path.substring(ContaApi.LINK_EMAIL.length()));
        }
        if (path.startsWith("/admin/")) {
            String page = path.substring("/admin/".length());
            return "<html><body><h1>" + page + "</h1></body></html>";
        }
        return null;
    }
}

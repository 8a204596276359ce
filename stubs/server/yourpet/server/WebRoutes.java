// Stand-in for the app's web host (WebUrlConfig.WEB_SERVER): the plain pages its web screens open, answered only to a URL signed as the app signs it.
package yourpet.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;

/**
 * The pages (webPages {path, title, body, open} of data/web.json, their links the app's commands and
 * pages) are served at their path. A page is refused (403) when its query carries a sign that does
 * not match, and, unless it is open to all (the agreement, the site), when it carries none. The sign
 * is WebViewActivity.calculateSignUrl's: the query's parameters (as sent, less sign) and the device id
 * of the session its sessionKey names, sorted and joined as key=value&..., AES with the native
 * library's ccc (AppServer.key: hex MD5 of "ccc" and the app's signature), Base64, hex MD5.
 */
class WebRoutes {
    private final AppServer server;

    WebRoutes(AppServer server) {
        this.server = server;
        for (JsonObject page : server.table("webPages")) {
            server.page(page.get("path").getAsString(), this::serve);
        }
    }

    private void serve(HttpExchange exchange) throws Exception {
        JsonObject page = server.find("webPages", "path", exchange.getRequestURI().getPath());
        Map<String, String> query = query(exchange);
        boolean refused = query.containsKey("sign") ? !query.get("sign").equals(sign(server, query))
                : !(page.has("open") && page.get("open").getAsBoolean());
        String title = refused ? "签名错误" : page.get("title").getAsString();
        byte[] html = ("<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>"
                + (refused ? "<p>请从有宠打开本页</p>" : page.get("body").getAsString()) + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(refused ? 403 : 200, html.length);
        exchange.getResponseBody().write(html);
    }

    /** The request's query, each value decoded once. */
    static Map<String, String> query(HttpExchange exchange) throws Exception {
        Map<String, String> query = new TreeMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    /** The sign the app gives this query, or null when its sessionKey names no session with a device id. */
    static String sign(AppServer server, Map<String, String> query) throws Exception {
        JsonObject session = server.find("sessions", "sessionId", query.get("sessionKey"));
        if (session == null || !session.has("deviceId")) {
            return null;
        }
        Map<String, String> params = new TreeMap<>(query);
        params.remove("sign");
        params.put("deviceId", session.get("deviceId").getAsString());
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            text.append(text.length() == 0 ? "" : "&").append(param.getKey()).append('=').append(param.getValue());
        }
        StringBuilder md5 = new StringBuilder();
        byte[] encrypted = AppServer.aes(Cipher.ENCRYPT_MODE, AppServer.key("ccc"), text.toString().getBytes(StandardCharsets.UTF_8));
        for (byte b : MessageDigest.getInstance("MD5").digest(Base64.getEncoder().encode(encrypted))) {
            md5.append(String.format("%02x", b));
        }
        return md5.toString();
    }
}

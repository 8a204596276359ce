// Stand-in for the upload service (the Qiniu SDK's hosts): hands out upload tokens, takes the SDK's form upload, serves the files back.
package yourpet.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.IOUtils;

/**
 * /upload/getToken gives a key, a token whose policy scopes that key, and the URL the file will have;
 * the SDK asks uc.qbox.me (the hosts file maps it here) where to upload, and is told this server;
 * its multipart POST to / is kept under the token's key and served at /file/KEY.
 */
class UploadRoutes {
    private static final String BUCKET = "yourpet";
    private final AppServer server;
    private final Map<String, byte[]> mFiles = new HashMap<>();

    UploadRoutes(AppServer server) {
        this.server = server;
        server.route("/upload/getToken", (request, param) -> {
            server.uid(request);
            String key = UUID.randomUUID().toString().replace("-", "");
            String policy = server.record("scope", BUCKET + ":" + key, "deadline", System.currentTimeMillis() / 1000 + 3600).toString();
            String token = "ak:" + key + ":" + Base64.getUrlEncoder().encodeToString(policy.getBytes(StandardCharsets.UTF_8));
            server.insert("uploads", server.record("key", key, "token", token, "type", param.get("type")));
            return server.record("fileId", key, "token", token, "url", AppServer.HOST.replace("https:", "http:") + "/file/" + key);
        });
        server.page("/v2/query", exchange -> {
            JsonObject hosts = server.record("main", new String[]{AppServer.HOST.substring("https://".length())});
            JsonObject up = server.record("acc", hosts, "src", hosts, "old_acc", hosts, "old_src", hosts);
            reply(exchange, 200, "application/json", server.record("ttl", 86400, "up", up).toString().getBytes(StandardCharsets.UTF_8));
        });
        server.page("/", this::upload);
        server.page("/file/", exchange -> {
            byte[] file;
            synchronized (mFiles) {
                file = mFiles.get(exchange.getRequestURI().getPath().substring("/file/".length()));
            }
            if (file == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                reply(exchange, 200, "application/octet-stream", file);
            }
        });
    }

    /** The SDK's form upload: multipart fields token, key, crc32 and file; refused unless the token was handed out for that key. */
    private void upload(HttpExchange exchange) throws Exception {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (!"POST".equals(exchange.getRequestMethod()) || type == null || !type.contains("boundary=")) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = IOUtils.toByteArray(exchange.getRequestBody());
        Map<String, byte[]> fields = new HashMap<>();
        for (int at = indexOf(body, boundary, 0); at >= 0; ) {
            int next = indexOf(body, boundary, at + boundary.length);
            int head = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), at);
            if (next < 0 || head < 0 || head > next) {
                break;
            }
            String headers = new String(body, at, head - at, StandardCharsets.UTF_8);
            int name = headers.indexOf("name=\"") + 6;
            fields.put(headers.substring(name, headers.indexOf('"', name)), Arrays.copyOfRange(body, head + 4, next - 2));
            at = next;
        }
        String key = new String(fields.getOrDefault("key", new byte[0]), StandardCharsets.UTF_8);
        JsonObject upload = server.find("uploads", "key", key);
        if (upload == null || !fields.containsKey("file") || !upload.get("token").getAsString().equals(new String(fields.get("token"), StandardCharsets.UTF_8))) {
            reply(exchange, 401, "application/json", server.record("error", "bad token").toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        synchronized (mFiles) {
            mFiles.put(key, fields.get("file"));
        }
        StringBuilder hash = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(fields.get("file"))) {
            hash.append(String.format("%02x", b));
        }
        reply(exchange, 200, "application/json", server.record("key", key, "hash", hash.toString()).toString().getBytes(StandardCharsets.UTF_8));
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        for (int i = from; i <= data.length - part.length; i++) {
            int j = 0;
            while (j < part.length && data[i + j] == part[j]) {
                j++;
            }
            if (j == part.length) {
                return i;
            }
        }
        return -1;
    }

    private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("X-Reqid", UUID.randomUUID().toString());
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }
}

// Stand-in for the app's servers (login, service, business and chat hosts): keeps what the app sends in memory, answers from it.
package yourpet.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.protobuf.ByteString;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import callara.client.android.library.http.gpb.FYPB.CHECKSMSCODE_REQ;
import callara.client.android.library.http.gpb.FYPB.COMMON_RESP;
import callara.client.android.library.http.gpb.FYPB.COMMON_RESULT;
import callara.client.android.library.http.gpb.FYPB.FY_CLIENT;
import callara.client.android.library.http.gpb.FYPB.GETSMSCODE_REQ;
import callara.client.android.library.http.gpb.FYPB.LOGIN_REQ;
import callara.client.android.library.http.gpb.FYPB.REGISTR_REQ;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;

/**
 * Binds 127.0.0.1:443 (https, key from -Dserver.keyStore), :80 (http) and a free port for the chat
 * connection; the JVM's hosts file maps the hosts the code names to 127.0.0.1. Each path has one
 * rule over records kept in tables of JSON objects.
 */
public class AppServer {
    /** The key SocketMessageParser encrypts what the chat connection sends with. */
    private static final byte[] CHAT_KEY = "YOUR_AES_KEY_16B".getBytes(StandardCharsets.UTF_8);
    /** The hosts it hands out in the login answer (see stubs/server/hosts). */
    private static final String HOST = "https://api.example";
    private static final String CHAT_HOST = "chat.example";
    private static AppServer sServer;

    private interface Route {
        JsonElement answer(FY_CLIENT request, JsonObject param) throws Refusal;
    }

    /** An answer with an error code of the app's HttpExceptionFilter. */
    private static class Refusal extends Exception {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final Gson mGson = new Gson();
    private final byte[] mKey = key("aaa");
    private final Map<String, List<JsonObject>> mTables = new HashMap<>();
    private final Map<String, Route> mRoutes = new HashMap<>();
    private final SecureRandom mRandom = new SecureRandom();
    private final ServerSocket mChat = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
    private long mNextId = 100000;

    /** Starts the server once per JVM. */
    public static synchronized AppServer start() throws Exception {
        if (sServer == null) {
            sServer = new AppServer();
        }
        return sServer;
    }

    private AppServer() throws Exception {
        routes();
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        for (HttpServer server : new HttpServer[]{https, HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0)}) {
            server.createContext("/", this::serve);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        Thread chat = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = mChat.accept();
                    new Thread(() -> chat(socket)).start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, "chat");
        chat.setDaemon(true);
        chat.start();
    }

    private void routes() {
        // what the server tells every client: no newer version (2 and 3 are updates), no launch ad
        insert("settings", record("name", "version", "flag", 0));
        insert("settings", record("name", "configure", "ads", new ArrayList<>()));
        mRoutes.put("/login/checkVersion", (request, param) -> find("settings", "name", "version"));
        mRoutes.put("/login/getConfigure", (request, param) -> find("settings", "name", "configure"));
        mRoutes.put("/login/getSmsCode", (request, param) -> {
            GETSMSCODE_REQ req = request.getGetSmsReq();
            boolean registered = find("accounts", "name", req.getMobile()) != null;
            if (req.getType() == 1 && registered) {
                throw new Refusal(4104, "手机号码已被注册");
            } else if (req.getType() == 2 && !registered) {
                throw new Refusal(4105, "该手机号码尚未注册");
            }
            remove("sms", find("sms", "mobile", req.getMobile()));
            insert("sms", record("mobile", req.getMobile(), "type", req.getType(), "code", String.format("%04d", mRandom.nextInt(10000))));
            return new JsonObject();
        });
        mRoutes.put("/login/checkSmsCode", (request, param) -> {
            CHECKSMSCODE_REQ req = request.getCheckSmsReq();
            checkCode(req.getMobile(), req.getType(), req.getVerifyCode());
            return null;
        });
        mRoutes.put("/login/reg", (request, param) -> {
            REGISTR_REQ req = request.getRegistrReq();
            if (find("accounts", "name", req.getName()) != null) {
                throw new Refusal(req.getType() == 1 ? 4104 : 4100, "帐号已经注册");
            }
            if (req.getType() == 1) {
                checkCode(req.getName(), 1, req.getVerifyCode());
                remove("sms", find("sms", "mobile", req.getName()));
            }
            long uid = mNextId++;
            insert("users", record("uid", uid, "nickName", param.get("nickName"), "icon", param.get("icon"),
                    "gender", param.get("gender"), "cityId", param.get("city"), "address", param.get("address")));
            insert("accounts", record("uid", uid, "type", req.getType(), "name", req.getName(),
                    "password", req.getPassword(), "countryCode", req.getCountryCode()));
            return session(uid);
        });
        mRoutes.put("/login/login", (request, param) -> {
            LOGIN_REQ req = request.getLoginReq();
            JsonObject account = find("accounts", "name", req.getName());
            if (account == null) {
                throw new Refusal(4101, "帐号未注册");
            } else if (!account.get("password").getAsString().equals(req.getPassword())) {
                throw new Refusal(4102, "密码错误");
            }
            return session(account.get("uid").getAsLong());
        });
        mRoutes.put("/login/logout", (request, param) -> {
            remove("sessions", find("sessions", "sessionId", request.getCommonReq().getClientInfo().getSessionId()));
            return null;
        });
        mRoutes.put("/login/resetPassword", (request, param) -> {
            String mobile = param.get("mobile").getAsString();
            JsonObject account = find("accounts", "name", mobile);
            if (account == null) {
                throw new Refusal(4105, "该手机号码尚未注册");
            }
            checkCode(mobile, 2, param.get("verifyCode").getAsString());
            remove("sms", find("sms", "mobile", mobile));
            account.add("password", param.get("password"));
            return null;
        });
        mRoutes.put("/user/info", (request, param) -> {
            uid(request); // for signed-in users only
            JsonObject user = find("users", "uid", param.get("uid"));
            if (user == null) {
                throw new Refusal(6300, "该用户不存在");
            }
            return record("user", user, "pets", mGson.toJsonTree(findAll("pets", "uid", user.get("uid"))));
        });
    }

    /** The code the server sent to this phone, as its owner reads it there. */
    public String smsCode(String mobile) {
        return find("sms", "mobile", mobile).get("code").getAsString();
    }

    public synchronized JsonObject find(String table, String field, Object value) {
        List<JsonObject> found = findAll(table, field, value);
        return found.isEmpty() ? null : found.get(0);
    }

    public synchronized List<JsonObject> findAll(String table, String field, Object value) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject record : table(table)) {
            if (record.has(field) && record.get(field).equals(mGson.toJsonTree(value))) {
                found.add(record);
            }
        }
        return found;
    }

    private List<JsonObject> table(String name) {
        List<JsonObject> table = mTables.get(name);
        if (table == null) {
            mTables.put(name, table = new ArrayList<>());
        }
        return table;
    }

    private synchronized JsonObject insert(String table, JsonObject record) {
        table(table).add(record);
        return record;
    }

    private synchronized void remove(String table, JsonObject record) {
        table(table).removeIf(r -> r == record);
    }

    /** A record of the given field names and values (values of null are left out). */
    private JsonObject record(Object... fields) {
        JsonObject record = new JsonObject();
        for (int i = 0; i < fields.length; i += 2) {
            if (fields[i + 1] != null) {
                record.add((String) fields[i], mGson.toJsonTree(fields[i + 1]));
            }
        }
        return record;
    }

    private void checkCode(String mobile, int type, String code) throws Refusal {
        JsonObject sms = find("sms", "mobile", mobile);
        if (sms == null || sms.get("type").getAsInt() != type || !sms.get("code").getAsString().equals(code)) {
            throw new Refusal(4106, "验证码错误");
        }
    }

    /** The signed-in user of a request, or a refusal the app takes as an expired session. */
    private long uid(FY_CLIENT request) throws Refusal {
        JsonObject session = find("sessions", "sessionId", request.getCommonReq().getClientInfo().getSessionId());
        if (session == null) {
            throw new Refusal(100, "请重新登录");
        }
        return session.get("uid").getAsLong();
    }

    /** A new session for the user and the login answer that hands it out with the server's hosts. */
    private JsonObject session(long uid) {
        String sessionId = UUID.randomUUID().toString().replace("-", "");
        insert("sessions", record("sessionId", sessionId, "uid", uid));
        JsonObject urls = record("business", HOST, "session", CHAT_HOST + ":" + mChat.getLocalPort(), "upload", HOST,
                "staticmap", HOST, "web", HOST, "store", HOST, "shop", HOST, "device", HOST, "news", HOST);
        return record("user", find("users", "uid", uid), "urls", urls, "sessionId", sessionId, "sysTime", System.currentTimeMillis());
    }

    private void serve(HttpExchange exchange) {
        try {
            Route route = mRoutes.get(exchange.getRequestURI().getPath());
            if (route == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] frame = IOUtils.toByteArray(exchange.getRequestBody());
            // a frame: 0xC0, flags (0x80 encrypted), the payload's length, the payload (FY_CLIENT)
            if ((frame[0] & 0xFF) != 0xC0 || (frame[1] & 0x80) == 0) {
                throw new IllegalArgumentException("not an encrypted frame");
            }
            byte[] payload = Arrays.copyOfRange(frame, 6, 6 + ByteBuffer.wrap(frame, 2, 4).getInt());
            FY_CLIENT request = FY_CLIENT.parseFrom(aes(Cipher.DECRYPT_MODE, mKey, payload));
            byte[] answer = aes(Cipher.ENCRYPT_MODE, mKey, answer(route, request).toByteArray());
            byte[] body = ByteBuffer.allocate(6 + answer.length).put((byte) 0xC0).put((byte) 0x80).putInt(answer.length).put(answer).array();
            exchange.getResponseHeaders().set("Content-Type", "application/x-protobuf");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    /** Runs the route; the answer goes in the response field that matches the request's. */
    private synchronized FY_CLIENT answer(Route route, FY_CLIENT request) {
        COMMON_RESULT.Builder result = COMMON_RESULT.newBuilder().setErrCode(200);
        JsonElement json = null;
        try {
            ByteString param = request.hasLoginReq() ? request.getLoginReq().getParam()
                    : request.hasRegistrReq() ? request.getRegistrReq().getParam() : request.getCommonReq().getParam();
            json = route.answer(request, param.isEmpty() ? new JsonObject() : JsonParser.parseString(param.toStringUtf8()).getAsJsonObject());
            if (json != null && json.isJsonObject() && json.getAsJsonObject().has("sessionId")) {
                result.setNewSessionId(json.getAsJsonObject().get("sessionId").getAsString());
            }
        } catch (Refusal refusal) {
            result.setErrCode(refusal.code).setErrMsg(refusal.getMessage());
        }
        COMMON_RESP resp = COMMON_RESP.newBuilder().setCommonResult(result)
                .setResult(ByteString.copyFromUtf8(json == null ? "" : json.toString())).build();
        FY_CLIENT.Builder answer = FY_CLIENT.newBuilder();
        if (request.hasLoginReq()) {
            answer.setLoginResp(resp);
        } else if (request.hasRegistrReq()) {
            answer.setRegistrResp(resp);
        } else if (request.hasGetSmsReq()) {
            answer.setGetSmsResp(resp);
        } else if (request.hasCheckSmsReq()) {
            answer.setCheckSmsResp(resp);
        } else {
            answer.setCommonResp(resp);
        }
        return answer.build();
    }

    /**
     * The chat connection (library/socket): frames of 0xC0, flags, message id, length, body. It
     * answers the login (81001) with 82001, or 83001 for an unknown session, and each heartbeat
     * (81004) with 82004.
     */
    private void chat(Socket socket) {
        JsonObject chat = null;
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                in.readUnsignedByte();
                boolean encrypted = (in.readUnsignedByte() & 0x80) != 0;
                int id = in.readInt();
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                if (encrypted) {
                    body = aes(Cipher.DECRYPT_MODE, CHAT_KEY, body);
                }
                if (id == 81001) {
                    JsonObject session = find("sessions", "sessionId", JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject().get("key"));
                    if (session == null) {
                        send(socket, 83001, "{}");
                    } else {
                        remove("chats", chat);
                        chat = insert("chats", record("uid", session.get("uid"), "heartbeats", 0, "loginSessionTime", System.currentTimeMillis()));
                        send(socket, 82001, record("loginSessionTime", chat.get("loginSessionTime")).toString());
                    }
                } else if (id == 81004) {
                    synchronized (this) {
                        if (chat != null) {
                            chat.addProperty("heartbeats", chat.get("heartbeats").getAsInt() + 1);
                        }
                    }
                    send(socket, 82004, null);
                }
            }
        } catch (Exception e) {
            // the app closed the connection
        } finally {
            remove("chats", chat);
            IOUtils.closeQuietly(socket);
        }
    }

    private void send(Socket socket, int id, String body) throws Exception {
        byte[] data = body == null ? new byte[0] : aes(Cipher.ENCRYPT_MODE, mKey, body.getBytes(StandardCharsets.UTF_8));
        socket.getOutputStream().write(ByteBuffer.allocate(10 + data.length).put((byte) 0xC0).put((byte) (body == null ? 0 : 0x80))
                .putInt(id).putInt(data.length).put(data).array());
    }

    /** AES/CBC/PKCS5Padding whose key and IV are the key's first 16 bytes (zero-padded), as the app's. */
    private static byte[] aes(int mode, byte[] key, byte[] data) throws Exception {
        byte[] k = Arrays.copyOf(key, 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(k, "AES"), new IvParameterSpec(k));
        return cipher.doFinal(data);
    }

    /** The string the native library gives for this name: hex of MD5(name, the app's signature -Dapp.signature). */
    private static byte[] key(String name) throws Exception {
        String signature = System.getProperty("app.signature");
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(name.getBytes(StandardCharsets.UTF_8));
        for (int i = 0; i < signature.length(); i += 2) {
            md5.update((byte) Integer.parseInt(signature.substring(i, i + 2), 16));
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : md5.digest()) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("server.keyStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("server.keyStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }
}

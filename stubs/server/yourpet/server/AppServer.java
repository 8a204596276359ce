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

import callara.client.android.library.http.gpb.FYPB.COMMON_RESP;
import callara.client.android.library.http.gpb.FYPB.COMMON_RESULT;
import callara.client.android.library.http.gpb.FYPB.FY_CLIENT;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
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
import java.util.Comparator;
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
 * Binds -Dserver.address (127.0.0.1 by default) :443 (https, key from -Dserver.keyStore), :80 (http)
 * and a free port for the chat connection; the JVM's hosts file maps the hosts the code names to that
 * address. Each path has one rule over records kept in tables of JSON objects; each area's rules live
 * in a class of their own beside this one (yourpet.server.<Area>Routes), registered in routes(). The
 * operator's content comes from the JSON files in -Dserver.data (stubs/server/data), each an object of
 * table name to records, loaded at the start; their ids stay under 100000, the ids this server gives.
 */
public class AppServer {
    /** The key SocketMessageParser encrypts what the chat connection sends with. */
    private static final byte[] CHAT_KEY = "YOUR_AES_KEY_16B".getBytes(StandardCharsets.UTF_8);
    /** The hosts it hands out in the login answer (see stubs/server/hosts). */
    static final String HOST = "https://api.example";
    private static final String CHAT_HOST = "chat.example";
    private static AppServer sServer;

    /** The answer to one path of the app's protocols, from the request and its JSON param. */
    interface Route {
        JsonElement answer(FY_CLIENT request, JsonObject param) throws Refusal;
    }

    /** A path served as it is (an upload, a web page, a file), not as frames of the app's protocol. */
    interface Page {
        void serve(HttpExchange exchange) throws Exception;
    }

    /** What the chat connection does with one kind of message (its id) from a signed-in user. */
    interface ChatRoute {
        void receive(long uid, JsonObject body) throws Exception;
    }

    /** An answer with an error code of the app's HttpExceptionFilter. */
    static class Refusal extends Exception {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    final Gson mGson = new Gson();
    final SecureRandom mRandom = new SecureRandom();
    private final byte[] mKey = key("aaa");
    private final Map<String, List<JsonObject>> mTables = new HashMap<>();
    private final Map<String, Route> mRoutes = new HashMap<>();
    /** The pages by path (a path ending in / serves all below it). */
    private final Map<String, Page> mPages = new HashMap<>();
    private final Map<Integer, ChatRoute> mChatRoutes = new HashMap<>();
    /** The chat connection of each signed-in user who is online. */
    private final Map<Long, Socket> mOnline = new HashMap<>();
    private final InetAddress mAddress = InetAddress.getByName(System.getProperty("server.address", "127.0.0.1"));
    private final ServerSocket mChat = new ServerSocket(0, 50, mAddress);
    private long mNextId = 100000;

    /** Starts the server once per JVM. */
    public static synchronized AppServer start() throws Exception {
        if (sServer == null) {
            sServer = new AppServer();
        }
        return sServer;
    }

    private AppServer() throws Exception {
        load(new File(System.getProperty("server.data", "stubs/server/data")));
        routes();
        HttpsServer https = HttpsServer.create(new InetSocketAddress(mAddress, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        for (HttpServer server : new HttpServer[]{https, HttpServer.create(new InetSocketAddress(mAddress, 80), 0)}) {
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
        new AccountRoutes(this);
        new UploadRoutes(this);
        new UserRoutes(this);
        new ToolsRoutes(this);
        new TallyRoutes(this);
        new ShopRoutes(this);
        new MallRoutes(this);
        ShareRoutes shares = new ShareRoutes(this);
        new PartyRoutes(this, shares);
        new HomeRoutes(this, shares);
        new NewsRoutes(this);
        new WebRoutes(this);
        new PetRoutes(this);
        new HardwareRoutes(this);
        new AdoptMateRoutes(this);
        new FaceRoutes(this);
        new HelpRoutes(this);
        new ChatRoutes(this);
        new MessageRoutes(this);
    }

    void route(String path, Route route) {
        mRoutes.put(path, route);
    }

    void page(String path, Page page) {
        mPages.put(path, page);
    }

    void chatRoute(int id, ChatRoute route) {
        mChatRoutes.put(id, route);
    }

    /** Each data file's tables, in the order of the files' names. */
    private void load(File dir) throws Exception {
        File[] files = dir.listFiles((d, name) -> name.endsWith(".json"));
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                for (Map.Entry<String, JsonElement> table : JsonParser.parseReader(in).getAsJsonObject().entrySet()) {
                    for (JsonElement record : table.getValue().getAsJsonArray()) {
                        insert(table.getKey(), record.getAsJsonObject());
                    }
                }
            }
        }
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

    /** A new id for a record (above the data files' ids). */
    synchronized long nextId() {
        return mNextId++;
    }

    /** The user's record in the users table, as the app's UserBean. */
    JsonObject user(long uid) {
        return find("users", "uid", uid);
    }

    /** Page index (counted from 0) of pages of this size. */
    static List<JsonObject> page(List<JsonObject> records, int index, int size) {
        int from = Math.max(0, Math.min(records.size(), index * size));
        return new ArrayList<>(records.subList(from, Math.min(records.size(), from + Math.max(0, size))));
    }

    /** The records whose time field is before this time (all when it is 0 or less), newest first, at most size of them. */
    static List<JsonObject> before(List<JsonObject> records, String timeField, long time, int size) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject record : records) {
            if (time <= 0 || record.get(timeField).getAsLong() < time) {
                found.add(record);
            }
        }
        found.sort(Comparator.comparingLong((JsonObject record) -> record.get(timeField).getAsLong()).reversed());
        return page(found, 0, size);
    }

    synchronized List<JsonObject> table(String name) {
        List<JsonObject> table = mTables.get(name);
        if (table == null) {
            mTables.put(name, table = new ArrayList<>());
        }
        return table;
    }

    synchronized JsonObject insert(String table, JsonObject record) {
        table(table).add(record);
        return record;
    }

    synchronized void remove(String table, JsonObject record) {
        table(table).removeIf(r -> r == record);
    }

    /** A record of the given field names and values (values of null are left out). */
    JsonObject record(Object... fields) {
        JsonObject record = new JsonObject();
        for (int i = 0; i < fields.length; i += 2) {
            if (fields[i + 1] != null) {
                record.add((String) fields[i], mGson.toJsonTree(fields[i + 1]));
            }
        }
        return record;
    }

    /** The signed-in user of a request, or a refusal the app takes as an expired session. */
    long uid(FY_CLIENT request) throws Refusal {
        JsonObject session = find("sessions", "sessionId", request.getCommonReq().getClientInfo().getSessionId());
        if (session == null) {
            throw new Refusal(100, "请重新登录");
        }
        return session.get("uid").getAsLong();
    }

    /** A new session for the user and the login answer that hands it out with the server's hosts. */
    JsonObject session(long uid) {
        String sessionId = UUID.randomUUID().toString().replace("-", "");
        insert("sessions", record("sessionId", sessionId, "uid", uid));
        JsonObject urls = record("business", HOST, "session", CHAT_HOST + ":" + mChat.getLocalPort(), "upload", HOST,
                "staticmap", HOST, "web", HOST, "store", HOST, "shop", HOST, "device", HOST, "news", HOST);
        return record("user", find("users", "uid", uid), "urls", urls, "sessionId", sessionId, "sysTime", System.currentTimeMillis());
    }

    private void serve(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            Route route = mRoutes.get(path);
            if (route == null) {
                Page page = mPages.get(path);
                for (String prefix = path; page == null && prefix.lastIndexOf('/') > 0; ) {
                    prefix = prefix.substring(0, prefix.lastIndexOf('/'));
                    page = mPages.get(prefix + "/");
                }
                if (page == null) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    page.serve(exchange);
                }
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
     * answers the login (81001) with 82001, or 83001 for an unknown session, then sends what was
     * pushed to the user while they were offline; it answers each heartbeat (81004) with 82004, and
     * hands the other messages of a signed-in user to the chat route of their id.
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
                String text = new String(body, StandardCharsets.UTF_8);
                if (id == 81001) {
                    JsonObject session = find("sessions", "sessionId", JsonParser.parseString(text).getAsJsonObject().get("key"));
                    if (session == null) {
                        send(socket, 83001, "{}");
                        continue;
                    }
                    synchronized (this) {
                        remove("chats", chat);
                        chat = insert("chats", record("uid", session.get("uid"), "heartbeats", 0, "loginSessionTime", System.currentTimeMillis()));
                        send(socket, 82001, record("loginSessionTime", chat.get("loginSessionTime")).toString());
                        mOnline.put(session.get("uid").getAsLong(), socket);
                        for (JsonObject push : findAll("pushes", "uid", session.get("uid"))) {
                            remove("pushes", push);
                            send(socket, push.get("id").getAsInt(), push.get("body").toString());
                        }
                    }
                } else if (id == 81004) {
                    synchronized (this) {
                        if (chat != null) {
                            chat.addProperty("heartbeats", chat.get("heartbeats").getAsInt() + 1);
                        }
                    }
                    send(socket, 82004, null);
                } else if (chat != null && mChatRoutes.containsKey(id)) {
                    synchronized (this) {
                        mChatRoutes.get(id).receive(chat.get("uid").getAsLong(), text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject());
                    }
                }
            }
        } catch (Exception e) {
            // the app closed the connection
        } finally {
            synchronized (this) {
                if (chat != null) {
                    mOnline.remove(chat.get("uid").getAsLong(), socket);
                }
                remove("chats", chat);
            }
            IOUtils.closeQuietly(socket);
        }
    }

    /** Whether the user's app is connected now. */
    synchronized boolean online(long uid) {
        return mOnline.containsKey(uid);
    }

    /** Sends a push (a message id and its body) to the user's app now, or at their next login when they are offline. */
    synchronized void push(long uid, int id, JsonElement body) {
        Socket socket = mOnline.get(uid);
        if (socket != null) {
            try {
                send(socket, id, body.toString());
                return;
            } catch (Exception e) {
                mOnline.remove(uid);
            }
        }
        insert("pushes", record("uid", uid, "id", id, "body", body));
    }

    private synchronized void send(Socket socket, int id, String body) throws Exception {
        byte[] data = body == null ? new byte[0] : aes(Cipher.ENCRYPT_MODE, mKey, body.getBytes(StandardCharsets.UTF_8));
        socket.getOutputStream().write(ByteBuffer.allocate(10 + data.length).put((byte) 0xC0).put((byte) (body == null ? 0 : 0x80))
                .putInt(id).putInt(data.length).put(data).array());
    }

    /** AES/CBC/PKCS5Padding whose key and IV are the key's first 16 bytes (zero-padded), as the app's. */
    static byte[] aes(int mode, byte[] key, byte[] data) throws Exception {
        byte[] k = Arrays.copyOf(key, 16);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(k, "AES"), new IvParameterSpec(k));
        return cipher.doFinal(data);
    }

    /** The string the native library gives for this name: hex of MD5(name, the app's signature -Dapp.signature). */
    static byte[] key(String name) throws Exception {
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

// Stand-in for the app's login, service and statistics hosts: the account routes (UserHttpProtocol's login, password, bind, contact and recommend calls, BusinessHttpProtocol's login, version, configure and push token calls, StatisticsHttpProtocol).
package yourpet.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import callara.client.android.library.http.gpb.FYPB.CHECKSMSCODE_REQ;
import callara.client.android.library.http.gpb.FYPB.FY_CLIENT;
import callara.client.android.library.http.gpb.FYPB.GETSMSCODE_REQ;
import callara.client.android.library.http.gpb.FYPB.LOGIN_REQ;
import callara.client.android.library.http.gpb.FYPB.REGISTR_REQ;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.io.IOUtils;

import yourpet.server.AppServer.Refusal;

/**
 * Sign-up with an SMS code (its follow-up screens and notice settings from the settings, an invite code),
 * login, logout, password reset and change (which end the user's other sessions), the accounts bound
 * to a user, the phone's contacts, recommended users and following them, the push token; the version,
 * launch configuration (its ad and page served from data/account/) and statistics settings from the
 * settings table (data/account.json); the statistics host's reports.
 */
class AccountRoutes {
    /** The key the app signs its statistics reports with (HttpStatisticsStore). */
    private static final String STATISTICS_KEY = "YOUR_STATISTICS_SIGN_KEY";
    private static final String INVITE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private final AppServer server;

    AccountRoutes(AppServer server) {
        this.server = server;
        server.route("/login/checkVersion", (request, param) -> {
            JsonObject version = server.find("settings", "name", "version");
            // the newer version the settings announce, with its flag (2 may update, 3 must); 1: this is the newest
            return version.get("version").getAsInt() > request.getCommonReq().getClientInfo().getAppVer() ? version : server.record("flag", 1);
        });
        server.route("/login/getConfigure", (request, param) -> {
            // the ad drawn for the densest screen that is not denser than the phone's
            int dpi = param.has("dpi") ? param.get("dpi").getAsInt() : 0;
            JsonObject ad = null;
            for (JsonElement each : server.find("settings", "name", "configure").getAsJsonArray("ads")) {
                int at = each.getAsJsonObject().get("dpi").getAsInt();
                if (at <= dpi && (ad == null || at > ad.get("dpi").getAsInt())) {
                    ad = each.getAsJsonObject();
                }
            }
            return ad == null ? server.record("ads", new String[0]) : server.record("ads", new JsonElement[]{ad.get("image")}, "redirectUrl", ad.get("page"));
        });
        server.page("/launch/", exchange -> {
            File file = new File(new File(System.getProperty("server.data", "stubs/server/data"), "account"), new File(exchange.getRequestURI().getPath()).getName());
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            reply(exchange, file.getName().endsWith(".html") ? "text/html; charset=utf-8" : file.getName().endsWith(".apk") ? "application/vnd.android.package-archive" : "image/png",
                    Files.readAllBytes(file.toPath()));
        });
        server.route("/login/getSmsCode", (request, param) -> {
            GETSMSCODE_REQ req = request.getGetSmsReq();
            boolean registered = server.find("accounts", "name", req.getMobile()) != null;
            // 1 signs up, 2 resets the password, 3 binds the phone to an account
            if ((req.getType() == 1 || req.getType() == 3) && registered) {
                throw new Refusal(4104, "手机号码已被注册");
            } else if (req.getType() == 2 && !registered) {
                throw new Refusal(4105, "该手机号码尚未注册");
            }
            server.remove("sms", server.find("sms", "mobile", req.getMobile()));
            server.insert("sms", server.record("mobile", req.getMobile(), "type", req.getType(), "code", String.format("%04d", server.mRandom.nextInt(10000))));
            return new JsonObject();
        });
        server.route("/login/checkSmsCode", (request, param) -> {
            CHECKSMSCODE_REQ req = request.getCheckSmsReq();
            checkCode(req.getMobile(), req.getType(), req.getVerifyCode());
            return null;
        });
        server.route("/login/reg", (request, param) -> {
            REGISTR_REQ req = request.getRegistrReq();
            if (server.find("accounts", "name", req.getName()) != null) {
                throw new Refusal(req.getType() == 1 ? 4104 : 4100, "帐号已经注册");
            }
            if (req.getType() == 1) {
                checkCode(req.getName(), 1, req.getVerifyCode());
                server.remove("sms", server.find("sms", "mobile", req.getName()));
            }
            JsonObject register = server.find("settings", "name", "register");
            long uid = server.nextId();
            server.insert("users", server.record("uid", uid, "nickName", param.get("nickName"), "icon", param.get("icon"),
                    "gender", param.get("gender"), "cityId", param.get("city"), "address", param.get("address"), "level", 1,
                    "privacy", register.get("privacy")));
            server.insert("accounts", server.record("uid", uid, "type", req.getType(), "name", req.getName(), "password", req.getPassword(),
                    "countryCode", req.getCountryCode(), "thirdName", param.get("thirdName"), "reg", 1));
            server.insert("coins", server.record("uid", uid, "coinCount", 0, "inviteCode", inviteCode()));
            JsonObject answer = login(uid, param);
            answer.add("jumpPage", register.get("jumpPage"));
            return answer;
        });
        server.route("/login/login", (request, param) -> {
            LOGIN_REQ req = request.getLoginReq();
            JsonObject account = server.find("accounts", "name", req.getName());
            if (account == null) {
                throw new Refusal(4101, "帐号未注册");
            } else if (!account.get("password").getAsString().equals(req.getPassword())) {
                throw new Refusal(4102, "密码错误");
            }
            return login(account.get("uid").getAsLong(), param);
        });
        server.route("/login/logout", (request, param) -> {
            server.remove("sessions", server.find("sessions", "sessionId", sessionId(request)));
            return null;
        });
        server.route("/login/resetPassword", (request, param) -> {
            String mobile = param.get("mobile").getAsString();
            JsonObject account = server.find("accounts", "name", mobile);
            if (account == null) {
                throw new Refusal(4105, "该手机号码尚未注册");
            }
            checkCode(mobile, 2, param.get("verifyCode").getAsString());
            server.remove("sms", server.find("sms", "mobile", mobile));
            account.add("password", param.get("password"));
            endSessions(account.get("uid").getAsLong(), null);
            return null;
        });
        server.route("/user/updatePassword", (request, param) -> {
            long uid = server.uid(request);
            JsonObject account = server.find("accounts", "name", param.get("phone"));
            if (account == null || account.get("uid").getAsLong() != uid) {
                throw new Refusal(4108, "没有绑定这个帐号");
            } else if (!account.get("password").equals(param.get("oldPassword"))) {
                throw new Refusal(4102, "密码错误");
            }
            account.add("password", param.get("newPassword"));
            endSessions(uid, sessionId(request));
            return null;
        });
        bindRoutes();
        friendRoutes();
        server.route("/user/updateToken", (request, param) -> {
            long uid = server.uid(request);
            server.remove("pushTokens", server.find("pushTokens", "uid", uid));
            server.insert("pushTokens", server.record("uid", uid, "token", param.get("token"), "type", param.get("type")));
            return null;
        });
        server.page("/statistics/login", exchange -> statistics(exchange, data -> {
            // a device's first report gets its id
            long ycid = data.get("ycid").getAsLong() > 0 ? data.get("ycid").getAsLong() : server.nextId();
            data.addProperty("ycid", ycid);
            server.insert("statistics", data);
            return server.record("status", 200, "ycid", ycid, "disabled", server.find("settings", "name", "statistics").get("disabled"));
        }));
        server.page("/statistics/post", exchange -> statistics(exchange, data -> {
            for (JsonElement event : data.has("datas") ? data.getAsJsonArray("datas") : singleton(data)) {
                server.insert("statistics", event.getAsJsonObject());
            }
            return server.record("status", 200);
        }));
    }

    /** The accounts a user signs in with: the one signed up with (reg) and those bound to it since. */
    private void bindRoutes() {
        server.route("/user/bindAccountList", (request, param) -> {
            JsonArray accounts = new JsonArray();
            for (JsonObject account : server.findAll("accounts", "uid", server.uid(request))) {
                accounts.add(server.record("type", account.get("type"), "account", account.get("name"), "thridName", account.get("thirdName"),
                        "isRegAccount", account.has("reg") ? 1 : 0));
            }
            return server.record("accounts", accounts);
        });
        server.route("/user/accountBind", (request, param) -> {
            long uid = server.uid(request);
            int type = param.get("type").getAsInt();
            String name = param.get("account").getAsString();
            for (JsonObject account : server.findAll("accounts", "uid", uid)) {
                if (account.get("type").getAsInt() == type) {
                    throw new Refusal(4110, "主帐号已经绑定相同类型的帐号");
                }
            }
            if (server.find("accounts", "name", name) != null) {
                throw new Refusal(4107, "该账号已绑定其它有宠账号");
            }
            if (type == 1) {
                checkCode(name, 3, param.get("verifyCode").getAsString());
                server.remove("sms", server.find("sms", "mobile", name));
            }
            server.insert("accounts", server.record("uid", uid, "type", type, "name", name, "password", param.get("password"),
                    "countryCode", param.get("countryCode"), "thirdName", param.get("thirdName")));
            return null;
        });
        server.route("/user/cancelAccountBind", (request, param) -> {
            JsonObject account = server.find("accounts", "name", param.get("account"));
            if (account == null || account.get("uid").getAsLong() != server.uid(request) || !account.get("type").equals(param.get("type"))) {
                throw new Refusal(4108, "没有绑定这个帐号");
            } else if (account.has("reg")) {
                throw new Refusal(4109, "主帐号不能取消绑定");
            }
            server.remove("accounts", account);
            return null;
        });
    }

    /** The phone's contacts who have accounts, the users recommended to follow, and following several at once. */
    private void friendRoutes() {
        server.route("/user/contactsUserUpload", (request, param) -> {
            long uid = server.uid(request);
            for (JsonElement each : param.getAsJsonArray("list")) {
                JsonObject contact = each.getAsJsonObject();
                if (contact(uid, contact.get("account")) == null) {
                    server.insert("contacts", server.record("uid", uid, "account", contact.get("account"), "name", contact.get("name")));
                }
            }
            return null;
        });
        server.route("/user/getUploadContactsUser", (request, param) -> {
            long uid = server.uid(request);
            JsonArray users = new JsonArray();
            for (JsonObject contact : server.findAll("contacts", "uid", uid)) {
                JsonObject account = server.find("accounts", "name", contact.get("account"));
                if (account != null && account.get("type").getAsInt() == 1 && account.get("uid").getAsLong() != uid) {
                    users.add(server.record("account", contact.get("account"), "name", contact.get("name"),
                            "user", seen(uid, account.get("uid").getAsLong())));
                }
            }
            return server.record("users", users);
        });
        server.route("/friend/recommend", (request, param) -> {
            long uid = server.uid(request);
            List<JsonObject> users = new ArrayList<>();
            for (JsonObject user : server.table("users")) {
                long other = user.get("uid").getAsLong();
                if (other != uid && follow(uid, other) == null) {
                    users.add(user);
                }
            }
            // the most followed first
            users.sort(Comparator.comparingInt((JsonObject user) -> -server.findAll("follows", "friendId", user.get("uid")).size()));
            JsonArray page = new JsonArray();
            for (JsonObject user : AppServer.page(users, param.get("pageNum").getAsInt() - 1, param.get("pageSize").getAsInt())) {
                page.add(seen(uid, user.get("uid").getAsLong()));
            }
            return server.record("users", page, "count", users.size());
        });
        server.route("/friend/addList", (request, param) -> {
            long uid = server.uid(request);
            for (JsonElement friendId : param.getAsJsonArray("friendIds")) {
                if (friendId.getAsLong() != uid && server.user(friendId.getAsLong()) != null && follow(uid, friendId.getAsLong()) == null
                        && !blacked(friendId.getAsLong(), uid)) {
                    server.insert("follows", server.record("uid", uid, "friendId", friendId, "time", System.currentTimeMillis()));
                }
            }
            return null;
        });
    }

    /**
     * The login answer: the session, which keeps the phone's installation id (sysMac; the store's pages
     * check their sign with it), and the user's notice settings, coins and invite code.
     */
    private JsonObject login(long uid, JsonObject param) {
        JsonObject answer = server.session(uid);
        server.find("sessions", "sessionId", answer.get("sessionId")).add("deviceId", param.get("sysMac"));
        answer.add("privacy", server.user(uid).get("privacy"));
        JsonObject coins = server.find("coins", "uid", uid);
        answer.add("coin", coins.get("coinCount"));
        answer.add("inviteCode", coins.get("inviteCode"));
        return answer;
    }

    /** A new invite code, one no user has. */
    private String inviteCode() {
        StringBuilder code = new StringBuilder();
        while (code.length() == 0 || server.find("coins", "inviteCode", code.toString()) != null) {
            code.setLength(0);
            for (int i = 0; i < 6; i++) {
                code.append(INVITE_CHARS.charAt(server.mRandom.nextInt(INVITE_CHARS.length())));
            }
        }
        return code.toString();
    }

    /** Ends the user's sessions, all but the one to keep (null: all), as a changed password does. */
    private void endSessions(long uid, String keep) {
        for (JsonObject session : server.findAll("sessions", "uid", uid)) {
            if (!session.get("sessionId").getAsString().equals(keep)) {
                server.remove("sessions", session);
            }
        }
    }

    private static String sessionId(FY_CLIENT request) {
        return request.getCommonReq().getClientInfo().getSessionId();
    }

    private void checkCode(String mobile, int type, String code) throws Refusal {
        JsonObject sms = server.find("sms", "mobile", mobile);
        if (sms == null || sms.get("type").getAsInt() != type || !sms.get("code").getAsString().equals(code)) {
            throw new Refusal(4106, "验证码错误");
        }
    }

    private JsonObject contact(long uid, JsonElement account) {
        for (JsonObject contact : server.findAll("contacts", "uid", uid)) {
            if (contact.get("account").equals(account)) {
                return contact;
            }
        }
        return null;
    }

    private JsonObject follow(long uid, long friendId) {
        for (JsonObject follow : server.findAll("follows", "uid", uid)) {
            if (follow.get("friendId").getAsLong() == friendId) {
                return follow;
            }
        }
        return null;
    }

    private boolean blacked(long uid, long blackUid) {
        for (JsonObject black : server.findAll("blacks", "uid", uid)) {
            if (black.get("blackUid").getAsLong() == blackUid) {
                return true;
            }
        }
        return false;
    }

    /** The user as the viewer sees them, with their pets. */
    private JsonObject seen(long viewer, long uid) {
        JsonObject user = UserRoutes.seen(server, viewer, uid);
        user.add("pets", server.mGson.toJsonTree(server.findAll("pets", "uid", uid)));
        return user;
    }

    /** A report to the statistics host: a form of its JSON data, the time and their signature; answered in JSON. */
    private void statistics(HttpExchange exchange, Function<JsonObject, JsonObject> report) throws Exception {
        Map<String, String> form = new HashMap<>();
        for (String field : IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8).split("&")) {
            String[] pair = field.split("=", 2);
            form.put(URLDecoder.decode(pair[0], "UTF-8"), pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
        }
        StringBuilder sign = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest((form.get("data") + "@" + form.get("timestamp") + "@" + STATISTICS_KEY).getBytes(StandardCharsets.UTF_8))) {
            sign.append(String.format("%02x", b));
        }
        JsonObject answer;
        if (!sign.toString().equals(form.get("sign"))) {
            answer = server.record("status", 403);
        } else {
            synchronized (server) {
                answer = report.apply(JsonParser.parseString(form.get("data")).getAsJsonObject());
            }
        }
        reply(exchange, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JsonArray singleton(JsonElement element) {
        JsonArray array = new JsonArray();
        array.add(element);
        return array;
    }

    private static void reply(HttpExchange exchange, String type, byte[] body) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }
}

// Stand-in for the chat host: relays chat messages between users over the chat connection; places, chat backgrounds, chat privacy and the user search (ChatHttpProtocol, BusinessHttpProtocol's and UserHttpProtocol's chat routes).
package yourpet.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import yourpet.server.AppServer.Refusal;

/**
 * A message (81002) is kept in the messages table, answered with 82002 (its msgid) or 83002 (refused:
 * no such user, or their chat privacy takes messages from friends only), and handed to the target with
 * 81003, at once or at their next login; the target's app acknowledges it (81009). A sender on the
 * target's black list is answered 82002 with code -300, and nothing is handed on. Chat privacy is kept
 * per user and target (chatPrivacy: uid, targetId, privacy); bit 0 of it: only a friend (both follow
 * each other) may send to uid. Places and chat backgrounds come from data/chat.json, a background's picture
 * from its name.
 */
class ChatRoutes {
    private final AppServer server;

    ChatRoutes(AppServer server) {
        this.server = server;
        server.chatRoute(81002, this::send);
        server.chatRoute(81009, (uid, body) -> {
            // type 1: this message, 2: every message up to it
            for (JsonObject message : server.findAll("messages", "targetId", uid)) {
                long msgid = message.get("msgid").getAsLong();
                if (msgid == body.get("msgid").getAsLong() || body.get("type").getAsInt() == 2 && msgid < body.get("msgid").getAsLong()) {
                    message.addProperty("received", true);
                }
            }
        });
        server.route("/poi/list", (request, param) -> places(server.table("pois"), param));
        server.route("/poi/search", (request, param) -> {
            List<JsonObject> found = new ArrayList<>();
            String keyword = param.has("keyword") ? param.get("keyword").getAsString() : "";
            for (JsonObject poi : server.table("pois")) {
                if (poi.get("name").getAsString().contains(keyword) || poi.get("address").getAsString().contains(keyword)) {
                    found.add(poi);
                }
            }
            return places(found, param);
        });
        server.route("/chat/background/list", (request, param) -> {
            server.uid(request);
            List<JsonObject> backgrounds = server.table("chatBackgrounds");
            return server.record("backgrounds", AppServer.page(backgrounds, param.get("pageNum").getAsInt() - 1, param.get("pageSize").getAsInt()),
                    "count", backgrounds.size());
        });
        // a background's picture: one colour, the one its name gives (/chat/background/RRGGBB.png)
        server.page("/chat/background/", exchange -> {
            String name = new File(exchange.getRequestURI().getPath()).getName();
            FaceRoutes.reply(exchange, "image/png", FaceRoutes.png("#" + name.substring(0, name.indexOf('.'))));
        });
        server.route("/chat/background/use", (request, param) -> {
            long uid = server.uid(request);
            JsonObject use = server.find("chatBackgroundUses", "key", uid + ":" + param.get("setUid").getAsLong());
            if (use == null) {
                use = server.insert("chatBackgroundUses", server.record("key", uid + ":" + param.get("setUid").getAsLong(), "uid", uid,
                        "setUid", param.get("setUid")));
            }
            use.add("id", param.get("id"));
            return null;
        });
        server.route("/user/getChatPrivacy", (request, param) -> {
            JsonObject privacy = privacy(server.uid(request), param.get("uid").getAsLong());
            return server.record("privacy", privacy == null ? 0 : privacy.get("privacy").getAsInt());
        });
        server.route("/user/updateChatPrivacy", (request, param) -> {
            long uid = server.uid(request);
            JsonObject privacy = privacy(uid, param.get("uid").getAsLong());
            if (privacy == null) {
                privacy = server.insert("chatPrivacy", server.record("uid", uid, "targetId", param.get("uid")));
            }
            privacy.add("privacy", param.get("privacy"));
            return null;
        });
        server.route("/search/getUserByKeyword", (request, param) -> {
            long uid = server.uid(request);
            String keyword = param.get("keyword").getAsString();
            int type = param.has("type") ? param.get("type").getAsInt() : 0;
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject user : server.table("users")) {
                long other = user.get("uid").getAsLong();
                int relation = relation(uid, other);
                // type: 2 whom I follow, 3 who follow me, 4 friends (a friend is in all three)
                boolean related = type != 2 && type != 3 && type != 4 || relation == type || relation == 4;
                String name = user.has("nickName") ? user.get("nickName").getAsString() : "";
                if (other != uid && related && (name.contains(keyword) || String.valueOf(other).contains(keyword))) {
                    found.add(UserRoutes.seen(server, uid, other));
                }
            }
            return server.record("users", AppServer.page(found, param.get("pageNum").getAsInt() - 1, param.get("pageSize").getAsInt()),
                    "count", found.size());
        });
    }

    /** 81002 from uid: {flag, msgtype, targetid, type, content, attachment}. */
    private void send(long uid, JsonObject body) {
        long target = body.get("targetid").getAsLong();
        String refused = null;
        if (server.user(target) == null) {
            refused = "该用户不存在";
        } else {
            JsonObject privacy = privacy(target, uid);
            if (privacy != null && (privacy.get("privacy").getAsInt() & 1) != 0 && relation(target, uid) != 4) {
                refused = "对方仅接收好友私信";
            }
        }
        if (refused != null) {
            server.push(uid, 83002, server.record("flag", body.get("flag"), "code", -1, "error", refused));
            return;
        }
        long msgid = server.nextId();
        if (blacked(target, uid)) {
            // the sender is on the receiver's black list: acknowledged, kept from them
            server.push(uid, 82002, server.record("flag", body.get("flag"), "msgid", msgid, "code", -300));
            return;
        }
        JsonObject message = server.insert("messages", server.record("msgid", msgid, "uid", uid, "targetId", target, "msgtype", body.get("msgtype"),
                "type", body.get("type"), "content", body.get("content"), "attachment", body.get("attachment"),
                "datetime", System.currentTimeMillis(), "received", false));
        server.push(uid, 82002, server.record("flag", body.get("flag"), "msgid", msgid, "code", 0));
        server.push(target, 81003, server.record("msgid", msgid, "type", message.get("type"), "msgtype", message.get("msgtype"),
                "datetime", message.get("datetime"), "user", UserRoutes.seen(server, target, uid), "content", message.get("content"),
                "attachment", message.get("attachment")));
    }

    /** The places nearest to the request's lat and lng (millionths of a degree) first, one page of them. */
    private JsonElement places(List<JsonObject> places, JsonObject param) {
        long lat = param.get("lat").getAsLong();
        long lng = param.get("lng").getAsLong();
        List<JsonObject> sorted = new ArrayList<>(places);
        sorted.sort(Comparator.comparingDouble(poi -> Math.hypot(poi.get("lat").getAsLong() - lat, poi.get("lng").getAsLong() - lng)));
        return server.record("placeList", AppServer.page(sorted, param.get("pageNum").getAsInt() - 1, param.get("pageSize").getAsInt()),
                "count", sorted.size());
    }

    private JsonObject privacy(long uid, long targetId) {
        for (JsonObject privacy : server.findAll("chatPrivacy", "uid", uid)) {
            if (privacy.get("targetId").getAsLong() == targetId) {
                return privacy;
            }
        }
        return null;
    }

    /** The relation (UserBean's) viewer has to other. */
    private int relation(long viewer, long other) {
        return UserRoutes.seen(server, viewer, other).get("relation").getAsInt();
    }

    /** Whether uid put blackUid on their black list (the people area's blacks). */
    private boolean blacked(long uid, long blackUid) {
        for (JsonObject black : server.findAll("blacks", "uid", uid)) {
            if (black.get("blackUid").getAsLong() == blackUid) {
                return true;
            }
        }
        return false;
    }
}

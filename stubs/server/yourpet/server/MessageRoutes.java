// Stand-in for the message centre's server side: the user notices it pushes (81013), their receipt (81018) and the comments a user received.
package yourpet.server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Notices (notices: id, uid, type, content, common, user, createTime, received) are made where
 * the server's records change: a follow record gives the followed user a notice of type 1 from the
 * follower, a new user gets the operator's notices of data/chat.json (systemNotices, type 4 from a
 * system user). Each is pushed with 81013 (at once, or at the user's next login); the app acknowledges
 * the last one it stored (81018). /user/getMyReviewList: the comments on the user's shares and the
 * replies to them (the shares area's reviews), newest first, paged by time.
 */
class MessageRoutes {
    private final AppServer server;
    /** The users and follow records whose notices were made. */
    private final Set<JsonObject> mNoticed = Collections.newSetFromMap(new IdentityHashMap<>());

    MessageRoutes(AppServer server) {
        this.server = server;
        server.chatRoute(81018, (uid, body) -> {
            for (JsonObject notice : server.findAll("notices", "uid", uid)) {
                if (notice.get("id").getAsLong() <= body.get("msgid").getAsLong()) {
                    notice.addProperty("received", true);
                }
            }
        });
        server.route("/user/getMyReviewList", (request, param) -> {
            long uid = server.uid(request);
            List<JsonObject> received = new ArrayList<>();
            for (JsonObject review : server.table("reviews")) {
                JsonObject share = server.find("shares", "id", review.get("shareId"));
                long from = review.get("uid").getAsLong();
                if (share != null && from != uid && (share.get("uid").getAsLong() == uid || review.get("atUid").getAsLong() == uid)) {
                    received.add(server.record("type", 1, "user", UserRoutes.seen(server, uid, from), "time", review.get("time"),
                            "review", server.record("shareId", share.get("id"), "reviewId", review.get("id"), "reviewType", review.get("type"),
                                    "shareType", share.get("type"), "content", review.get("content"), "url", share.get("url"),
                                    "attachment", share.get("attachment"), "createTime", review.get("time"))));
                }
            }
            List<JsonObject> page = AppServer.before(received, "time", param.get("time").getAsLong(), param.get("pageSize").getAsInt());
            return server.record("reviewList", page, "time", page.isEmpty() ? 0 : page.get(page.size() - 1).get("time"), "count", received.size());
        });
        // The records are watched rather than hooked: users and follows are kept by other areas' routes;
        // those of the data files (the operator's users) need no notice.
        mNoticed.addAll(server.table("users"));
        mNoticed.addAll(server.table("follows"));
        Thread watch = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(100);
                    notices();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, "notices");
        watch.setDaemon(true);
        watch.start();
    }

    /** The notices of the users and follow records that came since the last look. */
    private void notices() {
        synchronized (server) {
            for (JsonObject user : server.table("users")) {
                if (mNoticed.add(user)) {
                    for (JsonObject notice : server.table("systemNotices")) {
                        notice(server, user.get("uid").getAsLong(), 4, notice.get("content").getAsString(), notice.get("common"),
                                notice.getAsJsonObject("user"));
                    }
                }
            }
            for (JsonObject follow : server.table("follows")) {
                if (mNoticed.add(follow)) {
                    long uid = follow.get("friendId").getAsLong();
                    notice(server, uid, 1, "关注了你", null, UserRoutes.seen(server, uid, follow.get("uid").getAsLong()));
                }
            }
        }
    }

    /** Keeps a notice for uid (UserNoticeBean's type, content, common and user) and pushes it to them. */
    static void notice(AppServer server, long uid, int type, String content, Object common, JsonObject user) {
        JsonObject notice = server.insert("notices", server.record("id", server.nextId(), "uid", uid, "type", type, "content", content,
                "common", common, "user", user, "createTime", System.currentTimeMillis(), "received", false));
        server.push(uid, 81013, server.record("notices", Collections.singletonList(notice)));
    }
}

// Stand-in for the app's party host: the operator's parties (data/shares.json) and users' subscriptions (PartyHttpProtocol).
package yourpet.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import yourpet.server.AppServer.Refusal;

/**
 * Parties (table parties: PartyBean's fields) come newest first, paged by the time of the last one
 * sent, each with isSubscribe as the reader's subscriptions say (subscribes {uid, activityId, time,
 * readTime}) and its newest shares (those published with its tag). The count of new shares is of
 * others' shares in the user's parties since the user last listed them.
 */
class PartyRoutes {
    /** The shares a party carries in a list, as its row shows them. */
    private static final int SHARES_SHOWN = 3;
    private final AppServer server;
    private final ShareRoutes shares;

    PartyRoutes(AppServer server, ShareRoutes shares) {
        this.server = server;
        this.shares = shares;
        server.route("/activity/list", (request, param) -> parties(server.uid(request), server.table("parties"), param));
        server.route("/activity/myList", (request, param) -> {
            long uid = server.uid(request);
            List<JsonObject> parties = new ArrayList<>();
            for (JsonObject subscribe : server.findAll("subscribes", "uid", uid)) {
                subscribe.addProperty("readTime", System.currentTimeMillis());
                parties.add(server.find("parties", "id", subscribe.get("activityId")));
            }
            return parties(uid, parties, param);
        });
        server.route("/activity/detail", (request, param) -> party(find(param), server.uid(request)));
        server.route("/activity/subscribe", (request, param) -> {
            long uid = server.uid(request);
            JsonObject party = find(param);
            if (!shares.subscribed(party.get("id").getAsLong(), uid)) {
                long now = System.currentTimeMillis();
                server.insert("subscribes", server.record("uid", uid, "activityId", party.get("id"), "time", now, "readTime", now));
            }
            return null;
        });
        server.route("/activity/cancelSubscribe", (request, param) -> {
            long uid = server.uid(request);
            for (JsonObject subscribe : server.findAll("subscribes", "activityId", find(param).get("id"))) {
                if (subscribe.get("uid").getAsLong() == uid) {
                    server.remove("subscribes", subscribe);
                }
            }
            return null;
        });
        server.route("/activity/myActivityDynamic", (request, param) -> {
            long uid = server.uid(request);
            int count = 0;
            for (JsonObject subscribe : server.findAll("subscribes", "uid", uid)) {
                for (JsonObject share : server.findAll("shares", "activityId", subscribe.get("activityId"))) {
                    if (share.get("uid").getAsLong() != uid && share.get("time").getAsLong() > subscribe.get("readTime").getAsLong()) {
                        count++;
                    }
                }
            }
            return server.record("count", count);
        });
    }

    /** The party a request names by activityId. */
    private JsonObject find(JsonObject param) throws Refusal {
        JsonObject party = server.find("parties", "id", param.get("activityId"));
        if (party == null) {
            throw new Refusal(300, "该活动不存在");
        }
        return party;
    }

    /** A page of these parties, newest first (AllPartyListBean, FeedPartyListBean). */
    private JsonObject parties(long uid, List<JsonObject> parties, JsonObject param) {
        List<JsonObject> page = AppServer.before(parties, "createTime", param.get("time").getAsLong(), param.get("pageSize").getAsInt());
        JsonArray activitys = new JsonArray();
        for (JsonObject party : page) {
            activitys.add(party(party, uid));
        }
        return server.record("activitys", activitys, "time", page.isEmpty() ? 0 : page.get(page.size() - 1).get("createTime"),
                "count", parties.size());
    }

    /** A party as the app's PartyBean, as this reader sees it. */
    private JsonObject party(JsonObject record, long uid) {
        JsonObject party = record.deepCopy();
        party.addProperty("isSubscribe", shares.subscribed(record.get("id").getAsLong(), uid) ? 1 : 2);
        List<JsonObject> tagged = shares.visible(uid, share -> share.has("activityId") && share.get("activityId").equals(record.get("id")));
        party.add("shares", shares.shares(AppServer.before(tagged, "time", 0, SHARES_SHOWN), uid));
        return party;
    }
}

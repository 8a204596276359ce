// Stand-in for the app's user hosts: the people routes (UserHttpProtocol's user, friend, collect and auth calls, who liked a user, the resource check).
package yourpet.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import yourpet.server.AppServer.Refusal;

/**
 * A user's info and profile (the users table), follows, notes, the black list, favourites, posts,
 * the receive address and the authentication request; the operator's cities, occupations,
 * backgrounds, system users and authentication conditions come from data/people.json.
 */
class UserRoutes {
    /** The profile fields whose share of those filled is the profile's completeness. */
    private static final String[] PROFILE = {"icon", "birthday", "cityId", "signText", "affective", "occupation",
            "horoscope", "interest", "haunts", "petLife", "wantBreedIds"};
    /** The profile fields that /user/info answers beside the user. */
    private static final String[] INFO = {"cover", "affective", "interest", "haunts", "occupation", "horoscope",
            "openAge", "petLife", "authExplain"};
    /** The table and id field of what a favourite of each type (1 to 6) names; for the operator's news, the system user who publishes them. */
    private static final String[][] COLLECTED = {null, {"helps", "id"}, {"adopts", "id"}, {"mates", "id"},
            {"news", "newsId", "10005"}, {"businesses", "id"}, {"news", "newsId", "10005"}};
    /** The tables of a user's posts, by the poster type the app reads (1 help, 2 adoption, 3 mating). */
    private static final String[] POSTS = {null, "helps", "adopts", "mates"};
    private final AppServer server;

    UserRoutes(AppServer server) {
        this.server = server;
        server.route("/user/info", (request, param) -> info(server.uid(request), param.get("uid").getAsLong()));
        server.route("/user/sysUserInfo", (request, param) -> {
            server.uid(request);
            JsonObject user = server.find("sysUsers", "uid", param.get("uid"));
            if (user == null) {
                throw new Refusal(6300, "该用户不存在");
            }
            return user;
        });
        server.route("/user/update", (request, param) -> update(server.uid(request), param));
        server.route("/user/updateLocation", (request, param) -> update(server.uid(request), param));
        server.route("/user/background/list", (request, param) -> {
            server.uid(request);
            List<JsonObject> backgrounds = server.findAll("backgrounds", "type", param.get("type"));
            return server.record("backgrounds", pageOf(backgrounds, param), "count", backgrounds.size());
        });
        server.route("/user/background/update", (request, param) -> {
            JsonObject user = server.user(server.uid(request));
            JsonObject background = server.find("backgrounds", "id", param.get("id"));
            JsonElement image = param.has("image") ? param.get("image") : background == null ? null : background.get("bigImage");
            if (image != null) {
                user.add(param.get("type").getAsInt() == 2 ? "indexCover" : "cover", image);
            }
            return null;
        });
        server.route("/user/getDeliveryAddress", (request, param) ->
                server.record("address", server.find("addresses", "uid", server.uid(request))));
        server.route("/user/updateDeliveryAddress", (request, param) -> {
            long uid = server.uid(request);
            server.remove("addresses", server.find("addresses", "uid", uid));
            param.addProperty("uid", uid);
            server.insert("addresses", param);
            return null;
        });
        friendRoutes();
        blackRoutes();
        collectRoutes();
        authRoutes();
        server.route("/user/getMyPosts", (request, param) -> {
            long uid = server.uid(request);
            List<JsonObject> posts = new ArrayList<>();
            for (int type = 1; type < POSTS.length; type++) {
                for (JsonObject post : server.findAll(POSTS[type], "uid", uid)) {
                    posts.add(server.record("type", type, "post", post, "time", post.get("time")));
                }
            }
            List<JsonObject> page = AppServer.before(posts, "time", param.get("time").getAsLong(), param.get("pageSize").getAsInt());
            return server.record("postList", page, "count", posts.size(), "time", timeOf(page, param));
        });
        server.route("/share/userLikes", (request, param) -> {
            // who liked the user's shares, the latest liker first, each with the shares they liked
            long viewer = server.uid(request);
            Map<Long, JsonObject> likers = new LinkedHashMap<>();
            for (JsonObject like : AppServer.before(likes(param.get("uid").getAsLong()), "time", 0, Integer.MAX_VALUE)) {
                JsonObject liker = likers.computeIfAbsent(like.get("uid").getAsLong(), uid -> server.record("user", seen(server, viewer, uid),
                        "createTime", like.get("time"), "time", like.get("time"), "shares", new JsonArray()));
                liker.getAsJsonArray("shares").add(server.find("shares", "id", like.get("shareId")));
            }
            List<JsonObject> page = AppServer.before(new ArrayList<>(likers.values()), "time", param.get("time").getAsLong(), param.get("pageSize").getAsInt());
            return server.record("likes", page, "count", likers.size(), "time", timeOf(page, param));
        });
        server.route("/system/occupationList", (request, param) -> server.record("occupationList", server.table("occupations")));
        server.route("/resource/update", (request, param) -> {
            JsonArray latest = new JsonArray();
            for (JsonObject resource : server.table("resources")) {
                long local = 0;
                for (JsonElement kept : param.getAsJsonArray("localList")) {
                    if (kept.getAsJsonObject().get("type").equals(resource.get("type"))) {
                        local = kept.getAsJsonObject().get("updateTime").getAsLong();
                    }
                }
                if (resource.get("updateTime").getAsLong() > local) {
                    latest.add(server.record("type", resource.get("type"), "status", 1, "updateTime", resource.get("updateTime")));
                }
            }
            return server.record("latest", latest);
        });
    }

    /** Follow, unfollow, special follows and the follow lists (paged by the follow time). */
    private void friendRoutes() {
        server.route("/friend/add", (request, param) -> {
            follow(server.uid(request), param.get("friendId").getAsLong());
            return null;
        });
        server.route("/friend/del", (request, param) -> {
            server.remove("follows", first(server, "follows", "uid", server.uid(request), "friendId", param.get("friendId")));
            return null;
        });
        server.route("/friend/specialAdd", (request, param) -> {
            follow(server.uid(request), param.get("friendId").getAsLong()).addProperty("special", 1);
            return null;
        });
        server.route("/friend/specialDel", (request, param) -> {
            JsonObject follow = first(server, "follows", "uid", server.uid(request), "friendId", param.get("friendId"));
            if (follow != null) {
                follow.addProperty("special", 0);
            }
            return null;
        });
        server.route("/friend/attentionList", (request, param) ->
                users("attentions", server.findAll("follows", "uid", param.get("uid")), "friendId", server.uid(request), param));
        server.route("/friend/fansList", (request, param) ->
                users("fans", server.findAll("follows", "friendId", param.get("uid")), "uid", server.uid(request), param));
        server.route("/friend/list", (request, param) -> {
            List<JsonObject> friends = new ArrayList<>();
            for (JsonObject follow : server.findAll("follows", "uid", param.get("uid"))) {
                if (first(server, "follows", "uid", follow.get("friendId"), "friendId", param.get("uid")) != null) {
                    friends.add(follow);
                }
            }
            return users("friends", friends, "friendId", server.uid(request), param);
        });
        server.route("/friend/commonAttention", (request, param) -> {
            long viewer = server.uid(request);
            List<JsonObject> common = new ArrayList<>();
            for (JsonObject follow : server.findAll("follows", "uid", param.get("uid"))) {
                if (first(server, "follows", "uid", viewer, "friendId", follow.get("friendId")) != null) {
                    common.add(follow);
                }
            }
            return users("attentions", common, "friendId", viewer, param);
        });
        server.route("/user/updateNote", (request, param) -> {
            long uid = server.uid(request);
            JsonObject user = server.user(param.get("uid").getAsLong());
            if (user == null) {
                throw new Refusal(6300, "该用户不存在");
            }
            server.remove("notes", first(server, "notes", "uid", uid, "friendId", param.get("uid")));
            if (param.has("note") && !param.get("note").getAsString().trim().isEmpty()) {
                server.insert("notes", server.record("uid", uid, "friendId", param.get("uid"), "note", param.get("note")));
            }
            return server.record("nickName", user.get("nickName"));
        });
    }

    /** The black list: adding one ends the follows both ways; theirs then can't follow. */
    private void blackRoutes() {
        server.route("/user/addBlack", (request, param) -> {
            long uid = server.uid(request);
            JsonElement black = param.get("uid");
            if (first(server, "blacks", "uid", uid, "blackUid", black) == null) {
                server.insert("blacks", server.record("uid", uid, "blackUid", black, "time", System.currentTimeMillis()));
            }
            server.remove("follows", first(server, "follows", "uid", uid, "friendId", black));
            server.remove("follows", first(server, "follows", "uid", black, "friendId", uid));
            return null;
        });
        server.route("/user/cancelBlack", (request, param) -> {
            server.remove("blacks", first(server, "blacks", "uid", server.uid(request), "blackUid", param.get("uid")));
            return null;
        });
        server.route("/user/blackList", (request, param) -> {
            long uid = server.uid(request);
            List<JsonObject> blacks = AppServer.before(server.findAll("blacks", "uid", uid), "time", 0, Integer.MAX_VALUE);
            JsonArray users = new JsonArray();
            for (JsonObject black : pageOf(blacks, param)) {
                users.add(seen(server, uid, black.get("blackUid").getAsLong()));
            }
            return server.record("blackList", users, "count", blacks.size());
        });
    }

    /** Favourites: each names a record of another area's table by its type and id. */
    private void collectRoutes() {
        server.route("/user/collect", (request, param) -> {
            long uid = server.uid(request);
            if (first(server, "collects", "uid", uid, "type", param.get("type"), "targetId", param.get("targetId")) == null) {
                server.insert("collects", server.record("id", server.nextId(), "uid", uid, "type", param.get("type"),
                        "targetId", param.get("targetId"), "time", System.currentTimeMillis()));
            }
            return null;
        });
        server.route("/user/cancelCollectByTarget", (request, param) -> {
            server.remove("collects", first(server, "collects", "uid", server.uid(request), "type", param.get("type"), "targetId", param.get("targetId")));
            return null;
        });
        server.route("/user/cancelCollect", (request, param) -> {
            long uid = server.uid(request);
            for (JsonElement id : param.getAsJsonArray("ids")) {
                server.remove("collects", first(server, "collects", "uid", uid, "id", id));
            }
            return null;
        });
        server.route("/user/getMyCollectList", (request, param) -> {
            // a favourite whose record is gone is not shown
            List<JsonObject> collects = new ArrayList<>();
            for (JsonObject collect : server.findAll("collects", "uid", server.uid(request))) {
                String[] table = COLLECTED[collect.get("type").getAsInt()];
                JsonObject target = server.find(table[0], table[1], collect.get("targetId"));
                if (target != null) {
                    JsonObject publisher = table.length > 2 ? server.find("sysUsers", "uid", Long.parseLong(table[2])) : null;
                    collects.add(server.record("id", collect.get("id"), "type", collect.get("type"), "createTime", collect.get("time"),
                            "time", collect.get("time"), "targetObject", target, "user", target.has("uid") ? server.user(target.get("uid").getAsLong())
                                    : publisher == null ? null : server.record("uid", publisher.get("uid"), "nickName", publisher.get("name"), "icon", publisher.get("icon"))));
                }
            }
            List<JsonObject> page = AppServer.before(collects, "time", param.get("time").getAsLong(), param.get("pageSize").getAsInt());
            return server.record("collectList", page, "count", collects.size(), "time", timeOf(page, param));
        });
    }

    /** The authentication request: its conditions counted from the records, then one request a user, pending review. */
    private void authRoutes() {
        server.route("/user/auth/getCondition", (request, param) -> {
            long uid = server.uid(request);
            JsonArray conditions = new JsonArray();
            for (JsonObject condition : server.table("authConditions")) {
                JsonObject answer = condition.deepCopy();
                answer.addProperty("status", condition.has("table")
                        && server.findAll(condition.get("table").getAsString(), condition.get("field").getAsString(), uid).size() >= condition.get("min").getAsInt() ? 1 : 0);
                conditions.add(answer);
            }
            return server.record("authConditions", conditions);
        });
        server.route("/user/getAuthInfo", (request, param) -> {
            pending(server.uid(request));
            return new JsonObject();
        });
        server.route("/user/updateAuthInfo", (request, param) -> {
            long uid = server.uid(request);
            pending(uid);
            param.addProperty("uid", uid);
            param.addProperty("time", System.currentTimeMillis());
            server.insert("auths", param);
            return server.record("content", "认证申请已提交，我们会在3个工作日内完成审核");
        });
    }

    /** A user's request that waits for review refuses another. */
    private void pending(long uid) throws Refusal {
        if (server.find("auths", "uid", uid) != null) {
            throw new Refusal(6303, "你的认证申请已提交，正在审核中，请耐心等待");
        }
    }

    /** The signed-in user follows friendId (once), unless friendId has put them on the black list; it takes friendId off theirs. */
    private JsonObject follow(long uid, long friendId) throws Refusal {
        if (server.user(friendId) == null) {
            throw new Refusal(6300, "该用户不存在");
        } else if (first(server, "blacks", "uid", friendId, "blackUid", uid) != null) {
            throw new Refusal(5102, "您无法关注对方");
        }
        server.remove("blacks", first(server, "blacks", "uid", uid, "blackUid", friendId));
        JsonObject follow = first(server, "follows", "uid", uid, "friendId", friendId);
        if (follow == null) {
            follow = server.insert("follows", server.record("uid", uid, "friendId", friendId, "time", System.currentTimeMillis()));
        }
        return follow;
    }

    /** Saves the profile fields sent (a city with its name, a birthday of yyyy-MM-dd as its time) and answers the user's info. */
    private JsonObject update(long uid, JsonObject param) throws Refusal {
        JsonObject user = server.user(uid);
        for (Map.Entry<String, JsonElement> field : param.entrySet()) {
            if (field.getKey().equals("city")) {
                JsonObject city = server.find("cities", "cityID", field.getValue());
                user.add("cityId", field.getValue());
                user.remove("cityName");
                if (city != null) {
                    user.addProperty("cityName", city.get("provinceName").getAsString() + " " + city.get("name").getAsString());
                }
            } else if (field.getKey().equals("birthday")) {
                try {
                    user.addProperty("birthday", new SimpleDateFormat("yyyy-MM-dd").parse(field.getValue().getAsString()).getTime());
                } catch (Exception e) {
                    throw new Refusal(300, "参数错误");
                }
            } else if (!field.getKey().equals("uid")) {
                user.add(field.getKey(), field.getValue());
            }
        }
        return info(uid, uid);
    }

    /** A user's info as the viewer sees it: the profile, pets, counts and whether the viewer has put them on the black list. */
    private JsonObject info(long viewer, long uid) throws Refusal {
        JsonObject user = seen(server, viewer, uid);
        if (user == null) {
            throw new Refusal(6300, "该用户不存在");
        }
        int filled = 0;
        for (String field : PROFILE) {
            JsonElement value = user.get(field);
            if (value != null && !value.isJsonNull() && !value.toString().matches("\"\"|0|\\[]")) {
                filled++;
            }
        }
        JsonArray wantBreeds = new JsonArray();
        if (user.has("wantBreedIds")) {
            for (JsonElement id : user.getAsJsonArray("wantBreedIds")) {
                JsonObject breed = server.find("breeds", "id", id);
                if (breed != null) {
                    wantBreeds.add(breed);
                }
            }
        }
        JsonObject reward = server.find("rewards", "name", "completeness");
        JsonObject coins = server.find("coins", "uid", uid);
        JsonObject info = server.record("user", user, "pets", server.findAll("pets", "uid", uid),
                "attNum", server.findAll("follows", "uid", uid).size(), "fansNum", server.findAll("follows", "friendId", uid).size(),
                "likeNum", likes(uid).size(), "shareCount", server.findAll("shares", "uid", uid).size(), "wantBreeds", wantBreeds,
                "isBlack", first(server, "blacks", "uid", viewer, "blackUid", uid) == null ? 2 : 1,
                "completeness", filled * 100 / PROFILE.length, "completenessCoin", reward == null ? null : reward.get("coin"),
                "coin", coins == null ? null : coins.get("coinCount"));
        for (String field : INFO) {
            if (user.has(field)) {
                info.add(field, user.get(field));
            }
        }
        return info;
    }

    /** The likes of a user's shares by other users. */
    private List<JsonObject> likes(long uid) {
        List<JsonObject> likes = new ArrayList<>();
        for (JsonObject share : server.findAll("shares", "uid", uid)) {
            for (JsonObject like : server.findAll("likes", "shareId", share.get("id"))) {
                if (like.get("uid").getAsLong() != uid) {
                    likes.add(like);
                }
            }
        }
        return likes;
    }

    /** A page of follows (newest first, before the request's time) as a list of users, each with their pets, under this name. */
    private JsonObject users(String name, List<JsonObject> follows, String userField, long viewer, JsonObject param) {
        List<JsonObject> page = AppServer.before(follows, "time", param.get("time").getAsLong(), param.get("pageSize").getAsInt());
        JsonArray users = new JsonArray();
        for (JsonObject follow : page) {
            JsonObject user = seen(server, viewer, follow.get(userField).getAsLong());
            user.add("pets", server.mGson.toJsonTree(server.findAll("pets", "uid", follow.get(userField))));
            users.add(server.record("user", user));
        }
        return server.record(name, users, "count", follows.size(), "time", timeOf(page, param));
    }

    /** The page the request's pageNum (counted from 1) and pageSize name. */
    private static List<JsonObject> pageOf(List<JsonObject> records, JsonObject param) {
        return AppServer.page(records, param.get("pageNum").getAsInt() - 1, param.get("pageSize").getAsInt());
    }

    /** The time of a page's last record, where the next page starts (the request's when the page is empty). */
    private static long timeOf(List<JsonObject> page, JsonObject param) {
        return page.isEmpty() ? param.get("time").getAsLong() : page.get(page.size() - 1).get("time").getAsLong();
    }

    /** The first record of a table whose fields have these values (field, value, ...). */
    private static JsonObject first(AppServer server, String table, Object... fields) {
        for (JsonObject record : server.findAll(table, (String) fields[0], fields[1])) {
            boolean all = true;
            for (int i = 2; i < fields.length; i += 2) {
                all &= record.has((String) fields[i]) && record.get((String) fields[i]).equals(server.mGson.toJsonTree(fields[i + 1]));
            }
            if (all) {
                return record;
            }
        }
        return null;
    }

    /** The user as the viewer sees them: relation (2 followed, 3 a fan, 4 both), special follow and the viewer's note; null for no such user. */
    static JsonObject seen(AppServer server, long viewer, long uid) {
        JsonObject user = server.user(uid);
        if (user == null) {
            return null;
        }
        user = user.deepCopy();
        JsonObject follow = first(server, "follows", "uid", viewer, "friendId", uid);
        boolean fan = first(server, "follows", "uid", uid, "friendId", viewer) != null;
        user.addProperty("relation", follow != null ? (fan ? 4 : 2) : fan ? 3 : 0);
        if (follow != null && follow.has("special")) {
            user.add("special", follow.get("special"));
        }
        JsonObject note = first(server, "notes", "uid", viewer, "friendId", uid);
        if (note != null) {
            user.add("note", note.get("note"));
        }
        return user;
    }
}

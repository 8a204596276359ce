// Stand-in for the app's share host: shares, their likes and comments, the feeds and recommendations (ShareHttpProtocol), and reports (/system/report).
package yourpet.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import callara.client.android.library.http.gpb.FYPB.FY_CLIENT;

import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import yourpet.server.AppServer.Refusal;

/**
 * A share is the app's record (table shares: ShareBean's fields with uid, petId and activityId);
 * likes {shareId, uid, time} and reviews {id, shareId, uid, type, atUid, content, time}
 * are counted into each share as its reader sees it: likeNum, reviewNum, isLike, its newest likes
 * and comments, its author's relation to the reader, recommend (liked by others, the choice feed).
 * Lists come newest first, paged by the time of the last one sent (time 0: the first page), with
 * their count; shares a reader ignored stay out of the feeds. A share's owner is pushed each like
 * (81015) and comment (81014), the user replied to each reply.
 */
class ShareRoutes {
    /** The likes and comments a share carries in a list, as its row shows them. */
    private static final int LIKES_SHOWN = 12;
    private static final int REVIEWS_SHOWN = 3;
    /** The shares of each section of the recommendations' list. */
    private static final int RECOMMENDED = 8;
    private final AppServer server;

    ShareRoutes(AppServer server) {
        this.server = server;
        server.route("/share/add", (request, param) -> {
            long uid = server.uid(request);
            long now = System.currentTimeMillis();
            JsonObject share = server.insert("shares", server.record("id", server.nextId(), "uid", uid, "petId", param.get("petId"),
                    "type", param.get("type"), "content", param.get("content"), "url", param.get("url"), "attachment", param.get("attachment"),
                    "lat", param.get("lat"), "lng", param.get("lng"), "address", param.get("address"), "activityId", param.get("activityId"),
                    "createTime", now, "time", now));
            return server.record("shareInfo", share(share, uid));
        });
        server.route("/share/info", (request, param) -> share(find(param), server.uid(request)));
        server.route("/share/del", (request, param) -> {
            long uid = server.uid(request);
            JsonObject share = find(param);
            if (share.get("uid").getAsLong() != uid) {
                throw new Refusal(6102, "您无权删除该分享");
            }
            server.remove("shares", share);
            for (String table : new String[]{"likes", "reviews", "ignores"}) {
                for (JsonObject record : server.findAll(table, "shareId", share.get("id"))) {
                    server.remove(table, record);
                }
            }
            return null;
        });
        server.route("/share/ignore", (request, param) -> {
            long uid = server.uid(request);
            JsonObject share = find(param);
            if (!ignored(share, uid)) {
                server.insert("ignores", server.record("uid", uid, "shareId", share.get("id")));
            }
            return null;
        });
        server.route("/share/like", (request, param) -> {
            long uid = server.uid(request);
            JsonObject share = find(param);
            if (like(share, uid) == null) {
                long now = System.currentTimeMillis();
                server.insert("likes", server.record("shareId", share.get("id"), "uid", uid, "time", now));
                notice(share.get("uid").getAsLong(), uid, 81015, name(uid) + "赞了你的分享", now);
            }
            return null;
        });
        server.route("/share/unLike", (request, param) -> {
            server.remove("likes", like(find(param), server.uid(request)));
            return null;
        });
        server.route("/share/likes", (request, param) -> {
            long uid = server.uid(request);
            List<JsonObject> likes = server.findAll("likes", "shareId", find(param).get("id"));
            JsonArray users = new JsonArray();
            List<JsonObject> page = AppServer.before(likes, "time", param.get("time").getAsLong(), param.get("pageSize").getAsInt());
            for (JsonObject like : page) {
                users.add(user(like.get("uid").getAsLong(), uid));
            }
            return server.record("likes", users, "time", last(page), "count", likes.size());
        });
        server.route("/share/review", (request, param) -> {
            long uid = server.uid(request);
            JsonObject share = find(param);
            long now = System.currentTimeMillis();
            JsonObject review = server.insert("reviews", server.record("id", server.nextId(), "shareId", share.get("id"), "uid", uid,
                    "type", param.get("type"), "atUid", param.get("atUid"), "content", param.get("content"), "time", now));
            long owner = share.get("uid").getAsLong();
            notice(owner, uid, 81014, name(uid) + "评论了你：" + param.get("content").getAsString(), now);
            long atUid = param.get("atUid").getAsLong();
            if (atUid > 0 && atUid != owner) {
                notice(atUid, uid, 81014, name(uid) + "回复了你：" + param.get("content").getAsString(), now);
            }
            return server.record("id", review.get("id"));
        });
        server.route("/share/delReview", (request, param) -> {
            long uid = server.uid(request);
            JsonObject review = server.find("reviews", "id", param.get("reviewId"));
            if (review != null) {
                JsonObject share = server.find("shares", "id", review.get("shareId"));
                if (review.get("uid").getAsLong() != uid && share.get("uid").getAsLong() != uid) {
                    throw new Refusal(6104, "您无权删除该评论");
                }
                server.remove("reviews", review);
            }
            return null;
        });
        server.route("/share/reviews_1_2", (request, param) -> {
            long uid = server.uid(request);
            List<JsonObject> reviews = server.findAll("reviews", "shareId", find(param).get("id"));
            reviews.sort(Comparator.comparingLong(review -> review.get("time").getAsLong()));
            JsonArray page = new JsonArray();
            for (JsonObject review : AppServer.page(reviews, param.get("pageNum").getAsInt() - 1, param.get("pageSize").getAsInt())) {
                page.add(review(review, uid));
            }
            return server.record("reviews", page, "count", reviews.size());
        });
        server.route("/share/choice", (request, param) -> feed(request, param, "shares", share -> recommended(share)));
        server.route("/share/latest", (request, param) -> feed(request, param, "latest", share -> true));
        server.route("/share/friendShares", (request, param) -> {
            long uid = server.uid(request);
            return feed(request, param, "shares", share -> share.get("uid").getAsLong() == uid || follows(uid, share.get("uid").getAsLong()));
        });
        server.route("/share/userShares", (request, param) -> shares(request, param, "uid"));
        server.route("/share/petShares", (request, param) -> shares(request, param, "petId"));
        server.route("/share/activityShares", (request, param) -> {
            long uid = server.uid(request);
            List<JsonObject> shares = visible(uid, share -> share.has("activityId") && share.get("activityId").equals(param.get("activityId")));
            List<JsonObject> page;
            if (param.get("type").getAsInt() == 2) {
                // the hottest first, a page by its number
                shares.sort(Comparator.comparingInt((JsonObject share) -> likes(share)).reversed());
                page = AppServer.page(shares, param.get("pageNum").getAsInt() - 1, param.get("pageSize").getAsInt());
            } else {
                page = AppServer.before(shares, "time", param.get("time").getAsLong(), param.get("pageSize").getAsInt());
            }
            return server.record("shares", shares(page, uid), "time", last(page), "count", shares.size());
        });
        server.route("/share/userLikesMessage", (request, param) -> likers(server.uid(request), param));
        server.route("/recommend/list", (request, param) -> {
            long uid = server.uid(request);
            JsonArray stars = new JsonArray();
            for (JsonObject star : AppServer.page(stars(uid), 0, RECOMMENDED)) {
                stars.add(star.get("user"));
            }
            List<JsonObject> near = visible(uid, share -> share.get("lat").getAsLong() != 0 || share.get("lng").getAsLong() != 0);
            near.sort(Comparator.comparingDouble(share -> Math.hypot(share.get("lat").getAsLong() - param.get("lat").getAsLong(),
                    share.get("lng").getAsLong() - param.get("lng").getAsLong())));
            return server.record("starPets", stars, "hotLikes", shares(AppServer.page(hot(uid), 0, RECOMMENDED), uid),
                    "newPets", shares(AppServer.page(newcomers(uid), 0, RECOMMENDED), uid),
                    "friendsLikes", shares(AppServer.page(friendsLikes(uid), 0, RECOMMENDED), uid),
                    "nearPets", shares(AppServer.page(near, 0, RECOMMENDED), uid));
        });
        server.route("/recommend/starPets", (request, param) -> {
            List<JsonObject> stars = stars(server.uid(request));
            return server.record("starPets", AppServer.page(stars, param.get("pageNum").getAsInt() - 1, param.get("pageSize").getAsInt()),
                    "count", stars.size());
        });
        server.route("/recommend/newPets", (request, param) -> {
            long uid = server.uid(request);
            List<JsonObject> newcomers = newcomers(uid);
            List<JsonObject> page = AppServer.before(newcomers, "time", param.get("time").getAsLong(), param.get("pageSize").getAsInt());
            return server.record("newPets", withUsers(page, uid), "time", last(page), "count", newcomers.size());
        });
        server.route("/recommend/friendsLikes", (request, param) -> {
            long uid = server.uid(request);
            List<JsonObject> liked = friendsLikes(uid);
            return server.record("friendsLikes", withUsers(AppServer.page(liked, param.get("pageNum").getAsInt() - 1, param.get("pageSize").getAsInt()), uid),
                    "count", liked.size());
        });
        server.route("/search/recommendUsers", (request, param) -> {
            long uid = server.uid(request);
            // each user I don't follow with their newest share, as the filters ask
            Map<Long, JsonObject> newest = new LinkedHashMap<>();
            for (JsonObject share : AppServer.before(visible(uid, share -> true), "time", 0, Integer.MAX_VALUE)) {
                long author = share.get("uid").getAsLong();
                if (author != uid && !follows(uid, author) && !newest.containsKey(author) && wanted(author, param)) {
                    newest.put(author, share);
                }
            }
            JsonArray recommends = new JsonArray();
            for (JsonObject item : withUsers(AppServer.page(new ArrayList<>(newest.values()), param.get("pageNum").getAsInt() - 1, param.get("pageSize").getAsInt()), uid)) {
                item.addProperty("source", "新分享");
                recommends.add(item);
            }
            return server.record("recommends", recommends);
        });
        server.route("/share/dayRankList", (request, param) -> {
            long uid = server.uid(request);
            long day = day(param.get("time").getAsLong() > 0 ? param.get("time").getAsLong() : System.currentTimeMillis());
            return server.record("shares", shares(AppServer.page(rank(uid, day), 0, 20), uid));
        });
        server.route("/share/historyRankList", (request, param) -> {
            long uid = server.uid(request);
            // the days before today (or before the day asked) with liked shares, the latest first, each with its ranking
            long today = day(System.currentTimeMillis());
            List<Long> days = new ArrayList<>();
            for (JsonObject share : hot(uid)) {
                long day = day(share.get("time").getAsLong());
                if (day < today && (param.get("time").getAsLong() <= 0 || day < param.get("time").getAsLong()) && !days.contains(day)) {
                    days.add(day);
                }
            }
            days.sort(Comparator.reverseOrder());
            JsonArray ranks = new JsonArray();
            for (long day : days.subList(0, Math.min(days.size(), param.get("pageSize").getAsInt()))) {
                ranks.add(server.record("date", day, "shares", shares(AppServer.page(rank(uid, day), 0, 20), uid)));
            }
            return server.record("ranks", ranks, "time", ranks.size() == 0 ? 0 : ranks.get(ranks.size() - 1).getAsJsonObject().get("date"),
                    "count", days.size());
        });
        server.route("/system/report", (request, param) -> {
            server.insert("reports", server.record("uid", server.uid(request), "type", param.get("type"), "targetId", param.get("targetId"),
                    "reason", param.get("reason"), "time", System.currentTimeMillis()));
            return null;
        });
    }

    /** The share a request names by shareId, or the app's "deleted" refusal. */
    private JsonObject find(JsonObject param) throws Refusal {
        JsonObject share = server.find("shares", "id", param.get("shareId"));
        if (share == null) {
            throw new Refusal(6103, "您查看的内容已被删除了");
        }
        return share;
    }

    /** A page of the shares the reader sees that pass the test, newest first. */
    private JsonObject feed(FY_CLIENT request, JsonObject param, String name, Predicate<JsonObject> test) throws Refusal {
        long uid = server.uid(request);
        List<JsonObject> shares = visible(uid, test);
        List<JsonObject> page = AppServer.before(shares, "time", param.get("time").getAsLong(), param.get("pageSize").getAsInt());
        return server.record(name, shares(page, uid), "time", last(page), "count", shares.size());
    }

    /** A page of one user's or one pet's shares (the request names it by this field), newest first. */
    private JsonObject shares(FY_CLIENT request, JsonObject param, String field) throws Refusal {
        long uid = server.uid(request);
        List<JsonObject> shares = server.findAll("shares", field, param.get(field));
        List<JsonObject> page = AppServer.before(shares, "time", param.get("time").getAsLong(), param.get("pageSize").getAsInt());
        return server.record("shares", shares(page, uid), "time", last(page), "count", shares.size());
    }

    /** The shares that pass the test and that this user didn't ignore. */
    List<JsonObject> visible(long uid, Predicate<JsonObject> test) {
        List<JsonObject> shares = new ArrayList<>();
        for (JsonObject share : server.table("shares")) {
            if (test.test(share) && !ignored(share, uid)) {
                shares.add(share);
            }
        }
        return shares;
    }

    /** The time of the last of a page: where the next page starts (0 for an empty page). */
    static long last(List<JsonObject> page) {
        return page.isEmpty() ? 0 : page.get(page.size() - 1).get("time").getAsLong();
    }

    JsonArray shares(List<JsonObject> records, long viewer) {
        JsonArray shares = new JsonArray();
        for (JsonObject record : records) {
            shares.add(share(record, viewer));
        }
        return shares;
    }

    /** A share as the app's ShareBean, as this reader sees it. */
    JsonObject share(JsonObject record, long viewer) {
        JsonObject share = record.deepCopy();
        share.add("user", user(record.get("uid").getAsLong(), viewer));
        if (record.has("petId")) {
            share.add("pet", server.find("pets", "id", record.get("petId")));
        }
        List<JsonObject> likes = server.findAll("likes", "shareId", record.get("id"));
        JsonArray likers = new JsonArray();
        for (JsonObject like : AppServer.before(likes, "time", 0, LIKES_SHOWN)) {
            likers.add(user(like.get("uid").getAsLong(), viewer));
        }
        List<JsonObject> reviews = server.findAll("reviews", "shareId", record.get("id"));
        JsonArray newest = new JsonArray();
        for (JsonObject review : AppServer.before(reviews, "time", 0, REVIEWS_SHOWN)) {
            newest.add(review(review, viewer));
        }
        share.add("likes", likers);
        share.addProperty("likeNum", likes.size());
        share.add("reviews", newest);
        share.addProperty("reviewNum", reviews.size());
        share.addProperty("isLike", like(record, viewer) != null ? 1 : 2);
        share.addProperty("recommend", recommended(record) ? 1 : 0);
        JsonObject party = record.has("activityId") ? server.find("parties", "id", record.get("activityId")) : null;
        if (party != null) {
            share.add("activity", server.record("id", party.get("id"), "title", party.get("title"),
                    "isSubscribe", subscribed(party.get("id").getAsLong(), viewer) ? 1 : 2));
        }
        return share;
    }

    /** A comment as the app's ShareReviewBean. */
    private JsonObject review(JsonObject record, long viewer) {
        long atUid = record.has("atUid") ? record.get("atUid").getAsLong() : 0;
        return server.record("id", record.get("id"), "type", record.get("type"), "user", user(record.get("uid").getAsLong(), viewer),
                "atUser", atUid > 0 ? user(atUid, viewer) : null, "content", record.get("content"), "createTime", record.get("time"));
    }

    /** A user's record with their relation to the reader: 2 the reader follows them, 3 they follow the reader, 4 both. */
    JsonObject user(long uid, long viewer) {
        JsonObject user = server.user(uid).deepCopy();
        boolean attention = follows(viewer, uid);
        boolean fan = follows(uid, viewer);
        user.addProperty("relation", attention && fan ? 4 : attention ? 2 : fan ? 3 : 0);
        return user;
    }

    private String name(long uid) {
        JsonElement name = server.user(uid).get("nickName");
        return name == null ? "" : name.getAsString();
    }

    boolean follows(long uid, long friendId) {
        for (JsonObject follow : server.findAll("follows", "uid", uid)) {
            if (follow.get("friendId").getAsLong() == friendId) {
                return true;
            }
        }
        return false;
    }

    boolean subscribed(long partyId, long uid) {
        for (JsonObject subscribe : server.findAll("subscribes", "uid", uid)) {
            if (subscribe.get("activityId").getAsLong() == partyId) {
                return true;
            }
        }
        return false;
    }

    private JsonObject like(JsonObject share, long uid) {
        for (JsonObject like : server.findAll("likes", "shareId", share.get("id"))) {
            if (like.get("uid").getAsLong() == uid) {
                return like;
            }
        }
        return null;
    }

    private int likes(JsonObject share) {
        return server.findAll("likes", "shareId", share.get("id")).size();
    }

    private boolean ignored(JsonObject share, long uid) {
        for (JsonObject ignore : server.findAll("ignores", "uid", uid)) {
            if (ignore.get("shareId").equals(share.get("id"))) {
                return true;
            }
        }
        return false;
    }

    /** Recommended (the choice feed): liked by someone other than its author. */
    private boolean recommended(JsonObject share) {
        for (JsonObject like : server.findAll("likes", "shareId", share.get("id"))) {
            if (!like.get("uid").equals(share.get("uid"))) {
                return true;
            }
        }
        return false;
    }

    /** A like or comment told to the user concerned (not to its own author), as the unread count the message centre shows. */
    private void notice(long to, long from, int id, String content, long time) {
        if (to != from) {
            server.push(to, id, server.record("num", 1, "content", content, "createTime", time));
        }
    }

    /** Who liked this user's shares, each with the shares they liked, the latest liker first (LikeUserBean). */
    private JsonObject likers(long uid, JsonObject param) {
        Map<Long, JsonObject> likers = new LinkedHashMap<>();
        List<JsonObject> likes = new ArrayList<>();
        for (JsonObject share : server.findAll("shares", "uid", uid)) {
            likes.addAll(server.findAll("likes", "shareId", share.get("id")));
        }
        for (JsonObject like : AppServer.before(likes, "time", 0, Integer.MAX_VALUE)) {
            long liker = like.get("uid").getAsLong();
            if (liker != uid) {
                if (!likers.containsKey(liker)) {
                    likers.put(liker, server.record("user", user(liker, uid), "createTime", like.get("time"), "shares", new JsonArray()));
                }
                likers.get(liker).getAsJsonArray("shares").add(share(server.find("shares", "id", like.get("shareId")), uid));
            }
        }
        List<JsonObject> page = AppServer.before(new ArrayList<>(likers.values()), "createTime", param.get("time").getAsLong(), param.get("pageSize").getAsInt());
        return server.record("likes", page, "time", page.isEmpty() ? 0 : page.get(page.size() - 1).get("createTime"), "count", likers.size());
    }

    /** The users whose shares were liked most, each with their newest shares (StarPetBean). */
    private List<JsonObject> stars(long viewer) {
        Map<Long, Integer> liked = new LinkedHashMap<>();
        for (JsonObject share : server.table("shares")) {
            if (likes(share) > 0) {
                liked.merge(share.get("uid").getAsLong(), likes(share), Integer::sum);
            }
        }
        List<Long> uids = new ArrayList<>(liked.keySet());
        uids.sort(Comparator.comparingInt((Long uid) -> liked.get(uid)).reversed());
        List<JsonObject> stars = new ArrayList<>();
        for (long uid : uids) {
            stars.add(server.record("user", user(uid, viewer),
                    "shares", shares(AppServer.before(server.findAll("shares", "uid", uid), "time", 0, 3), viewer)));
        }
        return stars;
    }

    /** The shares liked at all, the most liked first. */
    List<JsonObject> hot(long uid) {
        List<JsonObject> hot = visible(uid, share -> likes(share) > 0);
        hot.sort(Comparator.comparingInt((JsonObject share) -> likes(share)).reversed());
        return hot;
    }

    /** Each user's first share, the newest first. */
    private List<JsonObject> newcomers(long uid) {
        Map<JsonElement, JsonObject> first = new LinkedHashMap<>();
        for (JsonObject share : server.table("shares")) {
            JsonObject earlier = first.get(share.get("uid"));
            if (earlier == null || earlier.get("time").getAsLong() > share.get("time").getAsLong()) {
                first.put(share.get("uid"), share);
            }
        }
        return AppServer.before(visible(uid, first::containsValue), "time", 0, Integer.MAX_VALUE);
    }

    /** Others' shares liked by users this user follows, the newest first. */
    private List<JsonObject> friendsLikes(long uid) {
        return AppServer.before(visible(uid, share -> {
            for (JsonObject like : server.findAll("likes", "shareId", share.get("id"))) {
                if (share.get("uid").getAsLong() != uid && follows(uid, like.get("uid").getAsLong())) {
                    return true;
                }
            }
            return false;
        }), "time", 0, Integer.MAX_VALUE);
    }

    /** Whether a user passes the find-friends filters (0: any): their gender and city, one of their pets' gender, breed and race. */
    private boolean wanted(long uid, JsonObject param) {
        JsonObject user = server.user(uid);
        if (!matches(user, "gender", param.get("gender")) || !matches(user, "cityId", param.get("cityId"))) {
            return false;
        }
        if (param.get("petGender").getAsInt() <= 0 && param.get("breedId").getAsLong() <= 0 && param.get("raceId").getAsLong() <= 0) {
            return true;
        }
        for (JsonObject pet : server.findAll("pets", "uid", uid)) {
            JsonObject breed = pet.has("breed") ? pet.getAsJsonObject("breed") : new JsonObject();
            if (matches(pet, "gender", param.get("petGender")) && matches(breed, "id", param.get("breedId")) && matches(breed, "raceId", param.get("raceId"))) {
                return true;
            }
        }
        return false;
    }

    static boolean matches(JsonObject record, String field, JsonElement wanted) {
        return wanted.getAsLong() <= 0 || record.has(field) && record.get(field).getAsLong() == wanted.getAsLong();
    }

    /** Shares with their authors ({user, share}: NewComerBean, RecommendUserBean). */
    private List<JsonObject> withUsers(List<JsonObject> shares, long viewer) {
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject share : shares) {
            items.add(server.record("user", user(share.get("uid").getAsLong(), viewer), "share", share(share, viewer)));
        }
        return items;
    }

    /** The day's liked shares, the most liked first. */
    private List<JsonObject> rank(long uid, long day) {
        List<JsonObject> rank = hot(uid);
        rank.removeIf(share -> day(share.get("time").getAsLong()) != day);
        return rank;
    }

    /** The start of the day (this machine's time zone) of a time. */
    private static long day(long time) {
        ZoneId zone = ZoneId.systemDefault();
        return Instant.ofEpochMilli(time).atZone(zone).toLocalDate().atStartOfDay(zone).toInstant().toEpochMilli();
    }
}

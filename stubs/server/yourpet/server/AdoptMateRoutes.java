// Stand-in for the app's adoption and mating posts (AdoptMateHttpProtocol): publish, lists by filter, detail, status, comments.
package yourpet.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import callara.client.android.library.http.gpb.FYPB.FY_CLIENT;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import yourpet.server.AppServer.Refusal;

/**
 * An adoption post is kept in adopts, a mating post in mates: the app's AdoptDetailBean /
 * MateDetailBean fields (its pet as it was when posted, status 2 published, 4 adopted: the
 * stand-in has no reviewer, so a post is published at once) with uid, petId, cityId, lat and lng
 * (millionths of a degree) and time. Lists are filtered by city, breed (or its race) and the
 * pet's gender, 0 meaning any; sorted newest first (type 1) or nearest first (type 2, a post or
 * phone with no place last, at distance -1); paged by pageNum from 1. Comments are kept in
 * adoptReviews and mateReviews, oldest first, paged by the time of the last one sent; the post's
 * owner and the one replied to are pushed each comment (81014).
 */
class AdoptMateRoutes {
    /** What the app sends of a post (a mating post has no health fields nor introduction). */
    private static final String[] FIELDS = {"sterilization", "immunity", "inDisinfestation", "introduce", "content", "cityId", "lat", "lng",
            "address", "imageUrls"};
    private final AppServer server;

    AdoptMateRoutes(AppServer server) {
        this.server = server;
        posts("adopt", 2);
        posts("mate", 3);
        server.route("/adopt/update", (request, param) -> {
            JsonObject adopt = mine("adopt", request, param);
            for (String field : FIELDS) {
                if (param.has(field)) {
                    adopt.add(field, param.get(field));
                }
            }
            return null;
        });
        server.route("/adopt/updateStatus", (request, param) -> {
            JsonObject adopt = mine("adopt", request, param);
            int type = param.get("type").getAsInt();
            if (type == 3) {
                delete("adopt", adopt);
            } else {
                // 1: waiting for adoption again, 2: adopted
                adopt.addProperty("status", type == 1 ? 2 : 4);
            }
            return null;
        });
        server.route("/mate/del", (request, param) -> {
            delete("mate", mine("mate", request, param));
            return null;
        });
    }

    /** The routes adoption (kind adopt) and mating (mate) posts have alike. */
    private void posts(String kind, int collectType) {
        server.route("/" + kind + "/publish", (request, param) -> {
            long uid = server.uid(request);
            JsonObject pet = server.find("pets", "id", param.get("petId").getAsLong());
            if (pet == null || pet.get("uid").getAsLong() != uid) {
                throw new Refusal(6101, "用户没有该宠物");
            }
            long now = System.currentTimeMillis();
            JsonObject post = server.record("id", server.nextId(), "uid", uid, "petId", pet.get("id"), "pet", pet.deepCopy(),
                    "status", 2, "createTime", now, "time", now);
            for (String field : FIELDS) {
                if (param.has(field)) {
                    post.add(field, param.get(field));
                }
            }
            server.insert(kind + "s", post);
            return server.record("id", post.get("id"));
        });
        server.route("/" + kind + "/list", (request, param) -> {
            server.uid(request);
            long lat = param.get("lat").getAsLong();
            long lng = param.get("lng").getAsLong();
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject post : server.table(kind + "s")) {
                JsonObject pet = post.getAsJsonObject("pet");
                JsonObject breed = pet.getAsJsonObject("breed");
                if (matches(param, "cityId", post.get("cityId")) && matches(param, "gender", pet.get("gender"))
                        && (param.get("breedId").getAsLong() > 0 ? matches(param, "breedId", breed.get("id")) : matches(param, "raceId", breed.get("raceId")))) {
                    boolean placed = (lat != 0 || lng != 0) && post.has("lat") && (post.get("lat").getAsLong() != 0 || post.get("lng").getAsLong() != 0);
                    found.add(server.record(kind + "Info", shown(post), "distance",
                            placed ? ShopRoutes.distance(lat, lng, post.get("lat").getAsLong(), post.get("lng").getAsLong()) : -1));
                }
            }
            found.sort(Comparator.comparingLong((JsonObject item) -> item.getAsJsonObject(kind + "Info").get("createTime").getAsLong()).reversed());
            if (param.get("type").getAsInt() == 2) {
                found.sort(Comparator.comparingLong(item -> item.get("distance").getAsInt() < 0 ? Long.MAX_VALUE : item.get("distance").getAsInt()));
            }
            return server.record(kind + "s", AppServer.page(found, param.get("pageNum").getAsInt() - 1, param.get("pageSize").getAsInt()),
                    "count", found.size());
        });
        server.route("/" + kind + "/detail", (request, param) -> {
            long uid = server.uid(request);
            JsonObject post = post(kind, param);
            boolean collected = false;
            for (JsonObject collect : server.findAll("collects", "uid", uid)) {
                collected |= collect.get("type").getAsInt() == collectType && collect.get("targetId").equals(post.get("id"));
            }
            return server.record(kind + "Info", shown(post), "isCollect", collected ? 1 : 0);
        });
        server.route("/" + kind + "/myList", (request, param) -> {
            // the pets of the user's posts of today
            long uid = server.uid(request);
            List<JsonObject> pets = new ArrayList<>();
            for (JsonObject post : server.findAll(kind + "s", "uid", uid)) {
                if (Instant.ofEpochMilli(post.get("createTime").getAsLong()).atZone(ZoneId.systemDefault()).toLocalDate().equals(LocalDate.now())) {
                    pets.add(post.getAsJsonObject("pet"));
                }
            }
            return server.record("pets", pets);
        });
        server.route("/" + kind + "/review", (request, param) -> {
            long uid = server.uid(request);
            JsonObject post = post(kind, param);
            long now = System.currentTimeMillis();
            long atUid = param.get("atUid").getAsLong();
            JsonObject review = server.insert(kind + "Reviews", server.record("reviewId", server.nextId(), kind + "Id", post.get("id"),
                    "uid", uid, "type", param.get("type"), "atUid", atUid, "toReviewId", param.get("toReviewId"),
                    "content", param.get("content"), "reviewTime", now));
            JsonElement nickName = server.user(uid).get("nickName");
            String name = nickName == null ? "" : nickName.getAsString();
            long owner = post.get("uid").getAsLong();
            notice(owner, uid, name + "评论了你：" + param.get("content").getAsString(), now);
            if (atUid > 0 && atUid != owner) {
                notice(atUid, uid, name + "回复了你：" + param.get("content").getAsString(), now);
            }
            return server.record("reviewId", review.get("reviewId"), "toReviewId", review.get("toReviewId"));
        });
        server.route("/" + kind + "/reviewList", (request, param) -> {
            server.uid(request);
            List<JsonObject> reviews = server.findAll(kind + "Reviews", kind + "Id", post(kind, param).get("id"));
            reviews.sort(Comparator.comparingLong(review -> review.get("reviewTime").getAsLong()));
            long time = param.get("time").getAsLong();
            JsonArray page = new JsonArray();
            for (JsonObject review : reviews) {
                if (review.get("reviewTime").getAsLong() > time && page.size() < param.get("pageSize").getAsInt()) {
                    long atUid = review.get("atUid").getAsLong();
                    page.add(server.record("reviewId", review.get("reviewId"), "toReviewId", review.get("toReviewId"),
                            "user", server.user(review.get("uid").getAsLong()), "atUser", atUid > 0 ? server.user(atUid) : null,
                            "content", review.get("content"), "reviewTime", review.get("reviewTime")));
                    time = review.get("reviewTime").getAsLong();
                }
            }
            return server.record("reviews", page, "count", reviews.size(), "time", time);
        });
        server.route("/" + kind + "/delReview", (request, param) -> {
            long uid = server.uid(request);
            JsonObject review = server.find(kind + "Reviews", "reviewId", param.get("reviewId").getAsLong());
            if (review != null) {
                JsonObject post = server.find(kind + "s", "id", review.get(kind + "Id"));
                if (review.get("uid").getAsLong() != uid && (post == null || post.get("uid").getAsLong() != uid)) {
                    throw new Refusal(6104, "您无权删除该评论");
                }
                server.remove(kind + "Reviews", review);
            }
            return null;
        });
    }

    /** Whether the post's value is the one the request's filter field asks for (any when that is 0). */
    private static boolean matches(JsonObject param, String field, JsonElement value) {
        long wanted = param.get(field).getAsLong();
        return wanted == 0 || (value != null && !value.isJsonNull() && value.getAsLong() == wanted);
    }

    /** The post the request names (adoptId, mateId), or the refusal the detail screens close on when it is gone. */
    private JsonObject post(String kind, JsonObject param) throws Refusal {
        JsonObject post = server.find(kind + "s", "id", param.get(kind + "Id").getAsLong());
        if (post == null) {
            throw kind.equals("adopt") ? new Refusal(6431, "该领养信息已被删除") : new Refusal(6440, "该配对信息已被删除");
        }
        return post;
    }

    /** The post the request names, which only its owner may change. */
    private JsonObject mine(String kind, FY_CLIENT request, JsonObject param) throws Refusal {
        JsonObject post = post(kind, param);
        if (post.get("uid").getAsLong() != server.uid(request)) {
            throw new Refusal(300, "您无权修改该信息");
        }
        return post;
    }

    /** A post with its owner as the users table has them now. */
    private JsonObject shown(JsonObject post) {
        JsonObject shown = post.deepCopy();
        shown.add("user", server.user(post.get("uid").getAsLong()));
        return shown;
    }

    /** A post and its comments deleted. */
    private void delete(String kind, JsonObject post) {
        server.remove(kind + "s", post);
        for (JsonObject review : server.findAll(kind + "Reviews", kind + "Id", post.get("id"))) {
            server.remove(kind + "Reviews", review);
        }
    }

    /** A comment's count for the message centre (the comments row), to a user other than its writer. */
    private void notice(long to, long from, String content, long time) {
        if (to != from) {
            server.push(to, 81014, server.record("num", 1, "content", content, "createTime", time));
        }
    }
}

// Stand-in for the app's expert help: questions, their reviews and replies, the categories and the experts (FindHelpHttpProtocol).
package yourpet.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import yourpet.server.AppServer.Refusal;

/**
 * A question is a record of helps (ExpertHelpBean's fields with uid, petId and time, the time it was
 * asked); its reviews (helpReviews {id, helpId, uid, content, cell, reviewTime}), their replies
 * (helpReplies {id, helpId, reviewId, uid, atUid, content, replyTime}) and the useful marks
 * (helpUsefuls {uid, reviewId}) are what users send. A question keeps reviewCount (its reviews
 * and replies) and newReplyTime as they change, since other areas read the records as they are;
 * the rest is counted as its reader sees it: the asker with the pet concerned, isCollect,
 * isNew (asked within a day) and isEssence (the asker marked a review useful: accepted it).
 * The categories (helpCategories) and the experts (experts {uid, title, type, mobile, password},
 * their users records with expert 1) come from data/help.json; an expert signs in with the
 * phone and password named there (an account made at the start, with its coins record, as at sign-up). An expert's reviews come first in a question, then those
 * marked useful the most; the others by floor.
 */
class HelpRoutes {
    private static final long DAY = 86400000L;
    /** The replies a review carries in the list, and the hot reviews shown above the others. */
    private static final int REPLIES_SHOWN = 5;
    private static final int HOT_SHOWN = 3;
    private static final int SUGGESTS = 10;
    private final AppServer server;

    HelpRoutes(AppServer server) {
        this.server = server;
        for (JsonObject expert : server.table("experts")) {
            String mobile = expert.get("mobile").getAsString();
            String password = md5(md5(expert.get("password").getAsString().toLowerCase() + mobile) + new String(passwordSalt(), StandardCharsets.UTF_8));
            server.insert("accounts", server.record("uid", expert.get("uid"), "type", 1, "name", mobile, "password", password, "countryCode", "86", "reg", 1));
            server.insert("coins", server.record("uid", expert.get("uid"), "coinCount", 0, "inviteCode", "EX" + expert.get("uid")));
        }
        server.route("/help/categoryList", (request, param) -> server.record("categorys", server.table("helpCategories")));
        server.route("/help/categoryInfo", (request, param) -> {
            JsonObject category = server.find("helpCategories", "type", param.get("type").getAsInt());
            if (category == null) {
                throw new Refusal(300, "该分类不存在");
            }
            return server.record("category", category);
        });
        server.route("/help/publish", (request, param) -> {
            long uid = server.uid(request);
            long now = System.currentTimeMillis();
            JsonElement images = param.has("imageUrls") ? param.get("imageUrls") : new JsonArray();
            JsonObject help = server.insert("helps", server.record("id", server.nextId(), "uid", uid, "type", param.get("type"),
                    "title", param.get("title"), "content", param.get("content"), "imageUrls", images, "hasImage", images.getAsJsonArray().size() > 0 ? 1 : 2,
                    "petId", param.get("petId"), "createTime", now, "time", now, "newReplyTime", now, "reviewCount", 0));
            return server.record("id", help.get("id"));
        });
        server.route("/help/recommendList", (request, param) -> list(server.uid(request), param, "newReplyTime", help -> true));
        server.route("/help/allList", (request, param) -> list(server.uid(request), param, "newReplyTime", help -> true));
        server.route("/help/newList", (request, param) -> list(server.uid(request), param, "createTime", help -> true));
        server.route("/help/essenceList", (request, param) -> list(server.uid(request), param, "newReplyTime", this::accepted));
        server.route("/help/search", (request, param) -> {
            long uid = server.uid(request);
            List<JsonObject> found = AppServer.before(found(param), "createTime", 0, Integer.MAX_VALUE);
            List<JsonObject> page = AppServer.page(found, param.get("pageNum").getAsInt() - 1, param.get("pageSize").getAsInt());
            return server.record("helps", helps(page, uid), "count", found.size());
        });
        server.route("/help/searchSuggest", (request, param) -> {
            server.uid(request);
            Set<String> suggests = new LinkedHashSet<>();
            for (JsonObject help : AppServer.before(found(param), "createTime", 0, Integer.MAX_VALUE)) {
                if (suggests.size() < SUGGESTS) {
                    suggests.add(help.get("title").getAsString());
                }
            }
            return server.record("suggests", suggests);
        });
        server.route("/help/detail", (request, param) -> help(find(param.get("helpId")), server.uid(request)));
        server.route("/help/delete", (request, param) -> {
            JsonObject help = find(param.get("helpId"));
            if (help.get("uid").getAsLong() != server.uid(request)) {
                throw new Refusal(6402, "您没有权限删除该求助");
            }
            for (JsonObject review : server.findAll("helpReviews", "helpId", help.get("id"))) {
                removeReview(review);
            }
            server.remove("helps", help);
            return null;
        });
        server.route("/help/review", (request, param) -> {
            long uid = server.uid(request);
            JsonObject help = find(param.get("helpId"));
            long now = System.currentTimeMillis();
            int cell = 1;
            for (JsonObject review : server.findAll("helpReviews", "helpId", help.get("id"))) {
                cell = Math.max(cell, review.get("cell").getAsInt() + 1);
            }
            JsonObject review = server.insert("helpReviews", server.record("id", server.nextId(), "helpId", help.get("id"), "uid", uid,
                    "content", param.get("content"), "cell", cell, "reviewTime", now));
            counted(help, now);
            return server.record("id", review.get("id"), "cell", cell);
        });
        server.route("/help/reply", (request, param) -> {
            long uid = server.uid(request);
            JsonObject review = review(param.get("reviewId"));
            JsonObject help = find(review.get("helpId"));
            long now = System.currentTimeMillis();
            // a reply to the review names the review's author, a reply to a reply that reply's
            long atUid = param.get("type").getAsInt() == 2 ? param.get("atUid").getAsLong() : review.get("uid").getAsLong();
            JsonObject reply = server.insert("helpReplies", server.record("id", server.nextId(), "helpId", help.get("id"),
                    "reviewId", review.get("id"), "uid", uid, "atUid", atUid, "content", param.get("content"), "replyTime", now));
            counted(help, now);
            return server.record("id", reply.get("id"));
        });
        server.route("/help/reviewList_1_2", (request, param) -> {
            long uid = server.uid(request);
            JsonObject help = find(param.get("helpId"));
            List<JsonObject> experts = new ArrayList<>();
            List<JsonObject> others = new ArrayList<>();
            for (JsonObject review : server.findAll("helpReviews", "helpId", help.get("id"))) {
                (expert(review.get("uid").getAsLong()) ? experts : others).add(review);
            }
            long time = param.get("time").getAsLong();
            List<JsonObject> page = after(others, "reviewTime", time, param.get("pageSize").getAsInt());
            JsonArray hot = new JsonArray();
            if (time <= 0) {
                List<JsonObject> useful = new ArrayList<>(others);
                useful.removeIf(review -> server.findAll("helpUsefuls", "reviewId", review.get("id")).isEmpty());
                useful.sort(Comparator.comparingInt((JsonObject review) -> server.findAll("helpUsefuls", "reviewId", review.get("id")).size()).reversed());
                hot = reviews(AppServer.page(useful, 0, HOT_SHOWN), uid);
            }
            return server.record("expertReviews", time <= 0 ? reviews(after(experts, "reviewTime", 0, Integer.MAX_VALUE), uid) : new JsonArray(),
                    "hotReviews", hot, "reviewList", reviews(page, uid),
                    "time", page.isEmpty() ? time : page.get(page.size() - 1).get("reviewTime"), "count", others.size());
        });
        server.route("/help/reviewReplyList", (request, param) -> {
            long uid = server.uid(request);
            List<JsonObject> replies = server.findAll("helpReplies", "reviewId", review(param.get("reviewId")).get("id"));
            long time = param.get("time").getAsLong();
            List<JsonObject> page = after(replies, "replyTime", time, param.get("pageSize").getAsInt());
            return server.record("replyList", replies(page, uid), "time", page.isEmpty() ? time : page.get(page.size() - 1).get("replyTime"),
                    "count", replies.size());
        });
        server.route("/help/reviewInfo", (request, param) -> {
            long uid = server.uid(request);
            // a question or review since deleted comes back as none: the screen says so
            JsonObject help = server.find("helps", "id", param.get("helpId"));
            JsonObject review = server.find("helpReviews", "id", param.get("reviewId"));
            return server.record("help", help == null ? null : help(help, uid), "review", review == null ? null : review(review, uid));
        });
        server.route("/help/deleteReview", (request, param) -> {
            long uid = server.uid(request);
            JsonObject review = review(param.get("reviewId"));
            JsonObject help = find(review.get("helpId"));
            // its author, or the asker where it is not an expert's
            if (review.get("uid").getAsLong() != uid && (help.get("uid").getAsLong() != uid || expert(review.get("uid").getAsLong()))) {
                throw new Refusal(6403, "您没有权限删除该回复");
            }
            removeReview(review);
            counted(help, help.get("newReplyTime").getAsLong());
            return null;
        });
        server.route("/help/deleteReply", (request, param) -> {
            JsonObject reply = server.find("helpReplies", "id", param.get("replyId"));
            if (reply == null) {
                throw new Refusal(6406, "楼中楼不存在");
            } else if (reply.get("uid").getAsLong() != server.uid(request)) {
                throw new Refusal(6405, "您没有权限删除该回复");
            }
            server.remove("helpReplies", reply);
            JsonObject help = find(reply.get("helpId"));
            counted(help, help.get("newReplyTime").getAsLong());
            return null;
        });
        server.route("/help/usefulReview", (request, param) -> {
            long uid = server.uid(request);
            JsonObject review = review(param.get("reviewId"));
            if (useful(review, uid) == null) {
                server.insert("helpUsefuls", server.record("uid", uid, "reviewId", review.get("id")));
            }
            return null;
        });
        server.route("/help/cancelUsefulReview", (request, param) -> {
            server.remove("helpUsefuls", useful(review(param.get("reviewId")), server.uid(request)));
            return null;
        });
        server.route("/expert/expertList", (request, param) -> {
            server.uid(request);
            List<JsonObject> experts = new ArrayList<>();
            for (JsonObject expert : ToolsRoutes.sorted(server.findAll("experts", "type", param.get("type").getAsInt()), "uid")) {
                experts.add(expert(expert));
            }
            return server.record("expertList", AppServer.page(experts, param.get("pageNum").getAsInt(), param.get("pageSize").getAsInt()),
                    "count", experts.size());
        });
        server.route("/expert/expertDetail", (request, param) -> {
            long viewer = server.uid(request);
            JsonObject expert = server.find("experts", "uid", param.get("uid"));
            if (expert == null) {
                throw new Refusal(6300, "该用户不存在");
            }
            // the questions the expert answered (a review or a reply), the latest answer first
            List<JsonObject> answered = new ArrayList<>();
            for (JsonObject help : server.table("helps")) {
                long last = 0;
                for (JsonObject review : server.findAll("helpReviews", "helpId", help.get("id"))) {
                    last = review.get("uid").equals(expert.get("uid")) ? Math.max(last, review.get("reviewTime").getAsLong()) : last;
                }
                for (JsonObject reply : server.findAll("helpReplies", "helpId", help.get("id"))) {
                    last = reply.get("uid").equals(expert.get("uid")) ? Math.max(last, reply.get("replyTime").getAsLong()) : last;
                }
                if (last > 0) {
                    answered.add(server.record("help", help, "time", last));
                }
            }
            JsonArray helps = new JsonArray();
            for (JsonObject item : AppServer.before(answered, "time", 0, Integer.MAX_VALUE)) {
                helps.add(help(item.getAsJsonObject("help"), viewer));
            }
            JsonObject bean = expert(expert);
            bean.add("helps", helps);
            return bean;
        });
    }

    /** A page of the questions this list holds, in the category asked (all for 0), the latest by this time field first. */
    private JsonObject list(long uid, JsonObject param, String timeField, Predicate<JsonObject> held) {
        int type = param.has("type") ? param.get("type").getAsInt() : 0;
        List<JsonObject> helps = new ArrayList<>();
        for (JsonObject help : server.table("helps")) {
            if ((type == 0 || help.get("type").getAsInt() == type) && held.test(help)) {
                helps.add(help);
            }
        }
        List<JsonObject> page = AppServer.before(helps, timeField, param.get("time").getAsLong(), param.get("pageSize").getAsInt());
        return server.record("helps", helps(page, uid), "time", page.isEmpty() ? 0 : page.get(page.size() - 1).get(timeField), "count", helps.size());
    }

    /** The questions of the category asked (all for 0) whose title or text holds the keyword. */
    private List<JsonObject> found(JsonObject param) {
        int type = param.get("type").getAsInt();
        String keyword = param.has("keyword") ? param.get("keyword").getAsString() : "";
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject help : server.table("helps")) {
            if ((type == 0 || help.get("type").getAsInt() == type) && !keyword.isEmpty()
                    && (help.get("title").getAsString().contains(keyword) || help.get("content").getAsString().contains(keyword))) {
                found.add(help);
            }
        }
        return found;
    }

    /** The question a request names, or the app's refusal. */
    private JsonObject find(JsonElement helpId) throws Refusal {
        JsonObject help = server.find("helps", "id", helpId);
        if (help == null) {
            throw new Refusal(6400, "帖子不存在");
        }
        return help;
    }

    private JsonObject review(JsonElement reviewId) throws Refusal {
        JsonObject review = server.find("helpReviews", "id", reviewId);
        if (review == null) {
            throw new Refusal(6401, "楼层不存在");
        }
        return review;
    }

    private JsonObject useful(JsonObject review, long uid) {
        for (JsonObject useful : server.findAll("helpUsefuls", "reviewId", review.get("id"))) {
            if (useful.get("uid").getAsLong() == uid) {
                return useful;
            }
        }
        return null;
    }

    /** Whether the asker marked one of the question's reviews useful. */
    private boolean accepted(JsonObject help) {
        for (JsonObject review : server.findAll("helpReviews", "helpId", help.get("id"))) {
            if (useful(review, help.get("uid").getAsLong()) != null) {
                return true;
            }
        }
        return false;
    }

    private boolean expert(long uid) {
        return server.find("experts", "uid", uid) != null;
    }

    private void removeReview(JsonObject review) {
        server.remove("helpReviews", review);
        server.table("helpReplies").removeIf(reply -> reply.get("reviewId").equals(review.get("id")));
        server.table("helpUsefuls").removeIf(useful -> useful.get("reviewId").equals(review.get("id")));
    }

    /** The question's count of reviews and replies, and the time of its latest, kept in its record. */
    private void counted(JsonObject help, long newReplyTime) {
        help.addProperty("reviewCount", server.findAll("helpReviews", "helpId", help.get("id")).size()
                + server.findAll("helpReplies", "helpId", help.get("id")).size());
        help.addProperty("newReplyTime", newReplyTime);
    }

    private JsonArray helps(List<JsonObject> records, long viewer) {
        JsonArray helps = new JsonArray();
        for (JsonObject record : records) {
            helps.add(help(record, viewer));
        }
        return helps;
    }

    /** A question as the app's ExpertHelpBean, as this reader sees it: its asker with the pet concerned. */
    private JsonObject help(JsonObject record, long viewer) {
        JsonObject help = record.deepCopy();
        JsonObject user = UserRoutes.seen(server, viewer, record.get("uid").getAsLong());
        JsonArray pets = new JsonArray();
        JsonObject pet = server.find("pets", "id", record.get("petId"));
        if (pet != null && pet.get("uid").equals(record.get("uid"))) {
            pets.add(pet);
        }
        user.add("pets", pets);
        help.add("user", user);
        boolean collected = false;
        for (JsonObject collect : server.findAll("collects", "uid", viewer)) {
            collected |= collect.get("type").getAsInt() == 1 && collect.get("targetId").equals(record.get("id"));
        }
        help.addProperty("isCollect", collected ? 1 : 2);
        help.addProperty("isNew", System.currentTimeMillis() - record.get("createTime").getAsLong() < DAY ? 1 : 0);
        help.addProperty("isEssence", accepted(record) ? 1 : 0);
        return help;
    }

    private JsonArray reviews(List<JsonObject> records, long viewer) {
        JsonArray reviews = new JsonArray();
        for (JsonObject record : records) {
            reviews.add(review(record, viewer));
        }
        return reviews;
    }

    /** A review as the app's ExpertHelpReviewBean, as this reader sees it, with its first replies. */
    private JsonObject review(JsonObject record, long viewer) {
        List<JsonObject> replies = server.findAll("helpReplies", "reviewId", record.get("id"));
        return server.record("id", record.get("id"), "type", 1, "user", UserRoutes.seen(server, viewer, record.get("uid").getAsLong()), "content", record.get("content"),
                "reviewTime", record.get("reviewTime"), "cell", record.get("cell"), "isExpert", expert(record.get("uid").getAsLong()) ? 1 : 0,
                "isUseful", useful(record, viewer) != null ? 1 : 0, "usefulCount", server.findAll("helpUsefuls", "reviewId", record.get("id")).size(),
                "replyCount", replies.size(), "replyList", replies(after(replies, "replyTime", 0, REPLIES_SHOWN), viewer));
    }

    /** Replies as the app's ExpertHelpReviewReplyBean, as this reader sees them. */
    private JsonArray replies(List<JsonObject> records, long viewer) {
        JsonArray replies = new JsonArray();
        for (JsonObject record : records) {
            replies.add(server.record("id", record.get("id"), "user", UserRoutes.seen(server, viewer, record.get("uid").getAsLong()),
                    "atUser", UserRoutes.seen(server, viewer, record.get("atUid").getAsLong()), "content", record.get("content"), "replyTime", record.get("replyTime")));
        }
        return replies;
    }

    /** An expert as the app's ExpertBean: the name, icon and gender of their user. */
    private JsonObject expert(JsonObject expert) {
        JsonObject user = server.user(expert.get("uid").getAsLong());
        return server.record("uid", expert.get("uid"), "name", user.get("nickName"), "icon", user.get("icon"), "title", expert.get("title"),
                "gender", user.get("gender"));
    }

    /** The records whose time field is after this time (all when it is 0 or less), oldest first, at most size of them. */
    private static List<JsonObject> after(List<JsonObject> records, String timeField, long time, int size) {
        List<JsonObject> found = new ArrayList<>(records);
        found.removeIf(record -> record.get(timeField).getAsLong() <= time);
        found.sort(Comparator.comparingLong(record -> record.get(timeField).getAsLong()));
        return AppServer.page(found, 0, size);
    }

    /** The native library's bbb, with which the app hashes a password (UserController.getPassword). */
    private static byte[] passwordSalt() {
        try {
            return AppServer.key("bbb");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

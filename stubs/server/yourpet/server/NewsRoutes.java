// Stand-in for the news host (the login answer's "news" url): the routes of NewsHttpProtocol; a favourite is kept by UserRoutes.
package yourpet.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import yourpet.server.AppServer.Refusal;

/**
 * Categories, lists, search, details and reviews of the news. The categories (newsCates) and the news
 * (news: each in the categories of its categoryIds, a banner where it has one; the study articles in
 * none) come from data/news.json, their pictures from data/news/ (served at /news/pic/NAME);
 * reviews (newsReviews) and their likes (newsReviewLikes) are what users send. A user's favourites
 * are the collects table: type 4 a news item, 6 a study article.
 */
class NewsRoutes {
    private final AppServer server;

    NewsRoutes(AppServer server) {
        this.server = server;
        server.route("/news/cates", (request, param) -> {
            server.uid(request);
            JsonArray all = new JsonArray();
            JsonArray defaults = new JsonArray();
            for (JsonObject cate : server.table("newsCates")) {
                JsonObject bean = server.record("categoryId", cate.get("categoryId"), "categoryName", cate.get("categoryName"));
                all.add(bean);
                if (cate.get("isDefault").getAsBoolean()) {
                    defaults.add(bean);
                }
            }
            return server.record("cateList", all, "defaultList", defaults);
        });
        server.route("/news/cateNews", (request, param) -> {
            server.uid(request);
            List<JsonObject> found = new ArrayList<>();
            JsonArray banners = new JsonArray();
            for (JsonObject news : server.table("news")) {
                if (news.getAsJsonArray("categoryIds").contains(param.get("categoryId"))) {
                    found.add(news);
                    if (news.has("banner")) {
                        banners.add(server.record("newsId", news.get("newsId"), "title", news.get("title"),
                                "icon", news.get("banner"), "showType", news.get("showType")));
                    }
                }
            }
            List<JsonObject> page = AppServer.before(found, "createTime", param.get("time").getAsLong(), param.get("pageSize").getAsInt());
            return list(page, found.size(), banners, page.isEmpty() ? param.get("time") : page.get(page.size() - 1).get("createTime"));
        });
        server.route("/news/search", (request, param) -> {
            server.uid(request);
            String keyword = param.get("keyword").getAsString();
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject news : server.table("news")) {
                if (news.get("title").getAsString().contains(keyword) || news.get("summary").getAsString().contains(keyword)) {
                    found.add(news);
                }
            }
            return paged(found, param);
        });
        server.route("/news/recommend", (request, param) -> {
            server.uid(request);
            JsonArray categories = news(param.get("newsId")).getAsJsonArray("categoryIds");
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject news : server.table("news")) {
                boolean related = false;
                for (JsonElement category : categories) {
                    related |= news.getAsJsonArray("categoryIds").contains(category);
                }
                if (related && !news.get("newsId").equals(param.get("newsId"))) {
                    found.add(news);
                }
            }
            return paged(found, param);
        });
        server.route("/news/imageTextInfo", (request, param) -> {
            long uid = server.uid(request);
            JsonObject news = news(param.get("newsId"));
            return server.record("title", news.get("title"), "author", news.get("author"), "source", news.get("source"),
                    "icon", news.get("icon"), "publishTime", news.get("createTime"), "reviewNum", reviewNum(news),
                    "body", news.get("body"), "images", news.get("bodyImages"), "summary", news.get("summary"),
                    "isCollect", collected(uid, param.get("type").getAsInt() == 6 ? 6 : 4, news) ? 1 : 2, "htmlUrl", news.get("htmlUrl"));
        });
        server.route("/news/picsInfo", (request, param) -> {
            long uid = server.uid(request);
            JsonObject news = news(param.get("newsId"));
            JsonObject info = item(news);
            info.add("image", news.get("image"));
            info.add("pictureNews", news.get("pictureNews"));
            info.addProperty("isCollect", collected(uid, 4, news) ? 1 : 2);
            return info;
        });
        server.route("/news/videoInfo", (request, param) -> {
            long uid = server.uid(request);
            JsonObject news = news(param.get("newsId"));
            JsonObject info = item(news);
            info.add("icon", news.get("image"));
            info.addProperty("isCollected", collected(uid, 4, news) ? 1 : 2);
            return info;
        });
        server.route("/news/videoPlay", (request, param) -> {
            server.uid(request);
            JsonObject video = news(param.get("newsId")).getAsJsonObject("video");
            if (video == null) {
                throw new Refusal(300, "该资讯没有视频");
            }
            video.addProperty("videoPlayTimes", video.get("videoPlayTimes").getAsInt() + 1);
            return server.record("count", video.get("videoPlayTimes"));
        });
        server.route("/news/review", (request, param) -> {
            long uid = server.uid(request);
            JsonObject news = news(param.get("newsId"));
            long toReviewId = param.get("toReviewId").getAsLong();
            if (toReviewId != 0 && review(toReviewId) == null) {
                throw new Refusal(300, "该评论已被删除");
            }
            JsonObject review = server.insert("newsReviews", server.record("reviewId", server.nextId(), "newsId", news.get("newsId"),
                    "uid", uid, "content", param.get("content"), "floor", reviewNum(news) + 1, "reviewTime", System.currentTimeMillis(),
                    "toReviewId", toReviewId, "atUid", param.get("atUid")));
            return server.record("reviewId", review.get("reviewId"), "toReviewId", toReviewId, "floor", review.get("floor"));
        });
        server.route("/news/newestReviewList", (request, param) -> {
            long uid = server.uid(request);
            List<JsonObject> reviews = server.findAll("newsReviews", "newsId", news(param.get("newsId")).get("newsId"));
            List<JsonObject> page = AppServer.before(reviews, "reviewTime", param.get("time").getAsLong(), param.get("pageSize").getAsInt());
            return reviews(uid, page, reviews.size(), page.isEmpty() ? param.get("time") : page.get(page.size() - 1).get("reviewTime"));
        });
        server.route("/news/hotReviewList", (request, param) -> {
            long uid = server.uid(request);
            List<JsonObject> reviews = server.findAll("newsReviews", "newsId", news(param.get("newsId")).get("newsId"));
            reviews.sort(Comparator.comparingInt((JsonObject review) -> server.findAll("newsReviewLikes", "reviewId", review.get("reviewId")).size())
                    .thenComparingLong(review -> review.get("reviewTime").getAsLong()).reversed());
            return reviews(uid, AppServer.page(reviews, param.get("pageNum").getAsInt() - 1, param.get("pageSize").getAsInt()), reviews.size(), 0);
        });
        server.route("/news/likeReview", (request, param) -> {
            long uid = server.uid(request);
            JsonObject review = existingReview(param.get("reviewId").getAsLong());
            if (like(uid, review) == null) {
                server.insert("newsReviewLikes", server.record("reviewId", review.get("reviewId"), "uid", uid));
            }
            return null;
        });
        server.route("/news/unlikeReview", (request, param) -> {
            long uid = server.uid(request);
            server.remove("newsReviewLikes", like(uid, existingReview(param.get("reviewId").getAsLong())));
            return null;
        });
        server.page("/news/pic/", exchange -> {
            File file = new File(System.getProperty("server.data", "stubs/server/data"), "news/" + new File(exchange.getRequestURI().getPath()).getName());
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        });
    }

    private JsonObject news(JsonElement newsId) throws Refusal {
        JsonObject news = server.find("news", "newsId", newsId);
        if (news == null) {
            throw new Refusal(300, "该资讯不存在");
        }
        return news;
    }

    private int reviewNum(JsonObject news) {
        return server.findAll("newsReviews", "newsId", news.get("newsId")).size();
    }

    /** A news item as the lists show it (the app's NewsBean). */
    private JsonObject item(JsonObject news) {
        return server.record("newsId", news.get("newsId"), "showType", news.get("showType"), "title", news.get("title"),
                "summary", news.get("summary"), "images", news.get("images"), "reviewNum", reviewNum(news),
                "createTime", news.get("createTime"), "video", news.get("video"), "htmlUrl", news.get("htmlUrl"));
    }

    private JsonObject list(List<JsonObject> page, int count, JsonArray banners, Object time) {
        JsonArray items = new JsonArray();
        for (JsonObject news : page) {
            items.add(item(news));
        }
        return server.record("newsList", items, "banners", banners, "count", count, "time", time);
    }

    /** Newest first, page pageNum (counted from 1) of pageSize. */
    private JsonObject paged(List<JsonObject> found, JsonObject param) {
        found.sort(Comparator.comparingLong((JsonObject news) -> news.get("createTime").getAsLong()).reversed());
        return list(AppServer.page(found, param.get("pageNum").getAsInt() - 1, param.get("pageSize").getAsInt()), found.size(), null, 0);
    }

    private JsonObject review(long reviewId) {
        return server.find("newsReviews", "reviewId", reviewId);
    }

    private JsonObject existingReview(long reviewId) throws Refusal {
        JsonObject review = review(reviewId);
        if (review == null) {
            throw new Refusal(300, "该评论已被删除");
        }
        return review;
    }

    private JsonObject like(long uid, JsonObject review) {
        for (JsonObject like : server.findAll("newsReviewLikes", "reviewId", review.get("reviewId"))) {
            if (like.get("uid").getAsLong() == uid) {
                return like;
            }
        }
        return null;
    }

    /** The reviews as the app's NewsReviewBean, liked or not by this user. */
    private JsonObject reviews(long uid, List<JsonObject> page, int count, Object time) {
        JsonArray reviews = new JsonArray();
        for (JsonObject review : page) {
            reviews.add(server.record("reviewId", review.get("reviewId"), "content", review.get("content"), "floor", review.get("floor"),
                    "reviewTime", review.get("reviewTime"), "likeNum", server.findAll("newsReviewLikes", "reviewId", review.get("reviewId")).size(),
                    "isLiked", like(uid, review) != null ? 1 : 2, "user", server.user(review.get("uid").getAsLong()),
                    "atUser", server.user(review.get("atUid").getAsLong()), "toReviewId", review.get("toReviewId")));
        }
        return server.record("reviews", reviews, "count", count, "time", time);
    }

    private JsonObject collect(long uid, int type, JsonElement targetId) {
        for (JsonObject collect : server.findAll("collects", "uid", uid)) {
            if (collect.get("type").getAsInt() == type && collect.get("targetId").equals(targetId)) {
                return collect;
            }
        }
        return null;
    }

    private boolean collected(long uid, int type, JsonObject news) {
        return collect(uid, type, news.get("newsId")) != null;
    }
}

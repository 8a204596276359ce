// Stand-in for the app's home page (its cards and the weather: CardHttpProtocol, HomeHttpProtocol) and the search for pets and users near a place (FindHttpProtocol).
package yourpet.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import callara.client.android.library.http.bean.CardListBean;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import yourpet.server.AppServer.Refusal;

/**
 * The card types (homeCards {id, image, summary, on}) and the weather of each city (weather
 * {cityName, lat, lng, temperature, walkIndex}) come from data/home.json. A user's cards are kept
 * in homeCards' ids in their order (userCards {uid, cardsIds}), from the types that are on until
 * the user changes them. The home page gives each of them with what it shows now for this user
 * (the operator's content, the shares, parties and news the server holds, the user's pets and
 * their care notices); a card with nothing to show is left out. Places are in millionths of a
 * degree, as the app sends them (the near users' search sends degrees).
 */
class HomeRoutes {
    /** The items a card shows. */
    private static final int CARD_ITEMS = 3;
    private final AppServer server;
    private final ShareRoutes shares;

    HomeRoutes(AppServer server, ShareRoutes shares) {
        this.server = server;
        this.shares = shares;
        server.route("/home/homePage", (request, param) -> {
            long uid = server.uid(request);
            JsonArray cards = new JsonArray();
            for (JsonElement id : cards(uid)) {
                JsonArray data = data(uid, id.getAsInt(), param);
                if (data.size() > 0) {
                    cards.add(server.record("id", id, "data", data));
                }
            }
            return server.record("cover", server.user(uid).get("indexCover"), "cards", cards);
        });
        server.route("/home/weather", (request, param) -> {
            server.uid(request);
            long lat = param.get("lat").getAsLong();
            long lng = param.get("lng").getAsLong();
            List<JsonObject> cities = new ArrayList<>(server.table("weather"));
            cities.sort(Comparator.comparingInt(city -> ShopRoutes.distance(lat, lng, city.get("lat").getAsLong(), city.get("lng").getAsLong())));
            // no place known (0, 0): no weather
            return lat == 0 && lng == 0 || cities.isEmpty() ? new JsonObject() : server.record("weather", server.record("cityName",
                    cities.get(0).get("cityName"), "temperature", cities.get(0).get("temperature"), "walkIndex", cities.get(0).get("walkIndex")));
        });
        server.route("/cards/list", (request, param) -> {
            JsonArray used = cards(server.uid(request));
            JsonArray notUsed = new JsonArray();
            for (JsonObject card : ToolsRoutes.sorted(server.table("homeCards"), "id")) {
                if (!used.contains(card.get("id"))) {
                    notUsed.add(card.get("id"));
                }
            }
            return server.record("usedList", used, "notUsedList", notUsed);
        });
        server.route("/cards/usedList", (request, param) -> server.record("usedList", cards(server.uid(request))));
        server.route("/cards/info", (request, param) -> {
            long uid = server.uid(request);
            JsonObject card = card(param.get("cardsId"));
            JsonArray data = new JsonArray();
            if (card.get("id").getAsInt() == 5) {
                for (JsonObject pet : server.findAll("pets", "uid", uid)) {
                    data.add(server.record("pet", pet));
                }
            } else if (card.get("id").getAsInt() == 6) {
                data = notices(uid);
            }
            return server.record("cardsInfo", server.record("id", card.get("id"), "image", card.get("image"), "summary", card.get("summary"), "data", data));
        });
        server.route("/cards/add", (request, param) -> {
            JsonArray used = cards(server.uid(request));
            JsonElement id = card(param.get("cardsId")).get("id");
            if (!used.contains(id)) {
                used.add(id);
            }
            return null;
        });
        server.route("/cards/del", (request, param) -> {
            cards(server.uid(request)).remove(card(param.get("cardsId")).get("id"));
            return null;
        });
        server.route("/cards/seq", (request, param) -> {
            JsonArray used = cards(server.uid(request));
            JsonArray order = new JsonArray();
            for (JsonElement id : param.has("cardsIds") ? param.getAsJsonArray("cardsIds") : new JsonArray()) {
                if (used.contains(id) && !order.contains(id)) {
                    order.add(id);
                }
            }
            // cards the order leaves out stay, after it
            for (JsonElement id : used) {
                if (!order.contains(id)) {
                    order.add(id);
                }
            }
            server.find("userCards", "uid", server.uid(request)).add("cardsIds", order);
            return null;
        });
        server.route("/help/replace", (request, param) -> {
            server.uid(request);
            // the card shows the newest (page 0): the first replacement asks for page 1 by number, the next ones for those before the last one's time
            long time = param.get("time").getAsLong();
            List<JsonObject> helps = AppServer.before(server.table("helps"), "time", time, Integer.MAX_VALUE);
            List<JsonObject> page = AppServer.page(helps, time > 0 ? 0 : param.get("pageNum").getAsInt(), param.get("pageSize").getAsInt());
            return server.record("helps", page, "time", ShareRoutes.last(page), "count", server.table("helps").size());
        });
        server.route("/search/nearPets_2_0", (request, param) -> {
            long uid = server.uid(request);
            long lat = param.get("lat").getAsLong();
            long lng = param.get("lng").getAsLong();
            List<JsonObject> near = new ArrayList<>();
            for (JsonObject pet : server.table("pets")) {
                JsonObject owner = server.user(pet.get("uid").getAsLong());
                JsonObject breed = pet.has("breed") ? pet.getAsJsonObject("breed") : new JsonObject();
                List<JsonObject> album = AppServer.before(shares.visible(uid, share -> share.has("petId") && share.get("petId").equals(pet.get("id"))), "time", 0, 1);
                if (pet.get("uid").getAsLong() != uid && placed(owner) && !album.isEmpty() && ShareRoutes.matches(pet, "gender", param.get("gender"))
                        && ShareRoutes.matches(breed, "id", param.get("breedId")) && ShareRoutes.matches(breed, "raceId", param.get("raceId"))) {
                    near.add(server.record("pet", pet, "share", shares.share(album.get(0), uid), "distance", distance(owner, lat, lng)));
                }
            }
            near.sort(Comparator.comparingInt(item -> item.get("distance").getAsInt()));
            return server.record("nearPets", AppServer.page(near, param.get("pageNum").getAsInt() - 1, param.get("pageSize").getAsInt()),
                    "count", near.size());
        });
        server.route("/search/nearUsers", (request, param) -> {
            long uid = server.uid(request);
            long lat = Math.round(param.get("lat").getAsDouble() * 1e6);
            long lng = Math.round(param.get("lng").getAsDouble() * 1e6);
            List<JsonObject> near = new ArrayList<>();
            for (JsonObject user : server.table("users")) {
                if (user.get("uid").getAsLong() != uid && placed(user)) {
                    JsonObject item = shares.user(user.get("uid").getAsLong(), uid);
                    item.add("pets", server.mGson.toJsonTree(server.findAll("pets", "uid", user.get("uid"))));
                    item.addProperty("distance", distance(user, lat, lng));
                    near.add(item);
                }
            }
            near.sort(Comparator.comparingInt(item -> item.get("distance").getAsInt()));
            return server.record("nearUsers", AppServer.page(near, param.get("pageNum").getAsInt() - 1, param.get("pageSize").getAsInt()),
                    "count", near.size());
        });
    }

    /** The card type a request names by cardsId, or a refusal. */
    private JsonObject card(JsonElement id) throws Refusal {
        JsonObject card = server.find("homeCards", "id", id.getAsInt());
        if (card == null) {
            throw new Refusal(300, "该卡片不存在");
        }
        return card;
    }

    /** The user's card ids in their order (the record kept, so that a change to it stays). */
    private JsonArray cards(long uid) {
        JsonObject cards = server.find("userCards", "uid", uid);
        if (cards == null) {
            JsonArray on = new JsonArray();
            for (JsonObject card : ToolsRoutes.sorted(server.table("homeCards"), "id")) {
                if (card.get("on").getAsBoolean()) {
                    on.add(card.get("id"));
                }
            }
            cards = server.insert("userCards", server.record("uid", uid, "cardsIds", on));
        }
        return cards.getAsJsonArray("cardsIds");
    }

    /** What a card shows this user now (the app's typed card beans' data). */
    private JsonArray data(long uid, int card, JsonObject param) {
        List<JsonObject> items = new ArrayList<>();
        switch (card) {
            case CardListBean.CARD_ID_HELP:
                items = AppServer.before(server.table("helps"), "time", 0, CARD_ITEMS);
                break;
            case CardListBean.CARD_ID_PARTY:
                for (JsonObject party : AppServer.before(server.table("parties"), "createTime", 0, CARD_ITEMS)) {
                    JsonObject item = party.deepCopy();
                    item.addProperty("isSubscribe", shares.subscribed(party.get("id").getAsLong(), uid) ? 1 : 2);
                    items.add(item);
                }
                break;
            case CardListBean.CARD_ID_NEWS:
                List<JsonObject> news = new ArrayList<>();
                for (JsonObject item : server.table("news")) {
                    if (item.has("categoryIds") && item.getAsJsonArray("categoryIds").size() > 0) {
                        news.add(item);
                    }
                }
                news = AppServer.before(news, "createTime", 0, CARD_ITEMS + 1);
                if (!news.isEmpty()) {
                    items.add(server.record("image", news.get(0).get("image"), "newsList", news));
                }
                break;
            case CardListBean.CARD_ID_SHARE:
                return shares.shares(AppServer.page(shares.hot(uid), 0, CARD_ITEMS * 2), uid);
            case CardListBean.CARD_ID_HARDWARE:
                for (JsonObject pet : server.findAll("pets", "uid", uid)) {
                    items.add(server.record("pet", pet));
                }
                break;
            case CardListBean.CARD_ID_PET_NOTICE:
                return notices(uid);
            case CardListBean.CARD_ID_TOOLS:
                items = AppServer.page(ToolsRoutes.sorted(server.table("knowledge"), "id"), 0, CARD_ITEMS + 1);
                break;
            case CardListBean.CARD_ID_STUDY:
                for (JsonObject item : server.table("news")) {
                    if (!item.has("categoryIds") || item.getAsJsonArray("categoryIds").size() == 0) {
                        items.add(item);
                    }
                }
                items = AppServer.before(items, "createTime", 0, CARD_ITEMS);
                break;
            case CardListBean.CARD_ID_SHOP:
                long lat = param.get("lat").getAsLong();
                long lng = param.get("lng").getAsLong();
                for (JsonObject shop : server.table("businesses")) {
                    JsonObject item = shop.deepCopy();
                    item.addProperty("distance", lat == 0 && lng == 0 ? 0 : ShopRoutes.distance(lat, lng, shop.get("lat").getAsLong(), shop.get("lng").getAsLong()));
                    items.add(item);
                }
                items.sort(Comparator.comparingInt(item -> item.get("distance").getAsInt()));
                items = AppServer.page(items, 0, CARD_ITEMS);
                break;
            case CardListBean.CARD_ID_GAME:
                items = AppServer.page(ToolsRoutes.sorted(server.table("games"), "id"), 0, CARD_ITEMS);
                break;
            case CardListBean.CARD_ID_STORE:
                for (JsonObject goods : AppServer.page(ToolsRoutes.sorted(server.table("coinGoods"), "id"), 0, CARD_ITEMS)) {
                    items.add(server.record("goodsId", goods.get("id"), "name", goods.get("name"), "icon", goods.get("icon"), "coinCount", goods.get("coinCount")));
                }
                break;
            default:
                break;
        }
        return server.mGson.toJsonTree(items).getAsJsonArray();
    }

    /** The open care notices of the user's pets, the next one first. */
    private JsonArray notices(long uid) {
        List<JsonObject> notices = new ArrayList<>();
        for (JsonObject pet : server.findAll("pets", "uid", uid)) {
            for (JsonObject notice : server.findAll("petNotices", "petId", pet.get("id"))) {
                if (notice.get("isOpen").getAsBoolean()) {
                    notices.add(notice);
                }
            }
        }
        notices.sort(Comparator.comparingLong(notice -> notice.get("nextTime").getAsLong()));
        return server.mGson.toJsonTree(notices).getAsJsonArray();
    }

    /** Whether the user's phone told the server where it is (/user/updateLocation). */
    private static boolean placed(JsonObject user) {
        return user != null && user.has("lat") && user.has("lng") && (user.get("lat").getAsLong() != 0 || user.get("lng").getAsLong() != 0);
    }

    private static int distance(JsonObject user, long lat, long lng) {
        return ShopRoutes.distance(lat, lng, user.get("lat").getAsLong(), user.get("lng").getAsLong());
    }
}

// Stand-in for the app's city services (CityServiceHttpProtocol): shops by city, category and keyword, nearest first.
package yourpet.server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import yourpet.server.AppServer.Refusal;

/**
 * Categories and shops come from data/shops.json (cityCategories, businesses with lat and lng in
 * millionths of a degree). A city of 0 means any city; a place of 0, 0 means the phone's place is
 * not known, and then shops come in the order of their ids with no distance.
 */
class ShopRoutes {
    private final AppServer server;

    ShopRoutes(AppServer server) {
        this.server = server;
        server.route("/cityserver/business/categoryList", (request, param) -> {
            server.uid(request);
            List<JsonObject> shops = shops(param, 0, null);
            List<JsonObject> categories = new ArrayList<>();
            for (JsonObject category : ToolsRoutes.sorted(server.table("cityCategories"), "id")) {
                for (JsonObject shop : shops) {
                    if (shop.get("categoryId").equals(category.get("id"))) {
                        categories.add(category);
                        break;
                    }
                }
            }
            return server.record("categoryList", categories);
        });
        server.route("/cityserver/business/list", (request, param) -> {
            server.uid(request);
            return page(shops(param, param.get("categoryId").getAsLong(), null), param.get("pageNum").getAsInt(), param.get("pageSize").getAsInt());
        });
        server.route("/cityserver/business/maps", (request, param) -> {
            server.uid(request);
            return page(shops(param, param.get("categoryId").getAsLong(), null), 1, param.get("pageSize").getAsInt());
        });
        server.route("/cityserver/business/search", (request, param) -> {
            server.uid(request);
            String keyword = param.has("keyword") ? param.get("keyword").getAsString().trim() : "";
            if (keyword.isEmpty()) {
                throw new Refusal(300, "请输入关键字");
            }
            return page(shops(param, 0, keyword), param.get("pageNum").getAsInt(), param.get("pageSize").getAsInt());
        });
        server.route("/cityserver/business/info", (request, param) -> {
            long uid = server.uid(request);
            JsonObject shop = server.find("businesses", "id", param.get("businessId").getAsLong());
            if (shop == null) {
                throw new Refusal(300, "商家不存在");
            }
            JsonObject info = shop.deepCopy();
            boolean collected = false;
            for (JsonObject collect : server.findAll("collects", "uid", uid)) {
                collected |= collect.get("type").getAsInt() == 5 && collect.get("targetId").equals(shop.get("id"));
            }
            info.addProperty("isCollect", collected ? 1 : 0);
            return server.record("businessInfo", info);
        });
    }

    /** The shops of the request's city (any when 0), of a category (any when 0) or with the keyword in their name, kind or address; nearest first. */
    private List<JsonObject> shops(JsonObject param, long categoryId, String keyword) {
        int cityId = param.get("cityId").getAsInt();
        long lat = param.get("lat").getAsLong();
        long lng = param.get("lng").getAsLong();
        List<JsonObject> shops = new ArrayList<>();
        for (JsonObject shop : ToolsRoutes.sorted(server.table("businesses"), "id")) {
            if ((cityId == 0 || shop.get("cityId").getAsInt() == cityId)
                    && (categoryId == 0 || shop.get("categoryId").getAsLong() == categoryId)
                    && (keyword == null || (shop.get("name").getAsString() + shop.get("categoryDesc").getAsString()
                    + shop.get("address").getAsString()).contains(keyword))) {
                JsonObject item = shop.deepCopy();
                item.addProperty("distance", lat == 0 && lng == 0 ? 0 : distance(lat, lng, shop.get("lat").getAsLong(), shop.get("lng").getAsLong()));
                shops.add(item);
            }
        }
        shops.sort(Comparator.comparingInt(shop -> shop.get("distance").getAsInt()));
        return shops;
    }

    /** Page pageNum (from 1) of the shops, with their count. */
    private JsonObject page(List<JsonObject> shops, int pageNum, int pageSize) {
        return server.record("businessList", AppServer.page(shops, pageNum - 1, pageSize), "count", shops.size());
    }

    /** Metres between two places given in millionths of a degree (haversine). */
    static int distance(long lat1, long lng1, long lat2, long lng2) {
        double p1 = Math.toRadians(lat1 / 1e6);
        double p2 = Math.toRadians(lat2 / 1e6);
        double dp = p2 - p1;
        double dl = Math.toRadians((lng2 - lng1) / 1e6);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return (int) Math.round(6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
    }
}

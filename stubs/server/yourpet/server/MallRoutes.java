// Stand-in for the app's coin mall and store (ShopHttpProtocol's /score routes, daySign, /user/getUserWealth, MallHttpProtocol, /swiftpass/prepayment) and the store's web pages.
package yourpet.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import yourpet.server.AppServer.Refusal;

/**
 * A user's coins are kept in coins {uid, coinCount, inviteCode}, each change in coinHistory {uid,
 * taskType, taskName, icon, coinCount, date}; coin tasks, coin goods, the store's categories,
 * goods and index come from data/mall.json. Exchanges are kept in exchanges, the store's orders in
 * mallOrders {outTradeId, uid, goodsId, count, fee, status}: an order stays unpaid until the
 * payment service reports it paid, which it never does here (no payment service).
 *
 * The store's pages (/store/ on the coin store's host, /mall/ on the shop's) answer only a URL
 * signed as the app signs it (WebViewActivity.calculateSignUrl): the sorted parameters with the
 * device id of the session, AES with the native key ccc, Base64, MD5.
 */
class MallRoutes {
    private static final int TASK_SIGN = 19;
    private static final int TASK_USE_INVITE_CODE = 4;
    private static final int TASK_INVITE = 5;
    private final AppServer server;

    MallRoutes(AppServer server) {
        this.server = server;
        server.route("/user/getUserWealth", (request, param) -> server.record("coinCount", coins(server, server.uid(request)).get("coinCount")));
        server.route("/score/userTaskList", (request, param) -> {
            long uid = server.uid(request);
            List<JsonObject> tasks = new ArrayList<>();
            for (JsonObject task : ToolsRoutes.sorted(server.table("scoreTasks"), "id")) {
                tasks.add(task(uid, task));
            }
            return server.record("tasks", tasks);
        });
        server.route("/score/taskInfo", (request, param) -> {
            JsonObject task = server.find("scoreTasks", "taskType", param.get("taskType").getAsInt());
            if (task == null) {
                throw new Refusal(300, "任务不存在");
            }
            return task(server.uid(request), task);
        });
        server.route("/score/daySign", (request, param) -> {
            long uid = server.uid(request);
            JsonObject task = task(uid, server.find("scoreTasks", "taskType", TASK_SIGN));
            if (task.get("todayFinish").getAsInt() == 1) {
                throw new Refusal(300, "今天已经签到过了");
            }
            earn(uid, task);
            return null;
        });
        server.route("/score/useInviteCode", (request, param) -> {
            long uid = server.uid(request);
            String code = param.has("inviteCode") ? param.get("inviteCode").getAsString() : "";
            JsonObject inviter = server.find("coins", "inviteCode", code);
            if (inviter == null || inviter.get("uid").getAsLong() == uid) {
                throw new Refusal(4111, "输入的邀请码错误");
            }
            JsonObject task = task(uid, server.find("scoreTasks", "taskType", TASK_USE_INVITE_CODE));
            if (task.get("finishCount").getAsInt() >= task.get("limit").getAsInt()) {
                throw new Refusal(4112, "您已经使用过邀请码了");
            }
            earn(uid, task);
            long inviterUid = inviter.get("uid").getAsLong();
            JsonObject invite = task(inviterUid, server.find("scoreTasks", "taskType", TASK_INVITE));
            if (invite.get("finishCount").getAsInt() < invite.get("limit").getAsInt()) {
                earn(inviterUid, invite);
            }
            return null;
        });
        server.route("/score/userCoinHistoryList", (request, param) -> {
            List<JsonObject> history = AppServer.before(server.findAll("coinHistory", "uid", server.uid(request)), "date",
                    param.get("time").getAsLong(), param.get("pageSize").getAsInt());
            return server.record("coinHistoryList", history, "count", history.size(),
                    "time", history.isEmpty() ? 0 : history.get(history.size() - 1).get("date"));
        });
        server.route("/score/submitOrder", (request, param) -> {
            long uid = server.uid(request);
            JsonObject goods = server.find("coinGoods", "id", param.get("goodsId").getAsLong());
            int count = param.get("count").getAsInt();
            if (goods == null) {
                throw new Refusal(6500, "商品不存在");
            } else if (count <= 0 || count > goods.get("repertoryCount").getAsInt()) {
                throw new Refusal(6501, "商品库存不足");
            }
            int exchanged = 0;
            for (JsonObject exchange : server.findAll("exchanges", "uid", uid)) {
                exchanged += exchange.get("goodsId").equals(goods.get("id")) ? exchange.get("goodsCount").getAsInt() : 0;
            }
            int limit = goods.get("accountExchangeLimit").getAsInt();
            if (limit > 0 && exchanged + count > limit) {
                throw new Refusal(exchanged > 0 ? 6506 : 6505, "您兑换的商品超限制");
            }
            JsonObject coins = coins(server, uid);
            int cost = goods.get("coinCount").getAsInt() * count;
            if (coins.get("coinCount").getAsInt() < cost) {
                throw new Refusal(6502, "您的宠币不足");
            }
            for (String field : new String[]{"receiveUserName", "tel", "address"}) {
                if (!param.has(field) || param.get(field).getAsString().trim().isEmpty()) {
                    throw new Refusal(300, "请完善收货地址");
                }
            }
            goods.addProperty("repertoryCount", goods.get("repertoryCount").getAsInt() - count);
            long orderId = server.nextId();
            long now = System.currentTimeMillis();
            server.insert("exchanges", server.record("orderId", orderId, "uid", uid, "goodsId", goods.get("id"),
                    "orderNo", String.format("E%tY%<tm%<td%d", now, orderId), "createTime", now, "coinCount", goods.get("coinCount"),
                    "goodsCount", count, "expressStatus", 0, "expressStatusName", "待发货", "receiveUserName", param.get("receiveUserName"),
                    "tel", param.get("tel"), "address", param.get("address"), "post", param.get("post"), "cityId", param.get("cityId")));
            change(server, uid, 0, "兑换" + goods.get("name").getAsString(), goods.get("icon").getAsString(), -cost);
            return server.record("orderId", orderId);
        });
        server.route("/score/exchangeHistoryList", (request, param) -> {
            List<JsonObject> exchanges = AppServer.before(server.findAll("exchanges", "uid", server.uid(request)), "createTime",
                    param.get("time").getAsLong(), param.get("pageSize").getAsInt());
            List<JsonObject> history = new ArrayList<>();
            for (JsonObject exchange : exchanges) {
                history.add(order(exchange));
            }
            return server.record("historyList", history, "count", history.size(),
                    "time", exchanges.isEmpty() ? 0 : exchanges.get(exchanges.size() - 1).get("createTime"));
        });
        server.route("/score/orderDetail", (request, param) -> order(exchange(server.uid(request), param.get("orderId"))));
        server.route("/score/orderShare", (request, param) -> {
            exchange(server.uid(request), param.get("orderId")).addProperty("shared", true);
            return null;
        });
        server.route("/shop/index", (request, param) -> {
            server.uid(request);
            List<JsonObject> scenes = new ArrayList<>();
            for (JsonObject scene : ToolsRoutes.sorted(server.table("mallScenes"), "id")) {
                scenes.add(server.record("modelId", scene.get("modelId"), "color", scene.get("color"), "scenes", scene.get("scenes")));
            }
            JsonObject urls = server.find("mallIndex", "name", "quickUrls").deepCopy();
            urls.remove("name");
            return server.record("ads", server.find("mallIndex", "name", "ads").get("ads"), "quickUrls", urls,
                    "sceneModels", AppServer.page(scenes, param.get("pageNum").getAsInt() - 1, param.get("pageSize").getAsInt()),
                    "count", scenes.size());
        });
        server.route("/swiftpass/prepayment", (request, param) -> {
            long uid = server.uid(request);
            JsonObject order = param.has("outTradeId") ? server.find("mallOrders", "outTradeId", param.get("outTradeId").getAsString()) : null;
            if (order == null || order.get("uid").getAsLong() != uid) {
                throw new Refusal(300, "订单不存在");
            } else if (!"unpaid".equals(order.get("status").getAsString())) {
                throw new Refusal(300, "订单已支付");
            }
            order.addProperty("tokenId", UUID.randomUUID().toString().replace("-", ""));
            return server.record("tokenId", order.get("tokenId"), "fee", order.get("fee"));
        });
        server.page("/store/", this::coinStore);
        server.page("/mall/", this::store);
    }

    /** The user's coins record, made with no coins and an invite code on first use. */
    static JsonObject coins(AppServer server, long uid) {
        JsonObject coins = server.find("coins", "uid", uid);
        if (coins == null) {
            coins = server.insert("coins", server.record("uid", uid, "coinCount", 0, "inviteCode", Long.toString(uid, 36).toUpperCase()));
        }
        return coins;
    }

    /** The task with the user's count of it (all and today's) from their coin history. */
    private JsonObject task(long uid, JsonObject task) {
        int finished = 0;
        int today = 0;
        for (JsonObject change : server.findAll("coinHistory", "uid", uid)) {
            if (change.get("taskType").equals(task.get("taskType"))) {
                finished++;
                Calendar then = Calendar.getInstance();
                then.setTimeInMillis(change.get("date").getAsLong());
                Calendar now = Calendar.getInstance();
                today |= then.get(Calendar.YEAR) == now.get(Calendar.YEAR) && then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR) ? 1 : 0;
            }
        }
        JsonObject answer = task.deepCopy();
        answer.addProperty("finishCount", finished);
        answer.addProperty("todayFinish", today);
        return answer;
    }

    /** The task's coins to the user, and a push that tells their app its coins changed. */
    private void earn(long uid, JsonObject task) {
        change(server, uid, task.get("taskType").getAsInt(), task.get("taskName").getAsString(), task.get("icon").getAsString(), task.get("coinCount").getAsInt());
        server.push(uid, 81016, server.record("message", task.get("taskName"), "score", task.get("coinCount")));
    }

    /** Adds coinCount (negative: spends) to the user's coins, with a line of their coin history. */
    static void change(AppServer server, long uid, int taskType, String name, String icon, int coinCount) {
        JsonObject coins = coins(server, uid);
        coins.addProperty("coinCount", coins.get("coinCount").getAsInt() + coinCount);
        server.insert("coinHistory", server.record("uid", uid, "taskType", taskType, "taskName", name, "icon", icon,
                "coinCount", coinCount, "date", System.currentTimeMillis()));
    }

    private JsonObject exchange(long uid, JsonElement orderId) throws Refusal {
        JsonObject exchange = server.find("exchanges", "orderId", orderId);
        if (exchange == null || exchange.get("uid").getAsLong() != uid) {
            throw new Refusal(300, "订单不存在");
        }
        return exchange;
    }

    /** An exchange as the app's OrderDetailBean and ExchangeHistoryBean: the goods and the order. */
    private JsonObject order(JsonObject exchange) {
        JsonObject goods = server.find("coinGoods", "id", exchange.get("goodsId"));
        JsonObject order = exchange.deepCopy();
        order.remove("uid");
        return server.record("goodsInfo", server.record("id", goods.get("id"), "name", goods.get("name"), "icon", goods.get("icon")), "orderInfo", order);
    }

    /** The coin store (/store/index.do, /store/goods.do?id=): its goods, each with the app's exchange command. */
    private void coinStore(HttpExchange exchange) throws Exception {
        Map<String, String> query = WebRoutes.query(exchange);
        long uid = signedUser(query);
        if (uid < 0) {
            ToolsRoutes.html(exchange, 403, page("签名错误", "<p>请从有宠打开本页</p>"));
            return;
        }
        String path = exchange.getRequestURI().getPath();
        StringBuilder body = new StringBuilder("<p>我的宠币：" + coins(server, uid).get("coinCount").getAsInt() + "</p>");
        if (path.equals("/store/goods.do")) {
            JsonObject goods = server.find("coinGoods", "id", number(query.get("id")));
            if (goods == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            body.append("<h2>").append(ToolsRoutes.escape(goods.get("name").getAsString())).append("</h2><p>")
                    .append(ToolsRoutes.escape(goods.get("introduce").getAsString())).append("</p><p>").append(goods.get("coinCount").getAsInt())
                    .append("宠币，剩余").append(goods.get("repertoryCount").getAsInt()).append("件</p>")
                    .append(link("youchong://store/exchange?id=" + goods.get("id").getAsLong() + "&repertoryCount=" + goods.get("repertoryCount").getAsInt()
                            + "&icon=" + encode(goods.get("icon").getAsString()) + "&name=" + encode(goods.get("name").getAsString())
                            + "&coinCount=" + goods.get("coinCount").getAsInt() + "&accountExchangeLimit=" + goods.get("accountExchangeLimit").getAsInt(), "立即兑换"));
        } else {
            for (JsonObject goods : ToolsRoutes.sorted(server.table("coinGoods"), "id")) {
                body.append("<p>").append(link(AppServer.HOST + "/store/goods.do?id=" + goods.get("id").getAsLong(),
                        goods.get("name").getAsString() + " " + goods.get("coinCount").getAsInt() + "宠币")).append("</p>");
            }
        }
        ToolsRoutes.html(exchange, 200, page("宠币商城", body.toString()));
    }

    /**
     * The store (/mall/category.html?id=, goods.html?id=, buy.do?id=&count=, payResult.html?outTradeId=,
     * orders.html, cart.html): buying makes an unpaid order and hands the app its pay command, whose
     * result page shows the order as this server holds it.
     */
    private void store(HttpExchange exchange) throws Exception {
        Map<String, String> query = WebRoutes.query(exchange);
        long uid = signedUser(query);
        if (uid < 0) {
            ToolsRoutes.html(exchange, 403, page("签名错误", "<p>请从有宠打开本页</p>"));
            return;
        }
        String path = exchange.getRequestURI().getPath();
        StringBuilder body = new StringBuilder();
        String title;
        if (path.equals("/mall/category.html")) {
            title = "商品分类";
            long categoryId = number(query.get("id"));
            for (JsonObject category : ToolsRoutes.sorted(server.table("mallCategories"), "id")) {
                if (categoryId <= 0 || category.get("id").getAsLong() == categoryId) {
                    body.append("<h2>").append(ToolsRoutes.escape(category.get("name").getAsString())).append("</h2>");
                    for (JsonObject goods : server.findAll("mallGoods", "categoryId", category.get("id"))) {
                        body.append("<p>").append(link(AppServer.HOST + "/mall/goods.html?id=" + goods.get("id").getAsLong(),
                                goods.get("name").getAsString() + " ¥" + yuan(goods.get("price").getAsLong()))).append("</p>");
                    }
                }
            }
        } else if (path.equals("/mall/goods.html")) {
            JsonObject goods = server.find("mallGoods", "id", number(query.get("id")));
            if (goods == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            title = goods.get("name").getAsString();
            body.append("<p>").append(ToolsRoutes.escape(goods.get("summary").getAsString())).append("</p><p>¥").append(yuan(goods.get("price").getAsLong()))
                    .append("</p>").append(link(AppServer.HOST + "/mall/buy.do?id=" + goods.get("id").getAsLong() + "&count=1", "立即购买"));
        } else if (path.equals("/mall/buy.do")) {
            JsonObject goods = server.find("mallGoods", "id", number(query.get("id")));
            long count = number(query.get("count"));
            if (goods == null || count <= 0) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            String outTradeId = "T" + server.nextId();
            server.insert("mallOrders", server.record("outTradeId", outTradeId, "uid", uid, "goodsId", goods.get("id"), "count", count,
                    "fee", goods.get("price").getAsLong() * count, "status", "unpaid", "time", System.currentTimeMillis()));
            title = "确认支付";
            String pay = "youchong://pay/send?type=pay.weixin.app&outTradeId=" + outTradeId + "&redirectUrl="
                    + encode(AppServer.HOST + "/mall/payResult.html?outTradeId=" + outTradeId + "&result=");
            body.append("<p>").append(ToolsRoutes.escape(goods.get("name").getAsString())).append(" ×").append(count).append("，共¥")
                    .append(yuan(goods.get("price").getAsLong() * count)).append("</p>").append(link(pay, "微信支付"));
        } else if (path.equals("/mall/payResult.html")) {
            JsonObject order = server.find("mallOrders", "outTradeId", query.get("outTradeId"));
            if (order == null || order.get("uid").getAsLong() != uid) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            title = "unpaid".equals(order.get("status").getAsString()) ? "订单未支付" : "支付成功";
            body.append("<p>订单").append(order.get("outTradeId").getAsString()).append(title).append("</p>")
                    .append(link(AppServer.HOST + "/mall/cart.html", "查看待支付订单"));
        } else if (path.equals("/mall/orders.html") || path.equals("/mall/cart.html")) {
            boolean cart = path.equals("/mall/cart.html");
            title = cart ? "购物车" : "我的订单";
            for (JsonObject order : AppServer.before(server.findAll("mallOrders", "uid", uid), "time", 0, 100)) {
                boolean unpaid = "unpaid".equals(order.get("status").getAsString());
                if (!cart || unpaid) {
                    JsonObject goods = server.find("mallGoods", "id", order.get("goodsId"));
                    body.append("<p>").append(ToolsRoutes.escape(goods.get("name").getAsString())).append(" ×").append(order.get("count").getAsLong())
                            .append(" ¥").append(yuan(order.get("fee").getAsLong())).append(unpaid ? " 待支付" : " 已支付").append("</p>");
                }
            }
        } else {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        ToolsRoutes.html(exchange, 200, page(title, body.toString()));
    }

    /** The user whose session signed this query, or -1 when the sign does not match (or there is none). */
    private long signedUser(Map<String, String> query) throws Exception {
        String sign = WebRoutes.sign(server, query);
        return sign != null && sign.equals(query.get("sign")) ? server.find("sessions", "sessionId", query.get("sessionKey")).get("uid").getAsLong() : -1;
    }

    private static long number(String text) {
        try {
            return Long.parseLong(text);
        } catch (Exception e) {
            return -1;
        }
    }

    private static String encode(String text) throws Exception {
        return URLEncoder.encode(text, "UTF-8");
    }

    private static String yuan(long fen) {
        return String.format("%d.%02d", fen / 100, fen % 100);
    }

    private static String link(String url, String text) {
        return "<a href=\"" + ToolsRoutes.escape(url) + "\">" + ToolsRoutes.escape(text) + "</a>";
    }

    private static String page(String title, String body) {
        return "<html><head><title>" + ToolsRoutes.escape(title) + "</title></head><body><h1>" + ToolsRoutes.escape(title) + "</h1>" + body + "</body></html>";
    }
}

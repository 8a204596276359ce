// Stand-in for the app's pet tools, wikis, apps and games (FindHttpProtocol's /feedtreasury, /app and /game routes) and their web pages.
package yourpet.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import yourpet.server.AppServer.Refusal;

/**
 * The tools' tables come from data/tools.json: the knowledge list, age rules (human months for the
 * first, second and each later year, by pet type and a dog's weight), the adult human weight a
 * dose is scaled from, drugs, weight standards (by race, breed and gender; breed 0 is the race's),
 * breed and disease wikis, apps and games. Weight tests are kept in the weights table.
 */
class ToolsRoutes {
    private final AppServer server;

    ToolsRoutes(AppServer server) {
        this.server = server;
        server.route("/feedtreasury/knowledgeList", (request, param) -> {
            server.uid(request);
            return server.record("knowledgeList", sorted(server.table("knowledge"), "id"));
        });
        server.route("/feedtreasury/ageConvert", (request, param) -> {
            server.uid(request);
            int petType = param.get("petType").getAsInt();
            int weight = param.get("bodySize").getAsInt();
            int months = param.get("petAge").getAsInt();
            for (JsonObject rule : sorted(server.findAll("ageRules", "petType", petType), "maxWeight")) {
                if (petType == 1 && weight > rule.get("maxWeight").getAsInt()) {
                    continue;
                }
                if (months <= 0 || months > rule.get("maxMonths").getAsInt()) {
                    break;
                }
                int first = rule.get("firstYear").getAsInt();
                int second = rule.get("secondYear").getAsInt();
                int human = months <= 12 ? first * months
                        : months <= 24 ? first * 12 + second * (months - 12)
                        : (first + second) * 12 + rule.get("perYear").getAsInt() * (months - 24);
                return server.record("humanAge", human);
            }
            throw new Refusal(6601, "没有该宠物的年龄转换数据");
        });
        server.route("/feedtreasury/medicine/list", (request, param) -> {
            server.uid(request);
            List<JsonObject> medicines = sorted(server.findAll("medicines", "type", param.get("type").getAsInt()), "id");
            return server.record("medicineList", medicines, "count", medicines.size());
        });
        server.route("/feedtreasury/medicine/calculate", (request, param) -> {
            server.uid(request);
            JsonObject rule = server.find("medicineRules", "type", param.get("type").getAsInt());
            if (rule == null) {
                throw new Refusal(300, "参数错误");
            }
            double dosage = param.get("adultDosage").getAsDouble() * param.get("weight").getAsDouble() / rule.get("adultWeight").getAsDouble();
            return server.record("dosage", Math.round(dosage * 100) / 100.0);
        });
        server.route("/feedtreasury/weightTest_2_0_1", (request, param) -> {
            long uid = server.uid(request);
            int raceId = param.get("raceId").getAsInt();
            long breedId = param.get("breedId").getAsLong();
            int gender = param.get("gender").getAsInt();
            int month = param.get("month").getAsInt();
            double weight = param.get("weight").getAsDouble();
            JsonObject standard = null;
            for (JsonObject row : server.findAll("weightStandards", "raceId", raceId)) {
                long rowBreed = row.get("breedId").getAsLong();
                if (rowBreed == breedId && row.get("gender").getAsInt() == gender || rowBreed == 0 && standard == null) {
                    standard = row;
                }
            }
            if (standard == null) {
                throw new Refusal(6600, "没有该宠物的体重标准");
            }
            // a young pet's standard grows with its age up to a year
            double growth = Math.max(0.2, Math.min(1, month / 12.0));
            double min = standard.get("minWeight").getAsDouble() * growth;
            double max = standard.get("maxWeight").getAsDouble() * growth;
            String range = String.format("%.1f-%.1fkg", min, max);
            String result = weight < min ? "体重偏轻，标准体重为" + range : weight > max ? "体重偏重，标准体重为" + range : "体重标准（" + range + "）";
            List<JsonObject> earlier = before(server.findAll("weights", "uid", uid), breedId);
            if (!earlier.isEmpty()) {
                double change = weight - earlier.get(earlier.size() - 1).get("weight").getAsDouble();
                result += String.format("，比上次%s%.1fkg", change >= 0 ? "重了" : "轻了", Math.abs(change));
            }
            server.insert("weights", server.record("uid", uid, "raceId", raceId, "breedId", breedId, "gender", gender,
                    "month", month, "weight", weight, "result", result, "time", System.currentTimeMillis()));
            return server.record("result", result);
        });
        server.route("/feedtreasury/getPetIntroduce", (request, param) -> {
            server.uid(request);
            JsonObject breed = server.find("breedWiki", "breedId", param.get("breedId").getAsLong());
            if (breed == null) {
                throw new Refusal(300, "暂无该品种的百科");
            }
            return server.record("introduceUrl", AppServer.HOST + "/baike/breed/" + breed.get("breedId").getAsLong() + ".html");
        });
        server.route("/feedtreasury/getDiseaseList", (request, param) -> {
            server.uid(request);
            List<JsonObject> diseases = new ArrayList<>();
            for (JsonObject disease : sorted(server.findAll("diseases", "raceId", param.get("raceId").getAsLong()), "id")) {
                JsonObject item = disease.deepCopy();
                item.remove("content");
                item.addProperty("type", 1);
                item.addProperty("redirectUrl", AppServer.HOST + "/baike/disease/" + disease.get("id").getAsLong() + ".html");
                diseases.add(item);
            }
            return server.record("diseases", diseases);
        });
        server.route("/app/appList", (request, param) -> {
            server.uid(request);
            return list("apps", param);
        });
        server.route("/game/gameList", (request, param) -> {
            server.uid(request);
            return list("games", param);
        });
        server.page("/baike/breed/", exchange -> {
            JsonObject breed = server.find("breedWiki", "breedId", idOf(exchange));
            html(exchange, breed == null ? null : breed.get("name").getAsString(), breed == null ? null : breed.get("introduce").getAsString());
        });
        server.page("/baike/disease/", exchange -> {
            JsonObject disease = server.find("diseases", "id", idOf(exchange));
            html(exchange, disease == null ? null : disease.get("name").getAsString(),
                    disease == null ? null : disease.get("summary").getAsString() + "。" + disease.get("content").getAsString());
        });
        server.page("/baike/train.html", exchange -> {
            JsonObject train = server.find("knowledge", "redirectUrl", AppServer.HOST + exchange.getRequestURI().getPath());
            html(exchange, train.get("name").getAsString(), train.get("summary").getAsString());
        });
        server.page("/game/", exchange -> {
            JsonObject game = server.find("games", "url", AppServer.HOST + exchange.getRequestURI().getPath());
            html(exchange, game == null ? null : game.get("name").getAsString(), game == null ? null : game.get("introduce").getAsString());
        });
        // an app's package: its size in bytes, each the next byte of its package name
        server.page("/download/", exchange -> {
            JsonObject app = server.find("apps", "url", AppServer.HOST + exchange.getRequestURI().getPath());
            if (app == null || app.get("downloadType").getAsInt() != 1) {
                html(exchange, app == null ? null : app.get("name").getAsString(), app == null ? null : app.get("introduce").getAsString());
                return;
            }
            byte[] name = app.get("packageName").getAsString().getBytes(StandardCharsets.UTF_8);
            byte[] file = new byte[app.get("size").getAsInt()];
            for (int i = 0; i < file.length; i++) {
                file[i] = name[i % name.length];
            }
            exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
            exchange.sendResponseHeaders(200, file.length);
            exchange.getResponseBody().write(file);
        });
    }

    /** A page of apps or games older than the request's time (all when 0), newest first, with the total and the time to ask on from. */
    private JsonObject list(String table, JsonObject param) {
        List<JsonObject> records = AppServer.before(server.table(table), "time", param.get("time").getAsLong(), param.get("pageSize").getAsInt());
        long time = records.isEmpty() ? 0 : records.get(records.size() - 1).get("time").getAsLong();
        return server.record(table, records, "count", server.table(table).size(), "time", time);
    }

    /** The weight tests of this breed kept before, oldest first. */
    private static List<JsonObject> before(List<JsonObject> weights, long breedId) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject weight : weights) {
            if (weight.get("breedId").getAsLong() == breedId) {
                found.add(weight);
            }
        }
        return found;
    }

    static List<JsonObject> sorted(List<JsonObject> records, String field) {
        List<JsonObject> sorted = new ArrayList<>(records);
        sorted.sort(Comparator.comparingDouble(record -> record.get(field).getAsDouble()));
        return sorted;
    }

    /** The number in the last segment of the request's path (/baike/breed/101.html: 101). */
    static long idOf(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        try {
            return Long.parseLong(name.replaceAll("\\..*$", ""));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** A web page with this title and text, or 404 when there is none. */
    static void html(HttpExchange exchange, String title, String text) throws Exception {
        if (title == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        html(exchange, 200, "<html><head><title>" + escape(title) + "</title></head><body><h1>" + escape(title)
                + "</h1><p>" + escape(text) + "</p></body></html>");
    }

    static void html(HttpExchange exchange, int code, String page) throws Exception {
        byte[] body = page.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}

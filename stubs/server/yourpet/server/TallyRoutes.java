// Stand-in for the app's tally book (TallyBookHttpProtocol): a user's spending kept with its category, and the month's totals.
package yourpet.server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import yourpet.server.AppServer.Refusal;

/**
 * The operator's categories come from data/tally.json (tallyCategories without a uid); a user's
 * own categories are kept there with their uid. Spending is kept in tallybooks {tallybookId, uid,
 * categoryId, money (fen), content, url, createTime}; the list answers each entry with its
 * category's name and icon and the totals of its day and year, newest first.
 */
class TallyRoutes {
    private final AppServer server;

    TallyRoutes(AppServer server) {
        this.server = server;
        server.route("/feedtreasury/tallybook/categoryList", (request, param) -> {
            long uid = server.uid(request);
            List<JsonObject> categories = new ArrayList<>();
            for (JsonObject category : ToolsRoutes.sorted(server.table("tallyCategories"), "id")) {
                if (!category.has("uid") || category.get("uid").getAsLong() == uid) {
                    categories.add(server.record("id", category.get("id"), "name", category.get("name"), "icon", category.get("icon")));
                }
            }
            return server.record("categoryList", categories);
        });
        server.route("/feedtreasury/tallybook/addCategory", (request, param) -> {
            long uid = server.uid(request);
            String name = param.has("name") ? param.get("name").getAsString().trim() : "";
            if (name.isEmpty()) {
                throw new Refusal(300, "输入的内容不能为空");
            }
            JsonObject category = server.insert("tallyCategories", server.record("id", server.nextId(), "uid", uid, "name", name));
            return server.record("id", category.get("id"), "name", name);
        });
        server.route("/feedtreasury/tallybook/delCategory", (request, param) -> {
            server.remove("tallyCategories", own("tallyCategories", "id", param.get("id"), server.uid(request)));
            return null;
        });
        server.route("/feedtreasury/tallybook/add", (request, param) -> {
            long uid = server.uid(request);
            long money = param.get("money").getAsLong();
            JsonObject category = server.find("tallyCategories", "id", param.get("categoryId").getAsLong());
            if (money <= 0 || category == null || category.has("uid") && category.get("uid").getAsLong() != uid) {
                throw new Refusal(300, "参数错误");
            }
            JsonObject tally = server.insert("tallybooks", server.record("tallybookId", server.nextId(), "uid", uid,
                    "categoryId", category.get("id"), "money", money, "content", param.get("content"), "url", param.get("url"),
                    "createTime", param.get("createTime").getAsLong()));
            return server.record("tallybookId", tally.get("tallybookId"));
        });
        server.route("/feedtreasury/tallybook/update", (request, param) -> {
            JsonObject tally = own("tallybooks", "tallybookId", param.get("tallybookId"), server.uid(request));
            for (String field : new String[]{"createTime", "categoryId", "money", "content", "url"}) {
                if (param.has(field)) {
                    tally.add(field, param.get(field));
                }
            }
            return null;
        });
        server.route("/feedtreasury/tallybook/del", (request, param) -> {
            server.remove("tallybooks", own("tallybooks", "tallybookId", param.get("tallybookId"), server.uid(request)));
            return null;
        });
        server.route("/feedtreasury/tallybook/list", (request, param) -> {
            List<JsonObject> tallies = new ArrayList<>(server.findAll("tallybooks", "uid", server.uid(request)));
            tallies.sort(Comparator.comparingLong((JsonObject t) -> t.get("createTime").getAsLong())
                    .thenComparingLong(t -> t.get("tallybookId").getAsLong()).reversed());
            List<JsonObject> page = AppServer.page(tallies, param.get("pageNum").getAsInt() - 1, param.get("pageSize").getAsInt());
            List<JsonObject> answer = new ArrayList<>();
            for (JsonObject tally : page) {
                JsonObject item = tally.deepCopy();
                item.remove("uid");
                JsonObject category = server.find("tallyCategories", "id", tally.get("categoryId"));
                item.add("name", category == null ? null : category.get("name"));
                item.add("icon", category == null ? null : category.get("icon"));
                item.addProperty("dayTotal", total(tallies, tally.get("createTime").getAsLong(), Calendar.DAY_OF_YEAR));
                item.addProperty("yearTotal", total(tallies, tally.get("createTime").getAsLong(), Calendar.YEAR));
                answer.add(item);
            }
            long time = page.isEmpty() ? 0 : page.get(page.size() - 1).get("createTime").getAsLong();
            return server.record("tallybooks", answer, "count", tallies.size(), "time", time);
        });
        server.route("/feedtreasury/tallybook/summaryReport", (request, param) -> {
            long uid = server.uid(request);
            long month = param.get("createTime").getAsLong();
            Map<String, Long> byCategory = new LinkedHashMap<>();
            long total = 0;
            for (JsonObject tally : server.findAll("tallybooks", "uid", uid)) {
                if (same(tally.get("createTime").getAsLong(), month, Calendar.MONTH)) {
                    JsonObject category = server.find("tallyCategories", "id", tally.get("categoryId"));
                    String name = category == null ? "其他" : category.get("name").getAsString();
                    byCategory.merge(name, tally.get("money").getAsLong(), Long::sum);
                    total += tally.get("money").getAsLong();
                }
            }
            List<JsonObject> reports = new ArrayList<>();
            for (Map.Entry<String, Long> entry : byCategory.entrySet()) {
                reports.add(server.record("name", entry.getKey(), "money", entry.getValue(), "percent", (float) entry.getValue() / total));
            }
            reports.sort(Comparator.comparingLong((JsonObject report) -> report.get("money").getAsLong()).reversed());
            return server.record("reports", reports);
        });
    }

    /** The user's own record of that table, or a refusal. */
    private JsonObject own(String table, String field, Object value, long uid) throws Refusal {
        JsonObject record = server.find(table, field, value);
        if (record == null || !record.has("uid") || record.get("uid").getAsLong() != uid) {
            throw new Refusal(300, "记录不存在");
        }
        return record;
    }

    /** The money of the entries in the same day (DAY_OF_YEAR) or year as this time. */
    private static long total(List<JsonObject> tallies, long time, int unit) {
        long total = 0;
        for (JsonObject tally : tallies) {
            if (same(tally.get("createTime").getAsLong(), time, unit)) {
                total += tally.get("money").getAsLong();
            }
        }
        return total;
    }

    /** Whether two times fall in the same year, and the same month or day of it when the unit asks. */
    private static boolean same(long a, long b, int unit) {
        Calendar first = Calendar.getInstance();
        first.setTimeInMillis(a);
        Calendar second = Calendar.getInstance();
        second.setTimeInMillis(b);
        return first.get(Calendar.YEAR) == second.get(Calendar.YEAR) && first.get(unit) == second.get(unit);
    }
}

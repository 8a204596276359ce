// Stand-in for the app's device host: the tracker routes (HardwareHttpProtocol's /device paths) and the trackers' own link (/tracker), over what the trackers report.
package yourpet.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import callara.client.android.library.http.gpb.FYPB.FY_CLIENT;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.io.IOUtils;

import yourpet.server.AppServer.Refusal;

/**
 * The trackers made (devices, data/hardware.json: id, code, name, mac, flux) are bound to a user's
 * pet by their id and bind code; a device record then keeps its pet, owner, battery, power and the
 * modes the app asks for (walk, real-time location, Bluetooth, fence radius). A tracker reports on
 * its own link (a JSON POST to /tracker: its id, position, battery, and the activity and sleep it
 * measured since its last report) and is answered with the settings it is to work by; each report
 * is kept (deviceReports), with the pet it is bound to then. A pet's place is the last its tracker
 * reported; its tracks, health and ranking are computed from the reports made for it; the owner is pushed a device's online state (81022), a low battery
 * and a pet beyond the walk's fence (81020). Numbers of trackerConfig: intervals in seconds,
 * durations in ms, kcal a minute of activity per kg^0.75, a food's kcal per 100 g.
 */
class HardwareRoutes {
    private static final long DAY = 86400000L;
    private final AppServer server;
    /** Notified when a device's settings change, for the trackers listening. */
    private final Object mChanges = new Object();

    HardwareRoutes(AppServer server) {
        this.server = server;
        server.route("/device/bind", (request, param) -> {
            long uid = server.uid(request);
            JsonObject pet = myPet(uid, param.get("petId").getAsLong());
            JsonObject device = null;
            try {
                device = server.find("devices", "id", Long.parseLong(param.get("id").getAsString().trim()));
            } catch (NumberFormatException e) {
                // no such terminal id
            }
            if (device == null) {
                throw new Refusal(300, "终端ID不存在");
            } else if (!device.get("code").getAsString().equals(param.get("code").getAsString())) {
                throw new Refusal(300, "绑定码错误");
            } else if (device.has("petId") && server.find("pets", "id", device.get("petId")) != null) {
                throw new Refusal(300, "该设备已被绑定");
            } else if (device(pet) != null) {
                throw new Refusal(300, "该宠物已绑定设备");
            }
            device.add("petId", pet.get("id"));
            device.addProperty("uid", uid);
            return info(device);
        });
        server.route("/device/cancelBind", (request, param) -> {
            JsonObject device = myDevice(request, param.get("petId").getAsLong());
            for (String field : new String[]{"petId", "uid", "walk", "realTime", "bluetooth", "fence", "outside"}) {
                device.remove(field);
            }
            changed(device);
            return null;
        });
        server.route("/device/info", (request, param) -> {
            JsonObject device = device(myPet(server.uid(request), param.get("petId").getAsLong()));
            return device == null ? null : info(device);
        });
        server.route("/device/off", (request, param) -> {
            JsonObject device = myDevice(request, param.get("petId").getAsLong());
            // the tracker takes the command at its next contact; a tracker that is off reports nothing
            device.addProperty("onoff", 0);
            device.addProperty("shutdown", true);
            changed(device);
            pushOnline(device);
            return null;
        });
        server.route("/device/petList", (request, param) -> {
            List<JsonObject> pets = new ArrayList<>();
            for (JsonObject pet : server.findAll("pets", "uid", server.uid(request))) {
                JsonObject shown = pet.deepCopy();
                JsonObject device = device(pet);
                if (device != null) {
                    shown.add("deviceInfo", info(device));
                }
                pets.add(shown);
            }
            return server.record("pets", pets);
        });
        server.route("/device/getNotice", (request, param) -> server.record("notice", notice(server.uid(request)).get("notice")));
        server.route("/device/setNotice", (request, param) -> {
            notice(server.uid(request)).add("notice", param.get("notice"));
            return null;
        });
        server.route("/device/location", (request, param) -> {
            long uid = server.uid(request);
            List<JsonObject> locations = new ArrayList<>();
            for (JsonElement petId : ids(param)) {
                JsonObject device = device(myPet(uid, petId.getAsLong()));
                JsonObject last = null;
                for (JsonObject report : device == null ? new ArrayList<JsonObject>() : server.findAll("deviceReports", "deviceId", device.get("id"))) {
                    if (report.has("lat")) {
                        last = report;
                    }
                }
                if (last != null) {
                    locations.add(server.record("petId", petId, "lat", last.get("lat"), "lng", last.get("lng"), "blueToothStatus", 0));
                }
            }
            return server.record("petLocations", locations, "count", locations.size(), "time", System.currentTimeMillis());
        });
        server.route("/device/petLocationList", (request, param) -> {
            JsonObject pet = myPet(server.uid(request), param.get("petId").getAsLong());
            long day = day(param.get("date").getAsLong());
            List<JsonObject> locations = new ArrayList<>();
            for (JsonObject report : reports(pet, day, day + DAY)) {
                if (report.has("lat")) {
                    locations.add(server.record("lat", report.get("lat"), "lng", report.get("lng")));
                }
            }
            return server.record("locations", locations);
        });
        server.route("/device/petLocationStatus", (request, param) -> days(request, param, "lat"));
        server.route("/device/petHealthStatus", (request, param) -> days(request, param, "normal", "violent", "deep", "shallow"));
        server.route("/device/healthList", (request, param) -> health(myPet(server.uid(request), param.get("petId").getAsLong()),
                day(param.get("date").getAsLong())));
        server.route("/device/sportsRanks", (request, param) -> {
            long uid = server.uid(request);
            JsonObject mine = myPet(uid, param.get("petId").getAsLong());
            List<JsonObject> ranks = ranks(day(param.get("date").getAsLong()));
            int currentRank = 0;
            int currentScore = 0;
            for (JsonObject rank : ranks) {
                if (rank.getAsJsonObject("pet").get("id").equals(mine.get("id"))) {
                    currentRank = rank.get("rank").getAsInt();
                    currentScore = rank.get("score").getAsInt();
                }
            }
            return server.record("sportsRanks", AppServer.page(ranks, param.get("pageNum").getAsInt() - 1, param.get("pageSize").getAsInt()),
                    "count", ranks.size(), "currentRank", currentRank, "currentScore", currentScore, "time", System.currentTimeMillis());
        });
        server.route("/device/uploadUserLocation", (request, param) -> {
            long uid = server.uid(request);
            server.table("walkers").removeIf(walker -> walker.get("uid").getAsLong() == uid);
            server.insert("walkers", server.record("uid", uid, "lat", param.get("lat"), "lng", param.get("lng"), "time", System.currentTimeMillis()));
            return null;
        });
        server.route("/device/setFence", (request, param) -> {
            for (JsonObject device : myDevices(request, param)) {
                device.add("fence", param.get("radius"));
                device.remove("outside");
                changed(device);
            }
            return null;
        });
        server.route("/device/openWalk", (request, param) -> {
            for (JsonObject device : myDevices(request, param)) {
                device.addProperty("walk", true);
                changed(device);
            }
            return server.record("timeInterval", config().get("walkInterval"), "uploadTimeInterval", config().get("uploadInterval"));
        });
        server.route("/device/closeWalk", (request, param) -> mode(request, param, "walk", false));
        server.route("/device/openRealTimeLocation", (request, param) -> {
            JsonObject device = myDevice(request, param.get("petId").getAsLong());
            device.addProperty("realTime", true);
            changed(device);
            return server.record("timeInterval", config().get("realTimeInterval"));
        });
        server.route("/device/closeRealTimeLocation", (request, param) -> {
            JsonObject device = myDevice(request, param.get("petId").getAsLong());
            device.addProperty("realTime", false);
            changed(device);
            return null;
        });
        server.route("/device/openBluetooth", (request, param) -> mode(request, param, "bluetooth", true));
        server.route("/device/closeBluetooth", (request, param) -> mode(request, param, "bluetooth", false));
        server.page("/tracker", this::report);
    }

    /**
     * One message on a tracker's link: a report, answered with what the tracker is to do now; or,
     * from a tracker that listens (listen, with the settings' version it knows), held until its
     * settings change (20 s at most), then answered with them.
     */
    private void report(HttpExchange exchange) throws Exception {
        JsonObject report = JsonParser.parseString(new String(IOUtils.toByteArray(exchange.getRequestBody()), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject answer = null;
        long end = System.currentTimeMillis() + 20000;
        while (answer == null) {
            synchronized (server) {
                JsonObject device = server.find("devices", "id", report.get("id"));
                if (device == null) {
                    answer = server.record("error", "unknown device");
                } else if (!report.has("listen")) {
                    answer = receive(device, report);
                } else if (version(device) != report.get("version").getAsLong() || System.currentTimeMillis() >= end) {
                    answer = settings(device, device.has("shutdown"));
                    device.remove("shutdown");
                }
            }
            if (answer == null) {
                synchronized (mChanges) {
                    mChanges.wait(Math.max(1, end - System.currentTimeMillis()));
                }
            }
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    private static long version(JsonObject device) {
        return device.has("version") ? device.get("version").getAsLong() : 0;
    }

    /** A device's settings changed: sent on to the tracker listening. */
    private void changed(JsonObject device) {
        device.addProperty("version", version(device) + 1);
        synchronized (mChanges) {
            mChanges.notifyAll();
        }
    }

    /** What the tracker is to work by: its report interval, power, Bluetooth, fence radius. */
    private JsonObject settings(JsonObject device, boolean shutdown) {
        boolean fast = device.has("walk") && device.get("walk").getAsBoolean() || device.has("realTime") && device.get("realTime").getAsBoolean();
        return server.record("interval", config().get(fast ? "walkInterval" : "interval"), "off", shutdown,
                "bluetooth", device.has("bluetooth") && device.get("bluetooth").getAsBoolean(),
                "fence", device.has("fence") ? device.get("fence") : 0, "version", version(device));
    }

    private JsonObject receive(JsonObject device, JsonObject report) {
        long now = System.currentTimeMillis();
        boolean wasOnline = online(device);
        int lastBattery = device.has("electricity") ? device.get("electricity").getAsInt() : 100;
        // a tracker reports "off" as it powers down (its button); the app's command to power off is taken now
        boolean off = report.has("off") && report.get("off").getAsBoolean();
        boolean shutdown = device.has("shutdown");
        if (!off) {
            device.addProperty("lastReport", now);
            device.add("electricity", report.get("electricity"));
            JsonObject kept = report.deepCopy();
            kept.remove("id");
            kept.add("deviceId", device.get("id"));
            kept.add("petId", device.get("petId"));
            kept.addProperty("time", now);
            server.insert("deviceReports", kept);
        }
        device.addProperty("onoff", off || shutdown ? 0 : 1);
        device.remove("shutdown");
        JsonObject pet = device.has("petId") ? server.find("pets", "id", device.get("petId")) : null;
        if (pet != null && online(device) != wasOnline) {
            pushOnline(device);
        }
        if (pet != null && !off) {
            int battery = device.get("electricity").getAsInt();
            int low = config().get("lowBattery").getAsInt();
            if (battery <= low && lastBattery > low && online(device)) {
                server.push(device.get("uid").getAsLong(), 81020, server.record("type", 2, "petId", pet.get("id"), "electricity", battery,
                        "content", pet.get("name").getAsString() + "的有宠贝贝电量仅剩" + battery + "%，请及时充电"));
            }
            fence(device, pet, report);
        }
        return settings(device, shutdown);
    }

    /** During a walk with a fence, a pet gone beyond its radius from the walker is pushed to them once, until it is back. */
    private void fence(JsonObject device, JsonObject pet, JsonObject report) {
        JsonObject walker = server.find("walkers", "uid", device.get("uid"));
        if (!report.has("lat") || walker == null || !device.has("walk") || !device.get("walk").getAsBoolean()
                || !device.has("fence") || device.get("fence").getAsInt() <= 0) {
            return;
        }
        boolean outside = distance(report.get("lat").getAsLong(), report.get("lng").getAsLong(),
                walker.get("lat").getAsLong(), walker.get("lng").getAsLong()) > device.get("fence").getAsInt();
        if (outside && !device.has("outside")) {
            server.push(device.get("uid").getAsLong(), 81020, server.record("type", 1, "petId", pet.get("id"),
                    "content", pet.get("name").getAsString() + "已超出" + device.get("fence").getAsInt() + "米的围栏范围，请注意"));
        }
        if (outside) {
            device.addProperty("outside", true);
        } else {
            device.remove("outside");
        }
    }

    /** Metres between two places given in millionths of a degree. */
    private static double distance(long lat1, long lng1, long lat2, long lng2) {
        double a1 = Math.toRadians(lat1 / 1e6);
        double a2 = Math.toRadians(lat2 / 1e6);
        double dLat = a2 - a1;
        double dLng = Math.toRadians((lng2 - lng1) / 1e6);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(a1) * Math.cos(a2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private void pushOnline(JsonObject device) {
        if (device.has("uid")) {
            server.push(device.get("uid").getAsLong(), 81022, server.record("petId", device.get("petId"), "onlineStatus", online(device) ? 1 : 2));
        }
    }

    /** On, and heard from within the online time. */
    private boolean online(JsonObject device) {
        return device.has("onoff") && device.get("onoff").getAsInt() == 1 && device.has("lastReport")
                && System.currentTimeMillis() - device.get("lastReport").getAsLong() < config().get("online").getAsLong();
    }

    /** The device as the app's DeviceInfoBean. */
    private JsonObject info(JsonObject device) {
        return server.record("id", device.get("id"), "name", device.get("name"), "mac", device.get("mac"),
                "electricity", device.has("electricity") ? device.get("electricity") : 0, "onlineStatus", online(device) ? 1 : 2,
                "onoff", device.has("onoff") ? device.get("onoff") : 0, "lasetFlux", device.get("flux"));
    }

    private JsonObject config() {
        return server.table("trackerConfig").get(0);
    }

    /** The user's tracker notice setting, the operator's default until they set one. */
    private JsonObject notice(long uid) {
        JsonObject notice = server.find("deviceNotices", "uid", uid);
        return notice != null ? notice : server.insert("deviceNotices", server.record("uid", uid, "notice", config().get("notice")));
    }

    /** The device bound to the pet, or null. */
    private JsonObject device(JsonObject pet) {
        return server.find("devices", "petId", pet.get("id"));
    }

    private JsonObject myPet(long uid, long petId) throws Refusal {
        JsonObject pet = server.find("pets", "id", petId);
        if (pet == null) {
            throw new Refusal(6200, "该宠物不存在");
        } else if (pet.get("uid").getAsLong() != uid) {
            throw new Refusal(6101, "用户没有该宠物");
        }
        return pet;
    }

    private JsonObject myDevice(FY_CLIENT request, long petId) throws Refusal {
        JsonObject device = device(myPet(server.uid(request), petId));
        if (device == null) {
            throw new Refusal(300, "该宠物没有绑定设备");
        }
        return device;
    }

    /** The request's pets' devices (petIds; all the user's pets with a device when it names none). */
    private List<JsonObject> myDevices(FY_CLIENT request, JsonObject param) throws Refusal {
        long uid = server.uid(request);
        List<JsonObject> devices = new ArrayList<>();
        if (!param.has("petIds")) {
            for (JsonObject pet : server.findAll("pets", "uid", uid)) {
                if (device(pet) != null) {
                    devices.add(device(pet));
                }
            }
        }
        for (JsonElement petId : ids(param)) {
            devices.add(myDevice(request, petId.getAsLong()));
        }
        return devices;
    }

    private static JsonArray ids(JsonObject param) {
        return param.has("petIds") ? param.getAsJsonArray("petIds") : new JsonArray();
    }

    private JsonElement mode(FY_CLIENT request, JsonObject param, String mode, boolean on) throws Refusal {
        for (JsonObject device : myDevices(request, param)) {
            device.addProperty(mode, on);
            if (mode.equals("walk")) {
                device.remove("outside");
            }
            changed(device);
        }
        return null;
    }

    /** The pet's reports from..to (ms), oldest first. */
    private List<JsonObject> reports(JsonObject pet, long from, long to) {
        List<JsonObject> reports = new ArrayList<>();
        for (JsonObject report : server.findAll("deviceReports", "petId", pet.get("id"))) {
            long time = report.get("time").getAsLong();
            if (time >= from && time < to) {
                reports.add(report);
            }
        }
        return reports;
    }

    /** The days (their start, ms) between start and end with a report holding one of these measures. */
    private JsonObject days(FY_CLIENT request, JsonObject param, String... measures) throws Refusal {
        JsonObject pet = myPet(server.uid(request), param.get("petId").getAsLong());
        TreeSet<Long> days = new TreeSet<>();
        for (JsonObject report : reports(pet, param.get("start").getAsLong(), param.get("end").getAsLong())) {
            for (String measure : measures) {
                if (report.has(measure) && report.get(measure).getAsDouble() != 0) {
                    days.add(day(report.get("time").getAsLong()));
                }
            }
        }
        return server.record("days", days);
    }

    /** The start of the day of this time. */
    private static long day(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private static long sum(List<JsonObject> reports, String measure) {
        long sum = 0;
        for (JsonObject report : reports) {
            sum += report.has(measure) ? report.get(measure).getAsLong() : 0;
        }
        return sum;
    }

    /** The pet's activity score of the day: its minutes of activity. */
    private static int score(List<JsonObject> reports) {
        return (int) ((sum(reports, "normal") + sum(reports, "violent")) / 60000);
    }

    /** The pets the server holds with activity that day, best first, each with its rank and score. */
    private List<JsonObject> ranks(long day) {
        List<JsonObject> ranks = new ArrayList<>();
        for (JsonObject pet : server.table("pets")) {
            int score = score(reports(pet, day, day + DAY));
            if (score > 0) {
                ranks.add(server.record("pet", pet, "score", score));
            }
        }
        ranks.sort(Comparator.comparingInt((JsonObject rank) -> rank.get("score").getAsInt()).reversed());
        for (int i = 0; i < ranks.size(); i++) {
            ranks.get(i).addProperty("rank", i + 1);
        }
        return ranks;
    }

    /**
     * The pet's day as the app's HealthListBean: activity (normal, violent; steps an hour for the
     * chart, "H:00,steps") and sleep (deep, shallow; the hour's level for the chart, 1 deep, 2
     * shallow), in ms; the day's energy from its weight (the race's middle standard weight until the
     * owner gives one): resting 70 * kg^0.75 kcal, activity by its minutes; the food's grams for it.
     */
    private JsonObject health(JsonObject pet, long day) {
        List<JsonObject> reports = reports(pet, day, day + DAY);
        TreeMap<Integer, Long> steps = new TreeMap<>();
        TreeMap<Integer, Integer> sleep = new TreeMap<>();
        Calendar calendar = Calendar.getInstance();
        for (JsonObject report : reports) {
            calendar.setTimeInMillis(report.get("time").getAsLong());
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            if (report.has("steps") && report.get("steps").getAsLong() > 0) {
                steps.merge(hour, report.get("steps").getAsLong(), Long::sum);
            }
            long deep = report.has("deep") ? report.get("deep").getAsLong() : 0;
            long shallow = report.has("shallow") ? report.get("shallow").getAsLong() : 0;
            if (deep + shallow > 0) {
                sleep.merge(hour, deep >= shallow ? 1 : 2, Math::min);
            }
        }
        List<String> sports = new ArrayList<>();
        steps.forEach((hour, value) -> sports.add(hour + ":00," + value));
        List<String> sleeps = new ArrayList<>();
        sleep.forEach((hour, level) -> sleeps.add(hour + ":00," + level));
        JsonObject config = config();
        long normal = sum(reports, "normal");
        long violent = sum(reports, "violent");
        long deep = sum(reports, "deep");
        long shallow = sum(reports, "shallow");
        JsonObject health = server.record("targetSports", config.get("targetSports"), "currSports", normal + violent,
                "normalSports", normal, "violentSports", violent, "sports", sports, "score", score(reports),
                "targetSleep", config.get("targetSleep"), "currSleep", deep + shallow, "deepSleep", deep, "shallowSleep", shallow,
                "sleep", sleeps, "updateTime", reports.isEmpty() ? 0 : reports.get(reports.size() - 1).get("time"));
        for (JsonObject rank : ranks(day)) {
            if (rank.getAsJsonObject("pet").get("id").equals(pet.get("id"))) {
                health.add("sportsRank", rank.get("rank"));
            }
        }
        double weight = weight(pet);
        if (!reports.isEmpty() && weight > 0) {
            double size = Math.pow(weight, 0.75);
            int normalCost = (int) Math.round(70 * size);
            int sportsCost = (int) Math.round(size * (normal / 60000 * config.get("normalKcal").getAsDouble()
                    + violent / 60000 * config.get("violentKcal").getAsDouble()));
            health.addProperty("normalCost", normalCost);
            health.addProperty("sportsCost", sportsCost);
            health.addProperty("currCost", normalCost + sportsCost);
            JsonObject food = pet.has("foodId") ? server.find("foods", "id", pet.get("foodId")) : null;
            if (food != null) {
                health.add("food", server.record("id", food.get("id"), "name", food.get("name")));
                health.addProperty("foodWeight", Math.round((normalCost + sportsCost) * 100 / config.get("foodKcal").getAsDouble()));
            }
        }
        return health;
    }

    /** The pet's weight (kg), or the middle of its race's standard weight. */
    private double weight(JsonObject pet) {
        if (pet.has("weight") && pet.get("weight").getAsDouble() > 0) {
            return pet.get("weight").getAsDouble();
        }
        for (JsonObject standard : server.findAll("weightStandards", "breedId", 0)) {
            if (pet.has("breed") && standard.get("raceId").equals(pet.getAsJsonObject("breed").get("raceId"))) {
                return (standard.get("minWeight").getAsDouble() + standard.get("maxWeight").getAsDouble()) / 2;
            }
        }
        return 0;
    }
}

// Stand-in for the app's pet host: the pet routes (PetHttpProtocol) and the pushes of pet care notices whose time has come.
package yourpet.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import callara.client.android.library.bean.PetNoticeBean;
import callara.client.android.library.http.gpb.FYPB.FY_CLIENT;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import yourpet.server.AppServer.Refusal;

/**
 * A user's pets (table pets: the app's PetBean plus foodId), their records (petRecords: text 1,
 * event 4, system 5; a pet's shares from the shares table come as records 2 and 3) and their
 * care notices (petNotices, one per pet and type). Races, breeds, foods, record events and the
 * notices' names and cycles come from data/pets.json. A timer pushes an open notice (81021) once
 * its day, less its noticeDay days ahead, has come by the server's clock, and no sooner than
 * SET_DELAY after it was set: not within its save, while the saving screen is in front.
 */
class PetRoutes {
    private static final long DAY = 86400000L;
    private static final long SET_DELAY = 5000L;
    private final AppServer server;

    PetRoutes(AppServer server) {
        this.server = server;
        server.route("/pet/race", (request, param) -> server.record("races", server.table("races")));
        server.route("/pet/breed", (request, param) -> server.record("breeds", breeds(param.get("raceId").getAsInt(), param.has("type"))));
        server.route("/pet/hotBreed", (request, param) -> server.record("breeds", breeds(param.get("raceId").getAsInt(), true)));
        server.route("/pet/foodList", (request, param) -> server.record("foods", server.findAll("foods", "raceId", param.get("raceId").getAsInt())));
        server.route("/pet/foodInfo", (request, param) -> food(param.get("foodId").getAsInt()));
        server.route("/pet/add", (request, param) -> {
            long uid = server.uid(request);
            long now = System.currentTimeMillis();
            JsonObject pet = server.insert("pets", server.record("id", server.nextId(), "uid", uid,
                    "name", param.get("name"), "icon", param.get("icon"), "gender", param.get("gender"), "sterilization", 0,
                    "breed", breed(param.get("breed").getAsLong()), "birthday", date(param.get("birthday")), "weight", 0,
                    "goHomeTime", param.has("goHomeTime") ? date(param.get("goHomeTime")) : 0, "createTime", now));
            server.insert("petRecords", server.record("recordId", server.nextId(), "petId", pet.get("id"), "type", 5,
                    "content", pet.get("name").getAsString() + "加入了有宠", "createTime", now));
            return server.record("pets", server.findAll("pets", "uid", uid));
        });
        server.route("/pet/delete", (request, param) -> {
            JsonObject pet = myPet(request, param);
            server.remove("pets", pet);
            server.table("petRecords").removeIf(record -> record.get("petId").equals(pet.get("id")));
            server.table("petNotices").removeIf(notice -> notice.get("petId").equals(pet.get("id")));
            return null;
        });
        server.route("/pet/update", (request, param) -> {
            JsonObject pet = myPet(request, param);
            for (String field : new String[]{"name", "icon", "gender", "sterilization", "weight"}) {
                if (param.has(field)) {
                    pet.add(field, param.get(field));
                }
            }
            if (param.has("breed")) {
                JsonObject breed = breed(param.get("breed").getAsLong());
                // another race has other foods and notices
                if (!breed.get("raceId").equals(pet.getAsJsonObject("breed").get("raceId"))) {
                    pet.remove("foodId");
                    server.table("petNotices").removeIf(notice -> notice.get("petId").equals(pet.get("id")));
                }
                pet.add("breed", breed);
            }
            if (param.has("birthday")) {
                // the notices' dates follow from the birthday
                pet.addProperty("birthday", date(param.get("birthday")));
                server.table("petNotices").removeIf(notice -> notice.get("petId").equals(pet.get("id")));
            }
            if (param.has("goHomeTime")) {
                pet.addProperty("goHomeTime", date(param.get("goHomeTime")));
            }
            if (param.has("foodId")) {
                pet.add("foodId", food(param.get("foodId").getAsInt()).get("id"));
            }
            return null;
        });
        server.route("/pet/info", (request, param) -> {
            server.uid(request);
            JsonObject pet = pet(param);
            int likeNum = 0;
            List<JsonObject> shares = shares(pet);
            for (JsonObject share : shares) {
                likeNum += server.findAll("likes", "shareId", share.get("id")).size();
            }
            List<JsonObject> notices = new ArrayList<>();
            for (JsonObject notice : server.findAll("petNotices", "petId", pet.get("id"))) {
                if (notice.get("isOpen").getAsBoolean()) {
                    notices.add(notice);
                }
            }
            JsonObject shown = pet.deepCopy();
            shown.add("userName", server.user(pet.get("uid").getAsLong()).get("nickName"));
            return server.record("pet", shown, "food", pet.has("foodId") ? food(pet.get("foodId").getAsInt()) : null,
                    "weight", pet.get("weight"), "likeNum", likeNum, "shareCount", shares.size(), "notices", notices);
        });
        server.route("/pet/record/list", (request, param) -> {
            server.uid(request);
            JsonObject pet = pet(param);
            List<JsonObject> records = new ArrayList<>(server.findAll("petRecords", "petId", pet.get("id")));
            for (JsonObject share : shares(pet)) {
                records.add(server.record("recordId", share.get("id"), "type", share.get("type").getAsInt() == 3 ? 3 : 2,
                        "content", share.get("content"), "url", share.get("url"),
                        "createTime", share.get("createTime")));
            }
            long time = param.get("time").getAsLong();
            List<JsonObject> page = AppServer.before(records, "createTime", time, param.get("pageSize").getAsInt());
            return server.record("records", page, "count", records.size(),
                    "time", page.isEmpty() ? time : page.get(page.size() - 1).get("createTime"));
        });
        server.route("/pet/record/addText", (request, param) -> addRecord(myPet(request, param), 1, param.get("record"), null));
        server.route("/pet/record/addEvent", (request, param) -> {
            JsonObject pet = myPet(request, param);
            JsonObject event = server.find("petEvents", "id", param.get("eventId").getAsLong());
            if (event == null) {
                throw new Refusal(300, "没有这个事项");
            }
            return addRecord(pet, 4, event.get("content"), event.get("icon"));
        });
        server.route("/pet/record/eventList", (request, param) -> {
            myPet(request, param);
            return server.record("events", server.table("petEvents"));
        });
        server.route("/pet/record/del", (request, param) -> {
            JsonObject pet = myPet(request, param);
            for (JsonObject record : server.findAll("petRecords", "recordId", param.get("recordId").getAsLong())) {
                if (record.get("petId").equals(pet.get("id")) && record.get("type").getAsInt() == param.get("type").getAsInt()) {
                    server.remove("petRecords", record);
                    return null;
                }
            }
            throw new Refusal(300, "该记录已删除");
        });
        server.route("/pet/notice/open", (request, param) -> {
            JsonObject notice = notice(myPet(request, param), param.get("type").getAsInt(), true);
            for (String field : new String[]{"immuneStage", "immuneBrand", "lastTime", "nextTime", "noticeDay"}) {
                notice.add(field, param.get(field));
            }
            notice.addProperty("isOpen", true);
            notice.remove("pushed");
            notice.addProperty("setTime", System.currentTimeMillis());
            return null;
        });
        server.route("/pet/notice/close", (request, param) -> {
            notice(myPet(request, param), param.get("type").getAsInt(), false).addProperty("isOpen", false);
            return null;
        });
        server.route("/pet/notice/history", (request, param) -> server.record("notice", notice(myPet(request, param), param.get("type").getAsInt(), false)));
        server.route("/pet/notice/info", (request, param) -> {
            JsonObject notice = notice(myPet(request, param), param.get("type").getAsInt(), false);
            return server.record("notice", notice != null && notice.get("isOpen").getAsBoolean() ? notice : null);
        });
        server.route("/pet/notice/reOpen", (request, param) -> {
            JsonObject notice = notice(myPet(request, param), param.get("type").getAsInt(), false);
            if (notice == null) {
                throw new Refusal(300, "没有原来的提醒数据");
            }
            notice.addProperty("isOpen", true);
            return server.record("notice", notice);
        });
        server.route("/pet/notice/finish", (request, param) -> {
            JsonObject notice = openNotice(myPet(request, param), param.get("type").getAsInt());
            long now = System.currentTimeMillis();
            if (notice.get("type").getAsInt() == PetNoticeBean.NOTICE_TYPE_IMMUNE) {
                notice.addProperty("immuneStage", Math.min(4, notice.get("immuneStage").getAsInt() + 1));
            }
            notice.addProperty("lastTime", now);
            notice.addProperty("lastFinishTime", now);
            notice.addProperty("nextTime", now + cycle(notice).get("days").getAsLong() * DAY);
            notice.remove("pushed");
            return server.record("notice", notice);
        });
        server.route("/pet/notice/updateFinishTime", (request, param) -> {
            openNotice(myPet(request, param), param.get("type").getAsInt()).add("lastFinishTime", param.get("time"));
            return null;
        });
        ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "pet notices");
            thread.setDaemon(true);
            return thread;
        });
        timer.scheduleWithFixedDelay(this::pushDueNotices, 1, 1, TimeUnit.SECONDS);
    }

    /** Pushes each open notice whose day, noticeDay days ahead, has come (SET_DELAY after it was set at the soonest), once for each next time. */
    private void pushDueNotices() {
        synchronized (server) {
            for (JsonObject notice : new ArrayList<>(server.table("petNotices"))) {
                long nextTime = notice.get("nextTime").getAsLong();
                if (notice.get("isOpen").getAsBoolean() && nextTime > 0 && !notice.has("pushed")
                        && System.currentTimeMillis() >= Math.max(nextTime - notice.get("noticeDay").getAsLong() * DAY, notice.get("setTime").getAsLong() + SET_DELAY)) {
                    JsonObject pet = server.find("pets", "id", notice.get("petId"));
                    notice.addProperty("pushed", nextTime);
                    server.push(pet.get("uid").getAsLong(), 81021, server.record("displayType", 1, "petId", pet.get("id"),
                            "type", notice.get("type"), "content", pet.get("name").getAsString() + "该" + cycle(notice).get("name").getAsString() + "了"));
                }
            }
        }
    }

    private List<JsonObject> breeds(int raceId, boolean hotOnly) {
        List<JsonObject> breeds = new ArrayList<>();
        for (JsonObject breed : server.findAll("breeds", "raceId", raceId)) {
            if (!hotOnly || breed.get("hot").getAsInt() == 1) {
                breeds.add(breed);
            }
        }
        return breeds;
    }

    private JsonObject breed(long id) throws Refusal {
        JsonObject breed = server.find("breeds", "id", id);
        if (breed == null) {
            throw new Refusal(300, "请为您的宠物选择一个品种");
        }
        return breed.deepCopy();
    }

    private JsonObject food(int id) throws Refusal {
        JsonObject food = server.find("foods", "id", id);
        if (food == null) {
            throw new Refusal(6203, "没有相关主粮");
        }
        return food;
    }

    /** A date the app sends as year-month-day, as the time of that day's start. */
    private static long date(JsonElement date) throws Refusal {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(date.getAsString()).getTime();
        } catch (ParseException e) {
            throw new Refusal(300, "日期格式不对");
        }
    }

    /** The pet of the request's petId. */
    private JsonObject pet(JsonObject param) throws Refusal {
        JsonObject pet = server.find("pets", "id", param.get("petId").getAsLong());
        if (pet == null) {
            throw new Refusal(6205, "该宠物已删除");
        }
        return pet;
    }

    /** The pet of the request's petId, which must be the signed-in user's. */
    private JsonObject myPet(FY_CLIENT request, JsonObject param) throws Refusal {
        long uid = server.uid(request);
        JsonObject pet = pet(param);
        if (pet.get("uid").getAsLong() != uid) {
            throw new Refusal(6101, "用户没有该宠物");
        }
        return pet;
    }

    /** The pet's album: its shares in the shares table. */
    private List<JsonObject> shares(JsonObject pet) {
        return server.findAll("shares", "petId", pet.get("id"));
    }

    private JsonObject addRecord(JsonObject pet, int type, JsonElement content, JsonElement icon) {
        JsonObject record = server.record("recordId", server.nextId(), "petId", pet.get("id"), "type", type,
                "content", content, "icon", icon, "createTime", System.currentTimeMillis());
        return server.insert("petRecords", record);
    }

    /** The pet's notice of this type (a new closed one if create is set), or null. */
    private JsonObject notice(JsonObject pet, int type, boolean create) {
        for (JsonObject notice : server.findAll("petNotices", "petId", pet.get("id"))) {
            if (notice.get("type").getAsInt() == type) {
                return notice;
            }
        }
        return create ? server.insert("petNotices", server.record("petId", pet.get("id"), "type", type, "isOpen", false,
                "lastTime", 0, "nextTime", 0, "lastFinishTime", 0, "noticeDay", 0, "immuneStage", 0, "immuneBrand", 0)) : null;
    }

    private JsonObject openNotice(JsonObject pet, int type) throws Refusal {
        JsonObject notice = notice(pet, type, false);
        if (notice == null || !notice.get("isOpen").getAsBoolean()) {
            throw new Refusal(300, "该提醒已经失效");
        }
        return notice;
    }

    /** The notice type's name and cycle in days (for immunisation, of its stage). */
    private JsonObject cycle(JsonObject notice) {
        for (JsonObject cycle : server.findAll("noticeCycles", "type", notice.get("type"))) {
            if (!cycle.has("stage") || cycle.get("stage").equals(notice.get("immuneStage"))) {
                return cycle;
            }
        }
        return server.findAll("noticeCycles", "type", notice.get("type")).get(0);
    }
}

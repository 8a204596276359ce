// Stand-in for the app's face packs (FaceHttpProtocol's /maps routes), the photo editor's stickers (/system/sticker routes) and their files.
package yourpet.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import yourpet.server.AppServer.Refusal;

/**
 * The packs (faces: id, name, content, author, type 2 dynamic, status 1 new 2 hot, gold, oldGold,
 * color, maps: the names of its faces) and the stickers (stickerCategories, stickers by categoryId)
 * come from data/faces.json. What a user got is kept in faceBuys {uid, mapsId, gold, buyTime}, the
 * packs they use, in their order, in faceUses {uid, mapsIds}. A pack with gold costs its coins
 * (MallRoutes' coins) once; getting it again after removing it is free.
 *
 * Files: /faces/ID.zip is a pack as the app unpacks it (ID/ID.json, its icon, thumbs and images),
 * /faces/ID/NAME.png and /stickers/ID/NAME.png are one-colour pictures of the pack's or sticker's
 * colour (the operator's art is not here).
 */
class FaceRoutes {
    private final AppServer server;

    FaceRoutes(AppServer server) {
        this.server = server;
        server.route("/maps/list", (request, param) -> {
            long uid = server.uid(request);
            List<JsonObject> faces = new ArrayList<>();
            for (JsonObject face : ToolsRoutes.sorted(server.table("faces"), "id")) {
                faces.add(face(uid, face));
            }
            return server.record("maps", AppServer.page(faces, param.get("pageNum").getAsInt() - 1, param.get("pageSize").getAsInt()),
                    "count", faces.size());
        });
        server.route("/maps/info", (request, param) -> {
            long uid = server.uid(request);
            JsonObject face = pack(param.get("mapsId"));
            JsonArray maps = new JsonArray();
            for (int i = 1; i <= face.getAsJsonArray("maps").size(); i++) {
                maps.add(server.record("icon", file(face, "thumb" + i), "image", file(face, "image" + i)));
            }
            return server.record("mapsInfo", face(uid, face), "maps", maps);
        });
        server.route("/maps/buy", (request, param) -> {
            long uid = server.uid(request);
            JsonObject face = pack(param.get("mapsId"));
            if (bought(uid, face) == null) {
                int gold = face.get("gold").getAsInt();
                if (gold > 0) {
                    if (MallRoutes.coins(server, uid).get("coinCount").getAsInt() < gold) {
                        throw new Refusal(6502, "您的宠币不足");
                    }
                    MallRoutes.change(server, uid, 0, "兑换表情" + face.get("name").getAsString(), file(face, "icon"), -gold);
                }
                server.insert("faceBuys", server.record("uid", uid, "mapsId", face.get("id"), "gold", gold, "buyTime", System.currentTimeMillis()));
            }
            JsonArray ids = uses(uid).getAsJsonArray("mapsIds");
            if (!ids.contains(face.get("id"))) {
                JsonArray front = new JsonArray();
                front.add(face.get("id"));
                front.addAll(ids);
                uses(uid).add("mapsIds", front);
            }
            return null;
        });
        server.route("/maps/buyRecords", (request, param) -> {
            long uid = server.uid(request);
            List<JsonObject> records = new ArrayList<>();
            for (JsonObject buy : AppServer.before(server.findAll("faceBuys", "uid", uid), "buyTime", 0, Integer.MAX_VALUE)) {
                records.add(face(uid, server.find("faces", "id", buy.get("mapsId"))));
            }
            return server.record("buyRecords", AppServer.page(records, param.get("pageNum").getAsInt() - 1, param.get("pageSize").getAsInt()),
                    "count", records.size());
        });
        server.route("/maps/useList", (request, param) -> {
            long uid = server.uid(request);
            List<JsonObject> faces = new ArrayList<>();
            for (JsonElement id : uses(uid).getAsJsonArray("mapsIds")) {
                faces.add(face(uid, server.find("faces", "id", id)));
            }
            return server.record("useList", faces);
        });
        server.route("/maps/del", (request, param) -> {
            JsonArray ids = uses(server.uid(request)).getAsJsonArray("mapsIds");
            if (!ids.remove(param.get("mapsId"))) {
                throw new Refusal(300, "表情不存在");
            }
            return null;
        });
        server.route("/maps/seq", (request, param) -> {
            JsonObject uses = uses(server.uid(request));
            JsonArray order = param.getAsJsonArray("mapsIds");
            for (JsonElement id : uses.getAsJsonArray("mapsIds")) {
                if (!order.contains(id)) {
                    throw new Refusal(300, "参数错误");
                }
            }
            uses.add("mapsIds", order.deepCopy());
            return null;
        });
        server.route("/system/sticker/categoryList", (request, param) -> {
            server.uid(request);
            List<JsonObject> categories = new ArrayList<>();
            for (JsonObject category : ToolsRoutes.sorted(server.table("stickerCategories"), "id")) {
                categories.add(server.record("id", category.get("id"), "name", category.get("name"), "content", category.get("content"),
                        "icon", sticker(category, "icon")));
            }
            return server.record("categoryList", categories);
        });
        server.route("/system/sticker/categoryInfo", (request, param) -> {
            server.uid(request);
            JsonObject category = server.find("stickerCategories", "id", param.get("categoryId").getAsLong());
            if (category == null) {
                throw new Refusal(300, "贴纸不存在");
            }
            List<JsonObject> stickers = new ArrayList<>();
            for (JsonObject sticker : ToolsRoutes.sorted(server.findAll("stickers", "categoryId", category.get("id")), "id")) {
                stickers.add(server.record("id", sticker.get("id"), "icon", sticker(category, "thumb" + sticker.get("id")),
                        "image", sticker(category, "sticker" + sticker.get("id"))));
            }
            return server.record("name", category.get("name"), "icon", sticker(category, "icon"), "content", category.get("content"),
                    "stickers", stickers);
        });
        server.page("/faces/", this::faceFile);
        server.page("/stickers/", exchange -> {
            JsonObject category = server.find("stickerCategories", "id", idIn(exchange, "/stickers/"));
            if (category == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                reply(exchange, "image/png", png(category.get("color").getAsString()));
            }
        });
    }

    private JsonObject pack(JsonElement id) throws Refusal {
        JsonObject face = id == null ? null : server.find("faces", "id", id.getAsLong());
        if (face == null) {
            throw new Refusal(300, "表情不存在");
        }
        return face;
    }

    private JsonObject bought(long uid, JsonObject face) {
        for (JsonObject buy : server.findAll("faceBuys", "uid", uid)) {
            if (buy.get("mapsId").equals(face.get("id"))) {
                return buy;
            }
        }
        return null;
    }

    /** The user's packs in use, in their order (made empty on first use). */
    private JsonObject uses(long uid) {
        JsonObject uses = server.find("faceUses", "uid", uid);
        return uses != null ? uses : server.insert("faceUses", server.record("uid", uid, "mapsIds", new JsonArray()));
    }

    /** A pack as the app's FaceBean, with the user's state: bought (buyStatus, buyTime) and in use (download). */
    private JsonObject face(long uid, JsonObject face) {
        JsonObject bean = face.deepCopy();
        bean.remove("maps");
        bean.remove("color");
        bean.addProperty("icon", file(face, "icon"));
        bean.addProperty("image", file(face, "image"));
        bean.addProperty("authorIcon", file(face, "author"));
        bean.addProperty("downloadUrl", AppServer.HOST + "/faces/" + face.get("id").getAsLong() + ".zip");
        JsonObject buy = bought(uid, face);
        bean.addProperty("buyStatus", buy == null ? 0 : 1);
        bean.add("buyTime", buy == null ? null : buy.get("buyTime"));
        bean.addProperty("download", uses(uid).getAsJsonArray("mapsIds").contains(face.get("id")) ? 1 : 0);
        return bean;
    }

    private static String file(JsonObject face, String name) {
        return AppServer.HOST + "/faces/" + face.get("id").getAsLong() + "/" + name + ".png";
    }

    private static String sticker(JsonObject category, String name) {
        return AppServer.HOST + "/stickers/" + category.get("id").getAsLong() + "/" + name + ".png";
    }

    /** /faces/ID.zip, the pack as the app unpacks it, or /faces/ID/NAME.png, one of its pictures. */
    private void faceFile(HttpExchange exchange) throws Exception {
        boolean zip = exchange.getRequestURI().getPath().endsWith(".zip");
        JsonObject face = server.find("faces", "id", idIn(exchange, "/faces/"));
        if (face == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] png = png(face.get("color").getAsString());
        if (!zip) {
            reply(exchange, "image/png", png);
            return;
        }
        long id = face.get("id").getAsLong();
        JsonArray maps = new JsonArray();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (int i = 1; i <= face.getAsJsonArray("maps").size(); i++) {
                maps.add(server.record("id", i, "name", face.getAsJsonArray("maps").get(i - 1), "icon_path", "thumb\\" + i + ".png",
                        "image_path", "image\\" + i + ".png"));
                for (String dir : new String[]{"thumb/", "image/"}) {
                    out.putNextEntry(new ZipEntry(id + "/" + dir + i + ".png"));
                    out.write(png);
                }
            }
            out.putNextEntry(new ZipEntry(id + "/icon.png"));
            out.write(png);
            out.putNextEntry(new ZipEntry(id + "/" + id + ".json"));
            out.write(server.record("package_id", id, "icon", "icon.png", "maps", maps).toString().getBytes(StandardCharsets.UTF_8));
        }
        reply(exchange, "application/zip", bytes.toByteArray());
    }

    /** The number after the prefix of the request's path (/faces/12.zip, /faces/12/icon.png: 12). */
    private static long idIn(HttpExchange exchange, String prefix) {
        try {
            return Long.parseLong(exchange.getRequestURI().getPath().substring(prefix.length()).replaceAll("[/.].*", ""));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** A small picture of one colour (#rrggbb). */
    static byte[] png(String color) throws Exception {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.decode(color).getRGB();
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static void reply(HttpExchange exchange, String type, byte[] body) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }
}

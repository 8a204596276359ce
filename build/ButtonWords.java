/*
 * Writes a word on each placeholder picture that a button shows as its whole content (title bar
 * icons, image buttons, floating menus, the chat bar). Run once by a developer from the checkout,
 * its outputs committed (the build does not run it):
 *
 *     apt-get install -y fonts-wqy-zenhei     # a CJK font (fc-list :lang=zh lists none without it)
 *     java build/ButtonWords.java
 *
 * A PNG keeps its size and its colour (the one most of its pixels have, so a second run gives the
 * same file). A shape of XML becomes a PNG of the same size and name; a selector of shapes keeps
 * its states, each a PNG (NAME_pressed, NAME_normal, ...) with the word on its own colour.
 */
import javax.imageio.ImageIO;
import java.awt.*;
import java.awt.geom.*;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.*;

public class ButtonWords {
    static final File DIR = new File("src/main/res/drawable");
    static Font font;

    // A PNG of the project's: its name and its word.
    static final String[][] PICTURES = {
        {"title_back", "返回"}, {"icon_close", "取消"}, {"icon_setting", "设置"},
        {"selector_ic_setting", "设置"}, {"selector_ic_more", "更多"}, {"selector_ic_location", "地图"},
        {"selector_ic_pet_card", "名片"}, {"selector_ic_search", "搜索"}, {"icon_photo", "发布"},
        {"icon_more", "更多"}, {"icon_more_2", "更多"},
        {"add_icon", "添加"}, {"add_icon_clicked", "添加"}, {"down_icon", "减少"}, {"down_icon_clicked", "减少"},
        {"ic_like_slide", "喜欢"}, {"ic_unlike_slide", "忽略"},
        {"icon_boy_grey", "男孩"}, {"icon_boy_light", "男孩"}, {"icon_girl_grey", "女孩"}, {"icon_girl_light", "女孩"},
        {"icon_qzone_grey", "空间"}, {"icon_qzone_light", "空间"}, {"icon_sina_weibo_grey", "微博"},
        {"icon_sina_weibo_light", "微博"}, {"icon_weichat_grey", "微信"}, {"icon_weichat_light", "微信"},
        {"icon_take_picture", "拍照"}, {"location_gps_request", "定位"}, {"location_gps_requested", "定位"},
        {"mall_float_action_menu_me_icon", "我的"}, {"mall_float_action_menu_classify_icon", "分类"},
        {"mall_float_action_menu_shopping_carts_icon", "购物车"},
        {"message_bar_input_face_button", "表情"}, {"message_bar_input_text_button", "键盘"},
        {"message_bar_input_voice_button", "语音"},
        {"news_detail_collected", "收藏"}, {"news_detail_nucollected", "收藏"}, {"news_goto_top", "顶部"},
        {"pet_info_camera", "拍照"}, {"pet_info_event", "事项"}, {"pet_info_text", "文字"}, {"pet_info_video", "视频"},
        {"photo_crop_centercrop", "全图"}, {"photo_crop_scale", "缩放"},
        {"setting_bind_mobile", "手机"}, {"setting_unbind_mobile", "手机"}, {"setting_bind_qq", "QQ"},
        {"setting_unbind_qq", "QQ"}, {"setting_bind_wechat", "微信"}, {"setting_unbind_wechat", "微信"},
        {"setting_bind_weibo", "微博"}, {"setting_unbind_weibo", "微博"},
        {"space_add_record", "记录"}, {"space_add_record_close", "关闭"},
        {"switch_to_grid", "宫格"}, {"switch_to_list", "列表"}, {"sym_keyboard_delete_holo_dark", "删除"},
        {"tally_camera_icon", "拍照"}, {"card_more_icon", "展"}, {"card_more_icon_up", "收"},
        {"controller_close", "删除"}, {"controller_flip", "翻转"}, {"controller_input", "文字"},
        {"controller_zoom", "缩放"}, {"help_public_add_img2", "添加"}, {"help_public_add_pet", "添加"},
    };

    // A shape of XML that becomes a PNG: name, size, fill, stroke (or -), word.
    static final String[][] SHAPES = {
        {"hover_camera", "48", "FF8A3D", "FFFFFF", "拍照"}, {"hover_video", "48", "4A90E2", "FFFFFF", "视频"},
        {"hover_album", "48", "4CAF50", "FFFFFF", "相册"}, {"video_play", "48", "88000000", "FFFFFF", "播放"},
    };

    // A selector of shapes: name, size, state, then per item: the item's state attribute (or -), its
    // file's suffix, its colour; the last item is the default.
    static final String[][] SELECTORS = {
        {"selector_ic_add", "24", "添加", "state_pressed", "pressed", "B0BEC5", "-", "normal", "546E7A"},
        {"selector_ic_add_friend", "24", "添加好友", "state_pressed", "pressed", "B0BEC5", "-", "normal", "546E7A"},
        {"selector_ic_menu_more", "24", "分类", "state_pressed", "pressed", "B0BEC5", "-", "normal", "546E7A"},
        {"selector_ic_photo", "24", "发布", "state_pressed", "pressed", "B0BEC5", "-", "normal", "546E7A"},
        {"selector_ic_qrcode", "24", "二维码", "state_pressed", "pressed", "B0BEC5", "-", "normal", "546E7A"},
        {"selector_ic_person_info", "24", "资料", "state_pressed", "pressed", "C5CAE9", "-", "normal", "5C6BC0"},
        {"video_volume_selector", "28", "声音", "state_checked", "on", "FF8A3D", "-", "off", "88999999"},
    };

    public static void main(String[] args) throws Exception {
        File ttc = new File("/usr/share/fonts/truetype/wqy/wqy-zenhei.ttc");
        if (!ttc.exists()) throw new IllegalStateException("no CJK font: apt-get install -y fonts-wqy-zenhei");
        font = Font.createFonts(ttc)[0];
        for (String[] p : PICTURES) {
            File file = new File(DIR, p[0] + ".png");
            BufferedImage old = ImageIO.read(file);
            Color fill = mostColour(old);
            BufferedImage img = new BufferedImage(old.getWidth(), old.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = graphics(img);
            g.setColor(fill);
            g.fillRect(0, 0, img.getWidth(), img.getHeight());
            word(g, p[1], fill, new Rectangle(0, 0, img.getWidth(), img.getHeight()));
            ImageIO.write(img, "png", file);
        }
        for (String[] s : SHAPES) {
            int size = Integer.parseInt(s[1]);
            BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = graphics(img);
            Color fill = colour(s[2]);
            g.setColor(fill);
            g.fill(new Ellipse2D.Float(0, 0, size, size));
            g.setColor(colour(s[3]));
            g.setStroke(new BasicStroke(2));
            g.draw(new Ellipse2D.Float(1, 1, size - 2, size - 2));
            int inset = size * 3 / 20;
            word(g, s[4], fill.getAlpha() < 255 ? Color.BLACK : fill, new Rectangle(inset, inset, size - 2 * inset, size - 2 * inset));
            ImageIO.write(img, "png", new File(DIR, s[0] + ".png"));
            new File(DIR, s[0] + ".xml").delete();
        }
        for (String[] s : SELECTORS) {
            int size = Integer.parseInt(s[1]);
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                    + "<selector xmlns:android=\"http://schemas.android.com/apk/res/android\">\n");
            for (int i = 3; i < s.length; i += 3) {
                String file = s[0] + "_" + s[i + 1];
                BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g = graphics(img);
                Color fill = colour(s[i + 2]);
                g.setColor(fill);
                g.fill(new RoundRectangle2D.Float(0, 0, size, size, size / 3f, size / 3f));
                word(g, s[2], fill.getAlpha() < 255 ? Color.BLACK : fill, new Rectangle(0, 0, size, size));
                ImageIO.write(img, "png", new File(DIR, file + ".png"));
                xml.append("    <item ").append(s[i].equals("-") ? "" : "android:" + s[i] + "=\"true\" ")
                        .append("android:drawable=\"@drawable/").append(file).append("\" />\n");
            }
            Files.writeString(new File(DIR, s[0] + ".xml").toPath(), xml.append("</selector>\n").toString());
        }
    }

    static Graphics2D graphics(BufferedImage img) {
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        return g;
    }

    // The word as large as it fits in the box, on one line or two (the longer half on top), in
    // white or near black, whichever reads better on the fill.
    static void word(Graphics2D g, String word, Color fill, Rectangle box) {
        String[] best = {word};
        float bestSize = fit(g, best, box);
        if (word.length() >= 3) {
            int half = (word.length() + 1) / 2;
            String[] two = {word.substring(0, half), word.substring(half)};
            float size = fit(g, two, box);
            if (size > bestSize) {
                best = two;
                bestSize = size;
            }
        }
        g.setFont(font.deriveFont(bestSize));
        g.setColor(contrast(fill, Color.WHITE) >= contrast(fill, new Color(0x212121)) ? Color.WHITE : new Color(0x212121));
        FontMetrics m = g.getFontMetrics();
        float lineHeight = bestSize;
        float top = box.y + (box.height - lineHeight * best.length) / 2f;
        for (int i = 0; i < best.length; i++) {
            float width = (float) m.getStringBounds(best[i], g).getWidth();
            float baseline = top + lineHeight * i + lineHeight * 0.88f;
            g.drawString(best[i], box.x + (box.width - width) / 2f, baseline);
        }
    }

    static float fit(Graphics2D g, String[] lines, Rectangle box) {
        float size = Math.min(box.height / (float) lines.length, 40);
        for (; size > 6; size -= 0.5f) {
            FontMetrics m = g.getFontMetrics(font.deriveFont(size));
            boolean fits = true;
            for (String line : lines) fits &= m.getStringBounds(line, g).getWidth() <= box.width - 1;
            if (fits) break;
        }
        return size;
    }

    static Color mostColour(BufferedImage img) {
        Map<Integer, Integer> counts = new HashMap<>();
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++) counts.merge(img.getRGB(x, y), 1, Integer::sum);
        return new Color(Collections.max(counts.entrySet(), Map.Entry.comparingByValue()).getKey(), true);
    }

    static Color colour(String hex) {
        long v = Long.parseLong(hex, 16);
        return new Color((int) (hex.length() == 6 ? 0xFF000000L | v : v), true);
    }

    static double contrast(Color a, Color b) {
        double la = luminance(a), lb = luminance(b);
        return (Math.max(la, lb) + 0.05) / (Math.min(la, lb) + 0.05);
    }

    static double luminance(Color c) {
        double[] v = {c.getRed() / 255.0, c.getGreen() / 255.0, c.getBlue() / 255.0};
        for (int i = 0; i < 3; i++) v[i] = v[i] <= 0.03928 ? v[i] / 12.92 : Math.pow((v[i] + 0.055) / 1.055, 2.4);
        return 0.2126 * v[0] + 0.7152 * v[1] + 0.0722 * v[2];
    }
}

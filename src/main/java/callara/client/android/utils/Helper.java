package callara.client.android.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.webkit.WebView;

import java.util.Calendar;
import java.util.Locale;

public class Helper {
    private static Typeface sCustomTypeface;

    /** Big-endian: bytes[0] is the highest byte. */
    public static byte[] int2Bytes(int value) {
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    public static int bytes2Int(byte[] bytes) {
        return ((bytes[0] & 0xff) << 24) | ((bytes[1] & 0xff) << 16) | ((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff);
    }

    /** A colour such as "#ff8800" or "ff8800"; defColor when empty or unreadable. */
    public static int parseColor(String color, int defColor) {
        if (TextUtils.isEmpty(color)) {
            return defColor;
        }
        try {
            return Color.parseColor(color.startsWith("#") ? color : "#" + color);
        } catch (IllegalArgumentException e) {
            return defColor;
        }
    }

    public static Spanned fromHtml(String html) {
        return Html.fromHtml(html == null ? "" : html);
    }

    public static void setPrimaryClip(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
    }

    /** Whether the window is laid out under a translucent status bar (KitKat and later). */
    public static boolean isFullScreen() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isDestroyedActivity(Activity activity) {
        return activity == null || activity.isFinishing()
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed());
    }

    public static synchronized Typeface getCustomTypeface(Context context) {
        if (sCustomTypeface == null) {
            sCustomTypeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
        }
        return sCustomTypeface;
    }

    /** A Bluetooth address in the form "AA:BB:CC:DD:EE:FF", from one with or without colons. */
    public static String getMac(String mac) {
        String hex = mac.replace(":", "").toUpperCase(Locale.US);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hex.length(); i += 2) {
            if (i > 0) {
                sb.append(':');
            }
            sb.append(hex, i, Math.min(hex.length(), i + 2));
        }
        return sb.toString();
    }

    /** Xiaomi phones get their pushes through Xiaomi's own service, the others through XG. */
    public static boolean isUsedXiaomiPush() {
        return DeviceUtils.isXiaomiBrand();
    }

    /** The keep-alive daemon serves the XG push connection, so it runs where Xiaomi push is not used. */
    public static boolean isUsedProcessDaemon() {
        return !isUsedXiaomiPush();
    }

    /**
     * Whether the optional update was already offered today; the first call of a day answers false
     * and records the day.
     */
    public static boolean isCheckedVersion(Context context) {
        LocalPreferencesHelper helper = new LocalPreferencesHelper(context, "common");
        Calendar now = Calendar.getInstance();
        int today = now.get(Calendar.YEAR) * 1000 + now.get(Calendar.DAY_OF_YEAR);
        if (helper.getInt("checked_version_day") == today) {
            return true;
        }
        helper.saveOrUpdate("checked_version_day", today);
        return false;
    }

    /** The channel (packet id) from the manifest's meta-data "PACKET_ID"; 0 when there is none. */
    public static int getChannelNumber(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? 0 : info.metaData.getInt("PACKET_ID");
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** Drops the blanks and empty lines around line breaks. */
    public static String trimSpaceBetweenWrap(String text) {
        return text == null ? null : text.replaceAll("\\s*\\n\\s*", "\n").trim();
    }

    public static void clearWebViewCache(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebView webView = new WebView(activity);
                webView.clearCache(true);
                webView.destroy();
            }
        });
    }

    public static String getFileNameNoExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }
}

package yourpet.client.android.corelibrary;

import android.content.Context;
import android.text.TextUtils;

/**
 * Addresses of the image sizes and formats the image server (Qiniu-style processing parameters)
 * makes from an uploaded picture. S = square crop, SS = scaled so its short side is that size,
 * WebP = the same in WebP. Anything but an http(s) address (a local file, empty) stays as it is.
 */
public class ImageDisplayer {

    private static String process(String url, String params) {
        if (TextUtils.isEmpty(url) || !url.startsWith("http") || url.contains("?")) {
            return url;
        }
        return url + "?" + params;
    }

    private static String square(String url, int size, boolean webp) {
        return process(url, "imageView2/1/w/" + size + "/h/" + size + (webp ? "/format/webp" : ""));
    }

    public static String getS60PicUrl(String url) {
        return square(url, 60, false);
    }

    public static String getS100PicUrl(String url) {
        return square(url, 100, false);
    }

    public static String getS150PicUrl(String url) {
        return square(url, 150, false);
    }

    public static String getSS300PicUrl(String url) {
        return process(url, "imageView2/3/w/300/h/300");
    }

    public static String getSS600PicUrl(String url) {
        return process(url, "imageView2/3/w/600/h/600");
    }

    public static String getWebP160PicUrl(String url) {
        return square(url, 160, true);
    }

    public static String getWebP320PicUrl(String url) {
        return square(url, 320, true);
    }

    public static String getWebP480PicUrl(String url) {
        return square(url, 480, true);
    }

    /** The whole picture in WebP. */
    public static String getWebPPicUrl(String url) {
        return process(url, "imageMogr2/format/webp");
    }

    /** A shared picture in WebP, no wider than the screen. */
    public static String useWebpShareImage(Context context, String url) {
        return process(url, "imageView2/2/w/" + context.getResources().getDisplayMetrics().widthPixels + "/format/webp");
    }
}

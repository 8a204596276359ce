package callara.client.android.utils;

import android.graphics.Color;
import android.graphics.Paint;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {
    private static final int MATCH_COLOR = Color.parseColor("#fe6d4e");

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isEmptyOrBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    /** s without line breaks. */
    public static String filterNewline(String s) {
        return s == null ? null : s.replaceAll("[\\r\\n]", "");
    }

    /** s with every run of blanks and line breaks made one space, and trimmed. */
    public static String filterSpace(String s) {
        return s == null ? null : s.replaceAll("\\s+", " ").trim();
    }

    /** Plain text for an HTML page: each line break becomes <br/>. */
    public static String replaceEnterToBr(String s) {
        return s == null ? null : s.replaceAll("\\r?\\n", "<br/>");
    }

    /** The width in pixels of text drawn at the given text size. */
    public static float getTextWidth(String text, int textSize) {
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        return paint.measureText(text);
    }

    /** text with each occurrence of keyword coloured; null when keyword does not occur. */
    public static SpannableString getMatchSpannableString(String text, String keyword) {
        if (isEmpty(text) || isEmpty(keyword) || !text.contains(keyword)) {
            return null;
        }
        SpannableString span = new SpannableString(text);
        for (int i = text.indexOf(keyword); i >= 0; i = text.indexOf(keyword, i + keyword.length())) {
            span.setSpan(new ForegroundColorSpan(MATCH_COLOR), i, i + keyword.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        return span;
    }

    /** The image number in a news image id such as "<!--IMG#3-->"; 0 when it holds none. */
    public static int findImagePosition(String imageId) {
        if (imageId == null) {
            return 0;
        }
        Matcher m = Pattern.compile("(\\d+)\\D*$").matcher(imageId);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }
}

package callara.client.android.uilibrary.utils;

/**
 * Cuts texts for places with a character limit (e.g. 140 for a Weibo post).
 */
public class LimitStringUtil {

    private LimitStringUtil() {
    }

    /**
     * Returns the text itself when it has at most maxLength characters, else its first
     * maxLength - 3 characters followed by "...". Null stays null.
     */
    public static String limitString(String text, int maxLength) {
        if (text == null || text.length() <= maxLength) {
            return text;
        }
        return text.substring(0, Math.max(0, maxLength - 3)) + "...";
    }
}

package callara.client.android.utils;

import java.util.regex.Pattern;

/** Checks of what the user typed. */
public class ValidationUtils {
    private static final Pattern CHINA_MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
    private static final Pattern NUMBER = Pattern.compile("^\\d+$");

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** Also true for text of blanks only. */
    public static boolean isEmptyOrNull(String s) {
        return s == null || s.trim().length() == 0;
    }

    /** An 11-digit mainland mobile number. */
    public static boolean isChinaMobileNumberValidation(String s) {
        return s != null && CHINA_MOBILE.matcher(s).matches();
    }

    /** 6 to 16 characters. */
    public static boolean isPassword(String s) {
        return length(s, 6, 16);
    }

    public static boolean isNumber(String s) {
        return s != null && NUMBER.matcher(s).matches();
    }

    public static boolean length(String s, int min, int max) {
        return s != null && s.length() >= min && s.length() <= max;
    }
}

package callara.client.android.utils;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** Dates and times in the device's time zone; months are 1..12. */
public class TimeUtils {
    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;
    private static final int[] HOROSCOPE_START_DAY = {20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22};

    private static Calendar calendar(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        return c;
    }

    private static String format(String pattern, long time) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(time));
    }

    public static int getYear(long time) {
        return calendar(time).get(Calendar.YEAR);
    }

    public static int getMonth(long time) {
        return calendar(time).get(Calendar.MONTH) + 1;
    }

    public static int getDay(long time) {
        return calendar(time).get(Calendar.DAY_OF_MONTH);
    }

    /** The hour of the day with its minutes as a fraction, e.g. 13.5 at 13:30. */
    public static float getHour(long time) {
        Calendar c = calendar(time);
        return c.get(Calendar.HOUR_OF_DAY) + c.get(Calendar.MINUTE) / 60f;
    }

    /** The start (00:00) of the day that holds time. */
    public static long getDayMills(long time) {
        Calendar c = calendar(time);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** The start of the given day (month 1..12). */
    public static long getMillsFromDate(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day);
        return c.getTimeInMillis();
    }

    /** Calendar days from start's day to end's day. */
    public static int getIntervalDay(long start, long end) {
        return (int) Math.round((getDayMills(end) - getDayMills(start)) / (double) DAY);
    }

    /** Whole years since birthday (0 for none or a future one). */
    public static int getUserAge(long birthday) {
        if (birthday <= 0) {
            return 0;
        }
        Calendar birth = calendar(birthday);
        Calendar now = Calendar.getInstance();
        int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        if (now.get(Calendar.MONTH) < birth.get(Calendar.MONTH)
                || now.get(Calendar.MONTH) == birth.get(Calendar.MONTH)
                && now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH)) {
            age--;
        }
        return Math.max(0, age);
    }

    /** A pet's age: "2岁3个月", "5个月", or "12天" when younger than a month; "" without a birthday. */
    public static String getPetAge(long birthday) {
        if (birthday <= 0) {
            return "";
        }
        Calendar birth = calendar(birthday);
        Calendar now = Calendar.getInstance();
        int months = (now.get(Calendar.YEAR) - birth.get(Calendar.YEAR)) * 12 + now.get(Calendar.MONTH) - birth.get(Calendar.MONTH);
        if (now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH)) {
            months--;
        }
        if (months <= 0) {
            return Math.max(0, getIntervalDay(birthday, now.getTimeInMillis())) + "天";
        }
        if (months < 12) {
            return months + "个月";
        }
        return months / 12 + "岁" + (months % 12 > 0 ? months % 12 + "个月" : "");
    }

    /** The sign of a birthday (month 1..12): 1 水瓶座 ... 12 摩羯座, as EditHoroscopeActivity lists them. */
    public static int getHoroscope(int month, int day) {
        int sign = day >= HOROSCOPE_START_DAY[month - 1] ? month : month - 1;
        return sign == 0 ? 12 : sign;
    }

    /** The do-not-disturb hours: 22:00 to 08:00. */
    public static boolean isHarassTime() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        return hour >= 22 || hour < 8;
    }

    /** A duration in ms as "1小时5分钟" or "35分钟" (minutes rounded up). */
    public static String getHardwareCardTime(long mills) {
        int minutes = (int) Math.ceil(mills / 1000L / 60.0f);
        return minutes >= 60 ? minutes / 60 + "小时" + minutes % 60 + "分钟" : minutes + "分钟";
    }

    /** A play length in ms as "m:ss" or "h:mm:ss". */
    public static String getPlayTime(long mills) {
        long seconds = mills / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /** How long ago: 刚刚, N分钟前, N小时前 (today), 昨天 HH:mm, MM-dd this year, else yyyy-MM-dd. */
    public static String timeFormat(long time) {
        long now = System.currentTimeMillis();
        long diff = now - time;
        long today = getDayMills(now);
        if (diff < MINUTE) {
            return "刚刚";
        } else if (diff < HOUR) {
            return diff / MINUTE + "分钟前";
        } else if (time >= today) {
            return diff / HOUR + "小时前";
        } else if (time >= today - DAY) {
            return format("昨天 HH:mm", time);
        } else if (getYear(time) == getYear(now)) {
            return format("MM-dd", time);
        }
        return format("yyyy-MM-dd", time);
    }

    public static String timeFormat3(long time) {
        return format("yyyy-MM-dd", time);
    }

    public static String timeFormat4(long time) {
        return format("yyyy-MM-dd HH:mm:ss", time);
    }

    public static String timeFormat5(long time) {
        return format("yyyy年M月d日", time);
    }

    public static String timeFormat6(long time) {
        return format("M月d日", time);
    }

    public static String timeFormatSquareRank(long time) {
        return format("yyyy年M月d日", time);
    }

    /** For the chat list: HH:mm today, 昨天, MM-dd this year, else yyyy-MM-dd. */
    public static String timeFormatForChats(long time) {
        long now = System.currentTimeMillis();
        long today = getDayMills(now);
        if (time >= today) {
            return format("HH:mm", time);
        } else if (time >= today - DAY) {
            return "昨天";
        } else if (getYear(time) == getYear(now)) {
            return format("MM-dd", time);
        }
        return format("yyyy-MM-dd", time);
    }

    /** For the time lines inside a chat, in the device's 12/24-hour clock. */
    public static String timeFormatToChat(Context context, long time) {
        String clock = DateFormat.is24HourFormat(context) ? "HH:mm" : "a h:mm";
        long now = System.currentTimeMillis();
        long today = getDayMills(now);
        if (time >= today) {
            return format(clock, time);
        } else if (time >= today - DAY) {
            return format("昨天 " + clock, time);
        } else if (getYear(time) == getYear(now)) {
            return format("MM-dd " + clock, time);
        }
        return format("yyyy-MM-dd " + clock, time);
    }
}

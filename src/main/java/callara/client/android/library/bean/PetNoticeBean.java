/*
 * Holds one care reminder for a pet: its type code, its on/off state, its last, next and
 * last-finished times, and its repeat interval in days. getName prefers a stored name and
 * otherwise falls back to a fixed label looked up by type. getNextTime trims nextTime down to the
 * start of its calendar day. The constants list type codes 1 to 11.
 */
package callara.client.android.library.bean;

import android.text.TextUtils;

import callara.client.android.utils.TimeUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class PetNoticeBean implements Serializable {

    private static final long serialVersionUID = 31893831745377259L;
    /**
     * 免疫
     */
    public static final int NOTICE_TYPE_IMMUNE = 1; // 免疫
    /**
     * 体内驱虫
     */
    public static final int NOTICE_TYPE_ANTI_WORMS = 2; // 体内驱虫
    /**
     * 体外驱虫
     */
    public static final int NOTICE_TYPE_ANTI_WORMS_OUTSIDE = 3; // 体外驱虫
    /**
     * 洗澡
     */
    public static final int NOTICE_TYPE_BATH = 4; // 洗澡
    /**
     * 体检
     */
    public static final int NOTICE_TYPE_PHYSICAL_EXAMINATION = 5; // 体检
    /**
     * 挤肛门腺
     */
    public static final int NOTICE_TYPE_ANUS_PUSH = 6; // 挤肛门腺
    /**
     * 剪指甲
     */
    public static final int NOTICE_TYPE_TRIM_NAILS = 7; // 剪指甲
    /**
     * 剪毛
     */
    public static final int NOTICE_TYPE_SHEARING = 8; // 剪毛
    /**
     * 刷牙
     */
    public static final int NOTICE_TYPE_BRUSHING_TEETH = 9; // 刷牙
    /**
     * 耳道清理
     */
    public static final int NOTICE_TYPE_EAR_CLEANING = 10; // 耳道清理
    /**
     * 清洁眼睛
     */
    public static final int NOTICE_TYPE_EYE_CLEANING = 11; // 清洁眼睛

    /**
     * The type also serves as the index into getName's label table, so the codes must stay aligned
     * with that table's order.
     */
    public int type; //1免疫、2体内驱虫、3体外驱虫、4洗澡、5体检、6挤肛门腺、 7-剪指甲、8-剪毛 9-  刷牙 10-  耳道清理 11- 清洁眼睛
    public String icon;

    /* 是否打开 */
    public boolean isOpen;

    /* 宠物ID */
    public long petId;

    /* 最近一次时间(毫秒) */
    public long lastTime;

    /* 下一次时间(毫秒) */
    public long nextTime;

    /* 上一次完成时间(毫秒) */
    public long lastFinishTime;

    /* 提醒间隔天数 */
    public int noticeDay;

    /* 名字 */
    private String name;

    /**
     * A non-empty stored name always wins. Otherwise the type picks the label; for example, type 4
     * gives 洗澡, and type 12 or higher gives an empty string.
     */
    public String getName() {
        String notice = name;
        if (!TextUtils.isEmpty(notice))
            return notice;

        // Index 0 is an empty placeholder, so each label sits at its own type code and type 0
        // returns an empty string.
        String[] noticeDesArray = {"", "免疫", "体内驱虫", "体外驱虫", "洗澡", "体检", "挤肛门腺", "剪指甲", "剪毛", "刷牙", "耳道清理", "清洁眼睛"};
        if (noticeDesArray == null || type >= noticeDesArray.length)
            return "";

        return noticeDesArray[type];
    }

    /**
     * Stores the raw value. Only getNextTime trims it, and the field itself is never rounded.
     */
    public void setNextTime(long nextTime) {
        this.nextTime = nextTime;
    }

    /**
     * Formats nextTime through TimeUtils.timeFormat3 and parses the result with yyyy-MM-dd. parse
     * reads only the leading date, so the result is that day's midnight in the default time zone.
     * The field itself is left unchanged.
     */
    public long getNextTime() {
        long time = 0;
        try {
            /* 只保留到日期 */
            String dateStr = TimeUtils.timeFormat3(nextTime);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            time = sdf.parse(dateStr).getTime();
        } catch (ParseException e) {
            // On a parse failure the raw nextTime is returned, so callers still get a value,
            // though it is not trimmed to a day.
            time = nextTime;
            e.printStackTrace();
        }
        return time;
    }
}

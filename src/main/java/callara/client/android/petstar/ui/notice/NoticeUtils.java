/*
 * Maps a notice type number to its drawable icon through one static lookup; the private
 * constructor keeps the class from being instantiated.
 */
package callara.client.android.petstar.ui.notice;

import callara.client.android.petstar.R;

public class NoticeUtils {

    private NoticeUtils() {
    }

    /**
     * Types 1 to 11 each have their own icon; any other value falls back to the same drawable as
     * type 2.
     */
    public static int getNoticeResourceId(int type) {
        int resId = R.drawable.ic_anti_worms;
        switch (type) {
            case 1:
                resId = R.drawable.ic_immune;
                break;
            case 2:
                resId = R.drawable.ic_anti_worms;
                break;
            case 3:
                resId = R.drawable.ic_anti_worms_outside;
                break;
            case 4:
                resId = R.drawable.ic_bath;
                break;
            case 5:
                resId = R.drawable.ic_physical_examination;
                break;
            case 6:
                resId = R.drawable.ic_push_anus;
                break;
            case 7:
                resId = R.drawable.ic_trim_nails;
                break;
            case 8:
                resId = R.drawable.ic_cut_hair;
                break;
            case 9:
                resId = R.drawable.ic_brushing_teeth;
                break;
            case 10:
                resId = R.drawable.ic_clear_ear;
                break;
            case 11:
                resId = R.drawable.ic_clear_eyes;
                break;
        }
        return resId;
    }
}

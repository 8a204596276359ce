package callara.client.android.library;

import android.content.Context;

import callara.client.android.utils.ScreenUtils;

/** Sizes used by chat messages. */
public class MessageUtils {
    private static final int IMAGE_MAX_SIDE_DP = 135;
    private static final int IMAGE_MIN_SIDE_DP = 60;

    /**
     * Writes into widthAndHeight the size in pixels of an image message bubble for a picture of
     * width x height: the aspect ratio is kept with the longer side at 135dp, the shorter side is
     * held at 60dp or more. An unknown size gives a square bubble.
     */
    public static void getImageMessageWidthAndHeight(Context context, int[] widthAndHeight, int width, int height) {
        int max = ScreenUtils.dp2px(context, IMAGE_MAX_SIDE_DP);
        int min = ScreenUtils.dp2px(context, IMAGE_MIN_SIDE_DP);
        if (width <= 0 || height <= 0) {
            widthAndHeight[0] = max;
            widthAndHeight[1] = max;
        } else if (width >= height) {
            widthAndHeight[0] = max;
            widthAndHeight[1] = Math.max(min, (int) ((long) max * height / width));
        } else {
            widthAndHeight[0] = Math.max(min, (int) ((long) max * width / height));
            widthAndHeight[1] = max;
        }
    }
}

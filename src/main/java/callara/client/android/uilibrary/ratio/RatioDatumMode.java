package callara.client.android.uilibrary.ratio;

import android.view.View;

/**
 * Which side of a ratio layout is measured as given (the datum); the other side follows the ratio.
 */
public enum RatioDatumMode {
    DATUM_WIDTH, DATUM_HEIGHT;

    /**
     * Returns the two measure specs {width, height} with the non-datum side fixed to
     * datum * relativeRatio / datumRatio. A ratio of 0 leaves both specs unchanged.
     */
    int[] measure(int widthMeasureSpec, int heightMeasureSpec, float datumRatio, float relativeRatio) {
        if (datumRatio <= 0 || relativeRatio <= 0) {
            return new int[]{widthMeasureSpec, heightMeasureSpec};
        }
        if (this == DATUM_WIDTH) {
            int width = View.MeasureSpec.getSize(widthMeasureSpec);
            int height = (int) (width * relativeRatio / datumRatio);
            return new int[]{View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)};
        }
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        int width = (int) (height * relativeRatio / datumRatio);
        return new int[]{View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)};
    }
}

package callara.client.android.petstar.ui.hardware.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

/**
 * Sleep chart: one bar per hour whose height shows the sleep level.
 */
public class HistogramView extends BasicMapView {

    /** Bar top per sleep level 1 (deep sleep), 2 (light sleep) and 3 (awake). */
    public static final float[] LEVEL_ARRAY = {0.2f, 0.5f, 0.85f};
    private static final int[] LEVEL_COLORS = {0xFF5F4BD8, 0xFF9A8CF2, 0xFFFFC23D};

    public HistogramView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawPoints(Canvas canvas, float bottom) {
        float slot = toX(1) - toX(0);
        for (Point p : mPoints) {
            mPaint.setColor(LEVEL_COLORS[levelIndex(p.getY())]);
            float left = toX(p.getX());
            canvas.drawRect(left + slot * 0.1f, toY(p.getY()), left + slot * 0.9f, bottom, mPaint);
        }
    }

    private static int levelIndex(float y) {
        for (int i = 0; i < LEVEL_ARRAY.length; i++) {
            if (LEVEL_ARRAY[i] == y) {
                return i;
            }
        }
        return LEVEL_ARRAY.length - 1;
    }
}

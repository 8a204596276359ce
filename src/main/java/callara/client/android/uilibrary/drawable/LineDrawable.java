package callara.client.android.uilibrary.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Background for a timeline list: a thin grey vertical line a little in from the left edge,
 * running the full height.
 */
public class LineDrawable extends Drawable {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mLineX;

    public LineDrawable(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        mLineX = 30 * density;
        mPaint.setColor(0xffdddddd);
        mPaint.setStrokeWidth(Math.max(1, density));
    }

    @Override
    public void draw(Canvas canvas) {
        float x = getBounds().left + mLineX;
        canvas.drawLine(x, getBounds().top, x, getBounds().bottom, mPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}

package callara.client.android.petstar;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.facebook.drawee.drawable.ProgressBarDrawable;

/**
 * Fresco's load progress for share pictures, drawn as a ring in the middle of the picture that
 * fills clockwise (the drawable level, 0..10000) in the set colour; hidden before any progress.
 */
public class ShareLoadProgressBarDrawable extends ProgressBarDrawable {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    @Override
    public void draw(Canvas canvas) {
        int level = getLevel();
        if (level == 0 || level >= 10000) {
            return;
        }
        Rect bounds = getBounds();
        float radius = Math.min(bounds.width(), bounds.height()) / 10f;
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(radius / 4);
        mRect.set(bounds.centerX() - radius, bounds.centerY() - radius, bounds.centerX() + radius,
                bounds.centerY() + radius);
        mPaint.setColor(0x33000000);
        canvas.drawOval(mRect, mPaint);
        mPaint.setColor(getColor());
        canvas.drawArc(mRect, -90, 360f * level / 10000, false, mPaint);
    }
}

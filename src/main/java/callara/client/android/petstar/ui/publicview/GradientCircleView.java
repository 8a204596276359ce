package callara.client.android.petstar.ui.publicview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring showing a percentage (e.g. a tracker's battery): a grey track with an arc from the top,
 * clockwise, shaded from red (empty) to green (full).
 */
public class GradientCircleView extends View {

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    private int mPercent;

    public GradientCircleView(Context context) {
        this(context, null);
    }

    public GradientCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float stroke = 3 * getResources().getDisplayMetrics().density;
        mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setStrokeWidth(stroke);
        mTrackPaint.setColor(0xffe5e5e5);
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeWidth(stroke);
        mArcPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * 0..100; values outside are clamped. Call invalidate() to redraw.
     */
    public void setPercent(int percent) {
        mPercent = Math.max(0, Math.min(100, percent));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = mArcPaint.getStrokeWidth() / 2;
        float size = Math.min(getWidth(), getHeight());
        mBounds.set((getWidth() - size) / 2 + inset, (getHeight() - size) / 2 + inset,
                (getWidth() + size) / 2 - inset, (getHeight() + size) / 2 - inset);
        canvas.drawOval(mBounds, mTrackPaint);
        mArcPaint.setShader(new SweepGradient(mBounds.centerX(), mBounds.centerY(),
                new int[]{Color.RED, Color.YELLOW, Color.GREEN}, null));
        canvas.save();
        canvas.rotate(-90, mBounds.centerX(), mBounds.centerY());
        canvas.drawArc(mBounds, 0, 360f * mPercent / 100, false, mArcPaint);
        canvas.restore();
    }
}

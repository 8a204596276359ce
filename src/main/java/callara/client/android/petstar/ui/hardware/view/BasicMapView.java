package callara.client.android.petstar.ui.hardware.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import callara.client.android.petstar.ui.hardware.HealthAnimController;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the day charts: points with x in hours (0 to 24) and y as a fraction of the height from
 * the top (0 top, 1 bottom), drawn growing from the bottom while the shared animation runs.
 */
public abstract class BasicMapView extends View implements ValueAnimator.AnimatorUpdateListener {

    public static class Point {
        private final float x;
        private final float y;

        public Point(float x, float y) {
            this.x = x;
            this.y = y;
        }

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }
    }

    protected static final float MAX_X = 24f;

    protected final List<Point> mPoints = new ArrayList<>();
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mAxisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private HealthAnimController mAnimController;

    public BasicMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mAxisPaint.setColor(0xFF999999);
        mAxisPaint.setTextSize(10 * getResources().getDisplayMetrics().scaledDensity);
        mAxisPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setPoints(List<Point> points) {
        mPoints.clear();
        if (points != null) {
            mPoints.addAll(points);
        }
        invalidate();
    }

    public void setAnimController(HealthAnimController animController) {
        if (mAnimController != null) {
            mAnimController.removeListener(this);
        }
        mAnimController = animController;
        animController.addListener(this);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        invalidate();
    }

    protected float getPhase() {
        return mAnimController == null ? 1f : mAnimController.getPhaseX();
    }

    /** Height of the drawing area above the hour labels. */
    protected float chartHeight() {
        return getHeight() - getPaddingBottom() - mAxisPaint.getTextSize() * 1.5f;
    }

    protected float toX(float x) {
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        return getPaddingLeft() + w * x / MAX_X;
    }

    /** y of a point after the animation phase: the distance to the bottom grows with the phase. */
    protected float toY(float y) {
        float h = chartHeight() - getPaddingTop();
        return getPaddingTop() + h - h * (1 - y) * getPhase();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float bottom = chartHeight();
        canvas.drawLine(toX(0), bottom, toX(MAX_X), bottom, mAxisPaint);
        for (int hour = 0; hour <= 24; hour += 3) {
            canvas.drawText(hour + ":00", Math.max(toX(hour), mAxisPaint.getTextSize() * 1.5f), getHeight() - getPaddingBottom(), mAxisPaint);
        }
        if (!mPoints.isEmpty()) {
            drawPoints(canvas, bottom);
        }
    }

    protected abstract void drawPoints(Canvas canvas, float bottom);
}

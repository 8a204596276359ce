package callara.client.android.petstar.ui.hardware.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import callara.client.android.petstar.ui.hardware.HealthAnimController;

/**
 * Ring showing how much of the day's target is reached, with the percentage in the middle.
 */
public class PetProgressView extends View implements ValueAnimator.AnimatorUpdateListener {

    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private float mPercent;
    private HealthAnimController mAnimController;

    public PetProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(6 * getResources().getDisplayMetrics().density);
        mRingPaint.setStrokeCap(Paint.Cap.ROUND);
        mTextPaint.setColor(0xFF464646);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setPercent(float percent) {
        mPercent = percent;
        invalidate();
    }

    public void setAnimController(HealthAnimController animController) {
        mAnimController = animController;
        animController.addListener(this);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float phase = mAnimController == null ? 1f : mAnimController.getPhaseX();
        float stroke = mRingPaint.getStrokeWidth();
        float size = Math.min(getWidth(), getHeight()) - stroke;
        float left = (getWidth() - size) / 2;
        float top = (getHeight() - size) / 2;
        mRect.set(left, top, left + size, top + size);
        mRingPaint.setColor(0xFFF4F4F4);
        canvas.drawArc(mRect, 0, 360, false, mRingPaint);
        mRingPaint.setColor(0xFF5788FF);
        canvas.drawArc(mRect, -90, 360 * Math.min(mPercent, 1f) * phase, false, mRingPaint);
        float y = getHeight() / 2f - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
        canvas.drawText(Math.round(mPercent * 100 * phase) + "%", getWidth() / 2f, y, mTextPaint);
    }
}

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
 * Horizontal bar of the day's calories: the base consumption, then the sport consumption after it.
 */
public class PetConsumeView extends View implements ValueAnimator.AnimatorUpdateListener {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private float mBasePercent;
    private float mSportPercent;
    private HealthAnimController mAnimController;

    public PetConsumeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBasePercent(float basePercent) {
        mBasePercent = basePercent;
        invalidate();
    }

    public void setSportPercent(float sportPercent) {
        mSportPercent = sportPercent;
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
        float w = getWidth();
        float r = getHeight() / 2f;
        mRect.set(0, 0, w, getHeight());
        mPaint.setColor(0xFFF4F4F4);
        canvas.drawRoundRect(mRect, r, r, mPaint);
        float base = w * Math.min(mBasePercent, 1f) * phase;
        float sport = Math.min(w * Math.min(mBasePercent + mSportPercent, 1f) * phase, w);
        mPaint.setColor(0xFFFE6D26);
        mRect.set(0, 0, sport, getHeight());
        canvas.drawRoundRect(mRect, r, r, mPaint);
        mPaint.setColor(0xFF5788FF);
        mRect.set(0, 0, base, getHeight());
        canvas.drawRoundRect(mRect, r, r, mPaint);
    }
}

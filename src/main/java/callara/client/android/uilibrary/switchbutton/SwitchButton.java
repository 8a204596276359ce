package callara.client.android.uilibrary.switchbutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CheckBox;

import callara.client.android.uilibrary.R;

/**
 * An on/off switch: a CheckBox whose box is drawn as a rounded track (app colour when on, grey when
 * off, faded when disabled) with a white knob at the end of its state.
 */
public class SwitchButton extends CheckBox {

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setButtonDrawable(new SwitchDrawable(context));
    }

    /**
     * true shows only the text, without the switch.
     */
    public void setButtonDrawableIsNone(boolean none) {
        setButtonDrawable(none ? null : new SwitchDrawable(getContext()));
    }

    private OnCheckedChangeListener mOnCheckedChangeListener;

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
        super.setOnCheckedChangeListener(listener);
    }

    /**
     * notify false changes the state without calling the OnCheckedChangeListener.
     */
    public void setChecked(boolean checked, boolean notify) {
        if (!notify) {
            super.setOnCheckedChangeListener(null);
        }
        setChecked(checked);
        super.setOnCheckedChangeListener(mOnCheckedChangeListener);
    }

    private static class SwitchDrawable extends Drawable {

        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF mRect = new RectF();
        private final int mOnColor;
        private final int mWidth;
        private final int mHeight;
        private boolean mChecked;
        private boolean mEnabled = true;

        SwitchDrawable(Context context) {
            float density = context.getResources().getDisplayMetrics().density;
            mOnColor = context.getResources().getColor(R.color.vi);
            mWidth = (int) (48 * density);
            mHeight = (int) (28 * density);
        }

        @Override
        public void draw(Canvas canvas) {
            android.graphics.Rect b = getBounds();
            mRect.set(b.left, b.top, b.right, b.bottom);
            float radius = b.height() / 2f;
            mPaint.setColor(mChecked ? mOnColor : 0xffcccccc);
            mPaint.setAlpha(mEnabled ? 255 : 110);
            canvas.drawRoundRect(mRect, radius, radius, mPaint);
            mPaint.setColor(0xffffffff);
            float inset = b.height() / 10f;
            float cx = mChecked ? b.right - radius : b.left + radius;
            canvas.drawCircle(cx, b.centerY(), radius - inset, mPaint);
        }

        @Override
        public boolean isStateful() {
            return true;
        }

        @Override
        protected boolean onStateChange(int[] state) {
            boolean checked = false;
            boolean enabled = false;
            for (int s : state) {
                checked |= s == android.R.attr.state_checked;
                enabled |= s == android.R.attr.state_enabled;
            }
            boolean changed = checked != mChecked || enabled != mEnabled;
            mChecked = checked;
            mEnabled = enabled;
            if (changed) {
                invalidateSelf();
            }
            return changed;
        }

        @Override
        public int getIntrinsicWidth() {
            return mWidth;
        }

        @Override
        public int getIntrinsicHeight() {
            return mHeight;
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}

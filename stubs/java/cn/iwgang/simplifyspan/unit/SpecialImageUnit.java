// Stand-in for the SimplifySpan library: an image in the text, drawn at a set size and vertical gravity.
package cn.iwgang.simplifyspan.unit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ReplacementSpan;

public class SpecialImageUnit {
    /** Gravity values: 1 top of the line, 2 centred, anything else the bottom. */
    private static final int GRAVITY_TOP = 1;
    private static final int GRAVITY_CENTER = 2;

    private final Bitmap mBitmap;
    private final int mWidth;
    private final int mHeight;
    private int mGravity;

    public SpecialImageUnit(Bitmap bitmap, int width, int height) {
        mBitmap = bitmap;
        mWidth = width;
        mHeight = height;
    }

    public SpecialImageUnit setGravity(int gravity) {
        mGravity = gravity;
        return this;
    }

    public void appendTo(SpannableStringBuilder builder) {
        int start = builder.length();
        builder.append("\uFFFC");
        builder.setSpan(new ImageSpan(), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private final class ImageSpan extends ReplacementSpan {
        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            return mWidth;
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            float imageTop = mGravity == GRAVITY_TOP ? top : mGravity == GRAVITY_CENTER ? (top + bottom - mHeight) / 2f : bottom - mHeight;
            if (mBitmap != null) {
                canvas.drawBitmap(mBitmap, null, new RectF(x, imageTop, x + mWidth, imageTop + mHeight), paint);
            }
        }
    }
}

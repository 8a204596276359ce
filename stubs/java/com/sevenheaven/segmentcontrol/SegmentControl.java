// Stand-in for the SegmentControl library: a row of text segments, one selected; the segments come from android:text split at "|".
package com.sevenheaven.segmentcontrol;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * android:text gives the segments ("A|B|C"), android:textSize their size (14sp by default) and
 * android:textColor the frame and selection colour.
 */
public class SegmentControl extends View {
    private static final int[] ATTRS = {android.R.attr.textSize, android.R.attr.textColor, android.R.attr.text};

    private final String[] mTexts;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mColor;
    private final float mStroke;
    private int mHorizontalGap;
    private int mSelectedIndex;
    private OnSegmentControlClickListener mListener;

    public SegmentControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        float density = getResources().getDisplayMetrics().density;
        mPaint.setTextSize(a.getDimension(0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics())));
        mColor = a.getColor(1, 0xFF507DAF);
        CharSequence text = a.getText(2);
        a.recycle();
        mTexts = text == null ? new String[0] : text.toString().split("\\|");
        mStroke = density;
        mHorizontalGap = Math.round(10 * density);
    }

    public interface OnSegmentControlClickListener {
        void onSegmentControlClick(int index);
    }

    public void setOnSegmentControlClickListener(OnSegmentControlClickListener listener) {
        mListener = listener;
    }

    public void setSelectedIndex(int index) {
        mSelectedIndex = index;
        invalidate();
    }

    /** The width of all segment texts together, without gaps. */
    public float getTextMeasureWidth() {
        float width = 0;
        for (String text : mTexts) {
            width += mPaint.measureText(text);
        }
        return width;
    }

    /** The space on each side of each segment's text. */
    public void setHorizontalGap(int gap) {
        mHorizontalGap = gap;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Paint.FontMetrics metrics = mPaint.getFontMetrics();
        int width = (int) Math.ceil(getTextMeasureWidth() + 2 * mHorizontalGap * mTexts.length + 2 * mStroke);
        int height = (int) Math.ceil(metrics.descent - metrics.ascent + mPaint.getTextSize());
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mTexts.length == 0) {
            return;
        }
        float left = getPaddingLeft() + mStroke / 2;
        float top = getPaddingTop() + mStroke / 2;
        float right = getWidth() - getPaddingRight() - mStroke / 2;
        float bottom = getHeight() - getPaddingBottom() - mStroke / 2;
        float segment = (right - left) / mTexts.length;
        float radius = mStroke * 4;
        Paint.FontMetrics metrics = mPaint.getFontMetrics();
        float baseline = (top + bottom - metrics.ascent - metrics.descent) / 2;
        mPaint.setColor(mColor);
        mPaint.setStrokeWidth(mStroke);
        for (int i = 0; i < mTexts.length; i++) {
            RectF rect = new RectF(left + segment * i, top, left + segment * (i + 1), bottom);
            mPaint.setStyle(i == mSelectedIndex ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawRoundRect(rect, radius, radius, mPaint);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(i == mSelectedIndex ? Color.WHITE : mColor);
            canvas.drawText(mTexts[i], rect.centerX() - mPaint.measureText(mTexts[i]) / 2, baseline, mPaint);
            mPaint.setColor(mColor);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && mTexts.length > 0) {
            int width = getWidth() - getPaddingLeft() - getPaddingRight();
            int index = (int) ((event.getX() - getPaddingLeft()) * mTexts.length / width);
            index = Math.max(0, Math.min(mTexts.length - 1, index));
            setSelectedIndex(index);
            if (mListener != null) {
                mListener.onSegmentControlClick(index);
            }
        }
        return true;
    }
}

// Stand-in for the SimplifySpan library: the click action of a text part, with the background it shows while pressed.
package cn.iwgang.simplifyspan.unit;

import android.text.Layout;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cn.iwgang.simplifyspan.other.OnClickableSpanListener;

public class SpecialClickableUnit {
    private final OnClickableSpanListener mListener;
    private int mPressBgColor;

    public SpecialClickableUnit(OnClickableSpanListener listener) {
        mListener = listener;
    }

    public SpecialClickableUnit setPressBgColor(int pressBgColor) {
        mPressBgColor = pressBgColor;
        return this;
    }

    final class ClickSpan extends ClickableSpan {
        private final TextView mTextView;
        private final String mText;
        private final int mTextColor;
        boolean mPressed;

        ClickSpan(TextView textView, String text, int textColor) {
            mTextView = textView;
            mText = text;
            mTextColor = textColor;
        }

        @Override
        public void onClick(View widget) {
            if (mListener != null) {
                mListener.onClick(mTextView, mText);
            }
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            if (mTextColor != 0) {
                paint.setColor(mTextColor);
            }
            paint.bgColor = mPressed ? mPressBgColor : 0;
            paint.setUnderlineText(false);
        }
    }

    /** Passes taps to the tapped ClickSpan and marks it pressed while the finger is down. */
    static final class PressMovementMethod extends LinkMovementMethod {
        static final PressMovementMethod INSTANCE = new PressMovementMethod();
        private ClickSpan mPressed;

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                Layout layout = widget.getLayout();
                int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
                int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
                int line = layout.getLineForVertical(y);
                int offset = layout.getOffsetForHorizontal(line, x);
                ClickSpan[] spans = x <= layout.getLineRight(line) ? buffer.getSpans(offset, offset, ClickSpan.class) : new ClickSpan[0];
                setPressed(spans.length > 0 ? spans[0] : null, widget);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                setPressed(null, widget);
            }
            return super.onTouchEvent(widget, buffer, event);
        }

        private void setPressed(ClickSpan span, TextView widget) {
            if (mPressed != null) {
                mPressed.mPressed = false;
            }
            mPressed = span;
            if (span != null) {
                span.mPressed = true;
            }
            widget.invalidate();
        }
    }
}

// Stand-in for the SimplifySpan library: a part of the text with its own colour, size (sp) and click action.
package cn.iwgang.simplifyspan.unit;

import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.widget.TextView;

public class SpecialTextUnit {
    private final String mText;
    private int mTextColor;
    private float mTextSize;
    private SpecialClickableUnit mClickableUnit;

    public SpecialTextUnit(String text) {
        mText = text == null ? "" : text;
    }

    public SpecialTextUnit(String text, int textColor) {
        this(text);
        mTextColor = textColor;
    }

    public SpecialTextUnit(String text, int textColor, float textSize) {
        this(text, textColor);
        mTextSize = textSize;
    }

    public SpecialTextUnit setSpecialTextColor(int textColor) {
        mTextColor = textColor;
        return this;
    }

    public SpecialTextUnit setTextSize(float textSize) {
        mTextSize = textSize;
        return this;
    }

    public SpecialTextUnit setSpecialClickableUnit(SpecialClickableUnit clickableUnit) {
        mClickableUnit = clickableUnit;
        return this;
    }

    /** Appends the styled text; a clickable part also makes textView pass taps to its span. */
    public void appendTo(SpannableStringBuilder builder, TextView textView) {
        int start = builder.length();
        builder.append(mText);
        int end = builder.length();
        if (mTextColor != 0) {
            builder.setSpan(new ForegroundColorSpan(mTextColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (mTextSize > 0) {
            float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, mTextSize, textView.getResources().getDisplayMetrics());
            builder.setSpan(new AbsoluteSizeSpan(Math.round(size)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (mClickableUnit != null) {
            builder.setSpan(mClickableUnit.new ClickSpan(textView, mText, mTextColor), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setHighlightColor(Color.TRANSPARENT);
            textView.setMovementMethod(SpecialClickableUnit.PressMovementMethod.INSTANCE);
        }
    }
}

package callara.client.android.uilibrary.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A short label (e.g. a breed) in a rounded outline; setBackgroundColor sets the outline colour,
 * setTitleColor the text colour.
 */
public class RoundLetterView extends TextView {

    private final GradientDrawable mBackground = new GradientDrawable();
    private final float mDensity;

    public RoundLetterView(Context context) {
        this(context, null);
    }

    public RoundLetterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        mBackground.setCornerRadius(8 * mDensity);
        mBackground.setStroke(Math.max(1, (int) mDensity), getCurrentTextColor());
        setBackground(mBackground);
        setGravity(Gravity.CENTER);
        setSingleLine();
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        setPadding((int) (5 * mDensity), 0, (int) (5 * mDensity), 0);
    }

    public void setTitleText(CharSequence text) {
        setText(text);
    }

    public void setTitleColor(int color) {
        setTextColor(color);
    }

    @Override
    public void setBackgroundColor(int color) {
        mBackground.setStroke(Math.max(1, (int) mDensity), color);
        invalidate();
    }
}

package callara.client.android.petstar.ui.publicview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A horizontal row whose first child (e.g. a name that may be long) gives up width when the row
 * is too narrow for all children, down to the short view min width; the other children keep their
 * natural width.
 */
public class LongToShortView extends LinearLayout {

    private int mShortViewMinWidth;

    public LongToShortView(Context context) {
        super(context);
    }

    public LongToShortView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setShortViewMinWidth(int minWidth) {
        mShortViewMinWidth = minWidth;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (getChildCount() >= 2 && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            // The other children keep their natural widths; the first gets what is left.
            int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int used = getPaddingLeft() + getPaddingRight();
            for (int i = 1; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getVisibility() != GONE) {
                    child.measure(unspecified, unspecified);
                    LayoutParams lp = (LayoutParams) child.getLayoutParams();
                    used += child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
                }
            }
            View shortView = getChildAt(0);
            LayoutParams lp = (LayoutParams) shortView.getLayoutParams();
            shortView.measure(unspecified, unspecified);
            int room = MeasureSpec.getSize(widthMeasureSpec) - used - lp.leftMargin - lp.rightMargin;
            lp.width = shortView.getMeasuredWidth() > room ? Math.max(mShortViewMinWidth, room) : LayoutParams.WRAP_CONTENT;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}

/*
 * Lays out one grid cell and its icon. Inside a GridView, the cell is set to one sixth of the
 * grid's width and half of its height. The icon is made square and pushed down to sit in the
 * middle. Anywhere else, the cell measures as a normal LinearLayout.
 */
package callara.client.android.petstar.ui.face.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;

import callara.client.android.petstar.R;
import callara.client.android.utils.ScreenUtils;

public class MapFaceLayout extends LinearLayout {
    private View mIcon;

    public MapFaceLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The inflated layout must contain a view with id icon, because onMeasure uses mIcon
        // without a null check.
        mIcon = findViewById(R.id.icon);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View parent = (View) getParent();
        if (parent instanceof GridView) {
            // Example: a 1080 x 400 grid gives 180 x 200 cells and a top margin of (200 - 180) / 2
            // = 10.
            int width = parent.getMeasuredWidth();
            int height = parent.getMeasuredHeight();
            super.onMeasure(MeasureSpec.makeMeasureSpec(width / 6, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height / 2, MeasureSpec.EXACTLY));

            int mIconWidth = width / 6 - ScreenUtils.sp2px(getContext(), 12) - ScreenUtils.dp2px(getContext(), 6);
            mIcon.measure(MeasureSpec.makeMeasureSpec(mIconWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(mIconWidth, MeasureSpec.EXACTLY));

            ((LayoutParams) mIcon.getLayoutParams()).topMargin = (height / 2 - width / 6) / 2;
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}

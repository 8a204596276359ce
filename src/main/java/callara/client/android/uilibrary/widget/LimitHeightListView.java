package callara.client.android.uilibrary.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * ListView as tall as its rows, but never taller than the maximum height set.
 */
public class LimitHeightListView extends ListView {

    private int mMaxHeight = Integer.MAX_VALUE >> 2;

    public LimitHeightListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListViewMaxHeight(int maxHeight) {
        mMaxHeight = maxHeight;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(mMaxHeight, View.MeasureSpec.AT_MOST));
    }
}

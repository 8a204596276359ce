package callara.client.android.uilibrary.stickyrecyclerview;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Grid lines: the horizontal drawable under each cell, the vertical one on its right, each as
 * thick as the drawable's intrinsic size.
 */
public class GridItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable mHorizontalDivider;
    private final Drawable mVerticalDivider;

    public GridItemDecoration(Drawable horizontalDivider, Drawable verticalDivider) {
        mHorizontalDivider = horizontalDivider;
        mVerticalDivider = verticalDivider;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, mVerticalDivider.getIntrinsicWidth(), mHorizontalDivider.getIntrinsicHeight());
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int right = child.getRight() + mVerticalDivider.getIntrinsicWidth();
            mHorizontalDivider.setBounds(child.getLeft(), child.getBottom(), right,
                    child.getBottom() + mHorizontalDivider.getIntrinsicHeight());
            mHorizontalDivider.draw(c);
            mVerticalDivider.setBounds(child.getRight(), child.getTop(), right, child.getBottom());
            mVerticalDivider.draw(c);
        }
    }
}

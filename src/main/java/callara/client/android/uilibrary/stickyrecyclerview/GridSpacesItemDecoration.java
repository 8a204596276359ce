package callara.client.android.uilibrary.stickyrecyclerview;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Gaps of space pixels between grid cells; optionally round the outer edges too, or filled with a
 * colour (the grid lines of a table-like grid).
 */
public class GridSpacesItemDecoration extends RecyclerView.ItemDecoration {

    private final int mSpace;
    private final int mSpanCount;
    private final boolean mIncludeEdge;
    private Paint mPaint;

    public GridSpacesItemDecoration(int space, int spanCount) {
        this(space, spanCount, false);
    }

    public GridSpacesItemDecoration(int space, int spanCount, boolean includeEdge) {
        mSpace = space;
        mSpanCount = spanCount;
        mIncludeEdge = includeEdge;
    }

    public GridSpacesItemDecoration(int space, int spanCount, int color) {
        this(space, spanCount, false);
        mPaint = new Paint();
        mPaint.setColor(color);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        GridSpacing.setOffsets(outRect, view, parent, parent.getChildAdapterPosition(view), mSpace, mSpanCount,
                mIncludeEdge);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (mPaint == null) {
            return;
        }
        Rect offsets = new Rect();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            getItemOffsets(offsets, child, parent, state);
            c.drawRect(child.getLeft() - offsets.left, child.getTop() - offsets.top, child.getLeft(),
                    child.getBottom() + offsets.bottom, mPaint);
            c.drawRect(child.getRight(), child.getTop() - offsets.top, child.getRight() + offsets.right,
                    child.getBottom() + offsets.bottom, mPaint);
            c.drawRect(child.getLeft(), child.getTop() - offsets.top, child.getRight(), child.getTop(), mPaint);
            c.drawRect(child.getLeft(), child.getBottom(), child.getRight(), child.getBottom() + offsets.bottom, mPaint);
        }
    }
}

package callara.client.android.uilibrary.stickyrecyclerview;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Grid gaps for a grid whose first row (adapter position 0) is a full-width head: the head gets no
 * gap and the cells are counted from position 1.
 */
public class GridItemDecorationWidthHead extends RecyclerView.ItemDecoration {

    private final int mSpace;
    private final int mSpanCount;
    private final boolean mIncludeEdge;

    public GridItemDecorationWidthHead(int space, int spanCount, boolean includeEdge) {
        mSpace = space;
        mSpanCount = spanCount;
        mIncludeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        GridSpacing.setOffsets(outRect, view, parent, parent.getChildAdapterPosition(view) - 1, mSpace, mSpanCount,
                mIncludeEdge);
    }
}

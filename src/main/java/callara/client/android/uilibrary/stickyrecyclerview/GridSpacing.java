package callara.client.android.uilibrary.stickyrecyclerview;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

/**
 * Even gaps between the cells of a grid (GridLayoutManager or StaggeredGridLayoutManager).
 * Rows that span the whole width (headers, footers) get no gap.
 */
final class GridSpacing {

    private GridSpacing() {
    }

    /**
     * index is the cell's number among the grid cells (the adapter position less any leading
     * rows the caller skips). With includeEdge the outer edges get a gap too.
     */
    static void setOffsets(Rect outRect, View view, RecyclerView parent, int index, int space, int spanCount,
            boolean includeEdge) {
        outRect.set(0, 0, 0, 0);
        int column = spanIndex(view, parent, index, spanCount);
        if (column < 0 || index < 0) {
            return;
        }
        if (includeEdge) {
            outRect.left = space - column * space / spanCount;
            outRect.right = (column + 1) * space / spanCount;
            outRect.top = index < spanCount ? space : 0;
            outRect.bottom = space;
        } else {
            outRect.left = column * space / spanCount;
            outRect.right = space - (column + 1) * space / spanCount;
            outRect.top = index >= spanCount ? space : 0;
        }
    }

    /**
     * The cell's column, or -1 for a row spanning the whole width.
     */
    private static int spanIndex(View view, RecyclerView parent, int index, int spanCount) {
        Object params = view.getLayoutParams();
        if (params instanceof StaggeredGridLayoutManager.LayoutParams) {
            StaggeredGridLayoutManager.LayoutParams lp = (StaggeredGridLayoutManager.LayoutParams) params;
            return lp.isFullSpan() ? -1 : lp.getSpanIndex();
        }
        if (params instanceof GridLayoutManager.LayoutParams) {
            GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams) params;
            if (lp.getSpanSize() == spanCount) {
                return -1;
            }
            return lp.getSpanIndex() >= 0 ? lp.getSpanIndex() : index % spanCount;
        }
        return index % spanCount;
    }
}

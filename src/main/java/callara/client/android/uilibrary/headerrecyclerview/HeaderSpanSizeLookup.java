package callara.client.android.uilibrary.headerrecyclerview;

import android.support.v7.widget.GridLayoutManager;

/**
 * Lets the header and footer rows of a HeaderRecyclerViewAdapter span the whole grid width.
 */
public class HeaderSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

    private final HeaderRecyclerViewAdapter<?, ?, ?, ?> mAdapter;
    private final GridLayoutManager mLayoutManager;

    public HeaderSpanSizeLookup(HeaderRecyclerViewAdapter<?, ?, ?, ?> adapter, GridLayoutManager layoutManager) {
        mAdapter = adapter;
        mLayoutManager = layoutManager;
    }

    @Override
    public int getSpanSize(int position) {
        boolean fullRow = mAdapter.isHeaderPosition(position) || mAdapter.isFooterPosition(position);
        return fullRow ? mLayoutManager.getSpanCount() : 1;
    }
}

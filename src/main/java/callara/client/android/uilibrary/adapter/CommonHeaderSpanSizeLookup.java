package callara.client.android.uilibrary.adapter;

import android.support.v7.widget.GridLayoutManager;

/**
 * Lets the header, counter and footer rows of a CommonRcvAdapter span the whole grid width.
 */
public class CommonHeaderSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

    private final CommonRcvAdapter<?> mAdapter;
    private final GridLayoutManager mLayoutManager;

    public CommonHeaderSpanSizeLookup(CommonRcvAdapter<?> adapter, GridLayoutManager layoutManager) {
        mAdapter = adapter;
        mLayoutManager = layoutManager;
    }

    @Override
    public int getSpanSize(int position) {
        boolean fullRow = mAdapter.isHeaderPosition(position) || mAdapter.isFooterPosition(position)
                || mAdapter.isCounterPosition(position);
        return fullRow ? mLayoutManager.getSpanCount() : 1;
    }
}

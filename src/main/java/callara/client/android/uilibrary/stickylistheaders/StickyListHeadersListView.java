package callara.client.android.uilibrary.stickylistheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * A ListView (getWrappedList) whose rows are grouped by StickyListHeadersAdapter.getHeaderId. The
 * first row of each group shows the group's header above it, and the header of the group at the
 * top stays pinned to the top edge until the next group's header pushes it up.
 */
public class StickyListHeadersListView extends FrameLayout {

    private final WrapperList mList;
    private StickyListHeadersAdapter mAdapter;
    private WrapperAdapter mWrapper;
    private View mPinnedHeader;
    private long mPinnedHeaderId = Long.MIN_VALUE;

    public StickyListHeadersListView(Context context) {
        this(context, null);
    }

    public StickyListHeadersListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mList = new WrapperList(context);
        mList.setDivider(null);
        addView(mList, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public ListView getWrappedList() {
        return mList;
    }

    public void setAdapter(StickyListHeadersAdapter adapter) {
        if (mWrapper != null) {
            mWrapper.mDelegate.unregisterDataSetObserver(mWrapper.mObserver);
        }
        mAdapter = adapter;
        clearPinnedHeader();
        mWrapper = adapter == null ? null : new WrapperAdapter(adapter);
        mList.setAdapter(mWrapper);
    }

    private void clearPinnedHeader() {
        if (mPinnedHeader != null) {
            removeView(mPinnedHeader);
            mPinnedHeader = null;
        }
        mPinnedHeaderId = Long.MIN_VALUE;
    }

    private boolean isGroupStart(int position) {
        return position == 0 || mAdapter.getHeaderId(position) != mAdapter.getHeaderId(position - 1);
    }

    /**
     * Puts the header of the first visible row's group on top, shifted up when the next group's
     * first row reaches it.
     */
    private void updatePinnedHeader() {
        int first = mList.getFirstVisiblePosition() - mList.getHeaderViewsCount();
        if (mAdapter == null || first < 0 || first >= mAdapter.getCount() || mList.getChildCount() == 0) {
            clearPinnedHeader();
            return;
        }
        long headerId = mAdapter.getHeaderId(first);
        if (mPinnedHeader == null || headerId != mPinnedHeaderId) {
            View header = mAdapter.getHeaderView(first, mPinnedHeader, this);
            if (header != mPinnedHeader) {
                if (mPinnedHeader != null) {
                    removeView(mPinnedHeader);
                }
                mPinnedHeader = header;
                addView(mPinnedHeader, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            mPinnedHeaderId = headerId;
        }
        int offset = 0;
        if (mList.getChildCount() > 1 && first + 1 < mAdapter.getCount() && isGroupStart(first + 1)) {
            int nextTop = mList.getChildAt(1).getTop();
            if (nextTop < mPinnedHeader.getHeight()) {
                offset = nextTop - mPinnedHeader.getHeight();
            }
        }
        mPinnedHeader.setTranslationY(offset);
    }

    private class WrapperList extends ListView {

        WrapperList(Context context) {
            super(context);
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);
            post(new Runnable() {
                @Override
                public void run() {
                    updatePinnedHeader();
                }
            });
        }
    }

    /**
     * Each row is a vertical LinearLayout holding the group header (only on a group's first row)
     * and the adapter's row view.
     */
    private class WrapperAdapter extends BaseAdapter {

        private final StickyListHeadersAdapter mDelegate;
        private DataSetObserver mObserver;

        WrapperAdapter(StickyListHeadersAdapter delegate) {
            mDelegate = delegate;
            mDelegate.registerDataSetObserver(mObserver = new DataSetObserver() {
                @Override
                public void onChanged() {
                    mPinnedHeaderId = Long.MIN_VALUE;
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    notifyDataSetInvalidated();
                }
            });
        }

        @Override
        public int getCount() {
            return mDelegate.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mDelegate.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mDelegate.getItemId(position);
        }

        @Override
        public boolean isEnabled(int position) {
            return mDelegate.isEnabled(position);
        }

        /** A row is recycled only for a row of its own view type (the delegate's row views differ by type). */
        @Override
        public int getItemViewType(int position) {
            return mDelegate.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mDelegate.getViewTypeCount();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout row = (LinearLayout) convertView;
            View oldHeader = null;
            View oldItem = null;
            if (row == null) {
                row = new LinearLayout(parent.getContext());
                row.setOrientation(LinearLayout.VERTICAL);
            } else {
                oldHeader = row.getChildCount() > 1 ? row.getChildAt(0) : (View) row.getTag();
                oldItem = row.getChildAt(row.getChildCount() - 1);
                row.removeAllViews();
            }
            View item = mDelegate.getView(position, oldItem, row);
            if (isGroupStart(position)) {
                View header = mDelegate.getHeaderView(position, oldHeader, row);
                row.addView(header, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            } else {
                row.setTag(oldHeader);
            }
            row.addView(item, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            return row;
        }
    }
}

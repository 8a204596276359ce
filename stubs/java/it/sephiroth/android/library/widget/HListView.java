// Stand-in for the HListView library: a horizontal list of the adapter's views, spaced by the divider width.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class HListView extends AdapterView<ListAdapter> {
    private final LinearLayout mItems;
    private ListAdapter mAdapter;
    private int mDividerWidth;
    private final List<Integer> mTypes = new ArrayList<>();
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            fill();
        }

        @Override
        public void onInvalidated() {
            fill();
        }
    };

    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        mItems = new LinearLayout(context);
        mItems.setOrientation(LinearLayout.HORIZONTAL);
        addView(mItems, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mObserver);
        }
        mItems.removeAllViews();
        mTypes.clear();
        fill();
    }

    public void setDividerWidth(int width) {
        mDividerWidth = width;
        fill();
    }

    /** Binds every item, handing each position the view it had before when its type is the same. */
    private void fill() {
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        while (mItems.getChildCount() > count) {
            mItems.removeViewAt(mItems.getChildCount() - 1);
            mTypes.remove(mTypes.size() - 1);
        }
        for (int i = 0; i < count; i++) {
            int type = mAdapter.getItemViewType(i);
            View old = i < mItems.getChildCount() ? mItems.getChildAt(i) : null;
            View view = mAdapter.getView(i, old != null && mTypes.get(i) == type ? old : null, mItems);
            if (view != old) {
                if (old != null) {
                    mItems.removeViewAt(i);
                    mTypes.remove(i);
                }
                mItems.addView(view, i);
                mTypes.add(i, type);
            }
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
            params.leftMargin = i == 0 ? 0 : mDividerWidth;
            view.setLayoutParams(params);
            final int position = i;
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    performItemClick(v, position, mAdapter.getItemId(position));
                }
            });
        }
    }
}

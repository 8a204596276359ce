// Stand-in for the FragmentSwitcher library: shows one page of a fragment pager adapter at a time, without swiping.
package me.tabak.fragmentswitcher;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class FragmentSwitcher extends FrameLayout {
    private PagerAdapter mAdapter;
    private int mCurrentItem;
    private Object mCurrentObject;

    public FragmentSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(PagerAdapter adapter) {
        mAdapter = adapter;
        mCurrentObject = null;
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    /** Puts the page at position in this view, in place of the one shown. Needs a view id. */
    public void setCurrentItem(int position) {
        if (mCurrentObject != null && position == mCurrentItem) {
            return;
        }
        mAdapter.startUpdate(this);
        if (mCurrentObject != null) {
            mAdapter.destroyItem(this, mCurrentItem, mCurrentObject);
        }
        mCurrentObject = mAdapter.instantiateItem(this, position);
        mCurrentItem = position;
        mAdapter.setPrimaryItem(this, position, mCurrentObject);
        mAdapter.finishUpdate(this);
    }
}

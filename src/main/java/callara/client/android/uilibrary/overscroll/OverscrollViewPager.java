package callara.client.android.uilibrary.overscroll;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * A ViewPager that can be pulled past its first and last page.
 */
public class OverscrollViewPager extends OverscrollContainer<ViewPager> {

    public OverscrollViewPager(Context context) {
        super(context);
    }

    public OverscrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ViewPager createOverscrollView() {
        return new ViewPager(getContext());
    }

    @Override
    protected boolean canOverscrollAtStart() {
        return getOverscrollView().getAdapter() != null && getOverscrollView().getCurrentItem() == 0;
    }

    @Override
    protected boolean canOverscrollAtEnd() {
        PagerAdapter adapter = getOverscrollView().getAdapter();
        return adapter != null && getOverscrollView().getCurrentItem() == adapter.getCount() - 1;
    }
}

package callara.client.android.uilibrary.mugen;

import android.widget.AbsListView;

/**
 * Load-more for ListView and GridView.
 */
public class AbsListViewAttacher extends BaseAttacher<AbsListView, AbsListView.OnScrollListener> {

    public AbsListViewAttacher(AbsListView absListView, MugenCallbacks mugenCallbacks) {
        super(absListView, mugenCallbacks);
    }

    @Override
    public AbsListViewAttacher start() {
        mAdapterView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (mOnScrollListener != null) {
                    mOnScrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (visibleItemCount > 0) {
                    onScrolled(firstVisibleItem + visibleItemCount - 1, totalItemCount);
                }
                if (mOnScrollListener != null) {
                    mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
            }
        });
        return this;
    }
}

package callara.client.android.uilibrary.utils;

import android.support.v7.widget.RecyclerView;

/**
 * Turns a RecyclerView's scroll states into "scrolling started" and "scrolling ended" calls.
 */
public class ScrollerUtils {

    private ScrollerUtils() {
    }

    public interface ScrollListener {
        void onScrolling();

        void onScrollEnd();
    }

    /**
     * onScrolling fires once when the list leaves the idle state, onScrollEnd when it comes back
     * to it. Every event is also passed on to delegate when it is not null.
     */
    public static RecyclerView.OnScrollListener getOnScrollListener(final ScrollListener listener,
            final RecyclerView.OnScrollListener delegate) {
        return new RecyclerView.OnScrollListener() {
            private boolean mScrolling;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (mScrolling) {
                        mScrolling = false;
                        listener.onScrollEnd();
                    }
                } else if (!mScrolling) {
                    mScrolling = true;
                    listener.onScrolling();
                }
                if (delegate != null) {
                    delegate.onScrollStateChanged(recyclerView, newState);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (delegate != null) {
                    delegate.onScrolled(recyclerView, dx, dy);
                }
            }
        };
    }
}

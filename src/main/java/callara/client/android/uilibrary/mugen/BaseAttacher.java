package callara.client.android.uilibrary.mugen;

/**
 * Watches a scrolling view and calls MugenCallbacks.onLoadMore when the last visible row comes
 * within loadMoreOffset rows of the end. Nothing is watched until start(); load-more starts
 * disabled (its callers turn it on once a page says more are left). V is the view, L its scroll listener type; a listener set with setOnScrollListener
 * still gets every scroll event.
 */
public abstract class BaseAttacher<V, L> {

    protected final V mAdapterView;
    protected final MugenCallbacks mMugenCallbacks;
    protected L mOnScrollListener;

    private boolean mLoadMoreEnabled = false;
    private int mLoadMoreOffset = 1;

    protected BaseAttacher(V adapterView, MugenCallbacks mugenCallbacks) {
        mAdapterView = adapterView;
        mMugenCallbacks = mugenCallbacks;
    }

    /**
     * Installs the attacher's scroll listener on the view.
     */
    public abstract BaseAttacher<V, L> start();

    public BaseAttacher<V, L> setOnScrollListener(L onScrollListener) {
        mOnScrollListener = onScrollListener;
        return this;
    }

    public BaseAttacher<V, L> setLoadMoreEnabled(boolean loadMoreEnabled) {
        mLoadMoreEnabled = loadMoreEnabled;
        return this;
    }

    public boolean isLoadMoreEnabled() {
        return mLoadMoreEnabled;
    }

    public BaseAttacher<V, L> setLoadMoreOffset(int loadMoreOffset) {
        mLoadMoreOffset = loadMoreOffset;
        return this;
    }

    /**
     * lastVisiblePosition is the adapter position of the last row on screen, -1 when unknown.
     */
    protected void onScrolled(int lastVisiblePosition, int itemCount) {
        if (!mLoadMoreEnabled || mMugenCallbacks.isLoading() || lastVisiblePosition < 0 || itemCount == 0) {
            return;
        }
        if (lastVisiblePosition >= itemCount - 1 - mLoadMoreOffset) {
            mMugenCallbacks.onLoadMore();
        }
    }
}

package callara.client.android.uilibrary.pulltozoomview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * PullToZoomBase over a RecyclerView whose adapter is a RecyclerViewHeaderAdapter: the header
 * row holds the zoom view (behind, e.g. a cover image) and the header view (in front).
 */
public class PullToZoomRecyclerViewEx extends PullToZoomBase<RecyclerView> {

    public interface OnSizeChangedListener {
        void onSizeChange();
    }

    private final FrameLayout mHeaderContainer;
    private View mHeaderView;
    private View mZoomView;
    private int mHeaderHeight;
    private OnSizeChangedListener mOnSizeChangedListener;

    public PullToZoomRecyclerViewEx(Context context) {
        this(context, null);
    }

    public PullToZoomRecyclerViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHeaderContainer = new FrameLayout(context);
        StaggeredGridLayoutManager.LayoutParams params = new StaggeredGridLayoutManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The header row spans every column of a staggered grid.
        params.setFullSpan(true);
        mHeaderContainer.setLayoutParams(params);
    }

    @Override
    protected RecyclerView createRootView(Context context, AttributeSet attrs) {
        RecyclerView recyclerView = new RecyclerView(context);
        recyclerView.setId(android.R.id.list);
        return recyclerView;
    }

    public void setAdapterAndLayoutManager(RecyclerViewHeaderAdapter adapter, RecyclerView.LayoutManager layoutManager) {
        mRootView.setLayoutManager(layoutManager);
        mRootView.setAdapter(adapter);
        attachHeader();
    }

    public void setHeaderView(View headerView) {
        if (mHeaderView != null) {
            mHeaderContainer.removeView(mHeaderView);
        }
        mHeaderView = headerView;
        mHeaderContainer.addView(headerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        attachHeader();
    }

    public View getHeaderView() {
        return mHeaderView;
    }

    public void setZoomView(View zoomView) {
        if (mZoomView != null) {
            mHeaderContainer.removeView(mZoomView);
        }
        mZoomView = zoomView;
        mHeaderContainer.addView(zoomView, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setHeaderViewSize(int width, int height) {
        mHeaderHeight = height;
        ViewGroup.LayoutParams params = mHeaderContainer.getLayoutParams();
        params.width = width;
        params.height = height;
        mHeaderContainer.setLayoutParams(params);
    }

    /**
     * How far the header has scrolled up, in pixels; its full height once it is off screen.
     */
    public int getHeaderOffset() {
        return isHeadVisible() ? -mHeaderContainer.getTop() : mHeaderHeight;
    }

    public boolean isHeadVisible() {
        return mHeaderContainer.getParent() == mRootView && mHeaderContainer.getBottom() > 0;
    }

    public void setOnSizeChangedListener(OnSizeChangedListener onSizeChangedListener) {
        mOnSizeChangedListener = onSizeChangedListener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mOnSizeChangedListener != null) {
            mOnSizeChangedListener.onSizeChange();
        }
    }

    @Override
    protected boolean isReadyForPullStart() {
        return mRootView.getAdapter() != null && mHeaderContainer.getParent() == mRootView
                && mHeaderContainer.getTop() >= 0;
    }

    @Override
    protected void pullHeaderToZoom(int newScrollValue) {
        if (mHeaderHeight == 0) {
            mHeaderHeight = mHeaderContainer.getHeight();
        }
        ViewGroup.LayoutParams params = mHeaderContainer.getLayoutParams();
        params.height = mHeaderHeight - newScrollValue;
        mHeaderContainer.setLayoutParams(params);
    }

    private void attachHeader() {
        if (mRootView.getAdapter() instanceof RecyclerViewHeaderAdapter) {
            ((RecyclerViewHeaderAdapter) mRootView.getAdapter()).setHeaderView(mHeaderContainer);
        }
    }
}

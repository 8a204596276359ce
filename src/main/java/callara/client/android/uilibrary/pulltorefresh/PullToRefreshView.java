/*
 * Extends SwipeRefreshLayout with a single-colour spinner, a refresh callback through its own
 * interface, and a drag callback. Construction runs init, which installs an adapter that forwards
 * base-class refresh events to the stored listener. Nested scrolls from a child are ignored while
 * a refresh is running, and every intercepted touch event reports to the drag listener whether the
 * layout has taken the gesture.
 */
package callara.client.android.uilibrary.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import callara.client.android.uilibrary.R;

public class PullToRefreshView extends android.support.v4.widget.SwipeRefreshLayout {

    private OnRefreshListener mOnRefreshListener;
    private OnBeingDragListener mBeingDragListener;

    /**
     * Forwards a refresh to the caller's listener, doing nothing when none is set.
     */
    private android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener mSwipeRefreshLayoutOnRefreshListener = new android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            if (mOnRefreshListener != null) {
                mOnRefreshListener.onRefresh();
            }
        }
    };

    public PullToRefreshView(Context context) {
        // init already runs through this delegation, so the call below repeats it.
        this(context, null);

        init();
    }

    public PullToRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    private void init() {
        // setColorSchemeColors wants a resolved colour value, so the resource id is looked up
        // first.
        setColorSchemeColors(getResources().getColor(R.color.vi));
        // Resolves to the inherited setter because the argument is the base class's listener type.
        setOnRefreshListener(mSwipeRefreshLayoutOnRefreshListener);
    }

    /**
     * Stores the nested-interface callback only; the base class keeps the adapter from init.
     */
    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        mOnRefreshListener = onRefreshListener;
    }

    public void setRefreshComplete() {
        setRefreshing(false);
    }

    public void setRefreshFail() {
        setRefreshing(false);
    }

    public void setBeingDragListener(OnBeingDragListener listener) {
        mBeingDragListener = listener;
    }

    /**
     * While refreshing, a child's nested scroll is not passed to the base class, so further
     * scrolling does not move the refresh indicator.
     */
    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        if (!isRefreshing()) {
            super.onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // True once the base class has decided to take over the gesture as a pull.
        boolean isBeingDrag = super.onInterceptTouchEvent(ev);
        if (mBeingDragListener!=null) {
            // Called on every intercepted event, false ones included, so the listener sees both
            // the start and the absence of a drag.
            mBeingDragListener.onBeingDrag(isBeingDrag);
        }
        return isBeingDrag;
    }

    /**
     * Classes that wish to be notified when the swipe gesture correctly
     * triggers refresh should implement this interface.
     */
    public interface OnRefreshListener {
        /**
         * Called when a swipe gesture triggers a refresh.
         */
        void onRefresh();
    }

    /**
     * Receives the intercept result from onInterceptTouchEvent each time it runs.
     */
    public interface OnBeingDragListener {
        void onBeingDrag(boolean beingDrag);
    }

}

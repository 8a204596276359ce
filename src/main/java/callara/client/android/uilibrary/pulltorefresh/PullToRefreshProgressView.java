/*
 * Wraps SwipeRefreshLayout so callers register a refresh callback through the class's own listener
 * interface and stop the spinner through named methods. Both constructors run init, which sets the
 * progress colours and hooks an internal adapter into the base class; the adapter forwards each
 * refresh to the caller's listener if one is set.
 */
package callara.client.android.uilibrary.pulltorefresh;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

import callara.client.android.uilibrary.R;

public class PullToRefreshProgressView extends SwipeRefreshLayout {

    private OnRefreshListener mOnRefreshListener;

    /**
     * Adapter registered with the base class; it drops the event when no listener has been set.
     */
    private SwipeRefreshLayout.OnRefreshListener mSwipeRefreshLayoutOnRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            if (mOnRefreshListener != null) {
                mOnRefreshListener.onRefresh();
            }
        }
    };

    public PullToRefreshProgressView(Context context) {
        // The delegated constructor already calls init, so init runs again here and sets the same
        // values a second time.
        this(context, null);

        init();
    }

    public PullToRefreshProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    private void init() {
        // This call takes colour resource ids, not resolved colours; all four spinner colours are
        // the same.
        setColorScheme(R.color.vi, R.color.vi, R.color.vi, R.color.vi);
        // The argument's type is the base class's listener, so this resolves to the inherited
        // setter, not the overload below.
        setOnRefreshListener(mSwipeRefreshLayoutOnRefreshListener);
    }

    /**
     * Takes the nested interface, so it only stores the callback and never replaces the adapter on
     * the base class.
     */
    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        mOnRefreshListener = onRefreshListener;
    }

    public void setRefreshComplete() {
        setRefreshing(false);
    }

    /**
     * Does the same as setRefreshComplete: both just hide the spinner.
     */
    public void setRefreshFail() {
        setRefreshing(false);
    }

    public interface OnRefreshListener {
        void onRefresh();
    }

}

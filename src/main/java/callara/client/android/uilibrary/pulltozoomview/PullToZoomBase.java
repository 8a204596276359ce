package callara.client.android.uilibrary.pulltozoomview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * Holds a scrolling root view with a header; pulling down while the root view is scrolled to its
 * top stretches the header (the zoom), and letting go springs it back. The listener hears the pull
 * distance (negative, in pixels, half the finger travel) and, on release, whether the pull went
 * far enough to ask for a refresh.
 */
public abstract class PullToZoomBase<T extends View> extends LinearLayout {

    private static final float FRICTION = 2.0f;
    private static final int REFRESH_DISTANCE_DP = 100;

    public interface OnPullZoomListener {
        void onPullZooming(int newScrollValue);

        void onPullZoomEnd(boolean isNeedRefresh);
    }

    protected final T mRootView;
    private final int mTouchSlop;
    private OnPullZoomListener mOnPullZoomListener;

    private boolean mIsBeingDragged;
    private float mInitialY;
    private float mInitialX;
    private int mScrollValue;

    public PullToZoomBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mRootView = createRootView(context, attrs);
        addView(mRootView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRootView(Context context, AttributeSet attrs);

    /**
     * True when the root view shows its very top, so a downward pull zooms instead of scrolling.
     */
    protected abstract boolean isReadyForPullStart();

    /**
     * Stretches the header by -newScrollValue pixels (0 restores it).
     */
    protected abstract void pullHeaderToZoom(int newScrollValue);

    public T getPullRootView() {
        return mRootView;
    }

    public void setOnPullZoomListener(OnPullZoomListener onPullZoomListener) {
        mOnPullZoomListener = onPullZoomListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mInitialY = event.getY();
                mInitialX = event.getX();
                mIsBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - mInitialY;
                float dx = event.getX() - mInitialX;
                if (!mIsBeingDragged && dy > mTouchSlop && Math.abs(dy) > Math.abs(dx) && isReadyForPullStart()) {
                    mInitialY = event.getY();
                    mIsBeingDragged = true;
                }
                break;
            default:
                break;
        }
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                return isReadyForPullStart();
            case MotionEvent.ACTION_MOVE:
                if (mIsBeingDragged) {
                    mScrollValue = Math.round(Math.min(mInitialY - event.getY(), 0) / FRICTION);
                    pullHeaderToZoom(mScrollValue);
                    if (mOnPullZoomListener != null) {
                        mOnPullZoomListener.onPullZooming(mScrollValue);
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsBeingDragged) {
                    mIsBeingDragged = false;
                    boolean needRefresh = -mScrollValue >= REFRESH_DISTANCE_DP * getResources().getDisplayMetrics().density;
                    springBack();
                    if (mOnPullZoomListener != null) {
                        mOnPullZoomListener.onPullZoomEnd(needRefresh);
                    }
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    private void springBack() {
        ValueAnimator animator = ValueAnimator.ofInt(mScrollValue, 0);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                pullHeaderToZoom((Integer) animation.getAnimatedValue());
            }
        });
        animator.start();
        mScrollValue = 0;
    }
}

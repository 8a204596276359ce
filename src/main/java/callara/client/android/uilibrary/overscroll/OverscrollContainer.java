package callara.client.android.uilibrary.overscroll;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Holds one horizontally scrolling view. A drag past its first or last position pulls the view
 * aside; letting go far enough tells the listener, and the view slides back.
 */
public abstract class OverscrollContainer<T extends View> extends FrameLayout {

    public interface OverscrollListener {
        /** Pulled past the first position. */
        void onOverscrollStart();

        /** Pulled past the last position. */
        void onOverscrollEnd();
    }

    private final T mOverscrollView;
    private final int mTouchSlop;
    private OverscrollListener mOverscrollListener;
    private float mDownX;
    private float mDownY;
    /** 1 while pulling past the start, -1 past the end, 0 otherwise. */
    private int mDirection;

    public OverscrollContainer(Context context) {
        this(context, null);
    }

    public OverscrollContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mOverscrollView = createOverscrollView();
        addView(mOverscrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract T createOverscrollView();

    /** True when the view shows its first position and cannot scroll further back. */
    protected abstract boolean canOverscrollAtStart();

    /** True when the view shows its last position and cannot scroll further on. */
    protected abstract boolean canOverscrollAtEnd();

    public T getOverscrollView() {
        return mOverscrollView;
    }

    public void setOverscrollListener(OverscrollListener listener) {
        mOverscrollListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDirection = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - mDownX;
                if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
                    if (dx > 0 && canOverscrollAtStart()) {
                        mDirection = 1;
                    } else if (dx < 0 && canOverscrollAtEnd()) {
                        mDirection = -1;
                    }
                }
                break;
            default:
                break;
        }
        return mDirection != 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float dx = ev.getX() - mDownX;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_MOVE:
                // Half the finger's way, and only towards the side that overscrolls.
                mOverscrollView.setTranslationX(dx * mDirection > 0 ? dx / 2 : 0);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                float pulled = mOverscrollView.getTranslationX();
                mOverscrollView.animate().translationX(0).setDuration(200);
                if (mOverscrollListener != null && Math.abs(pulled) > getWidth() / 8) {
                    if (pulled > 0) {
                        mOverscrollListener.onOverscrollStart();
                    } else {
                        mOverscrollListener.onOverscrollEnd();
                    }
                }
                mDirection = 0;
                return true;
            default:
                return true;
        }
    }
}

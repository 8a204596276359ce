// Stand-in for the SwipeBack library: a layout whose content follows a horizontal drag; a drag to the right past a third of the width finishes its Activity.
package com.com.liuguangqiang.swipeback;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeBackLayout extends FrameLayout {
    private final int mTouchSlop;
    private View mIgnoreTouchView;
    private boolean mDisableInterceptTouch;
    private SwipeHorizontalListener mSwipeHorizontalListener;
    private float mDownX;
    private float mDownY;
    private boolean mIgnored;

    public interface SwipeHorizontalListener {
        /** Told once per drag, when the finger lifts, how far left (negative) or right the content was dragged. */
        void onViewHorizontalScroll(int left);
    }

    public SwipeBackLayout(Context context) {
        this(context, null);
    }

    public SwipeBackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeHorizontalListener(SwipeHorizontalListener listener) {
        mSwipeHorizontalListener = listener;
    }

    /** Drags that start on this view are left to it. */
    public void setIgnoreTouchView(View view) {
        mIgnoreTouchView = view;
    }

    public void setDisableInterceptTouch(boolean disable) {
        mDisableInterceptTouch = disable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mDownX = event.getRawX();
            mDownY = event.getRawY();
            Rect rect = new Rect();
            mIgnored = mIgnoreTouchView != null && mIgnoreTouchView.isShown()
                    && mIgnoreTouchView.getGlobalVisibleRect(rect) && rect.contains((int) mDownX, (int) mDownY);
            return false;
        }
        float dx = event.getRawX() - mDownX;
        float dy = event.getRawY() - mDownY;
        return isEnabled() && !mDisableInterceptTouch && !mIgnored && event.getAction() == MotionEvent.ACTION_MOVE
                && Math.abs(dx) > mTouchSlop && Math.abs(dx) > 2 * Math.abs(dy);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getChildCount() == 0 || event.getAction() == MotionEvent.ACTION_DOWN) {
            return false;
        }
        View content = getChildAt(0);
        int left = (int) (event.getRawX() - mDownX);
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                content.setTranslationX(left);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mSwipeHorizontalListener != null) {
                    mSwipeHorizontalListener.onViewHorizontalScroll(left);
                }
                if (left > getWidth() / 3 && getContext() instanceof Activity) {
                    content.animate().translationX(getWidth()).setDuration(200).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            ((Activity) getContext()).finish();
                        }
                    });
                } else {
                    content.animate().translationX(0).setDuration(200);
                }
                return true;
            default:
                return true;
        }
    }
}

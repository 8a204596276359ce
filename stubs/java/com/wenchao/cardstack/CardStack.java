// Stand-in for the CardStack library: a stack of adapter cards; the top card is dragged or thrown off to a side.
package com.wenchao.cardstack;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Sections and directions: 0 up-left, 1 up-right, 2 down-left, 3 down-right; a swipe that ends
 * closer than a quarter of the width to its start is section 4 and brings the card back.
 */
public class CardStack extends FrameLayout {
    private static final int VISIBLE_CARDS = 3;

    private ArrayAdapter<?> mAdapter;
    private CardEventListener mListener;
    private final List<View> mCards = new ArrayList<>();
    private View mSpacer;
    private int mStackMargin;
    private int mIndex;
    private boolean mAnimating;
    private float mDownX;
    private float mDownY;
    private boolean mDragging;
    private final int mTouchSlop;
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            refresh();
        }

        @Override
        public void onInvalidated() {
            refresh();
        }
    };

    public CardStack(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public interface CardEventListener {
        boolean swipeEnd(int section, float distance);

        boolean swipeStart(int section, float distanceX, float distanceY);

        boolean swipeContinue(int section, float distanceX, float distanceY);

        void discarded(int mIndex, int direction, boolean isSwipe);

        boolean topCardTapped();
    }

    /** The card layout, kept invisible under the stack so that the stack keeps a card's size when empty. */
    public void setContentResource(int layoutId) {
        if (mSpacer != null) {
            removeView(mSpacer);
        }
        mSpacer = LayoutInflater.from(getContext()).inflate(layoutId, this, false);
        mSpacer.setVisibility(INVISIBLE);
        addView(mSpacer, 0);
    }

    /** The vertical step in pixels between stacked cards. */
    public void setStackMargin(int margin) {
        mStackMargin = margin;
        refresh();
    }

    public void setAdapter(ArrayAdapter<?> adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        adapter.registerDataSetObserver(mObserver);
        reset(true);
    }

    public void setListener(CardEventListener listener) {
        mListener = listener;
    }

    public int getCurrIndex() {
        return mIndex;
    }

    public View getTopView() {
        return mCards.isEmpty() ? null : mCards.get(0);
    }

    public boolean isDiscardTopAnimFinish() {
        return !mAnimating;
    }

    public void reset(boolean resetIndex) {
        if (resetIndex) {
            mIndex = 0;
        }
        refresh();
    }

    /** Throws the top card off towards direction; isSwipe is handed on to discarded. */
    public void discardTop(final int direction, final boolean isSwipe) {
        final View top = getTopView();
        if (top == null || mAnimating) {
            return;
        }
        mAnimating = true;
        float width = getWidth() == 0 ? 1000 : getWidth();
        top.animate()
                .translationX(direction % 2 == 0 ? -width * 1.5f : width * 1.5f)
                .translationY(top.getTranslationY() + (direction < 2 ? -width / 2 : width / 2))
                .rotation(direction % 2 == 0 ? -30 : 30)
                .setDuration(250)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        mAnimating = false;
                        mIndex++;
                        refresh();
                        if (mListener != null) {
                            mListener.discarded(mIndex, direction, isSwipe);
                        }
                    }
                });
    }

    private void refresh() {
        for (View card : mCards) {
            removeView(card);
        }
        List<View> old = new ArrayList<>(mCards);
        mCards.clear();
        int count = mAdapter == null ? 0 : Math.min(VISIBLE_CARDS, mAdapter.getCount() - mIndex);
        for (int i = count - 1; i >= 0; i--) {
            View card = mAdapter.getView(mIndex + i, i < old.size() ? old.get(i) : null, this);
            card.animate().cancel();
            card.setTranslationX(0);
            card.setTranslationY(mStackMargin * i);
            card.setRotation(0);
            card.setScaleX(1 - 0.05f * i);
            card.setScaleY(1 - 0.05f * i);
            addView(card);
            mCards.add(0, card);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mDownX = event.getX();
            mDownY = event.getY();
            mDragging = false;
        }
        return event.getAction() == MotionEvent.ACTION_MOVE && getTopView() != null && !mAnimating
                && Math.hypot(event.getX() - mDownX, event.getY() - mDownY) > mTouchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View top = getTopView();
        if (top == null || mAnimating) {
            return false;
        }
        float dx = event.getX() - mDownX;
        float dy = event.getY() - mDownY;
        int section = (dy < 0 ? 0 : 2) + (dx < 0 ? 0 : 1);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                mDragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.hypot(dx, dy) > mTouchSlop) {
                    mDragging = true;
                    if (mListener != null) {
                        mListener.swipeStart(section, Math.abs(dx), Math.abs(dy));
                    }
                }
                if (mDragging) {
                    top.setTranslationX(dx);
                    top.setTranslationY(dy);
                    top.setRotation(dx * 20 / Math.max(1, getWidth()));
                    if (mListener != null) {
                        mListener.swipeContinue(section, Math.abs(dx), Math.abs(dy));
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                float distance = (float) Math.hypot(dx, dy);
                if (!mDragging) {
                    if (event.getAction() == MotionEvent.ACTION_UP && mListener != null) {
                        mListener.topCardTapped();
                    }
                    return true;
                }
                mDragging = false;
                if (Math.abs(dx) < getWidth() / 4f) {
                    section = 4;
                }
                boolean discard = (mListener == null || mListener.swipeEnd(section, distance)) && section != 4;
                if (discard) {
                    discardTop(section, true);
                } else {
                    top.animate().translationX(0).translationY(0).rotation(0).setDuration(200);
                }
                return true;
            default:
                return true;
        }
    }
}

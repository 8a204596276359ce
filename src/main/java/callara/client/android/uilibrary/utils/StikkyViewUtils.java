/*
 * Links a scrollable view to a bar that slides out of sight as the user drags the content. Callers
 * set the bar, its travel height, the views to scale and fade, and the listener through chained
 * calls, then call build(), which attaches a touch listener to the scroller. As the finger moves,
 * the bar's translationY follows at half the finger's speed, clamped between -translationHeight
 * and 0. The scale and alpha views track the same fraction of the bar still shown. On release, a
 * partly shown bar animates over 300 ms to fully hidden or fully shown, and the listener gets
 * onHide or onShow.
 */
package callara.client.android.uilibrary.utils;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.support.v4.view.ViewCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

public class StikkyViewUtils {
    /**
     * Travel in pixels; the bar's translationY stays between minus this value and 0.
     */
    private int mTranslationHeight;
    private View mTranslationView;
    private final List<View> mAlphaViews = new ArrayList<>();
    private final List<View> mScaleViews = new ArrayList<>();
    private View mScrollerView;
    private int mTouchSlop;
    private OnStikkyListener mOnStikkyListener;
    /**
     * Shared by the touch listener so that each gesture reports reaching an end of travel at most
     * once.
     */
    private boolean isCalledListener;
    private StikkyViewOnTouchListener mStikkyViewOnTouchListener;

    private StikkyViewUtils(View stickView) {
        mScrollerView = stickView;
    }

    public static StikkyViewUtils stickTo(View stickView) {
        return new StikkyViewUtils(stickView);
    }

    public StikkyViewUtils translation(View containerLayout) {
        this.mTranslationView = containerLayout;
        return this;
    }

    public StikkyViewUtils translationHeight(int height) {
        this.mTranslationHeight = height;
        return this;
    }

    public StikkyViewUtils alpha(List<View> alphaViews) {
        if (alphaViews != null) {
            this.mAlphaViews.addAll(alphaViews);
        }
        return this;
    }

    public StikkyViewUtils scale(List<View> scaleViews) {
        if (scaleViews != null) {
            this.mScaleViews.addAll(scaleViews);
        }
        return this;
    }

    public StikkyViewUtils alpha(View alphaView) {
        if (alphaView != null) {
            this.mAlphaViews.add(alphaView);
        }
        return this;
    }

    public StikkyViewUtils scale(View scaleView) {
        if (scaleView != null) {
            this.mScaleViews.add(scaleView);
        }
        return this;
    }

    public StikkyViewUtils listener(OnStikkyListener listener) {
        this.mOnStikkyListener = listener;
        return this;
    }

    /**
     * Must come after the other setters, since setEnable(true) attaches whatever listener exists
     * at that moment. If no scroller was given, nothing is attached.
     */
    public void build() {
        if (mScrollerView != null) {
            mTouchSlop = ViewConfiguration.get((mScrollerView.getContext())).getScaledTouchSlop();
            mStikkyViewOnTouchListener = new StikkyViewOnTouchListener();
            setEnable(true);
        }
    }

    /**
     * Before build() there is no touch listener, and nothing happens.
     */
    public void reset() {
        if (mStikkyViewOnTouchListener != null) {
            mStikkyViewOnTouchListener.reset();
        }
    }

    /**
     * Re-enabling reuses the listener made by build(), so its tracking state carries over.
     */
    public void setEnable(boolean enable) {
        if (enable) {
            mScrollerView.setOnTouchListener(mStikkyViewOnTouchListener);
        } else {
            mScrollerView.setOnTouchListener(null);
        }
    }

    public interface GetStikkyAnimationViewCallBack {
        View translation();

        int translationHeight();

        List<View> alpha();

        List<View> scale();

        OnStikkyListener listener();
    }

    public interface OnStikkyListener {
        void onShow();

        void onHide();
    }

    /**
     * Always returns false from onTouch, so the scroller still receives every event and scrolls
     * normally while the bar moves.
     */
    private class StikkyViewOnTouchListener implements View.OnTouchListener {
        private boolean isEnable = true;
        private float lastY;
        private boolean isUpScroll;
        private float lastDistanceY;

        @Override
        public boolean onTouch(View v, final MotionEvent event) {
            if (mScrollerView == null || mTranslationView == null) {
                return false;
            }

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Content that cannot scroll either way turns tracking off for the whole gesture.
                // ACTION_UP or ACTION_CANCEL turns it back on.
                if (!(ViewCompat.canScrollVertically(mScrollerView, -1) || ViewCompat.canScrollVertically(mScrollerView, 1))) {
                    isEnable = false;
                } else {
                    lastY = event.getY();
                }
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (isEnable) {
                    // A positive value means the finger moved up, toward hiding the bar.
                    final float distanceY = lastY - event.getY();
                    // This compares the previous Y position, not a distance, with the touch slop:
                    // moves that start within the slop of the view's top edge are not applied.
                    if (lastY > mTouchSlop) {
                        // Moves only once two moves in a row go the same way. lastDistanceY is
                        // kept across gestures until reset() clears it, so the first move of a new
                        // gesture is compared with the last move of the one before.
                        if ((lastDistanceY > 0 && distanceY > 0) || (lastDistanceY < 0 && distanceY < 0)) {
                            final float viewTranslationY = mTranslationView.getTranslationY();
                            // At the end of travel, the listener fires at most once per gesture.
                            // isCalledListener is cleared on ACTION_UP or ACTION_CANCEL.
                            if (distanceY < 0 && viewTranslationY == 0) {
                                if (mOnStikkyListener != null && !isCalledListener) {
                                    isCalledListener = true;
                                    mOnStikkyListener.onShow();
                                }
                                return false;
                            } else if (distanceY > 0 && viewTranslationY == -mTranslationHeight) {
                                if (mOnStikkyListener != null && !isCalledListener) {
                                    isCalledListener = true;
                                    mOnStikkyListener.onHide();
                                }
                                return false;
                            } else {
                                if (distanceY < 0) {
                                    isUpScroll = false;
                                } else {
                                    isUpScroll = true;
                                }
                                // Runs on the next animation frame, using the translation read
                                // now. Example: height 200, current -50, finger up 40 px gives
                                // -70, so percent is (200 - 70) / 200 = 0.65 for scale and alpha.
                                ViewCompat.postOnAnimation(mScrollerView, new Runnable() {
                                    @Override
                                    public void run() {
                                        float translationY = viewTranslationY - distanceY / 2;
                                        if (translationY < -mTranslationHeight) {
                                            translationY = -mTranslationHeight;
                                        }
                                        if (translationY > 0) {
                                            translationY = 0;
                                        }
                                        mTranslationView.setTranslationY(translationY);
                                        float percent = (mTranslationHeight + translationY) / mTranslationHeight;
                                        for (View scaleView : mScaleViews) {
                                            scaleView.setScaleX(percent);
                                            scaleView.setScaleY(percent);
                                        }
                                        for (View alphaVoew : mAlphaViews) {
                                            alphaVoew.setAlpha(percent);
                                        }
                                    }
                                });
                            }
                        }
                    }
                    // Updated even when the move was skipped, so the next distance is measured
                    // from this event.
                    lastY = event.getY();
                    lastDistanceY = distanceY;
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                // A gesture that began on content that cannot scroll ends here, so the end state
                // and listener flag stay untouched.
                if (!isEnable) {
                    isEnable = true;
                } else {
                    isCalledListener = false;
                    final float viewTranslationY = mTranslationView.getTranslationY();
                    // Only a partly shown bar snaps on release: hidden if the last handled move
                    // was upward, otherwise shown.
                    if (viewTranslationY < 0 && viewTranslationY > -mTranslationHeight) {
                        if (isUpScroll) {
                            run();
                        } else {
                            reset();
                        }
                    }
                }
            }
            return false;
        }

        /**
         * Hides the bar fully. onHide fires when the bar's animation ends, whether or not it was
         * already reported during the drag. Scale and alpha views go to 0.
         */
        public void run() {
            ObjectAnimator translationAnimator = ObjectAnimator.ofFloat(mTranslationView, "translationY", new float[]{-mTranslationHeight});
            translationAnimator.setDuration(300);
            translationAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (mOnStikkyListener != null) {
                        mOnStikkyListener.onHide();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            translationAnimator.start();
            for (View scaleView : mScaleViews) {
                ObjectAnimator.ofFloat(scaleView, "scaleX", new float[]{0}).setDuration(300).start();
                ObjectAnimator.ofFloat(scaleView, "scaleY", new float[]{0}).setDuration(300).start();
            }
            for (View alphaVoew : mAlphaViews) {
                ObjectAnimator.ofFloat(alphaVoew, "alpha", new float[]{0}).setDuration(300).start();
            }
        }

        /**
         * Also clears the drag tracking state, so the next gesture starts without a previous
         * direction. Then it animates the bar back to 0 and the scale and alpha views to 1, and
         * calls onShow at the end.
         */
        public void reset() {
            lastDistanceY = 0;
            lastY = 0;
            isUpScroll = false;
            ObjectAnimator translationAnimator = ObjectAnimator.ofFloat(mTranslationView, "translationY", new float[]{0});
            translationAnimator.setDuration(300);
            translationAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (mOnStikkyListener != null) {
                        mOnStikkyListener.onShow();
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            translationAnimator.start();
            for (View scaleView : mScaleViews) {
                ObjectAnimator.ofFloat(scaleView, "scaleX", new float[]{1}).setDuration(300).start();
                ObjectAnimator.ofFloat(scaleView, "scaleY", new float[]{1}).setDuration(300).start();
            }
            for (View alphaVoew : mAlphaViews) {
                ObjectAnimator.ofFloat(alphaVoew, "alpha", new float[]{1}).setDuration(300).start();
            }
        }

        private float clampMag(float value, float absMin, float absMax) {
            final float absValue = Math.abs(value);
            if (absValue < absMin) return 0;
            if (absValue > absMax) {
                return value > 0 ? absMax : -absMax;
            }
            return value;
        }
    }

}

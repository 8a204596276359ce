package callara.client.android.uilibrary.androidviewhover;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A layer that shows a hover view over the screen behind a frosted (translucent white) veil.
 * Children of the hover view can be given flip or rotate animations for appearing and
 * disappearing; appear listeners hear when showing starts and ends.
 */
public class BlurLayout extends FrameLayout {

    private static final long DURATION = 300;

    public enum HOVER_STATUS {
        APPEARING, APPEARED, DISAPPEARING, DISAPPEARED
    }

    public interface AppearListener {
        void onStart();

        void onEnd();
    }

    private View mHoverView;
    private HOVER_STATUS mHoverStatus = HOVER_STATUS.DISAPPEARED;
    private final List<Animator> mAppearAnimators = new ArrayList<>();
    private final List<Animator> mDisappearAnimators = new ArrayList<>();
    private final List<AppearListener> mAppearListeners = new ArrayList<>();
    private AnimatorSet mCurrentSet;

    public BlurLayout(Context context) {
        this(context, null);
    }

    public BlurLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xe6ffffff);
        setVisibility(GONE);
    }

    public void setHoverView(View hover) {
        if (mHoverView != null) {
            removeView(mHoverView);
        }
        mHoverView = hover;
        addView(hover, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public HOVER_STATUS getHoverStatus() {
        return mHoverStatus;
    }

    public void addAppearListener(AppearListener listener) {
        mAppearListeners.add(listener);
    }

    public void addChildAppearAnimatorWithFlip(View hover, int childId) {
        mAppearAnimators.add(ObjectAnimator.ofFloat(hover.findViewById(childId), "rotationY", 90, 0));
    }

    public void addChildDisappearAnimatorWithFlip(View hover, int childId) {
        mDisappearAnimators.add(ObjectAnimator.ofFloat(hover.findViewById(childId), "rotationY", 0, 90));
    }

    public void addChildAppearAnimatorWithRotate(View hover, int childId) {
        mAppearAnimators.add(ObjectAnimator.ofFloat(hover.findViewById(childId), "rotation", -90, 0));
    }

    public void addChildDisappearAnimatorWithRotate(View hover, int childId) {
        mDisappearAnimators.add(ObjectAnimator.ofFloat(hover.findViewById(childId), "rotation", 0, -90));
    }

    public void showHover() {
        if (mHoverStatus == HOVER_STATUS.APPEARED || mHoverStatus == HOVER_STATUS.APPEARING) {
            return;
        }
        mHoverStatus = HOVER_STATUS.APPEARING;
        setVisibility(VISIBLE);
        for (AppearListener listener : mAppearListeners) {
            listener.onStart();
        }
        AnimatorSet set = new AnimatorSet();
        AnimatorSet previous = mCurrentSet;
        mCurrentSet = set;
        if (previous != null) {
            previous.cancel();
        }
        List<Animator> animators = new ArrayList<>(mAppearAnimators);
        animators.add(ObjectAnimator.ofFloat(this, "alpha", 0, 1));
        set.playTogether(animators);
        set.setDuration(DURATION);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (animation != mCurrentSet) {
                    return;
                }
                mHoverStatus = HOVER_STATUS.APPEARED;
                for (AppearListener listener : mAppearListeners) {
                    listener.onEnd();
                }
            }
        });
        set.start();
    }

    public void dismissHover() {
        if (mHoverStatus == HOVER_STATUS.DISAPPEARED || mHoverStatus == HOVER_STATUS.DISAPPEARING) {
            return;
        }
        mHoverStatus = HOVER_STATUS.DISAPPEARING;
        AnimatorSet set = new AnimatorSet();
        AnimatorSet previous = mCurrentSet;
        mCurrentSet = set;
        if (previous != null) {
            previous.cancel();
        }
        List<Animator> animators = new ArrayList<>(mDisappearAnimators);
        animators.add(ObjectAnimator.ofFloat(this, "alpha", 1, 0));
        set.playTogether(animators);
        set.setDuration(DURATION);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (animation != mCurrentSet) {
                    return;
                }
                mHoverStatus = HOVER_STATUS.DISAPPEARED;
                setVisibility(GONE);
            }
        });
        set.start();
    }
}

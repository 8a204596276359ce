/*
 * Runs one 600 ms animation of a phase value from 0 to 1 on an accelerate-decelerate curve and
 * passes each frame to its registered update listeners. ObjectAnimator finds the value by the
 * property name "phaseX", so each frame writes through setPhaseX, and listeners can read the
 * current value with getPhaseX during their callbacks.
 */
package callara.client.android.petstar.ui.hardware;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens to its own animator and fans each update out to its listener list, so several listeners
 * follow one animation.
 */
public class HealthAnimController implements ValueAnimator.AnimatorUpdateListener {

    //** 当前的动画进度 **//
    protected float mPhaseX = 1f;
    //** 动画 **//
    ObjectAnimator mObjectAnimator;

    //** 监听器 **//
    List<ValueAnimator.AnimatorUpdateListener> mAnimatorUpdateListenerList = new ArrayList<>();

    public HealthAnimController() {
        initAnimator();
    }

    /**
     * Listeners are called in the order added; one added twice is called twice, and remove takes
     * out one entry per call.
     */
    public synchronized void addListener(ValueAnimator.AnimatorUpdateListener listener) {
        mAnimatorUpdateListenerList.add(listener);
    }

    public synchronized void removeListener(ValueAnimator.AnimatorUpdateListener listener) {
        mAnimatorUpdateListenerList.remove(listener);
    }

    public synchronized void removeAllListener() {
        mAnimatorUpdateListenerList.clear();
    }


    private void initAnimator() {
        // The name "phaseX" must match setPhaseX, since the animator looks the setter up by name
        // at runtime; renaming either breaks the animation.
        mObjectAnimator = ObjectAnimator.ofFloat(HealthAnimController.this, "phaseX", 0f, 1f);
        mObjectAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        mObjectAnimator.setDuration(600);
        mObjectAnimator.addUpdateListener(this);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        for(ValueAnimator.AnimatorUpdateListener listener : mAnimatorUpdateListenerList) {
            listener.onAnimationUpdate(animation);
        }
    }

    /**
     * Until the first frame sets it, mPhaseX reads 1.
     */
    public void startAnim() {
        mObjectAnimator.start();
    }

    public float getPhaseX() {
        return mPhaseX;
    }

    public void setPhaseX(float phase) {
        this.mPhaseX = phase;
    }
}

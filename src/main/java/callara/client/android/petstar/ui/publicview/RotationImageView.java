/*
 * Spins an ImageView endlessly with a linear 0 to 360 degree rotation, using one animator that the
 * first start call builds and later calls reuse. Visibility also drives it: becoming VISIBLE
 * restarts the animator and any other visibility ends it, while setVisibility before any start
 * only changes visibility.
 */
package callara.client.android.petstar.ui.publicview;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

public class RotationImageView extends ImageView{

    private ObjectAnimator mObjectAnimator;
    
    public RotationImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RotationImageView(Context context) {
        super(context);
    }

    public void start() {
        if (mObjectAnimator == null) {
            mObjectAnimator = ObjectAnimator.ofFloat(this, "rotation", 0, 360);
            mObjectAnimator.setDuration(1200);
            mObjectAnimator.setInterpolator(new LinearInterpolator());
            mObjectAnimator.setRepeatMode(ValueAnimator.RESTART);
            mObjectAnimator.setRepeatCount(ValueAnimator.INFINITE);
        }
        mObjectAnimator.start();
    }

    /**
     * The duration applies only when this call builds the animator, so start() followed by
     * start(500) keeps spinning at 1200ms.
     */
    public void start(int duration) {
        if (mObjectAnimator == null) {
            mObjectAnimator = ObjectAnimator.ofFloat(this, "rotation", 0, 360);
            mObjectAnimator.setDuration(duration);
            mObjectAnimator.setInterpolator(new LinearInterpolator());
            mObjectAnimator.setRepeatMode(ValueAnimator.RESTART);
            mObjectAnimator.setRepeatCount(ValueAnimator.INFINITE);
        }
        mObjectAnimator.start();
    }

    public void stop() {
        if (mObjectAnimator != null) {
            // end() moves the rotation to its final 360 degrees, which looks the same as 0.
            mObjectAnimator.end();
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (mObjectAnimator == null) {
            return;
        }
        if (visibility == VISIBLE) {
            mObjectAnimator.start();
        } else {
            mObjectAnimator.end();
        }
    }
}

package callara.client.android.petstar.ui.message.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that steps its image level from 0 up to the initial value and round again while
 * playing, as the waves of a voice message do; at rest it shows the initial level.
 */
public class AutoPlayImageView extends ImageView {
    private static final long STEP_TIME = 300;

    private int mInitValue;
    private int mLevel;
    private boolean mPlaying;

    private final Runnable mStep = new Runnable() {
        @Override
        public void run() {
            mLevel = mLevel >= mInitValue ? 0 : mLevel + 1;
            setImageLevel(mLevel);
            postDelayed(this, STEP_TIME);
        }
    };

    public AutoPlayImageView(Context context) {
        super(context);
    }

    public AutoPlayImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInitValue(int initValue) {
        mInitValue = initValue;
    }

    public void reset() {
        mLevel = mInitValue;
        setImageLevel(mLevel);
    }

    public void startLevelAnim() {
        if (!mPlaying) {
            mPlaying = true;
            mLevel = 0;
            setImageLevel(mLevel);
            postDelayed(mStep, STEP_TIME);
        }
    }

    public void stopLevelAnim() {
        mPlaying = false;
        removeCallbacks(mStep);
        reset();
    }
}

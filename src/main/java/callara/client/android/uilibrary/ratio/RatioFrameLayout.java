package callara.client.android.uilibrary.ratio;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout whose one side follows the other at a fixed ratio (see RatioDatumMode).
 */
public class RatioFrameLayout extends FrameLayout {

    private RatioDatumMode mDatumMode = RatioDatumMode.DATUM_WIDTH;
    private float mDatumRatio;
    private float mRelativeRatio;

    public RatioFrameLayout(Context context) {
        super(context);
    }

    public RatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RatioFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * E.g. (DATUM_WIDTH, 9, 5): the height is width * 5 / 9.
     */
    public void setRatio(RatioDatumMode datumMode, float datumRatio, float relativeRatio) {
        mDatumMode = datumMode;
        mDatumRatio = datumRatio;
        mRelativeRatio = relativeRatio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int[] specs = mDatumMode.measure(widthMeasureSpec, heightMeasureSpec, mDatumRatio, mRelativeRatio);
        super.onMeasure(specs[0], specs[1]);
    }
}

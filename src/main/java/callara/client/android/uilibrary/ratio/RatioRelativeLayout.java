package callara.client.android.uilibrary.ratio;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * RelativeLayout whose one side follows the other at a fixed ratio (see RatioDatumMode).
 */
public class RatioRelativeLayout extends RelativeLayout {

    private RatioDatumMode mDatumMode = RatioDatumMode.DATUM_WIDTH;
    private float mDatumRatio;
    private float mRelativeRatio;

    public RatioRelativeLayout(Context context) {
        super(context);
    }

    public RatioRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RatioRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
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

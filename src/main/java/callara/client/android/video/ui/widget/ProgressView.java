package callara.client.android.video.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import callara.client.android.video.model.MediaObject;

/**
 * Bar of the recorded parts against the longest clip allowed: one segment per part, the part
 * marked for deletion in red, a gap between parts and a mark at the shortest clip allowed.
 */
public class ProgressView extends View {

    private final Paint mPartPaint = new Paint();
    private final Paint mRemovePaint = new Paint();
    private final Paint mMinPaint = new Paint();
    private MediaObject mMediaObject;
    private int mMaxDuration = 1;
    private int mMinDuration;

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPartPaint.setColor(0xFF5788FF);
        mRemovePaint.setColor(0xFFE53935);
        mMinPaint.setColor(0xFFFFFFFF);
    }

    public void setMaxDuration(int maxDuration) {
        mMaxDuration = maxDuration;
    }

    public void setMinDuration(int minDuration) {
        mMinDuration = minDuration;
    }

    public void setData(MediaObject mediaObject) {
        mMediaObject = mediaObject;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        float gap = getResources().getDisplayMetrics().density;
        if (mMediaObject != null) {
            float left = 0;
            for (MediaObject.MediaPart part : mMediaObject.mMediaList) {
                float right = Math.min(width, left + width * part.getDuration() / (float) mMaxDuration);
                canvas.drawRect(left, 0, right, height, part.remove ? mRemovePaint : mPartPaint);
                left = right + gap;
            }
        }
        if (mMinDuration > 0) {
            float x = width * mMinDuration / (float) mMaxDuration;
            canvas.drawRect(x, 0, x + gap * 2, height, mMinPaint);
        }
    }
}

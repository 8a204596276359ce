package callara.client.android.photo.view.other;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.facebook.drawee.view.SimpleDraweeView;

/**
 * Image button that also reports when a finger goes down on it and when it is lifted.
 */
public class TouchImageView extends SimpleDraweeView {

    public interface CustomTouchListener {
        void onTouch();

        void onTouchUp();
    }

    private CustomTouchListener mCustomTouchListener;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCustomTouchListener(CustomTouchListener listener) {
        mCustomTouchListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mCustomTouchListener != null) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                mCustomTouchListener.onTouch();
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mCustomTouchListener.onTouchUp();
            }
        }
        return super.onTouchEvent(event);
    }
}

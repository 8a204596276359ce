package callara.client.android.uilibrary.utils;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.TextView;

/**
 * Compound drawables, larger touch areas and single/double tap telling for views.
 */
public class ViewUtils {

    /**
     * Two taps closer than this count as a double tap.
     */
    private static final int DOUBLE_CLICK_TIME = 300;

    private ViewUtils() {
    }

    public interface OnDoubleClickListener {
        void OnSingleClick(View v);

        void OnDoubleClick(View v);
    }

    public static void setLeftDrawable(TextView textView, int drawableRes) {
        setLeftDrawable(textView, textView.getResources().getDrawable(drawableRes));
    }

    public static void setLeftDrawable(TextView textView, Drawable drawable) {
        Drawable[] drawables = textView.getCompoundDrawables();
        textView.setCompoundDrawablesWithIntrinsicBounds(drawable, drawables[1], drawables[2], drawables[3]);
    }

    public static void setRightDrawable(TextView textView, int drawableRes) {
        Drawable[] drawables = textView.getCompoundDrawables();
        textView.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1],
                textView.getResources().getDrawable(drawableRes), drawables[3]);
    }

    public static void setRightDrawable(TextView textView, Drawable drawable) {
        Drawable[] drawables = textView.getCompoundDrawables();
        textView.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], drawable, drawables[3]);
    }

    public static void setTopDrawable(TextView textView, int drawableRes) {
        Drawable[] drawables = textView.getCompoundDrawables();
        textView.setCompoundDrawablesWithIntrinsicBounds(drawables[0],
                textView.getResources().getDrawable(drawableRes), drawables[2], drawables[3]);
    }

    /**
     * Grows the view's touch area by expand pixels on every side, through its parent's
     * TouchDelegate. Works once the view is laid out, so it runs after the next layout pass.
     */
    public static void expandViewTouchDelegate(final View view, final int expand) {
        final View parent = (View) view.getParent();
        parent.post(new Runnable() {
            @Override
            public void run() {
                Rect bounds = new Rect();
                view.getHitRect(bounds);
                bounds.top -= expand;
                bounds.bottom += expand;
                bounds.left -= expand;
                bounds.right += expand;
                parent.setTouchDelegate(new TouchDelegate(bounds, view));
            }
        });
    }

    /**
     * A single tap is reported once no second tap followed within DOUBLE_CLICK_TIME; a second tap
     * in time reports a double tap instead.
     */
    public static void registerDoubleClickListener(View view, final OnDoubleClickListener listener) {
        if (listener == null) {
            return;
        }
        view.setOnClickListener(new View.OnClickListener() {
            private boolean mWaiting;
            private Runnable mSingleClick;

            @Override
            public void onClick(final View v) {
                if (mWaiting) {
                    mWaiting = false;
                    v.removeCallbacks(mSingleClick);
                    listener.OnDoubleClick(v);
                } else {
                    mWaiting = true;
                    mSingleClick = new Runnable() {
                        @Override
                        public void run() {
                            mWaiting = false;
                            listener.OnSingleClick(v);
                        }
                    };
                    v.postDelayed(mSingleClick, DOUBLE_CLICK_TIME);
                }
            }
        });
    }
}

package callara.client.android.petstar.ui.publicview;

import android.view.View;

/**
 * A click listener that drops taps coming within 500 ms of the last accepted one, so a quick
 * double tap does not start the same action twice.
 */
public abstract class OnClickListener implements View.OnClickListener {

    private static final int MIN_CLICK_INTERVAL = 500;

    private long mLastClickTime;

    @Override
    public void onClick(View v) {
        long time = System.currentTimeMillis();
        long delta = time - mLastClickTime;
        // A clock set backwards gives a negative delta, which never counts as too fast.
        if (0 < delta && delta < MIN_CLICK_INTERVAL) {
            return;
        }
        mLastClickTime = time;
        onClickNotFast(v);
    }

    public abstract void onClickNotFast(View v);
}

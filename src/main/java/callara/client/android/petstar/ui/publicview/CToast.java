package callara.client.android.petstar.ui.publicview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * A toast shown for a given number of milliseconds; hide() takes it down at once.
 */
public class CToast {

    private final Toast mToast;
    private final int mDuration;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            mToast.cancel();
        }
    };

    private CToast(Toast toast, int duration) {
        mToast = toast;
        mDuration = duration;
    }

    public static CToast makeText(Context context, CharSequence text, int duration) {
        return new CToast(Toast.makeText(context, text, Toast.LENGTH_LONG), duration);
    }

    public void show() {
        mToast.show();
        mHandler.removeCallbacks(mHideRunnable);
        mHandler.postDelayed(mHideRunnable, mDuration);
    }

    public void hide() {
        mHandler.removeCallbacks(mHideRunnable);
        mToast.cancel();
    }
}

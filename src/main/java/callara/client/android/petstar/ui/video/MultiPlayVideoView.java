package callara.client.android.petstar.ui.video;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A VideoView that plays alongside other videos (unlike SinglePlayVideoView it takes no
 * single-play key) and stops when its window is hidden or it leaves the window.
 */
public class MultiPlayVideoView extends VideoView {

    public MultiPlayVideoView(Context context) {
        super(context);
    }

    public MultiPlayVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility != VISIBLE) {
            stopPlay();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stopPlay();
        super.onDetachedFromWindow();
    }
}

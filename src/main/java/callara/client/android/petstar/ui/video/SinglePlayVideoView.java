/*
 * Video view that lets only one instance play at a time across the screen. Each view gets a key
 * from System.nanoTime() at construction and listens on the common event bus while attached. A
 * posted SinglePlayEvent whose key matches starts that view, and every other attached view stops.
 * Playback also follows window visibility and screen on/off, but restarts only while isAllowPlay
 * is set.
 */
package callara.client.android.petstar.ui.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import callara.client.android.library.BaseApplication;
import callara.client.android.utils.ScreenUtils;

import yourpet.client.android.corelibrary.EventBusUtil;

public class SinglePlayVideoView extends VideoView {

    private long mSinglePlayKey;
    private boolean isAllowPlay;

    public SinglePlayVideoView(Context context) {
        super(context);
        init();
    }

    public SinglePlayVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mSinglePlayKey = System.nanoTime();
    }

    public long getSinglePlayKey() {
        return mSinglePlayKey;
    }

    /**
     * Setting true starts at once; setting false only blocks later restarts and leaves current
     * playback running.
     */
    public void setAllowPlay(boolean allow) {
        isAllowPlay = allow;
        if(isAllowPlay) {
            start();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBusUtil.getInstance().getCommonEventBus().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if(visibility == View.VISIBLE) {
            if(isAllowPlay) {
                start();
            }
        } else {
            stopPlay();
        }
    }

    @Override
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);
        if(screenState == View.SCREEN_STATE_ON) {
            // Screen-on alone does not resume: a locked keyguard keeps the video stopped until
            // visibility changes again or play is re-allowed.
            if(!ScreenUtils.isScreenLocked(BaseApplication.app) && isAllowPlay) {
                start();
            }
        } else if(screenState == View.SCREEN_STATE_OFF) {
            stopPlay();
        }
    }

    public static class SinglePlayEvent {
        public long playKey;
        public SinglePlayEvent(long playKey) {
            this.playKey = playKey;
        }
        /**
         * A key of 0 matches no view unless one happens to hold 0, so posting this stops every
         * attached view.
         */
        public SinglePlayEvent() {
            this.playKey = 0;
        }
    }

    /**
     * Receives SinglePlayEvent from the common bus. Example: views A and B, event with A's key, so
     * A plays and B clears isAllowPlay and stops.
     */
    public void onEventMainThread(SinglePlayEvent event) {
        if(mSinglePlayKey == event.playKey) {
            setAllowPlay(true);
        } else {
            isAllowPlay = false;
            stopPlay();
        }
    }

}

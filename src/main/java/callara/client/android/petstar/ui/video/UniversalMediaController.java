package callara.client.android.petstar.ui.video;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * The controls laid over a UniversalVideoView: title, play/pause, progress, time and fullscreen.
 * A tap shows or hides them (they hide themselves after 3 s). With ward enabled, a horizontal drag
 * seeks forward or backward, and the UniversalPannel shows where it will land.
 */
public class UniversalMediaController extends FrameLayout {

    private static final int HIDE_DELAY = 3000;
    /** A drag across the whole width seeks this far. */
    private static final int WARD_RANGE = 120 * 1000;

    private final TextView mTitleView;
    private final TextView mPlayView;
    private final SeekBar mSeekBar;
    private final TextView mTimeView;
    private final TextView mScaleView;
    private final View mBottomBar;
    private final int mTouchSlop;
    private UniversalVideoView mVideoView;
    private UniversalPannel mMediaPannel;
    private boolean mFullScreen;
    private boolean mWardEnable;
    private float mDownX;
    private int mWardStart;
    private int mWardTarget = -1;

    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            setControlsVisible(false);
        }
    };

    private final Runnable mProgressRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            if (mVideoView != null && mVideoView.isPlaying()) {
                postDelayed(this, 1000);
            }
        }
    };

    public UniversalMediaController(Context context) {
        this(context, null);
    }

    public UniversalMediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        int padding = (int) (8 * getResources().getDisplayMetrics().density);

        mTitleView = newText(context);
        mTitleView.setSingleLine(true);
        mTitleView.setPadding(padding, padding, padding, padding);
        addView(mTitleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));

        mPlayView = newText(context);
        mPlayView.setPadding(padding * 2, padding, padding * 2, padding);
        mPlayView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mVideoView.isPlaying()) {
                    mVideoView.pause();
                } else {
                    mVideoView.start();
                }
            }
        });
        addView(mPlayView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        LinearLayout bottom = new LinearLayout(context);
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        bottom.setPadding(padding, 0, padding, 0);
        bottom.setBackgroundColor(0x66000000);
        mSeekBar = new SeekBar(context);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    mVideoView.seekTo(progress);
                    show();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        bottom.addView(mSeekBar, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        mTimeView = newText(context);
        bottom.addView(mTimeView);
        mScaleView = newText(context);
        mScaleView.setPadding(padding, padding, 0, padding);
        mScaleView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setFullScreen(!mFullScreen);
            }
        });
        bottom.addView(mScaleView);
        mBottomBar = bottom;
        addView(bottom, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setFullScreenState(false);
        updateState();
    }

    private static TextView newText(Context context) {
        TextView textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        textView.setShadowLayer(2, 0, 0, Color.BLACK);
        return textView;
    }

    static String formatTime(int ms) {
        int seconds = Math.max(0, ms) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    void setVideoView(UniversalVideoView videoView) {
        mVideoView = videoView;
    }

    public void setMediaPannel(UniversalPannel mediaPannel) {
        mMediaPannel = mediaPannel;
    }

    public void setTitle(String title) {
        mTitleView.setText(title);
    }

    public boolean isFullScreen() {
        return mFullScreen;
    }

    /** Asks the video view to enter or leave fullscreen; it reports back through setFullScreenState. */
    public void setFullScreen(boolean fullScreen) {
        if (mVideoView != null) {
            mVideoView.setFullscreen(fullScreen);
        } else {
            setFullScreenState(fullScreen);
        }
    }

    void setFullScreenState(boolean fullScreen) {
        mFullScreen = fullScreen;
        mScaleView.setText(fullScreen ? "退出全屏" : "全屏");
        mTitleView.setVisibility(fullScreen ? VISIBLE : GONE);
    }

    /** Lets horizontal drags seek; off, they pass to the views below. */
    public void setWardEnable(boolean enable) {
        mWardEnable = enable;
    }

    /** Shows the controls; while playing they hide again after 3 s. */
    private void show() {
        setControlsVisible(true);
        removeCallbacks(mHideRunnable);
        if (mVideoView != null && mVideoView.isPlaying()) {
            postDelayed(mHideRunnable, HIDE_DELAY);
        }
    }

    private void setControlsVisible(boolean visible) {
        int visibility = visible ? VISIBLE : GONE;
        mPlayView.setVisibility(visibility);
        mBottomBar.setVisibility(visibility);
        mTitleView.setVisibility(visible && mFullScreen ? VISIBLE : GONE);
    }

    /** Called by the video view when playback starts, pauses or ends. */
    void updateState() {
        boolean playing = mVideoView != null && mVideoView.isPlaying();
        mPlayView.setText(playing ? "暂停" : "播放");
        removeCallbacks(mProgressRunnable);
        updateProgress();
        if (playing) {
            post(mProgressRunnable);
        }
        show();
    }

    private void updateProgress() {
        int position = mVideoView == null ? 0 : mVideoView.getCurrentPosition();
        int duration = mVideoView == null ? 0 : mVideoView.getDuration();
        mSeekBar.setMax(duration);
        mSeekBar.setProgress(position);
        mTimeView.setText(formatTime(position) + "/" + formatTime(duration));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mWardStart = mVideoView == null ? 0 : mVideoView.getCurrentPosition();
                mWardTarget = -1;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - mDownX;
                if (mWardEnable && mVideoView != null && (mWardTarget >= 0 || Math.abs(dx) > mTouchSlop)) {
                    int duration = mVideoView.getDuration();
                    mWardTarget = Math.max(0, Math.min(duration, mWardStart + (int) (dx / getWidth() * WARD_RANGE)));
                    if (mMediaPannel != null) {
                        mMediaPannel.show(mWardTarget, duration);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mWardTarget >= 0) {
                    mVideoView.seekTo(mWardTarget);
                    mWardTarget = -1;
                    if (mMediaPannel != null) {
                        mMediaPannel.hide();
                    }
                    updateProgress();
                } else if (mPlayView.getVisibility() == VISIBLE) {
                    setControlsVisible(false);
                } else {
                    show();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                mWardTarget = -1;
                if (mMediaPannel != null) {
                    mMediaPannel.hide();
                }
                return true;
            default:
                return true;
        }
    }
}

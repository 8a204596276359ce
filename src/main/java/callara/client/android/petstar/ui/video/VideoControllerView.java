package callara.client.android.petstar.ui.video;

import android.content.Context;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import callara.client.android.petstar.R;

import java.util.Locale;

/**
 * Playback controls laid over a video's container: a title on top; play/pause, position, a seek
 * bar, duration and full screen at the bottom. A tap on the container shows or hides them; they
 * hide by themselves a few seconds after showing.
 */
public class VideoControllerView extends FrameLayout {

    private static final int HIDE_DELAY = 3000;
    private static final int PROGRESS_INTERVAL = 500;

    public interface MediaPlayerControlListener {
        void start();

        void pause();

        int getDuration();

        int getCurrentPosition();

        void seekTo(int position);

        boolean isPlaying();

        int getBufferPercentage();

        boolean canPause();

        boolean canSeekProgress();

        boolean isFullScreen();

        void toggleFullScreen();

        String getTopTitle();
    }

    private MediaPlayerControlListener mPlayerControl;
    private ViewGroup mAnchorView;
    private final View mControls;
    private final TextView mTitleView;
    private final TextView mPauseButton;
    private final TextView mCurrentTimeView;
    private final TextView mEndTimeView;
    private final SeekBar mSeekBar;
    private final TextView mFullScreenButton;
    private boolean mShowing;
    private boolean mDragging;

    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    private final Runnable mProgressRunnable = new Runnable() {
        @Override
        public void run() {
            if (mShowing && mPlayerControl != null) {
                updateProgress();
                postDelayed(this, PROGRESS_INTERVAL);
            }
        }
    };

    public VideoControllerView(Context context) {
        super(context);
        inflate(context, R.layout.video_controller_view, this);
        mControls = findViewById(R.id.video_controller_layout);
        mTitleView = (TextView) findViewById(R.id.video_controller_title);
        mPauseButton = (TextView) findViewById(R.id.video_controller_pause);
        mCurrentTimeView = (TextView) findViewById(R.id.video_controller_time_current);
        mEndTimeView = (TextView) findViewById(R.id.video_controller_time_end);
        mSeekBar = (SeekBar) findViewById(R.id.video_controller_seek_bar);
        mFullScreenButton = (TextView) findViewById(R.id.video_controller_full_screen);
        mSeekBar.setMax(1000);
        mPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePause();
                show();
            }
        });
        mFullScreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayerControl != null) {
                    mPlayerControl.toggleFullScreen();
                }
                show();
            }
        });
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && mPlayerControl != null) {
                    int position = (int) ((long) mPlayerControl.getDuration() * progress / 1000);
                    mPlayerControl.seekTo(position);
                    mCurrentTimeView.setText(formatTime(position));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mDragging = true;
                removeCallbacks(mHideRunnable);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mDragging = false;
                show();
            }
        });
        setVisibility(GONE);
    }

    public void setMediaPlayerControlListener(MediaPlayerControlListener listener) {
        mPlayerControl = listener;
    }

    /**
     * Puts the controls over the anchor (once; a later call moves them to the new anchor).
     */
    public void setAnchorView(ViewGroup anchorView) {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        mAnchorView = anchorView;
        anchorView.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.BOTTOM));
    }

    /**
     * Lets a tap on the anchor show or hide the controls.
     */
    public void setGestureListener(Context context) {
        final GestureDetector detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                toggleContollerView();
                return true;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }
        });
        mAnchorView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return detector.onTouchEvent(event);
            }
        });
    }

    public void toggleContollerView() {
        if (mShowing) {
            hide();
        } else {
            show();
        }
    }

    private void show() {
        mShowing = true;
        setVisibility(VISIBLE);
        mControls.setVisibility(VISIBLE);
        if (mPlayerControl != null) {
            mTitleView.setText(mPlayerControl.getTopTitle());
            mSeekBar.setEnabled(mPlayerControl.canSeekProgress());
            mFullScreenButton.setText(mPlayerControl.isFullScreen() ? R.string.video_controller_exit_full_screen
                    : R.string.video_controller_full_screen);
        }
        removeCallbacks(mProgressRunnable);
        post(mProgressRunnable);
        removeCallbacks(mHideRunnable);
        if (!mDragging) {
            postDelayed(mHideRunnable, HIDE_DELAY);
        }
    }

    private void hide() {
        mShowing = false;
        removeCallbacks(mProgressRunnable);
        removeCallbacks(mHideRunnable);
        setVisibility(GONE);
    }

    private void togglePause() {
        if (mPlayerControl == null) {
            return;
        }
        if (mPlayerControl.isPlaying()) {
            if (mPlayerControl.canPause()) {
                mPlayerControl.pause();
            }
        } else {
            mPlayerControl.start();
        }
        updateProgress();
    }

    private void updateProgress() {
        int position = mPlayerControl.getCurrentPosition();
        int duration = mPlayerControl.getDuration();
        if (!mDragging && duration > 0) {
            mSeekBar.setProgress((int) (1000L * position / duration));
        }
        mSeekBar.setSecondaryProgress(mPlayerControl.getBufferPercentage() * 10);
        mCurrentTimeView.setText(formatTime(position));
        mEndTimeView.setText(formatTime(duration));
        mPauseButton.setText(mPlayerControl.isPlaying() ? R.string.video_controller_pause : R.string.video_controller_play);
    }

    private static String formatTime(int millis) {
        int seconds = Math.max(0, millis) / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}

/*
 * Plays one news video inside a fixed-ratio frame with a play button, a progress spinner and a
 * VideoControllerView for the on-screen controls. setupShareBean binds a bean and an activity,
 * resets the overlays and loads the URL into a MultiPlayVideoView; rebinding the same URL does
 * nothing. The video view reports prepare, start, stop, completion and errors through
 * MediaControllListener callbacks, which switch the overlays on the UI thread. The controller
 * calls back through MediaPlayerControlListener, which this class answers from the video view or,
 * for full screen, from the activity's requested orientation.
 */
package callara.client.android.petstar.ui.publicview;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import callara.client.android.library.BaseActivity;
import callara.client.android.library.bean.NewsVideoBean;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.video.MultiPlayVideoView;
import callara.client.android.petstar.ui.video.VideoControllerView;
import callara.client.android.petstar.ui.video.VideoView;
import callara.client.android.uilibrary.ratio.RatioDatumMode;
import callara.client.android.uilibrary.ratio.RatioFrameLayout;
import callara.client.android.utils.LogUtils;
import callara.client.android.utils.UriUtils;

import java.lang.ref.WeakReference;

public class VideoNewsView extends RatioFrameLayout implements VideoView.MediaControllListener, View.OnClickListener, VideoControllerView.MediaPlayerControlListener {
    private MultiPlayVideoView mVideoView;
    private NewsVideoBean mNewsVideoBean;
    private PetstarProgressBar mCircleProgressBar;
    private ImageView mPlayView;

    private VideoControllerView mVideoControllerView;
    /**
     * Weak, so this view does not keep the activity alive; it is cleared when setupShareBean gets
     * a null argument.
     */
    private WeakReference<Activity> mActivityReference;

    public VideoNewsView(Context context) {
        super(context);
        if (!isInEditMode()) {
            initView(context);
        }
    }

    public VideoNewsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            initView(context);
        }
    }


    private void initView(Context context) {
        setRatio(RatioDatumMode.DATUM_WIDTH, 9, 5);
        LayoutInflater.from(getContext()).inflate(R.layout.news_view_video, this);
        mVideoView = (MultiPlayVideoView) findViewById(R.id.video_hold_view);
        mCircleProgressBar = (PetstarProgressBar) findViewById(R.id.circleProgressBar);
        mPlayView = (ImageView) findViewById(R.id.play);
        // Registers this view for the prepare, start, stop, complete and error callbacks below.
        mVideoView.setMediaControllListener(this);
    }



    public void setupShareBean(Activity activity, NewsVideoBean bean) {
        // A null bean or activity unbinds: playback stops, the play button stops responding and
        // both references are dropped, so the next non-null call always reloads.
        if(bean == null || activity == null) {
            mVideoView.stopPlay();
            mPlayView.setOnClickListener(null);
            mNewsVideoBean = null;
            if(mActivityReference != null) {
                mActivityReference.clear();
                mActivityReference = null;
            }
        } else {
            // The same URL as the bound bean means no reload, so rebinding does not restart
            // playback; the bound bean's videoUrl must be non-null for equals.
            if(mNewsVideoBean == null || !mNewsVideoBean.videoUrl.equals(bean.videoUrl)) {
                mActivityReference = new WeakReference<>(activity);
                // Each new URL gets a fresh controller tied to the given activity; onStart wires
                // it to this view later.
                mVideoControllerView = new VideoControllerView(activity);
                mNewsVideoBean = bean;
                initViewAndListener();
                prepareVideo();
            }
        }
    }

    private void initViewAndListener(){
        // Back to the idle state: play button shown, spinner hidden.
        mPlayView.setVisibility(View.VISIBLE);
        mCircleProgressBar.setVisibility(View.GONE);
        mVideoView.setVisibility(View.VISIBLE);
        mPlayView.setOnClickListener(this);
    }

    private void prepareVideo() {
        if (mNewsVideoBean != null){
            // Before loading, audio goes to the speaker in normal mode, and a BaseActivity host
            // gets its volume keys bound to the music stream.
            String videoUrl = mNewsVideoBean.videoUrl;
            LogUtils.d("Video", "video url:" + videoUrl);
            ((AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(true);
            ((AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
            if (getContext() instanceof BaseActivity) {
                ((BaseActivity) getContext()).setVolumeControlStream(AudioManager.STREAM_MUSIC);
            }
            mVideoView.setVideoURI(UriUtils.parseUri(videoUrl), false, 1f);
        }
    }

    public void stopPlay() {
        mVideoView.stopPlay();
    }

    public void startPlay() {
        mVideoView.start();
    }

    @Override
    public void onPrepare() {
        // Callbacks post their UI work so it runs on the UI thread, whatever thread the video view
        // calls from; preparing shows the spinner in place of the play button.
        this.post(new Runnable() {
            @Override
            public void run() {
                mCircleProgressBar.setVisibility(View.VISIBLE);
                mPlayView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onStart() {
        // After a 200ms delay both overlays hide and the controller is attached to the surface
        // container and toggled; this relies on setupShareBean having created
        // mVideoControllerView.
        this.postDelayed(new Runnable() {
            @Override
            public void run() {
                mCircleProgressBar.setVisibility(View.GONE);
                mPlayView.setVisibility(View.GONE);
                mVideoControllerView.setMediaPlayerControlListener(VideoNewsView.this);
                mVideoControllerView.setAnchorView((FrameLayout) findViewById(R.id.videoSurfaceContainer));
                mVideoControllerView.setGestureListener(getContext());
                LogUtils.d("demo", "onStart--------------------");
                mVideoControllerView.toggleContollerView();
            }
        }, 200);
    }

    @Override
    public void onStop() {
        // A stop shows the play button again so the user can restart.
        this.post(new Runnable() {
            @Override
            public void run() {
                mCircleProgressBar.setVisibility(View.GONE);
                mPlayView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onComplete() {
        // Besides restoring the play button, completion hides this whole view, not just the video.
        this.post(new Runnable() {
            @Override
            public void run() {
                mCircleProgressBar.setVisibility(View.GONE);
                mPlayView.setVisibility(View.VISIBLE);
                VideoNewsView.this.setVisibility(GONE);
            }
        });
    }

    @Override
    public void onError() {
        // The error handler only stops playback and changes no overlay itself.
        this.post(new Runnable() {
            @Override
            public void run() {
                mVideoView.stopPlay();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the play button is registered with this listener, in initViewAndListener.
        if (v == mPlayView) {
            mVideoView.start();
        }
    }

    @Override
    public void start() {
        mVideoView.start();
    }

    @Override
    public void pause() {
        mVideoView.pause();
    }

    @Override
    public int getDuration() {
        return mVideoView.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return mVideoView.getCurrentPosition();
    }

    @Override
    public void seekTo(int pos) {
        mVideoView.seekTo(pos);
    }

    @Override
    public boolean isPlaying() {
        return mVideoView.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        return mVideoView.getBufferPercentage();
    }

    @Override
    public boolean canPause() {
        return mVideoView.canPause();
    }

    @Override
    public boolean canSeekProgress() {
        // Seeking counts as possible when the video view allows either direction.
        return mVideoView.canSeekForward() || mVideoView.canSeekBackward();
    }

    @Override
    public boolean isFullScreen() {
        // Full screen means the activity requested landscape, and it is false once the activity
        // has been collected; a prior non-null setupShareBean is needed because mActivityReference
        // is null otherwise.
        return mActivityReference.get() != null ? mActivityReference.get().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : false;
    }

    @Override
    public void toggleFullScreen() {
        // Flips the requested orientation between portrait and landscape, and does nothing once
        // the activity is gone.
        if(mActivityReference.get() != null) {
            if (isFullScreen()) {
                mActivityReference.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                mActivityReference.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
    }

    @Override
    public String getTopTitle() {
        // Returns the same literal title for every bean.
        return "标题";
    }
}

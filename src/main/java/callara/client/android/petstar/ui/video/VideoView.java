/*
 * TextureView that plays one URI through IjkMediaPlayer and reports progress to an optional
 * MediaControllListener. It keeps two states: mCurrentState for what the player has reached and
 * mTargetState for what callers asked for. start() opens a player only once both a URI and a
 * Surface exist; otherwise the surface-available callback opens it later because the target is
 * already PLAYING. onPrepared then starts playback when the target is PLAYING. release() detaches
 * the current player at once and stops and frees it on AsyncExecutor, so stale callbacks are
 * filtered by comparing players.
 */
package callara.client.android.petstar.ui.video;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.widget.MediaController;

import callara.client.android.utils.LogUtils;
import callara.client.android.utils.executor.AsyncExecutor;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class VideoView extends TextureView implements MediaController.MediaPlayerControl {

    private static final String TAG = "VideoView";

    private static final int STATE_ERROR = -1;

    private static final int STATE_IDLE = 0;

    private static final int STATE_PREPARING = 1;

    private static final int STATE_PREPARED = 2;

    private static final int STATE_PLAYING = 3;

    private static final int STATE_PAUSED = 4;

    private static final int STATE_PLAYBACK_COMPLETED = 5;

    /**
     * Updated by openVideo, the player callbacks and release; drives isInPlaybackState.
     */
    private int mCurrentState = STATE_IDLE;

    /**
     * What the caller requested; checked in onPrepared and when the surface appears to decide
     * whether to start.
     */
    private int mTargetState = STATE_IDLE;

    private Uri mUri;

    private int mCurrentBufferPercentage;

    private IjkMediaPlayer mMediaPlayer;

    /**
     * Seek position in ms stored while the player is not ready; onPrepared applies it, and 0 means
     * no pending seek.
     */
    private int mSeekWhenPrepared;

    private Surface mSurface;

    /**
     * setVideoURI clamps this to 0..1; setVolume stores it as given.
     */
    private float mVolumn=1f;

    /**
     * Set to -1 by release until openVideo reads it from a new player.
     */
    private int mAudioSession;

    private boolean isLooping = true;

    private Context mContext;

    private MediaControllListener mMediaControllListener;

    public interface MediaControllListener {
        void onStart();

        void onStop();

        void onPrepare();

        void onComplete();

        void onError();
    }

    public VideoView(Context context) {
        super(context);
        mContext = context;
        initVideoView();
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initVideoView();
    }

    public void initVideoView(){
        setBackgroundColor(getResources().getColor(android.R.color.transparent));
        setFocusable(false);
        setSurfaceTextureListener(mSurfaceTextureListener);
    }

    public void setVideoURI(Uri uri, float volumn) {
        setVideoURI(uri, true, volumn);
    }

    /**
     * Releases any player and clears the target state, so nothing plays until start(). Example:
     * volumn 1.5 becomes 1 and -0.2 becomes 0.
     */
    public void setVideoURI(Uri uri, boolean isLooping, float volumn) {
        release(true, true);
        mUri = uri;
        mSeekWhenPrepared = 0;
        mVolumn = Math.max(0, Math.min(1,volumn));
        this.isLooping = isLooping;
    }

    public Uri getUri() {
        return mUri;
    }

    /**
     * Three cases: no player opens one asynchronously, a ready player starts directly, and a
     * preparing or failed player only logs.
     */
    @Override
    public void start() {
        if (mMediaPlayer == null) {
            openVideo();
        } else if (isInPlaybackState() ) {
            mMediaPlayer.start();
            mCurrentState = STATE_PLAYING;
        }else {
            Log.d(TAG, "Could not start. Current state " + mCurrentState);
        }
        // Set even when openVideo returned early for a missing surface, so
        // onSurfaceTextureAvailable can open the video later.
        mTargetState = STATE_PLAYING;
    }

    /**
     * Needs both mUri and mSurface; without either it returns and leaves mMediaPlayer null.
     */
    private void openVideo() {
        if (mUri==null) {
            Log.d(TAG, "Cannot open video, uri is null.");
            return;
        }
        if (mSurface == null) {
            Log.d(TAG, "Cannot open video, surface texture is null.");
            return;
        }

        requestLayout();
        invalidate();
        try {
            mCurrentBufferPercentage = 0;
            mMediaPlayer = new IjkMediaPlayer();
            mAudioSession = mMediaPlayer.getAudioSessionId();
            mMediaPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);
            mMediaPlayer.setOnCompletionListener(mCompleteListener);
            mMediaPlayer.setOnPreparedListener(mPreparedListener);
            mMediaPlayer.setOnErrorListener(mErrorListener);
            mMediaPlayer.setOnInfoListener(mOnInfoListener);
            mMediaPlayer.setVolume(mVolumn, mVolumn);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setLooping(isLooping);
            mMediaPlayer.setSurface(mSurface);
            mMediaPlayer.setScreenOnWhilePlaying(true);
            mMediaPlayer.setDataSource(mContext, mUri);
            // PREPARING keeps isInPlaybackState false, so seekTo and setVolume are deferred until
            // onPrepared.
            mCurrentState = STATE_PREPARING;
            callListenerOnPrepare();
            mMediaPlayer.prepareAsync();
        } catch (Throwable t) {
            mTargetState = STATE_ERROR;
            mCurrentState = STATE_ERROR;
            t.printStackTrace();
            callListenerOnError();
        }
    }

    /**
     * Keeps mUri, so a later start() reopens the same video from the beginning.
     */
    public void stopPlay() {
        release(true,false);
        callListenerOnStop();
    }

    /**
     * The field is nulled before the old player is stopped on AsyncExecutor; the mp ==
     * mMediaPlayer check in onPrepared then ignores late callbacks from it.
     */
    private void release(boolean cleartargetstate, boolean clearuri) {
        if (mUri!=null) {
            LogUtils.d("Video", "release:" + mUri.toString() + "   cleartargetstate:" + cleartargetstate + "   clearuri:" + clearuri);
        }
        final IjkMediaPlayer mediaPlayer = mMediaPlayer;
        mMediaPlayer = null;
        mCurrentState = STATE_IDLE;
        mAudioSession = -1;

        if (clearuri) {
            mUri = null;
        }

        if (cleartargetstate) {
            mTargetState  = STATE_IDLE;
        }

        if (mediaPlayer != null) {
            AsyncExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Releasing media player.");
                    try {
                        mediaPlayer.stop();
                        mediaPlayer.setSurface(null);
                        mediaPlayer.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            Log.d(TAG, "Media player was null, did not release.");
        }

    }

    private IMediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener =  new IMediaPlayer.OnBufferingUpdateListener() {
        public void onBufferingUpdate(IMediaPlayer mp, int percent) {
            mCurrentBufferPercentage = percent;
        }
    };

    /**
     * Applied at once only in a playback state; otherwise the next openVideo uses it.
     */
    public void setVolume(float targetVolume) {
        mVolumn=targetVolume;
        if (isInPlaybackState()) {
            mMediaPlayer.setVolume(mVolumn, mVolumn);
        }
    }

    private IMediaPlayer.OnInfoListener mOnInfoListener = new IMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
            if (what == IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                LogUtils.d("demo","222222-----"+what);
                callListenerOnStart();
            }
            return false;
        }
    };

    private IMediaPlayer.OnCompletionListener mCompleteListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer mp) {
            mCurrentState = STATE_PLAYBACK_COMPLETED;
            mTargetState = STATE_PLAYBACK_COMPLETED;
            callListenerOnComplete();
        }
    };

    /**
     * Ignores callbacks after the URI was cleared or from a player already replaced by release.
     */
    private IMediaPlayer.OnPreparedListener mPreparedListener = new IMediaPlayer.OnPreparedListener() {
        public void onPrepared(IMediaPlayer mp) {
            if(mUri!=null && mp == mMediaPlayer){
                mCurrentState = STATE_PREPARED;
                int seekToPosition = mSeekWhenPrepared;
                if (seekToPosition > 0) {
                    // State is PREPARED here, so seekTo seeks directly and resets
                    // mSeekWhenPrepared to 0.
                    seekTo(seekToPosition);
                }

                requestLayout();
                invalidate();
                if (mTargetState == STATE_PLAYING) {
                    LogUtils.d("demo","111111-----");
                    mMediaPlayer.start();
                    // Listeners may receive onStart both here and from
                    // MEDIA_INFO_VIDEO_RENDERING_START.
                    callListenerOnStart();
                }
            }
        }
    };

    @Override
    public void pause() {

    }

    @Override
    public int getDuration() {
        // Returns -1 while no prepared player exists.
        return isInPlaybackState() ? (int) mMediaPlayer.getDuration() : -1;
    }

    @Override
    public int getCurrentPosition() {
        return isInPlaybackState() ? (int) mMediaPlayer.getCurrentPosition() : 0;
    }

    /**
     * Example: seekTo(5000) during preparation stores 5000; onPrepared then seeks there and clears
     * it.
     */
    @Override
    public void seekTo(int msec) {
        if (isInPlaybackState()) {
            mMediaPlayer.seekTo(msec);
            mSeekWhenPrepared = 0;
        } else {
            mSeekWhenPrepared = msec;
        }
    }

    @Override
    public boolean isPlaying() {
        return isInPlaybackState() && mMediaPlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        return mMediaPlayer != null ? mCurrentBufferPercentage : 0;
    }

    /**
     * True only with a player in PREPARED, PLAYING, PAUSED or PLAYBACK_COMPLETED.
     */
    private boolean isInPlaybackState() {
        return (mMediaPlayer != null &&
                mCurrentState != STATE_ERROR &&
                mCurrentState != STATE_IDLE &&
                mCurrentState != STATE_PREPARING);
    }

    /**
     * Reporting false tells a MediaController to disable its pause and seek controls.
     */
    @Override
    public boolean canPause() {
        return false;
    }

    @Override
    public boolean canSeekBackward() {
        return false;
    }

    @Override
    public boolean canSeekForward() {
        return false;
    }

    @Override
    public int getAudioSessionId() {
        return mAudioSession;
    }


    /**
     * Returning true reports the error as handled; both states become ERROR, so start() will not
     * retry until release.
     */
    private IMediaPlayer.OnErrorListener mErrorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            Log.d(TAG, "Error: " + what + "," + extra);
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            callListenerOnError();
            return true;
        }
    };

    private TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            // A previously requested start() waits for this surface; the target state tells
            // whether to open now.
            mSurface=new Surface(surface);
            if (mTargetState == STATE_PLAYING) {
                openVideo();
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

        }

        // Frees the Surface wrapper and the player but keeps mUri. Returning false means
        // TextureView does not release the SurfaceTexture itself, which is done here with
        // surface.release().
        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            mSurface.release();
            mSurface = null;
            surface.release();
            release(true,false);
            callListenerOnStop();
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };

    /**
     * Each callListener helper swallows listener throwables so a failing listener cannot break
     * player state updates.
     */
    private void callListenerOnPrepare() {
        if (mMediaControllListener != null) {
            try {
                mMediaControllListener.onPrepare();
            } catch (Throwable throwable) {
            }
        }
    }

    private void callListenerOnStart() {
        if (mMediaControllListener != null) {
            try {
                mMediaControllListener.onStart();
            } catch (Throwable throwable) {
            }
        }
    }

    private void callListenerOnStop() {
        if (mMediaControllListener != null) {
            try {
                mMediaControllListener.onStop();
            } catch (Throwable throwable) {
            }
        }
    }

    private void callListenerOnComplete() {
        if (mMediaControllListener != null) {
            try {
                mMediaControllListener.onComplete();
            } catch (Throwable throwable) {
            }
        }
    }

    private void callListenerOnError() {
        if (mMediaControllListener != null) {
            try {
                mMediaControllListener.onError();
            } catch (Throwable throwable) {
            }
        }
    }

    /**
     * Holds one listener; a new call replaces it and null turns callbacks off.
     */
    public void setMediaControllListener(MediaControllListener mediaControllListener) {
        mMediaControllListener = mediaControllListener;
    }
}

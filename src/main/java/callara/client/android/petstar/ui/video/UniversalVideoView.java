package callara.client.android.petstar.ui.video;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Plays one video on a texture, driven by a UniversalMediaController. A start() before the surface
 * or the player is ready is carried out once they are. Fullscreen turns the screen to landscape
 * and tells the VideoViewCallback, which resizes the views.
 */
public class UniversalVideoView extends TextureView implements TextureView.SurfaceTextureListener {

    public interface VideoViewCallback {
        void onScaleChange(boolean isFullscreen);

        void onPause(IMediaPlayer mediaPlayer);

        void onStart(IMediaPlayer mediaPlayer);

        void onBufferingStart(IMediaPlayer mediaPlayer);

        void onBufferingEnd(IMediaPlayer mediaPlayer);
    }

    private IjkMediaPlayer mPlayer;
    private Uri mUri;
    private Surface mSurface;
    private boolean mPrepared;
    private boolean mStartWanted;
    private UniversalMediaController mMediaController;
    private VideoViewCallback mVideoViewCallback;
    private IMediaPlayer.OnCompletionListener mOnCompletionListener;
    private IMediaPlayer.OnErrorListener mOnErrorListener;

    public UniversalVideoView(Context context) {
        this(context, null);
    }

    public UniversalVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setMediaController(UniversalMediaController controller) {
        mMediaController = controller;
        controller.setVideoView(this);
    }

    public void setVideoViewCallback(VideoViewCallback callback) {
        mVideoViewCallback = callback;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    /** Closes the current video; the new one opens on the next start(). */
    public void setVideoURI(Uri uri) {
        closePlayer();
        mUri = uri;
    }

    public void start() {
        mStartWanted = true;
        if (mPlayer == null) {
            openVideo();
        } else if (mPrepared) {
            mPlayer.start();
            if (mVideoViewCallback != null) {
                mVideoViewCallback.onStart(mPlayer);
            }
            if (mMediaController != null) {
                mMediaController.updateState();
            }
        }
    }

    public void pause() {
        mStartWanted = false;
        if (isPlaying()) {
            mPlayer.pause();
            if (mVideoViewCallback != null) {
                mVideoViewCallback.onPause(mPlayer);
            }
            if (mMediaController != null) {
                mMediaController.updateState();
            }
        }
    }

    public boolean isPlaying() {
        return mPrepared && mPlayer.isPlaying();
    }

    public int getCurrentPosition() {
        return mPrepared ? (int) mPlayer.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return mPrepared ? (int) mPlayer.getDuration() : 0;
    }

    public void seekTo(int msec) {
        if (mPrepared) {
            mPlayer.seekTo(msec);
        }
    }

    /** Stops and frees the player; the URI is kept, so a start() plays it again from the beginning. */
    public void closePlayer() {
        mStartWanted = false;
        mPrepared = false;
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
        if (mMediaController != null) {
            mMediaController.updateState();
        }
    }

    /** Fullscreen turns the screen to landscape and hides the status bar; leaving it turns back. */
    public void setFullscreen(boolean fullscreen) {
        if (mMediaController != null) {
            mMediaController.setFullScreenState(fullscreen);
        }
        if (getContext() instanceof Activity) {
            Activity activity = (Activity) getContext();
            activity.setRequestedOrientation(fullscreen ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            if (fullscreen) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
        if (mVideoViewCallback != null) {
            mVideoViewCallback.onScaleChange(fullscreen);
        }
    }

    /** Fits the picture into the view at its own aspect ratio, centred. */
    public void scaleVideoSize() {
        if (!mPrepared || mPlayer.getVideoWidth() <= 0 || mPlayer.getVideoHeight() <= 0 || getWidth() == 0) {
            return;
        }
        float scale = Math.min((float) getWidth() / mPlayer.getVideoWidth(), (float) getHeight() / mPlayer.getVideoHeight());
        float sx = mPlayer.getVideoWidth() * scale / getWidth();
        float sy = mPlayer.getVideoHeight() * scale / getHeight();
        Matrix matrix = new Matrix();
        matrix.setScale(sx, sy, getWidth() / 2f, getHeight() / 2f);
        setTransform(matrix);
    }

    private void openVideo() {
        if (mUri == null || mSurface == null) {
            return;
        }
        mPlayer = new IjkMediaPlayer();
        mPlayer.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                mPrepared = true;
                scaleVideoSize();
                if (mStartWanted) {
                    start();
                }
            }
        });
        mPlayer.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                if (mMediaController != null) {
                    mMediaController.updateState();
                }
                if (mOnCompletionListener != null) {
                    mOnCompletionListener.onCompletion(mp);
                }
            }
        });
        mPlayer.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                mPrepared = false;
                return mOnErrorListener != null && mOnErrorListener.onError(mp, what, extra);
            }
        });
        mPlayer.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                if (mVideoViewCallback != null && what == IMediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    mVideoViewCallback.onBufferingStart(mp);
                } else if (mVideoViewCallback != null && what == IMediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    mVideoViewCallback.onBufferingEnd(mp);
                }
                return false;
            }
        });
        try {
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mPlayer.setScreenOnWhilePlaying(true);
            mPlayer.setSurface(mSurface);
            mPlayer.setDataSource(getContext(), mUri);
            mPlayer.prepareAsync();
        } catch (Exception e) {
            IjkMediaPlayer player = mPlayer;
            if (mOnErrorListener != null) {
                mOnErrorListener.onError(player, 1, 0);
            }
            if (mPlayer == player) {
                mPlayer = null;
                player.release();
            }
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        mSurface = new Surface(surface);
        if (mStartWanted && mPlayer == null) {
            openVideo();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        scaleVideoSize();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        boolean startWanted = mStartWanted;
        closePlayer();
        mStartWanted = startWanted;
        mSurface.release();
        mSurface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}

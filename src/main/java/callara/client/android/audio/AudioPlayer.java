package callara.client.android.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

/**
 * Plays one sound at a time (a voice message or a sound to go with a photo) with MediaPlayer and
 * reports preparing, start, progress, stop and completion to its listener. The tag names what is
 * playing, so that lists can mark the playing row.
 */
public class AudioPlayer {
    private static final long PROGRESS_INTERVAL = 200;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnAudioPlayerListener mOnAudioPlayerListener;
    private MediaPlayer mMediaPlayer;
    private Object mPlayingTag;
    private AudioManager mAudioManager;

    public interface OnAudioPlayerListener {
        void onTimerChange(long current);

        void onProgress(long total, long current, int percentage);

        void onPrepare();

        void onStartPlay();

        void onStopPlay();

        void onPlayComplete();
    }

    public void setOnAudioPlayerListener(OnAudioPlayerListener listener) {
        mOnAudioPlayerListener = listener;
    }

    public OnAudioPlayerListener getOnAudioPlayerListener() {
        return mOnAudioPlayerListener;
    }

    public Object getPlayingTag() {
        return mPlayingTag;
    }

    /** Plays through the loudspeaker, once or in a loop. */
    public void startPlaying(Context context, Uri uri, Object tag, boolean isLoop) {
        start(context, uri, tag, true, 0, isLoop);
    }

    /** Plays once from seekTo (ms), through the loudspeaker or the earpiece. */
    public void startPlaying(Context context, Uri uri, Object tag, boolean isSpeakerphoneOn, int seekTo) {
        start(context, uri, tag, isSpeakerphoneOn, seekTo, false);
    }

    private synchronized void start(Context context, Uri uri, Object tag, boolean isSpeakerphoneOn, final int seekTo, boolean isLoop) {
        stopPlaying();
        mAudioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        mAudioManager.setMode(isSpeakerphoneOn ? AudioManager.MODE_NORMAL : AudioManager.MODE_IN_COMMUNICATION);
        mAudioManager.setSpeakerphoneOn(isSpeakerphoneOn);
        final MediaPlayer mediaPlayer = new MediaPlayer();
        mMediaPlayer = mediaPlayer;
        mPlayingTag = tag;
        try {
            mediaPlayer.setAudioStreamType(isSpeakerphoneOn ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL);
            mediaPlayer.setDataSource(context.getApplicationContext(), uri);
            mediaPlayer.setLooping(isLoop);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    synchronized (AudioPlayer.this) {
                        if (mMediaPlayer != mp) {
                            return;
                        }
                        if (seekTo > 0 && seekTo < mp.getDuration()) {
                            mp.seekTo(seekTo);
                        }
                        mp.start();
                    }
                    if (mOnAudioPlayerListener != null) {
                        mOnAudioPlayerListener.onStartPlay();
                    }
                    mHandler.post(mProgressTick);
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    synchronized (AudioPlayer.this) {
                        if (mMediaPlayer != mp) {
                            return;
                        }
                        release();
                    }
                    if (mOnAudioPlayerListener != null) {
                        mOnAudioPlayerListener.onPlayComplete();
                    }
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    synchronized (AudioPlayer.this) {
                        if (mMediaPlayer != mp) {
                            return true;
                        }
                        release();
                    }
                    if (mOnAudioPlayerListener != null) {
                        mOnAudioPlayerListener.onStopPlay();
                    }
                    return true;
                }
            });
            if (mOnAudioPlayerListener != null) {
                mOnAudioPlayerListener.onPrepare();
            }
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            release();
            if (mOnAudioPlayerListener != null) {
                mOnAudioPlayerListener.onStopPlay();
            }
        }
    }

    /** Stops what is playing; returns the position it had reached (ms), 0 when nothing played. */
    public synchronized int stopPlaying() {
        if (mMediaPlayer == null) {
            return 0;
        }
        int position = 0;
        try {
            position = mMediaPlayer.getCurrentPosition();
            mMediaPlayer.stop();
        } catch (Exception e) {
        }
        release();
        if (mOnAudioPlayerListener != null) {
            mOnAudioPlayerListener.onStopPlay();
        }
        return position;
    }

    private void release() {
        mHandler.removeCallbacks(mProgressTick);
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mPlayingTag = null;
        if (mAudioManager != null) {
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
            mAudioManager = null;
        }
    }

    private final Runnable mProgressTick = new Runnable() {
        @Override
        public void run() {
            long total;
            long current;
            synchronized (AudioPlayer.this) {
                if (mMediaPlayer == null || !mMediaPlayer.isPlaying()) {
                    return;
                }
                total = mMediaPlayer.getDuration();
                current = mMediaPlayer.getCurrentPosition();
            }
            if (mOnAudioPlayerListener != null) {
                mOnAudioPlayerListener.onTimerChange(current);
                mOnAudioPlayerListener.onProgress(total, current, total > 0 ? (int) (current * 100 / total) : 0);
            }
            mHandler.postDelayed(this, PROGRESS_INTERVAL);
        }
    };
}

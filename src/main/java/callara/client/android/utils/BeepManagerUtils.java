package callara.client.android.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

/** Plays one raw sound and vibrates, for notices. */
public class BeepManagerUtils {
    private final Context mContext;
    private final int mRawId;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mStopSound = new Runnable() {
        @Override
        public void run() {
            stopSound();
        }
    };
    private MediaPlayer mMediaPlayer;

    public BeepManagerUtils(Context context, int rawId) {
        mContext = context.getApplicationContext();
        mRawId = rawId;
    }

    /**
     * soundMills: -1 no sound, 0 the sound once, more: the sound repeated for that long.
     * vibrateMills: -1 no vibration, else vibrate that long.
     */
    public void playBeepSoundAndVibrate(int soundMills, int vibrateMills) {
        if (soundMills >= 0) {
            stopSound();
            mMediaPlayer = MediaPlayer.create(mContext, mRawId);
            if (mMediaPlayer != null) {
                mMediaPlayer.setLooping(soundMills > 0);
                mMediaPlayer.start();
                if (soundMills > 0) {
                    mHandler.postDelayed(mStopSound, soundMills);
                }
            }
        }
        if (vibrateMills > 0) {
            ((Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(vibrateMills);
        }
    }

    /** Only when notify is set (the user's switch for this notice). */
    public void playBeepSoundAndVibrate(int soundMills, int vibrateMills, boolean notify) {
        if (notify) {
            playBeepSoundAndVibrate(soundMills, vibrateMills);
        }
    }

    public void stopAll() {
        stopSound();
        ((Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE)).cancel();
    }

    public void release() {
        stopAll();
    }

    private void stopSound() {
        mHandler.removeCallbacks(mStopSound);
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }
}

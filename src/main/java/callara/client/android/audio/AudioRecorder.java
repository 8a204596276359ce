package callara.client.android.audio;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import callara.client.android.utils.ClientException;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Records one voice message from the microphone into a ".tmp" file (AAC in MPEG-4) and reports
 * start, volume, end, cancel and failure to its listener on the main thread. A recording shorter
 * than the minimum is dropped; one that reaches the maximum is ended there.
 */
public class AudioRecorder {
    private static final long VOLUME_INTERVAL = 100;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnAudioRecorderListener mOnAudioRecorderListener;
    private MediaRecorder mMediaRecorder;
    private File mRecordFile;
    private long mStartTime;
    private long mMinTime;
    private long mMaxTime;

    public interface OnAudioRecorderListener {
        void onStartRecord();

        void onRecordComplete(File saveFile, long recordTime);

        void onRecordFail(ClientException e, String info);

        void onRecordCancel();

        void onRecordSoShort();

        void onRecordSoLong(File saveFile, long recordTime);

        void onVolumnChange(double volumnLevel);

        void onTimerChange(long time);
    }

    public void setOnAudioRecorderListener(OnAudioRecorderListener listener) {
        mOnAudioRecorderListener = listener;
    }

    /** Times in milliseconds. */
    public void startRecording(File dir, long minTime, long maxTime) {
        mMinTime = minTime;
        mMaxTime = maxTime;
        mRecordFile = new File(dir, "voice_" + System.currentTimeMillis() + ".tmp");
        mMediaRecorder = new MediaRecorder();
        try {
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mMediaRecorder.setAudioChannels(1);
            mMediaRecorder.setAudioSamplingRate(16000);
            mMediaRecorder.setAudioEncodingBitRate(32000);
            mMediaRecorder.setOutputFile(mRecordFile.getAbsolutePath());
            mMediaRecorder.prepare();
            mMediaRecorder.start();
        } catch (Exception e) {
            release();
            mRecordFile.delete();
            if (mOnAudioRecorderListener != null) {
                mOnAudioRecorderListener.onRecordFail(new ClientException(e), "录音失败,请检查录音权限");
            }
            return;
        }
        mStartTime = SystemClock.elapsedRealtime();
        if (mOnAudioRecorderListener != null) {
            mOnAudioRecorderListener.onStartRecord();
        }
        mHandler.postDelayed(mTick, VOLUME_INTERVAL);
    }

    /** Ends the recording: too short is dropped, otherwise the file is handed over. */
    public void stopRecording() {
        if (mMediaRecorder == null) {
            return;
        }
        long recordTime = finish();
        if (recordTime < 0) {
            return;
        }
        if (recordTime < mMinTime) {
            mRecordFile.delete();
            if (mOnAudioRecorderListener != null) {
                mOnAudioRecorderListener.onRecordSoShort();
            }
        } else if (mOnAudioRecorderListener != null) {
            mOnAudioRecorderListener.onRecordComplete(mRecordFile, recordTime);
        }
    }

    public void cancelRecord() {
        if (mMediaRecorder == null) {
            return;
        }
        finish();
        mRecordFile.delete();
        if (mOnAudioRecorderListener != null) {
            mOnAudioRecorderListener.onRecordCancel();
        }
    }

    /** Stops the recorder; returns the recorded time, or -1 after a failure (already reported). */
    private long finish() {
        mHandler.removeCallbacks(mTick);
        long recordTime = SystemClock.elapsedRealtime() - mStartTime;
        try {
            mMediaRecorder.stop();
        } catch (Exception e) {
            release();
            mRecordFile.delete();
            if (mOnAudioRecorderListener != null) {
                mOnAudioRecorderListener.onRecordFail(new ClientException(e), "录音失败");
            }
            return -1;
        }
        release();
        return recordTime;
    }

    private void release() {
        mHandler.removeCallbacks(mTick);
        if (mMediaRecorder != null) {
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
    }

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (mMediaRecorder == null) {
                return;
            }
            if (SystemClock.elapsedRealtime() - mStartTime >= mMaxTime) {
                long recordTime = finish();
                if (recordTime >= 0 && mOnAudioRecorderListener != null) {
                    mOnAudioRecorderListener.onRecordSoLong(mRecordFile, recordTime);
                }
                return;
            }
            int amplitude = mMediaRecorder.getMaxAmplitude();
            if (mOnAudioRecorderListener != null) {
                // 0 .. about 45 for amplitudes 1 .. 32767
                mOnAudioRecorderListener.onVolumnChange(amplitude > 1 ? 10 * Math.log10(amplitude) : 0);
                mOnAudioRecorderListener.onTimerChange(SystemClock.elapsedRealtime() - mStartTime);
            }
            mHandler.postDelayed(this, VOLUME_INTERVAL);
        }
    };

    /**
     * Turns a finished ".tmp" recording into the file that is sent. The recording is already
     * compressed (AAC) and the platform has no MP3 encoder, so its content is carried over as it
     * is; players read the format from the content, not from the name.
     */
    public static void converToMp3(File recordFile, File mp3File) throws IOException {
        FileUtils.copyFile(recordFile, mp3File);
    }
}

/*
 * Runs the voice-message recording overlay. onStart takes audio focus and starts a new
 * AudioRecorder, and onComplete or onCancel stop or discard it and give up focus. The recorder
 * reports back through the listener methods below, which update the volume image and countdown.
 * Each outcome goes to the AudioRecordViewAdapter (down, up, soShort, soLong) and to the optional
 * OnInputVoiceListener. The adapter is called without a null check, so setAudioRecordViewAdapter
 * must run before onStart.
 */
package callara.client.android.petstar.ui.message.bar;

import android.content.Context;
import android.graphics.drawable.LevelListDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import callara.client.android.audio.AudioRecorder;
import callara.client.android.audio.AudioUtil;
import callara.client.android.library.BaseApplication;
import callara.client.android.petstar.R;
import callara.client.android.utils.ClientException;

import java.io.File;

public class AudioRecordView extends RelativeLayout implements AudioRecorder.OnAudioRecorderListener {

    private TextView mTimeView;
    private ImageView mVolumImage;
    private TextView mStatusView;
    private OnInputVoiceListener mOnInputVoiceListener;
    private AudioRecordViewAdapter mAudioRecordViewAdapter;

    /**
     * This holds the recorder only between onStart and onComplete or onCancel. Nulling it there
     * makes a second stop or cancel a no-op for the recorder, though audio focus is still
     * abandoned again.
     */
    private AudioRecorder mAudioRecorder;

    interface OnInputVoiceListener {
        void onStartInputVoice();
        void onCancelInputVoice();
        void onInputVoiceFail(ClientException e, String tip);
        void onInputVoice(Uri saveFileUri, long recordTime);
    }

    public AudioRecordView(Context context) {
        super(context);
        initView();
    }

    public AudioRecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.chat_audio_record_view, this);

        mTimeView = (TextView) findViewById(R.id.time);
        mVolumImage = (ImageView) findViewById(R.id.volum_bar);
        mStatusView = (TextView) findViewById(R.id.status);
    }

    public void setAudioRecordViewAdapter(AudioRecordViewAdapter adapter) {
        mAudioRecordViewAdapter = adapter;
    }

    void setListener(OnInputVoiceListener onInputVoice) {
        mOnInputVoiceListener = onInputVoice;
    }

    void resetView() {
        // Restores the volume image, which onTimerChange hides in the last ten seconds, and clears
        // the countdown text.
        mTimeView.setVisibility(View.GONE);
        mTimeView.setText("");
        mVolumImage.setVisibility(View.VISIBLE);
        mVolumImage.setImageResource(R.drawable.input_voice_volum);
        mStatusView.setText(R.string.chat_message_bar_input_voice_cancel_help);
    }

    void soShort() {
        // soShort and soLong both release audio focus and show the same image. They differ only in
        // the hint text.
        AudioUtil.abandonAudioFocus(getContext());
        mTimeView.setText("");
        mTimeView.setVisibility(View.GONE);
        mVolumImage.setImageResource(R.drawable.input_voice_so_short);
        mVolumImage.setVisibility(View.VISIBLE);
        mStatusView.setText(R.string.chat_message_bar_input_voice_so_short);
    }

    void soLong() {
        AudioUtil.abandonAudioFocus(getContext());
        mTimeView.setText("");
        mTimeView.setVisibility(View.GONE);
        mVolumImage.setImageResource(R.drawable.input_voice_so_short);
        mVolumImage.setVisibility(View.VISIBLE);
        mStatusView.setText(R.string.chat_message_bar_input_voice_so_long);
    }

    void onMoveOut() {
        mStatusView.setText(R.string.chat_message_bar_input_voice_cancel_help);
        mVolumImage.setImageResource(R.drawable.input_voice_volum);
    }

    void onMoveIn() {
        mStatusView.setText(R.string.chat_message_bar_input_voice_cancel_help_2);
        mVolumImage.setImageResource(R.drawable.input_voice_trash);
    }

    void onStart() {
        // A new recorder is built on each start. The 60000 ms limit passed here is repeated as a
        // literal in onTimerChange's countdown, so the two values must change together.
        AudioUtil.requestFocus(getContext());
        mAudioRecorder = new AudioRecorder();
        mAudioRecorder.setOnAudioRecorderListener(this);
        mAudioRecorder.startRecording(BaseApplication.app.getVoiceRecordTmpDir(), 1000/* 最短录音时长 */, 60000/* 60*1000 最长录音时长 */);
    }

    void onComplete() {
        AudioUtil.abandonAudioFocus(getContext());
        if (mAudioRecorder != null) {
            mAudioRecorder.stopRecording();
            mAudioRecorder = null;
        }
    }

    void onCancel() {
        AudioUtil.abandonAudioFocus(getContext());
        if (mAudioRecorder != null) {
            mAudioRecorder.cancelRecord();
            mAudioRecorder = null;
        }
    }

    @Override
    public void onStartRecord() {
        mAudioRecordViewAdapter.down();
        if (mOnInputVoiceListener != null) {
            mOnInputVoiceListener.onStartInputVoice();
        }
    }

    @Override
    public void onRecordComplete(File saveFile, long recordTime) {
        // Every end of a recording (complete, fail or cancel) sends up, which pairs with the down
        // sent from onStartRecord.
        mAudioRecordViewAdapter.up();
        if (mOnInputVoiceListener != null) {
            mOnInputVoiceListener.onInputVoice(Uri.fromFile(saveFile), recordTime);
        }
    }

    @Override
    public void onRecordFail(ClientException e, String info) {
        mAudioRecordViewAdapter.up();
        if (mOnInputVoiceListener != null) {
            mOnInputVoiceListener.onInputVoiceFail(e, info);
        }
    }

    @Override
    public void onRecordCancel() {
        mAudioRecordViewAdapter.up();
        if (mOnInputVoiceListener != null) {
            mOnInputVoiceListener.onCancelInputVoice();
        }
    }

    @Override
    public void onRecordSoShort() {
        // Only the adapter hears of a too-short recording. The listener gets no callback, so no
        // voice input is delivered.
        mAudioRecordViewAdapter.soShort();
    }

    @Override
    public void onRecordSoLong(File saveFile, long recordTime) {
        mAudioRecordViewAdapter.soLong();
        if (mOnInputVoiceListener != null) {
            // A recording that reaches the maximum length is still delivered as a voice input,
            // right after the adapter's soLong.
            mOnInputVoiceListener.onInputVoice(Uri.fromFile(saveFile), recordTime);
        }
    }

    @Override
    public void onVolumnChange(final double volumnLevel) {
        // Level updates apply only while the current drawable is a LevelListDrawable. Otherwise
        // the volume change is ignored.
        if (mVolumImage.getDrawable() != null && mVolumImage.getDrawable() instanceof LevelListDrawable) {
            // post queues the update onto the view's UI thread, so this callback does not need to
            // arrive on that thread.
            post(new Runnable() {
                @Override
                public void run() {
                    // The volume is divided by 4 and clamped to 0..10. For example, 22.5 gives 5,
                    // 50 gives 12 and is clamped to 10, and a negative value gives 0.
                    int level = (int) (volumnLevel / 4);
                    level = Math.max(0, level);
                    level = Math.min(10, level);
                    mVolumImage.setImageLevel(level);
                }
            });
        }
    }

    @Override
    public void onTimerChange(long time) {
        // Counts down from the 60000 ms limit. At time 52000, countDown is 8000, so the time view
        // replaces the volume image and shows 8. At 30000, the view stays hidden while its text is
        // set to 30.
        long countDown = 60000 - time;
        if (countDown <= 10000) {
            mTimeView.setVisibility(View.VISIBLE);
            mVolumImage.setVisibility(View.GONE);
        } else {
            // The volume image is not made visible again here. resetView, soShort and soLong do
            // that.
            mTimeView.setVisibility(View.GONE);
        }
        mTimeView.setText(String.valueOf(countDown / 1000));
    }
}

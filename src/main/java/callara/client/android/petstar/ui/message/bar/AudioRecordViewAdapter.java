package callara.client.android.petstar.ui.message.bar;

import android.view.View;

/**
 * Shows the record overlay while a voice message is recorded and hides it when recording ends.
 * A too-short or too-long notice stays up for a moment before the overlay hides.
 */
public class AudioRecordViewAdapter {
    private static final long TIP_TIME = 1000;

    private final AudioRecordView mAudioRecordView;
    private boolean mShowingTip;

    private final Runnable mHide = new Runnable() {
        @Override
        public void run() {
            mShowingTip = false;
            mAudioRecordView.setVisibility(View.GONE);
        }
    };

    public AudioRecordViewAdapter(AudioRecordView audioRecordView) {
        mAudioRecordView = audioRecordView;
    }

    void down() {
        mAudioRecordView.removeCallbacks(mHide);
        mShowingTip = false;
        mAudioRecordView.resetView();
        mAudioRecordView.setVisibility(View.VISIBLE);
    }

    void up() {
        if (!mShowingTip) {
            mAudioRecordView.setVisibility(View.GONE);
        }
    }

    void soShort() {
        mAudioRecordView.soShort();
        showTip();
    }

    void soLong() {
        mAudioRecordView.soLong();
        showTip();
    }

    private void showTip() {
        mShowingTip = true;
        mAudioRecordView.setVisibility(View.VISIBLE);
        mAudioRecordView.removeCallbacks(mHide);
        mAudioRecordView.postDelayed(mHide, TIP_TIME);
    }
}

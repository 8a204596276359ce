package callara.client.android.video.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import callara.client.android.petstar.PetstarFragment;
import callara.client.android.petstar.ui.publicview.OnClickListener;

import yourpet.client.android.R;

/**
 * Record bar: hold the record button to record a part, delete the last part (a first press marks
 * it, a second removes it), and finish.
 */
public class VideoControllFragment extends PetstarFragment {

    public interface VideoControllFragmentListener {
        void onClickDelete();

        void onClickRecordDone();

        void onRecording();

        void onPauseRecord();
    }

    private VideoControllFragmentListener mListener;
    private TextView mDeleteView;
    private TextView mDoneView;

    public static VideoControllFragment newInstance() {
        return new VideoControllFragment();
    }

    public void setVideoControllFragmentListener(VideoControllFragmentListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_controller, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mDeleteView = (TextView) view.findViewById(R.id.video_delete);
        mDoneView = (TextView) view.findViewById(R.id.video_done);
        mDeleteView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                if (mListener != null) {
                    mListener.onClickDelete();
                }
            }
        });
        mDoneView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                if (mListener != null) {
                    mListener.onClickRecordDone();
                }
            }
        });
        view.findViewById(R.id.video_record).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mListener == null) {
                    return false;
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setPressed(true);
                    mListener.onRecording();
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    v.setPressed(false);
                    mListener.onPauseRecord();
                }
                return true;
            }
        });
        hideDeleteButton();
        hideDoneButton();
    }

    public void hideDeleteButton() {
        if (mDeleteView != null) {
            mDeleteView.setVisibility(View.INVISIBLE);
        }
    }

    /** marked: the last part is marked, so the next press deletes it. */
    public void showDeleteButton(boolean marked) {
        if (mDeleteView != null) {
            mDeleteView.setVisibility(View.VISIBLE);
            mDeleteView.setText(marked ? "确认删除" : "回删");
        }
    }

    public void hideDoneButton() {
        if (mDoneView != null) {
            mDoneView.setVisibility(View.INVISIBLE);
        }
    }

    /** enabled: the clip is long enough to finish. */
    public void showDoneButton(boolean enabled) {
        if (mDoneView != null) {
            mDoneView.setVisibility(View.VISIBLE);
            mDoneView.setEnabled(enabled);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mListener = null;
    }
}

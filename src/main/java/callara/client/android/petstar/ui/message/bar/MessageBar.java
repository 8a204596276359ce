package callara.client.android.petstar.ui.message.bar;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import callara.client.android.library.account.AccountManager;
import callara.client.android.library.bean.FaceChildBean;
import callara.client.android.library.bean.FaceSourceBean;
import callara.client.android.library.bean.PetBean;
import callara.client.android.library.controller.FaceController;
import callara.client.android.library.entity.Location;
import callara.client.android.library.entity.MapFace;
import callara.client.android.library.store.local.LocalSystemStore;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.face.map.MapFacePageView;
import callara.client.android.petstar.ui.face.pet.IconFaceItem;
import callara.client.android.petstar.ui.face.pet.IconFacePageView;
import callara.client.android.petstar.ui.publicview.PetstarEditText;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.KeyBoardUtils;
import callara.client.android.utils.ScreenUtils;

import java.util.List;

/**
 * Chat input bar: a text field with send, a hold-to-talk voice button, and a face panel and an
 * attachment panel that take the keyboard's place. Input reaches the MessageBarListener; the
 * attachment panel's choices reach the AddPanelListener.
 */
public class MessageBar extends LinearLayout {

    public interface MessageBarListener {
        void onTouchVoiceRecorder();

        void onInputVoice(Uri uri, long timeLength);

        void onInputMessage(CharSequence content);

        void onInputMapFace(MapFace mapFace);
    }

    private ImageView mVoiceBtn;
    private PetstarEditText mInputEditText;
    private TextView mRecordBtn;
    private ImageView mFaceBtn;
    private ImageView mAddBtn;
    private TextView mSendBtn;

    private FacePanel mFacePanel;
    private AddPanel mAddPanel;
    private AudioRecordView mAudioRecordView;

    private MessageBarListener mMessageBarListener;

    private boolean isShowSoftKeyBoard;
    private boolean isVoiceMode;
    /**
     * True while the finger, holding the voice button, is in the cancel area above it.
     */
    private boolean isInCancelArea;

    public MessageBar(Context context) {
        super(context);
        initView();
    }

    public MessageBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        setOrientation(VERTICAL);
        LayoutInflater.from(getContext()).inflate(R.layout.message_bar, this);
        mVoiceBtn = (ImageView) findViewById(R.id.voice_btn);
        mInputEditText = (PetstarEditText) findViewById(R.id.message_edit);
        mRecordBtn = (TextView) findViewById(R.id.voice_record_btn);
        mFaceBtn = (ImageView) findViewById(R.id.face_btn);
        mAddBtn = (ImageView) findViewById(R.id.add_btn);
        mSendBtn = (TextView) findViewById(R.id.send_btn);

        int width = ScreenUtils.getScreenWidth(getContext());
        // Keyboard height saved by an earlier onKeyBoardShow, so the panels match the keyboard.
        int height = LocalSystemStore.getInstance().getSoftKeyBoardHeight(getContext());

        mFacePanel = new FacePanel(getContext(), width, height, true);
        mFacePanel.setOnIconFaceItemClickedListener(new IconFacePageView.OnIconFaceListener() {
            @Override
            public void onIconFaceClicked(IconFaceItem iconFaceItem) {
                IconFacePageView.input(mInputEditText, iconFaceItem);
            }

            @Override
            public void onIconFaceBackspaceClicked() {
                IconFacePageView.backspace(mInputEditText);
            }
        });
        mFacePanel.setOnMapFaceItemClickedListener(new MapFacePageView.OnMapFaceListener() {
            @Override
            public void onMapFaceClicked(FaceSourceBean faceSourceBean, FaceChildBean faceChildBean) {
                if (mMessageBarListener != null) {
                    MapFace mapFace = new MapFace();
                    mapFace.mapsId = faceSourceBean.package_id;
                    mapFace.picId = faceChildBean.id;
                    mapFace.name = faceChildBean.name;
                    mapFace.attachmentUri = FaceController.getInstance().getLocalFaceGif(
                            AccountManager.getInstance().getLoginAccount(), faceSourceBean, faceChildBean).toString();
                    mMessageBarListener.onInputMapFace(mapFace);
                }
            }
        });
        mAddPanel = new AddPanel(getContext());
        addPanel(mFacePanel, width, height);
        addPanel(mAddPanel, width, height);

        mInputEditText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showKeyBoard();
            }
        });
        mInputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The send button takes the add button's place while there is text to send.
                boolean empty = TextUtils.isEmpty(s.toString().trim());
                mSendBtn.setVisibility(empty ? View.GONE : View.VISIBLE);
                mAddBtn.setVisibility(empty ? View.VISIBLE : View.GONE);
            }
        });
        mSendBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String msg = mInputEditText.getText().toString().trim();
                if (TextUtils.isEmpty(msg)) {
                    return;
                }
                mInputEditText.setText("");
                if (mMessageBarListener != null) {
                    mMessageBarListener.onInputMessage(msg);
                }
            }
        });
        mFaceBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFacePanel.getVisibility() == View.VISIBLE) {
                    showKeyBoard();
                } else {
                    setVoiceMode(false);
                    showPanel(mFacePanel);
                }
            }
        });
        mAddBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAddPanel.getVisibility() == View.VISIBLE) {
                    showKeyBoard();
                } else {
                    showPanel(mAddPanel);
                }
            }
        });
        mVoiceBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isVoiceMode) {
                    setVoiceMode(false);
                    showKeyBoard();
                } else {
                    hideAll();
                    setVoiceMode(true);
                }
            }
        });
        mRecordBtn.setOnTouchListener(mRecordTouchListener);
    }

    private void addPanel(View panel, int width, int height) {
        panel.setVisibility(View.GONE);
        addView(panel, new LayoutParams(width, height));
    }

    private void setVoiceMode(boolean voiceMode) {
        isVoiceMode = voiceMode;
        mVoiceBtn.setImageResource(voiceMode ? R.drawable.message_bar_input_text_button : R.drawable.message_bar_input_voice_button);
        mRecordBtn.setVisibility(voiceMode ? View.VISIBLE : View.GONE);
        mInputEditText.setVisibility(voiceMode ? View.GONE : View.VISIBLE);
    }

    private void showKeyBoard() {
        setVoiceMode(false);
        mFacePanel.setVisibility(View.GONE);
        mAddPanel.setVisibility(View.GONE);
        mFaceBtn.setImageResource(R.drawable.message_bar_input_face_button);
        mInputEditText.setFocusable(true);
        mInputEditText.setFocusableInTouchMode(true);
        mInputEditText.requestFocus();
        KeyBoardUtils.showSoftInput(getContext(), mInputEditText);
    }

    private void showPanel(View panel) {
        if (isShowSoftKeyBoard) {
            isShowSoftKeyBoard = false;
            KeyBoardUtils.hideSoftInput(getContext(), mInputEditText);
        }
        mFacePanel.setVisibility(panel == mFacePanel ? View.VISIBLE : View.GONE);
        mAddPanel.setVisibility(panel == mAddPanel ? View.VISIBLE : View.GONE);
        mFaceBtn.setImageResource(panel == mFacePanel ? R.drawable.message_bar_input_text_button
                : R.drawable.message_bar_input_face_button);
    }

    private final OnTouchListener mRecordTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (mAudioRecordView == null) {
                return false;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    isInCancelArea = false;
                    mRecordBtn.setText(R.string.chat_message_bar_voice_release);
                    if (mMessageBarListener != null) {
                        mMessageBarListener.onTouchVoiceRecorder();
                    }
                    mAudioRecordView.onStart();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Moving up more than 50dp above the button enters the cancel area.
                    boolean inCancelArea = event.getY() < -ScreenUtils.dp2px(getContext(), 50);
                    if (inCancelArea != isInCancelArea) {
                        isInCancelArea = inCancelArea;
                        if (inCancelArea) {
                            mAudioRecordView.onMoveIn();
                        } else {
                            mAudioRecordView.onMoveOut();
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    mRecordBtn.setText(R.string.chat_message_bar_voice_hold);
                    if (isInCancelArea) {
                        mAudioRecordView.onCancel();
                    } else {
                        mAudioRecordView.onComplete();
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    mRecordBtn.setText(R.string.chat_message_bar_voice_hold);
                    mAudioRecordView.onCancel();
                    break;
                default:
                    break;
            }
            return true;
        }
    };

    private final AudioRecordView.OnInputVoiceListener mOnInputVoiceListener = new AudioRecordView.OnInputVoiceListener() {
        @Override
        public void onStartInputVoice() {
        }

        @Override
        public void onCancelInputVoice() {
        }

        @Override
        public void onInputVoiceFail(ClientException e, String tip) {
            ToastUtils.show(getContext(), tip);
        }

        @Override
        public void onInputVoice(Uri saveFileUri, long recordTime) {
            if (mMessageBarListener != null) {
                mMessageBarListener.onInputVoice(saveFileUri, recordTime);
            }
        }
    };

    /**
     * The record overlay, shown size by size while the voice button is held.
     */
    public void setAudioRecordView(AudioRecordView audioRecordView, int size) {
        mAudioRecordView = audioRecordView;
        mAudioRecordView.setAudioRecordViewAdapter(new AudioRecordViewAdapter(audioRecordView));
        mAudioRecordView.setListener(mOnInputVoiceListener);
        ViewGroup.LayoutParams params = mAudioRecordView.getLayoutParams();
        params.width = size;
        params.height = size;
        mAudioRecordView.setLayoutParams(params);
        mAudioRecordView.setVisibility(View.GONE);
    }

    public void setMessageBarListener(MessageBarListener listener) {
        mMessageBarListener = listener;
    }

    public void setAddPanelListener(AddPanel.AddPanelListener listener) {
        mAddPanel.setListener(listener);
    }

    public void setTarget(int targetType, long targetId) {
        mAddPanel.setTarget(targetType, targetId);
    }

    /**
     * The context must be an Activity or the cast throws.
     */
    public void listenKeyBoard() {
        View activityRoot = KeyBoardUtils.getActivityRoot((Activity) getContext());
        KeyBoardUtils.listenKeyBoard(activityRoot, new KeyBoardUtils.OnKeyBoardListener() {
            @Override
            public void onKeyBoardShow(int height) {
                LocalSystemStore.getInstance().saveSoftKeyBoardHeight(getContext(), height);
                // The panels take the keyboard's measured height, so swapping keeps the layout steady.
                int width = ScreenUtils.getScreenWidth(getContext());
                resizePanel(mFacePanel, height);
                resizePanel(mAddPanel, height);
                mFacePanel.setSize(width, height);
                mFacePanel.setVisibility(View.GONE);
                mAddPanel.setVisibility(View.GONE);
                mFaceBtn.setImageResource(R.drawable.message_bar_input_face_button);
                isShowSoftKeyBoard = true;
            }

            @Override
            public void onKeyBoardHide() {
                isShowSoftKeyBoard = false;
            }
        });
    }

    private void resizePanel(View panel, int height) {
        ViewGroup.LayoutParams params = panel.getLayoutParams();
        params.height = height;
        panel.setLayoutParams(params);
    }

    public void requestInputFocus() {
        mInputEditText.setFocusable(true);
        mInputEditText.requestFocus();
    }

    public void setInputDraft(String draft) {
        mInputEditText.setText(draft);
        if (draft != null) {
            mInputEditText.setSelection(mInputEditText.getText().length());
        }
    }

    public String getInputDraft() {
        return mInputEditText.getText().toString();
    }

    public void hideAll() {
        if (isShowSoftKeyBoard) {
            isShowSoftKeyBoard = false;
            KeyBoardUtils.hideSoftInput(getContext(), mInputEditText);
        }
        mFacePanel.setVisibility(View.GONE);
        mAddPanel.setVisibility(View.GONE);
        mFaceBtn.setImageResource(R.drawable.message_bar_input_face_button);
    }

    /**
     * Returns true when the back press was used to close the keyboard or a panel.
     */
    public boolean onBackKeyDown() {
        if (isShowSoftKeyBoard || mFacePanel.getVisibility() == View.VISIBLE
                || mAddPanel.getVisibility() == View.VISIBLE) {
            hideAll();
            return true;
        }
        return false;
    }

    public void release() {
        KeyBoardUtils.clearKeyBoardListener(mInputEditText);
        mAddPanel.release();
        if (mAudioRecordView != null) {
            mAudioRecordView.onCancel();
        }
        hideAll();
    }

    public void onChoiceImage(Uri uri) {
        mAddPanel.onChoiceImage(uri);
    }

    public void onChoiceImages(List<Uri> uris) {
        mAddPanel.onChoiceImages(uris);
    }

    public void onChoiceLocation(Location location) {
        mAddPanel.onChoiceLocation(location);
    }

    public void onChoicePet(PetBean pet) {
        mAddPanel.onChoicePet(pet);
    }
}

/*
 * A comment input row (face button, text field, done button) sits above an emoji face panel, and
 * the two share the space where the soft keyboard appears. Two flags and the panel's visibility
 * track which of the keyboard and the panel is showing. isLastInputShowStatus ensures the
 * listener's onInputShowStatusChange fires only when that status actually changes. Keyboard show
 * and hide events arrive only after listenKeyBoard has been called. The done button passes the
 * trimmed text to onInputMessage, clears the field and then calls hideAll.
 */
package callara.client.android.petstar.ui.input;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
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

import callara.client.android.library.store.local.LocalSystemStore;
import callara.client.android.petstar.InterceptUtils;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.face.pet.IconFaceItem;
import callara.client.android.petstar.ui.face.pet.IconFacePageView;
import callara.client.android.petstar.ui.face.text.TextFacePageView;
import callara.client.android.petstar.ui.message.bar.FacePanel;
import callara.client.android.petstar.ui.publicview.PetstarEditText;
import callara.client.android.uilibrary.utils.EditTextUtil;
import callara.client.android.utils.KeyBoardUtils;
import callara.client.android.utils.LogUtils;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.executor.AsyncQueueExecutor;

public class CommentInputBar extends LinearLayout {

    private LayoutInflater mLayoutInflater;

    private ImageView mFaceBtn;

    private PetstarEditText mInputMessageEditText;

    private FacePanel mFacePanel;

    /**
     * Becomes true in the keyboard-show callback and false in the keyboard-hide callback, or when
     * the face button swaps the keyboard for the panel; hideAll and onBackKeyDown use it to decide
     * whether a keyboard must be dismissed.
     */
    private boolean isShowSoftKeyBoard;
    /**
     * Holds the last value passed to onInputShowStatusChange, so opening the panel and then the
     * keyboard reports "shown" once, not twice.
     */
    private boolean isLastInputShowStatus;
    private TextView mDoneButton;

    public CommentInputBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public CommentInputBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CommentInputBar(Context context) {
        super(context);
        initView();
    }

    /**
     * Returning true consumes every touch that reaches the bar itself, so it is not passed on to
     * the parent's touch handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    private void initView() {
        setOrientation(VERTICAL);
        mLayoutInflater = LayoutInflater.from(getContext());
        mLayoutInflater.inflate(R.layout.input_bar_comment, this);
        mFaceBtn = (ImageView) findViewById(R.id.face_btn);
        mInputMessageEditText = (PetstarEditText) findViewById(R.id.message_edit);
        mDoneButton = (TextView) findViewById(R.id.done_input_text);
        // Starts disabled; the text watcher below enables it only when the trimmed text is
        // non-empty.
        mDoneButton.setEnabled(false);

        int width = ScreenUtils.getScreenWidth(getContext());

        // The panel height is the keyboard height saved by an earlier onKeyBoardShow, so the panel
        // fills the same space the keyboard takes; listenKeyBoard corrects it once a real height
        // is measured.
        int height = LocalSystemStore.getInstance().getSoftKeyBoardHeight(getContext());

        mFacePanel = new FacePanel(getContext(), width, height,false);
        mFacePanel.setVisibility(View.GONE);
        mFaceBtn.setImageResource(R.drawable.message_bar_input_face_button);
        mFacePanel.setOnIconFaceItemClickedListener(new IconFacePageView.OnIconFaceListener() {

            @Override
            public void onIconFaceBackspaceClicked() {
                IconFacePageView.backspace(mInputMessageEditText);
            }

            @Override
            public void onIconFaceClicked(IconFaceItem iconFaceItem) {
                IconFacePageView.input(mInputMessageEditText, iconFaceItem);
            }
        });
        mFacePanel.setOnTextFaceListener(new TextFacePageView.OnTextFaceListener() {

            @Override
            public void onTextFaceBackspaceClicked() {
                TextFacePageView.backspace(mInputMessageEditText);
            }

            @Override
            public void onTextFaceClicked(String iconFaceItem) {
                TextFacePageView.input(mInputMessageEditText, iconFaceItem);
            }
        });
        // Added as the last child of this vertical layout, so the panel sits below the inflated
        // input row.
        addView(mFacePanel);
        // Read after addView, because a view created in code gets its LayoutParams only when it is
        // added to a parent.
        ViewGroup.LayoutParams params = mFacePanel.getLayoutParams();
        params.height = height;
        mFacePanel.setLayoutParams(params);
        mFacePanel.setSize(width, height);

        // Shared by the text field and the done button, and dispatched on the clicked view's id.
        mListener = new callara.client.android.petstar.ui.publicview.OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                switch (v.getId()) {
                    case R.id.message_edit:
                        // INVISIBLE, unlike GONE, still takes up layout space, so the panel's
                        // height stays reserved below the row while the keyboard opens.
                        if (mFacePanel.getVisibility() == View.GONE) {
                            mFacePanel.setVisibility(View.INVISIBLE);
                        }
                        mInputMessageEditText.setFocusable(true);
                        mInputMessageEditText.requestFocus();

                        KeyBoardUtils.showSoftInput(getContext(),
                                mInputMessageEditText);
                        break;
                    // The position of default inside the switch does not matter, because every
                    // case ends with break.
                    default:
                        break;
                    case R.id.done_input_text:
                    	// The text is captured and trimmed before the field is cleared, e.g. "  hi
                    	// " is sent as "hi"; clearing it fires the watcher, which disables the
                    	// done button again.
                    	final String msg = mInputMessageEditText.getText().toString().trim();
                        mInputMessageEditText.setText("");
                        if (mCommentInputBarChangeListener != null) {
                            mCommentInputBarChangeListener.onInputMessage(msg);
                        }
                        hideAll();
                        break;
                }
            }
        };

        // Handles three states: keyboard showing → swap in the panel; panel showing without
        // keyboard → performClick on the field, which runs the message_edit case of mListener and
        // opens the keyboard; neither → open the panel and report "shown".
        mFaceBtn.setOnClickListener(new callara.client.android.petstar.ui.publicview.OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                if (isShowSoftKeyBoard) {
                    mFaceBtn.setImageResource(R.drawable.message_bar_input_text_button);
                    mFacePanel.setVisibility(View.VISIBLE);
                    // The flag is cleared before the keyboard is hidden, so the later
                    // onKeyBoardHide sees false and leaves the panel visible and the listener
                    // un-notified.
                    isShowSoftKeyBoard = false;
                    KeyBoardUtils.hideSoftInput(getContext(), mInputMessageEditText);
                } else {
                    if (mFacePanel.getVisibility() == View.VISIBLE) {
                        mFaceBtn.setImageResource(R.drawable.message_bar_input_face_button);
                        mInputMessageEditText.performClick();
                    } else {
                        mFaceBtn.setImageResource(R.drawable.message_bar_input_text_button);
                        mFacePanel.setVisibility(View.VISIBLE);
                        if (!isLastInputShowStatus) {
                            isLastInputShowStatus = true;
                            if (mCommentInputBarChangeListener != null) {
                            	LogUtils.d("demo","onShowInputMethod");
                                mCommentInputBarChangeListener.onInputShowStatusChange(true);
                            }
                        }
                    }
                }
            }
        });

        mDoneButton.setOnClickListener(mListener);
        mInputMessageEditText.setOnTouchListener(InterceptUtils.getInterceptAvatarTouchListener());
        mDoneButton.setOnTouchListener(InterceptUtils.getInterceptAvatarTouchListener());
        mFaceBtn.setOnTouchListener(InterceptUtils.getInterceptAvatarTouchListener());
        mInputMessageEditText.setOnClickListener(mListener);
        mInputMessageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Whitespace-only text counts as empty, so "   " keeps the done button disabled.
                if (TextUtils.isEmpty(s.toString().trim())) {
                    mDoneButton.setBackgroundResource(R.drawable.corners_bar_comment_sendbutton_background_while);
                    mDoneButton.setTextColor(Color.parseColor("#666666"));
                    mDoneButton.setEnabled(false);
                }else {
                    mDoneButton.setBackgroundResource(R.drawable.corners_bar_comment_sendbutton_background_orange);
                    mDoneButton.setTextColor(Color.parseColor("#ffffff"));
                    mDoneButton.setEnabled(true);
                }
            }
        });
    }

    private callara.client.android.petstar.ui.publicview.OnClickListener mListener;

    /**
     * getContext() must be an Activity, otherwise the cast throws ClassCastException; without this
     * call the keyboard flags only change through the face button.
     */
    public void listenKeyBoard() {
        final View activityRoot = KeyBoardUtils.getActivityRoot((Activity) getContext());
        KeyBoardUtils
                .listenKeyBoard(activityRoot, new KeyBoardUtils.OnKeyBoardListener() {
                    @Override
                    public void onKeyBoardShow(final int height) {
                        // The measured height is saved through the async queue executor, off this
                        // callback's thread, so that later bars start with the right panel height
                        // in initView.
                        AsyncQueueExecutor.getInstance().execute(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        LocalSystemStore.getInstance()
                                                .saveSoftKeyBoardHeight(
                                                        getContext(), height);
                                    }
                                });
                        ViewGroup.LayoutParams params = mFacePanel
                                .getLayoutParams();
                        params.height = height;
                        mFacePanel.setLayoutParams(params);
                        mFacePanel.setSize(
                                ScreenUtils.getScreenWidth(getContext()),
                                height);

                        // Reports "shown" only if the face panel had not already reported it.
                        if (!isLastInputShowStatus) {
                            isLastInputShowStatus = true;
                            if (mCommentInputBarChangeListener != null) {
                            	LogUtils.d("demo","onShowInputMethod");
                                mCommentInputBarChangeListener.onInputShowStatusChange(true);
                            }
                        }

                        // If the panel was open when the keyboard appeared, it is switched to
                        // INVISIBLE after 200 ms rather than GONE, so its space under the keyboard
                        // stays reserved.
                        if (mFacePanel.getVisibility() == View.VISIBLE) {
                            mFacePanel.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mFacePanel.setVisibility(View.INVISIBLE);
                                }
                            }, 200);
                        }
                        mFaceBtn.setImageResource(R.drawable.message_bar_input_face_button);
                        isShowSoftKeyBoard = true;
                    }

                    @Override
                    public void onKeyBoardHide() {
                        // Does nothing when the face button has already cleared the flag, so a
                        // keyboard-to-panel swap leaves the panel up and reports no hide.
                        if (isShowSoftKeyBoard) {
                            mFacePanel.setVisibility(View.GONE);
                            mFaceBtn.setImageResource(R.drawable.message_bar_input_face_button);
                            if (isLastInputShowStatus) {
                                isLastInputShowStatus = false;
                                if (mCommentInputBarChangeListener != null) {
                                	LogUtils.d("demo","onHideInputMethod");
                                    mCommentInputBarChangeListener.onInputShowStatusChange(false);
                                }
                            }
                            isShowSoftKeyBoard = false;
                        }
                    }
                });
    }

    /**
     * Any earlier length limiter is cleared first, so repeated calls replace the limit rather than
     * stacking them.
     */
    public void setMaxLength(int maxLength) {
        EditTextUtil.clearLimitLengthListener(mInputMessageEditText);
        EditTextUtil.autoLimitLength(mInputMessageEditText, maxLength,false);
    }

    /**
     * Only moves focus to the field; it does not open the keyboard or change the panel.
     */
    public void requestInputFocus() {
        if (mInputMessageEditText != null) {
            mInputMessageEditText.setFocusable(true);
            mInputMessageEditText.requestFocus();
        }
    }

    /**
     * Clears the hint as well; use setInputEditTextHint to set a new one.
     */
    public void resetInputEditText() {
        mInputMessageEditText.setText("");
        mInputMessageEditText.setHint("");
    }

    public void setInputEditTextHint(CharSequence hint) {
        mInputMessageEditText.setHint(hint);
    }

    public View getInputEditText() {
        return mInputMessageEditText;
    }

    /**
     * Goes through mListener's message_edit case: reserves the panel space, focuses the field and
     * shows the keyboard.
     */
    public void showInputKeyBoard() {
        mInputMessageEditText.performClick();
    }

    /**
     * Does the same steps as the message_edit click case, but calls them directly instead of going
     * through the click listener.
     */
    public void showInputBar() {
        mInputMessageEditText.setFocusable(true);
        mInputMessageEditText.requestFocus();

        if (mFacePanel.getVisibility() == View.GONE) {
            mFacePanel.setVisibility(View.INVISIBLE);
        }

        KeyBoardUtils.showSoftInput(getContext(), mInputMessageEditText);
    }

    /**
     * In the keyboard branch, the icon reset and "hidden" report are left to onKeyBoardHide, so
     * they happen only if listenKeyBoard was called; the GONE is also posted 200 ms later.
     */
    public void hideAll() {
        if (isShowSoftKeyBoard) {
            KeyBoardUtils.hideSoftInput(getContext(),
                    mInputMessageEditText);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    mFacePanel.setVisibility(View.GONE);
                }
            }, 200);
        } else {
            mFacePanel.setVisibility(View.GONE);
            mFaceBtn.setImageResource(R.drawable.message_bar_input_face_button);
            if (isLastInputShowStatus) {
                isLastInputShowStatus = false;
                if (mCommentInputBarChangeListener != null) {
                	LogUtils.d("demo","onHideInputMethod");
                    mCommentInputBarChangeListener.onInputShowStatusChange(false);
                }
            }
        }
    }

    /**
     * Returns true when a keyboard or visible panel was dismissed, so the caller should consume
     * the back press; otherwise it returns false.
     */
    public boolean onBackKeyDown() {
        if (isShowSoftKeyBoard || mFacePanel.getVisibility() == View.VISIBLE) {
            hideAll();
            return true;
        }
        return false;
    }

    public void release() {
        KeyBoardUtils.clearKeyBoardListener(mInputMessageEditText);
        hideAll();
    }

    /**
     * May stay null; every call site checks it before use.
     */
    private CommentInputBarChangeListener mCommentInputBarChangeListener;

    public void setCommentInputBarListener(CommentInputBarChangeListener listener) {
        mCommentInputBarChangeListener = listener;
    }

    /**
     * onInputShowStatusChange is called only on a change of state; onInputMessage receives the
     * trimmed text from the done button.
     */
    public static interface CommentInputBarChangeListener {

        /**
         * Called when input show state changes.
         *
         * @param isShow
         */
        public void onInputShowStatusChange(boolean isShow);

        /**
         * Called when input message.
         *
         * @param msg
         */
        public void onInputMessage(CharSequence msg);

    }


}

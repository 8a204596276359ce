/*
 * An input bar attaches to a text field owned by the caller and pairs it with an emoji face panel
 * placed in a frame container of the inflated layout, plus share icons and a title the caller can
 * show, hide or set. Face picks are inserted into whichever field was attached last and are
 * ignored while none is attached. The keyboard and panel switching works like the comment bar:
 * isShowSoftKeyBoard, isLastInputShowStatus and the panel's GONE/INVISIBLE/VISIBLE state change
 * together, and onInputShowStatusChange fires only on transitions. Keyboard show and hide
 * callbacks begin only after listenKeyBoard is called.
 */
package callara.client.android.petstar.ui.input;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import callara.client.android.library.store.local.LocalSystemStore;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.face.pet.IconFaceItem;
import callara.client.android.petstar.ui.face.pet.IconFacePageView;
import callara.client.android.petstar.ui.face.text.TextFacePageView;
import callara.client.android.petstar.ui.message.bar.FacePanel;
import callara.client.android.utils.KeyBoardUtils;
import callara.client.android.utils.LogUtils;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.executor.AsyncQueueExecutor;

public class PublishInputBar extends LinearLayout {

    private LayoutInflater mLayoutInflater;

    private ImageView mFaceBtn;
    private EditText mEditText;

    private FacePanel mFacePanel;

    private ImageView mWechatBtn;
    private ImageView mWeiboBtn;
    private ImageView mQZoneBtn;
    private TextView mShareTitle;

    private Object mLock;
    /**
     * Set true as soon as performTouchEditText asks for the keyboard, or when the keyboard-show
     * callback runs; set false on keyboard hide or when the face button swaps the keyboard for the
     * panel.
     */
    private boolean isShowSoftKeyBoard;

    /**
     * Holds the last value sent to onInputShowStatusChange, so repeated shows or hides are
     * reported once.
     */
    private boolean isLastInputShowStatus;
    /**
     * Container from the inflated layout that hosts the face panel, instead of adding the panel to
     * this bar directly.
     */
    private FrameLayout mPanelLayout;

    private callara.client.android.petstar.ui.publicview.OnClickListener mListener;

    public PublishInputBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public PublishInputBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public PublishInputBar(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        setOrientation(VERTICAL);
        mLayoutInflater = LayoutInflater.from(getContext());
        mLayoutInflater.inflate(R.layout.input_bar_public, this);
        mFaceBtn = (ImageView) findViewById(R.id.face_icon);
        mWechatBtn = (ImageView) findViewById(R.id.weichat);
        mWeiboBtn = (ImageView) findViewById(R.id.sina);
        mQZoneBtn = (ImageView) findViewById(R.id.qzone);
        mShareTitle = (TextView) findViewById(R.id.share_title);
        mPanelLayout = (FrameLayout) findViewById(R.id.input_bar_panel_layout);

        int width = ScreenUtils.getScreenWidth(getContext());

        // The panel starts at the keyboard height saved earlier, so it takes the same space as the
        // keyboard.
        int height = LocalSystemStore.getInstance().getSoftKeyBoardHeight(getContext());

        mFacePanel = new FacePanel(getContext(), width, height,false);
        mFacePanel.setVisibility(View.GONE);
        mFaceBtn.setImageResource(R.drawable.message_bar_input_face_button);
        mFacePanel.setOnTextFaceListener(new TextFacePageView.OnTextFaceListener() {
            @Override
            public void onTextFaceBackspaceClicked() {
                // Null checks are needed because the target field arrives later through
                // attachEditText.
                if (mEditText != null) {
                    TextFacePageView.backspace(mEditText);
                }
            }

            @Override
            public void onTextFaceClicked(String iconFaceItem) {
                if (mEditText != null) {
                    TextFacePageView.input(mEditText, iconFaceItem);
                }
            }
        });
        mFacePanel.setOnIconFaceItemClickedListener(new IconFacePageView.OnIconFaceListener() {

            @Override
            public void onIconFaceBackspaceClicked() {
                if (mEditText != null) {
                    IconFacePageView.backspace(mEditText);
                }
            }

            @Override
            public void onIconFaceClicked(IconFaceItem iconFaceItem) {
                if (mEditText != null) {
                    IconFacePageView.input(mEditText, iconFaceItem);
                }
            }
        });
        mPanelLayout.addView(mFacePanel);
        // The params exist only after addView, which gave the panel default params from the
        // container.
        ViewGroup.LayoutParams params = mFacePanel.getLayoutParams();
        params.height = height;
        mFacePanel.setLayoutParams(params);
        mFacePanel.setSize(width, height);

        // Same three-state switch as the comment bar, except the panel-to-keyboard branch calls
        // performTouchEditText(true) directly instead of simulating a click.
        mFaceBtn.setOnClickListener(new callara.client.android.petstar.ui.publicview.OnClickListener() {

            @Override
            public void onClickNotFast(View v) {

                if (isShowSoftKeyBoard) {
                    mFaceBtn.setImageResource(R.drawable.message_bar_input_text_button);
                    mFacePanel.setVisibility(View.VISIBLE);
                    // Cleared before the keyboard is hidden so onKeyBoardHide leaves the panel up
                    // and reports nothing.
                    isShowSoftKeyBoard = false;
                    KeyBoardUtils.hideSoftInput(getContext(), mEditText);
                } else {
                    if (mFacePanel.getVisibility() == View.VISIBLE) {
                        mFaceBtn.setImageResource(R.drawable.message_bar_input_face_button);
                        performTouchEditText(true);
                    } else {
                        mFaceBtn.setImageResource(R.drawable.message_bar_input_text_button);
                        mFacePanel.setVisibility(View.VISIBLE);
                        if (!isLastInputShowStatus) {
                            isLastInputShowStatus = true;
                            if (mPublishInputBarListener != null) {
                            	LogUtils.d("demo","onShowInputMethod");
                                mPublishInputBarListener.onInputShowStatusChange(true);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * The visibility setters expect a View constant (VISIBLE, INVISIBLE or GONE) and do nothing if
     * the view was not found.
     */
    public void setFaceBtnVisibility(int visibility) {
        if (mFaceBtn != null) {
            mFaceBtn.setVisibility(visibility);
        }
    }

    public void setWechatShareVisibility(int visibility) {
        if (mWechatBtn != null) {
            mWechatBtn.setVisibility(visibility);
        }
    }

    public void setQQShareVisibility(int visibility) {
        if (mQZoneBtn != null) {
            mQZoneBtn.setVisibility(visibility);
        }
    }

    public void setWeiboShareVisibility(int visibility) {
        if (mWeiboBtn != null) {
            mWeiboBtn.setVisibility(visibility);
        }
    }

    public void setTextShareString(String text) {
        if (mShareTitle != null) {
            mShareTitle.setText(text);
        }
    }

    public void listenKeyBoard() {
        // getContext() must be an Activity, or the cast throws ClassCastException.
        final View activityRoot = KeyBoardUtils.getActivityRoot((Activity) getContext());
        KeyBoardUtils
                .listenKeyBoard(activityRoot, new KeyBoardUtils.OnKeyBoardListener() {
                    @Override
                    public void onKeyBoardShow(final int height) {
                        // The height is persisted through the async queue executor so later bars
                        // start with it in initView.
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

                        if (!isLastInputShowStatus) {
                            isLastInputShowStatus = true;
                            if (mPublishInputBarListener != null) {
                            	LogUtils.d("demo","onShowInputMethod");
                                mPublishInputBarListener.onInputShowStatusChange(true);
                            }
                        }

                        // If the panel was open, it becomes INVISIBLE after 200 ms rather than
                        // GONE, keeping its space under the keyboard.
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
                        // Returns without change when the face button already cleared the flag for
                        // a keyboard-to-panel swap.
                        if (isShowSoftKeyBoard) {
                            mFacePanel.setVisibility(View.GONE);
                            mFaceBtn.setImageResource(R.drawable.message_bar_input_face_button);
                            if (isLastInputShowStatus) {
                                isLastInputShowStatus = false;
                                if (mPublishInputBarListener != null) {
                                	LogUtils.d("demo","onHideInputMethod");
                                    mPublishInputBarListener.onInputShowStatusChange(false);
                                }
                            }
                            isShowSoftKeyBoard = false;
                        }
                    }
                });
    }

    /**
     * Rebinds only when a different field is passed; attaching the same field again does nothing,
     * even with a different isshowKeyBoard. Example: attach A with true while the keyboard is
     * hidden → A is focused and the keyboard opens; attach A again → no effect.
     */
    public void attachEditText(EditText editText, final boolean isshowKeyBoard) {
        if (mEditText == null || mEditText != editText) {
            if (mEditText != null) {
                // The old field's touch hook is removed, so touches on it no longer drive this
                // bar.
                mEditText.setOnTouchListener(null);
            }
            mEditText = editText;
            // Returning false lets the field still handle the touch normally; each touch reruns
            // performTouchEditText with the isshowKeyBoard value captured here.
            mEditText.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    performTouchEditText(isshowKeyBoard);
                    return false;
                }
            });
            // Opens the keyboard only when asked and not already open; otherwise it only focuses
            // the field.
            if (isshowKeyBoard && !isShowSoftKeyBoard) {
                performTouchEditText(true);
            } else {
                performTouchEditText(false);
            }
        }
    }

    /**
     * Sets isShowSoftKeyBoard at once rather than waiting for the show callback, so a hideAll
     * right after takes the keyboard-dismiss path.
     */
    private void performTouchEditText(boolean isShowKeyBoard) {
        if (mEditText != null) {
            mEditText.setFocusable(true);
            mEditText.requestFocus();
            if (isShowKeyBoard) {
                // GONE becomes INVISIBLE so the panel's height stays reserved while the keyboard
                // opens.
                if (mFacePanel.getVisibility() == View.GONE) {
                    mFacePanel.setVisibility(View.INVISIBLE);
                }
                isShowSoftKeyBoard = true;
                KeyBoardUtils.showSoftInput(getContext(), mEditText);
            }
        }
    }

    /**
     * In the keyboard branch, the icon reset and "hidden" report come from onKeyBoardHide, so they
     * depend on listenKeyBoard having been called.
     */
    public void hideAll() {
        if (isShowSoftKeyBoard) {
            KeyBoardUtils.hideSoftInput(getContext(), mEditText);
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
                if (mPublishInputBarListener != null) {
                	LogUtils.d("demo","onHideInputMethod");
                    mPublishInputBarListener.onInputShowStatusChange(false);
                }
            }
        }
    }

    /**
     * True means a keyboard or visible panel was dismissed and the back press should be consumed.
     */
    public boolean onBackKeyDown() {
        if (isShowSoftKeyBoard || mFacePanel.getVisibility() == View.VISIBLE) {
            hideAll();
            return true;
        }
        return false;
    }

    /**
     * Only dismisses the keyboard and panel; the attached field keeps its touch listener.
     */
    public void release() {
        hideAll();
    }

    private PublishInputBarListener mPublishInputBarListener;

    public void setPublishInputBarListener(PublishInputBarListener listener) {
        mPublishInputBarListener = listener;
    }

    /**
     * onInputShowStatusChange is called only when the shown/hidden state changes.
     */
    public static interface PublishInputBarListener {

        /**
         * Called when input show state changes.
         *
         * @param isShow
         */
        public void onInputShowStatusChange(boolean isShow);

    }


}

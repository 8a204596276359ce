/*
 * Screen where the user binds a phone number, password and verification code to the logged-in
 * account, then returns the number to the caller. Watchers on the three inputs keep three
 * non-empty flags that enable the bind button, and moving focus between fields checks the field
 * last left, showing any error in a card that slides down from the top. The send button asks for a
 * code and starts a 60-second countdown. The countdown's timer and remaining seconds are static,
 * so onCreate can resume a running countdown in a new instance. The bind button checks every field
 * again before calling accountBind and, on success, sets RESULT_OK with the digits-only number.
 */
package callara.client.android.petstar.ui.setting.bind;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import callara.client.android.library.bean.GetVerifyCodeBean;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.exception.HttpException;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.CToast;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.utils.AndroidUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.ValidationUtils;

import java.util.Timer;
import java.util.TimerTask;

public class BindMobileActivity extends PetstarActivity {

    private TitleBar mTitleBar;

    /**
     * Submits the binding. It is enabled only while all three inputs are non-empty, as set by
     * setRegisterButtonEnabled.
     */
    private Button mRegisterButton;
    private Button mSendVerifyButton;
    private CheckBox mChangePwdShowModeCheckBox;

    private TextView mToastTip;
    private EditText mUserNameEditText;
    private EditText mPasswordEditText;
    private EditText mVerifyEditText;
    private FrameLayout mTopCardLayout;

    private ImageView mCancleView;
    private ImageView mCancleMobileView;

    private CToast mCToast;

    /**
     * True while the matching input holds text. The password and verify flags are set in
     * onTextChanged and the username flag in afterTextChanged; the bind button and its click
     * handler both require all three.
     */
    private boolean isPasswordEnable = false;
    private boolean isUsernameEnable = false;
    private boolean isVerifyEnable = false;

    /**
     * Handle of the last verification-code request, kept so a new send can cancel the previous one
     * before it starts.
     */
    private Controller mGetVerifyObservableController;

    /**
     * Seconds left before another code can be requested; 0 means idle. Being static, it outlives
     * the activity, and setVerifyButtonEnable(true, ...) resets it to 0.
     */
    private static int sDownTime = 0;
    /**
     * Single timer behind the countdown, shared by all instances; each new countdown cancels the
     * one before it.
     */
    private static Timer sTimer;

    /**
     * Field that most recently lost focus. It stays null until a field loses focus, so the first
     * focus gain shows no card.
     */
    private LostFocus mLostFocus;

    private enum LostFocus {
        UserName, Password, Verify
    }

    /**
     * Opens the screen for a result; a null activity does nothing. On success the result intent
     * carries the bound number under "result".
     */
    public static void launch(Activity activity, int requestCode) {
        if (activity != null) {
            Intent intent = new Intent(activity, BindMobileActivity.class);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_mobile);

        initTitleBar();
        mRegisterButton = (Button) findViewById(R.id.register_button);
        mSendVerifyButton = (Button) findViewById(R.id.verify_button);
        mChangePwdShowModeCheckBox = (CheckBox) findViewById(R.id.change_pwd_show_mode);
        mUserNameEditText = (EditText) findViewById(R.id.username_edit);
        mPasswordEditText = (EditText) findViewById(R.id.password_edit);
        mVerifyEditText = (EditText) findViewById(R.id.verify_edit);
        mCancleView = (ImageView) findViewById(R.id.input_cancle);
        mCancleMobileView = (ImageView) findViewById(R.id.input_cancle_mobile);
        mTopCardLayout = (FrameLayout) findViewById(R.id.top_card_layout);
        mToastTip = (TextView) findViewById(R.id.toast_tip);

        // All three flags start false, so the bind button starts disabled.
        setRegisterButtonEnabled();

        mChangePwdShowModeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Changing the input type moves the caret to the start, so it is placed again at
                // the trimmed text length, which never exceeds the text length.
                if (isChecked) {
                    mPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    mPasswordEditText.setSelection(mPasswordEditText.getText().toString().trim().length());
                } else {
                    mPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    mPasswordEditText.setSelection(mPasswordEditText.getText().toString().trim().length());
                }

            }
        });

        mSendVerifyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                sendVerifyCode();
            }
        });
        mRegisterButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                // Repeats the enable condition so a click can't bind with an empty field.
                if (isPasswordEnable && isUsernameEnable && isVerifyEnable) {
                    //Register
                    checkVerifyCode();
                }
            }
        });

        setListener();

        // A countdown from an earlier instance is still running: show the remaining seconds now
        // and restart ticking from the static value rather than from 60.
        if (sDownTime > 0) {
            setVerifyButtonEnable(false, sDownTime + " S");
            sendVerifyCodeButtonCountDown(false, false);
        } else {
            setVerifyButtonEnable(true, "发送验证码");
        }
    }

    /**
     * Slides the error card from height_25 pixels above its place down to its place and shows the
     * message.
     */
    private void showTopCard(String string) {
        mTopCardLayout.setVisibility(View.VISIBLE);
        mToastTip.setText(string);
        ObjectAnimator.ofFloat(mTopCardLayout, "translationY", -(getResources().getDimensionPixelSize(R
                .dimen.height_25)), 0).start();
    }

    /**
     * Slides the card back up and only then sets it GONE, so it stays visible during the
     * animation. A card that is not showing is left alone, which keeps the per-keystroke calls
     * cheap.
     */
    private void hideTopCard() {
        if (mTopCardLayout.getVisibility() == View.VISIBLE) {
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mTopCardLayout, "translationY", 0, -(getResources
                    ().getDimensionPixelSize(R.dimen.height_25)));

            objectAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mTopCardLayout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            objectAnimator.start();
        }
    }

    /**
     * Gaining focus on any field runs showCardToast for the field last left, so each field is
     * checked when the user moves to another one. Losing focus records the field and hides its
     * clear icon.
     */
    private void setListener() {
        mUserNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showCardToast();
                    // The clear icon comes back on focus only if the field has text; the text
                    // watchers keep it in step while typing.
                    if (!TextUtils.isEmpty(mUserNameEditText.getText().toString().trim())) {
                        mCancleMobileView.setVisibility(View.VISIBLE);
                    }

                } else {
                    mLostFocus = LostFocus.UserName;
                    mCancleMobileView.setVisibility(View.GONE);
                }
            }
        });

        mCancleMobileView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                mUserNameEditText.setText("");
            }
        });

        mPasswordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showCardToast();
                    if (!TextUtils.isEmpty(mPasswordEditText.getText().toString().trim())) {
                        mCancleView.setVisibility(View.VISIBLE);
                    }
                } else {
                    mLostFocus = LostFocus.Password;
                    mCancleView.setVisibility(View.GONE);
                }
            }
        });

        mVerifyEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showCardToast();
                } else {
                    mLostFocus = LostFocus.Verify;
                }
            }
        });

        mVerifyEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-empty code counts here; its digits and length are checked only on
                // submit.
                if (TextUtils.isEmpty(s)) {
                    isVerifyEnable = false;
                } else {
                    isVerifyEnable = true;
                }
                setRegisterButtonEnabled();
            }

            @Override
            public void afterTextChanged(Editable s) {
                hideTopCard();
            }
        });

        mPasswordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear icon follows the password text while typing, not only on focus.
                if (TextUtils.isEmpty(s)) {
                    mCancleView.setVisibility(View.GONE);
                    isPasswordEnable = false;
                } else {
                    mCancleView.setVisibility(View.VISIBLE);
                    isPasswordEnable = true;
                }
                setRegisterButtonEnabled();

            }

            @Override
            public void afterTextChanged(Editable s) {
                hideTopCard();

                // Removes every character AndroidUtils.isChinese accepts. Calling setText
                // re-enters this watcher, but the second pass finds none, sets no text and ends.
                // The caret goes to the end because the old position may no longer exist.
                StringBuilder stringBuffer = new StringBuilder();
                boolean isHasChinese = false;
                for (int i = 0; i < s.length(); i++) {
                    char charAt = s.charAt(i);
                    if (AndroidUtils.isChinese(charAt)) {
                        isHasChinese = true;
                    } else {
                        stringBuffer.append(charAt);
                    }
                }
                if (isHasChinese) {
                    mPasswordEditText.setText(stringBuffer.toString());
                    mPasswordEditText.setSelection(stringBuffer.toString().length());
                }
            }
        });

        mUserNameEditText.addTextChangedListener(new LoginEditTextWatcher());

        mCancleView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                mPasswordEditText.setText("");
            }
        });
    }

    /**
     * Formats the phone number as 3-4-4 groups, for example 13812345678 becomes "138 1234 5678",
     * and moves the caret past any added spaces. beforeTextChanged clears buffer and counts the
     * old spaces. onTextChanged loads the new text into buffer and decides whether to format.
     * afterTextChanged rebuilds the text.
     */
    private class LoginEditTextWatcher implements TextWatcher {
        int beforeTextLength = 0;
        int onTextLength = 0;
        boolean isChanged = false;
        int location = 0;// 記錄光標的位置
        private char[] tempChar;
        private StringBuffer buffer = new StringBuffer();
        /**
         * Number of spaces in the text before the current edit, compared with the spaces inserted
         * to shift the caret.
         */
        int konggeNumberB = 0;

        @Override
        public void beforeTextChanged(java.lang.CharSequence text, int start,
                                      int count, int after) {
            beforeTextLength = text.length();
            if (buffer.length()>0){
                buffer.delete(0, buffer.length());
            }
            konggeNumberB = 0;
            for (int i = 0; i < text.length(); i++) {

                if (text.charAt(i) == ' ')
                    konggeNumberB++;
            }
        };

        @Override
        public void onTextChanged(CharSequence text, int start, int before, int count) {
            onTextLength =  text.length();
            buffer.append(text.toString());
            // Skip formatting when the length did not change, the text has three characters or
            // fewer (no space position yet), or this call comes from our own setText. In that last
            // case isChanged was already true, and resetting it here lets the nested
            // afterTextChanged skip formatting, which ends the recursion.
            if (onTextLength == beforeTextLength || onTextLength <= 3
                    || isChanged) {
                isChanged = false;
                return;
            }
            isChanged = true;
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (TextUtils.isEmpty(s)) {
                mCancleMobileView.setVisibility(View.GONE);
            } else {
                mCancleMobileView.setVisibility(View.VISIBLE);
            }
            hideTopCard();
            // Editing the number re-enables the send button unless a countdown is running.
            if (sDownTime <= 0) {
                setVerifyButtonEnable(true, "发送验证码");
            }
            if (TextUtils.isEmpty(s)) {
                isUsernameEnable = false;
            } else {
                isUsernameEnable = true;
            }
            setRegisterButtonEnabled();
            if (isChanged) {
                location = mUserNameEditText
                        .getSelectionEnd();
                int index = 0;
                // Remove all spaces first, deleting without advancing so that neighbouring spaces
                // are all removed.
                while (index < buffer.length()) {
                    if (buffer.charAt(index) == ' ') {
                        buffer.deleteCharAt(index);
                    } else {
                        index++;
                    }
                }

                index = 0;
                int konggeNumberC = 0;
                while (index < buffer.length()) {
                    // Inserting at index 3 shifts the text, so the second space at index 8 falls
                    // after the next four digits: 3 digits, space, 4 digits, space, the rest.
                    if ((index == 3 || index == 8)) {
                        buffer.insert(index, ' ');
                        konggeNumberC++;
                    }
                    index++;
                }

                // Example: typing the 4th digit into "138" gives no old spaces and one inserted
                // space, so the caret moves right by 1 to follow the digit. The caret is not moved
                // left when spaces are removed.
                if (konggeNumberC > konggeNumberB) {
                    location += (konggeNumberC - konggeNumberB);
                }

                tempChar = new char[buffer.length()];
                buffer.getChars(0, buffer.length(), tempChar, 0);
                String str = buffer.toString();
                // The shifted caret may pass the end of the rebuilt text, so it is clamped to its
                // bounds before setSelection.
                if (location > str.length()) {
                    location = str.length();
                } else if (location < 0) {
                    location = 0;
                }

                // This setText fires the watcher again; see the check in onTextChanged.
                mUserNameEditText.setText(str);
                Editable etext = mUserNameEditText.getText();
                Selection.setSelection(etext, location);
                isChanged = false;
            }

        }
    }

    /**
     * Checks only the field recorded in mLostFocus. Empty fields are skipped, and at most one card
     * is shown. The verify field has no check here.
     */
    private void showCardToast() {
        if (mLostFocus == LostFocus.UserName) {
            // Spaces added by the formatter are removed before the 11-digit and leading-1 checks.
            String userName = mUserNameEditText.getText().toString().trim().replaceAll(" ", "");

            if (!TextUtils.isEmpty(userName)) {
                if (userName.length() != 11) {
                    showTopCard("手机号码位数不对");
                } else if (!userName.startsWith("1")) {
                    showTopCard("手机号码不可用");
                }
            }
        } else if (mLostFocus == LostFocus.Password) {
            String password = mPasswordEditText.getText().toString().trim();
            if (!TextUtils.isEmpty(password)) {
                // The text is trimmed first, so the space check only catches inner spaces.
                if (password.length() < 6 || password.length() > 16) {
                    showTopCard("密码必须为6-16位");
                } else if (password.contains(" ")) {
                    showTopCard("密码不能包含空格");
                }
            }
        } else if (mLostFocus == LostFocus.Verify) {
        }
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("绑定手机");
        mTitleBar.setRightViewIsGone();
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
    }

    /**
     * Checks the number, cancels any request still pending, then asks for a code. The countdown
     * starts in onStart, before any reply, and onError or a null result may stop it.
     */
    private void sendVerifyCode() {
        String username = mUserNameEditText.getText().toString().trim().replaceAll(" ", "");
        if (username.length() != 11) {
            showTopCard("手机号码位数不对");
        } else if (!ValidationUtils.isChinaMobileNumberValidation(username)) {
            showTopCard("该手机号码不可用");
        } else {
            hideTopCard();
            if (mGetVerifyObservableController != null) {
                mGetVerifyObservableController.cancelController();
            }
            mGetVerifyObservableController = BusinessControllers.getInstance().getVerifyCode(getLoginAccount(), "86", username, 3, new Listener<GetVerifyCodeBean>() {
                @Override
                public void onStart(Controller controller) {
                    // The first tick comes 100 ms later, so the "60 S" label is also set right
                    // away.
                    sDownTime = 60;
                    sendVerifyCodeButtonCountDown(false, false);
                    setVerifyButtonEnable(false, sDownTime + " S");
                }

                @Override
                public void onError(Controller controller, ClientException e) {
                    // Any HttpException except code 4106 stops the countdown and re-enables the
                    // button at the next tick. Other exceptions and 4106 let it run to zero.
                    if (e instanceof HttpException && 4106 != e.getCode()) {
                        sendVerifyCodeButtonCountDown(true, true);
                    }
                    if (e instanceof HttpException) {
                        showToast(e.getDetail());
                    } else {
                        showToast("发送验证码失败");
                    }
                }

                @Override
                public void onNext(Controller controller, GetVerifyCodeBean result, Object... otherResults) {
                    if (result != null) {
                        showToast("发送验证码成功");
                    } else {
                        sendVerifyCodeButtonCountDown(true, true);
                        showToast("发送验证码失败");
                    }
                }
            });
        }
    }

    /**
     * Sets the label and enabled state with matching colours. Enabling also clears sDownTime, so
     * every path that re-enables the button ends the countdown state.
     */
    private void setVerifyButtonEnable(boolean isEnable, String string) {
        mSendVerifyButton.setEnabled(isEnable);
        mSendVerifyButton.setText(string);
        if (isEnable) {
            sDownTime = 0;
            mSendVerifyButton.setTextColor(getResources().getColor(R.color.vi));
            mSendVerifyButton.setBackgroundResource(R.drawable.corners_send_verify_code_btn_bg);
        } else {
            mSendVerifyButton.setTextColor(getResources().getColor(R.color.cccccc));
            mSendVerifyButton.setBackgroundResource(R.drawable.corners_send_verify_code_btn_bg_gray);
        }
    }

    /**
     * First tick after 100 ms, then one every second, each run on the UI thread. With isStopTimer
     * the first tick resets the button to isVerifyButtonEnable and cancels the timer. Otherwise
     * each tick shows sDownTime and then decrements it, so from 60 the labels run 60 down to 1,
     * and the tick that reaches 0 re-enables the button and cancels.
     */
    private void sendVerifyCodeButtonCountDown(final boolean isStopTimer, final boolean isVerifyButtonEnable) {
        if (sTimer != null) {
            // Only one countdown may tick at a time, since every instance shares sTimer and
            // sDownTime.
            sTimer.cancel();
        }
        sTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (sTimer != null) {
                            if (isStopTimer) {
                                setVerifyButtonEnable(isVerifyButtonEnable, "发送验证码");
                                sTimer.cancel();
                            } else {
                                mSendVerifyButton.setText(sDownTime + " S");
                                sDownTime--;
                                if (sDownTime <= 0) {
                                    setVerifyButtonEnable(true, "发送验证码");
                                    sTimer.cancel();
                                }
                            }
                        }
                    }
                });
            }
        };
        sTimer.schedule(timerTask, 100, 1000);
    }

    /**
     * Same checks as showCardToast plus ValidationUtils rules, in a fixed order. Only the first
     * failure is shown, and the request is sent only when all pass.
     */
    private void checkVerifyCode() {
        final String userName = mUserNameEditText.getText().toString().trim().replaceAll(" ", "");
        final String password = mPasswordEditText.getText().toString().trim();
        String verifyCode = mVerifyEditText.getText().toString().trim();

        if (userName.length() != 11) {
            showTopCard("手机号码位数不对");
        } else if (!ValidationUtils.isChinaMobileNumberValidation(userName)) {
            showTopCard("该手机号码不可用");
        } else if (!ValidationUtils.isPassword(password)) {
            showTopCard("密码必须为6-16位");
        } else if (password.contains(" ")) {
            showTopCard("密码不能包含空格");
        } else if (!ValidationUtils.isNumber(verifyCode) || !ValidationUtils.length(verifyCode, 4, 4)) {
            showTopCard("请填写正确的验证码");
        } else {

            hideTopCard();

            // userName is passed twice and is also returned to the caller, always without the
            // formatter's spaces.
            UserController.getInstance().accountBind(getLoginAccount(), 1,
                    userName, verifyCode, password, userName, "", 0L, "86",
                    new Listener<Boolean>() {

                        @Override
                        public void onStart(Controller controller) {
                            // The progress dialog cannot be cancelled, so the user waits for
                            // onNext or onError.
                            getDialogModule().showProgressDialog("正在绑定中,请稍候...", false);
                        }

                        @Override
                        public void onNext(Controller controller, Boolean result, Object... otherResults) {
                            // Any onNext call counts as success: the caller gets RESULT_OK with
                            // the number and the screen closes.
                            getDialogModule().dismissDialog();
                            Intent intent = new Intent();
                            intent.putExtra("result", userName);
                            setResult(RESULT_OK, intent);
                            finish();
                        }

                        @Override
                        public void onError(Controller controller, ClientException e) {
                            getDialogModule().dismissDialog();
                            // Same rule as the code request: HTTP errors other than 4106 stop the
                            // countdown so a new code can be requested.
                            if (e instanceof HttpException && 4106 != e.getCode()) {
                                sendVerifyCodeButtonCountDown(true, true);
                            }
                            if (e instanceof HttpException) {
                                showToast(e.getDetail());
                            } else {
                                showToast("绑定失败");
                            }
                        }
                    });
        }
    }

    /**
     * Shared by all watchers after each flag change, so the button's state and background always
     * follow the three flags.
     */
    private void setRegisterButtonEnabled() {
        if (isPasswordEnable && isVerifyEnable && isUsernameEnable) {
            mRegisterButton.setEnabled(true);
            mRegisterButton.setBackgroundResource(R.drawable.corners_vi_button_selector);
        } else {
            mRegisterButton.setEnabled(false);
            mRegisterButton.setBackgroundResource(R.drawable.corners_vi_background_pressed);
        }
    }

    /**
     * Hides any toast still showing so repeated messages replace each other instead of stacking.
     */
    private void showToast(CharSequence string) {
        if (mCToast != null) {
            mCToast.hide();
        }
        mCToast = CToast.makeText(getApplicationContext(), string, 2000);
        mCToast.show();
    }
}

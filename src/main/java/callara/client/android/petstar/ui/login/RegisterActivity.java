/*
 * Lets a user enter a mobile number and password, checks them locally, and asks the server for a
 * verification code before opening VerificationCodeActivity. onPostCreate looks up the views first
 * and then wires the listeners. The text watchers keep two flags that decide whether the register
 * button is enabled, and the username watcher regroups the digits as 3-4-4 with spaces. Focus
 * listeners record which field last lost focus, so that when a field gains focus showCardToast can
 * check the field just left and slide a tip card down; any edit slides the card back up. Two
 * static fields, shared by every instance in the process, throttle code requests.
 */
package callara.client.android.petstar.ui.login;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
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

import callara.client.android.library.WebUrlConfig;
import callara.client.android.library.bean.GetVerifyCodeBean;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.StatisticsController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.exception.HttpException;
import callara.client.android.library.statistics.CommonStatistics;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.CToast;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.webview.PublicWebViewActivity;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.utils.AndroidUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.ValidationUtils;

import java.util.Arrays;
import java.util.List;

public class RegisterActivity extends PetstarActivity {

    private TitleBar mTitleBar;

    private FrameLayout mTopCardLayout;
    private TextView mToastTip;

    private EditText mUserNameEditText;
    private EditText mPasswordEditText;

    private CheckBox mChangePwdShowModeCheckBox;

    private ImageView mCancleMobileInputView;
    private ImageView mCanclePwdInputView;
    private Button mRegisterButton;

    /**
     * Field that most recently lost focus; null until the first focus loss, so the first focus
     * gain shows no tip.
     */
    private LostFocus mLostFocus;
    /**
     * True while the username text is non-empty, and likewise isPasswordEnable for the password.
     * Both must be true for the register button to be enabled and for a click to send a request.
     */
    private boolean isUsernameEnable;
    private boolean isPasswordEnable;
    /**
     * The request currently in flight, if any; it is cancelled before a new one starts and in
     * onDestroy.
     */
    private Controller mController;

    /**
     * Count of successful code responses. It is static, so it outlives this screen and is shared
     * by every instance. It resets only when a block set in sendVerifyCode has expired.
     */
    private static int sSendVerifyCodeCount = 0;
    /**
     * Zero when no block is active; otherwise the time in milliseconds at which the block ends,
     * set 60000 ms after the attempt that hit the limit.
     */
    private static long sLastSendVerifyCodeTime = 0;

    private CToast mCToast;

    private enum LostFocus {
        UserName,
        Password
    }

    /**
     * A null caller is ignored rather than failing.
     */
    public static void launch(Activity fromAct) {
        if (fromAct != null) {
            Intent intent = new Intent(fromAct, RegisterActivity.class);
            fromAct.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_register);
    }

    @Override
    protected void onPostCreate() {
        // Order matters: setListener uses the views that initView looks up, so calling it earlier
        // would dereference null fields.
        super.onPostCreate();
        initTitleBar();
        initView();
        setListener();
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("注册");
        mTitleBar.setRightViewIsGone();
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {

            @Override
            public void onClickNotFast(View view) {
                finish();
            }
        });

    }

    private void initView() {
        mUserNameEditText = (EditText) findViewById(R.id.username_edit);
        mPasswordEditText = (EditText) findViewById(R.id.password_edit);
        mCanclePwdInputView = (ImageView) findViewById(R.id.input_cancle);
        mCancleMobileInputView = (ImageView) findViewById(R.id.input_cancle_mobile);

        mChangePwdShowModeCheckBox = (CheckBox) findViewById(R.id.change_pwd_show_mode);
        mRegisterButton = (Button) findViewById(R.id.register_button);
        mTopCardLayout = (FrameLayout) findViewById(R.id.top_card_layout);
        mToastTip = (TextView) findViewById(R.id.toast_tip);

        // Both flags start false, so the button starts disabled with the pressed-style background.
        setRegisterButtonEnabled();
    }

    private void setListener() {
        mRegisterButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View view) {
                // Repeats the enabled check, so a click only proceeds when both fields hold text.
                if (isPasswordEnable && isUsernameEnable) {
                    sendVerifyCode();
                }
            }
        });
        mUserNameEditText.setOnFocusChangeListener(new LoginUserNameOnFocusChangeListener());
        mPasswordEditText.setOnFocusChangeListener(new LoginPasswordOnFocusChangeListener());

        mUserNameEditText.addTextChangedListener(new LoginUserNameEditTextWatcher());
        mPasswordEditText.addTextChangedListener(new LoginPasswordEditTextWatcher());

        mChangePwdShowModeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton switchView, boolean isChecked) {
                if (isChecked) {
                    mPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    // Changing the input type can move the caret, so it is put back at the end of
                    // the trimmed text.
                    mPasswordEditText.setSelection(mPasswordEditText.getText().toString().trim().length());
                } else {
                    mPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    mPasswordEditText.setSelection(mPasswordEditText.getText().toString().trim().length());
                }
            }
        });

        getUIModule().setViewInertOnClickListener(R.id.protocol_view, new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // Opens the service agreement page in the app's web view, with a fixed page title.
                PublicWebViewActivity.launch(getActivity(), WebUrlConfig.USER_PROTOCOL_URL, "有宠用户服务协议");
            }
        });
        ((TextView) findViewById(R.id.protocol_view)).getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        ((TextView) findViewById(R.id.protocol_view)).getPaint().setAntiAlias(true);
        mCancleMobileInputView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View view) {
                mUserNameEditText.setText("");
            }
        });
        mCanclePwdInputView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View view) {
                mPasswordEditText.setText("");
            }
        });
    }

    /**
     * On focus gain, shows the clear icon only if the field already holds non-blank text, and
     * validates whichever field lost focus last. On focus loss, it records this field and hides
     * its clear icon.
     */
    private class LoginUserNameOnFocusChangeListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (hasFocus) {
                showCardToast();
                if (!TextUtils.isEmpty(mUserNameEditText.getText().toString().trim())) {
                    mCancleMobileInputView.setVisibility(View.VISIBLE);
                }
            } else {
                mLostFocus = LostFocus.UserName;
                mCancleMobileInputView.setVisibility(View.GONE);
            }
        }
    }

    private class LoginPasswordOnFocusChangeListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (hasFocus) {
                showCardToast();
                if (!TextUtils.isEmpty(mPasswordEditText.getText().toString().trim())) {
                    mCanclePwdInputView.setVisibility(View.VISIBLE);
                }
            } else {
                mLostFocus = LostFocus.Password;
                mCanclePwdInputView.setVisibility(View.GONE);
            }
        }
    }

    private void showTopCard(String text) {
        mTopCardLayout.setVisibility(View.VISIBLE);
        mToastTip.setText(text);
        // Slides the card from height_25 pixels above its resting place down to 0. The card is
        // made visible first so that the slide can be seen.
        ObjectAnimator.ofFloat(mTopCardLayout, "translationY", new float[]{
                -getResources().getDimensionPixelSize(R.dimen.height_25), 0}).start();
    }

    /**
     * Only animates when the card is visible, so the frequent calls from the text watchers do
     * nothing while it is hidden. The card is set to GONE only once the slide up ends.
     */
    private void hideTopCard() {
        if (mTopCardLayout.getVisibility() == View.VISIBLE) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(mTopCardLayout, "translationY", new float[]{
                    0, -getResources().getDimensionPixelSize(R.dimen.height_25)});
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    mTopCardLayout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            animator.start();
        }
    }

    /**
     * Checks only the field that last lost focus and shows at most one message. Empty input shows
     * nothing. For the number, spaces from the 3-4-4 grouping are removed first, so "138 1234
     * 5678" counts as 11 digits; a length other than 11 wins over a first digit that is not 1. A
     * password must be 6 to 16 characters before the space check is applied.
     */
    private void showCardToast() {
        if (mLostFocus == LostFocus.UserName) {
            String username = mUserNameEditText.getText().toString().trim().replaceAll(" ", "");
            if (!TextUtils.isEmpty(username)) {
                if (username.length() != 11) {
                    showTopCard("手机号码位数不对");
                } else if (!username.startsWith("1")) {
                    showTopCard("手机号码不可用");
                }
            }
        } else if (mLostFocus == LostFocus.Password) {
            String password = mPasswordEditText.getText().toString().trim();

            if (!TextUtils.isEmpty(password)) {
                if (password.length() < 6 || password.length() > 16) {
                    showTopCard("密码必须为6-16位");
                } else if (password.contains(" ")) {
                    showTopCard("密码不能包含空格");
                }
            }
        }
    }

    private class LoginPasswordEditTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // Empty text hides the clear icon and clears the flag; any text shows the icon and
            // sets it.
            if (TextUtils.isEmpty(charSequence)) {
                mCanclePwdInputView.setVisibility(View.GONE);
                isPasswordEnable = false;
            } else {
                mCanclePwdInputView.setVisibility(View.VISIBLE);
                isPasswordEnable = true;
            }
            setRegisterButtonEnabled();
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Strips every character that AndroidUtils.isChinese matches and puts the caret at the
            // end. The setText call runs this watcher again, but on that pass nothing is removed,
            // so isChanged stays false and it does not loop.
            hideTopCard();
            StringBuilder stringBuilder = new StringBuilder();
            boolean isChanged = false;
            for (int i = 0; i < editable.length(); i++) {
                char c = editable.charAt(i);
                if (AndroidUtils.isChinese(c)) {
                    isChanged = true;
                } else {
                    stringBuilder.append(c);
                }
            }

            if (isChanged) {
                mPasswordEditText.setText(stringBuilder.toString());
                mPasswordEditText.setSelection(stringBuilder.toString().length());
            }
        }
    }

    /**
     * The background follows the enabled state: the selector drawable when enabled, and the
     * pressed drawable when disabled.
     */
    private void setRegisterButtonEnabled() {
        if (isPasswordEnable && isUsernameEnable) {
            mRegisterButton.setEnabled(true);
            mRegisterButton.setBackgroundResource(R.drawable.corners_vi_button_selector);
        } else {
            mRegisterButton.setEnabled(false);
            mRegisterButton.setBackgroundResource(R.drawable.corners_vi_background_pressed);
        }
    }

    private class LoginUserNameEditTextWatcher implements TextWatcher {

        /**
         * Per-edit snapshot state. beforeTextChanged records the old length and its space count in
         * konggeNumberB, and onTextChanged copies the new text into buffer for afterTextChanged to
         * regroup.
         */
        int beforeTextLength = 0;
        int onTextLength = 0;
        boolean isChanged = false;
        int location = 0;
        private char[] tempChar;
        private StringBuffer buffer = new StringBuffer();
        int konggeNumberB = 0;


        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            beforeTextLength = s.length();
            if (buffer.length() > 0) {
                buffer.delete(0, buffer.length());
            }
            konggeNumberB = 0;
            for (int i = 0; i < s.length(); i++) {
                if (s.charAt(i) == ' ')
                    konggeNumberB++;
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            onTextLength = s.length();
            buffer.append(s.toString());
            // The !isChanged term stops recursion. When afterTextChanged calls setText, isChanged
            // is still true, so this nested pass sets it to false and the nested afterTextChanged
            // skips regrouping.
            if (onTextLength != beforeTextLength && onTextLength > 3 && !isChanged)   //只有在当前字数与删除前或添加前字数不一致时处理字符
            {
                isChanged = true;
            } else {
                isChanged = false;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            hideTopCard();
            if (TextUtils.isEmpty(s)) {
                mCancleMobileInputView.setVisibility(View.GONE);
                isUsernameEnable = false;
            } else {
                mCancleMobileInputView.setVisibility(View.VISIBLE);
                isUsernameEnable = true;
            }
            setRegisterButtonEnabled();

            // Rebuilds the text as 3-4-4 by deleting every space and inserting one at index 3 and
            // at index 8. For example, "13812345678" becomes "138 1234 5678". The caret moves
            // right by the number of added spaces; typing "1381" after "138" turns the text into
            // "138 1" and moves the caret from 4 to 5.
            if (isChanged) {
                location = mUserNameEditText.getSelectionEnd();
                int index = 0;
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
                    if (index == 3 || index == 8) {
                        buffer.insert(index, ' ');
                        konggeNumberC++;
                    }
                    index++;
                }

                if (konggeNumberC > konggeNumberB) {
                    location += (konggeNumberC - konggeNumberB);
                }

                tempChar = new char[buffer.length()];
                buffer.getChars(0, buffer.length(), tempChar, 0);
                String str = buffer.toString();
                // Clamps the caret into the new text. For example, deleting back to "138 " gives
                // "138", and caret 4 becomes 3.
                if (location > str.length()) {
                    location = str.length();
                } else if (location < 0) {
                    location = 0;
                }

                mUserNameEditText.setText(str);
                Editable etable = mUserNameEditText.getText();
                Selection.setSelection(etable, location);
                isChanged = false;
            }
        }
    }

    private void sendVerifyCode() {
        // mobileNO has the grouping spaces removed and is what gets validated and sent.
        // mobileFormat keeps the spaced form and is passed on as well.
        String mobileNO = mUserNameEditText.getText().toString().trim().replaceAll(" ", "");
        String mobileFormat = mUserNameEditText.getText().toString().trim();
        String password = mPasswordEditText.getText().toString().trim();
        // Checks run in this order and stop at the first failure: number length, number format,
        // password rule, then spaces in the password.
        if (mobileNO.length() != 11) {
            showTopCard("手机号码位数不对");
        } else if (!ValidationUtils.isChinaMobileNumberValidation(mobileNO)) {
            showTopCard("该手机号码不可用");
        } else if (!ValidationUtils.isPassword(password)) {
            showTopCard("密码必须为6-16位");
        } else if (password.contains(" ")) {
            showTopCard("密码不能包含空格");
        } else {
            // An expired block clears both the deadline and the count. While the deadline is 0,
            // the inner check leaves the count untouched, so successes keep accumulating across
            // attempts.
            if (System.currentTimeMillis() >= sLastSendVerifyCodeTime) {
                if (sLastSendVerifyCodeTime != 0) {
                    sLastSendVerifyCodeTime = 0;
                    sSendVerifyCodeCount = 0;
                }
            }

            // With three successes recorded, the next attempt starts a 60-second block and returns
            // without a request. For example, a fourth tap at time t sets the deadline to t+60000;
            // taps before then are refused, and the first tap after it resets the counter.
            if (sSendVerifyCodeCount >= 3) {
                showToast("你操作频率过快,请稍后重试");
                if (sLastSendVerifyCodeTime == 0) {
                    sLastSendVerifyCodeTime = System.currentTimeMillis() + 60000;
                }
                return;
            }
            StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(11052));
            if (mController != null) {
                mController.cancelController();
            }
            // The previous request is cancelled just above, so mController holds only the latest
            // one.
            mController = BusinessControllers.getInstance().getVerifyCode(getLoginAccount(), "86", mobileNO, 1, new Listener<GetVerifyCodeBean>() {
                @Override
                public void onError(Controller controller, ClientException e) {
                    if (e instanceof HttpException) {
                        switch (e.getCode()) {
                            // phone number already registered
                            case 4104:
                                showToast("手机号码已注册");
                                break;
                            default:
                                showToast(e.getDetail());
                        }
                    } else {
                        showToast(e.getDetail());
                    }
                }

                @Override
                public void onNext(Controller controller, GetVerifyCodeBean result, Object... objects) {
                    // Counts every response that reaches onNext, including a null result.
                    sSendVerifyCodeCount++;
                    if (result != null) {
                        if (!TextUtils.isEmpty(result.sendPhone)) {
                            // A comma-separated sendPhone value is split into an array for the
                            // next screen. A blank value passes null instead.
                            String[] arr = result.sendPhone.split(",");
                            List<String> list = Arrays.asList(arr);
                            VerificationCodeActivity.launch(getActivity(), mobileNO, mobileFormat, password,list.toArray(new String[0]));
                        } else {
                            VerificationCodeActivity.launch(getActivity(), mobileNO, mobileFormat, password, null);
                        }
                    } else {
                        showToast("发送验证码失败");
                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels any pending request before the activity is torn down, and drops the reference.
        if (mController != null) {
            mController.cancelController();
            mController = null;
        }
        super.onDestroy();
    }

    private void showToast(CharSequence charSequence) {
        // Hides the previous toast first, so a new message replaces the old one instead of waiting
        // behind it.
        if (mCToast != null)
            mCToast.hide();
        mCToast = CToast.makeText(getApplicationContext(), charSequence, 2000);
        mCToast.show();
    }

}

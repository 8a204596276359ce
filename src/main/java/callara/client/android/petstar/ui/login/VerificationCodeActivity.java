/*
 * Runs the SMS verification step of phone registration: it takes a phone number, password and
 * known sender numbers from the launching intent, runs a 60-second resend countdown, requests
 * codes, and submits the typed code to finish registration. onPostCreate wires everything up in
 * order: the SMS listener, the views, the countdown, then the listeners. The countdown state lives
 * in static fields, so it is shared by every instance of this screen, and initView and
 * setVerifyButtonEnable both read and reset it. Incoming SMS bodies may autofill the code field,
 * and that feeds the same text watcher that enables the register button.
 */
package callara.client.android.petstar.ui.login;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.WebUrlConfig;
import callara.client.android.library.account.Account;
import callara.client.android.library.bean.GetVerifyCodeBean;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.StatisticsController;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.exception.HttpException;
import callara.client.android.library.http.bean.LoginBean;
import callara.client.android.library.statistics.CommonStatistics;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.main.MainActivity;
import callara.client.android.petstar.ui.person.me.SubmitAccountInfoActivity;
import callara.client.android.petstar.ui.pet.me.AddPetActivity;
import callara.client.android.petstar.ui.publicview.CToast;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.webview.PublicWebViewActivity;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ActivitiesHelper;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.SMSUtils;
import callara.client.android.utils.ValidationUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VerificationCodeActivity extends PetstarActivity {

    private Button mRegisterButton;
    private EditText mVerifyEditText;
    private Button mSendVerifyButton;
    private FrameLayout mTopCardLayout;
    private TextView mToastTip;
    private TitleBar mTitleBar;
    private CToast mCToast;

    /**
     * True while the code field holds at least one character; it gates both the register button's
     * state and its click handler.
     */
    private boolean isVerifyEnable;
    /**
     * Static so the countdown outlives a single instance; each call to
     * sendVerifyCodeButtonCountDown cancels the previous timer before replacing it.
     */
    private static Timer sTimer;
    /**
     * Seconds left on the resend countdown; zero means the send button can be used, and
     * setVerifyButtonEnable(true, ...) forces it back to zero.
     */
    private static int sDownTime;// 倒计时60s

    /**
     * At most one request runs at a time: sendVerifyCode and register cancel this before starting
     * a new one, and onRelease cancels it.
     */
    private Controller mController;

    private String mPhoneNumber;
    private String mPhoneNumberFormat;
    private String mPassword;
    /**
     * Sender numbers whose incoming messages are scanned for a code; more can be added from the
     * server's sendPhone reply.
     */
    private String[] mSendVerifyCodePhones;

    /**
     * Does nothing when activity is null; the extra keys used here must match the ones read in
     * onCreate.
     */
    public static void launch(Activity activity, String phone, String phoneFormat, String password, String[] sendVerifyCodePhones) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, VerificationCodeActivity.class).putExtra("phoneNumber", phone).putExtra("phoneNumberFormat", phoneFormat).putExtra("passWord", password)
                    .putExtra("sendVerifyCodePhones", sendVerifyCodePhones));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_code);
        mPhoneNumberFormat = getIntent().getStringExtra("phoneNumberFormat");
        mPhoneNumber = getIntent().getStringExtra("phoneNumber");
        mPassword = getIntent().getStringExtra("passWord");
        mSendVerifyCodePhones = getIntent().getStringArrayExtra("sendVerifyCodePhones");
        // The screen closes unless the phone number is exactly 11 characters and passes the
        // mobile-number check, and the password passes the password rule. For example, a 10-digit
        // number closes it at once.
        if (mPhoneNumber == null || mPassword == null || mPhoneNumber.length() != 11 || !ValidationUtils.isChinaMobileNumberValidation(mPhoneNumber)
                || !ValidationUtils.isPassword(mPassword)) {
            finish();
        }
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        // The SMS listener is registered before any views exist and is only unregistered in
        // onRelease.
        mSMSUtils = new SMSUtils();
        mSMSUtils.register(getContext());
        // Listening starts only when the intent supplied at least one sender number; otherwise it
        // waits for sendPhone from a successful send.
        if (mSendVerifyCodePhones != null && mSendVerifyCodePhones.length > 0) {
            mSMSUtils.startListen(Arrays.asList(mSendVerifyCodePhones), mOnSmsChangeListener);
        }
        initTitleBar();
        initView();
        // Starts the 60-second countdown at once, overriding whatever initView set up from a
        // leftover static sDownTime.
        sendVerifyCodeButtonUI();
        setListener();
        // Records event 11053 each time the screen is set up.
        StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(11053));
    }

    /**
     * Both the back key and the title bar's back arrow come here; the activity closes only if the
     * user picks the second button, while the first button just dismisses the dialog.
     */
    private void goBack() {
        getDialogModule().showTwoButtonDialog("验证码发送可能略有延迟，确定返回吗？", "等待", "返回", null, new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                VerificationCodeActivity.this.finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        if (mSMSUtils != null) {
            mSMSUtils.unregister(getContext());
            mSMSUtils = null;
        }
        if (mController != null) {
            mController.cancelController();
            mController = null;
        }
    }

    private void initView() {
        mRegisterButton = (Button) findViewById(R.id.register_button);
        mSendVerifyButton = (Button) findViewById(R.id.verify_button);
        mVerifyEditText = (EditText) findViewById(R.id.verify_edit);
        mTopCardLayout = (FrameLayout) findViewById(R.id.top_card_layout);
        mToastTip = (TextView) findViewById(R.id.toast_tip);
        ((TextView) findViewById(R.id.phoneNum)).setText(mPhoneNumberFormat);
        setRegisterButtonEnabled();
        // A countdown left running by an earlier instance (sDownTime > 0) resumes here instead of
        // resetting the button.
        if (sDownTime > 0) {
            setVerifyButtonEnable(false, sDownTime + " S");
            sendVerifyCodeButtonCountDown(false, false);
        } else {
            setVerifyButtonEnable(true, "发送验证码");
        }
        // The send button always ends up disabled here, whichever branch ran above; it is enabled
        // again only by the countdown reaching zero or by a send failure.
        mSendVerifyButton.setEnabled(false);
    }

    private void showTopCard(String text) {
        mTopCardLayout.setVisibility(View.VISIBLE);
        mToastTip.setText(text);
        // Slides the error card down from height_25 above its resting place to 0.
        ObjectAnimator.ofFloat(mTopCardLayout, "translationY", -getResources().getDimensionPixelSize(R.dimen.height_25), 0).start();
    }

    private void hideTopCard() {
        // Only animates when the card is showing, so the many calls from text changes and sends
        // cost nothing while it is hidden.
        if (mTopCardLayout.getVisibility() == View.VISIBLE) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(mTopCardLayout, "translationY", 0, -getResources().getDimensionPixelSize(R.dimen.height_25));
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The view is set to GONE only when the slide-up finishes, so the card stays
                    // visible while it moves.
                    mTopCardLayout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animator.start();
        }
    }

    private void setListener() {
        getUIModule().setViewInertOnClickListener(R.id.protocol_view, new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // 跳转至用户协议
                PublicWebViewActivity.launch(getActivity(), WebUrlConfig.USER_PROTOCOL_URL, "用户协议");
            }
        });
        mVerifyEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-empty text, even a single space, enables registering; the real format
                // check waits until the button is clicked.
                if (TextUtils.isEmpty(s)) {
                    isVerifyEnable = false;
                } else {
                    isVerifyEnable = true;
                }
                setRegisterButtonEnabled();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit clears a shown error card, including an edit made by SMS autofill.
                hideTopCard();
            }
        });
        mSendVerifyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // 发送验证码
                sendVerifyCode();
            }
        });
        mRegisterButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                if (isVerifyEnable) {
                    String code = mVerifyEditText.getText().toString().trim();
                    // The trimmed code must pass isNumber and length with bounds 4 and 4;
                    // otherwise the error card shows and no request goes out.
                    if (!ValidationUtils.isNumber(code) || !ValidationUtils.length(code, 4, 4)) {
                        showTopCard("请填写正确的验证码");
                        return;
                    }
                    register(code);
                }
            }
        });
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("注册");
        mTitleBar.setRightViewIsGone();
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                goBack();
            }
        });
    }

    /**
     * Puts 60 into the shared counter and starts the ticking timer before disabling the button, so
     * the first tick, about 100 ms later, shows "60 S".
     */
    private void sendVerifyCodeButtonUI() {
        sDownTime = 60;// 倒计时60s
        sendVerifyCodeButtonCountDown(false, false);
        setVerifyButtonEnable(false, sDownTime + " S");
    }

    private void sendVerifyCode() {
        hideTopCard();
        if (mController != null) {
            mController.cancelController();
        }
        // Asks for a code for mPhoneNumber with country code "86" and type 1; the callbacks below
        // drive the countdown and the SMS listener.
        mController = BusinessControllers.getInstance().getVerifyCode(getLoginAccount(), "86", mPhoneNumber, 1, new Listener<GetVerifyCodeBean>() {
            @Override
            public void onStart(Controller controller) {
                // The countdown restarts when the request starts, not when it succeeds, so a
                // failed send must stop it on its own.
                sendVerifyCodeButtonUI();
            }

            @Override
            public void onError(Controller controller, ClientException e) {
                // Error code 4106 leaves the countdown running, as do errors that are not
                // HttpException; any other server error schedules one stop tick that re-enables
                // the button.
                if (e instanceof HttpException && 4106 != e.getCode()) {
                    // 除 4106 外的服务器错误立即恢复发送按钮
                    sendVerifyCodeButtonCountDown(true, true);
                }
                if (e instanceof HttpException) {
                    VerificationCodeActivity.this.showToast(e.getDetail());
                } else {
                    VerificationCodeActivity.this.showToast("发送验证码失败");
                }
            }

            @Override
            public void onNext(Controller controller, GetVerifyCodeBean result, Object... otherResults) {
                if (result != null) {
                    if (!TextUtils.isEmpty(result.sendPhone)) {
                        // sendPhone is a comma-separated list; for example "a,b" makes the
                        // listener watch both a and b, in addition to the numbers it already
                        // watches.
                        String[] sendPhones = result.sendPhone.split(",");
                        List<String> phones = Arrays.asList(sendPhones);
                        mSMSUtils.startListen(phones, mOnSmsChangeListener);
                    }
                    showToast("发送验证码成功");
                } else {
                    // A null result counts as a failure: it re-enables sending and shows the
                    // failure toast.
                    sendVerifyCodeButtonCountDown(true, true);
                    showToast("发送验证码失败");
                }
            }
        });
    }

    /**
     * Returns the first run of 4 to 6 digits in the text, or null if there is none. The match is
     * greedy, so "code 12345678" gives "123456" and "pin 123" gives null.
     */
    private static String getNumber(String length) {
        try {
            String regEx = "\\d{4,6}";
            Pattern p = Pattern.compile(regEx);
            Matcher m = p.matcher(length);
            if (m.find()) {
                return m.group();
            }
        } catch (Exception e) {
        }
        return null;
    }

    private void setVerifyButtonEnable(boolean enable, String text) {
        mSendVerifyButton.setEnabled(enable);
        mSendVerifyButton.setText(text);
        if (enable) {
            // Enabling also resets the shared counter to zero, so initView in a later instance
            // will not resume a countdown.
            sDownTime = 0;
            mSendVerifyButton.setTextColor(getResources().getColor(R.color.vi));
            mSendVerifyButton.setBackgroundResource(R.drawable.corners_send_verify_code_btn_bg);
        } else {
            mSendVerifyButton.setTextColor(getResources().getColor(R.color.cccccc));
            mSendVerifyButton.setBackgroundResource(R.drawable.corners_send_verify_code_btn_bg_gray);
        }
    }

    /**
     * Replaces any running timer with a new one. With isStopTimer set, its first tick sets the
     * button to isVerifyButtonEnable and cancels the timer; otherwise each tick shows the count
     * and then decrements it.
     */
    private void sendVerifyCodeButtonCountDown(final boolean isStopTimer, final boolean isVerifyButtonEnable) {
        if (sTimer != null) {
            sTimer.cancel();
        }
        sTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // The timer fires on its own thread, so view updates are posted to the UI thread.
                VerificationCodeActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (sTimer != null) {
                            if (isStopTimer) {
                                setVerifyButtonEnable(isVerifyButtonEnable, "发送验证码");
                                sTimer.cancel();
                            } else {
                                mSendVerifyButton.setText(sDownTime + " S");
                                // Starting at 60, the first tick shows "60 S" and leaves 59; the
                                // sixtieth tick shows "1 S", reaches 0 and enables the button,
                                // about 59.1 s after scheduling.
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
        // First tick after 100 ms, then one tick every 1000 ms until a tick cancels the timer.
        sTimer.schedule(timerTask, 100, 1000);
    }

    private SMSUtils mSMSUtils;
    private SMSUtils.OnSmsChangeListener mOnSmsChangeListener = new SMSUtils.OnSmsChangeListener() {

        @Override
        public void onSmsBody(String body) {
            // Autofills only when the field is empty, and only when "有宠" appears at an index above
            // 0, so a body that starts with it is skipped. A typed code is never overwritten.
            if (TextUtils.isEmpty(mVerifyEditText.getText().toString()) && !TextUtils.isEmpty(body) && body.indexOf("有宠") > 0) {
                String code = getNumber(body);
                if (!TextUtils.isEmpty(code)) {
                    // Setting the text fires the text watcher, which enables the register button;
                    // the user still has to press it.
                    mVerifyEditText.setText(code);
                }
            }
        }
    };

    private void register(String verifyCode) {
        // Records event 11054 on every attempt that passes the code check, whether or not it
        // succeeds.
        StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(11054));
        if (mController != null) {
            mController.cancelController();
            mController = null;
        }
        // Registers mPhoneNumber with mPassword and the entered code under country code "86"; the
        // listener shows a progress dialog while it runs.
        mController = UserController.getInstance().register(Account.newAccount(0L), 1, mPhoneNumber, mPassword, null, 0L, "",
                verifyCode, "86", "", "", 2, -1, new Listener<LoginBean>() {
                    @Override
                    public void onStart(Controller controller) {
                        getDialogModule().showProgressDialog("正在操作中,请稍候...", false);
                    }

                    @Override
                    public void onError(Controller controller, ClientException error) {
                        // The progress dialog is dismissed on both error and success, so it never
                        // stays up once the request ends.
                        getDialogModule().dismissDialog();
                        ToastUtils.show(getContext(), error.getDetail());
                    }

                    @Override
                    public void onNext(Controller controller, LoginBean result, Object... otherResults) {
                        getDialogModule().dismissDialog();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Depending on the application flags, success goes either to the
                                // account-info form, closing only this screen, or to the main
                                // screen.
                                if (BaseApplication.REGISTER_OPEN_SUBMIT_ACCOUNT_INFO) {
                                    SubmitAccountInfoActivity.launch(getActivity());
                                    finish();
                                } else {
                                    MainActivity.launchFromRegister(getActivity());
                                    // Closing every activity but MainActivity clears the whole
                                    // login flow, this screen included.
                                    ActivitiesHelper.getInstance().closeExcept(MainActivity.class);
                                    // The add-pet screen opens on top of the main screen only when
                                    // its flag is set.
                                    if (BaseApplication.REGISTER_OPEN_ADD_PET) {
                                        AddPetActivity.launchToRegister(getActivity());
                                    }
                                }
                            }
                        }, 500L);
                    }
                });
    }

    /**
     * Both the enabled state and the background follow isVerifyEnable, so any change to that field
     * must be followed by a call here.
     */
    private void setRegisterButtonEnabled() {
        if (isVerifyEnable) {
            mRegisterButton.setEnabled(true);
            mRegisterButton.setBackgroundResource(R.drawable.corners_vi_button_selector);
        } else {
            mRegisterButton.setEnabled(false);
            mRegisterButton.setBackgroundResource(R.drawable.corners_vi_background_pressed);
        }
    }

    private void showToast(CharSequence message) {
        // The previous toast is hidden first so repeated messages replace one another rather than
        // queueing.
        if (mCToast != null) {
            mCToast.hide();
        }
        // Uses the application context and passes 2 * 1000 as the duration argument.
        mCToast = CToast.makeText(getApplicationContext(), message, 2 * 1000);
        mCToast.show();
    }
}

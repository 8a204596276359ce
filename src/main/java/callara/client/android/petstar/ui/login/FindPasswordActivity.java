package callara.client.android.petstar.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import callara.client.android.library.bean.GetVerifyCodeBean;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.ValidationUtils;

/**
 * Resets a forgotten password: the phone number gets an SMS code (verify type 2), which is sent
 * with the new password; on success the screen closes back to the login screen.
 */
public class FindPasswordActivity extends PetstarActivity {

    private EditText mMobileEditText;
    private EditText mPasswordEditText;
    private EditText mVerifyEditText;
    private Button mSendVerifyButton;
    private CountDownTimer mCountDownTimer;
    private Controller mController;

    public static void launch(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, FindPasswordActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bind-mobile form has the same fields: phone, SMS code and password.
        setContentView(R.layout.activity_bind_mobile);

        TitleBar titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.setLeftViewIsBack();
        titleBar.setTitleView("找回密码");
        titleBar.setRightViewIsGone();
        titleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });

        mMobileEditText = (EditText) findViewById(R.id.username_edit);
        mPasswordEditText = (EditText) findViewById(R.id.password_edit);
        mVerifyEditText = (EditText) findViewById(R.id.verify_edit);
        mSendVerifyButton = (Button) findViewById(R.id.verify_button);
        Button resetButton = (Button) findViewById(R.id.register_button);
        resetButton.setText("重置密码");

        ((CheckBox) findViewById(R.id.change_pwd_show_mode)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT
                        | (isChecked ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD));
                mPasswordEditText.setSelection(mPasswordEditText.getText().length());
            }
        });
        mSendVerifyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                sendVerifyCode();
            }
        });
        resetButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                resetPassword();
            }
        });
    }

    private String getMobile() {
        return mMobileEditText.getText().toString().trim().replaceAll(" ", "");
    }

    private boolean checkMobile(String mobile) {
        if (mobile.length() != 11 || !ValidationUtils.isChinaMobileNumberValidation(mobile)) {
            ToastUtils.show(getContext(), "请输入正确的手机号码");
            return false;
        }
        return true;
    }

    private void sendVerifyCode() {
        String mobile = getMobile();
        if (!checkMobile(mobile)) {
            return;
        }
        BusinessControllers.getInstance().getVerifyCode(getLoginAccount(), "86", mobile, 2, new Listener<GetVerifyCodeBean>() {
            @Override
            public void onStart(Controller controller) {
                startCountDown();
            }

            @Override
            public void onNext(Controller controller, GetVerifyCodeBean result, Object... otherResults) {
                if (result != null) {
                    ToastUtils.show(getContext(), "发送验证码成功");
                } else {
                    stopCountDown();
                    ToastUtils.show(getContext(), "发送验证码失败");
                }
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                stopCountDown();
                ToastUtils.show(getContext(), error.getDetail());
            }
        });
    }

    private void startCountDown() {
        mSendVerifyButton.setEnabled(false);
        mSendVerifyButton.setBackgroundResource(R.drawable.corners_send_verify_code_btn_bg_gray);
        mCountDownTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                mSendVerifyButton.setText((millisUntilFinished / 1000) + " S");
            }

            @Override
            public void onFinish() {
                stopCountDown();
            }
        }.start();
    }

    private void stopCountDown() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
        mSendVerifyButton.setEnabled(true);
        mSendVerifyButton.setText("发送验证码");
        mSendVerifyButton.setBackgroundResource(R.drawable.corners_send_verify_code_btn_bg);
    }

    private void resetPassword() {
        String mobile = getMobile();
        String verifyCode = mVerifyEditText.getText().toString().trim();
        String password = mPasswordEditText.getText().toString().trim();
        if (!checkMobile(mobile)) {
            return;
        }
        if (!ValidationUtils.isNumber(verifyCode) || !ValidationUtils.length(verifyCode, 4, 4)) {
            ToastUtils.show(getContext(), "请填写正确的验证码");
        } else if (!ValidationUtils.isPassword(password) || password.contains(" ")) {
            ToastUtils.show(getContext(), "密码必须为6-16位且不含空格");
        } else {
            if (mController != null) {
                mController.cancelController();
            }
            mController = UserController.getInstance().findPassword(getLoginAccount(), mobile, password, verifyCode, "86", new Listener<Boolean>() {
                @Override
                public void onStart(Controller controller) {
                    getDialogModule().showProgressDialog("正在提交,请稍候...", false);
                }

                @Override
                public void onNext(Controller controller, Boolean result, Object... otherResults) {
                    mController = null;
                    getDialogModule().dismissDialog();
                    if (Boolean.TRUE.equals(result)) {
                        ToastUtils.show(getContext(), "密码已重置,请重新登录");
                        finish();
                    } else {
                        ToastUtils.show(getContext(), "修改密码失败");
                    }
                }

                @Override
                public void onError(Controller controller, ClientException error) {
                    mController = null;
                    getDialogModule().dismissDialog();
                    ToastUtils.show(getContext(), error.getDetail());
                }
            });
        }
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        if (mController != null) {
            mController.cancelController();
        }
    }
}

/*
 * Lets the signed-in user change their password from a title bar with a back action and a save
 * action. On save, the three inputs are read and checked in turn. If they pass, the old and new
 * passwords are sent through UserController together with the login account. A progress dialog
 * stays up while the request runs, and dismissing it cancels the request. The result is shown as a
 * toast, and the screen closes on success.
 */
package callara.client.android.petstar.ui.login;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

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

public class EditPasswordActivity extends PetstarActivity {
    private TitleBar mTitleBar;

    /**
     * Does nothing when given a null activity, and the intent carries no extras.
     */
    public static void launch(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, EditPasswordActivity.class));
        }
    }

    private EditText mOldPasswordEditText;
    private EditText mNewPasswordEditText;
    private EditText mAgainNewPasswordEditText;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById calls below, or they would find no views.
        setContentView(R.layout.activity_edit_password);

        initTitleBar();

        mOldPasswordEditText = (EditText) findViewById(R.id.old_password_edit);
        mNewPasswordEditText = (EditText) findViewById(R.id.new_password_password_edit);
        mAgainNewPasswordEditText = (EditText) findViewById(R.id.again_new_password_password_edit);

    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("修改密码");
        mTitleBar.setRightView("保存");
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
        // The save action on the right runs the whole validation and submit path.
        mTitleBar.setRightViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                submit();
            }
        });
    }

    private void submit() {
        // Each input is trimmed, so surrounding spaces are not part of a password, and an old
        // password of only spaces counts as empty.
        String oldPassword = mOldPasswordEditText.getText().toString().trim();
        String newPassword = mNewPasswordEditText.getText().toString().trim();
        String againNewPassword = mAgainNewPasswordEditText.getText().toString().trim();

        // The checks run in order, and only the first failure shows a toast; no request is sent
        // unless all three pass.
        if (oldPassword.isEmpty()) {
            ToastUtils.show(getContext(), "请输入现在使用的密码");
        } else if (!ValidationUtils.isPassword(newPassword)) {
            ToastUtils.show(getContext(), "密码必须为6-16位");
        } else if (!againNewPassword.equals(newPassword)) {
            ToastUtils.show(getContext(), "两次输入的密码不一致");
        } else {
            // Any earlier request still in flight is cancelled, so the field tracks only the
            // newest one.
            if (mFindPasswordObservableController != null) {
                mFindPasswordObservableController.cancelController();
            }
            mFindPasswordObservableController = UserController.getInstance().updatePassword(getLoginAccount(), oldPassword, newPassword, new Listener<Boolean>() {
                @Override
                public void onStart(Controller controller) {
                    // The dismiss listener ties the dialog to the request: closing the dialog
                    // cancels the request held in the field.
                    getDialogModule().showProgressDialog("正在操作中,请稍候...", new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (mFindPasswordObservableController != null) {
                                mFindPasswordObservableController.cancelController();
                            }
                        }
                    });

                }

                @Override
                public void onNext(Controller controller, Boolean success, Object... args) {
                    getDialogModule().dismissDialog();
                    // A false result keeps the screen open with the inputs intact so the user can
                    // try again.
                    if (success) {
                        ToastUtils.show(getContext(), "新密码设置成功");
                        finish();
                    } else {
                        ToastUtils.show(getContext(), "新密码设置失败");
                    }
                }

                @Override
                public void onError(Controller controller, ClientException e) {
                    // The dialog is closed first, then the exception's detail text is shown to the
                    // user.
                    getDialogModule().dismissDialog();
                    ToastUtils.show(getContext(), e.getDetail());
                }
            });
        }
    }

    /**
     * Shared between submit and the dialog's dismiss listener, so either can cancel the current
     * request.
     */
    private Controller mFindPasswordObservableController;
}

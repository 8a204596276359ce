/*
 * Full-screen popup where the user enters an invite code and redeems it for the logged-in account.
 * The done button trims the input and passes it to useCode. useCode either shows an empty-input
 * error or calls the shop controller, reacting to its start, success and error callbacks with a
 * progress dialog, statistics, an error tip or a toast. A text watcher hides the error tip while
 * the user edits and shows the clear button only when there is text. The host activity is held
 * weakly, so callbacks that arrive after it is gone skip dialog and toast work.
 */
package callara.client.android.petstar.ui.publicview;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import callara.client.android.library.account.Account;
import callara.client.android.library.account.AccountManager;
import callara.client.android.library.controller.ShopController;
import callara.client.android.library.controller.StatisticsController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.statistics.CommonStatistics;
import callara.client.android.petstar.R;
import callara.client.android.uilibrary.dialog.DialogUtils;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;

import java.lang.ref.WeakReference;

public class InviteCodeWindow {
    private WeakReference<Activity> mClientActivityReference;
    private PopupWindow mPopupWindow;
    private View mContentView;
    private EditText mCodeEditView;
    private TextView mGodCountView;
    private TextView mErrorTipView;
    private ImageView mInputCancleCodeView;

    public InviteCodeWindow(Activity activity) {
        super();

        mClientActivityReference = new WeakReference<>(activity);
        mContentView = LayoutInflater.from(activity).inflate(R.layout.invite_code_view, null);

        mPopupWindow = new PopupWindow(mContentView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setOutsideTouchable(false);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopupWindow.setAnimationStyle(R.style.Popup_Windowanimation);

        mCodeEditView = (EditText) mContentView.findViewById(R.id.code_edit);
        mGodCountView = (TextView) mContentView.findViewById(R.id.god_count);
        mErrorTipView = (TextView) mContentView.findViewById(R.id.code_error_tip);
        mInputCancleCodeView = (ImageView) mContentView.findViewById(R.id.input_cancle_code);

        mInputCancleCodeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // Clearing the text also triggers the watcher, which hides this clear button
                // again.
                mCodeEditView.setText("");
                mErrorTipView.setVisibility(View.INVISIBLE);
            }
        });

        mContentView.findViewById(R.id.close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // Reports a statistics event before closing; the redeem path reports a different
                // event, and only on success.
                StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(11026));
                dismiss();
            }
        });

        mContentView.findViewById(R.id.done_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // Trimming means input made only of spaces is treated as empty and never sent.
                String code = mCodeEditView.getText().toString().trim();
                useCode(code);
            }
        });

        mCodeEditView.addTextChangedListener(new CodeEditTextWatcher());
    }

    private void useCode(String inviteCode) {
        if (TextUtils.isEmpty(inviteCode)) {
            mErrorTipView.setText("邀请码不能为空");
            mErrorTipView.setVisibility(View.VISIBLE);
        } else {
            Account account = AccountManager.getInstance().getLoginAccount();
            ShopController.getInstance().useInviteCode(account, inviteCode, new Listener<Boolean>() {
                @Override
                public void onStart(Controller controller) {
                    if(mClientActivityReference.get() != null) {
                        mDialogUtils.showProgressDialog(mClientActivityReference.get(), "请稍候...", true);
                    }
                }

                @Override
                public void onNext(Controller controller, Boolean result, Object... otherResults) {
                    // Any onNext counts as success: the Boolean result is not examined, and the
                    // window closes.
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(11027));
                    if(mClientActivityReference.get() != null) {
                        mDialogUtils.dismissDialog(mClientActivityReference.get());
                    }
                    dismiss();
                }

                @Override
                public void onError(Controller controller, ClientException error) {
                    // A positive error code shows an invalid-code tip in the window, while zero or
                    // negative codes hide the tip and toast the error detail instead. The progress
                    // dialog is dismissed in both cases, and the window stays open for another
                    // try.
                    if (error.getCode() > 0) {
                        mErrorTipView.setText("邀请码错误,请重新输入");
                        mErrorTipView.setVisibility(View.VISIBLE);
                    } else {
                        mErrorTipView.setVisibility(View.INVISIBLE);
                        if(mClientActivityReference.get() != null) {
                            ToastUtils.show(mClientActivityReference.get(), error.getDetail());
                        }
                    }
                    if(mClientActivityReference.get() != null) {
                        mDialogUtils.dismissDialog(mClientActivityReference.get());
                    }
                }
            });
        }
    }

    public void show(View parent, String inviteCodeGod) {
        // The caller's text is shown as given, with no formatting.
        mGodCountView.setText(inviteCodeGod);
        try {
            // Anchored below parent; any exception raised while showing is swallowed.
            mPopupWindow.showAsDropDown(parent);
        } catch(Exception e) {}
    }

    public void dismiss() {
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            try {
                mPopupWindow.dismiss();
            }catch(Exception e) {}
        }
    }

    private class CodeEditTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Any edit, including clearing through the cancel icon, hides an earlier error so the
            // tip never describes input that has since changed.
            mErrorTipView.setVisibility(View.INVISIBLE);
            if(TextUtils.isEmpty(editable)) {
                mInputCancleCodeView.setVisibility(View.GONE);
            } else {
                mInputCancleCodeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Field initializers run before the constructor body, so this helper exists before any click
     * can reach useCode.
     */
    private DialogUtils mDialogUtils = new DialogUtils();
}

/*
 * Settings screen for the logged-in account's relationship with one other user: follow, special
 * attention, blacklist, personal note, reporting and a QR code entry. launch passes a user id and
 * a UserInfoBean, and onCreate reads them back from the intent, or from saved state after
 * recreation. Each relationship change goes through UserController with a Listener that updates
 * the bean's flags and the switches on success, or puts them back on error. Follow, special
 * attention and blacklist requests share the one mController slot, so starting one cancels any
 * request still in flight. Both back paths return the edited bean to the caller with
 * RESULT_DEFAULT.
 */
package callara.client.android.petstar.ui.person.other;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.StatisticsController;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.exception.HttpException;
import callara.client.android.library.http.bean.UserInfoBean;
import callara.client.android.library.statistics.CommonStatistics;
import callara.client.android.petstar.InterceptUtils;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.person.UserSpaceActivity;
import callara.client.android.petstar.ui.qrcode.QRcodeActivity;
import callara.client.android.uilibrary.switchbutton.SwitchButton;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;

public class UserInfoSettingActivity extends PetstarActivity {
    /**
     * Used both as the result code this screen returns and as the only result code
     * onActivityResult acts on when the note editor returns.
     */
    public static final int RESULT_DEFAULT = 1;
    public static final int REQUEST_EDIT_NOTE = 0;

    private TitleBar mTitleBar;

    /**
     * Holds all the flags this screen edits: the blacklist flag sits on the bean itself, while
     * attention, special and note sit on its user field.
     */
    private UserInfoBean mUserInfoBean;
    /**
     * Target id for reports; relationship requests use mUserInfoBean.user instead.
     */
    private long mUserId;

    private View mUserNoteSettingView;
    private View mCancleAttentionView;
    private View mReportView;
    private TextView mUserNoteText;
    private SwitchButton mSetBlackCheckBox;
    private SwitchButton mSpecialAttentionCheckBox;
    /**
     * Single slot shared by the follow, special-attention and blacklist requests: each new request
     * cancels the previous one, and onDestroy cancels whatever is left.
     */
    private Controller mController;
    /**
     * Kept apart from mController so that sending a report does not cancel a pending relationship
     * change, and the reverse.
     */
    private Controller mReportController;

    /**
     * Does nothing when activity is null; the result comes back to the caller's onActivityResult
     * under UserSpaceActivity.REQUEST_SET_USER_INFO.
     */
    public static void launch(Activity activity, long userId, UserInfoBean userInfoBean) {
        if (activity != null) {
            Intent intent = new Intent(activity, UserInfoSettingActivity.class)
                    .putExtra("userId", userId).putExtra("user", userInfoBean);
            activity.startActivityForResult(intent, UserSpaceActivity.REQUEST_SET_USER_INFO);
        }
    }

    /**
     * Reads the switch state rather than the isChecked argument; turning it on only opens the
     * addBlack confirmation, but turning it off sends cancelBlack at once, with no dialog.
     */
    private CompoundButton.OnCheckedChangeListener mblackOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (mSetBlackCheckBox.isChecked()) {
                addBlack();
            } else {
                // Closes any dialog shown through the dialog module before the removal request
                // starts.
                getDialogModule().dismissDialog();
                removeBlack();
            }
        }
    };

    /**
     * Turning on either reverts at once when InterceptUtils.interceptAvatar() returns true, or
     * asks for confirmation first; turning off sends specialDel at once.
     */
    private CompoundButton.OnCheckedChangeListener mSpecialAttentionOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (mSpecialAttentionCheckBox.isChecked()) {
                if (InterceptUtils.interceptAvatar()) {
                    // Programmatic updates here and elsewhere pass false as the second argument,
                    // the same form setUI uses when it sets the starting states.
                    mSpecialAttentionCheckBox.setChecked(false, false);
                    mUserInfoBean.user.setSpecial(false);
                } else {
                    showSpecialAttentionDialog();
                }
            } else {
                getDialogModule().dismissDialog();
                if (mController != null) {
                    mController.cancelController();
                    mController = null;
                }
                // Cancels any earlier relationship request first, so only this request's callbacks
                // update the switch and bean.
                mController = UserController.getInstance().specialDel(getLoginAccount(), mUserInfoBean.user, new Listener<Boolean>() {

                    @Override
                    public void onNext(Controller controller, Boolean object, Object... formerResponse) {
                        ToastUtils.show(getContext(), "取消特别关注成功");
                        mUserInfoBean.user.setSpecial(false);
                    }

                    @Override
                    public void onError(Controller controller, ClientException clientException) {
                        ToastUtils.show(getContext(), "取消特别关注失败");
                        // On failure the switch and flag go back to on, to match the server state
                        // before the attempt.
                        mSpecialAttentionCheckBox.setChecked(true, false);
                        mUserInfoBean.user.setSpecial(true);
                    }
                });
            }
        }
    };

    /**
     * Shows a confirm/cancel dialog; only the positive button sends the report, and the negative
     * callback is null, so cancel just closes it.
     */
    private android.view.View.OnClickListener mReportViewClickListener = new android.view.View.OnClickListener() {

        @Override
        public void onClick(View v) {
            getDialogModule().showTwoButtonDialog(null, getString(R.string.report_user), getString(R.string.sure),
                    getString(R.string.cancel), new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            reportRequest();
                        }
                    }, null);
        }
    };

    /**
     * The attention row is one toggle: the current isAttention() value picks unfollow (delFriend)
     * or follow (addFriend).
     */
    private android.view.View.OnClickListener mAttentionViewClickListener = new android.view.View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mUserInfoBean.isAttention()) {
                if (mController != null) {
                    mController.cancelController();
                    mController = null;
                }
                // On unfollow success, special attention is cleared too, so the screen never shows
                // special attention for a user who is not followed.
                mController = UserController.getInstance().delFriend(getLoginAccount(), mUserInfoBean.user, new Listener<Boolean>() {

                    @Override
                    public void onNext(Controller controller, Boolean object, Object... formerResponse) {
                        mUserInfoBean.user.setAttention(false);
                        refreshAttention();
                        mSpecialAttentionCheckBox.setChecked(false, false);
                        mUserInfoBean.user.setSpecial(false);
                    }

                    @Override
                    public void onError(Controller controller, ClientException clientException) {
                        // On failure the attention flag is set back to true and the label is
                        // refreshed to match it.
                        mUserInfoBean.user.setAttention(true);
                        ToastUtils.show(getContext(), "取消关注失败");
                        refreshAttention();
                    }
                });
            } else {

                // When interceptAvatar() returns true, the click does nothing and no request is
                // sent.
                if (!InterceptUtils.interceptAvatar()) {
                    if (mController != null) {
                        mController.cancelController();
                        mController = null;
                    }
                    // On follow success the blacklist flag and switch are cleared, the mirror of
                    // addBlack clearing attention.
                    mController = UserController.getInstance().addFriend(getLoginAccount(), mUserInfoBean.user, new Listener<Boolean>() {

                        @Override
                        public void onNext(Controller controller, Boolean object, Object... formerResponse) {
                            mUserInfoBean.user.setAttention(true);
                            refreshAttention();
                            mSetBlackCheckBox.setChecked(false, false);
                            mUserInfoBean.setBlack(false);
                        }

                        @Override
                        public void onError(Controller controller, ClientException clientException) {
                            mUserInfoBean.user.setAttention(false);
                            // Follow failures show the exception's own detail text, unlike the
                            // fixed text used for unfollow failures.
                            ToastUtils.show(getContext(), clientException.getDetail());
                            refreshAttention();
                        }
                    });
                }
            }
        }
    };

    private OnClickListener mNoteListener = new OnClickListener() {

        @Override
        public void onClickNotFast(View v) {
            // The note editor sends back its result to onActivityResult, which writes the new note
            // into the bean and the label.
            UserNoteSettingActivity.launch(UserInfoSettingActivity.this, mUserInfoBean.user.uid, mUserInfoBean.user);
            StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(13095));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation, both values come from the bundle that onSaveInstanceState wrote, and
        // the intent check below is skipped.
        if (savedInstanceState != null) {
            mUserInfoBean = (UserInfoBean) savedInstanceState.getSerializable("data");
            mUserId = savedInstanceState.getLong("userId");
        } else {
            mUserInfoBean = (UserInfoBean) getIntent().getSerializableExtra("user");
            mUserId = getIntent().getLongExtra("userId", -1L);
            // getLongExtra falls back to -1 when the id is missing, so a missing id, bean or user
            // ends the screen before any layout or view code runs.
            if (mUserId <= 0 || mUserInfoBean == null || mUserInfoBean.user == null) {
                finish();
                return;
            }
        }
        setContentView(R.layout.activity_user_info_setting);
        initViews();
        setUI();
    }

    private void initViews() {
        initTitleBar();
        mUserNoteSettingView = findViewById(R.id.set_user_note);
        mCancleAttentionView = findViewById(R.id.attention);
        mReportView = findViewById(R.id.report);
        mUserNoteText = (TextView) findViewById(R.id.user_note);
        mSetBlackCheckBox = (SwitchButton) findViewById(R.id.set_black_contact_checkbox);
        mSpecialAttentionCheckBox = (SwitchButton) findViewById(R.id.special_checkbox);
        mUserNoteSettingView.setOnClickListener(mNoteListener);
        mReportView.setOnClickListener(mReportViewClickListener);
        mCancleAttentionView.setOnClickListener(mAttentionViewClickListener);
        // Listeners are attached before setUI sets the starting switch states, and setUI does that
        // with the same false-argument form the handlers use.
        mSpecialAttentionCheckBox.setOnCheckedChangeListener(mSpecialAttentionOnCheckedChangeListener);
        mSetBlackCheckBox.setOnCheckedChangeListener(mblackOnCheckedChangeListener);
    }

    private void reportRequest() {

        if (mReportController != null) {
            mReportController.cancelController();
            mReportController = null;
        }

        // Sends the report with an empty string as the third argument; a true result means
        // success, and false or an error shows failure.
        mReportController = BusinessControllers.getInstance().reportUser(getLoginAccount(), mUserId, "", new Listener<Boolean>() {

            @Override
            public void onError(Controller controller, ClientException exception) {
                // HttpException failures show the server's detail text, and any other exception
                // shows a fixed failure message.
                if (exception instanceof HttpException) {
                    ToastUtils.show(getContext(), exception.getDetail());
                } else {
                    ToastUtils.show(getContext(), "举报失败");
                }
            }

            @Override
            public void onNext(Controller controller, Boolean object, Object... formerResponse) {
                if (object) {
                    ToastUtils.show(getContext(), "举报成功");
                } else {
                    ToastUtils.show(getContext(), "举报失败");
                }

            }
        });
    }

    /**
     * Fills the screen from the bean: attention label, both switches and the note. The note label
     * is set only when the note is non-empty, so the layout's own text stays otherwise.
     */
    private void setUI() {
        refreshAttention();
        mSetBlackCheckBox.setChecked(mUserInfoBean.isBlack(), false);
        mSpecialAttentionCheckBox.setChecked(mUserInfoBean.user.isSpecial(), false);
        if (!TextUtils.isEmpty(mUserInfoBean.user.note)) {
            mUserNoteText.setText(mUserInfoBean.user.note);
        }
        getUIModule().setViewInertOnClickListener(R.id.qrcode_layout, new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                // Passes the whole bean along with the uid so the QR screen can show the user.
                QRcodeActivity.launch(getActivity(), mUserInfoBean.user.uid, mUserInfoBean);
            }
        });
    }

    /**
     * Confirm sends specialAdd. Success turns on special and attention and clears the blacklist,
     * because special attention implies following a non-blacklisted user. Failure and cancel both
     * turn the switch back off.
     */
    private void showSpecialAttentionDialog() {
        getDialogModule().showTwoButtonDialog(null, "设置后，该好友发布的分享会通过私聊通知你哦", "确定", "取消", false, new MaterialDialog.SingleButtonCallback() {

            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                if (mController != null) {
                    mController.cancelController();
                    mController = null;
                }
                mController = UserController.getInstance().specialAdd(getLoginAccount(), mUserInfoBean.user, new Listener<Boolean>() {

                    @Override
                    public void onNext(Controller controller, Boolean object, Object... formerResponse) {
                        ToastUtils.show(getContext(), "特别关注成功");
                        mUserInfoBean.user.setSpecial(true);
                        mUserInfoBean.setBlack(false);
                        mSetBlackCheckBox.setChecked(false, false);
                        mUserInfoBean.user.setAttention(true);
                        refreshAttention();
                    }

                    @Override
                    public void onError(Controller controller, ClientException clientException) {
                        ToastUtils.show(getContext(), "特别关注失败");
                        mSpecialAttentionCheckBox.setChecked(false, false);
                        mUserInfoBean.user.setSpecial(false);
                    }
                });
            }
        }, new MaterialDialog.SingleButtonCallback() {

            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                mSpecialAttentionCheckBox.setChecked(false, false);
                mUserInfoBean.user.setSpecial(false);
            }
        });
    }

    /**
     * Asks for confirmation before blacklisting. Success clears special attention and attention,
     * as the dialog text warns. Failure or cancel turns the switch back off, leaving the user off
     * the blacklist.
     */
    private void addBlack() {
        // Shows a wait message and returns, so no dialog opens when there is no bean.
        if (mUserInfoBean == null) {
            ToastUtils.show(getContext(), "正在获取数据,请稍候");
            return;
        }
        getDialogModule().showTwoButtonDialog(null, "加入黑名单后，将自动解除你们的关注关系。", "确定", "取消", false, new MaterialDialog.SingleButtonCallback() {

            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                if (mController != null) {
                    mController.cancelController();
                    mController = null;
                }
                mController = UserController.getInstance().setBlack(getLoginAccount(), mUserInfoBean.user, new Listener<Boolean>() {

                    @Override
                    public void onNext(Controller controller, Boolean object, Object... formerResponse) {
                        ToastUtils.show(getContext(), "已加入黑名单");
                        mUserInfoBean.setBlack(true);
                        mSpecialAttentionCheckBox.setChecked(false, false);
                        mUserInfoBean.user.setSpecial(false);
                        mUserInfoBean.user.setAttention(false);
                        refreshAttention();
                    }

                    @Override
                    public void onError(Controller controller, ClientException clientException) {
                        mUserInfoBean.setBlack(false);
                        mSetBlackCheckBox.setChecked(false, false);
                    }
                });
            }
        }, new MaterialDialog.SingleButtonCallback() {

            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                mSetBlackCheckBox.setChecked(false, false);
                mUserInfoBean.setBlack(false);
            }
        });
    }

    /**
     * Runs with no confirmation. On failure the flag and switch go back to blacklisted, since the
     * server still holds the entry.
     */
    private void removeBlack() {
        if (mController != null) {
            mController.cancelController();
            mController = null;
        }
        mController = UserController.getInstance().cancelBlack(getLoginAccount(), mUserInfoBean.user, new Listener<Boolean>() {

            @Override
            public void onNext(Controller controller, Boolean object, Object... formerResponse) {
                ToastUtils.show(getContext(), "已移除");
                mUserInfoBean.setBlack(false);
            }

            @Override
            public void onError(Controller controller, ClientException clientException) {
                mUserInfoBean.setBlack(true);
                mSetBlackCheckBox.setChecked(true, false);
            }
        });
    }

    /**
     * Looks up the label each time and sets the unfollow text when the bean reports attention, and
     * the follow text otherwise.
     */
    private void refreshAttention() {
        ((TextView) findViewById(R.id.attention_text)).setText(mUserInfoBean.isAttention() ? "取消关注" : "关注");
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("资料设置");
        // The title-bar back arrow stores the result before finishing, just as onBackPressed does
        // for the system back key.
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                setResultData();
                finish();
            }
        });
    }

    /**
     * Reuses the launching intent and replaces its "user" extra with the current bean, so the
     * caller gets every flag and note change made here.
     */
    private void setResultData() {
        Intent intent = getIntent().putExtra("user", mUserInfoBean);
        setResult(RESULT_DEFAULT, intent);
    }

    @Override
    public void onBackPressed() {
        setResultData();
        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The bean is saved only when it exists; the id is saved in every case and read back by
        // onCreate.
        if (mUserInfoBean != null) {
            outState.putSerializable("data", mUserInfoBean);
        }
        outState.putLong("userId", mUserId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any request that returns RESULT_DEFAULT is treated as a note edit, whatever its request
        // code. The note goes into the bean, so setResultData passes it back to this screen's own
        // caller as well.
        if (resultCode == RESULT_DEFAULT) {
            String note = data.getStringExtra("note");
            mUserInfoBean.user.note = note;
            mUserNoteText.setText(note);
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels the pending relationship request before teardown. mReportController is not
        // cancelled here.
        if (mController != null) {
            mController.cancelController();
            mController = null;
        }
        super.onDestroy();
    }

}

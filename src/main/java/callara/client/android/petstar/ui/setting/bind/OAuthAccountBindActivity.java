/*
 * Shows which sign-in methods are linked to the logged-in account and lets the user link or unlink
 * them: a mobile number plus three third-party platforms, coded 1 to 4 as the inline comments mark
 * (mobile, Sina Weibo, QQ, WeChat). onCreate looks up the views, then onPostCreate fetches the
 * bind list through UserController into mBindAccounts, refreshData paints each row from it, and
 * only after that does initListener attach the switch listeners. Turning a platform switch on goes
 * through ThirdShareModule (token check or fresh authorization, then profile fetch) and ends in
 * accountBind; turning it off calls cancelAccountBind with the account string kept in the switch's
 * tag. Every network callback updates both the row views and mBindAccounts, and failures put the
 * switch back. The mobile number is bound in a separate activity whose outcome arrives in
 * onActivityResult.
 */
package callara.client.android.petstar.ui.setting.bind;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.bean.BindAccount;
import callara.client.android.library.controller.StatisticsController;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.exception.HttpException;
import callara.client.android.library.statistics.CommonStatistics;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.module.ThirdShareModule;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.sharelib.OnAuthListener;
import callara.client.android.sharelib.OnCheckTokenListener;
import callara.client.android.sharelib.OnGetPlatformAccountInfoListener;
import callara.client.android.uilibrary.switchbutton.SwitchButton;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Each row is a SwitchButton plus an info layout and an account TextView; the four rows are driven
 * by parallel code paths that differ only in the type code, the ThirdShareModule calls and the
 * statistics event id.
 */
public class OAuthAccountBindActivity extends PetstarActivity {

    /**
     * Passed to BindMobileActivity and matched again in onActivityResult so the result of that
     * screen can be told apart from any other.
     */
    private static final int REQUEST_CODE_BIND_MOBILE = 0x9000;

    /**
     * Local mirror of the server's bind list, one BindAccount per linked method. It is final and
     * updated in place: filled in onPostCreate, appended by addBind after a successful bind,
     * pruned by removeBind after an unbind. isBind reads it in onResume.
     */
    private final List<BindAccount> mBindAccounts = new ArrayList<BindAccount>();

    private TitleBar mTitleBar;

    private TextView mTitleTextView;

    private SwitchButton mWeiboCheckBox;// 微博
    private SwitchButton mWeichatCheckBox;// 微信
    private SwitchButton mQQCheckBox;// QQ
    private SwitchButton mMobileCheckBox;// 手机绑定

    /**
     * Rows holding the linked account's name; shown when the method is linked and hidden when it
     * is not or a bind fails.
     */
    private View mWeiboInfoLayout;
    private View mWeichatInfoLayout;
    private View mQQInfoLayout;
    private View mMobileInfoLayout;

    /**
     * Show the bound account: the platform nickname (thridName) for third-party rows and the
     * number for the mobile row.
     */
    private TextView mWeiboAccountTextView;
    private TextView mWeichatAccountTextView;
    private TextView mQQAccountTextView;
    private TextView mMobileAccountTextView;

    /**
     * Receives the Weibo profile once a valid token is available; success hands the uid, nickname,
     * openId and expiry to bindWeiboAccount, while failure or cancel undoes the switch the user
     * just turned on.
     */
    private OnGetPlatformAccountInfoListener mOnGetWeiboPlatformAccountInfoListener = new OnGetPlatformAccountInfoListener() {
        @Override
        public void onComplete(String uid, String openId, long expireTime, String nickname, int gender, String headImage, String location) {
            bindWeiboAccount(uid, nickname, openId, expireTime);
        }

        @Override
        public void onFail() {
            // Posted with runOnUiThread because the views are touched here and the callback is not
            // guaranteed to run on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mWeiboInfoLayout.setVisibility(View.GONE);
                    mWeiboCheckBox.setChecked(false, false);
                }
            });
        }

        @Override
        public void onCancel() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mWeiboInfoLayout.setVisibility(View.GONE);
                    mWeiboCheckBox.setChecked(false, false);
                }
            });
        }
    };

    /**
     * Same role as the Weibo listener, for QQ: success goes to bindQQAccount, failure or cancel
     * turns the QQ switch back off and hides its row.
     */
    private OnGetPlatformAccountInfoListener mOnGetQQPlatformAccountInfoListener = new OnGetPlatformAccountInfoListener() {
        @Override
        public void onComplete(String uid, String openId, long expireTime, String nickname, int gender, String headImage, String location) {
            bindQQAccount(uid, nickname, openId, expireTime);
        }

        @Override
        public void onFail() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mQQCheckBox.setChecked(false, false);
                    mQQInfoLayout.setVisibility(View.GONE);
                }
            });
        }

        @Override
        public void onCancel() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mQQCheckBox.setChecked(false, false);
                    mQQInfoLayout.setVisibility(View.GONE);
                }
            });
        }
    };

    /**
     * Same role for WeChat: success goes to bindWeChatAccount, failure or cancel resets the WeChat
     * row.
     */
    private OnGetPlatformAccountInfoListener mOnGetWeChatPlatformAccountInfoListener = new OnGetPlatformAccountInfoListener() {
        @Override
        public void onComplete(String uid, String openId, long expireTime, String nickname, int gender, String headImage, String location) {
            bindWeChatAccount(uid, nickname, openId, expireTime);
        }

        @Override
        public void onFail() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mWeichatCheckBox.setChecked(false, false);
                    mWeichatInfoLayout.setVisibility(View.GONE);
                }
            });
        }

        @Override
        public void onCancel() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mWeichatCheckBox.setChecked(false, false);
                    mWeichatInfoLayout.setVisibility(View.GONE);
                }
            });
        }
    };
    /**
     * The bind-list request started in onPostCreate while it is still pending; null once it has
     * finished or been cancelled. The progress dialog's dismiss listener and finish() both test
     * it.
     */
    private Controller mLastController;

    /**
     * Opens this screen expecting a result; a null activity makes the call do nothing.
     */
    public static void launchForResult(Activity activity, int requestCode) {
        if (activity != null) {
            Intent intent = new Intent(activity, OAuthAccountBindActivity.class);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Mobile switch. Binding is not done here: turning it on opens BindMobileActivity and the
     * outcome is applied in onActivityResult. Turning it off unbinds type 1 on the server.
     */
    private CompoundButton.OnCheckedChangeListener mMobileCheckBoxListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            if (checked) {
                BindMobileActivity.launch(getActivity(), REQUEST_CODE_BIND_MOBILE);
            } else {
                // The tag holds the bound number, set by refreshData or onActivityResult, and is
                // sent as the account to unbind.
                UserController.getInstance().cancelAccountBind(getLoginAccount(), 1, (String) compoundButton.getTag(), new Listener<Boolean>() {
                    @Override
                    public void onStart(Controller controller) {
                        // The row is hidden as soon as the request starts; onError shows it again
                        // if the server refuses.
                        mMobileInfoLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onNext(Controller controller, Boolean result, Object... args) {
                        // Keeps the switch off and drops every type-1 entry from mBindAccounts so
                        // local state matches the server.
                        mMobileCheckBox.setChecked(false, false);
                        removeBind(1);

                        StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(13128));
                    }

                    @Override
                    public void onError(Controller controller, ClientException error) {
                        // Restores the switch and row, since the unbind did not happen. Only an
                        // HttpException produces a toast with its detail; other errors just revert
                        // silently.
                        mMobileCheckBox.setChecked(true, false);
                        mMobileInfoLayout.setVisibility(View.VISIBLE);
                        if (error != null && error instanceof HttpException) {
                            ToastUtils.show(BaseApplication.app, "错误:" + error.getDetail());
                        }
                    }
                });
            }
        }
    };

    /**
     * QQ switch (type 3). On: check the stored QQ token, fetch the profile if it is still valid,
     * otherwise run QQ authorization first. Off: unbind on the server.
     */
    private CompoundButton.OnCheckedChangeListener mQQCheckBoxListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            if (checked) {
                // A valid token skips the authorization step; the profile listener then calls
                // bindQQAccount.
                getThirdShareModule().checkQQTokenExpired(new OnCheckTokenListener() {
                    @Override
                    public void onComplete(String uid, String openId, long expireTime) {
                        getThirdShareModule().getQQPlatformInfo(mOnGetQQPlatformAccountInfoListener);
                    }

                    // The stored token is missing or expired, so a fresh QQ authorization is
                    // requested before the profile can be fetched.
                    @Override
                    public void onFail() {
                        getThirdShareModule().qqAuth(new OnAuthListener() {
                            @Override
                            public void onComplete(String uid, String openId, long expireTime) {
                                getThirdShareModule().getQQPlatformInfo(mOnGetQQPlatformAccountInfoListener);
                            }

                            @Override
                            public void onFail() {
                                // Authorization failed or was cancelled: the switch the user
                                // turned on is put back off on the UI thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mQQCheckBox.setChecked(false, false);
                                        mQQInfoLayout.setVisibility(View.GONE);
                                    }
                                });
                            }

                            @Override
                            public void onCancel() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mQQCheckBox.setChecked(false, false);
                                        mQQInfoLayout.setVisibility(View.GONE);
                                    }
                                });
                            }
                        });
                    }
                });
            } else {
                // The account sent for unbinding comes from the switch tag, which holds the
                // account from the bind list or the uid recorded after a bind made on this screen.
                UserController.getInstance().cancelAccountBind(getLoginAccount(), 3, (String) compoundButton.getTag(), new Listener<Boolean>() {
                    @Override
                    public void onStart(Controller controller) {
                        mQQInfoLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onNext(Controller controller, Boolean result, Object... args) {
                        // The local QQ authorization is cleared only after the server confirms, so
                        // a failed unbind leaves it usable.
                        getThirdShareModule().clearQQAuth();
                        mQQCheckBox.setChecked(false, false);
                        removeBind(3);

                        StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(13130));
                    }

                    @Override
                    public void onError(Controller controller, ClientException error) {
                        // Server refused the unbind: the switch goes back on and the row is shown
                        // again.
                        mQQCheckBox.setChecked(true, false);
                        mQQInfoLayout.setVisibility(View.VISIBLE);
                        if (error != null && error instanceof HttpException) {
                            ToastUtils.show(BaseApplication.app, "错误:" + error.getDetail());
                        }
                    }
                });
            }
        }
    };

    /**
     * Weibo switch (type 2); same flow as QQ but with the Weibo token check, authorization and
     * profile calls.
     */
    private CompoundButton.OnCheckedChangeListener mSinaCheckBoxListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            if (checked) {
                getThirdShareModule().checkWeiboTokenExpired(new OnCheckTokenListener() {
                    @Override
                    public void onComplete(String uid, String openId, long expireTime) {
                        getThirdShareModule().getWeiboPlatformInfo(mOnGetWeiboPlatformAccountInfoListener);
                    }

                    @Override
                    public void onFail() {
                        // Token check failed, so Weibo authorization runs; its success continues
                        // to the profile fetch, its failure or cancel resets the row.
                        getThirdShareModule().weiboAuth(new OnAuthListener() {

                            @Override
                            public void onComplete(String uid, String openId, long expireTime) {
                                getThirdShareModule().getWeiboPlatformInfo(mOnGetWeiboPlatformAccountInfoListener);
                            }

                            @Override
                            public void onFail() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mWeiboInfoLayout.setVisibility(View.GONE);
                                        mWeiboCheckBox.setChecked(false, false);
                                    }
                                });
                            }

                            @Override
                            public void onCancel() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mWeiboInfoLayout.setVisibility(View.GONE);
                                        mWeiboCheckBox.setChecked(false, false);
                                    }
                                });
                            }
                        });
                    }
                });
            } else {
                // Hidden before the request is even issued; onStart hides it again, and onError
                // restores it if the unbind fails.
                mWeiboInfoLayout.setVisibility(View.GONE);
                UserController.getInstance().cancelAccountBind(getLoginAccount(), 2, (String) compoundButton.getTag(), new Listener<Boolean>() {
                    @Override
                    public void onStart(Controller controller) {
                        mWeiboInfoLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onNext(Controller controller, Boolean result, Object... args) {
                        // After the server confirms, the stored Weibo authorization is dropped and
                        // type 2 is removed from mBindAccounts.
                        getThirdShareModule().clearWeiboAuth();
                        mWeiboCheckBox.setChecked(false, false);
                        removeBind(2);

                        StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(13129));
                    }

                    @Override
                    public void onError(Controller controller, ClientException error) {
                        mWeiboCheckBox.setChecked(true, false);
                        mWeiboInfoLayout.setVisibility(View.VISIBLE);
                        if (error != null && error instanceof HttpException) {
                            ToastUtils.show(BaseApplication.app, "错误:" + error.getDetail());
                        }
                    }
                });
            }
        }
    };

    /**
     * WeChat switch (type 4); same flow as QQ and Weibo, with an extra check that the WeChat
     * client can be used before any token work starts.
     */
    private CompoundButton.OnCheckedChangeListener mWechatCheckBoxListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
            if (checked) {
                // 检查客户端是否支持微信
                if (!getThirdShareModule().checkWechatClientValid()) {
                    // The dialog says the installed WeChat is too old or missing; the switch is
                    // then turned back off and the listener returns without contacting the server.
                    new MaterialDialog.Builder(getActivity())
                            .title("提示")
                            .content("目前您的微信版本过低或未安装微信")
                            .positiveText("确定")
                            .show();
                    mWeichatCheckBox.setChecked(false, false);
                    mWeichatInfoLayout.setVisibility(View.GONE);

                    return;
                }

                // Reached only when the client check passed; a valid token goes straight to the
                // profile fetch, otherwise wechatAuth runs first.
                getThirdShareModule().checkWechatTokenExpired(new OnCheckTokenListener() {
                    @Override
                    public void onComplete(String uid, String openId, long expireTime) {
                        getThirdShareModule().getWeChatPlatformInfo(mOnGetWeChatPlatformAccountInfoListener);
                    }

                    @Override
                    public void onFail() {
                        getThirdShareModule().wechatAuth(new OnAuthListener() {
                            @Override
                            public void onComplete(String uid, String openId, long expireTime) {
                                getThirdShareModule().getWeChatPlatformInfo(mOnGetWeChatPlatformAccountInfoListener);
                            }

                            @Override
                            public void onFail() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mWeichatCheckBox.setChecked(false, false);
                                        mWeichatInfoLayout.setVisibility(View.GONE);
                                    }
                                });
                            }

                            @Override
                            public void onCancel() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mWeichatCheckBox.setChecked(false, false);
                                        mWeichatInfoLayout.setVisibility(View.GONE);
                                    }
                                });
                            }
                        });
                    }
                });
            } else {
                // Hides the row ahead of the unbind request; onError shows it again if the server
                // refuses.
                mWeichatInfoLayout.setVisibility(View.GONE);
                UserController.getInstance().cancelAccountBind(getLoginAccount(), 4, (String) compoundButton.getTag(), new Listener<Boolean>() {
                    @Override
                    public void onStart(Controller controller) {
                        mWeichatInfoLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onNext(Controller controller, Boolean result, Object... args) {
                        // On confirmed unbind the stored WeChat authorization is cleared and type
                        // 4 leaves mBindAccounts.
                        getThirdShareModule().clearWechatAuth();
                        mWeichatCheckBox.setChecked(false, false);
                        removeBind(4);

                        StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(13172));
                    }

                    @Override
                    public void onError(Controller controller, ClientException error) {
                        // Unbind failed: the switch and row are restored to the bound state.
                        mWeichatCheckBox.setChecked(true, false);
                        mWeichatInfoLayout.setVisibility(View.VISIBLE);
                        if (error != null && error instanceof HttpException) {
                            ToastUtils.show(BaseApplication.app, "错误:" + error.getDetail());
                        }
                    }
                });
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before anything else because every bind, unbind and token check on this
        // screen goes through getThirdShareModule().
        registerModule(ThirdShareModule.class);

        // Only view lookup happens here; listeners are attached later in initListener, once the
        // bind list has loaded.
        setContentView(R.layout.activity_setting_oauth_account_bind);
        initTitleBar();

        mTitleTextView = (TextView) findViewById(R.id.title);

        mWeiboCheckBox = (SwitchButton) findViewById(R.id.bind_sina);
        mWeichatCheckBox = (SwitchButton) findViewById(R.id.bind_weixin);
        mQQCheckBox = (SwitchButton) findViewById(R.id.bind_qq);
        mMobileCheckBox = (SwitchButton) findViewById(R.id.bind_mobile);

        mWeiboInfoLayout = findViewById(R.id.bind_sina_account_layout);
        mWeichatInfoLayout = findViewById(R.id.bind_weixin_account_layout);
        mQQInfoLayout = findViewById(R.id.bind_qq_account_layout);
        mMobileInfoLayout = findViewById(R.id.bind_mobile_account_layout);

        mWeiboAccountTextView = (TextView) findViewById(R.id.bind_sina_account_txt);
        mWeichatAccountTextView = (TextView) findViewById(R.id.bind_weixin_account_txt);
        mQQAccountTextView = (TextView) findViewById(R.id.bind_qq_account_txt);
        mMobileAccountTextView = (TextView) findViewById(R.id.bind_mobile_account_txt);
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        // The controller is kept so the request can be cancelled from the dialog's dismiss
        // listener or from finish().
        mLastController = UserController.getInstance().getBindAccountList(getLoginAccount(), new Listener<List<BindAccount>>() {
            @Override
            public void onStart(Controller controller) {
                // If the dialog is dismissed while the request is still pending (mLastController
                // non-null), the request is cancelled and the screen closes, because there is
                // nothing to show without the list.
                getDialogModule().showProgressDialog("获取绑定信息,请稍候...", new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (mLastController != null) {
                            mLastController.cancelController();
                            mLastController = null;
                            finish();
                        }
                    }
                });
            }

            @Override
            public void onNext(Controller controller, List<BindAccount> result, Object... args) {
                // Cleared before dismissDialog so the dismiss listener sees null and does not
                // cancel the request or finish the screen.
                mLastController = null;
                getDialogModule().dismissDialog();
                // The list is replaced, not merged, so entries from an earlier load do not
                // survive.
                mBindAccounts.clear();
                mBindAccounts.addAll(result);
                refreshData();

                // Attached only after refreshData, so the setChecked calls made while painting the
                // rows do not reach the listeners and start bind or unbind requests.
                initListener();
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                // Again cleared before dismissing so the dismiss listener does not finish the
                // screen. initListener is not called on this path, so the switches get no
                // listeners.
                mLastController = null;
                getDialogModule().dismissDialog();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // For each platform not yet in mBindAccounts whose switch nevertheless shows on, the
        // stored token is checked; if that check fails the switch and row are reset. Platforms
        // already bound are left alone.
        if (!isBind(4)) {
            if (mWeichatCheckBox.isChecked()) {
                if (!getThirdShareModule().checkWechatToken()) {
                    mWeichatCheckBox.setChecked(false, false);
                    mWeichatInfoLayout.setVisibility(View.GONE);
                }
            }
        }

        if (!isBind(3)) {
            if (mQQCheckBox.isChecked()) {
                if (!getThirdShareModule().checkQQToken()) {
                    mQQCheckBox.setChecked(false, false);
                    mQQInfoLayout.setVisibility(View.GONE);
                }
            }
        }

        if (!isBind(2)) {
            if (mWeiboCheckBox.isChecked()) {
                if (!getThirdShareModule().checkWeiboToken()) {
                    mWeiboCheckBox.setChecked(false, false);
                    mWeiboInfoLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Linear scan of mBindAccounts; true on the first entry with a matching type, false for an
     * empty list or no match.
     */
    private boolean isBind(int type) {
        boolean bind = false;

        for (BindAccount bindAccount : mBindAccounts) {
            if (bindAccount.type == type) {
                bind = true;
                break;
            }
        }

        return bind;
    }

    /**
     * Removes every entry of the given type, not just the first, so duplicate entries are also
     * cleared. The Iterator's remove is used because removing through the list while iterating it
     * with for-each would throw ConcurrentModificationException.
     */
    private void removeBind(int type) {
        Iterator<BindAccount> bindAccountIterator = mBindAccounts.iterator();
        while (bindAccountIterator.hasNext()) {
            BindAccount bindAccount = bindAccountIterator.next();
            if (bindAccount.type == type) {
                bindAccountIterator.remove();
            }
        }
    }

    /**
     * Records a bind made on this screen so isBind sees it. No duplicate check is done; removeBind
     * later removes all entries of the type anyway.
     */
    private void addBind(int type, String account, String thridName) {
        BindAccount bindAccount = new BindAccount();
        bindAccount.type = type;
        bindAccount.account = account;
        bindAccount.thridName = thridName;
        // 0 marks a secondary bind; refreshData only treats an entry with isRegAccount 1 as the
        // main account.
        bindAccount.isRegAccount = 0;
        mBindAccounts.add(bindAccount);
    }

    @Override
    public void finish() {
        // A still-pending bind-list request is cancelled when the screen closes. When the dismiss
        // listener calls finish, it has already nulled mLastController, so the cancel is not
        // repeated here.
        super.finish();
        if (mLastController != null) {
            mLastController.cancelController();
            mLastController = null;
        }
    }

    /**
     * Paints rows from mBindAccounts. An entry with isRegAccount 1 is the account used to log in:
     * its row is shown, the title says which method is in use, and its switch is disabled and
     * relabelled so it cannot be unbound. Any other entry shows its row with the switch on and the
     * account stored in the tag for a later unbind.
     */
    private void refreshData() {
        for (BindAccount bindAccount : mBindAccounts) {

            if (bindAccount.isRegAccount == 0x01) {
                if (bindAccount.type == 1) {// 手机号码
                    mTitleTextView.setText("当前正在使用手机帐号登录");
                    mMobileInfoLayout.setVisibility(View.VISIBLE);
                    // An 11-character number is masked as the first 3 characters, four asterisks
                    // and the last 4; for example 12345678901 shows as 123****8901. Any other
                    // length is shown as is.
                    if (bindAccount.account.length() == 11) {
                        String mobileStart = bindAccount.account.substring(0, 3);
                        String mobileEnd = bindAccount.account.substring(bindAccount.account.length() - 4, bindAccount.account.length());
                        mMobileAccountTextView.setText(mobileStart + "****" + mobileEnd);
                    } else {
                        mMobileAccountTextView.setText(bindAccount.account);
                    }
                    // The main account's switch is disabled, and no tag is set for it.
                    mMobileCheckBox.setEnabled(false);
                    mMobileCheckBox.setButtonDrawableIsNone(true);
                    mMobileCheckBox.setText("主帐号 ");
                } else if (bindAccount.type == 2) {// 新浪微博
                    mTitleTextView.setText("当前正在使用新浪微博帐号登录");
                    mWeiboInfoLayout.setVisibility(View.VISIBLE);
                    mWeiboAccountTextView.setText(bindAccount.thridName);
                    mWeiboCheckBox.setEnabled(false);
                    mWeiboCheckBox.setButtonDrawableIsNone(true);
                    mWeiboCheckBox.setText("主帐号 ");
                } else if (bindAccount.type == 3) {// QQ
                    mTitleTextView.setText("当前正在使用QQ帐号登录");
                    mQQInfoLayout.setVisibility(View.VISIBLE);
                    mQQAccountTextView.setText(bindAccount.thridName);
                    mQQCheckBox.setEnabled(false);
                    mQQCheckBox.setButtonDrawableIsNone(true);
                    mQQCheckBox.setText("主帐号 ");
                } else if (bindAccount.type == 4) {// 微信
                    mTitleTextView.setText("当前正在使用微信帐号登录");
                    mWeichatInfoLayout.setVisibility(View.VISIBLE);
                    mWeichatAccountTextView.setText(bindAccount.thridName);
                    mWeichatCheckBox.setEnabled(false);
                    mWeichatCheckBox.setButtonDrawableIsNone(true);
                    mWeichatCheckBox.setText("主帐号 ");
                }
            } else {
                // Unlike the main-account branch, a bound secondary number is shown unmasked.
                if (bindAccount.type == 1) {// 手机号码
                    mMobileInfoLayout.setVisibility(View.VISIBLE);
                    mMobileAccountTextView.setText(bindAccount.account);
                    // These single-argument setChecked calls run before initListener has attached
                    // any listener, so they only change the display.
                    mMobileCheckBox.setChecked(true);
                    // The tag holds the account string that cancelAccountBind receives when this
                    // switch is later turned off.
                    mMobileCheckBox.setTag(bindAccount.account);
                } else if (bindAccount.type == 2) {// 新浪微博
                    mWeiboInfoLayout.setVisibility(View.VISIBLE);
                    mWeiboAccountTextView.setText(bindAccount.thridName);
                    mWeiboCheckBox.setChecked(true);
                    mWeiboCheckBox.setTag(bindAccount.account);
                } else if (bindAccount.type == 3) {// QQ
                    mQQInfoLayout.setVisibility(View.VISIBLE);
                    mQQAccountTextView.setText(bindAccount.thridName);
                    mQQCheckBox.setChecked(true);
                    mQQCheckBox.setTag(bindAccount.account);
                } else if (bindAccount.type == 4) {// 微信
                    mWeichatInfoLayout.setVisibility(View.VISIBLE);
                    mWeichatAccountTextView.setText(bindAccount.thridName);
                    mWeichatCheckBox.setChecked(true);
                    mWeichatCheckBox.setTag(bindAccount.account);
                }
            }
        }
    }

    /**
     * Final step of a Weibo bind. Missing uid, nickname or openId aborts before any request: the
     * stored Weibo authorization is cleared and the switch reset on the UI thread. Otherwise the
     * account is bound on the server as type 2.
     */
    private void bindWeiboAccount(final String uid, final String nickname, final String openId, final long openTime) {
        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(nickname) || TextUtils.isEmpty(openId)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getThirdShareModule().clearWeiboAuth();
                    mWeiboInfoLayout.setVisibility(View.GONE);
                    mWeiboCheckBox.setChecked(false, false);
                }
            });
            return;
        }

        // Arguments in order: login account, type 2, uid, "0", "", nickname, openId, token expiry
        // and "86"; the three literals are the same for every platform.
        UserController.getInstance().accountBind(getLoginAccount(), 2, uid, "0", "", nickname, openId, openTime, "86", new Listener<Boolean>() {
            @Override
            public void onStart(Controller controller) {
                // Passing no dismiss listener means dismissing this dialog does not cancel the
                // bind request.
                getDialogModule().showProgressDialog("正在绑定中,请稍候...", null);
            }

            @Override
            public void onNext(Controller controller, Boolean result, Object... args) {
                getDialogModule().dismissDialog();
                mWeiboInfoLayout.setVisibility(View.VISIBLE);
                // Recorded locally so isBind reports Weibo as bound, and the tag is set to the uid
                // so turning the switch off unbinds this account.
                addBind(2, uid, nickname);
                mWeiboCheckBox.setChecked(true, false);
                mWeiboAccountTextView.setText(nickname);
                mWeiboCheckBox.setTag(uid);
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                getDialogModule().dismissDialog();
                // A failed bind also drops the platform authorization, so the next attempt starts
                // from a fresh token check.
                getThirdShareModule().clearWeiboAuth();
                mWeiboCheckBox.setChecked(false, false);
                mWeiboInfoLayout.setVisibility(View.GONE);
                if (error != null && error instanceof HttpException) {
                    ToastUtils.show(BaseApplication.app, "错误:" + error.getDetail());
                }
            }
        });
    }

    /**
     * QQ counterpart of bindWeiboAccount: the same checks and callbacks, bound as type 3.
     */
    private void bindQQAccount(final String uid, final String nickname, final String openId, final long openTime) {
        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(nickname) || TextUtils.isEmpty(openId)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getThirdShareModule().clearQQAuth();
                    mQQCheckBox.setChecked(false, false);
                    mQQInfoLayout.setVisibility(View.GONE);
                }
            });
            return;
        }

        // Same argument layout as the Weibo bind, with type 3.
        UserController.getInstance().accountBind(getLoginAccount(), 3, uid, "0", "", nickname, openId, openTime, "86", new Listener<Boolean>() {
            @Override
            public void onStart(Controller controller) {
                getDialogModule().showProgressDialog("正在绑定中,请稍候...", null);
            }

            @Override
            public void onNext(Controller controller, Boolean result, Object... args) {
                getDialogModule().dismissDialog();
                addBind(3, uid, nickname);
                mQQInfoLayout.setVisibility(View.VISIBLE);
                mQQAccountTextView.setText(nickname);
                mQQCheckBox.setChecked(true, false);
                mQQCheckBox.setTag(uid);
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                getDialogModule().dismissDialog();
                getThirdShareModule().clearQQAuth();
                mQQCheckBox.setChecked(false, false);
                mQQInfoLayout.setVisibility(View.GONE);
                if (error != null && error instanceof HttpException) {
                    ToastUtils.show(BaseApplication.app, "错误:" + error.getDetail());
                }
            }
        });
    }

    /**
     * WeChat counterpart, bound as type 4; empty uid, nickname or openId clears the WeChat
     * authorization and resets the row.
     */
    private void bindWeChatAccount(final String uid, final String nickname, final String openId, final long openTime) {
        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(nickname) || TextUtils.isEmpty(openId)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getThirdShareModule().clearWechatAuth();
                    mWeichatCheckBox.setChecked(false, false);
                    mWeichatInfoLayout.setVisibility(View.GONE);
                }
            });
            return;
        }

        // Same argument layout as the other binds, with type 4.
        UserController.getInstance().accountBind(getLoginAccount(), 4, uid, "0", "", nickname, openId, openTime, "86", new Listener<Boolean>() {
            @Override
            public void onStart(Controller controller) {
                getDialogModule().showProgressDialog("正在绑定中,请稍候...", null);
            }

            @Override
            public void onNext(Controller controller, Boolean result, Object... args) {
                getDialogModule().dismissDialog();
                addBind(4, uid, nickname);
                mWeichatInfoLayout.setVisibility(View.VISIBLE);
                mWeichatAccountTextView.setText(nickname);
                mWeichatCheckBox.setChecked(true, false);
                mWeichatCheckBox.setTag(uid);
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                // Here the authorization is cleared before the dialog is dismissed; the order has
                // no effect on the views, which are reset after both calls.
                getThirdShareModule().clearWechatAuth();
                getDialogModule().dismissDialog();
                mWeichatCheckBox.setChecked(false, false);
                mWeichatInfoLayout.setVisibility(View.GONE);
                if (error != null && error instanceof HttpException) {
                    ToastUtils.show(BaseApplication.app, "错误:" + error.getDetail());
                }
            }
        });
    }

    /**
     * One listener per switch; until this runs, toggling a switch has no effect beyond the
     * display.
     */
    private void initListener() {
        mMobileCheckBox.setOnCheckedChangeListener(mMobileCheckBoxListener);
        mWeiboCheckBox.setOnCheckedChangeListener(mSinaCheckBoxListener);
        mQQCheckBox.setOnCheckedChangeListener(mQQCheckBoxListener);
        mWeichatCheckBox.setOnCheckedChangeListener(mWechatCheckBoxListener);
    }

    /**
     * The left button acts as back by calling finish(), which also cancels any pending bind-list
     * request.
     */
    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("帐号绑定");
        mTitleBar.setRightViewIsGone();
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View view) {
                finish();
            }
        });
    }

    /**
     * Only REQUEST_CODE_BIND_MOBILE is handled; other request codes fall through the switch
     * untouched.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_BIND_MOBILE:
                // Any result other than RESULT_OK, including the user backing out, undoes the
                // switch that launched BindMobileActivity.
                if (resultCode != RESULT_OK) {
                    mMobileInfoLayout.setVisibility(View.GONE);
                    mMobileCheckBox.setChecked(false, false);
                } else {
                    mMobileInfoLayout.setVisibility(View.VISIBLE);
                    // The bound number comes back in the "result" extra; it is shown and stored as
                    // the tag so turning the switch off later unbinds it. No entry is added to
                    // mBindAccounts here, and with null data only the row is made visible.
                    if (data != null) {
                        String mobile = data.getStringExtra("result");
                        mMobileAccountTextView.setText(mobile);
                        mMobileCheckBox.setTag(mobile);
                    }
                }
                break;
        }
    }
}

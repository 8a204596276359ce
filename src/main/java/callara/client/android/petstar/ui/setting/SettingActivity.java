/*
 * Builds the settings screen. onCreate binds each row to a handler that opens another screen or
 * runs an action, then starts two asynchronous requests: one measures the cache size and one
 * checks for an app update. Their listener callbacks store results in fields that later clicks
 * read. The update result decides what the version row does, and the cache-size completion flag
 * gates clearing. The bound-account icons load after creation and reload when the account-binding
 * screen returns. Logout, cache clearing and update prompts each go through a dialog before
 * calling the controllers.
 */
package callara.client.android.petstar.ui.setting;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import callara.client.android.library.WebUrlConfig;
import callara.client.android.library.bean.BindAccount;
import callara.client.android.library.bean.UserBean;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.StatisticsController;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.CheckVersionBean;
import callara.client.android.library.statistics.CommonStatistics;
import callara.client.android.petstar.DownloadManager;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.PetstarApplication;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.login.EditPasswordActivity;
import callara.client.android.petstar.ui.message.UserMessageActivity;
import callara.client.android.petstar.ui.person.me.AccountInfoActivity;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.setting.bind.OAuthAccountBindActivity;
import callara.client.android.petstar.ui.setting.invite.InviteFriendActivity;
import callara.client.android.petstar.ui.webview.PublicWebViewActivity;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.IntentUtils;
import callara.client.android.utils.SizeUtils;

import java.util.List;

public class SettingActivity extends PetstarActivity {
    /**
     * Request code handed to the account-binding screen; onActivityResult matches it to know the
     * binding list may have changed.
     */
    private static final int REQUEST_CODE_BIND_ACCOUNT = 17;

    private TitleBar mTitleBar;

    private TextView mVersionName;
    private ImageView mNewVersionView;
    private View mAccountInfoLayout;
    private View mOAuthBindLayout;
    private View mEditPasswordLayout;
    private View mInviteFriendLayout;
    private View mMessageNoticeLayout;
    private View mVideoPlayLayout;
    private View mBlackUserLayout;
    private View mAboutLayout;
    private View mLogoutLayout;
    private View mClearCacheLayout;
    private View mCheckVersionLayout;
    private View mEditPasswordLayoutLine;
    private TextView mCacheSizeTxt;
    private View mCommSetting;


    private ImageView mBindWeibo;
    private ImageView mBindWechat;
    private ImageView mBindQQ;
    private ImageView mBindMobile;

    /**
     * Latest list delivered by refreshBindAccountList, replaced as a whole on each refresh.
     */
    private List<BindAccount> mBindAccounts;

    /**
     * Last update-check result; it stays null until checkVersion's listener delivers one, and
     * while it is null the version row ignores taps.
     */
    private CheckVersionBean mCheckVersionBean;

    /**
     * Set once the cache-size calculation reports completion and never cleared afterward;
     * clearCache will not clear anything until it is true.
     */
    private boolean isCacleSizeComplete = false;

    /**
     * Does nothing when given a null activity, so callers need not check first.
     */
    public static void launch(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, SettingActivity.class);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting);
        initTitleBar();

        mAccountInfoLayout = findViewById(R.id.account_info_layout);
        mOAuthBindLayout = findViewById(R.id.oauth_bind_layout);
        mEditPasswordLayout = findViewById(R.id.edit_password_layout);
        mInviteFriendLayout = findViewById(R.id.invite_friend_layout);
        mMessageNoticeLayout = findViewById(R.id.msg_notice_layout);
        mVideoPlayLayout = findViewById(R.id.video_play_layout);
        mBlackUserLayout = findViewById(R.id.black_user_layout);
        mAboutLayout = findViewById(R.id.about_layout);
        mLogoutLayout = findViewById(R.id.logout_layout);
        mClearCacheLayout = findViewById(R.id.clear_cache_layout);
        mCheckVersionLayout = findViewById(R.id.check_app_version_layout);
        mCommSetting = findViewById(R.id.comm_setting_layout);
        mEditPasswordLayoutLine = findViewById(R.id.edit_password_layout_line);

        mNewVersionView = (ImageView) findViewById(R.id.new_version_icon);

        mBindWeibo = (ImageView) findViewById(R.id.setting_bind_weibo);
        mBindWechat = (ImageView) findViewById(R.id.setting_bind_wechat);
        mBindQQ = (ImageView) findViewById(R.id.setting_bind_qq);
        mBindMobile = (ImageView) findViewById(R.id.setting_bind_mobile);

        mCacheSizeTxt = (TextView) findViewById(R.id.clear_size);

        mVersionName = (TextView) findViewById(R.id.version_name);
        // The version label is a fixed literal, not read from the installed package info.
        String currentVersionName = "当前版本2.2.0";
        mVersionName.setText(currentVersionName);

        mAccountInfoLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                AccountInfoActivity.launch(getActivity());
            }
        });

        mOAuthBindLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // Started for a result so that onActivityResult can reload the bound-account icons
                // on return.
                OAuthAccountBindActivity.launchForResult(getActivity(), REQUEST_CODE_BIND_ACCOUNT);
            }
        });

        // The password row and its divider are shown and wired only when the login type is 1; for
        // any other type both are hidden and the row gets no click handler.
        if (getLoginAccount().getLoginType() == 1) {
            mEditPasswordLayoutLine.setVisibility(View.VISIBLE);
            mEditPasswordLayout.setVisibility(View.VISIBLE);
            mEditPasswordLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    EditPasswordActivity.launch(getActivity());
                }
            });
        } else {
            mEditPasswordLayoutLine.setVisibility(View.GONE);
            mEditPasswordLayout.setVisibility(View.GONE);
        }

        mInviteFriendLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                InviteFriendActivity.launch(getActivity());
            }
        });

        mMessageNoticeLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                MessageNoticeSettingActivity.launch(getActivity());
            }
        });

        mVideoPlayLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                VideoPlaySettingActivity.launch(getActivity());
            }
        });
        mBlackUserLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                MyBlackUserListActivity.launch(getActivity());
            }
        });

        mAboutLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                AboutActivity.launch(getActivity());
            }
        });

        mLogoutLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                showLogoutDialog();
            }
        });

        mCommSetting.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                SettingCommActivity.launch(getActivity());
            }
        });

        getUIModule().setViewInertOnClickListener(R.id.feedback_layout, new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // Feedback opens a message thread with the user object built by
                // UserBean.makeYourPetHelper.
                UserBean userBean = UserBean.makeYourPetHelper();
                UserMessageActivity.launch(getActivity(), userBean);
            }
        });

        getUIModule().setViewInertOnClickListener(R.id.tips_layout, new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                PublicWebViewActivity.launch(SettingActivity.this, WebUrlConfig.TIPS_URL, "小技巧");
            }
        });


        getUIModule().setViewInertOnClickListener(R.id.grade_layout, new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                gotoMarket();
            }
        });

        mClearCacheLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                clearCache();
            }
        });

        mCheckVersionLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // Before the update check answers, or if it never does, the bean is null and the
                // tap does nothing; flags other than 1, 2 or 3 are ignored the same way.
                if (mCheckVersionBean != null) {
                    // Flag 1 only shows the up-to-date toast. Flag 2 offers an update with a
                    // button to postpone it. Flag 3 shows a dialog that cannot be cancelled and
                    // has only the update button.
                    if (mCheckVersionBean.flag == 1) {
                        ToastUtils.show(getContext(), "当前使用为最新版本");
                    } else if (mCheckVersionBean.flag == 2) {
                        new MaterialDialog.Builder(getActivity()).title(mCheckVersionBean.title).content(mCheckVersionBean.content).positiveText("立即更新").negativeText("稍后更新").callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                downloadAPK(mCheckVersionBean.url, mCheckVersionBean.openType);
                            }
                        }).show();
                    } else if (mCheckVersionBean.flag == 3) {
                        new MaterialDialog.Builder(getActivity()).title(mCheckVersionBean.title).content(mCheckVersionBean.content).cancelable(false).callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                downloadAPK(mCheckVersionBean.url, mCheckVersionBean.openType);
                                // After the download starts the settings screen closes, since the
                                // flag-3 dialog gives no way to decline.
                                finish();
                            }
                        }).positiveText("立即更新").show();
                    }
                }
            }
        });

        // Both requests are asynchronous; their listeners fill the cache label, the completion
        // flag and the new-version icon later.
        refreshCacheSize();
        checkVersion();
    }

    /**
     * Nothing happens unless the user confirms. On confirm the account is logged out through
     * UserController with no listener, the application runs its own logout, and a statistics event
     * is recorded. getLoginAccount is read before the application-level logout runs.
     */
    private void showLogoutDialog() {
        new MaterialDialog.Builder(getActivity()).content("确定要退出吗？").positiveText("确定").negativeText("取消").callback(new MaterialDialog.ButtonCallback() {
            @Override
            public void onPositive(MaterialDialog dialog) {
                super.onPositive(dialog);
                UserController.getInstance().logout(getLoginAccount(), null);
                PetstarApplication.app.logout(null);
                StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(13150));
            }
        }).show();
    }

    /**
     * Routes the update URL by openType. Values 0 and 1 download the package through
     * DownloadManager with the application context. Value 2 opens it in the in-app web view with
     * an empty title, value 3 hands it to an external browser, and any other value does nothing.
     */
    private void downloadAPK(String url, int openType) {
        switch (openType) {
            case 0:
            case 1:
                DownloadManager.downloadUpdateApkFile(getApplicationContext(), url);
                break;
            case 2:
                PublicWebViewActivity.launch(getActivity(), url, "");
                break;
            case 3:
                Intent intent = IntentUtils.openLink(url);
                // Checks that some app can handle the link before starting it, so a device with no
                // browser gets a toast instead of an ActivityNotFoundException.
                if (IntentUtils.isIntentAvailable(getContext(), intent)) {
                    startActivity(intent);
                } else {
                    ToastUtils.show(getContext(), "无法调用浏览器");
                }
                break;
            default:
                break;
        }
    }


    /**
     * Asks the server for update info. On a non-null result the new-version marker is hidden for
     * flag 1 and shown for any other flag. Errors and completion are ignored, leaving the marker
     * and the stored bean as they were.
     */
    private void checkVersion() {
        BusinessControllers.getInstance().checkVersion(getLoginAccount(), new Listener<CheckVersionBean>() {

            @Override
            public void onNext(Controller controller, CheckVersionBean bean, Object... args) {
                // Assigned before the null check, so a null response clears any earlier result and
                // the version row then ignores taps.
                mCheckVersionBean = bean;
                if (mCheckVersionBean != null) {
                    if (mCheckVersionBean.flag == 1) {
                        mNewVersionView.setVisibility(View.GONE);
                    } else {
                        mNewVersionView.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onError(Controller controller, ClientException error) {
            }

            @Override
            public void onComplete(Controller controller) {
            }
        });
    }


    /**
     * While the size is still being measured, only an informational dialog appears and nothing is
     * cleared. Otherwise a progress dialog opens on start and is dismissed in both the completion
     * and the error callbacks.
     */
    private void clearCache() {
        if (!isCacleSizeComplete) {
            new MaterialDialog.Builder(getActivity()).content("正在计算缓存大小").negativeText("取消").show();
        } else {
            BusinessControllers.getInstance().clearAllCache(getLoginAccount(), getActivity(), new Listener<String>() {
                @Override
                public void onStart(Controller controller) {
                    getDialogModule().showProgressDialog("正在处理中,请稍候...", true);
                }

                @Override
                public void onNext(Controller controller, String result, Object... objects) {
                    // The controller's string result replaces the size label as it is, without the
                    // parentheses that refreshCacheSize adds.
                    mCacheSizeTxt.setText(result);
                }

                @Override
                public void onComplete(Controller controller) {
                    getDialogModule().dismissDialog();
                    ToastUtils.show(getContext(), "缓存清除成功");
                }

                @Override
                public void onError(Controller controller, ClientException error) {
                    getDialogModule().dismissDialog();
                    ToastUtils.show(getContext(), error.getDetail());
                }
            });
        }
    }

    /**
     * The no-argument hook from PetstarActivity runs after creation and loads the bound-account
     * icons once the views exist.
     */
    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        refreshBindAccountList();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads for any result code, so a cancelled bind also triggers a refetch.
        if (requestCode == REQUEST_CODE_BIND_ACCOUNT) {
            refreshBindAccountList();
        }

    }

    /**
     * Shows a placeholder while measuring, then the formatted size in parentheses; for example, if
     * formatting yields 12.5MB the label reads (12.5MB). Completion sets the flag that enables
     * clearing.
     */
    private void refreshCacheSize() {
        BusinessControllers.getInstance().calculateCacheSize(getLoginAccount(), new Listener<Long>() {
            @Override
            public void onStart(Controller controller) {
                super.onStart(controller);
                mCacheSizeTxt.setText("(正在计算缓存大小)");
            }

            @Override
            public void onComplete(Controller controller) {
                isCacleSizeComplete = true;
            }

            @Override
            public void onNext(Controller controller, Long result, Object... objects) {
                String size = SizeUtils.formetFileSize(result);
                mCacheSizeTxt.setText("(" + size + ")");
            }
        });
    }


    /**
     * Fetches the bound accounts and redraws the four icons. Each icon is first reset to its
     * unbound drawable, so an account no longer listed shows as unbound. Then entries of type 1,
     * 2, 3 or 4 switch the mobile, Weibo, QQ or WeChat icon to its bound drawable, and other types
     * change nothing.
     */
    private void refreshBindAccountList() {
        UserController.getInstance().getBindAccountList(getLoginAccount(), new Listener<List<BindAccount>>() {
            @Override
            public void onNext(Controller controller, List<BindAccount> result, Object... args) {

                mBindAccounts = result;

                mBindMobile.setImageResource(R.drawable.setting_unbind_mobile);
                mBindWeibo.setImageResource(R.drawable.setting_unbind_weibo);
                mBindQQ.setImageResource(R.drawable.setting_unbind_qq);
                mBindWechat.setImageResource(R.drawable.setting_unbind_wechat);
                for (BindAccount bindAccount : mBindAccounts) {
                    if (bindAccount.isRegAccount == 1) {
                        if (bindAccount.type == 1) {
                            mBindMobile.setImageResource(R.drawable.setting_bind_mobile);
                        } else if (bindAccount.type == 2) {
                            mBindWeibo.setImageResource(R.drawable.setting_bind_weibo);
                        } else if (bindAccount.type == 3) {
                            mBindQQ.setImageResource(R.drawable.setting_bind_qq);
                        } else if (bindAccount.type == 4) {
                            mBindWechat.setImageResource(R.drawable.setting_bind_wechat);
                        }
                    } else {
                        if (bindAccount.type == 1) {
                            mBindMobile.setImageResource(R.drawable.setting_bind_mobile);
                        } else if (bindAccount.type == 2) {
                            mBindWeibo.setImageResource(R.drawable.setting_bind_weibo);
                        } else if (bindAccount.type == 3) {
                            mBindQQ.setImageResource(R.drawable.setting_bind_qq);
                        } else if (bindAccount.type == 4) {
                            mBindWechat.setImageResource(R.drawable.setting_bind_wechat);
                        }
                    }
                }
            }
        });
    }


    /**
     * Opens this app's store page through a market: URI built from the package name, with
     * FLAG_ACTIVITY_NEW_TASK so the store opens in its own task. With no store app installed the
     * ActivityNotFoundException shows a toast; any other exception is only logged.
     */
    private void gotoMarket() {
        try {
            Uri uri = Uri.parse("market://details?id=" + getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            ToastUtils.show(getContext(), "没有找到可用的应用市场");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Back arrow, title text and no right-side view; tapping the left view finishes the activity.
     */
    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("设置");
        mTitleBar.setRightViewIsGone();
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
    }
}

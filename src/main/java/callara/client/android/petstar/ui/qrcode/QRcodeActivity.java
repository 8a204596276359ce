/*
 * Shows a user's QR code and lets the viewer scan, share or save it. The user is either the
 * logged-in account (the "isMe" extra) or another user given by "uid" plus an optional
 * UserInfoBean. onCreate finishes at once if neither mode applies. Otherwise user info comes from
 * the login account or from UserController, and refreshOtherInfo fills the header and passes a
 * share URL to refreshQrcode, which builds the bitmap on a background executor. Saving and sharing
 * both first render the qrcode_image_layout view to a file while the scan prompt is hidden.
 * onRelease cancels any pending request and recycles the bitmap.
 */
package callara.client.android.petstar.ui.qrcode;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.WebUrlConfig;
import callara.client.android.library.account.Account;
import callara.client.android.library.account.AccountManager;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.StatisticsController;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.UserInfoBean;
import callara.client.android.library.statistics.CommonStatistics;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.module.ThirdShareModule;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.publicview.UserAvatarView;
import callara.client.android.qrcode.utils.QrcodeUtils;
import callara.client.android.sharelib.ActionShareView;
import callara.client.android.sharelib.ShareUtils;
import callara.client.android.uilibrary.actionsheet.ActionSheet;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.utils.ViewUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.UriUtils;
import callara.client.android.utils.executor.AsyncQueueExecutor;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.commons.io.IOUtils;

import yourpet.client.android.corelibrary.ImageDisplayer;

public class QRcodeActivity extends PetstarActivity {

    private TitleBar mTitleBar;
    private UserAvatarView mIconView;
    private ImageView mQrcodeView;
    private ImageView mScanIconView;
    private TextView mScanTextView;
    private TextView mNickNameView;
    private TextView mUidView;
    private UserInfoBean mUserInfo;
    private ActionShareView mActionShareView;
    /**
     * Assigned on the executor thread in refreshQrcode and read on the UI thread when posted to
     * mQrcodeView; recycled and cleared in onRelease.
     */
    private Bitmap mQrcodeBitmap;
    /**
     * Target user id; stays 0 in "me" mode, and a value of 0 or less without isShowMe makes
     * onCreate finish.
     */
    private long mUid;
    private boolean isShowMe;
    /**
     * The user info request still in flight, or null once it has delivered or been cancelled; the
     * progress dialog's dismiss listener relies on this to tell a user cancel from a normal
     * dismissal.
     */
    private Controller mLastController;

    /**
     * Sets only "isMe", so mUid stays 0 and the user info is built from the login account.
     */
    public static void launch(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, QRcodeActivity.class)
                    .putExtra("isMe", true));
        }
    }

    /**
     * The uid must be above 0 or the screen closes immediately; user may be null, in which case
     * onCheckData fetches it by uid.
     */
    public static void launch(Activity activity, long uid, UserInfoBean user) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, QRcodeActivity.class)
                    .putExtra("uid", uid)
                    .putExtra("user", user));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isShowMe = getIntent().getBooleanExtra("isMe", false);
        mUserInfo = (UserInfoBean) getIntent().getSerializableExtra("user");
        mUid = getIntent().getLongExtra("uid", 0);
        // Without either mode the activity finishes without inflating the layout, so none of the
        // view fields are assigned.
        if (isShowMe || mUid > 0) {
            registerModule(ThirdShareModule.class);
            setContentView(R.layout.activity_user_qrcode);
            mNickNameView = (TextView) findViewById(R.id.nickname);
            mUidView = (TextView) findViewById(R.id.uid);
            mIconView = (UserAvatarView) findViewById(R.id.icon);
            mQrcodeView = (ImageView) findViewById(R.id.qrcode);
            mScanIconView = (ImageView) findViewById(R.id.scan_icon);
            mScanTextView = (TextView) findViewById(R.id.scan_text);
            // The scan icon and its label open the same scanner screen.
            mScanIconView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    CaptureActivity.launch(getActivity());
                }
            });
            mScanTextView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    CaptureActivity.launch(getActivity());
                }
            });
            initTitleBar();
        } else {
            finish();
        }
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        // Only a bean passed in the intent is set at this point, so this covers another user
        // launched with a bean; refreshUserInfo still requests fresh data by uid, and the bean
        // lets the title bar menu open before that request returns.
        if (mUserInfo != null && mUserInfo.user != null) {
            refreshUserInfo();
        }
    }

    @Override
    protected void onCheckData() {
        super.onCheckData();
        // Covers the cases onPostCreate skips: "me" mode and another user launched without a bean;
        // once mUserInfo holds a user, later checks do not refetch.
        if (mUserInfo == null || mUserInfo.user == null) {
            refreshUserInfo();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        // Cancelling here stops a request that would otherwise still be pending after the screen
        // is released.
        if (mLastController != null) {
            mLastController.cancelController();
            mLastController = null;
        }
        if (mQrcodeBitmap != null && !mQrcodeBitmap.isRecycled()) {
            mQrcodeBitmap.recycle();
            mQrcodeBitmap = null;
        }
    }

    private void refreshUserInfo() {
        // In "me" mode the bean is built synchronously from the login account and no progress
        // dialog is shown.
        if (isShowMe) {
            Account account = AccountManager.getInstance().getLoginAccount();
            mUserInfo = account.makeUserInfoBean();
            refreshOtherInfo();
        } else {
            // Cancelling any earlier request keeps at most one request tracked in mLastController.
            if (mLastController != null) {
                mLastController.cancelController();
                mLastController = null;
            }
            mLastController = UserController.getInstance().getUserInfo(getLoginAccount(), mUid, new callara.client.android.library.controller.core.Listener<UserInfoBean>() {
                @Override
                public void onStart(Controller controller) {
                    // A dismissal while mLastController is still set counts as the user
                    // cancelling: the request is cancelled and the screen closes. onNext and
                    // onCacheComplete clear mLastController before dismissing the dialog, so their
                    // dismissals leave the screen open.
                    getDialogModule().showProgressDialog("正在加载...", new DialogInterface.OnDismissListener() {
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
                public void onNext(Controller controller, UserInfoBean result, Object... otherResults) {
                    mLastController = null;
                    getDialogModule().dismissDialog();
                    mUserInfo = result;
                    refreshOtherInfo();
                }

                @Override
                public void onError(Controller controller, ClientException error) {
                    ToastUtils.show(getActivity(), error.getDetail());
                }

                @Override
                public void onCacheComplete(Controller controller, UserInfoBean result, Object... otherResults) {
                    // Cached and fresh results both go through refreshOtherInfo, so the header and
                    // QR code can be redrawn once for each.
                    mLastController = null;
                    getDialogModule().dismissDialog();
                    mUserInfo = result;
                    refreshOtherInfo();
                }
            });
        }
    }

    private void refreshOtherInfo() {
        // Requires mUserInfo.user to be non-null; callers only reach here after mUserInfo has been
        // assigned.
        String avatar = mUserInfo.user.icon;
        // Only values starting with "http" are rewritten through getWebP160PicUrl; an "https" URL
        // also matches because indexOf("http") is 0, while empty or other values go to parseUri
        // unchanged.
        if (!TextUtils.isEmpty(avatar) && avatar.indexOf("http") == 0) {
            avatar = ImageDisplayer.getWebP160PicUrl(avatar);
        }
        mIconView.setImageURI(UriUtils.parseUri(avatar), mUserInfo.user.isAuthFlag(), mUserInfo.user.isAuthFlagSpecial());
        mNickNameView.setText(mUserInfo.user.nickName);
        // Any user for whom isBoy() is false gets the girl icon.
        ViewUtils.setRightDrawable(mNickNameView, mUserInfo.user.isBoy() ? R.drawable.icon_space_boy : R.drawable.icon_space_girl);
        mUidView.setText(String.valueOf(mUserInfo.user.uid));
        // The QR content is the share URL built from the user's uid, the bean's code and source 1.
        refreshQrcode(WebUrlConfig.getShareQrcodeUrl(mUserInfo.user.uid, mUserInfo.code, 1));
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        if (isShowMe) {
            mTitleBar.setTitleView("我的二维码");
        } else {
            mTitleBar.setTitleView("二维码");
        }
        mTitleBar.setRightView(R.drawable.selector_ic_more);
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
        mTitleBar.setRightViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // The menu waits for mUserInfo because sharing another user's code reads
                // mUserInfo.user.
                if (mUserInfo == null) {
                    ToastUtils.show(getContext(), "正在获取数据,请稍候...");
                } else {
                    showActionMenu();
                }
            }
        });
    }

    /**
     * Runs on AsyncQueueExecutor. It builds the bitmap, rewrites qrcode.jpg in the temp image
     * directory as a quality-100 JPEG, then posts the bitmap to mQrcodeView on the UI thread. Any
     * exception, including one while writing the file, shows a failure toast and leaves the view
     * unchanged, even though mQrcodeBitmap may already hold the new bitmap.
     */
    private void refreshQrcode(final String content) {
        AsyncQueueExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    mQrcodeBitmap = QrcodeUtils.createQrcode(content);
                    File imageFile = new File(BaseApplication.app.getImageTmpDir(), "qrcode.jpg");
                    // Deleting and recreating means the file holds only this render, replacing
                    // whatever the previous call wrote under the same name.
                    if (imageFile.exists()) {
                        imageFile.delete();
                    }
                    imageFile.createNewFile();
                    FileOutputStream fos = new FileOutputStream(imageFile);
                    mQrcodeBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    IOUtils.closeQuietly(fos);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mQrcodeView.setImageBitmap(mQrcodeBitmap);
                        }
                    });
                } catch (Exception e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.show(getContext(), "二维码生成失败");
                        }
                    });
                }
            }
        });
    }

    private void showActionMenu() {
        ActionSheet.createBuilder(this, getSupportFragmentManager())
                .setCancelButtonTitle("取消")
                .setOtherButtonTitles("扫一扫", "分享二维码", "保存二维码")
                .setCancelableOnTouchOutside(true)
                .setListener(new ActionSheet.ActionSheetListener() {
                    @Override
                    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

                    }

                    @Override
                    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                        // Indices follow the setOtherButtonTitles order: 0 scan, 1 share, 2 save.
                        if (index == 0) {
                            CaptureActivity.launch(getActivity());
                        } else if (index == 1) {
                            showShareView();
                        } else if (index == 2) {
                            // The scan prompt is hidden while the layout is captured and is made
                            // visible again in both callbacks below.
                            mScanIconView.setVisibility(View.INVISIBLE);
                            mScanTextView.setVisibility(View.INVISIBLE);
                            // A name based on nanoTime gives each save its own file instead of
                            // overwriting the last one.
                            String fileName = System.nanoTime() + ".jpg";
                            BusinessControllers.getInstance().savePicToFile(getLoginAccount(), fileName, findViewById(R.id.qrcode_image_layout), new Listener<File>() {
                                @Override
                                public void onNext(Controller controller, File result, Object... otherResults) {
                                    // The prompt is restored on success and on error.
                                    mScanIconView.setVisibility(View.VISIBLE);
                                    mScanTextView.setVisibility(View.VISIBLE);
                                    // The second step passes the rendered file to savePicToSystem,
                                    // and the success toast shows the path of the returned Uri.
                                    BusinessControllers.getInstance().savePicToSystem(getLoginAccount(), getContext(), result, new Listener<Uri>() {
                                        @Override
                                        public void onNext(Controller controller, Uri result, Object... otherResults) {
                                            ToastUtils.show(getContext(), "二维码已保存到" + result.getPath());
                                        }

                                        @Override
                                        public void onError(Controller controller, ClientException error) {
                                            ToastUtils.show(getContext(), "保存失败");
                                        }
                                    });
                                }

                                @Override
                                public void onError(Controller controller, ClientException error) {
                                    mScanIconView.setVisibility(View.VISIBLE);
                                    mScanTextView.setVisibility(View.VISIBLE);
                                    ToastUtils.show(getContext(), "生成图片失败,请稍候再试");
                                }
                            });
                        }
                    }
                })
                .show();
    }

    private void showShareView() {
        // The listener is attached after show(); either outcome clears mActionShareView, and a
        // chosen position is passed through unchanged to share.
        mActionShareView = ActionShareView.createBuilder(getActivity(), getSupportFragmentManager())
                .setCancelableOnTouchOutside(true)
                .show();
        mActionShareView.setActionShareListener(new ActionShareView.ActionShareListener() {
            @Override
            public void onItemClick(int position) {
                mActionShareView = null;
                downloadPicAndShare(position);
            }

            @Override
            public void onCancle() {
                mActionShareView = null;
            }
        });
    }

    /**
     * Renders the same layout as the save action to a uniquely named file, then shares it at the
     * chosen position. The statistics event below is sent only for another user's code, and it
     * fires as soon as the capture starts rather than after it succeeds.
     */
    private void downloadPicAndShare(final int position) {
        mScanIconView.setVisibility(View.INVISIBLE);
        mScanTextView.setVisibility(View.INVISIBLE);
        String fileName = System.nanoTime() + ".jpg";
        BusinessControllers.getInstance().savePicToFile(getLoginAccount(), fileName, findViewById(R.id.qrcode_image_layout), new Listener<File>() {
            @Override
            public void onNext(Controller controller, File result, Object... otherResults) {
                mScanIconView.setVisibility(View.VISIBLE);
                mScanTextView.setVisibility(View.VISIBLE);
                share(result, position);
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                mScanIconView.setVisibility(View.VISIBLE);
                mScanTextView.setVisibility(View.VISIBLE);
                ToastUtils.show(getContext(), "生成图片失败,请稍候再试");
            }
        });
        if (!isShowMe) {
            StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(13193));
        }
    }

    /**
     * Position 0 is Weibo, 1 QQ, 2 QZone, 3 WeChat and 4 WeChat Moments; any other value only
     * records the statistics event. The title uses the login account's display name in "me" mode,
     * otherwise the viewed user's.
     */
    private void share(File pictureFile, int position) {
        StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(13165));
        String title = "我分享了" + (isShowMe ? getLoginAccount().getDisplayName() : mUserInfo.user.getDisplayName()) + "的二维码，快来扫一扫吧!";
        if (position == 0) {
            StringBuilder sb = new StringBuilder();
            // The Weibo text is the title, then the share URL, then a fixed mention. The URL takes
            // the viewed user's uid but always the login account's code, unlike refreshQrcode,
            // which uses mUserInfo.code.
            sb.append(title)
                    .append(WebUrlConfig.getShareQrcodeUrl(isShowMe ? getLoginAccount().getUid() : mUid, getLoginAccount().getCode(), WebUrlConfig.SHARE_FROM_WEIBO))
                    .append(" @示例官方微博");
            getThirdShareModule().shareToWeibo(sb.toString(), pictureFile.getAbsolutePath(), new ShareUtils.PlatformShareListener() {
                @Override
                public void onComplete(String platformName) {
                    ToastUtils.show(getContext(), "分享成功");
                }

                @Override
                public void onError(String platformName, Throwable throwable) {
                    ToastUtils.show(getContext(), "分享失败");
                }

                @Override
                public void onCancel(String platformName) {

                }
            });
        } else if (position == 1) {
            // QQ and both WeChat targets receive only the image with empty text, while QZone also
            // gets the title and a share URL; no target shows anything on cancel.
            getThirdShareModule().shareToQQ("", "", pictureFile.getAbsolutePath(), null, true, new ShareUtils.PlatformShareListener() {
                @Override
                public void onComplete(String platformName) {
                    ToastUtils.show(getContext(), "分享成功");
                }

                @Override
                public void onError(String platformName, Throwable throwable) {
                    ToastUtils.show(getContext(), "分享失败");
                }

                @Override
                public void onCancel(String platformName) {

                }
            });
        } else if (position == 2) {
            getThirdShareModule().shareToQZone(" ", title, pictureFile.getAbsolutePath(), WebUrlConfig.getShareQrcodeUrl(isShowMe ? getLoginAccount().getUid() : mUid, getLoginAccount().getCode(), WebUrlConfig.SHARE_FROM_QZONE), true, new ShareUtils.PlatformShareListener() {
                @Override
                public void onComplete(String platformName) {
                    ToastUtils.show(getContext(), "分享成功");
                }

                @Override
                public void onError(String platformName, Throwable throwable) {
                    ToastUtils.show(getContext(), "分享失败");
                }

                @Override
                public void onCancel(String platformName) {

                }
            });
        } else if (position == 3) {
            getThirdShareModule().shareToWechat("", "", pictureFile.getAbsolutePath(), null, 2, new ShareUtils.PlatformShareListener() {
                @Override
                public void onComplete(String platformName) {
                    ToastUtils.show(getContext(), "分享成功");
                }

                @Override
                public void onError(String platformName, Throwable throwable) {
                    ToastUtils.show(getContext(), "分享失败");
                }

                @Override
                public void onCancel(String platformName) {

                }
            });
        } else if (position == 4) {
            getThirdShareModule().shareToWechatMoments("", "", pictureFile.getAbsolutePath(), null, 2, new ShareUtils.PlatformShareListener() {
                @Override
                public void onComplete(String platformName) {
                    ToastUtils.show(getContext(), "分享成功");
                }

                @Override
                public void onError(String platformName, Throwable throwable) {
                    ToastUtils.show(getContext(), "分享失败");
                }

                @Override
                public void onCancel(String platformName) {

                }
            });
        }
    }

}

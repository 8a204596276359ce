/*
 * Shows the sign-in start screen, with buttons for account login, registration and three
 * third-party sign-ins (the branches the code labels Weibo, QQ and WeChat), plus a looping logo
 * animation. A third-party button checks the network, opens a progress dialog, runs that
 * platform's authorization, then logs in through UserController with a numeric login type of 2, 3
 * or 4. If the server reports that the third-party account is not registered, LoginListener
 * fetches the platform profile and resolves the city. It then downloads and re-uploads the avatar
 * when there is one, and registers automatically. Every login and registration request shares the
 * single mLastController slot, which is cancelled before a new request, when the login progress
 * dialog is dismissed and in finish.
 */
package callara.client.android.petstar.ui.login;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;

import com.afollestad.materialdialogs.MaterialDialog;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.account.Account;
import callara.client.android.library.bean.CityBean;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.StatisticsController;
import callara.client.android.library.controller.UploadController;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.exception.HttpException;
import callara.client.android.library.http.bean.LoginBean;
import callara.client.android.library.statistics.CommonStatistics;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.module.ThirdShareModule;
import callara.client.android.petstar.ui.main.MainActivity;
import callara.client.android.petstar.ui.person.me.SubmitAccountInfoActivity;
import callara.client.android.petstar.ui.pet.me.AddPetActivity;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.sharelib.OnAuthListener;
import callara.client.android.sharelib.OnGetPlatformAccountInfoListener;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ActivitiesHelper;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.NetworkUtils;
import callara.client.android.utils.java.FileUtils;

import java.io.File;

public class StartActivity extends PetstarActivity {

    /**
     * A null activity is ignored. The custom transition fades this screen in slowly instead of
     * using the default activity animation.
     */
    public static void launch(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, StartActivity.class);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.alpha_activityin_slow, R.anim.none_activity);
        }
    }

    /**
     * The "tipString" extra is read back in onPostCreate and shown in a one-button dialog when it
     * is non-empty. A Context that is not an Activity has no task to start into, so Android
     * requires FLAG_ACTIVITY_NEW_TASK in that case.
     */
    public static void launch(Context context, String tipString) {
        if (context != null) {
            Intent intent = new Intent(context, StartActivity.class);
            intent.putExtra("tipString", tipString);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }

    /**
     * Same as the tip variant but with no extra, so onPostCreate shows no dialog.
     */
    public static void launch(Context context) {
        if (context != null) {
            Intent intent = new Intent(context, StartActivity.class);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }

    /**
     * Holds the one login or registration request in flight. Each new request cancels the one
     * stored here first, so only the latest request is kept.
     */
    private Controller mLastController;
    private Button mRegisterButton;
    private Button mLoginButton;
    private ImageView mWeiChatLoginButton;
    private ImageView mQQLoginButton;
    private ImageView mSinaLoginButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered before anything calls getThirdShareModule(), which the click handlers and
        // onPostCreate below depend on.
        registerModule(ThirdShareModule.class);
        setContentView(R.layout.activity_start);

        mLoginButton = (Button) findViewById(R.id.login_button);
        mRegisterButton = (Button) findViewById(R.id.register_button);
        // The two logo views are used only by startAnim. They must be found here because onResume,
        // which follows onCreate, starts the animation on them at once.
        mEyeImageView = (ImageView) findViewById(R.id.logo_2);
        mPopImageView = (ImageView) findViewById(R.id.logo_3);

        mLoginButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                LoginActivity.launch(getActivity());
            }
        });

        mRegisterButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // Records a statistics event before opening the registration screen.
                StatisticsController
                        .getInstance()
                        .onStatisticsEvent(
                                CommonStatistics
                                        .newCommonStatistics(11051));
                RegisterActivity.launch(getActivity());
            }
        });

        mWeiChatLoginButton = (ImageView) findViewById(R.id.weichat_login_button);
        mWeiChatLoginButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {

                // Only the WeChat path checks the client app first. When the check fails, only a
                // prompt dialog appears: no progress dialog, statistics event or request is
                // started.
                if (!getThirdShareModule().checkWechatClientValid()) {
                    new MaterialDialog.Builder(getActivity()).title("提示").content("目前您的微信版本过低或未安装微信").positiveText("确定").show();
                    return;
                }

                // The network check comes before the progress dialog, so an offline tap shows only
                // a toast and leaves no dialog to close.
                if (!NetworkUtils.isNetworkAvailable(getContext())) {
                    ToastUtils.show(getContext(), "请检查网络设置");
                    return;
                }

                getDialogModule().showProgressDialog("正在登录中,请稍候...", true);
                StatisticsController.getInstance().onStatisticsEvent(
                        CommonStatistics.newCommonStatistics(11063));
                // On success, the platform's userId, token and expiry go straight into a login of
                // type 4. LoginListener(4) carries the same type, so if the account turns out to
                // be unregistered it fetches the WeChat profile.
                getThirdShareModule().wechatAuth(new OnAuthListener() {

                    @Override
                    public void onComplete(String userId, String token, long expiresIn) {
                        // Cancels any earlier request so that two authorizations in a row do not
                        // leave two logins running.
                        if (mLastController != null) {
                            mLastController.cancelController();
                        }
                        mLastController = UserController.getInstance().login(Account.newAccount(0), 4, userId, "", token,
                                expiresIn, "86", new LoginListener(4));
                    }

                    @Override
                    public void onFail() {
                        // Closes the progress dialog opened before authorization, since no login
                        // request will follow to close it.
                        getDialogModule().dismissDialog();
                        ToastUtils.show(getContext(), "微信授权失败");
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        });

        mQQLoginButton = (ImageView) findViewById(R.id.qq_login_button);
        mQQLoginButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // Same flow as WeChat but without the client-app check. It uses login type 3,
                // which LoginListener maps to the QQ profile fetch.
                if (!NetworkUtils.isNetworkAvailable(getContext())) {
                    ToastUtils.show(getContext(), "请检查网络设置");
                    return;
                }

                getDialogModule().showProgressDialog("正在登录中,请稍候...", true);
                StatisticsController.getInstance().onStatisticsEvent(
                        CommonStatistics.newCommonStatistics(11063));
                getThirdShareModule().qqAuth(new OnAuthListener() {

                    @Override
                    public void onComplete(String userId, String token, long expiresIn) {
                        if (mLastController != null) {
                            mLastController.cancelController();
                        }
                        // Type 3 must match the argument of LoginListener, whose onError uses it
                        // to choose the QQ branch.
                        mLastController = UserController.getInstance().login(Account.newAccount(0), 3, userId, "", token,
                                expiresIn, "86", new LoginListener(3));
                    }

                    @Override
                    public void onFail() {
                        getDialogModule().dismissDialog();
                        ToastUtils.show(getContext(), "QQ授权失败");
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            }
        });

        mSinaLoginButton = (ImageView) findViewById(R.id.sina_login_button);
        mSinaLoginButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // Same flow again, with login type 2 for the Weibo branch of LoginListener.
                if (!NetworkUtils.isNetworkAvailable(getContext())) {
                    ToastUtils.show(getContext(), "请检查网络设置");
                    return;
                }

                getDialogModule().showProgressDialog("正在登录中,请稍候...", true);
                StatisticsController.getInstance().onStatisticsEvent(
                        CommonStatistics.newCommonStatistics(11063));
                getThirdShareModule().weiboAuth(new OnAuthListener() {

                    @Override
                    public void onComplete(String userId, String token, long expiresIn) {
                        if (mLastController != null) {
                            mLastController.cancelController();
                        }
                        // Type 2 must match LoginListener(2) so an unregistered account fetches
                        // the Weibo profile.
                        mLastController = UserController.getInstance().login(Account.newAccount(0), 2, userId, "", token,
                                expiresIn, "86", new LoginListener(2));
                    }

                    @Override
                    public void onFail() {
                        getDialogModule().dismissDialog();
                        ToastUtils.show(getContext(), "微博授权失败");
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            }
        });

    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shows the tip passed through launch(Context, String). A missing or empty extra
                // shows nothing.
                String tipString = getIntent().getStringExtra("tipString");
                if (!TextUtils.isEmpty(tipString)) {
                    getDialogModule().showOneButtonDialog("提示", tipString, "确定", null);
                }
            }
        }, 1000);

        /*
         * 清除微博, 微信, QQ的第三方授权.
         */
        getThirdShareModule().clearWeiboAuth();
        getThirdShareModule().clearWechatAuth();
        getThirdShareModule().clearQQAuth();

        // Logged on every creation of this screen, after the stored authorizations are cleared.
        StatisticsController.getInstance().onStatisticsEvent(
                CommonStatistics.newCommonStatistics(11050));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Closes any progress dialog still open when the user comes back, for example from a
        // platform's authorization screen. If that dialog is the one shown by
        // LoginListener.onStart, its dismiss listener also cancels mLastController.
        getDialogModule().dismissDialog();

        // Started on every resume and stopped on every pause, so the animators run only while the
        // screen is in the foreground.
        startAnim();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopAnim();
    }

    /**
     * mAnimatorSet and mEyeAnimator are non-null only between startAnim and the next stopAnim.
     */
    private AnimatorSet mAnimatorSet;
    private ImageView mPopImageView;

    private ImageView mEyeImageView;
    private ValueAnimator mEyeAnimator;

    /**
     * 启动动画效果
     */
    private void startAnim() {
        // Stops any running animators first, so a repeated call never leaves an earlier infinite
        // animator running without a reference to cancel it.
        stopAnim();
        mAnimatorSet = new AnimatorSet();
        // Worked example: the image starts 200 px right of and 200 px below its layout position,
        // fully transparent. Over 1500 ms it slides to its position while fading to opaque,
        // slowing near the end because of the decelerate interpolator.
        mAnimatorSet.playTogether(ObjectAnimator.ofFloat(mPopImageView, "translationX", 200, 0),
                ObjectAnimator.ofFloat(mPopImageView, "translationY", 200, 0),
                ObjectAnimator.ofFloat(mPopImageView, "alpha", 0, 1));
        mAnimatorSet.setInterpolator(new DecelerateInterpolator());
        mAnimatorSet.setDuration(1500).start();

        // Counts from 0 up to 6 over 1400 ms, then back down, forever. Only value 0 shows
        // login_icon_3, and values 1 to 6 show login_icon_2. So login_icon_3 flashes briefly at
        // the start and whenever a downward pass reaches 0, about once every 2800 ms.
        mEyeAnimator = ValueAnimator.ofInt(0, 6);
        mEyeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The cast holds because the animator was built with ofInt, so animated values are
                // Integers.
                Integer value = (Integer) animation.getAnimatedValue();
                if (value == 0) {
                    mEyeImageView.setImageResource(R.drawable.login_icon_3);
                } else {
                    mEyeImageView.setImageResource(R.drawable.login_icon_2);
                }
            }
        });
        mEyeAnimator.setRepeatMode(ValueAnimator.REVERSE);
        mEyeAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mEyeAnimator.setDuration(1400);
        mEyeAnimator.start();
    }

    /**
     * 停止动画效果
     */
    private void stopAnim() {
        // Cancelling before clearing the references stops the animators from updating the image
        // views after the screen pauses.
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
        }
        if (mEyeAnimator != null) {
            mEyeAnimator.cancel();
        }
        mAnimatorSet = null;
        mEyeAnimator = null;
    }

    @Override
    public void finish() {
        super.finish();
        // Besides stopping the animation, finishing cancels any pending login or registration
        // request held in mLastController.
        stopAnim();
        if (mLastController != null) {
            mLastController.cancelController();
        }
    }

    /**
     * 授权登录后直接进行注册
     */
    private void autoRegister(final int registerType, final String uid, final String token, final long expireTime,
            final String nickName, int gender, final String icon, final int cityId, final String cityName) {

        // 非男性一律按女性处理
        if (gender != 1) {
            // Worked example: a platform gender of 0 or 2 becomes 2, while 1 passes through
            // unchanged.
            gender = 2;
        }

        // With an icon URL the avatar is downloaded first. Without one the chain jumps to
        // uploadIcon with a null file, which goes straight to register with no icon URL.
        if (!TextUtils.isEmpty(icon)) {
            downloadThirdAppIcon(registerType, uid, token, expireTime, nickName, gender, icon, cityId);
        } else {
            uploadIcon(registerType, nickName, uid, token, expireTime, null, gender, cityId);
        }
    }

    /**
     * 下载第三方头像
     */
    private void downloadThirdAppIcon(final int registerType, final String uid, final String token, final long expireTime,
            final String nickName, final int gender, final String icon, final int cityId) {
        // Each failure here falls back to registering without an avatar: onError and a file
        // rejected by checkFile both pass null on to uploadIcon. A bad avatar therefore never
        // stops registration.
        BusinessControllers.getInstance().downloadPic(getLoginAccount(), icon, new Listener<File>() {

            @Override
            public void onNext(Controller controller, File path, Object... args) {
                // The file is turned into a file URI and back into a File. Both checkFile and the
                // null test on the URI must pass before it is uploaded.
                Uri iconUri = Uri.fromFile(path);

                if (FileUtils.checkFile(path) && iconUri != null) {
                    uploadIcon(registerType, nickName, uid, token, expireTime, new File(iconUri.getPath()), gender,
                            cityId);
                } else {
                    uploadIcon(registerType, nickName, uid, token, expireTime, null, gender, cityId);
                }
            }

            @Override
            public void onError(Controller controller, ClientException err) {
                uploadIcon(registerType, nickName, uid, token, expireTime, null, gender, cityId);
            }
        });
    }

    /**
     * 上传一个头像
     */
    private void uploadIcon(final int registerType, final String nickName, final String uid, final String token,
            final long expireTime, File iconFile, final int gender, final int cityId) {
        // Callers pass null when no image is available. Any file that checkFile does not accept
        // goes straight to register without an icon URL.
        if (FileUtils.checkFile(iconFile)) {
            UploadController.getInstance().uploadFile(Account.newAccount(0), 1,
                    iconFile.getAbsolutePath(), new Listener<String>() {

                        @Override
                        public void onNext(Controller controller, String url, Object... args) {

                            // The uploaded file's URL becomes the icon URL of the new account.
                            register(registerType, nickName, uid, token, expireTime, url, gender, cityId);

                        }

                        @Override
                        public void onError(Controller controller, ClientException err) {

                            // A failed upload still registers, just without an icon URL.
                            register(registerType, nickName, uid, token, expireTime, null, gender, cityId);

                        }
                    });
        } else {
            register(registerType, nickName, uid, token, expireTime, null, gender, cityId);
        }
    }

    /**
     * 进行注册
     */
    private void register(final int registerType, final String nickName, final String uid, final String token, final long expireTime,
            final String iconUrl, final int gender, final int cityId) {
        // Clears the slot before registering. By this point the login that reported the
        // unregistered account has already cleared itself in LoginListener.onError.
        if (mLastController != null) {
            mLastController.cancelController();
            mLastController = null;
        }

        // Registers with the same platform uid, token and expiry used for the failed login, plus
        // the normalized gender and the city ID, which is -1 when the lookup failed.
        mLastController = UserController.getInstance().register(Account.newAccount(0), registerType, uid, "", token,
                expireTime, nickName, "", "86", nickName, iconUrl, gender, cityId, new Listener<LoginBean>() {

                    @Override
                    public void onNext(Controller controller, LoginBean bean, Object... args) {
                        // Closes the progress dialog that has stayed open through the profile,
                        // city, avatar and registration steps, then routes on two BaseApplication
                        // flags.
                        getDialogModule().dismissDialog();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // With this flag set, only the account-info screen opens and this
                                // screen finishes. Otherwise the main screen opens, and
                                // closeExcept closes every other tracked activity, this one
                                // included. The add-pet screen may then open on top.
                                if (BaseApplication.REGISTER_OPEN_SUBMIT_ACCOUNT_INFO) {
                                    SubmitAccountInfoActivity.launch(getActivity());
                                    StartActivity.this.finish();
                                    return;
                                }

                                MainActivity.launchFromRegister(getActivity());
                                ActivitiesHelper.getInstance().closeExcept(MainActivity.class);
                                if (BaseApplication.REGISTER_OPEN_ADD_PET) {
                                    AddPetActivity.launchToRegister(getActivity());
                                }
                            }
                        }, 500);
                    }

                    @Override
                    public void onError(Controller controller, ClientException err) {
                        // Closes the dialog and shows the server's error detail as a toast. The
                        // user stays on this screen and can retry.
                        getDialogModule().dismissDialog();
                        ToastUtils.show(getContext(), err.getDetail());
                    }
                });

    }

    /**
     * Keeps the numeric login type (2, 3 or 4), so onError knows which platform profile to fetch
     * when the account is not registered yet.
     */
    private class LoginListener extends Listener<Boolean> {
        private int mLoginType;

        public LoginListener(int registerType) {
            mLoginType = registerType;
        }

        @Override
        public void onStart(Controller controller) {
            // Replaces the dialog with one whose dismissal cancels and clears mLastController.
            // Closing the dialog therefore aborts the running login.
            getDialogModule().showProgressDialog("正在登录中,请稍候...", new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    if (mLastController != null) {
                        mLastController.cancelController();
                        mLastController = null;
                    }
                }
            });
        }

        @Override
        public void onNext(Controller controller, Boolean isVip, Object... args) {
            // Cleared before dismissDialog, so the dismiss listener installed in onStart finds
            // null and does not cancel the request that just succeeded.
            mLastController = null;
            getDialogModule().dismissDialog();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Opens the main screen before finishing this one. Finishing also runs
                    // stopAnim and the request cancel in finish.
                    MainActivity.launch(getActivity());
                    StartActivity.this.finish();
                }
            }, 500);
        }

        @Override
        public void onError(Controller controller, ClientException err) {
            // Cleared first for the same reason as onNext. In the unregistered branch the progress
            // dialog then stays open while the profile fetch and registration chain run.
            mLastController = null;
            // 4101: 第三方账号尚未注册, 获取平台信息后自动注册
            if (err instanceof HttpException && err.getCode() == 4101) {
                // Logs that a third-party account was found to be unregistered, before branching
                // on the platform.
                StatisticsController.getInstance().onStatisticsEvent(
                        CommonStatistics.newCommonStatistics(11064));

                // The type decides which platform profile is fetched: 2 for Weibo, 3 for QQ and 4
                // for WeChat. Any other value just closes the dialog.
                if (mLoginType == 2) { // 微博

                    getThirdShareModule().getWeiboPlatformInfo(new OnGetPlatformAccountInfoListener() {

                        @Override
                        public void onComplete(final String userId, final String token, final long expiresIn, final String nickName, final int gender, final String iconSrc, String cityName) {
                            // Looks up the profile's city name. On success its ID and name are
                            // used; on failure -1 and an empty name are used, so registration
                            // still goes ahead without a city.
                            BusinessControllers.getInstance().getCityByName(getLoginAccount(), cityName, new Listener<CityBean>() {

                                @Override
                                public void onNext(Controller controller, CityBean cityBean, Object... args) {
                                    autoRegister(2, userId, token, expiresIn, nickName, gender, iconSrc, cityBean.cityID, cityBean.name);
                                }

                                @Override
                                public void onError(Controller controller, ClientException err) {
                                    autoRegister(2, userId, token, expiresIn, nickName, gender, iconSrc, -1, "");
                                }
                            });
                        }

                        @Override
                        public void onFail() {
                            getDialogModule().dismissDialog();
                            // Profile fetch failed: closes the dialog and asks the user to
                            // authorize again. No registration is attempted.
                            ToastUtils.show(getContext(), "获取微博个人信息失败,请重新授权登录");
                        }

                        @Override
                        public void onCancel() {
                            // A cancelled profile fetch only closes the dialog, with no toast.
                            getDialogModule().dismissDialog();
                        }
                    });

                } else if (mLoginType == 3) { // QQ

                    // Same chain as the Weibo branch, using the QQ profile and register type 3.
                    getThirdShareModule().getQQPlatformInfo(new OnGetPlatformAccountInfoListener() {

                        @Override
                        public void onComplete(final String userId, final String token, final long expiresIn, final String nickName, final int gender, final String iconSrc, String cityName) {
                            // Failure gives city ID -1 and an empty name, as in the Weibo branch.
                            BusinessControllers.getInstance().getCityByName(getLoginAccount(), cityName, new Listener<CityBean>() {

                                @Override
                                public void onNext(Controller controller, CityBean cityBean, Object... args) {
                                    autoRegister(3, userId, token, expiresIn, nickName, gender, iconSrc, cityBean.cityID, cityBean.name);
                                }

                                @Override
                                public void onError(Controller controller, ClientException err) {
                                    autoRegister(3, userId, token, expiresIn, nickName, gender, iconSrc, -1, "");
                                }
                            });
                        }

                        @Override
                        public void onFail() {
                            getDialogModule().dismissDialog();
                            ToastUtils.show(getContext(), "获取QQ个人信息失败,请重新授权登录");
                        }

                        @Override
                        public void onCancel() {
                            getDialogModule().dismissDialog();
                        }
                    });
                } else if (mLoginType == 4) { // 微信

                    // Same chain using the WeChat profile and register type 4.
                    getThirdShareModule().getWeChatPlatformInfo(new OnGetPlatformAccountInfoListener() {

                        @Override
                        public void onComplete(final String userId, final String token, final long expiresIn, final String nickName, final int gender, final String iconSrc, String cityName) {
                            // Failure gives city ID -1 and an empty name, as in the other
                            // branches.
                            BusinessControllers.getInstance().getCityByName(getLoginAccount(), cityName, new Listener<CityBean>() {

                                @Override
                                public void onNext(Controller controller, CityBean cityBean, Object... args) {
                                    autoRegister(4, userId, token, expiresIn, nickName, gender, iconSrc, cityBean.cityID, cityBean.name);
                                }

                                @Override
                                public void onError(Controller controller, ClientException err) {
                                    autoRegister(4, userId, token, expiresIn, nickName, gender, iconSrc, -1, "");
                                }
                            });
                        }

                        @Override
                        public void onFail() {
                            getDialogModule().dismissDialog();
                            ToastUtils.show(getContext(), "获取微信个人信息失败,请重新授权登录");
                        }

                        @Override
                        public void onCancel() {
                            getDialogModule().dismissDialog();
                        }
                    });

                } else {
                    // A login type outside 2, 3 and 4 cannot auto-register, so the dialog is just
                    // closed.
                    getDialogModule().dismissDialog();
                }
            } else {
                // Any other error ends the attempt: an error that is not an HttpException, or one
                // with a code other than 4101. The dialog closes and the error's detail is shown
                // as a toast.
                getDialogModule().dismissDialog();
                ToastUtils.show(getContext(), err.getDetail());
            }
        }
    }

}

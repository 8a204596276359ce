package callara.client.android.petstar.ui.main;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.oguzdev.circularfloatingactionmenu.library.FloatingActionButton;
import com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu;
import com.oguzdev.circularfloatingactionmenu.library.SubActionButton;
import com.tencent.bugly.crashreport.CrashReport;

import callara.client.android.daemon.DaemonService;
import callara.client.android.library.WebUrlConfig;
import callara.client.android.library.account.Account;
import callara.client.android.library.account.AccountManager;
import callara.client.android.library.bean.ScoreTaskBean;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.MessagingController;
import callara.client.android.library.controller.ShopController;
import callara.client.android.library.controller.StatisticsController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.AccountPetInfoChangeEvent;
import callara.client.android.library.events.message.ChatRecordChangeEvent;
import callara.client.android.library.http.bean.CheckVersionBean;
import callara.client.android.library.location.ClientLatLng;
import callara.client.android.library.location.ClientLocation;
import callara.client.android.library.location.ClientLocationStore;
import callara.client.android.library.statistics.CommonStatistics;
import callara.client.android.library.statistics.ServicesStatistics;
import callara.client.android.petstar.DownloadManager;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.PetstarFragment;
import callara.client.android.petstar.R;
import callara.client.android.petstar.module.LocationModule;
import callara.client.android.petstar.module.PickerModule;
import callara.client.android.petstar.ui.event.JumpToSharesEvent;
import callara.client.android.petstar.ui.event.JumpToStoreEvent;
import callara.client.android.petstar.ui.publicview.InviteCodeWindow;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.video.SinglePlayVideoView;
import callara.client.android.petstar.ui.webview.PublicWebViewActivity;
import callara.client.android.photo.PhotoCropActivity;
import callara.client.android.photo.PhotoPrettifyActivity;
import callara.client.android.uilibrary.androidviewhover.BlurLayout;
import callara.client.android.uilibrary.utils.BadgeUtils;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.utils.ViewUtils;
import callara.client.android.utils.ActivitiesHelper;
import callara.client.android.utils.BitmapUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.ClientUtils;
import callara.client.android.utils.DeviceUtils;
import callara.client.android.utils.Helper;
import callara.client.android.utils.IntentUtils;
import callara.client.android.utils.UriUtils;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import me.tabak.fragmentswitcher.FragmentStateArrayPagerAdapter;
import me.tabak.fragmentswitcher.FragmentSwitcher;

import yourpet.client.android.corelibrary.DeviceYearUtils;
import yourpet.client.android.corelibrary.EventBusUtil;

public class MainActivity extends PetstarActivity {
    private FragmentSwitcher mFragmentSwitcher;
    private FrameLayout mSharesFragmentContainer;
    private TextView mIndexRadioButton, mSharedRadioButton, mServicesRadioButton, mStoreRadioButton, mMeRadioButton;
    private IndexFragment mIndexFragment;
    private SharesFragment mSharedFragment;
    private ServicesFragment mServicesFragment;
    private StoreFragment mStoreFragment;
    private MeFragment mMeFragment;
    private BlurLayout mBlurLayout;
    private ImageView mCloseImageButton;
    private ImageView mPhotoImageButton;
    private ImageView mVideoImageButton;
    private ImageView mHelpImageButton;
    private FloatingActionMenu mRightLowerMenu;
    private FloatingActionButton mRightLowerButton;

    private ObjectAnimator mMenuBackgroundAnimationShow, mMenuBackgroundAnimationHide;

    /**
     * None is the state before any tab has been shown, so the first tab selection always gets
     * through the show*Fragment guards.
     */
    public static enum MenuType {
        None,
        Index,
        Shared,
        Store,
        Services,
        Me
    }

    private MenuType mCurrentMenuType = MenuType.None;

    /**
     * Time of the last Back press that showed the exit toast. 0 means the first press always
     * prompts.
     */
    private long mLastExitTime = 0;
    private boolean isShowInviteCodeWindowed;

    /**
     * A null activity is ignored. This variant and the register and share variants use the slow
     * fade-in transition; the launchTo* variants do not set a transition.
     */
    public static void launch(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, MainActivity.class);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.alpha_activityin_slow, R.anim.none_activity);
        }
    }

    /**
     * The isRegister extra is what allows checkInviteCode to show the invite window.
     */
    public static void launchFromRegister(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, MainActivity.class).putExtra("isRegister", true);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.alpha_activityin_slow, R.anim.none_activity);
        }
    }

    /**
     * The URI travels as the intent data. It is handled in onPostCreate on a fresh start and in
     * onNewIntent otherwise.
     */
    public static void launchToPublicShare(Activity activity, Uri uri) {
        if (activity != null) {
            Intent intent = new Intent(activity, MainActivity.class);
            intent.putExtra("launch", "share");
            intent.setData(uri);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.alpha_activityin_slow, R.anim.none_activity);
        }
    }

    /**
     * The "launch" values here are only read in onNewIntent. On a fresh start the saved tab, or
     * Index, is shown instead.
     */
    public static void launchToIndex(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, MainActivity.class);
            intent.putExtra("launch", "index");
            activity.startActivity(intent);
        }
    }

    public static void launchToShares(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, MainActivity.class);
            intent.putExtra("launch", "shares");
            activity.startActivity(intent);
        }
    }

    public static void launchToServices(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, MainActivity.class);
            intent.putExtra("launch", "services");
            activity.startActivity(intent);
        }
    }

    public static void launchToStore(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, MainActivity.class);
            intent.putExtra("launch", "store");
            activity.startActivity(intent);
        }
    }

    public static void launchToMe(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, MainActivity.class);
            intent.putExtra("launch", "me");
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerModule(LocationModule.class);
        setContentView(R.layout.activity_main);

        if (savedInstanceState != null) {
            mCurrentMenuType = (MenuType) savedInstanceState.getSerializable("currentMenuType");
            isShowInviteCodeWindowed = savedInstanceState.getBoolean("isShowInviteCodeWindowed");
            mLastExitTime = savedInstanceState.getLong("lastExitTime");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is written for a null tab. On restore, getSerializable then gives null, which
        // onPostCreate treats as Index.
        if (mCurrentMenuType != null) {
            outState.putSerializable("currentMenuType", mCurrentMenuType);
        }
        outState.putBoolean("isShowInviteCodeWindowed", isShowInviteCodeWindowed);
        outState.putLong("lastExitTime", mLastExitTime);
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        initView();
        // Only "share" is acted on from the starting intent. The tab values ("index", "store" and
        // so on) are only read in onNewIntent.
        String launch = getIntent().getStringExtra("launch");
        if (!TextUtils.isEmpty(launch)) {
            if ("share".equals(launch)) {
                Uri imageUri = getIntent().getData();
                handlePickImageIntent(imageUri);
            }
        }
        mIndexFragment = IndexFragment.newInstance();
        mMeFragment = MeFragment.newInstance();
        mServicesFragment = ServicesFragment.newInstance();
        mStoreFragment = StoreFragment.newInstance();
        final FragmentStateArrayPagerAdapter fragmentAdapter = new FragmentStateArrayPagerAdapter<PetstarFragment>(getSupportFragmentManager());
        mFragmentSwitcher.setAdapter(fragmentAdapter);
        // The switcher pages follow this list order: 0 Index, 1 Store, 2 Services, 3 Me. The
        // show*Fragment methods pass these indices to setCurrentItem, so reordering the list means
        // changing them too. Shares is not in this list; it lives in its own container.
        List<PetstarFragment> fragments = Arrays.asList(new PetstarFragment[]{mIndexFragment, mStoreFragment, mServicesFragment, mMeFragment});
        fragmentAdapter.addAll(fragments);

        // Restores the tab saved in onSaveInstanceState. None, and null (no saved key), fall
        // through to Index.
        if (mCurrentMenuType == MenuType.Index) {
            onClickIndex();
        } else if (mCurrentMenuType == MenuType.Shared) {
            onClickShares();
        } else if (mCurrentMenuType == MenuType.Store) {
            onClickStore();
        } else if (mCurrentMenuType == MenuType.Services) {
            onClickServices();
        } else if (mCurrentMenuType == MenuType.Me) {
            onClickMe();
        } else {
            onClickIndex();
        }

        // The shares fragment is added even when another tab is shown. loadSharesFragment only
        // adds it once, so the later call from showSharesFragment does nothing new.
        loadSharesFragment();

        // initOther is passed to the UI-thread overload with 3000, not called inline during
        // creation.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initOther();
            }
        }, 3000);
        StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(11044));
        // These registrations are undone in onRelease. Both buses deliver the onEventMainThread
        // handlers below.
        EventBusUtil.getInstance().getMessageEventBus().register(this);
        EventBusUtil.getInstance().getCommonEventBus().register(this);
    }

    @Override
    public void onGetClientLocation(final ClientLocation clientLocation, final boolean isCache) {
        // A null location is dropped. Otherwise it is forwarded to the index fragment on the UI
        // thread, provided that fragment exists.
        if (clientLocation != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mIndexFragment != null) {
                        mIndexFragment.onGetClientLocation(clientLocation, isCache);
                    }
                }
            }, 2000);
        }
    }

    @Override
    public void onGetClientLocationError(ClientException e) {
        runOnAsyncThread(new Runnable() {
            @Override
            public void run() {
                ClientLatLng clientLatLng = ClientLocationStore.getInstance().getLastClientLatLng();
                // The toast only appears when there is no last known position to fall back on.
                // With a cached one the error is silent.
                if (clientLatLng == null) {
                    ToastUtils.show(getContext(), "未获取到您的位置,请检查定位设置或权限");
                }
            }
        });
    }

    /**
     * Bugly runs before the emulator check, so the crash-report user id is set even when startup
     * stops there. On an emulator, the version check, invite code and daemon are skipped.
     */
    private void initOther() {
        initBugly();
        if (checkEmulator()) {
            return;
        }
        checkVersion();
        checkFontFile();
        checkInviteCode();
        initProcessDaemon();
    }

    /**
     * The daemon service starts only when Helper.isUsedProcessDaemon returns true.
     */
    private void initProcessDaemon() {
        if (Helper.isUsedProcessDaemon()) {
            startService(new Intent(this, DaemonService.class));
        }
    }

    private void initBugly() {
        // Visitor accounts are not tagged with a user id in crash reports.
        if (!getLoginAccount().isVistor()) {
            CrashReport.setUserId(String.valueOf(getLoginAccount().getUid()));
        }
    }

    private void checkFontFile() {
    }

    /**
     * Returns true when the app must not continue. A detection failure counts as an emulator. The
     * dialog cannot be cancelled, and its only button finishes the activity. If the activity is
     * already destroyed, it finishes without a dialog.
     */
    private boolean checkEmulator() {
        boolean flag = false;
        try {
            flag = DeviceUtils.isEmulator(getContext());
        } catch (Exception e) {
            CrashReport.postCatchedException(e);
            flag = true;
        }
        if (flag) {
            if (!isDestroyedActivity()) {
                new MaterialDialog.Builder(getActivity()).title("提示").content("不支持当前系统")
                        .cancelable(false).positiveText("确定")
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                finish();
                            }
                        }).show();
            } else {
                finish();
            }
        }
        return flag;
    }

    private void checkVersion() {
        BusinessControllers.getInstance().checkVersion(getLoginAccount(), new Listener<CheckVersionBean>() {
            @Override
            public void onNext(Controller controller, final CheckVersionBean checkVersionBean, Object... otherResults) {
                // flag 2 is an optional update. It is skipped when Helper.isCheckedVersion returns
                // true, and can be put off with the negative button. flag 3 is forced: no negative
                // button, not cancellable, and the activity finishes after the download starts.
                // Any other flag, and any error, shows nothing.
                if (checkVersionBean.flag == 2) {
                    //更新
                    boolean isCheck = Helper.isCheckedVersion(MainActivity.this);
                    if (isCheck) {
                        return;
                    }
                    new MaterialDialog.Builder(getActivity()).title(checkVersionBean.title).content(checkVersionBean.content).positiveText("立即更新")
                            .negativeText("稍后更新").callback(
                            new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    downloadAPK(checkVersionBean.url, checkVersionBean.openType);
                                }
                            }
                    ).show();
                } else if (checkVersionBean.flag == 3) {
                    new MaterialDialog.Builder(getActivity()).title(checkVersionBean.title).content(checkVersionBean.content)
                            .cancelable(false)
                            .callback(
                            new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    downloadAPK(checkVersionBean.url, checkVersionBean.openType);
                                    finish();
                                }
                            }
                    ).positiveText("立即更新").show();
                }
            }

            @Override
            public void onComplete(Controller controller) {

            }

            @Override
            public void onError(Controller controller, ClientException e) {
            }
        });
    }

    private void checkInviteCode() {
        boolean isRegister = getIntent().getBooleanExtra("isRegister", false);
        // Shown once, and only for launches from launchFromRegister. The flag is set before the
        // request and survives recreation through saved state, so a failed request is not retried.
        if (isRegister && !isShowInviteCodeWindowed) {
            isShowInviteCodeWindowed = true;
            Account account = AccountManager.getInstance()
                    .getLoginAccount();
            // The window is built only after the task info arrives, using coinCount from the
            // result.
            ShopController.getInstance().getTaskInfo(account, 5,
                    new Listener<ScoreTaskBean>() {
                        @Override
                        public void onNext(Controller controller, ScoreTaskBean result,
                                           Object... otherResults) {
                            InviteCodeWindow inviteCodeWindow = new InviteCodeWindow(
                                    MainActivity.this);
                            inviteCodeWindow.show(findViewById(R.id.invite_code_parent),
                                    String.valueOf(result.coinCount));
                        }
                    });
        }
    }

    /**
     * openType 0 and 1 download the APK directly. 2 opens the URL in the in-app web view. 3 hands
     * it to an external browser, with a toast if no app can take it. Other values do nothing.
     */
    private void downloadAPK(String downloadUrl, int type) {
        if (type == 0 || type == 1) {
            DownloadManager.downloadUpdateApkFile(getApplicationContext(), downloadUrl);
        } else if (type == 2) {
            PublicWebViewActivity.launch(getActivity(), downloadUrl, "");
        } else if (type == 3) {
            Intent intent = IntentUtils.openLink(downloadUrl);
            if (IntentUtils.isIntentAvailable(getContext(), intent)) {
                startActivity(intent);
            } else {
                ToastUtils.show(getContext(), "无法调用浏览器");
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        reloadUnReadMessageCount();
        runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                ClientLocation currentLocation = ClientLocationStore.getInstance().getLastClientLocation();
                if (currentLocation != null) {
                    // Refresh the location once the cached one is older than 30 minutes
                    if (Math.abs(System.currentTimeMillis() - currentLocation.time) > 1800000L) {
                        getLocationModule().getClientLocation(false, true, true);
                    }
                }
            }
        });
    }

    /**
     * Posts a SinglePlayEvent with 0 on the common bus so videos listening there stop.
     */
    private void stopAllPlayVideo() {
        EventBusUtil.getInstance().getCommonEventBus()
                .post(new SinglePlayVideoView.SinglePlayEvent(0));
    }

    private void initView() {
        mFragmentSwitcher = (FragmentSwitcher) findViewById(R.id.main_switcher);
        mSharesFragmentContainer = (FrameLayout) findViewById(R.id.shares_fragment_container);
        mIndexRadioButton = (TextView) findViewById(R.id.index);
        mSharedRadioButton = (TextView) findViewById(R.id.shared);
        mStoreRadioButton = (TextView) findViewById(R.id.store);
        mServicesRadioButton = (TextView) findViewById(R.id.services);
        mMeRadioButton = (TextView) findViewById(R.id.me);
        mIndexRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickIndex();
            }
        });


        mSharedRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickShares();
            }
        });

        mServicesRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickServices();
            }
        });

        mStoreRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickStore();
            }
        });

        mMeRadioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickMe();
            }
        });
    }

    private void onClickIndex() {
        ViewUtils.setTopDrawable(mIndexRadioButton, R.drawable.ic_home_light);
        ViewUtils.setTopDrawable(mSharedRadioButton, R.drawable.main_bottom_bar_share_grey);
        ViewUtils.setTopDrawable(mServicesRadioButton, R.drawable.main_bottom_bar_services_grey);
        ViewUtils.setTopDrawable(mStoreRadioButton, R.drawable.main_bottom_bar_store_grey);
        ViewUtils.setTopDrawable(mMeRadioButton, R.drawable.main_bottom_bar_me_grey);

        // The selected tab uses color vi and all the others c999999. Each onClick method sets all
        // five buttons, so the previous tab needs no separate reset.
        mIndexRadioButton.setTextColor(getResources().getColor(R.color.vi));
        mSharedRadioButton.setTextColor(getResources().getColor(R.color.c999999));
        mServicesRadioButton.setTextColor(getResources().getColor(R.color.c999999));
        mStoreRadioButton.setTextColor(getResources().getColor(R.color.c999999));
        mMeRadioButton.setTextColor(getResources().getColor(R.color.c999999));

        showIndexFragment();
        // Index, Shares, Services and Me hide the store button. Only onClickStore shows it.
        hideStoreFloatActionButtom();
        StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(11045));
    }

    private void onClickShares() {
        ViewUtils.setTopDrawable(mIndexRadioButton, R.drawable.ic_home_gray);
        ViewUtils.setTopDrawable(mSharedRadioButton, R.drawable.main_bottom_bar_share_light);
        ViewUtils.setTopDrawable(mServicesRadioButton, R.drawable.main_bottom_bar_services_grey);
        ViewUtils.setTopDrawable(mStoreRadioButton, R.drawable.main_bottom_bar_store_grey);
        ViewUtils.setTopDrawable(mMeRadioButton, R.drawable.main_bottom_bar_me_grey);

        mIndexRadioButton.setTextColor(getResources().getColor(R.color.c999999));
        mSharedRadioButton.setTextColor(getResources().getColor(R.color.vi));
        mServicesRadioButton.setTextColor(getResources().getColor(R.color.c999999));
        mStoreRadioButton.setTextColor(getResources().getColor(R.color.c999999));
        mMeRadioButton.setTextColor(getResources().getColor(R.color.c999999));

        showSharesFragment();
        hideStoreFloatActionButtom();
        StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(11046));
    }

    private void onClickServices() {
        ViewUtils.setTopDrawable(mIndexRadioButton, R.drawable.ic_home_gray);
        ViewUtils.setTopDrawable(mSharedRadioButton, R.drawable.main_bottom_bar_share_grey);
        ViewUtils.setTopDrawable(mServicesRadioButton, R.drawable.main_bottom_bar_services_light);
        ViewUtils.setTopDrawable(mStoreRadioButton, R.drawable.main_bottom_bar_store_grey);
        ViewUtils.setTopDrawable(mMeRadioButton, R.drawable.main_bottom_bar_me_grey);

        mIndexRadioButton.setTextColor(getResources().getColor(R.color.c999999));
        mSharedRadioButton.setTextColor(getResources().getColor(R.color.c999999));
        mServicesRadioButton.setTextColor(getResources().getColor(R.color.vi));
        mStoreRadioButton.setTextColor(getResources().getColor(R.color.c999999));
        mMeRadioButton.setTextColor(getResources().getColor(R.color.c999999));

        showServicesFragment();
        hideStoreFloatActionButtom();
        StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(11048));
    }

    private void onClickStore() {
        ViewUtils.setTopDrawable(mIndexRadioButton, R.drawable.ic_home_gray);
        ViewUtils.setTopDrawable(mSharedRadioButton, R.drawable.main_bottom_bar_share_grey);
        ViewUtils.setTopDrawable(mServicesRadioButton, R.drawable.main_bottom_bar_services_grey);
        ViewUtils.setTopDrawable(mStoreRadioButton, R.drawable.main_bottom_bar_store_light);
        ViewUtils.setTopDrawable(mMeRadioButton, R.drawable.main_bottom_bar_me_grey);

        mIndexRadioButton.setTextColor(getResources().getColor(R.color.c999999));
        mSharedRadioButton.setTextColor(getResources().getColor(R.color.c999999));
        mServicesRadioButton.setTextColor(getResources().getColor(R.color.c999999));
        mStoreRadioButton.setTextColor(getResources().getColor(R.color.vi));
        mMeRadioButton.setTextColor(getResources().getColor(R.color.c999999));

        showStoreFragment();
        showStoreFloatActionButtom();
        StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(11047));
    }

    private void onClickMe() {
        ViewUtils.setTopDrawable(mIndexRadioButton, R.drawable.ic_home_gray);
        ViewUtils.setTopDrawable(mSharedRadioButton, R.drawable.main_bottom_bar_share_grey);
        ViewUtils.setTopDrawable(mServicesRadioButton, R.drawable.main_bottom_bar_services_grey);
        ViewUtils.setTopDrawable(mStoreRadioButton, R.drawable.main_bottom_bar_store_grey);
        ViewUtils.setTopDrawable(mMeRadioButton, R.drawable.main_bottom_bar_me_light);

        mIndexRadioButton.setTextColor(getResources().getColor(R.color.c999999));
        mSharedRadioButton.setTextColor(getResources().getColor(R.color.c999999));
        mServicesRadioButton.setTextColor(getResources().getColor(R.color.c999999));
        mStoreRadioButton.setTextColor(getResources().getColor(R.color.c999999));
        mMeRadioButton.setTextColor(getResources().getColor(R.color.vi));

        showMeFragment();
        hideStoreFloatActionButtom();
        StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(11049));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String launch = intent.getStringExtra("launch");
        if (!TextUtils.isEmpty(launch)) {
            if ("index".equals(launch)) {
                onClickIndex();
            } else if ("shares".equals(launch)) {
                onClickShares();
            } else if ("services".equals(launch)) {
                onClickServices();
            } else if ("store".equals(launch)) {
                onClickStore();
            } else if ("me".equals(launch)) {
                onClickMe();
            } else if ("share".equals(launch)) {
                Uri imageUri = intent.getData();
                handlePickImageIntent(imageUri);
            }
            // Runs for any non-empty "launch" value, including ones that match no branch. An empty
            // or missing value leaves the other activities open.
            ActivitiesHelper.getInstance().closeExcept(MainActivity.class);
        }
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        EventBusUtil.getInstance().getMessageEventBus().unregister(this);
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
    }

    /**
     * Square images go straight to the prettify screen. Any other shape is sent to the crop screen
     * first, with request code 64007. A null URI, or any exception while resolving the file or
     * reading its size, drops the share silently.
     */
    private void handlePickImageIntent(Uri imageUri) {
        try {
            if (imageUri != null) {
                File file = new File(UriUtils.getFromMediaUri(getContext(), imageUri));
                Uri newImageUri = Uri.fromFile(file);
                int[] size = BitmapUtils.getBitmapSize(file);
                if (size[0] == size[1]) {
                    onChoiceImage(newImageUri);
                } else {
                    PhotoCropActivity.launchForResult(getActivity(), newImageUri, PickerModule.REQUEST_CODE_CROP);
                }
            }
        } catch (Exception e) {
        }
    }


    @Override
    public void onChoiceImage(Uri photoUri) {
        Bundle params = new Bundle();
        // Flag passed to the prettify screen for where to go after sharing.
        params.putBoolean("jumpToAttention", true);
        PhotoPrettifyActivity
                .launchToShare(MainActivity.this.getActivity(), photoUri, params);
    }

    /**
     * Returns the tab last recorded by the show*Fragment methods, which is None before the first
     * one.
     */
    public MenuType getCurrentMenuType() {
        return mCurrentMenuType;
    }

    private void showIndexFragment() {
        // The guard makes a repeated tap on the same tab a no-op, so videos are not stopped and
        // the tip is not re-checked. mCurrentMenuType starts as None, so the first call always
        // passes.
        if (mCurrentMenuType != MenuType.Index) {
            // Stops videos playing through the common event bus and, below, those in the shares
            // fragment. Otherwise playback would continue behind the newly shown page.
            stopAllPlayVideo();
            mCurrentMenuType = MenuType.Index;
            mFragmentSwitcher.setCurrentItem(0);
            mFragmentSwitcher.setVisibility(View.VISIBLE);
            mSharesFragmentContainer.setVisibility(View.GONE);
            if (mSharedFragment != null) {
                mSharedFragment.stopAllPlayVideo();
            }

            // The tip is tracked per account by prefixing the uuid. Dismissing it clears both the
            // shared key and the per-account key.
            if (ClientUtils.isFirstOpenApp(getContext(),
                    getLoginAccount().getUuid() + "index_tip")) {
                View indexTipStatusBarFlag = findViewById(R.id.index_tip_point_top_flag);
                // The extra top spacer is shown only in full-screen mode, so the tip clears the
                // status bar.
                if (Helper.isFullScreen()) {
                    indexTipStatusBarFlag.setVisibility(View.VISIBLE);
                } else {
                    indexTipStatusBarFlag.setVisibility(View.GONE);
                }
                final View indexTipLayout = findViewById(R.id.index_tip_layout);
                indexTipLayout.setVisibility(View.VISIBLE);
                indexTipLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClickNotFast(View v) {
                        ClientUtils.setFirstOpenApp(getContext(), "index_tip", false);
                        ClientUtils.setFirstOpenApp(getContext(),
                                getLoginAccount().getUuid() + "index_tip", false);
                        indexTipLayout.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    /**
     * Time of the last tap on Shares while already on it. It is kept only in memory.
     */
    private long mLastClickSharesFragmentTime = 0;

    private void showSharesFragment() {
        // Tapping Shares again while it is already shown does not switch anything. Two taps under
        // 400 ms apart scroll the list to its head. Example: taps at t and t+300 ms jump; taps at
        // t and t+500 ms only restart the timer.
        if (mCurrentMenuType == MenuType.Shared) {
            if (System.currentTimeMillis() - mLastClickSharesFragmentTime < 400
                    && mSharedFragment != null) {
                mSharedFragment.jumpToListHead();
            }
            mLastClickSharesFragmentTime = System.currentTimeMillis();
        } else {
            mCurrentMenuType = MenuType.Shared;
            mFragmentSwitcher.setVisibility(View.GONE);
            mSharesFragmentContainer.setVisibility(View.VISIBLE);
            loadSharesFragment();
            if (mSharedFragment != null) {
                mSharedFragment.startViewpagerScroll();
            }
            if (ClientUtils.isFirstOpenApp(getContext(),
                    getLoginAccount().getUuid() + "share_camera_tip")) {
                View newUserTipStatusBarFlag = findViewById(R.id.tip_point_top_flag);
                if (Helper.isFullScreen()) {
                    newUserTipStatusBarFlag.setVisibility(View.VISIBLE);
                } else {
                    newUserTipStatusBarFlag.setVisibility(View.GONE);
                }
                final View newUserTip = findViewById(R.id.tip_layout_share);
                newUserTip.setVisibility(View.VISIBLE);
                newUserTip.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClickNotFast(View v) {
                        ClientUtils.setFirstOpenApp(getContext(), "share_camera_tip", false);
                        ClientUtils.setFirstOpenApp(getContext(),
                                getLoginAccount().getUuid() + "share_camera_tip", false);
                        newUserTip.setVisibility(View.GONE);
                    }

                });
            }
        }
    }

    /**
     * The fragment is created and committed into its container only once.
     */
    private void loadSharesFragment() {
        if (mSharedFragment == null) {
            mSharedFragment = SharesFragment.newInstance();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.shares_fragment_container, mSharedFragment).commit();
        }
    }

    private void showStoreFragment() {
        if (mCurrentMenuType != MenuType.Store) {
            mCurrentMenuType = MenuType.Store;
            stopAllPlayVideo();
            mFragmentSwitcher.setCurrentItem(1);
            mFragmentSwitcher.setVisibility(View.VISIBLE);
            mSharesFragmentContainer.setVisibility(View.GONE);
            if (mSharedFragment != null) {
                mSharedFragment.stopAllPlayVideo();
            }
        }
    }

    private void showServicesFragment() {
        if (mCurrentMenuType != MenuType.Services) {
            mCurrentMenuType = MenuType.Services;
            stopAllPlayVideo();
            mFragmentSwitcher.setCurrentItem(2);
            mFragmentSwitcher.setVisibility(View.VISIBLE);
            mSharesFragmentContainer.setVisibility(View.GONE);
            if (mSharedFragment != null) {
                mSharedFragment.stopAllPlayVideo();
            }
        }
    }

    private void showMeFragment() {
        if (mCurrentMenuType != MenuType.Me) {
            mCurrentMenuType = MenuType.Me;
            stopAllPlayVideo();
            mFragmentSwitcher.setCurrentItem(3);
            mFragmentSwitcher.setVisibility(View.VISIBLE);
            mSharesFragmentContainer.setVisibility(View.GONE);
            if (mSharedFragment != null) {
                mSharedFragment.stopAllPlayVideo();
            }
            // The unread count is reloaded each time the Me tab is entered, as well as in
            // onResume.
            reloadUnReadMessageCount();
            if (ClientUtils.isFirstOpenApp(getContext(),
                    getLoginAccount().getUuid() + "me_fragment_tip")) {
                View meTipStatusBarFlag = findViewById(R.id.me_tip_point_top_flag);
                if (Helper.isFullScreen()) {
                    meTipStatusBarFlag.setVisibility(View.VISIBLE);
                } else {
                    meTipStatusBarFlag.setVisibility(View.GONE);
                }
                // Same per-account tip handling as the index and shares tips, keyed by
                // "me_fragment_tip".
                final View meTipLayout = findViewById(R.id.me_tip_layout);
                meTipLayout.setVisibility(View.VISIBLE);
                meTipLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClickNotFast(View v) {
                        ClientUtils.setFirstOpenApp(getContext(), "me_fragment_tip", false);
                        ClientUtils.setFirstOpenApp(getContext(),
                                getLoginAccount().getUuid() + "me_fragment_tip", false);
                        meTipLayout.setVisibility(View.GONE);
                    }
                });
            }
        }
    }

    /**
     * Built lazily on the first showHover call.
     */
    private void initSharesHover() {

        mBlurLayout = (BlurLayout) findViewById(R.id.blur_layout);
        // Inflate the share hover layout
        View hover = LayoutInflater.from(this).inflate(R.layout.share_main_hover, null);
        if (Helper.isFullScreen()) {
            hover.findViewById(R.id.statusbar_flag).setVisibility(View.VISIBLE);
        } else {
            hover.findViewById(R.id.statusbar_flag).setVisibility(View.GONE);
        }
        // Look up the hover menu items
        mPhotoImageButton = (ImageView) hover.findViewById(R.id.camera_icon);
        mVideoImageButton = (ImageView) hover.findViewById(R.id.video_icon);
        // mHelpImageButton holds the album icon. HoverItemClickListener tells the buttons apart by
        // view id.
        mHelpImageButton = (ImageView) hover.findViewById(R.id.album_icon);
        mCloseImageButton = (ImageView) hover.findViewById(R.id.close_icon);


        // Returning true swallows every touch on the blur layer so nothing underneath reacts while
        // the hover is up.
        mBlurLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Set custom layout to be added to the window
        mBlurLayout.setHoverView(hover);
        // The flip animations for the three share icons are added only when DeviceYearUtils
        // reports a level above 1. The close icon always gets its rotate animation.
        if (DeviceYearUtils.getDeviceLevel(getContext()) > 1) {
            mBlurLayout.addChildAppearAnimatorWithFlip(hover, R.id.camera_icon);
            mBlurLayout.addChildDisappearAnimatorWithFlip(hover, R.id.camera_icon);

            mBlurLayout.addChildAppearAnimatorWithFlip(hover, R.id.video_icon);
            mBlurLayout.addChildDisappearAnimatorWithFlip(hover, R.id.video_icon);

            mBlurLayout.addChildAppearAnimatorWithFlip(hover, R.id.album_icon);
            mBlurLayout.addChildDisappearAnimatorWithFlip(hover, R.id.album_icon);
        }

        mBlurLayout.addChildAppearAnimatorWithRotate(hover, R.id.close_icon);
        mBlurLayout.addChildDisappearAnimatorWithRotate(hover, R.id.close_icon);
    }

    public void showHover() {
        showHover(0);
    }

    /**
     * The click listeners are bound in onStart of the appear listener, so each showing uses the
     * publicPetId of that call. The no-argument overload passes 0.
     */
    public void showHover(final long publicPetId) {
        if (mBlurLayout == null) {
            initSharesHover();
        }
        mBlurLayout.addAppearListener(new BlurLayout.AppearListener() {
            @Override
            public void onStart() {
                HoverItemClickListener hoverItemClickListener = new HoverItemClickListener(
                        publicPetId);
                mPhotoImageButton.setOnClickListener(hoverItemClickListener);
                mVideoImageButton.setOnClickListener(hoverItemClickListener);
                mHelpImageButton.setOnClickListener(hoverItemClickListener);
                mCloseImageButton.setOnClickListener(hoverItemClickListener);
            }

            @Override
            public void onEnd() {

            }
        });
        mBlurLayout.showHover();
        StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12003));
    }

    private class HoverItemClickListener extends OnClickListener {
        private long publicPetId;

        public HoverItemClickListener(long publicPetId) {
            this.publicPetId = publicPetId;
        }

        @Override
        public void onClickNotFast(View v) {
            // Every hover button dismisses the hover first. The close icon does nothing beyond
            // that.
            mBlurLayout.dismissHover();
            if (v.getId() == R.id.camera_icon) {
                getPickerModule().launchCameraToShareForResult(true, publicPetId);
                StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(10196));
            } else if (v.getId() == R.id.video_icon) {
                getPickerModule().launchRecorderToShare(true, publicPetId);
                StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(10198));
            } else if (v.getId() == R.id.album_icon) {
                getPickerModule().launchPickerToShareForResult(true, publicPetId);
                StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(10197));
            } else if (v.getId() == R.id.close_icon) {

            }
        }
    }

    /**
     * Back is handled in this order: the index fragment, then an open hover, then the open store
     * menu, then the shares fragment, and only then the exit prompt. Back is reported as consumed
     * in every branch except the first. Other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isConsume = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mIndexFragment != null && mIndexFragment.onKeyDown()) {
                isConsume = super.onKeyDown(keyCode, event);
            } else if (mBlurLayout != null
                    && mBlurLayout.getHoverStatus() == BlurLayout.HOVER_STATUS.APPEARED) {
                mBlurLayout.dismissHover();
            } else if (mRightLowerMenu != null && mRightLowerMenu.isOpen()) {
                mRightLowerMenu.close(true);
            } else if (mSharedFragment == null || !mSharedFragment.onBackKeyDown()) {
                exitApp();
            }
        } else {
            isConsume = super.onKeyDown(keyCode, event);
        }
        return isConsume;
    }

    /**
     * Needs two Back presses within 1000 ms. The second one sends the user to the home screen with
     * a HOME intent instead of finishing this activity. mLastExitTime is kept across recreation.
     */
    private void exitApp() {
        if ((System.currentTimeMillis() - mLastExitTime) > 1000) {
            Toast.makeText(getContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
            mLastExitTime = System.currentTimeMillis();
        } else {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
        }
    }

    /**
     * Builds the store button and its menu once; the null check on mRightLowerButton guards later
     * calls. mRightLowerMenu is created in the same pass, so the back-key and background handlers
     * can only see it after the first visit to Store.
     */
    private void initStoreFloatingActionMenu() {
        if (mRightLowerButton == null) {
            // Tapping the dimmed background closes the open store menu.
            getUIModule().setViewInertOnClickListener(R.id.menu_background, new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    mRightLowerMenu.close(true);
                }
            });
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            final RelativeLayout menuLayout = (RelativeLayout) layoutInflater.inflate(R.layout.mall_menu_icon_layout, null);
            final RelativeLayout menuBtnLayout = (RelativeLayout) menuLayout.findViewById(R.id.menu_ly);
            final ImageView closeBtn = (ImageView) menuLayout.findViewById(R.id.close_icon);
            final TextView fabTextNew = (TextView) menuLayout.findViewById(R.id.label);

            final int margin = getContext().getResources().getDimensionPixelSize(R.dimen.margin_10);
            // The main button is eight times margin_10. For example, a 30 px margin gives a 240 px
            // button.
            mRightLowerButton = new FloatingActionButton.Builder(getActivity())
                    .setContentView(menuLayout)
                    .setBackgroundDrawable(R.drawable.button_action_selector_red)
                    .build();
            mRightLowerButton.getLayoutParams().width = margin * 8;
            mRightLowerButton.getLayoutParams().height = margin * 8;

            final int subSize = getContext().getResources().getDimensionPixelSize(R.dimen.store_action_button_size);
            final SubActionButton.Builder rLSubBuilder = new SubActionButton.Builder(getActivity())
                    .setLayoutParams(new FrameLayout.LayoutParams(subSize, subSize))
                    .setBackgroundDrawable(getResources().getDrawable(R.drawable.mall_float_action_menu_layout_bg_selector));

            RelativeLayout actionLayout1 = (RelativeLayout) layoutInflater.inflate(R.layout.mall_action_button_layout, null);
            RelativeLayout actionLayout2 = (RelativeLayout) layoutInflater.inflate(R.layout.mall_action_button_layout, null);
            RelativeLayout actionLayout3 = (RelativeLayout) layoutInflater.inflate(R.layout.mall_action_button_layout, null);
            ImageView rlIcon1 = (ImageView) actionLayout1.findViewById(R.id.icon);
            ImageView rlIcon2 = (ImageView) actionLayout2.findViewById(R.id.icon);
            ImageView rlIcon3 = (ImageView) actionLayout3.findViewById(R.id.icon);
            TextView textView1 = (TextView) actionLayout1.findViewById(R.id.text);
            TextView textView2 = (TextView) actionLayout2.findViewById(R.id.text);
            TextView textView3 = (TextView) actionLayout3.findViewById(R.id.text);
            textView1.setText("个人中心");
            textView2.setText("分类");
            textView3.setText("购物车");

            rlIcon1.setImageDrawable(getResources().getDrawable(R.drawable.mall_float_action_menu_me_icon));
            rlIcon2.setImageDrawable(getResources().getDrawable(R.drawable.mall_float_action_menu_classify_icon));
            rlIcon3.setImageDrawable(getResources().getDrawable(R.drawable.mall_float_action_menu_shopping_carts_icon));

            // One builder is reused. Each build takes the content view set just before it, so
            // every sub-button gets its own inflated layout.
            final SubActionButton actionBtn1 = rLSubBuilder.setContentView(actionLayout1).build();
            final SubActionButton actionBtn2 = rLSubBuilder.setContentView(actionLayout2).build();
            final SubActionButton actionBtn3 = rLSubBuilder.setContentView(actionLayout3).build();

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The menu is closed before the page is opened, and the page opens through the
                    // delayed UI-thread call with 500. Buttons are matched by identity against the
                    // three sub-buttons.
                    if (mRightLowerMenu.isOpen()) {
                        mRightLowerMenu.close(true);
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (v.equals(actionBtn1)) {
                                // An empty URL from the store fragment means the tap does nothing,
                                // with no statistic and no page.
                                if (mStoreFragment != null && !TextUtils.isEmpty(mStoreFragment.getMallUserCenterUrl())) {
                                    ServicesStatistics.addStatisticEvent(14020);
                                    PublicWebViewActivity.launch(getActivity(),
                                            WebUrlConfig.getMallWebUrl(mStoreFragment.getMallUserCenterUrl(),
                                                    getLoginAccount().getUid()), "个人中心");
                                }
                            } else if (v.equals(actionBtn2)) {
                                if (mStoreFragment != null && !TextUtils.isEmpty(mStoreFragment.getMallCategoryUrl())) {
                                    ServicesStatistics.addStatisticEvent(14021);
                                    PublicWebViewActivity.launch(getActivity(),
                                            WebUrlConfig.getMallWebUrl(mStoreFragment.getMallCategoryUrl(),
                                                    getLoginAccount().getUid()), "商品分类");
                                }
                            } else if (v.equals(actionBtn3)) {
                                if (mStoreFragment != null && !TextUtils.isEmpty(mStoreFragment.getMallShoppingCartUrl())) {
                                    ServicesStatistics.addStatisticEvent(14022);
                                    PublicWebViewActivity.launch(getActivity(),
                                            WebUrlConfig.getMallWebUrl(mStoreFragment.getMallShoppingCartUrl(),
                                                    getLoginAccount().getUid()), "购物车");
                                }
                            }
                        }
                    }, 500);
                }
            };

            actionBtn1.setOnClickListener(listener);
            actionBtn2.setOnClickListener(listener);
            actionBtn3.setOnClickListener(listener);

            mRightLowerMenu = new FloatingActionMenu.Builder(getActivity())
                    .addSubActionView(actionBtn1)
                    .addSubActionView(actionBtn2)
                    .addSubActionView(actionBtn3)
                    .attachTo(mRightLowerButton)
                    .build();
            // When open, the main button shows the close icon and switches background. When
            // closed, it restores the label and the red background. The dim layer fades in or out
            // to match.
            mRightLowerMenu.setStateChangeListener(new FloatingActionMenu.MenuStateChangeListener() {
                @Override
                public void onMenuOpened(FloatingActionMenu menu) {
                    fabTextNew.setVisibility(View.GONE);
                    menuBtnLayout.setVisibility(View.GONE);
                    closeBtn.setVisibility(View.VISIBLE);
                    mRightLowerButton.setBackgroundResource(R.drawable.button_action_selector);
                    showStoreMenuBackground();
                }

                @Override
                public void onMenuClosed(FloatingActionMenu menu) {
                    fabTextNew.setVisibility(View.VISIBLE);
                    menuBtnLayout.setVisibility(View.VISIBLE);
                    closeBtn.setVisibility(View.GONE);
                    mRightLowerButton.setBackgroundResource(R.drawable.button_action_selector_red);
                    hideStoreMenuBackground();
                }
            });
        }
    }

    private void showStoreMenuBackground() {
        // The animators are created once and reused. The view is made visible as the show
        // animation starts, so the fade-in can be seen.
        if (mMenuBackgroundAnimationShow == null) {
            mMenuBackgroundAnimationShow = ObjectAnimator.ofFloat(findViewById(R.id.menu_background), "alpha", 0F, 1F);
            mMenuBackgroundAnimationShow.setDuration(400);
            mMenuBackgroundAnimationShow.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    findViewById(R.id.menu_background).setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    findViewById(R.id.menu_background).setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
        }
        mMenuBackgroundAnimationShow.start();
    }

    private void hideStoreMenuBackground() {
        if (mMenuBackgroundAnimationHide == null) {
            mMenuBackgroundAnimationHide = ObjectAnimator.ofFloat(findViewById(R.id.menu_background), "alpha", 1F, 0F);
            mMenuBackgroundAnimationHide.setDuration(400);
            mMenuBackgroundAnimationHide.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    findViewById(R.id.menu_background).setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // Set to GONE only after the fade-out ends, so the layer stops catching
                    // touches once hidden.
                    findViewById(R.id.menu_background).setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
        }
        mMenuBackgroundAnimationHide.start();
    }

    /**
     * Only the Store tab shows the floating button. Every other tab hides it, and hiding before it
     * exists is a no-op.
     */
    private void showStoreFloatActionButtom() {
        initStoreFloatingActionMenu();
        if (mRightLowerButton != null) {
            mRightLowerButton.setVisibility(View.VISIBLE);
        }
    }

    private void hideStoreFloatActionButtom() {
        if (mRightLowerButton != null) {
            mRightLowerButton.setVisibility(View.GONE);
        }
    }

    /**
     * Every handler here checks for a destroyed activity first, since events can arrive after
     * teardown.
     */
    public void onEventMainThread(ChatRecordChangeEvent event) {
        if (!isDestroyedActivity()) {
            // A negative count is not pushed to the badge, but the count is reloaded from the
            // controller either way.
            if (event.count >= 0) {
                setUnReadMessageCount(event.count);
            }
            reloadUnReadMessageCount();
        }
    }

    public void onEventMainThread(JumpToSharesEvent event) {
        if (!isDestroyedActivity()) {
            onClickShares();
        }
    }

    public void onEventMainThread(JumpToStoreEvent event) {
        if (!isDestroyedActivity()) {
            onClickStore();
        }
    }

    public void onEventMainThread(AccountPetInfoChangeEvent event) {
        if (!isDestroyedActivity()) {
            // Reads the switcher position, not mCurrentMenuType. The card data is marked stale
            // only while page 0 is not the current item, and is reloaded later.
            if (mIndexFragment != null
                    && mFragmentSwitcher.getCurrentItem() != 0) {
                mIndexFragment.setNeedRefreshCardData(true);
            }
        }
    }

    private void setUnReadMessageCount(int count) {
        if (mMeFragment != null) {
            mMeFragment.setUnReadMessageCount(count);
        }
        // The badge sits on the Me tab button, alongside the count passed to MeFragment.
        BadgeUtils.setCount(mMeRadioButton, count, 0, 0);
    }

    private void reloadUnReadMessageCount() {
        MessagingController.getInstance()
                .getUnReadedCount(getLoginAccount(), new Listener<Long>() {

                    @Override
                    public void onNext(Controller controller, Long result, Object... otherResults) {
                        // A null result shows as 0. The Long is narrowed with intValue.
                        setUnReadMessageCount(result == null ? 0 : result.intValue());
                    }
                });
    }
}

/*
 * Shows the services screen: a grid of entry tiles that each log a statistics event and open
 * another screen, with an ad banner above them. The ad list lives in mAdBeans, survives in
 * instance state, is loaded from the local business store on a background thread when empty, and
 * is rebound to the banner when a ReceiveAdEvent arrives on the message bus. When the base class
 * already holds a root view it is reused and initView is skipped. The banner auto-scrolls only
 * between onResume and onPause, and tiles named in the account's disabled string are hidden.
 */
package callara.client.android.petstar.ui.main;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import callara.client.android.library.WebUrlConfig;
import callara.client.android.library.bean.AdBean;
import callara.client.android.library.controller.StatisticsController;
import callara.client.android.library.events.message.ReceiveAdEvent;
import callara.client.android.library.hardware.HardwareManager;
import callara.client.android.library.socket.bean.ReceiveAdMessageRequestBody;
import callara.client.android.library.statistics.CommonStatistics;
import callara.client.android.petstar.PetstarFragment;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.find.adopt.AdoptPetActivity;
import callara.client.android.petstar.ui.find.app.AppActivity;
import callara.client.android.petstar.ui.find.cityshop.ShopMainActivity;
import callara.client.android.petstar.ui.find.game.GameActivity;
import callara.client.android.petstar.ui.find.help.ExpertHelpActivity;
import callara.client.android.petstar.ui.find.mate.MatePetActivity;
import callara.client.android.petstar.ui.find.tools.ToolsTypeActivity;
import callara.client.android.petstar.ui.hardware.HardWareMainActivity;
import callara.client.android.petstar.ui.hardware.HardWareWalkActivity;
import callara.client.android.petstar.ui.news.NewsMainActivity;
import callara.client.android.petstar.ui.pet.me.AddPetActivity;
import callara.client.android.petstar.ui.publicview.AdsView;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.webview.PublicWebViewActivity;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.utils.LocalPreferencesHelper;

import java.io.Serializable;
import java.util.List;

import yourpet.client.android.corelibrary.EventBusUtil;

public class ServicesFragment extends PetstarFragment {
    /**
     * Bundle key under which the current ad list is saved in onSaveInstanceState and read back in
     * onCreate.
     */
    private static final String KEY_LAST_ADS  = "lastAds";
    private TextView mHardwareDescribe;

    public static ServicesFragment newInstance() {
        ServicesFragment fragment = new ServicesFragment();
        return fragment;
    }

    private AdsView mAdsView;
    private TitleBar mTitleBar;
    /**
     * Last ad list shown in the banner; null until restored from state or loaded by initAds, and
     * checked by onCheckData to decide whether a load is needed.
     */
    private List<AdBean> mAdBeans;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-null bundle means the fragment is being recreated, so the saved ad list is
        // restored and onCheckData will not load again unless it is empty.
        if (savedInstanceState != null) {
            mAdBeans = (List<AdBean>) savedInstanceState.getSerializable(KEY_LAST_ADS);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The cast needs the list's runtime type to be Serializable; nothing is written while no
        // ads have been loaded.
        if (outState != null && mAdBeans != null) {
            outState.putSerializable(KEY_LAST_ADS, (Serializable) mAdBeans);
        }
    }

    /**
     * Set in onCreateView and read in onViewCreated, so initView runs only for a freshly inflated
     * layout and not for a reused one.
     */
    private boolean isNeedInitView = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;

        // A root view kept by the base class already has its listeners and fields wired, so it is
        // returned as is.
        if (getRootView() != null) {
            isNeedInitView = false;
            rootView = getRootView();
        } else {
            isNeedInitView = true;
            rootView = inflater.inflate(R.layout.fragment_services, null);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Views are looked up through getRootView() inside initView, so this runs only after
        // onCreateView has produced the root.
        if (isNeedInitView) {
            initView();
        }
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();

        // Binds whatever ads were restored from state; mAdBeans may still be null here on a first
        // launch.
        if (mAdsView != null) {
            mAdsView.bindData(mAdBeans, getActivity());
        }

        // Registered here and unregistered in onRelease; onEventMainThread receives ad updates
        // only between those two calls.
        EventBusUtil.getInstance().getMessageEventBus().register(this);
    }

    @Override
    protected void onCheckData() {
        super.onCheckData();

        // Only an empty or missing list triggers a load, so ads restored from state are not
        // fetched again.
        if (mAdBeans == null || mAdBeans.isEmpty()) {
            initAds();
        }
    }

    @Override
    protected void onRelease() {
        super.onRelease();

        // Pairs with the register call in onPostCreate so the bus stops delivering ad events to
        // this fragment.
        EventBusUtil.getInstance().getMessageEventBus().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Banner scrolling is started here and stopped in onPause, so it runs only while the
        // fragment is visible.
        startAdsBannelScroll();

        // Refreshed on every resume because the hardware walk mode may have been started or
        // stopped on another screen.
        refreshHardwareCardStatus();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopAdsBannelScroll();
    }

    private void stopAdsBannelScroll() {
        if (mAdsView != null) {
            mAdsView.stopViewpagerScroll();
        }
    }

    private void startAdsBannelScroll() {
        if (mAdsView != null) {
            mAdsView.startViewpagerScroll();
        }
    }

    /**
     * Picks one of two description texts depending on whether HardwareManager reports walk mode
     * running; it needs initView to have set mHardwareDescribe.
     */
    private void refreshHardwareCardStatus() {
        if (HardwareManager.getInstance().isRunning()) {
            mHardwareDescribe.setText("遛宠模式正在后台运行中");
        } else {
            mHardwareDescribe.setText("宠物实时定位、健康数据检测");
        }
    }

    private void initView() {
        View view = getRootView();

        // Without a root view nothing can be wired, so the hosting activity is closed instead.
        if (view == null) {
            getActivity().finish();
            return;
        }

        initTitleBar(view);

        // The banner is told its category before any data is bound to it.
        mAdsView = (AdsView) view.findViewById(R.id.ad_view);
        mAdsView.setAdsViewCatetory(AdsView.AdsViewCatetory.SERVICES);

        mHelpHotIcon = view.findViewById(R.id.help_hot_icon);

        mHardwareDescribe = (TextView) view.findViewById(R.id.hardware_describe);

        // Every tile shares one listener, which tells them apart by view id in onClickNotFast.
        getUIModule().setViewInertOnClickListener(R.id.helper_layout, mOnClickListener);

        getUIModule().setViewInertOnClickListener(R.id.news_layout, mOnClickListener);

        getUIModule().setViewInertOnClickListener(R.id.shop_layout, mOnClickListener);

        getUIModule().setViewInertOnClickListener(R.id.tools_layout, mOnClickListener);

        getUIModule().setViewInertOnClickListener(R.id.game_layout, mOnClickListener);

        getUIModule().setViewInertOnClickListener(R.id.commonweal_layout, mOnClickListener);

        getUIModule().setViewInertOnClickListener(R.id.app_layout, mOnClickListener);

        getUIModule().setViewInertOnClickListener(R.id.city_service_layout, mOnClickListener);

        getUIModule().setViewInertOnClickListener(R.id.hardware_layout, mOnClickListener);

        getUIModule().setViewInertOnClickListener(R.id.adopt_layout, mOnClickListener);

        getUIModule().setViewInertOnClickListener(R.id.mate_layout, mOnClickListener);

        // The disabled string is a comma-separated list of ids: 1 hides the hardware tile and 2
        // hides the charity web tile. For example "1,,2" hides both, skipping the empty entry,
        // while "3" hides nothing.
        String disabled = getLoginAccount().getDisable();
        if (!TextUtils.isEmpty(disabled)) {
            String[] disabledArray = disabled.split(",");
            for (String disableIdText : disabledArray) {
                if (!TextUtils.isEmpty(disableIdText)) {
                    int disabledId = Integer.valueOf(disableIdText);
                    if (disabledId == 1) {
                        view.findViewById(R.id.hardware_layout).setVisibility(View.GONE);
                    } else if (disabledId == 2) {
                        view.findViewById(R.id.commonweal_layout).setVisibility(View.GONE);
                    }
                }
            }
        }

        // Preferences are scoped per account by appending the uuid, so each logged-in account sees
        // the hot icon once.
        LocalPreferencesHelper localPreferencesHelper = new LocalPreferencesHelper(
                getContext(), "common" + getLoginAccount().getUuid());
        // The icon is shown once and the flag is saved at once, so later visits start with it as
        // laid out; tapping the helper tile also hides it.
        boolean isShowed = localPreferencesHelper.getBoolean("2.2.0help_hot_icon_showed");
        if (!isShowed) {
            mHelpHotIcon.setVisibility(View.VISIBLE);
            localPreferencesHelper.saveOrUpdate("2.2.0help_hot_icon_showed", true);
        }
    }

    private void initAds() {
        // The store read runs off the main thread, and the result is handed back to the UI thread
        // before the banner is touched.
        runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                final ReceiveAdMessageRequestBody receiveAdMessageRequestBody = getLoginAccount().getLocalBusinessStore().getAdvert(getContext(), 2);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null body or null ad list leaves both mAdBeans and the banner
                        // unchanged.
                        if (receiveAdMessageRequestBody != null && receiveAdMessageRequestBody.ads != null) {
                            mAdBeans = receiveAdMessageRequestBody.ads;
                            mAdsView.bindData(receiveAdMessageRequestBody.ads, getActivity());
                        }
                    }
                });
            }
        });
    }

    /**
     * One handler for all tiles: each case first records a statistics event with its own code and
     * then opens the matching screen.
     */
    private OnClickListener mOnClickListener = new OnClickListener() {
        @Override
        public void onClickNotFast(View v) {
            switch (v.getId()) {
                case R.id.helper_layout:
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12216));
                    ExpertHelpActivity.launch(getActivity());
                    mHelpHotIcon.setVisibility(View.GONE);
                    break;
                case R.id.shop_layout:
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12219));
                    PublicWebViewActivity.launchCoinMain(getActivity());
                    break;
                case R.id.tools_layout:
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12217));
                    ToolsTypeActivity.launch(getActivity());
                    break;
                case R.id.news_layout:
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12218));
                    NewsMainActivity.launch(getActivity());
                    break;
                case R.id.city_service_layout:
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12220));
                    ShopMainActivity.launch(getActivity());
                    break;
                case R.id.hardware_layout:
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12221));
                    // Hardware features need at least one pet; with a pet it opens the walk screen
                    // if walk mode is running, else the hardware main screen.
                    if (getLoginAccount().getPets().size() > 0) {
                        if (HardwareManager.getInstance().isRunning()) {
                            HardWareWalkActivity.launch(getActivity());
                        } else {
                            HardWareMainActivity.launch(getActivity());
                        }
                    } else {
                        // With no pets a two-button dialog offers to add one; only the positive
                        // callback is set, and it opens the add-pet screen in its hardware flow.
                        getDialogModule().showTwoButtonDialog(null, "需要添加宠物才能使用有宠贝贝智能硬件", "添加", "取消", false, new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                AddPetActivity.launchToHardware(getActivity());
                            }
                        }, null);
                    }
                    break;
                case R.id.adopt_layout:
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12222));
                    AdoptPetActivity.launch(getActivity());
                    break;
                case R.id.mate_layout:
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12223));
                    MatePetActivity.launch(getActivity());
                    break;
                case R.id.game_layout:
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12224));
                    GameActivity.launch(getActivity());
                    break;
                case R.id.app_layout:
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12225));
                    AppActivity.launch(getActivity());
                    break;
                case R.id.commonweal_layout:
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12226));
                    PublicWebViewActivity.launch(getActivity(), WebUrlConfig.COMMONWEAL_URL, "有宠公益");
                    break;
            }
        }
    };

    private void initTitleBar(View view) {
        // The title bar shows only the fixed title text; its left and right views are hidden.
        mTitleBar = (TitleBar) view.findViewById(R.id.titleBar);

        mTitleBar.setLeftViewIsGone();
        mTitleBar.setTitleView("服务");
        mTitleBar.setRightViewIsGone();
    }

    /**
     * Rebinds the banner with the services ads carried by the event; mAdBeans is not updated here,
     * so saved state keeps the list last loaded by initAds or restored.
     */
    public void onEventMainThread(ReceiveAdEvent event) {
        if (event.servicesAds != null && event.servicesAds.ads != null) {
            List<AdBean> adBeans = event.servicesAds.ads;

            mAdsView.bindData(adBeans, getActivity());
        }
    }

    /**
     * Hot badge on the helper tile, set in initView and hidden when that tile is tapped.
     */
    private View mHelpHotIcon;
}

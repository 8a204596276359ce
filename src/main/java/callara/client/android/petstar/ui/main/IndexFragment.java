/*
 * Builds the home tab: a pull-to-zoom header with the user's avatar, name, time, weather and cover
 * image sits above a RecyclerView of cards and three ad banners. Weather and the card list come
 * from controllers, first from cache and then from the network. getCardList turns each raw
 * CardBean into a typed bean through sCardMap, and CardManagerAdapter.setData runs initCards to
 * create or refresh one holder per card type before interleaving the ad slots. Views and ad cards
 * are built in onCreateView and onViewCreated, cached state is bound and listeners are registered
 * in onPostCreate, loads start in onCheckData, and onRelease cancels requests and unregisters.
 * Event-bus handlers either patch a card's data in place or reload the whole list.
 */
package callara.client.android.petstar.ui.main;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

import callara.client.android.FrescoUtils;
import callara.client.android.library.WebUrlConfig;
import callara.client.android.library.account.Account;
import callara.client.android.library.bean.AdBean;
import callara.client.android.library.bean.BaseCardBean;
import callara.client.android.library.bean.BusinessBean;
import callara.client.android.library.bean.CardBean;
import callara.client.android.library.bean.CityShopCardBean;
import callara.client.android.library.bean.ExpertHelpBean;
import callara.client.android.library.bean.GameBean;
import callara.client.android.library.bean.GameCardBean;
import callara.client.android.library.bean.HardwareBean;
import callara.client.android.library.bean.HardwareCardBean;
import callara.client.android.library.bean.HelpCardBean;
import callara.client.android.library.bean.KnowledgeBean;
import callara.client.android.library.bean.NewsCardBean;
import callara.client.android.library.bean.NewsInfoBean;
import callara.client.android.library.bean.NewsMessageBean;
import callara.client.android.library.bean.PartyBean;
import callara.client.android.library.bean.PartyCardBean;
import callara.client.android.library.bean.PetBean;
import callara.client.android.library.bean.PetNoticeBean;
import callara.client.android.library.bean.PetNoticeCardBean;
import callara.client.android.library.bean.ShareBean;
import callara.client.android.library.bean.SharedCardBean;
import callara.client.android.library.bean.StoreBean;
import callara.client.android.library.bean.StoreCardBean;
import callara.client.android.library.bean.StudyCardBean;
import callara.client.android.library.bean.ToolsCardBean;
import callara.client.android.library.bean.WeatherBean;
import callara.client.android.library.controller.CardController;
import callara.client.android.library.controller.DownloadController;
import callara.client.android.library.controller.HomeController;
import callara.client.android.library.controller.StatisticsController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.ControllerCacheParams;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.AccountInfoChangeEvent;
import callara.client.android.library.events.AccountPetInfoChangeEvent;
import callara.client.android.library.events.CardChangeEvent;
import callara.client.android.library.events.PetNoticeChangeEvent;
import callara.client.android.library.events.PetNoticeDeleteEvent;
import callara.client.android.library.events.SubscribeEvent;
import callara.client.android.library.events.UnSubscribeEvent;
import callara.client.android.library.events.hardware.DeviceOnlineStatusEvent;
import callara.client.android.library.events.hardware.DevicePowerEvent;
import callara.client.android.library.events.message.ReceiveAdEvent;
import callara.client.android.library.events.person.CoverUpdateEvent;
import callara.client.android.library.hardware.HardwareManager;
import callara.client.android.library.http.bean.CardListBean;
import callara.client.android.library.http.bean.GetExpertHelpListBean;
import callara.client.android.library.http.bean.WeatherInfoBean;
import callara.client.android.library.location.ClientLocation;
import callara.client.android.library.location.ClientLocationStore;
import callara.client.android.library.socket.bean.ReceiveAdMessageRequestBody;
import callara.client.android.library.statistics.CommonStatistics;
import callara.client.android.petstar.InterceptUtils;
import callara.client.android.petstar.PetstarFragment;
import callara.client.android.petstar.R;
import callara.client.android.petstar.YourPetCommandHandlers;
import callara.client.android.petstar.ui.card.cardView.CityServiceCard;
import callara.client.android.petstar.ui.card.cardView.GameCard;
import callara.client.android.petstar.ui.card.cardView.HardWareCard;
import callara.client.android.petstar.ui.card.cardView.HelpCard;
import callara.client.android.petstar.ui.card.cardView.NewsCard;
import callara.client.android.petstar.ui.card.cardView.PartyCard;
import callara.client.android.petstar.ui.card.cardView.PetNoticeCard;
import callara.client.android.petstar.ui.card.cardView.PetsCard;
import callara.client.android.petstar.ui.card.cardView.SharedCard;
import callara.client.android.petstar.ui.card.cardView.StoreCard;
import callara.client.android.petstar.ui.card.cardView.StudyCard;
import callara.client.android.petstar.ui.card.cardView.ToolsCard;
import callara.client.android.petstar.ui.card.manager.AddCardActivity;
import callara.client.android.petstar.ui.card.manager.CardSortActivity;
import callara.client.android.petstar.ui.event.JumpToRecommendSharesEvent;
import callara.client.android.petstar.ui.event.JumpToSharesEvent;
import callara.client.android.petstar.ui.find.cityshop.ShopDetailActivity;
import callara.client.android.petstar.ui.find.cityshop.ShopMainActivity;
import callara.client.android.petstar.ui.find.game.GameActivity;
import callara.client.android.petstar.ui.find.help.ExpertHelpActivity;
import callara.client.android.petstar.ui.find.help.ExpertHelpDetailActivity;
import callara.client.android.petstar.ui.find.tools.ToolsTypeActivity;
import callara.client.android.petstar.ui.hardware.HardWareMainActivity;
import callara.client.android.petstar.ui.hardware.HardWareWalkActivity;
import callara.client.android.petstar.ui.hardware.PetHealthActivity;
import callara.client.android.petstar.ui.news.NewsDetailActivity;
import callara.client.android.petstar.ui.news.NewsImageTextActivity;
import callara.client.android.petstar.ui.news.NewsMainActivity;
import callara.client.android.petstar.ui.news.NewsVideoDetailActivity;
import callara.client.android.petstar.ui.news.StudyDetailActivity;
import callara.client.android.petstar.ui.notice.DisplayNoticeActivity;
import callara.client.android.petstar.ui.person.ChoiceUserInfoBackgroundActivity;
import callara.client.android.petstar.ui.person.UserSpaceActivity;
import callara.client.android.petstar.ui.pet.PetSpaceActivity;
import callara.client.android.petstar.ui.pet.me.AddPetActivity;
import callara.client.android.petstar.ui.publicview.AdsViewCard;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.publicview.StarsView;
import callara.client.android.petstar.ui.publicview.UserAvatarView;
import callara.client.android.petstar.ui.share.ShareDetailActivity;
import callara.client.android.petstar.ui.share.party.SharePartyActivity;
import callara.client.android.petstar.ui.share.party.SharePartyDetailAcivity;
import callara.client.android.petstar.ui.webview.PublicWebViewActivity;
import callara.client.android.petstar.ui.webview.SignTaskWebViewActivity;
import callara.client.android.uilibrary.actionsheet.ActionSheet;
import callara.client.android.uilibrary.pulltozoomview.PullToZoomBase;
import callara.client.android.uilibrary.pulltozoomview.PullToZoomRecyclerViewEx;
import callara.client.android.uilibrary.pulltozoomview.RecyclerViewHeaderAdapter;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.utils.ViewUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.TimeUtils;
import callara.client.android.utils.UriUtils;
import callara.client.android.utils.java.FileUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import yourpet.client.android.corelibrary.EventBusUtil;
import yourpet.client.android.corelibrary.GsonUtils;
import yourpet.client.android.corelibrary.ImageDisplayer;

/**
 * Each card type is backed by one ViewHolder kept in a field; the adapter hands those same
 * instances back from onCreateContentView instead of inflating new ones, and the init*Card methods
 * bind data straight into them.
 */
public class IndexFragment extends PetstarFragment {
    /**
     * Every KEY_ constant is a saved-state key written in onSaveInstanceState and read back in
     * onCreate; a key is only present when its value was non-null at save time, apart from the
     * help page number, which is always saved.
     */
    private static final String KEY_LAST_CLIENT_LOCATION = "lastClientLocation";

    private static final String KEY_LAST_HELPS_NEXT_PAGE_NUM = "lastHelpsNextPageNum";

    private static final String KEY_LAST_CARD_LIST_BEAN = "lastCardListBean";

    private static final String KEY_LAST_WEATHER_INFO_BEAN = "lastWeatherInfoBean";

    private static final String KEY_LAST_COVER_URI = "lastCoverUri";

    private static final String KEY_LAST_ADS1 = "lastAds1";
    private static final String KEY_LAST_ADS2 = "lastAds2";
    private static final String KEY_LAST_ADS3 = "lastAds3";

    /**
     * The inner RecyclerView returned by getPullRootView is the parent passed to every card and
     * ad-card factory, so this field must be set in initView before any card is created.
     */
    private PullToZoomRecyclerViewEx mPullToZoomRecyclerViewEx;

    /**
     * Created in initView; the init*Card methods call its deleteCard, so no card data may be bound
     * before initView has run.
     */
    private CardManagerAdapter mCardManagerAdapter;

    /**
     * Kept from onCreateView because initView inflates the header, zoom and footer layouts with it
     * later.
     */
    private LayoutInflater mLayoutInflater;

    /**
     * 头布局
     */
    private View mHeadView;
    /**
     * Found in the zoom view, not the header, so the cover image is what stretches when the user
     * pulls down.
     */
    private SimpleDraweeView mHeadBgImgView;

    private UserAvatarView mHeadIconView;
    private TextView mHeadNameView;
    private TextView mHeadTimeView;
    private TextView mHeadTemperatureView;
    private TextView mHeadCityView;
    private StarsView mHeadStarsView;
    private TextView mSignView;

    /**
     * 尾布局
     */
    private ViewGroup mFootView;

    /**
     * 刷新动画
     */
    private View mLoadView;
    /**
     * Spinner inside the header, shown by showProgress when a card request starts and hidden by
     * hideProgress.
     */
    private View mProgressView;

    /**
     * Divider shown only while the current card list has at least one card (see isLineVisible).
     */
    private View mLineView;

    // 宠物卡片
    private PetsCard mPetsCard;
    // 广告卡片,三个
    private AdsViewCard mAdsViewCardFirst;
    /**
     * All three ad cards are created once in onViewCreated and stay in memory; setData adds one to
     * the list only when it is not empty.
     */
    private AdsViewCard mAdsViewCardSecond;
    private AdsViewCard mAdsViewCardThird;
    // 求助卡片
    private HelpCard mHelpCard;
    // 组织活动
    private PartyCard mPartyCard;
    // 资讯
    private NewsCard mNewsCard;
    // 精彩分享
    private SharedCard mSharedCard;
    // 硬件卡片
    private HardWareCard mHardWareCard;
    // 日常护理卡片
    private PetNoticeCard mPetNoticeCard;
    // 市民服务卡片
    private CityServiceCard mCityServiceCard;
    // 生活工具卡片
    private ToolsCard mToolsCard;
    // 学习卡片
    private StudyCard mStudyCard;
    // 游戏卡片
    private GameCard mGameCard;
    // 商城卡片
    private StoreCard mStoreCard;

    /**
     * Location used for both weather and card requests. The load methods fill it from
     * ClientLocationStore, or with a blank ClientLocation, so it is never null once a load has
     * begun.
     */
    private ClientLocation mLastClientLocation;

    /**
     * Last weather response; onCheckData reloads weather only while this or its weather field is
     * null.
     */
    private WeatherInfoBean mWeatherInfoBean;

    /**
     * Last card list from cache or network. It drives the header cover, the card list, the divider
     * and the cover-change menu, and it is saved as JSON.
     */
    private CardListBean mCardListBean;

    /**
     * The latest request of each kind is held so a new one can cancel the one still running, and
     * onRelease cancels all three.
     */
    private Controller mLastCardController;
    private Controller mLastWeatherController;
    private Controller mLastReplaceHelpController;

    /**
     * Server time returned by the last help refresh and sent with the next one; it starts at 0 and
     * is not part of the saved state.
     */
    private long mHelpcardTime;

    /**
     * Uri of the cover now on screen. It is shown as a placeholder while a new cover downloads and
     * is passed to Fresco as the low-resolution image in setImage.
     */
    private Uri mLastCoverUri;

    /**
     * Ad lists kept so they survive recreation and can be bound in onPostCreate before any new
     * lookup finishes.
     */
    private List<AdBean> mAds1;

    private List<AdBean> mAds2;

    private List<AdBean> mAds3;

    /**
     * Maps the id of a card from the server to the bean class it is parsed into. getCardList drops
     * any id without an entry, such as 10. The same ids are passed to deleteCard and sent as the
     * statistics "mode" parameter.
     */
    private static SparseArray<Class<? extends BaseCardBean>> sCardMap = new SparseArray<>();

    static {
        sCardMap.put(1, HelpCardBean.class);
        sCardMap.put(2, PartyCardBean.class);
        sCardMap.put(3, NewsCardBean.class);
        sCardMap.put(4, SharedCardBean.class);
        sCardMap.put(5, HardwareCardBean.class);
        sCardMap.put(6, PetNoticeCardBean.class);
        sCardMap.put(7, ToolsCardBean.class);
        sCardMap.put(8, StudyCardBean.class);
        sCardMap.put(9, CityShopCardBean.class);
        sCardMap.put(11, GameCardBean.class);
        sCardMap.put(12, StoreCardBean.class);
    }

    /**
     * Page requested by the next help refresh. It starts at 1, grows by one after each successful
     * refresh and is saved across recreation.
     */
    private int mHelpsNextPageNum = 1;
    /**
     * Header height derived from screen width in initView; setListener's fade uses it as the
     * distance over which the header turns fully transparent.
     */
    private int mHeadHeight;
    private int mScreenWidth;
    /**
     * False when onCreateView reuses a root view the base fragment still holds, so initView and
     * setListener run only once for a given view tree.
     */
    private boolean isNeedInitView = true;
    /**
     * Starts true so the first onCheckData always reloads the cards. A finished card load clears
     * it, and setNeedRefreshCardData lets the host ask for another reload.
     */
    private boolean isNeedRefreshCardData = true;
    /**
     * Kept so onKeyDown can tell whether the cover menu is showing.
     */
    private ActionSheet mActionSheet;
    /**
     * Created lazily on the first tools item of type 2 and reused afterwards.
     */
    private YourPetCommandHandlers mYourPetCommandHandlers;

    public IndexFragment() {
    }

    public static IndexFragment newInstance() {
        return new IndexFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a recreated fragment has saved state; a fresh one keeps the field defaults and
        // loads everything in onCheckData.
        if (savedInstanceState != null) {
            mLastClientLocation = (ClientLocation) savedInstanceState.getSerializable(KEY_LAST_CLIENT_LOCATION);
            mHelpsNextPageNum = savedInstanceState.getInt(KEY_LAST_HELPS_NEXT_PAGE_NUM);
            // The card list was saved as a JSON string rather than as a Serializable, so it is
            // rebuilt here with toCardListBean.
            mCardListBean = CardListBean.toCardListBean(savedInstanceState.getString(KEY_LAST_CARD_LIST_BEAN));
            mWeatherInfoBean = (WeatherInfoBean) savedInstanceState.getSerializable(KEY_LAST_WEATHER_INFO_BEAN);
            mLastCoverUri = savedInstanceState.getParcelable(KEY_LAST_COVER_URI);
            // Unchecked casts; these hold whatever list was put in onSaveInstanceState, or null
            // when nothing was saved under the key.
            mAds1 = (List<AdBean>) savedInstanceState.getSerializable(KEY_LAST_ADS1);
            mAds2 = (List<AdBean>) savedInstanceState.getSerializable(KEY_LAST_ADS2);
            mAds3 = (List<AdBean>) savedInstanceState.getSerializable(KEY_LAST_ADS3);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The help page number is written even when no refresh has happened (value 1), so a
        // restore never falls back to getInt's default of 0.
        outState.putInt(KEY_LAST_HELPS_NEXT_PAGE_NUM, mHelpsNextPageNum);
        if (mLastClientLocation != null) {
            outState.putSerializable(KEY_LAST_CLIENT_LOCATION, mLastClientLocation);
        }
        if (mCardListBean != null) {
            outState.putString(KEY_LAST_CARD_LIST_BEAN, mCardListBean.toJsonString());
        }
        if (mWeatherInfoBean != null) {
            outState.putSerializable(KEY_LAST_WEATHER_INFO_BEAN, mWeatherInfoBean);
        }
        if (mLastCoverUri != null) {
            outState.putParcelable(KEY_LAST_COVER_URI, mLastCoverUri);
        }
        if (mAds1 != null) {
            outState.putSerializable(KEY_LAST_ADS1, (Serializable) mAds1);
        }
        if (mAds2 != null) {
            outState.putSerializable(KEY_LAST_ADS2, (Serializable) mAds2);
        }
        if (mAds3 != null) {
            outState.putSerializable(KEY_LAST_ADS3, (Serializable) mAds3);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayoutInflater = inflater;
        View view;
        // When the base fragment still holds the earlier root view, it is returned as is, with its
        // header and adapter intact, and isNeedInitView tells onViewCreated to skip rebuilding it.
        if (getRootView() != null) {
            isNeedInitView = false;
            view = getRootView();
        } else {
            isNeedInitView = true;
            // Inflated with no parent; the view is attached to the container by the fragment
            // machinery.
            view = mLayoutInflater.inflate(R.layout.fragment_index, null);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initView must run before the ad cards are created below, because createAdsViewCard reads
        // mPullToZoomRecyclerViewEx and mScreenWidth.
        if (isNeedInitView) {
            initView();
            setListener();
        }
        // The null checks keep the same ad cards when the root view is reused, so banners are not
        // recreated on every view creation.
        if (mAdsViewCardFirst == null) {
            mAdsViewCardFirst = createAdsViewCard();
        }

        if (mAdsViewCardSecond == null) {
            mAdsViewCardSecond = createAdsViewCard();
        }

        if (mAdsViewCardThird == null) {
            mAdsViewCardThird = createAdsViewCard();
        }
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        // Whatever state was restored is bound straight away, so the screen shows the last
        // weather, cover, ads and cards before any network reply.
        bindAccountData();
        mAdsViewCardFirst.bindData(mAds1, getActivity());
        mAdsViewCardSecond.bindData(mAds2, getActivity());
        mAdsViewCardThird.bindData(mAds3, getActivity());
        if (mWeatherInfoBean != null) {
            bindWeatherData(mWeatherInfoBean.weather);
        }
        // setData is only called with a real list here; without one, the adapter stays empty until
        // the first load answers.
        if (mCardListBean != null) {
            bindHeadCoverData(mCardListBean);
            mCardManagerAdapter.setData(getCardList(mCardListBean));
        }

        // With a null card list, isLineVisible returns false and the divider starts hidden.
        mLineView.setVisibility(isLineVisible(mCardListBean) ? View.VISIBLE : View.GONE);

        // The download listener and both event-bus registrations are undone one for one in
        // onRelease; an unmatched register would keep delivering events to a released fragment.
        DownloadController.getInstance().addListener(mDownloadListener);

        EventBusUtil.getInstance().getMessageEventBus().register(this);
        EventBusUtil.getInstance().getCommonEventBus().register(this);
    }

    @Override
    protected void onCheckData() {
        super.onCheckData();
        // Weather is fetched with the cache enabled, so a cached reply can be shown before the
        // network one.
        if (mWeatherInfoBean == null || mWeatherInfoBean.weather == null) {
            loadWeatherData(true);
        }

        // Cards reload when a refresh was requested or when there is nothing to show: no list, a
        // null cards field or an empty one.
        if (isNeedRefreshCardData ||
                (mCardListBean == null || mCardListBean.cards == null || mCardListBean.cards.isEmpty())) {
            loadCardListData(true);
        }
    }

    public void setNeedRefreshCardData(boolean isNeedRefreshCardData) {
        this.isNeedRefreshCardData = isNeedRefreshCardData;
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        // Unregisters everything onPostCreate registered and cancels all running requests, so no
        // callback touches the views after release.
        DownloadController.getInstance().removeListener(mDownloadListener);

        EventBusUtil.getInstance().getMessageEventBus().unregister(this);
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
        hideProgress();
        if (mLastCardController != null) {
            mLastCardController.cancelController();
            mLastCardController = null;
        }
        if (mLastWeatherController != null) {
            mLastWeatherController.cancelController();
            mLastWeatherController = null;
        }

        if (mLastReplaceHelpController != null) {
            mLastReplaceHelpController.cancelController();
            mLastReplaceHelpController = null;
        }
    }

    private void initView() {
        View rootView = getRootView();
        // mScreenWidth is cached for createAdsViewCard, which runs after initView in
        // onViewCreated.
        mScreenWidth = ScreenUtils.getScreenWidth(getContext());
        // Header height is 32/45 of the screen width; for a 1080 px wide screen, 1080 * 32 / 45 =
        // 768 px.
        mHeadHeight = ScreenUtils.getScreenWidth(getContext()) * 32 / 45;
        // 分割线
        mLineView = rootView.findViewById(R.id.line);
        mPullToZoomRecyclerViewEx = (PullToZoomRecyclerViewEx) rootView.findViewById(R.id.index_pull_zoom_view);

        mHeadView = mLayoutInflater.inflate(R.layout.fragment_index_head, null);
        // Both header and zoom view are handed to the pull-to-zoom widget, which places the header
        // over the first list row and scales the zoom view when pulled.
        mPullToZoomRecyclerViewEx.setHeaderView(mHeadView);
        mPullToZoomRecyclerViewEx.setHeaderViewSize(ScreenUtils.getScreenWidth(getContext()), mHeadHeight);

        View zoomView = mLayoutInflater.inflate(R.layout.index_zoom, null);
        mPullToZoomRecyclerViewEx.setZoomView(zoomView);

        // load_view is the pull indicator rotated and faded in onPullZooming; progress is the
        // spinner shown while cards load.
        mLoadView = mHeadView.findViewById(R.id.load_view);
        mProgressView = mHeadView.findViewById(R.id.progress);

        mHeadIconView = (UserAvatarView) mHeadView.findViewById(R.id.icon);
        mHeadNameView = (TextView) mHeadView.findViewById(R.id.name);
        // The name is capped at screen width minus 180 dp so a long name cannot push the rest of
        // the header row off screen.
        mHeadNameView.setMaxWidth(ScreenUtils.getScreenWidth(getContext()) - ScreenUtils.dp2px(getContext(), 180));
        mHeadTimeView = (TextView) mHeadView.findViewById(R.id.time);
        mHeadStarsView = (StarsView) mHeadView.findViewById(R.id.stars_layout);
        mHeadCityView = (TextView) mHeadView.findViewById(R.id.city);
        mHeadTemperatureView = (TextView) mHeadView.findViewById(R.id.temperature);
        mSignView = (TextView) mHeadView.findViewById(R.id.sign);

        mFootView = (ViewGroup) mLayoutInflater.inflate(R.layout.fragment_index_bottom, null);
        View manageCardView = mFootView.findViewById(R.id.manage_card);
        View addCardView = mFootView.findViewById(R.id.add_card);

        mCardManagerAdapter = new CardManagerAdapter(getContext());
        // A one-column vertical staggered grid, so cards of different heights stack in a single
        // list.
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(1,
                StaggeredGridLayoutManager.VERTICAL);
        mPullToZoomRecyclerViewEx.setAdapterAndLayoutManager(mCardManagerAdapter, layoutManager);

        // Tapping the account area opens the logged-in user's own space, built from the current
        // account.
        getUIModule().setViewInertOnClickListener(mHeadView, R.id.person_info_layout, new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                UserSpaceActivity.launch(getActivity(), getLoginAccount().getUid(), getLoginAccount().makeUserBean());
            }
        });

        addCardView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                AddCardActivity.launch(getActivity());
                // Each footer button logs its own statistics event after launching its screen.
                StatisticsController.getInstance().onStatisticsEvent(
                        CommonStatistics.newCommonStatistics(10046));
            }
        });

        manageCardView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                CardSortActivity.launch(getActivity());
                StatisticsController.getInstance().onStatisticsEvent(
                        CommonStatistics.newCommonStatistics(10045));
            }
        });

        // Looked up in zoomView, which initView inflated above, rather than in the header.
        mHeadBgImgView = (SimpleDraweeView) zoomView.findViewById(R.id.icon_bg);
    }

    private void setListener() {
        mPullToZoomRecyclerViewEx.getPullRootView().addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Fades the header as it scrolls away: alpha is 1 - offset / mHeadHeight. With a
                // 768 px header and a 384 px offset the header is at 0.5; once the offset reaches
                // the header height or the header is off screen it is fully transparent.
                View viewPager = mPullToZoomRecyclerViewEx.getHeaderView();
                int offset = mPullToZoomRecyclerViewEx.getHeaderOffset();
                if (offset < mHeadHeight && mPullToZoomRecyclerViewEx.isHeadVisible()) {
                    float alpha = (offset * 1.0f) / mHeadHeight;
                    viewPager.setAlpha(1 - alpha);
                } else {
                    viewPager.setAlpha(0.0f);
                }
            }
        });

        mPullToZoomRecyclerViewEx.setOnPullZoomListener(new PullToZoomBase.OnPullZoomListener() {
            @Override
            public void onPullZooming(int newScrollValue) {
                // Pull distance is scaled against 100 dp: if 100 dp is 300 px, a scroll value of
                // -150 gives alpha 0.5 and a 180 degree turn of the indicator. The sign is flipped
                // because pulling down reports negative values.
                float alpha = (-newScrollValue * 1.0f) / ScreenUtils.dp2px(getContext(), 100);
                mLoadView.setAlpha(alpha);
                mLoadView.setRotation(360 * alpha);
                mLoadView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPullZoomEnd(boolean isNeedRefresh) {
                // A pull past the refresh point reloads everything; the indicator stays up and is
                // cleared later by hideProgress when the card request ends.
                if (isNeedRefresh) {
                    refreshAllData();
                    return;
                }
                // A short pull that does not refresh just hides the indicator again.
                mLoadView.setAlpha(0);
                mLoadView.setVisibility(View.GONE);
            }
        });
        // The cover menu is offered only once a card list exists, because the background picker is
        // passed mCardListBean.cover.
        mHeadView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                if (mCardListBean != null) {
                    showUserInfoBackgroundActionMenu();
                }
            }
        });

        mSignView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event is logged before the sign-task web view opens.
                StatisticsController.getInstance().onStatisticsEvent(
                        CommonStatistics.newCommonStatistics(10011));
                SignTaskWebViewActivity.launch(getActivity());
            }
        });
    }

    private void showUserInfoBackgroundActionMenu() {
        // The sheet has one extra button, so onOtherButtonClick only ever fires for index 0; the
        // sheet is kept in mActionSheet for onKeyDown.
        if (mCardListBean != null) {
            mActionSheet = ActionSheet.createBuilder(getActivity(), getActivity().getSupportFragmentManager())
                    .setCancelButtonTitle("取消")
                    .setOtherButtonTitles("更换背景图片")
                    .setCancelableOnTouchOutside(true)
                    .setListener(new ActionSheet.ActionSheetListener() {
                        @Override
                        public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
                        }

                        @Override
                        public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                            // The picker is launched for a result with the value 2, the same value
                            // onEventMainThread(CoverUpdateEvent) checks before applying a new
                            // cover.
                            ChoiceUserInfoBackgroundActivity.launchForResult(getActivity(),
                                    2,
                                    mCardListBean.cover);
                            StatisticsController.getInstance().onStatisticsEvent(CommonStatistics
                                    .newCommonStatistics(10000));
                        }
                    }).show();
        }
    }

    private void refreshAllData() {
        // Pull-to-refresh path: the header clock is updated and both loads skip the cache
        // (needCache false) so only fresh network data is shown.
        mHeadTimeView.setText(TimeUtils.timeFormat6(System.currentTimeMillis()));
        loadWeatherData(false);
        loadCardListData(false);
    }

    private void showProgress() {
        // Resets the pull indicator to transparent and unrotated, then shows the spinner for the
        // duration of the card request.
        mLoadView.setAlpha(0);
        mLoadView.setRotation(0);
        mLoadView.setVisibility(View.VISIBLE);
        mProgressView.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        // Hiding is posted through runOnUiThread with a 400 delay, so the spinner stays up briefly
        // after a fast reply, and several calls in a row are harmless.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLoadView.setAlpha(0);
                mLoadView.setVisibility(View.GONE);
                mProgressView.setVisibility(View.GONE);
            }
        }, 400);
    }

    private void bindAccountData() {
        Account account = getLoginAccount();
        String avatar = account.getAvatar();
        // Only values that begin with "http" are rewritten to the 160 px WebP URL; empty or local
        // avatars go through UriUtils.parseUri unchanged.
        if (!TextUtils.isEmpty(avatar) && avatar.indexOf("http") == 0) {
            avatar = ImageDisplayer.getWebP160PicUrl(avatar);
        }
        mHeadIconView.setImageURI(UriUtils.parseUri(avatar), account.isAuthFlag(), account.isAuthFlagSpecial());
        mHeadNameView.setText(account.getDisplayName());
        ViewUtils.setRightDrawable(mHeadNameView,
                account.isBoy() ? R.drawable.icon_space_boy : R.drawable.icon_space_girl);
        mHeadTimeView.setText(TimeUtils.timeFormat6(System.currentTimeMillis()));
    }

    private void bindWeatherData(WeatherBean result) {
        // A null weather bean leaves the previous stars, temperature and city on screen.
        if (result != null) {
            mHeadStarsView.setStars(result.walkIndex);
            mHeadTemperatureView.setText("温度：" + result.temperature);
            mHeadCityView.setText(result.cityName);
        }
    }

    private void loadWeatherData(boolean needCache) {
        // Location falls back in two steps: the stored last location, then an empty
        // ClientLocation, so the request can always be built.
        if (mLastClientLocation == null) {
            mLastClientLocation = ClientLocationStore.getInstance().getLastClientLocation();
        }
        if (mLastClientLocation == null) {
            mLastClientLocation = new ClientLocation();
        }

        // The previous weather request is cancelled first, so an older reply cannot overwrite a
        // newer one.
        if (mLastWeatherController != null) {
            mLastWeatherController.cancelController();
            mLastWeatherController = null;
        }

        // needCache tells the controller whether to replay its cached result first; onCheckData
        // passes true, refreshAllData passes false.
        ControllerCacheParams controllerCacheParams = new ControllerCacheParams.Builder()
                .callCache(needCache).build();
        mLastWeatherController = HomeController.getInstance().getWeather(getLoginAccount(),
                controllerCacheParams, mLastClientLocation.getLat(), mLastClientLocation.getLng(),
                new Listener<WeatherInfoBean>() {
                    @Override
                    public void onCacheComplete(Controller controller, WeatherInfoBean result,
                            Object... otherResults) {
                        // Cache and network replies are handled the same way, storing the bean for
                        // saved state and refreshing the header; result is dereferenced without a
                        // null check.
                        mWeatherInfoBean = result;
                        bindWeatherData(result.weather);
                    }

                    @Override
                    public void onNext(Controller controller, WeatherInfoBean result, Object... otherResults) {
                        mWeatherInfoBean = result;
                        bindWeatherData(result.weather);
                    }

                    @Override
                    public void onError(Controller controller, ClientException error) {
                        // On error only a toast is shown; the weather already on screen stays.
                        ToastUtils.show(getActivity(), error.getDetail());
                    }
                });
    }

    private void loadCardListData(final boolean needCache) {
        if (mLastClientLocation == null) {
            mLastClientLocation = ClientLocationStore.getInstance().getLastClientLocation();
        }
        if (mLastClientLocation == null) {
            mLastClientLocation = new ClientLocation();
        }

        // Cancelling a running card request means its onComplete never runs, so the spinner is
        // hidden here instead.
        if (mLastCardController != null) {
            mLastCardController.cancelController();
            mLastCardController = null;
            hideProgress();
        }

        // The three local ad lookups run on a background thread. Their results are applied on the
        // UI thread before the card request starts, so the setData calls from the card callbacks
        // see ad cards whose isEmpty already matches the new ads.
        runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                final ReceiveAdMessageRequestBody[] receiveAdMessageRequestBodies = initAdsViewCard();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A slot with no stored ads keeps its previous list and banner.
                        if (receiveAdMessageRequestBodies[0] != null) {
                            mAds1 = receiveAdMessageRequestBodies[0].ads;
                            mAdsViewCardFirst.bindData(mAds1, getActivity());
                        }
                        if (receiveAdMessageRequestBodies[1] != null) {
                            mAds2 = receiveAdMessageRequestBodies[1].ads;
                            mAdsViewCardSecond.bindData(mAds2, getActivity());
                        }
                        if (receiveAdMessageRequestBodies[2] != null) {
                            mAds3 = receiveAdMessageRequestBodies[2].ads;
                            mAdsViewCardThird.bindData(mAds3, getActivity());
                        }
                        // The request is created inside the UI runnable, so mLastCardController is
                        // assigned on the UI thread, where the cancel in this method and in
                        // onRelease also runs.
                        ControllerCacheParams controllerCacheParams = new ControllerCacheParams.Builder()
                                .callCache(needCache).build();
                        mLastCardController = CardController.getInstance().getUserCardList(getLoginAccount(),
                                controllerCacheParams, mLastClientLocation.getLat(), mLastClientLocation.getLng(),
                                new Listener<CardListBean>() {
                                    @Override
                                    public void onStart(Controller controller) {
                                        // The spinner appears only once the controller really
                                        // starts the request.
                                        showProgress();
                                    }

                                    @Override
                                    public void onCacheComplete(Controller controller, CardListBean result,
                                            Object... otherResults) {
                                        // Cached cards go through the same path as network cards:
                                        // store, redraw the cover, toggle the divider and rebuild
                                        // the adapter.
                                        mCardListBean = result;
                                        bindHeadCoverData(mCardListBean);
                                        mLineView.setVisibility(isLineVisible(mCardListBean) ? View.VISIBLE : View.GONE);
                                        List<BaseCardBean> cardList = getCardList(result);
                                        mCardManagerAdapter.setData(cardList);
                                    }

                                    @Override
                                    public void onCacheFail(Controller controller) {
                                        // With nothing cached the cover is redrawn from the list
                                        // already held (a null list shows the default cover), and
                                        // the divider is hidden until the network answers.
                                        bindHeadCoverData(mCardListBean);
                                        mLineView.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onNext(Controller controller, CardListBean result,
                                            Object... otherResults) {
                                        // The network reply replaces the cached one; setData
                                        // rebuilds the whole list, so card positions may change.
                                        mCardListBean = result;
                                        bindHeadCoverData(mCardListBean);
                                        mLineView.setVisibility(isLineVisible(mCardListBean) ? View.VISIBLE : View.GONE);
                                        List<BaseCardBean> cardList = getCardList(result);
                                        mCardManagerAdapter.setData(cardList);
                                    }

                                    @Override
                                    public void onComplete(Controller controller) {
                                        hideProgress();
                                        // Only a finished load clears the refresh flag, so a load
                                        // that failed or was cancelled is retried on the next
                                        // onCheckData.
                                        isNeedRefreshCardData = false;
                                    }

                                    @Override
                                    public void onError(Controller controller, ClientException error) {
                                        // Errors hide the spinner and show the message, but leave
                                        // the flag set and the current cards in place.
                                        hideProgress();
                                        ToastUtils.show(getActivity(), error.getDetail());
                                    }
                                });
                    }
                });
            }
        });
    }

    private boolean isLineVisible(CardListBean cardListBean) {
        // True only for a non-null list with a non-null, non-empty cards field.
        return cardListBean != null && cardListBean.cards != null && cardListBean.cards.size() > 0;
    }

    /**
     * Called from setData before the adapter list is rebuilt, so every holder that getViewType can
     * pick is already created and bound. The pets card is always prepared; other holders are
     * created, rebound or dropped per typed bean in the list, and types absent from the list keep
     * whatever holder they had.
     */
    private void initCards(List<BaseCardBean> baseCardList) {
        initPetsCard();
        if (baseCardList != null) {
            for (int i = 0; i < baseCardList.size(); i++) {
                BaseCardBean baseCardBean = baseCardList.get(i);
                if (baseCardBean instanceof HelpCardBean) {
                    initHelpCard(((HelpCardBean) baseCardBean).data);
                } else if (baseCardBean instanceof PartyCardBean) {
                    initPartyCard(((PartyCardBean) baseCardBean).data);
                } else if (baseCardBean instanceof NewsCardBean) {
                    initNewsCard(((NewsCardBean) baseCardBean).data);
                } else if (baseCardBean instanceof SharedCardBean) {
                    initSharedCard(((SharedCardBean) baseCardBean).data);
                } else if (baseCardBean instanceof HardwareCardBean) {
                    initHardwareCard(((HardwareCardBean) baseCardBean).data);
                } else if (baseCardBean instanceof PetNoticeCardBean) {
                    initPetNoticeCard(((PetNoticeCardBean) baseCardBean).data);
                } else if (baseCardBean instanceof ToolsCardBean) {
                    initToolsCard(((ToolsCardBean) baseCardBean).data);
                } else if (baseCardBean instanceof StudyCardBean) {
                    initStudyCard(((StudyCardBean) baseCardBean).data);
                } else if (baseCardBean instanceof CityShopCardBean) {
                    initCityServiceCard(((CityShopCardBean) baseCardBean).data);
                } else if (baseCardBean instanceof GameCardBean) {
                    initGameCard(((GameCardBean) baseCardBean).data);
                } else if (baseCardBean instanceof StoreCardBean) {
                    initStoreCard(((StoreCardBean) baseCardBean).data);
                }
            }
        }
    }

    /**
     * Keeps the server's card order. Each CardBean is serialized back to JSON and parsed again as
     * the class found in sCardMap, which fills that class's typed data field; for instance a card
     * with id 6 becomes a PetNoticeCardBean. cards must not be null here.
     */
    public List<BaseCardBean> getCardList(CardListBean cardListBean) {
        List<BaseCardBean> baseCardList = new ArrayList<>();
        for (CardBean cardBean : cardListBean.cards) {
            Class<? extends BaseCardBean> cls = sCardMap.get(cardBean.id);
            if (cls != null) {
                String cardJson = GsonUtils.getInstance().parseIfNull(cardBean);
                BaseCardBean baseCardBean = GsonUtils.getInstance().parseIfNull(cls, cardJson);
                // Beans that fail to parse, or that parse with an id of 0 or below, are dropped
                // silently.
                if (baseCardBean != null && baseCardBean.id > 0) {
                    baseCardList.add(baseCardBean);
                }
            }
        }
        return baseCardList;
    }

    private ReceiveAdMessageRequestBody[] initAdsViewCard() {
        // Slot order is fixed: index 0 feeds the first ad card, 1 the second and 2 the third. An
        // index stays null when the store has no record for that slot or the record has no ad
        // list.
        ReceiveAdMessageRequestBody[] receiveAdMessageRequestBodies = new ReceiveAdMessageRequestBody[3];
        ReceiveAdMessageRequestBody receiveAdMessageRequestBody = getLoginAccount().
                getLocalBusinessStore().getAdvert(getActivity(), 4);
        if (receiveAdMessageRequestBody != null && receiveAdMessageRequestBody.ads != null) {
            receiveAdMessageRequestBodies[0] = receiveAdMessageRequestBody;
        }
        receiveAdMessageRequestBody = getLoginAccount().
                getLocalBusinessStore().getAdvert(getActivity(), 5);
        if (receiveAdMessageRequestBody != null && receiveAdMessageRequestBody.ads != null) {
            receiveAdMessageRequestBodies[1] = receiveAdMessageRequestBody;
        }
        receiveAdMessageRequestBody = getLoginAccount().
                getLocalBusinessStore().getAdvert(getActivity(), 6);
        if (receiveAdMessageRequestBody != null && receiveAdMessageRequestBody.ads != null) {
            receiveAdMessageRequestBodies[2] = receiveAdMessageRequestBody;
        }
        return receiveAdMessageRequestBodies;
    }

    private AdsViewCard createAdsViewCard() {
        // Every ad card uses the pull RecyclerView as its parent and the same banner size.
        AdsViewCard adsViewCard = AdsViewCard.newInstance(mPullToZoomRecyclerViewEx.getPullRootView());
        // The banner is as wide as the screen minus a 13 dp margin on each side and 3/10 that
        // width tall; if 13 dp is 39 px on a 1080 px screen, that is 1002 x 300 px (1002 * 3 / 10
        // = 300.6, cut to 300 by integer division).
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                mScreenWidth - ScreenUtils.dp2px(getContext(), 13) * 2,
                (mScreenWidth - ScreenUtils.dp2px(getContext(), 13) * 2) * 3 / 10);
        layoutParams.leftMargin = ScreenUtils.dp2px(getContext(), 13);
        layoutParams.rightMargin = ScreenUtils.dp2px(getContext(), 13);
        layoutParams.topMargin = ScreenUtils.dp2px(getContext(), 13);

        adsViewCard.setViewPagerLayoutParams(layoutParams);
        return adsViewCard;
    }

    /**
     * Builds a Fresco controller for the new image. Passing the old controller lets Fresco reuse
     * it, and a null uri clears the image instead.
     */
    private void setImage(SimpleDraweeView imageView, Uri uri) {
        if (uri != null) {
            final ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri).build();

            PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder();

            // The cover now on screen is used as the low-resolution request, so the old picture
            // stays visible until the new one has loaded; when uri and mLastCoverUri are the same,
            // both requests point at one image.
            if (mLastCoverUri != null) {
                ImageRequest thumbRequest = ImageRequestBuilder.newBuilderWithSource(mLastCoverUri).build();
                builder.setLowResImageRequest(thumbRequest);
            }
            AbstractDraweeController controller = builder.setImageRequest(request)
                    .setOldController(imageView.getController())
                    .build();

            imageView.setController(controller);
        } else {
            imageView.setImageURI(null);
        }
    }

    private void bindHeadCoverData(final CardListBean cardListBean) {
        // The cover is loaded from a local file that DownloadController fills from the cover URL.
        // Until that file is complete, the last cover (or the default drawable) stays visible, and
        // mDownloadListener.completed swaps in the file once the download ends.
        if (cardListBean != null && !TextUtils.isEmpty(cardListBean.cover)) {
            File file = DownloadController.generateDownloadImageSaveFile(cardListBean.cover);
            // No file on disk yet: keep the current picture, or the default when there is none,
            // then start the download.
            if (!FileUtils.checkFile(file)) {
                if (mLastCoverUri == null) {
                    Uri defaultUri = FrescoUtils.getUriFromRes(R.drawable.user_cover_default);
                    setImage(mHeadBgImgView, defaultUri);
                    mLastCoverUri = defaultUri;
                } else {
                    setImage(mHeadBgImgView, mLastCoverUri);
                }

                DownloadController.getInstance().download(cardListBean.cover, file);
            } else {
                // The file exists. If a download for this URL is still running, nothing is done
                // here and the listener finishes the job.
                BaseDownloadTask task = DownloadController.getInstance().getRunningDownloadTask(cardListBean.cover);
                if (task == null) {
                    // Progress is looked up by the id FileDownloadUtils derives from URL and path.
                    // A file counts as finished only when the total is known and fully received,
                    // for example 50000 of 50000 bytes; 0 of 0 or 20000 of 50000 is treated as
                    // partial.
                    int downloadId = FileDownloadUtils.generateId(cardListBean.cover, file.getAbsolutePath());
                    long soFarBytes = FileDownloader.getImpl().getSoFar(downloadId);
                    long totalBytes = FileDownloader.getImpl().getTotal(downloadId);
                    if (totalBytes > 0 && soFarBytes == totalBytes) {
                        if (TextUtils.isEmpty(cardListBean.cover)) {
                            if (mLastCoverUri == null) {
                                Uri defaultUri = FrescoUtils.getUriFromRes(R.drawable.user_cover_default);
                                setImage(mHeadBgImgView, defaultUri);
                                mLastCoverUri = defaultUri;
                            } else {
                                setImage(mHeadBgImgView, mLastCoverUri);
                            }
                        } else {
                            // A finished file becomes the cover and is remembered as the
                            // low-resolution source for the next change.
                            Uri fileUri = Uri.fromFile(file);
                            setImage(mHeadBgImgView, fileUri);
                            mLastCoverUri = fileUri;
                        }
                    } else {
                        // A partial file keeps the previous picture on screen and the download is
                        // started again.
                        if (mLastCoverUri == null) {
                            Uri defaultUri = FrescoUtils.getUriFromRes(R.drawable.user_cover_default);
                            setImage(mHeadBgImgView, defaultUri);
                            mLastCoverUri = defaultUri;
                        } else {
                            setImage(mHeadBgImgView, mLastCoverUri);
                        }
                        DownloadController.getInstance().download(cardListBean.cover, file);
                    }
                }
            }
        } else {
            // No list or no cover URL: the default drawable is shown and becomes the remembered
            // cover.
            Uri defaultUri = FrescoUtils.getUriFromRes(R.drawable.user_cover_default);
            setImage(mHeadBgImgView, defaultUri);
            mLastCoverUri = defaultUri;
        }
    }

    /**
     * MainActivity hands on each place it locates: a new one (not the stored one replayed) reloads
     * the header's weather and the cards for it.
     */
    @Override
    public void onGetClientLocation(ClientLocation clientLocation, boolean isFromFile) {
        // The location is kept even when replayed from file, so later weather and card loads use
        // it; getView guards against refreshing before the views exist.
        mLastClientLocation = clientLocation;
        if (!isFromFile && getView() != null) {
            refreshAllData();
        }
    }

    public void onEventMainThread(CoverUpdateEvent event) {
        // A cover change is applied only when a card list is held and the event's type is 2, the
        // value passed when the background picker was launched.
        if (mCardListBean != null) {
            if (event.type == 2) {
                mCardListBean.cover = event.cover;
                bindHeadCoverData(mCardListBean);
            }
        }
    }

    public void onEventMainThread(AccountPetInfoChangeEvent event) {
        if (mPetsCard != null) {
            // The pets card is updated from the account at once, then the whole list is reloaded
            // without cache.
            mPetsCard.petInfoChange(getLoginAccount().getPets());
        }
        loadCardListData(false);
    }

    public void onEventMainThread(ReceiveAdEvent event) {
        // New ads go straight into the three cards without touching mAds1-3. indexOneAds,
        // indexTwoAds and indexThreeAds are read without null checks, and only the second and
        // third cards are checked for null.
        List<AdBean> adBeans = event.indexOneAds.ads;
        mAdsViewCardFirst.bindData(adBeans, getActivity());
        adBeans = event.indexTwoAds.ads;
        if (mAdsViewCardSecond != null) {
            mAdsViewCardSecond.bindData(adBeans, getActivity());
        }
        adBeans = event.indexThreeAds.ads;
        if (mAdsViewCardThird != null) {
            mAdsViewCardThird.bindData(adBeans, getActivity());
        }

        // The list is rebuilt because an ad slot that became empty or non-empty must be removed or
        // inserted; with no card list held, only the pets card, the non-empty ad slots and the
        // footer remain.
        if (mCardListBean != null) {
            mCardManagerAdapter.setData(getCardList(mCardListBean));
        } else {
            mCardManagerAdapter.setData(null);
        }
    }

    public void onEventMainThread(AccountInfoChangeEvent event) {
        // Re-reads avatar, name and gender icon from the logged-in account.
        bindAccountData();
    }

    public void onEventMainThread(CardChangeEvent event) {
        // Any change to the user's cards reloads the list from the network, skipping the cache.
        loadCardListData(false);
    }


    public void onEventMainThread(PetNoticeDeleteEvent event) {
        // Every notice for the deleted pet is removed from the adapter's own list through the
        // iterator, since removing from the list during a for-each would throw
        // ConcurrentModificationException.
        if (mPetNoticeCard != null) {
            PetNoticeCard.CardAdapter cardAdapter = mPetNoticeCard.getCardAdapter();
            List<PetNoticeBean> noticeBeanList = cardAdapter.getData();
            Iterator<PetNoticeBean> noticeBeanListIterator = noticeBeanList.iterator();
            while (noticeBeanListIterator.hasNext()) {
                PetNoticeBean petNoticeBean = noticeBeanListIterator.next();
                if (petNoticeBean.petId == event.petId) {
                    noticeBeanListIterator.remove();
                }
            }

            // An empty list removes the card whose id is 6, the pet notice card in sCardMap;
            // otherwise the card is rebound with the shortened list.
            if (noticeBeanList.size() == 0) {
                mCardManagerAdapter.deleteCard(6L);
            } else {
                mPetNoticeCard.bindData(noticeBeanList);
            }
        }
    }

    public void onEventMainThread(PetNoticeChangeEvent event) {
        // With no notice card shown there is nothing to patch, so the list is reloaded and the
        // server decides whether the card appears.
        if (mPetNoticeCard == null) {
            loadCardListData(false);
        } else {
            PetNoticeCard.CardAdapter cardAdapter = mPetNoticeCard.getCardAdapter();
            List<PetNoticeBean> noticeBeanList = cardAdapter.getData();
            if (noticeBeanList != null && !noticeBeanList.isEmpty()) {
                // 1、3：新增或更新提醒；2：删除提醒
                if (event.mode == 1 || event.mode == 3) {

                    // A notice matching both type and pet only gets its next time updated; the
                    // handler returns after the first match, so at most one entry changes.
                    for (PetNoticeBean petNoticeBean : noticeBeanList) {
                        if (petNoticeBean.type == event.noticeType && petNoticeBean.petId == event.petId) {
                            petNoticeBean.setNextTime(event.nextTime);
                            mPetNoticeCard.bindData(noticeBeanList);
                            return;
                        }
                    }

                    // Without a match, a new notice with the event's pet, type and next time is
                    // appended to the end of the card's list.
                    PetNoticeBean petNoticeBean = new PetNoticeBean();
                    petNoticeBean.setNextTime(event.nextTime);
                    petNoticeBean.petId = event.petId;
                    petNoticeBean.type = event.noticeType;

                    noticeBeanList.add(petNoticeBean);
                    mPetNoticeCard.bindData(noticeBeanList);
                } else if (event.mode == 2) {
                    // Mode 2 removes only the first notice matching type and pet, then either
                    // drops the card (id 6) when the list is empty or rebinds it.
                    Iterator<PetNoticeBean> noticeBeanListIterator = noticeBeanList.iterator();
                    while (noticeBeanListIterator.hasNext()) {
                        PetNoticeBean petNoticeBean = noticeBeanListIterator.next();
                        if (petNoticeBean.type == event.noticeType && petNoticeBean.petId == event.petId) {
                            noticeBeanListIterator.remove();
                            if (noticeBeanList.size() == 0) {
                                mCardManagerAdapter.deleteCard(6L);
                            } else {
                                mPetNoticeCard.bindData(noticeBeanList);
                            }
                            break;
                        }
                    }
                }
            } else {
                // A notice card with no data cannot be patched, so the list is reloaded.
                loadCardListData(false);
            }
        }
    }

    public void onEventMainThread(SubscribeEvent event) {
        if (mPartyCard != null) {
            // Subscribe and unsubscribe events are forwarded to the party card only while it
            // exists.
            mPartyCard.onReceiveSubscribeEvent(true, event.partyBean);
        }
    }

    public void onEventMainThread(UnSubscribeEvent event) {
        if (mPartyCard != null) {
            mPartyCard.onReceiveSubscribeEvent(false, event.partyBean);
        }
    }

    public void onEventMainThread(DevicePowerEvent event) {
        if (mHardWareCard != null) {
            if (event != null) {
                // Finds the first device whose pet id matches, updates its battery value in place
                // and hands the same list back to the adapter. Entries without device info are
                // skipped, and pet is read without a null check.
                HardWareCard.CardAdapter cardAdapter = mHardWareCard.getCardAdapter();
                List<HardwareBean> hardwareBeanList = cardAdapter.getData();
                if (hardwareBeanList != null && !hardwareBeanList.isEmpty()) {
                    for (HardwareBean hardwareBean : hardwareBeanList) {
                        if (hardwareBean.deviceInfo != null) {
                            if (event.petId == hardwareBean.pet.id) {
                                hardwareBean.deviceInfo.electricity = event.electricity;
                                cardAdapter.setData(hardwareBeanList);
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    public void onEventMainThread(DeviceOnlineStatusEvent event) {
        if (mHardWareCard != null) {
            if (event != null) {
                HardWareCard.CardAdapter cardAdapter = mHardWareCard.getCardAdapter();
                List<HardwareBean> hardwareBeanList = cardAdapter.getData();
                if (hardwareBeanList != null && !hardwareBeanList.isEmpty()) {
                    for (HardwareBean hardwareBean : hardwareBeanList) {
                        if (hardwareBean.deviceInfo != null) {
                            // Same lookup as the power handler, but the online status is copied
                            // from the event's response body.
                            if (event.receiveHardwareOnlineStatusResponseBody.petId == hardwareBean.pet.id) {
                                hardwareBean.deviceInfo.onlineStatus = event.receiveHardwareOnlineStatusResponseBody
                                        .onlineStatus;
                                cardAdapter.setData(hardwareBeanList);
                                return;
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * Stops all three banners; the getActivity check skips this once the fragment has been
     * detached.
     */
    private void stopAdsBannelScroll() {
        if (getActivity() != null) {
            mAdsViewCardFirst.stopViewpagerScroll();
            mAdsViewCardSecond.stopViewpagerScroll();
            mAdsViewCardThird.stopViewpagerScroll();
        }
    }

    private void startAdsBannelScroll() {
        if (getActivity() != null) {
            // Banners scroll only while the host's current menu is Index, so resuming while
            // another tab is selected leaves them still. The cast assumes the host is
            // MainActivity.
            if (((MainActivity) getActivity()).getCurrentMenuType() == MainActivity.MenuType.Index) {
                mAdsViewCardFirst.startViewpagerScroll();
                mAdsViewCardSecond.startViewpagerScroll();
                mAdsViewCardThird.startViewpagerScroll();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hardware status is refreshed on every resume because it may have changed while another
        // screen was in front.
        refreshHardwareCardStatus();
        startAdsBannelScroll();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopAdsBannelScroll();
    }

    public void refreshHardwareCardStatus() {
        if (mHardWareCard != null) {
            mHardWareCard.refreshHardwareServiceStatus();
        }
    }

    /**
     * Holds the mixed items in display order: the PetsCard holder, AdsViewCard holders, typed card
     * beans and finally the footer view. Item views come from the fragment's prebuilt holders.
     */
    private class CardManagerAdapter extends RecyclerViewHeaderAdapter {
        /**
         * Adapter view types. They differ from the server card ids in sCardMap and must stay
         * unique, since getViewType and onCreateContentView both switch on them.
         */
        private static final int TYPE_CARD_PET = 2;
        private static final int TYPE_CARD_ADS1 = 3;
        private static final int TYPE_CARD_ADS2 = 4;
        private static final int TYPE_CARD_ADS3 = 5;
        private static final int TYPE_CARD_HELP = 6;
        private static final int TYPE_CARD_PARTY = 7;
        private static final int TYPE_CARD_SHARED = 8;
        private static final int TYPE_CARD_NEW = 14;
        private static final int TYPE_CARD_HARDWARE = 9;
        private static final int TYPE_CARD_CONSERVATION = 10;
        private static final int TYPE_CARD_TOOLS = 11;
        private static final int TYPE_CARD_STUDY = 12;
        private static final int TYPE_CARD_CITYSHOP = 13;
        private static final int TYPE_CARD_MANAGER = 15;
        private static final int TYPE_CARD_GAME = 16;
        private static final int TYPE_CARD_STORE = 17;

        private final LinkedList<Object> cardListObject = new LinkedList<>();

        public CardManagerAdapter(Context context) {
            super(context);
        }

        /**
         * Removes only the first card bean whose id equals the given server card id (the sCardMap
         * key) and refreshes the whole list. Non-bean items such as ads and the footer are never
         * removed, and an id with no match changes nothing.
         */
        public void deleteCard(long cardType) {
            Object object;
            for (int i = 0; i < cardListObject.size(); i++) {
                object = cardListObject.get(i);
                if (object instanceof BaseCardBean) {
                    BaseCardBean baseCardBean = (BaseCardBean) object;
                    if (baseCardBean.id == cardType) {
                        cardListObject.remove(i);
                        notifyDataSetChanged();
                        break;
                    }
                }
            }
        }

        public void setData(List<BaseCardBean> cardBeanList) {
            // initCards runs before the list is cleared so the holders returned by
            // onCreateContentView already hold the new data.
            initCards(cardBeanList);
            cardListObject.clear();
            cardListObject.add(mPetsCard);
            if (cardBeanList == null) {
                if (!mAdsViewCardFirst.isEmpty()) {
                    cardListObject.add(mAdsViewCardFirst);
                }
                if (!mAdsViewCardSecond.isEmpty()) {
                    cardListObject.add(mAdsViewCardSecond);
                }
                if (!mAdsViewCardThird.isEmpty()) {
                    cardListObject.add(mAdsViewCardThird);
                }
            } else {
                // Ads are spread between cards: ad 1, card 0, ad 2, card 1, ad 3, then the
                // remaining cards. With three cards and an empty second banner the list is pets,
                // ad 1, card 0, card 1, ad 3, card 2, footer.
                if (!mAdsViewCardFirst.isEmpty()) {
                    cardListObject.add(mAdsViewCardFirst);
                }
                if (!cardBeanList.isEmpty()) {
                    cardListObject.add(cardBeanList.get(0));
                }
                if (!mAdsViewCardSecond.isEmpty()) {
                    cardListObject.add(mAdsViewCardSecond);
                }
                if (cardBeanList.size() > 1) {
                    cardListObject.add(cardBeanList.get(1));
                }
                if (!mAdsViewCardThird.isEmpty()) {
                    cardListObject.add(mAdsViewCardThird);
                }

                for (int i = 2; i < cardBeanList.size(); i++) {
                    cardListObject.add(cardBeanList.get(i));
                }
            }

            // The footer with the add and manage buttons is always last, even when there are no
            // cards.
            cardListObject.add(mFootView);

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return cardListObject.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Position 0 is left to the base adapter, so list items are read at position - 1.
            if (position == 0) {
                return super.getItemViewType(position);
            }

            Object object = cardListObject.get(position - 1);
            if (object != null) {
                return getViewType(object);
            }

            return super.getItemViewType(position);
        }

        /**
         * The pets card is matched by type, ads and footer by equals against the fields, and beans
         * by class. A null bean never reaches here because getItemViewType checks it first.
         */
        private int getViewType(Object object) {
            if (object instanceof PetsCard) {
                return TYPE_CARD_PET;
            } else if (object.equals(mAdsViewCardFirst)) {
                return TYPE_CARD_ADS1;
            } else if (object.equals(mAdsViewCardSecond)) {
                return TYPE_CARD_ADS2;
            } else if (object.equals(mAdsViewCardThird)) {
                return TYPE_CARD_ADS3;
            } else if (object.equals(mFootView)) {
                return TYPE_CARD_MANAGER;
            } else if (object instanceof HelpCardBean) {
                return TYPE_CARD_HELP;
            } else if (object instanceof PartyCardBean) {
                return TYPE_CARD_PARTY;
            } else if (object instanceof NewsCardBean) {
                return TYPE_CARD_NEW;
            } else if (object instanceof SharedCardBean) {
                return TYPE_CARD_SHARED;
            } else if (object instanceof HardwareCardBean) {
                return TYPE_CARD_HARDWARE;
            } else if (object instanceof PetNoticeCardBean) {
                return TYPE_CARD_CONSERVATION;
            } else if (object instanceof StudyCardBean) {
                return TYPE_CARD_STUDY;
            } else if (object instanceof CityShopCardBean) {
                return TYPE_CARD_CITYSHOP;
            } else if (object instanceof GameCardBean) {
                return TYPE_CARD_GAME;
            } else if (object instanceof ToolsCardBean) {
                return TYPE_CARD_TOOLS;
            } else if (object instanceof StoreCardBean) {
                return TYPE_CARD_STORE;
            }
            // Unknown objects get -1, which onCreateContentView turns into an empty spacer row.
            return -1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateContentView(ViewGroup parent, int viewType) {
            // Existing holders are returned for card and ad types, so the RecyclerView never
            // inflates them itself; only the footer and the spacer are wrapped in new holders.
            switch (viewType) {
            // 宠物卡片
            case TYPE_CARD_PET:
                return mPetsCard;
            // 底部布局
            case TYPE_CARD_MANAGER:
                return new RecyclerView.ViewHolder(mFootView) {
                };
            // 广告位1
            case TYPE_CARD_ADS1:
                return mAdsViewCardFirst;
            // 广告位2
            case TYPE_CARD_ADS2:
                return mAdsViewCardSecond;
            // 广告位3
            case TYPE_CARD_ADS3:
                return mAdsViewCardThird;
            // 寻宠求助
            case TYPE_CARD_HELP:
                return mHelpCard;
            // 组织活动
            case TYPE_CARD_PARTY:
                return mPartyCard;
            // 资讯
            case TYPE_CARD_NEW:
                return mNewsCard;
            // 精品分享
            case TYPE_CARD_SHARED:
                return mSharedCard;
            // 硬件
            case TYPE_CARD_HARDWARE:
                return mHardWareCard;
            // 日常护理
            case TYPE_CARD_CONSERVATION:
                return mPetNoticeCard;
            // 生活工具
            case TYPE_CARD_TOOLS:
                return mToolsCard;
            // 养宠学堂
            case TYPE_CARD_STUDY:
                return mStudyCard;
            // 市民服务
            case TYPE_CARD_CITYSHOP:
                return mCityServiceCard;
            // 游戏
            case TYPE_CARD_GAME:
                return mGameCard;
            case TYPE_CARD_STORE:
                return mStoreCard;
            // 空布局
            default:
                return createEmptyViewHolder(parent);
            }
        }

        @Override
        public void onBindView(RecyclerView.ViewHolder view, int position) {
            // Only ad cards and spacers are bound here. Content cards were bound earlier by their
            // init*Card methods, so this call does nothing for them.
            if (view instanceof AdsViewCard) {
                AdsViewCard adsViewCard = (AdsViewCard) view;
                adsViewCard.update();
            } else if (view instanceof EmptyViewHolder) {
                EmptyViewHolder emptyViewHolder = (EmptyViewHolder) view;
                Object object = cardListObject.get(position);
                emptyViewHolder.bindData(object);
            }
        }

        private EmptyViewHolder createEmptyViewHolder(View parent) {
            // The spacer is a blank TextView 24 dp high and as wide as the parent.
            TextView textView = new TextView(parent.getContext());
            textView.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ScreenUtils.dp2px(parent.getContext(), 24)));
            return new EmptyViewHolder(textView);
        }

        private class EmptyViewHolder extends RecyclerView.ViewHolder {

            public EmptyViewHolder(TextView textView) {
                super(textView);
            }

            public void bindData(Object object) {
                ((TextView) itemView).setText(null);
            }
        }
    }

    public boolean onKeyDown() {
        // Returns true while the cover menu is showing, so the caller treats the key as handled,
        // and forgets the sheet.
        if (mActionSheet != null && !mActionSheet.ismDismissed()) {
            mActionSheet = null;
            return true;
        }
        return false;
    }

    /**
     * All init*Card methods follow one pattern. A null or empty list removes the card from the
     * adapter by its sCardMap id, detaches the click listener and drops the holder; otherwise the
     * holder is created once with its listener and rebound with the new data each time.
     */
    private void initPetNoticeCard(List<PetNoticeBean> petNoticeBeanList) {
        if (petNoticeBeanList == null || petNoticeBeanList.size() == 0) {
            mCardManagerAdapter.deleteCard(6L);
            if (mPetNoticeCard != null) {
                mPetNoticeCard.setCardOnClickListener(null);
            }
            mPetNoticeCard = null;
            return;
        }

        if (mPetNoticeCard == null) {
            mPetNoticeCard = PetNoticeCard.newIntance(mPullToZoomRecyclerViewEx.getPullRootView());
            mPetNoticeCard.setCardOnClickListener(new PetNoticeCard.CardOnClickListener() {
                @Override
                public void onClickItem(PetNoticeBean item) {
                    DisplayNoticeActivity.launch(getActivity(), item.type, item.petId, item.nextTime);
                    Map<String, Object> params = new HashMap<>();
                    // The statistics "mode" parameter is the card's sCardMap id (6 here), paired
                    // with the same item-tap event id the other content cards use.
                    params.put("mode", 6);
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(
                            10007, params));
                }
            });
        }
        mPetNoticeCard.bindData(petNoticeBeanList);
    }

    private void initCityServiceCard(List<BusinessBean> businessBeanList) {
        if (businessBeanList == null || businessBeanList.size() == 0) {
            mCardManagerAdapter.deleteCard(9L);
            if (mCityServiceCard != null) {
                mCityServiceCard.setCardOnClickListener(null);
            }
            mCityServiceCard = null;
            return;
        }

        if (mCityServiceCard == null) {
            mCityServiceCard = CityServiceCard.newIntance(mPullToZoomRecyclerViewEx.getPullRootView());
            mCityServiceCard.setCardOnClickListener(new CityServiceCard.CardOnClickListener() {
                @Override
                public void onClickItem(BusinessBean item) {
                    // A business item opens its shop detail with the bean passed along; "more"
                    // opens the shop list.
                    ShopDetailActivity.launch(getActivity(), item.id, item);
                    Map<String, Object> params = new HashMap<>();
                    params.put("mode", 9);
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(
                            10007, params));
                }

                @Override
                public void onClickMoreView() {
                    ShopMainActivity.launch(getActivity());
                    Map<String, Object> params = new HashMap<>();
                    params.put("mode", 9);
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(
                            10006, params));
                }
            });
        }
        mCityServiceCard.bindData(businessBeanList);
    }

    private void initStudyCard(List<NewsInfoBean> studyList) {
        if (studyList == null || studyList.size() == 0) {
            mCardManagerAdapter.deleteCard(8L);
            if (mStudyCard != null) {
                mStudyCard.setCardOnClickListener(null);
            }
            mStudyCard = null;
            return;
        }

        if (mStudyCard == null) {
            mStudyCard = StudyCard.newIntance(mPullToZoomRecyclerViewEx.getPullRootView());
            mStudyCard.setCardOnClickListener(new StudyCard.CardOnClickListener() {
                @Override
                public void onClickItem(NewsInfoBean item) {
                    // The screen opened depends on showType; other show types open nothing, but
                    // the tap is still logged.
                    if (item.showType == NewsInfoBean.TYPE_HTML) {
                        StudyDetailActivity.launch(getActivity(), item.newsId);
                    } else if (item.showType == NewsInfoBean.TYPE_MULTI_IMAGE_TEXT) {
                        NewsImageTextActivity.launch(getActivity(), item.newsId, false);
                    } else if (item.showType == NewsInfoBean.TYPE_VIDEO_BANNER || item.showType == NewsInfoBean.TYPE_VIDEO) {
                        NewsVideoDetailActivity.launch(getActivity(), item.newsId, false);
                    }
                    Map<String, Object> params = new HashMap<>();
                    params.put("mode", 8);
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(
                            10007, params));
                }
            });
        }
        mStudyCard.bindData(studyList);
    }

    private void initToolsCard(List<KnowledgeBean> knowledgeBeanList) {
        if (knowledgeBeanList == null || knowledgeBeanList.size() == 0) {
            mCardManagerAdapter.deleteCard(7L);
            if (mToolsCard != null) {
                mToolsCard.setCardOnClickListener(null);
            }
            mToolsCard = null;
            return;
        }

        if (mToolsCard == null) {
            mToolsCard = ToolsCard.newIntance(mPullToZoomRecyclerViewEx.getPullRootView());
            mToolsCard.setCardOnClickListener(new ToolsCard.CardOnClickListener() {
                @Override
                public void onClickItem(KnowledgeBean knowledgeBean) {
                    // Type 1 opens redirectUrl in the in-app web view with the item name as title;
                    // type 2 runs redirectUrl as a command through the shared handler; any other
                    // type only logs the tap.
                    if (knowledgeBean.type == 1) {
                        PublicWebViewActivity.launch(getActivity(), knowledgeBean.redirectUrl, knowledgeBean.name);
                    } else if (knowledgeBean.type == 2) {
                        if (mYourPetCommandHandlers == null) {
                            mYourPetCommandHandlers = new YourPetCommandHandlers(getActivity());
                        }
                        mYourPetCommandHandlers.executeCommand(knowledgeBean.redirectUrl);
                    }

                    Map<String, Object> params = new HashMap<>();
                    params.put("mode", 7);
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(
                            10007, params));
                }

                @Override
                public void onClickMoreView() {
                    ToolsTypeActivity.launch(getActivity());

                    Map<String, Object> params = new HashMap<>();
                    params.put("mode", 7);
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(
                            10006, params));
                }
            });
        }
        mToolsCard.bindData(knowledgeBeanList);
    }

    private void initHardwareCard(final List<HardwareBean> hardwareBeanList) {
        if (hardwareBeanList == null || hardwareBeanList.size() == 0) {
            mCardManagerAdapter.deleteCard(5L);
            if (mHardWareCard != null) {
                mHardWareCard.setCardOnClickListener(null);
            }
            mHardWareCard = null;
            return;
        }

        if (mHardWareCard == null) {
            mHardWareCard = HardWareCard.newIntance(mPullToZoomRecyclerViewEx.getPullRootView());
            mHardWareCard.setCardOnClickListener(new HardWareCard.CardOnClickListener() {
                @Override
                public void onClickItem(HardwareBean hardwareBean) {
                    if (hardwareBean.deviceInfo != null) {
                        // Online status 1 or 2 opens the health screen with every pet whose device
                        // info exists and whose status is not 3. For devices with statuses 1, 3
                        // and 2 the list holds the first and third pets. Status 3 opens the
                        // hardware main screen instead.
                        if (hardwareBean.deviceInfo.onlineStatus == 1 ||
                                hardwareBean.deviceInfo.onlineStatus == 2) {
                            List<PetBean> petBeanList = new ArrayList<PetBean>();
                            for (HardwareBean hardwareBeanItem : hardwareBeanList) {
                                if ((hardwareBeanItem.deviceInfo != null && hardwareBeanItem.deviceInfo.onlineStatus != 3)) {
                                    petBeanList.add(hardwareBeanItem.pet);
                                }
                            }
                            PetHealthActivity.launch(getActivity(), petBeanList, hardwareBean.pet);
                        } else if (hardwareBean.deviceInfo.onlineStatus == 3) {
                            HardWareMainActivity.launch(getActivity());
                        }
                        // The tap is logged only when the device info exists; an item without it
                        // does nothing at all.
                        Map<String, Object> params = new HashMap<>();
                        params.put("mode", 5);
                        StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(
                                10007, params));
                    }
                }

                @Override
                public void onClickMoreView() {
                    // "More" goes to the walk screen while HardwareManager reports it is running,
                    // and to the hardware main screen otherwise.
                    if (HardwareManager.getInstance().isRunning()) {
                        HardWareWalkActivity.launch(getActivity());
                    } else {
                        HardWareMainActivity.launch(getActivity());
                    }
                    Map<String, Object> params = new HashMap<>();
                    params.put("mode", 5);
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(
                            10006, params));
                }
            });
        }
        mHardWareCard.bindData(hardwareBeanList);


    }

    private void initPartyCard(List<PartyBean> partyBeanList) {
        if (partyBeanList == null || partyBeanList.size() == 0) {
            mCardManagerAdapter.deleteCard(2L);
            if (mPartyCard != null) {
                mPartyCard.setCardOnClickListener(null);
            }
            mPartyCard = null;
            return;
        }

        if (mPartyCard == null) {
            mPartyCard = PartyCard.newIntance(mPullToZoomRecyclerViewEx.getPullRootView());
            mPartyCard.setCardOnClickListener(new PartyCard.CardOnClickListener() {
                @Override
                public void onClickItem(PartyBean item) {
                    // Party and share items open their detail screens with the id and the bean
                    // passed along.
                    SharePartyDetailAcivity.launch(getActivity(), item.id, item);
                    Map<String, Object> params = new HashMap<>();
                    params.put("mode", 2);
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(
                            10007, params));
                }

                @Override
                public void onClickMoreView() {
                    SharePartyActivity.launch(getActivity());
                    Map<String, Object> params = new HashMap<>();
                    params.put("mode", 2);
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(
                            10006, params));
                }
            });
        }
        mPartyCard.bindData(partyBeanList);
    }

    private void initSharedCard(List<ShareBean> shareBeanList) {
        if (shareBeanList == null || shareBeanList.size() == 0) {
            mCardManagerAdapter.deleteCard(4L);
            if (mSharedCard != null) {
                mSharedCard.setCardOnClickListener(null);
            }
            mSharedCard = null;
            return;
        }

        if (mSharedCard == null) {
            mSharedCard = SharedCard.newIntance(mPullToZoomRecyclerViewEx.getPullRootView());
            mSharedCard.setCardOnClickListener(new SharedCard.CardOnClickListener() {
                @Override
                public void onClickItem(ShareBean item) {
                    ShareDetailActivity.launch(getActivity(), item.id, item);
                    Map<String, Object> params = new HashMap<>();
                    params.put("mode", 4);
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(
                            10007, params));
                }

                @Override
                public void onClickMoreView() {
                    // "More" posts two events in this order, first to switch to shares and then to
                    // its recommended list; the handling is done by whoever subscribes on the
                    // common bus.
                    EventBusUtil.getInstance().getCommonEventBus().post(new JumpToSharesEvent());
                    EventBusUtil.getInstance().getCommonEventBus().post(new JumpToRecommendSharesEvent());

                    Map<String, Object> params = new HashMap<>();
                    params.put("mode", 4);
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(
                            10006, params));
                }
            });
        }
        mSharedCard.bindData(shareBeanList);
    }

    private void initNewsCard(List<NewsMessageBean> newsMessageBeanList) {
        if (newsMessageBeanList == null || newsMessageBeanList.size() == 0) {
            mCardManagerAdapter.deleteCard(3L);
            if (mNewsCard != null) {
                mNewsCard.setCardOnClickListener(null);
            }
            mNewsCard = null;
            return;
        }

        if (mNewsCard == null) {
            mNewsCard = NewsCard.newInstance(mPullToZoomRecyclerViewEx.getPullRootView());
            mNewsCard.setCardOnClickListener(new NewsCard.CardOnClickListener() {
                @Override
                public void onClickItem(NewsInfoBean item, int position) {
                    // News items open by show type like study items, but HTML news opens
                    // NewsDetailActivity rather than StudyDetailActivity.
                    if (item.showType == NewsInfoBean.TYPE_HTML) {
                        NewsDetailActivity.launch(getActivity(), item.newsId, false);
                    } else if (item.showType == NewsInfoBean.TYPE_MULTI_IMAGE_TEXT) {
                        NewsImageTextActivity.launch(getActivity(), item.newsId, false);
                    } else if (item.showType == NewsInfoBean.TYPE_VIDEO_BANNER || item.showType == NewsInfoBean.TYPE_VIDEO) {
                        NewsVideoDetailActivity.launch(getActivity(), item.newsId, false);
                    }
                    Map<String, Object> params = new HashMap<>();
                    params.put("mode", 3);
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(
                            10007, params));
                }

                @Override
                public void onClickMoreView() {
                    NewsMainActivity.launch(getActivity());
                    Map<String, Object> params = new HashMap<>();
                    params.put("mode", 3);
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(
                            10006, params));
                }
            });
        }
        mNewsCard.bindData(newsMessageBeanList);
    }

    private void initHelpCard(List<ExpertHelpBean> expertHelpBeanList) {
        if (expertHelpBeanList == null || expertHelpBeanList.size() == 0) {
            mCardManagerAdapter.deleteCard(1L);
            if (mHelpCard != null) {
                mHelpCard.setCardOnClickListener(null);
            }
            mHelpCard = null;
            return;
        }

        if (mHelpCard == null) {
            mHelpCard = HelpCard.newIntance(mPullToZoomRecyclerViewEx.getPullRootView());
            mHelpCard.setCardOnClickListener(new HelpCard.CardOnClickListener() {
                @Override
                public void onClickItem(ExpertHelpBean expertHelpBean) {
                    // Tapping a help item opens its detail by id; the retry view fetches the next
                    // page through replaceHelp; the receive view opens the help list.
                    ExpertHelpDetailActivity.launch(getActivity(), expertHelpBean.id);
                    Map<String, Object> params = new HashMap<>();
                    params.put("mode", 1);
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(
                            10007, params));
                }

                @Override
                public void onClickRetryView() {
                    replaceHelp();
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(
                            10008));
                }

                @Override
                public void onClickReceiveView() {
                    ExpertHelpActivity.launch(getActivity());
                    Map<String, Object> params = new HashMap<>();
                    params.put("mode", 1);
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(
                            10006, params));
                }
            });
        }
        mHelpCard.bindData(expertHelpBeanList);
    }

    private void initGameCard(final List<GameBean> gameBeanList) {
        if (gameBeanList == null || gameBeanList.size() == 0) {
            mCardManagerAdapter.deleteCard(11L);
            if (mGameCard != null) {
                mGameCard.setCardOnClickListener(null);
            }
            mGameCard = null;
            return;
        }

        if (mGameCard == null) {
            mGameCard = GameCard.newIntance(mPullToZoomRecyclerViewEx.getPullRootView());
            mGameCard.setCardOnClickListener(new GameCard.CardOnClickListener() {
                @Override
                public void onClickItem(GameBean gameBean) {
                    // The game URL is built by WebUrlConfig from the game's url, name and icon;
                    // icon and name are also passed for the web view's own use.
                    PublicWebViewActivity.launchGame(getActivity(), WebUrlConfig
                            .getGameUrl(gameBean.url, gameBean.name, gameBean.icon), gameBean.icon, gameBean.name);
                    Map<String, Object> params = new HashMap<>();
                    params.put("mode", 11);
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(
                            10007, params));
                }

                @Override
                public void onClickMoreView() {
                    GameActivity.launch(getActivity());
                    Map<String, Object> params = new HashMap<>();
                    params.put("mode", 11);
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(
                            10006, params));
                }

            });
        }
        mGameCard.bindData(gameBeanList);
    }

    private void initStoreCard(final List<StoreBean> storeBeanList) {
        if (storeBeanList == null || storeBeanList.size() == 0) {
            mCardManagerAdapter.deleteCard(12L);
            if (mStoreCard != null) {
                mStoreCard.setCardOnClickListener(null);
            }
            mStoreCard = null;
            return;
        }

        if (mStoreCard == null) {
            mStoreCard = StoreCard.newIntance(mPullToZoomRecyclerViewEx.getPullRootView());
            mStoreCard.setCardOnClickListener(new StoreCard.CardOnClickListener() {
                @Override
                public void onClickItem(StoreBean storeBean) {
                    // The detail URL carries the goods id and the user's current coin count, read
                    // at tap time.
                    PublicWebViewActivity.launch(getActivity(), WebUrlConfig.getCoinShopDetailUrl(
                            storeBean.goodsId, getLoginAccount().getCoin(), false, 0), "商品详情");
                    Map<String, Object> params = new HashMap<>();
                    params.put("mode", 12);
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(
                            10007, params));
                }

                @Override
                public void onClickMoreView() {
                    PublicWebViewActivity.launchCoinMain(getActivity());
                    Map<String, Object> params = new HashMap<>();
                    params.put("mode", 12);
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(
                            10006, params));
                }

            });
        }
        mStoreCard.bindData(storeBeanList);
    }

    /**
     * Refreshes only the help card, three helps per page. It sends the page number and the server
     * time from the last refresh, and on success moves to the next page, so repeated taps walk
     * through pages 1, 2, 3 and so on.
     */
    private void replaceHelp() {
        if (mHelpCard != null) {
            mHelpCard.stopRetry();
        }
        // A pending refresh is cancelled first, so only the latest tap's reply is bound.
        if (mLastReplaceHelpController != null) {
            mLastReplaceHelpController.cancelController();
            mLastReplaceHelpController = null;
        }

        final int mPageSize = 3;
        mLastReplaceHelpController = CardController.getInstance().refreshHelps(mHelpcardTime,
                mHelpsNextPageNum, mPageSize, getLoginAccount(), new Listener<GetExpertHelpListBean>() {
                    @Override
                    public void onStart(Controller controller) {
                        if (mHelpCard != null) {
                            mHelpCard.startRetry();
                        }
                    }

                    @Override
                    public void onNext(Controller controller, GetExpertHelpListBean result, Object... otherResults) {
                        // The page and time advance only while a help card exists, so a reply that
                        // arrives after the card was dropped does not skip a page.
                        if (mHelpCard != null) {
                            mHelpsNextPageNum++;
                            mHelpcardTime = result.time;
                            mHelpCard.bindData(result.helps);
                            // The RecyclerView is invalidated so the rebound card is redrawn
                            // without a full list rebuild.
                            mPullToZoomRecyclerViewEx.getPullRootView().invalidate();
                        }
                        // The retry animation is stopped after the 400 delay on both success and
                        // error, so it stays visible briefly even on a fast reply.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mHelpCard != null) {
                                    mHelpCard.stopRetry();
                                }
                            }
                        }, 400);
                    }

                    @Override
                    public void onError(Controller controller, ClientException error) {
                        ToastUtils.show(getActivity(), error.getDetail());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mHelpCard != null) {
                                    mHelpCard.stopRetry();
                                }
                            }
                        }, 400);
                    }
                });

    }

    /**
     * The pets card always exists after the first setData and is rebound each time with the
     * account's current pets. The camera tap asks MainActivity to show its hover for that pet,
     * unless InterceptUtils.interceptAvatar returns true.
     */
    private void initPetsCard() {
        if (mPetsCard == null) {
            mPetsCard = PetsCard.newIntance(mPullToZoomRecyclerViewEx.getPullRootView());
            mPetsCard.setCardOnClickListener(new PetsCard.CardOnClickListener() {
                @Override
                public void onClickItem(PetBean petBean) {
                    PetSpaceActivity.launch(getActivity(), petBean.id,
                            getLoginAccount().getUid(), getLoginAccount().makeUserBean(), false);
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(
                            10003));
                }

                @Override
                public void onClickCamera(PetBean petBean) {
                    if (!InterceptUtils.interceptAvatar()) {
                        FragmentActivity activity = getActivity();
                        if (activity != null && activity instanceof MainActivity) {
                            ((MainActivity) activity).showHover(petBean.id);
                        }

                        StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(
                                10002));
                    }
                }

                @Override
                public void onClickAddPetView() {
                    AddPetActivity.launch(getActivity());
                }
            });
        }
        mPetsCard.bindData(getLoginAccount().getPets());
    }

    /**
     * Only completed does anything; the other callbacks are left empty on purpose of the
     * interface, and the listener is added in onPostCreate and removed in onRelease.
     */
    private DownloadController.DownloadListener mDownloadListener = new DownloadController.DownloadListener() {
        @Override
        public void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {

        }

        @Override
        public void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {

        }

        @Override
        public void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {

        }

        @Override
        public void blockComplete(BaseDownloadTask task) {
        }

        @Override
        public void completed(BaseDownloadTask task) {
            // A finished download is applied only when its URL is still the current cover, so a
            // download for an older cover that finishes late never replaces the newer one.
            if (mCardListBean != null && task.getUrl().equals(mCardListBean.cover)) {
                Uri fileUri = Uri.fromFile(new File(task.getPath()));
                setImage(mHeadBgImgView, fileUri);
                mLastCoverUri = fileUri;
            }
        }

        @Override
        public void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {

        }

        @Override
        public void error(BaseDownloadTask task, Throwable e) {

        }

        @Override
        public void retry(BaseDownloadTask task, Throwable ex, int retryingTimes, int soFarBytes) {

        }

        @Override
        public void warn(BaseDownloadTask task) {

        }
    };
}

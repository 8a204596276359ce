/*
 * Shows one pet's profile page: a pull-to-zoom header with the pet's blurred photo, name, gender
 * and like count, above a single list that switches between a record timeline, a grid of shares
 * and a detail panel, all served by one PetInfoAdapter. onCreate reads the pet and user ids from
 * the intent, builds the views and starts on the record tab, and onCheckData then starts the
 * network loads. Each load goes through a controller whose listener fills the adapter, pages with
 * a time cursor returned by the server and turns the Mugen load-more attacher on or off. Every
 * loader cancels its previous controller before starting a new one, and onRelease cancels all of
 * them and unregisters from the event bus. When the logged-in account owns the pet, an edit button
 * and a floating menu for adding records appear, and the onEventMainThread handlers keep records,
 * shares, likes and details in step with changes made elsewhere.
 */
package callara.client.android.petstar.ui.pet;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.oguzdev.circularfloatingactionmenu.library.FloatingActionButton;
import com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu;
import com.oguzdev.circularfloatingactionmenu.library.SubActionButton;

import callara.client.android.library.WebUrlConfig;
import callara.client.android.library.bean.PetBean;
import callara.client.android.library.bean.PetEventBean;
import callara.client.android.library.bean.PetEventListBean;
import callara.client.android.library.bean.PetFoodBean;
import callara.client.android.library.bean.PetRecordBean;
import callara.client.android.library.bean.UserBean;
import callara.client.android.library.controller.PetController;
import callara.client.android.library.controller.ShareController;
import callara.client.android.library.controller.StatisticsController;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.AccountPetFoodChangeEvent;
import callara.client.android.library.events.AccountPetInfoChangeEvent;
import callara.client.android.library.events.AccountPetWeightChangeEvent;
import callara.client.android.library.events.PetNoticeChangeEvent;
import callara.client.android.library.events.PetNoticeDeleteEvent;
import callara.client.android.library.events.pet.PetRecordAddEvent;
import callara.client.android.library.events.pet.PetRecordDelEvent;
import callara.client.android.library.events.share.ShareDeleteEvent;
import callara.client.android.library.events.share.ShareLikeEvent;
import callara.client.android.library.events.share.SharePublishEvent;
import callara.client.android.library.http.bean.GetPetDetailBean;
import callara.client.android.library.http.bean.GetPetSharesBean;
import callara.client.android.library.http.bean.GetUserRecordListBean;
import callara.client.android.library.http.bean.UserInfoBean;
import callara.client.android.library.statistics.CommonStatistics;
import callara.client.android.petstar.BlurImagePostprocessor;
import callara.client.android.petstar.InterceptUtils;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.ShowImagesActivity;
import callara.client.android.petstar.ui.person.UserSpaceActivity;
import callara.client.android.petstar.ui.pet.me.EditPetInfoActivity;
import callara.client.android.petstar.ui.publicview.HonorView;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.publicview.UserAvatarView;
import callara.client.android.petstar.ui.share.EventPublishActivity;
import callara.client.android.petstar.ui.share.IShareLoadMore;
import callara.client.android.petstar.ui.share.ISharePushMore;
import callara.client.android.petstar.ui.webview.PublicWebViewActivity;
import callara.client.android.uilibrary.drawable.LineDrawable;
import callara.client.android.uilibrary.drawable.SelectDrawable;
import callara.client.android.uilibrary.mugen.Mugen;
import callara.client.android.uilibrary.mugen.MugenCallbacks;
import callara.client.android.uilibrary.mugen.RecyclerViewAttacher;
import callara.client.android.uilibrary.pulltozoomview.PullToZoomBase;
import callara.client.android.uilibrary.pulltozoomview.PullToZoomRecyclerViewEx;
import callara.client.android.uilibrary.stickyrecyclerview.GridSpacesItemDecoration;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.utils.ViewUtils;
import callara.client.android.utils.ActivitiesHelper;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.ClientUtils;
import callara.client.android.utils.NetworkUtils;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.TimeUtils;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.corelibrary.EventBusUtil;
import yourpet.client.android.corelibrary.ImageDisplayer;

public class PetSpaceActivity extends PetstarActivity implements PetInfoAdapter.OnPetAdapterListener, IShareLoadMore {
    /**
     * Load states passed to the adapter's notifyLoadingStateChangeOn* methods; NONE means content
     * is shown and no placeholder is needed.
     */
    public static final int LOAD_STATUS_NONE = -1;
    public static final int LOAD_STATUS_LOADING = 0;
    public static final int LOAD_STATUS_NODATA = 1;
    public static final int LOAD_STATUS_FAIL = 2;

    /**
     * Tab ids stored in mCurrentTab; loadMoreData, loadMore and onPullZoomEnd compare against the
     * literal values 0 and 1, so changing these numbers means changing those checks too.
     */
    public static final int TAB_RECORD = 0;
    public static final int TAB_SHARES = 1;
    public static final int TAB_INFO = 2;

    /**
     * Number of items asked for in each record or share page request.
     */
    private static final int mPageSize = 32;
    /**
     * Request code for the food choice screen, matched in onActivityResult to read the picked food
     * back.
     */
    private static final int REQUEST_CODE_CHOICE_FOOD = 0x6002;

    /**
     * Grid spacing decoration, built once in initView and attached only while the share grid is
     * showing.
     */
    private RecyclerView.ItemDecoration mItemDecoration;

    private PullToZoomRecyclerViewEx mPullToZoomRecycleViewEx;
    private RecyclerView mListView;
    private PetInfoAdapter mAdapter;
    private LayoutInflater mLayoutInflater;
    private View mZoomView;
    private RelativeLayout mHeadLayout;

    private SimpleDraweeView mHeadBackgroundIcon;
    private View mMenuBackgroundView;
    private ObjectAnimator mMenuBackgroundAnimationShow;
    private ObjectAnimator mMenuBackgroundAnimationHide;


    private View mTabShare;
    private View mTabInfo;
    private ImageView mSwitchToGridView;


    private TextView mUserNameTextView;
    private TextView mNicknameTextView;
    private ImageView mPetGenderView;
    private HonorView mLikeNumTextView;
    private View mTabSwitchLayout;
    private View mProgressView;

    private View mHeadBackgroundLayout;
    private View mLoadView;

    private UserAvatarView mUserIcon;
    private View mUserInfoLayout;
    private SimpleDraweeView mIconImageView;
    private TextView mPetInfoEditView;
    private SimpleDraweeView mIconBgImageView;

    private FloatingActionMenu mRightLowerMenu;
    private FloatingActionButton mRightLowerButton;

    private TitleBar mTitleBar;
    private EventDialog mEventDialog;
    /**
     * The last controller of each kind is kept so that a newer request of the same kind, or
     * onRelease, can cancel it before its callbacks reach this screen.
     */
    private Controller mLastGetSharesController;
    private Controller mLastGetPetDetailController;
    private Controller mLastGetUserDetailController;
    private Controller mLastGetEventController;
    private Controller mLastGetRecordController;

    /**
     * mScrollHeight is the header height minus the title bar and status bar height, the scroll
     * distance at which the header slides fully under the title bar; mHeadHeight is the screen
     * width times 32/45.
     */
    private int mScrollHeight;
    private int mHeadHeight;
    /**
     * Whole days since the pet's go-home time, or -1 when that time is 0; only a positive value
     * produces a title.
     */
    private long mBehindDays;
    /**
     * Tab whose content the adapter currently shows, which also decides which list a refresh or
     * load-more request reloads.
     */
    private int mCurrentTab = TAB_RECORD;

    private UserBean mUserBean;
    private PetEventListBean mPetEventListBean;
    private GetPetDetailBean mGetPetDetailBean;
    private long mUserId;
    private long mPetId;
    /**
     * Paging cursors: 0 means the next response is a first page that replaces the list; after each
     * response they take the result's time value for the next request.
     */
    private long mPageShareNum = 0;
    private long mPageRecordTime = 0;
    /**
     * Per-tab load-more flags, kept so switching tabs can restore the attacher to that tab's last
     * state.
     */
    private boolean isShareLoadMoreEnable;
    private boolean isRecordLoadMoreEnable;
    private boolean isMe;
    /**
     * Shared by the record and share listeners and reported to Mugen through isLoading(), so no
     * new page is asked for while any list request is running.
     */
    private boolean isLoading;

    private RecyclerViewAttacher mLoadMoreAttacher;
    /**
     * URL of the pet icon last handed to the image views; refreshPetInfoUI compares against it so
     * repeated cache and network results do not restart the image loads.
     */
    private String mLastLoadIcon;

    /**
     * Pet detail results may arrive twice, first from cache and then from the network, and both go
     * through refreshPetInfoUI; only the network result clears the progress indicator and the
     * panel's loading state.
     */
    private Listener<GetPetDetailBean> mGetPetDetailListener = new Listener<GetPetDetailBean>() {
        @Override
        public void onStart(Controller controller) {
            showProgress();
        }

        @Override
        public void onCacheComplete(Controller controller, GetPetDetailBean result, Object... objects) {
            refreshPetInfoUI(result);
        }

        // With no cached detail there is nothing to show yet, so the info panel shows its loading
        // placeholder until the network answers.
        @Override
        public void onCacheFail(Controller controller) {
            mAdapter.notifyLoadingStateChangeOnInfo(LOAD_STATUS_LOADING);
        }

        @Override
        public void onNext(Controller controller, GetPetDetailBean result, Object... objects) {
            refreshPetInfoUI(result);
            hideProgress();
            mAdapter.notifyLoadingStateChangeOnInfo(LOAD_STATUS_NONE);
        }

        // Any error shows the message and marks the info panel failed; the single error code
        // checked below also closes the activity.
        @Override
        public void onError(Controller controller, ClientException e) {
            super.onError(controller, e);
            ToastUtils.show(getApplicationContext(), e.getDetail());
            hideProgress();
            mAdapter.notifyLoadingStateChangeOnInfo(LOAD_STATUS_FAIL);
            if(e.getCode() == 6205) {
                finish();
            }
        }
    };

    /**
     * Handles pages of the pet's shares; setData replaces the adapter's share list and addData
     * appends to it.
     */
    private Listener<GetPetSharesBean> mGetPetSharesListener = new Listener<GetPetSharesBean>() {
        @Override
        public void onStart(Controller controller) {
            super.onStart(controller);
            showProgress();
            isLoading = true;
        }

        @Override
        public void onError(Controller controller, ClientException e) {
            super.onError(controller, e);
            ToastUtils.show(getApplicationContext(), e.getDetail());
            hideProgress();
            isLoading = false;
            // The failure placeholder is shown only when no shares are displayed, so an error
            // while paging leaves the loaded items on screen.
            if (mAdapter.getShareBeans() == null || mAdapter.getShareBeans().size() == 0) {
                mAdapter.notifyLoadingStateChangeOnShare(LOAD_STATUS_FAIL);
            }
            // Load more is turned back on after an error so that scrolling again retries the same
            // page, since mPageShareNum was not advanced.
            mLoadMoreAttacher.setLoadMoreEnabled(true);
            isShareLoadMoreEnable = true;
        }

        // Cached shares replace the list at once; the network result in onNext then replaces or
        // extends it.
        @Override
        public void onCacheComplete(Controller controller, GetPetSharesBean result, Object... objects) {
            mAdapter.setData(result.shares);
        }

        @Override
        public void onCacheFail(Controller controller) {
            super.onCacheFail(controller);
            // The loading placeholder appears only for a first page; a cache miss while paging
            // keeps the existing items visible.
            if (mPageShareNum <= 0) {
                mAdapter.notifyLoadingStateChangeOnShare(LOAD_STATUS_LOADING);
            }
        }

        @Override
        public void onNext(Controller controller, GetPetSharesBean result, Object... objects) {
            // mPageShareNum is still the old cursor here, so 0 means this response answers a
            // refresh and replaces the list.
            if(mPageShareNum == 0) {
                mAdapter.setData(result.shares);
            }else {
                mAdapter.addData(result.shares);
            }
            hideProgress();
            mPageShareNum = result.time;
            isLoading = false;
            // Paging continues only while fewer shares are shown than result.count: with a count
            // of 70 and 32 per page, after two pages 64 < 70 keeps it on, and the third page
            // reaching 70 turns it off. An empty page always stops paging.
            if (result.shares != null && !result.shares.isEmpty()) {
                if (mAdapter.getShareBeans() != null && mAdapter.getShareBeans().size() >= result.count) {
                    setLoadMoreEnable(TAB_SHARES, false);
                } else {
                    setLoadMoreEnable(TAB_SHARES, true);
                }
            } else {
                setLoadMoreEnable(TAB_SHARES, false);
            }
            // The placeholder state follows from what the adapter holds after merging, not from
            // this page alone.
            if(mAdapter.getShareBeans() == null || mAdapter.getShareBeans().size() == 0){
                mAdapter.notifyLoadingStateChangeOnShare(LOAD_STATUS_NODATA);
            }else {
                mAdapter.notifyLoadingStateChangeOnShare(LOAD_STATUS_NONE);
            }
            // If the activity on top of the stack implements ISharePushMore, it receives the ids
            // of this page's shares in order.
            if (result.shares != null && !result.shares.isEmpty()) {
                Activity activity = ActivitiesHelper.getInstance().getTopActivity();
                if (activity != null && activity instanceof ISharePushMore) {
                    List<Long> shareIds = new ArrayList<>();
                    int count = result.shares.size();
                    for (int i = 0; i < count; i++) {
                        shareIds.add(result.shares.get(i).id);
                    }
                    ((ISharePushMore) activity).pushMore(shareIds);
                }
            }
        }

    };

    /**
     * Same flow as the share listener, but for the record timeline, through setRecordBeans and
     * addRecordBeans.
     */
    private Listener<GetUserRecordListBean> mGetPetRecordListener = new Listener<GetUserRecordListBean>() {
        @Override
        public void onStart(Controller controller) {
            showProgress();
            isLoading = true;
        }

        @Override
        public void onError(Controller controller, ClientException e) {
            super.onError(controller, e);
            ToastUtils.show(getApplicationContext(), e.getDetail());
            hideProgress();
            isLoading = false;
            // The failure placeholder is shown only if no records are displayed; load more is
            // re-enabled so the same page can be retried.
            if (mAdapter.getUserRecords() == null || mAdapter.getUserRecords().size() == 0) {
                mAdapter.notifyLoadingStateChangeOnRecord(LOAD_STATUS_FAIL);
            }
            mLoadMoreAttacher.setLoadMoreEnabled(true);
            isRecordLoadMoreEnable = true;
        }

        @Override
        public void onCacheComplete(Controller controller, GetUserRecordListBean result, Object... objects) {
            mAdapter.setRecordBeans(result.records);
        }

        @Override
        public void onCacheFail(Controller controller) {
            // The loading placeholder is only wanted for a first page.
            if (mPageRecordTime <= 0) {
                mAdapter.notifyLoadingStateChangeOnRecord(LOAD_STATUS_LOADING);
            }
        }

        @Override
        public void onNext(Controller controller, GetUserRecordListBean result, Object... objects) {
            // The cursor is updated only at the end of this method, so 0 here still means the
            // request was a refresh and the list is replaced.
            if(mPageRecordTime == 0) {
                mAdapter.setRecordBeans(result.records);
            }else {
                mAdapter.addRecordBeans(result.records);
            }
            hideProgress();
            isLoading = false;
            // Paging stops once the adapter holds at least result.count records or a page comes
            // back empty.
            if (result.records != null && !result.records.isEmpty()) {
                if (mAdapter.getUserRecords().size() >= result.count) {
                    setLoadMoreEnable(TAB_RECORD, false);
                } else {
                    setLoadMoreEnable(TAB_RECORD, true);
                }
            } else {
                setLoadMoreEnable(TAB_RECORD, false);
            }
            if(mAdapter.getUserRecords() == null || mAdapter.getUserRecords().size() == 0){
                mAdapter.notifyLoadingStateChangeOnRecord(LOAD_STATUS_NODATA);
            }else {
                mAdapter.notifyLoadingStateChangeOnRecord(LOAD_STATUS_NONE);
            }
            mPageRecordTime = result.time;
        }

    };

    /**
     * Starts this screen for a pet; a null context does nothing. The extra keys must match those
     * read in onCreate.
     */
    public static void launch(Activity context, long petId, long userId, UserBean userBean, boolean isShowIcon) {
        if (context != null) {
            context.startActivity(new Intent(context, PetSpaceActivity.class)
                    .putExtra("petId", petId)
                    .putExtra("userId", userId)
                    .putExtra("user", userBean)
                    .putExtra("isShowUserIcon", isShowIcon));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A detail bean saved by onSaveInstanceState is restored so onCheckData can skip reloading
        // it.
        if(savedInstanceState != null) {
            mGetPetDetailBean = (GetPetDetailBean) savedInstanceState.getSerializable("data");
        }
        mUserBean = (UserBean) getIntent().getSerializableExtra("user");
        mUserId = getIntent().getLongExtra("userId", -1);
        mPetId = getIntent().getLongExtra("petId", -1);
        // Missing ids default to -1, so a launch without valid ids closes the screen before any
        // view is built.
        if (mPetId <= 0 || mUserId <= 0) {
            finish();
        } else {
            // Ownership is decided once and controls the edit button, the floating menu, the owner
            // info row and delete permission.
            isMe = getLoginAccount().isMyPet(mPetId);
            setContentView(R.layout.activity_other_petinfo);
            initView();
            // switchToList sets the record tab and its view state; initRecordsTipView comes after
            // initView because it hides mRightLowerButton, which initView creates.
            switchToList();
            initRecordsTipView();
        }
    }

    /**
     * Registers for bus events handled by the onEventMainThread methods; onRelease unregisters.
     */
    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        EventBusUtil.getInstance().getCommonEventBus().register(this);
    }

    /**
     * For the owner, a user bean passed in at launch is shown directly; otherwise it is fetched.
     * The event list feeds the add-event dialog and is loaded only for the owner. The detail is
     * loaded unless it was restored, and the current tab's list only when empty, so repeated
     * checks do not reload data already on screen.
     */
    @Override
    protected void onCheckData() {
        super.onCheckData();
        if (isMe && mUserBean != null) {
            refreshPetUserInfo();
        } else {
            loadUserBean();
        }
        if (isMe && mPetEventListBean == null) {
            loadPetRecordEventList();
        }
        if (mGetPetDetailBean == null) {
            loadPetDetailData();
        }
        if (mCurrentTab == TAB_RECORD) {
            if (mAdapter.isPetRecordEmpty()) {
                loadRecordListData(true);
            }
        } else if (mCurrentTab == TAB_SHARES) {
            if (mAdapter.isPetShareEmpty()) {
                loadShareGridData(true);
            }
        }
    }

    private void initView() {
        mLayoutInflater = LayoutInflater.from(this);
        initTitleBar();
        // On a 1080 px wide screen the header is 1080 * 32 / 45 = 768 px, and with a 200 px title
        // and status bar mScrollHeight is 568 px.
        mHeadHeight = ScreenUtils.getScreenWidth(getContext()) * 32 / 45;
        mScrollHeight = mHeadHeight - TitleBar.getTitleBarAndStatusBarHeight(getContext());

        mPullToZoomRecycleViewEx = (PullToZoomRecyclerViewEx) findViewById(R.id.other_petinfo_pull_zoom_view);
        mListView = mPullToZoomRecycleViewEx.getPullRootView();
        // Four-column staggered grid used for every tab; the item decoration below spaces it for
        // the share grid.
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL);
        mListView.setLayoutManager(layoutManager);

        mAdapter = new PetInfoAdapter(getActivity());
        mAdapter.setPetAdapterListener(this);
        mAdapter.setIsMe(isMe);
        mListView.setAdapter(mAdapter);

        // Spacing of height_3px across 4 columns, added and removed by the tab switch methods.
        mItemDecoration = new GridSpacesItemDecoration(getResources().getDimensionPixelSize(R.dimen.height_3px), 4, true);

        mMenuBackgroundView = findViewById(R.id.menu_background);
        // Tapping the dimmed background behind the open menu closes the menu.
        mMenuBackgroundView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                mRightLowerMenu.close(true);
            }
        });
        mEventDialog = new EventDialog(getActivity(), R.style.Dialog);
        mTabSwitchLayout = findViewById(R.id.head_layout);
        mTabShare = findViewById(R.id.tab_shares_layout);
        mTabInfo = findViewById(R.id.tab_info_layout);
        mSwitchToGridView = (ImageView) findViewById(R.id.switch_mode);
        mTabShare.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                onClickShare();
            }
        });
        mTabInfo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                onClickInfo();
            }
        });

        // The header holds the pet's icon, name and stats; the zoom view holds the blurred
        // background that stretches when the list is pulled down.
        mHeadLayout = (RelativeLayout) mLayoutInflater.inflate(R.layout.other_pet_space_head, null);
        mPullToZoomRecycleViewEx.setHeaderView(mHeadLayout);
        mZoomView = mLayoutInflater.inflate(R.layout.other_pet_space_zoom, null);
        mPullToZoomRecycleViewEx.setHeaderViewSize(ScreenUtils.getScreenWidth(getContext()), mHeadHeight);
        mPullToZoomRecycleViewEx.setZoomView(mZoomView);

        mProgressView = mHeadLayout.findViewById(R.id.progress);
        mLoadView = mHeadLayout.findViewById(R.id.load_view);
        mUserInfoLayout = mHeadLayout.findViewById(R.id.user_info_layout);
        // The owner row links to the owner's user space and is hidden on the user's own pet.
        mUserInfoLayout.setVisibility(isMe ? View.GONE : View.VISIBLE);
        mUserInfoLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                UserSpaceActivity.launch(getActivity(), mUserId, null);
            }
        });
        mIconImageView = (SimpleDraweeView) mHeadLayout.findViewById(R.id.icon);
        mPetInfoEditView = (TextView) mHeadLayout.findViewById(R.id.edit_view);
        mHeadBackgroundIcon = (SimpleDraweeView) findViewById(R.id.head_background_icon);
        mHeadBackgroundLayout = findViewById(R.id.head_background);
        // The background strip is the full header height but shifted up by mScrollHeight, so only
        // its bottom part, as tall as the title bar and status bar, shows behind the title once
        // the header has scrolled away (768 - 568 = 200 px in the example above).
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mHeadBackgroundLayout.getLayoutParams();
        params.height = mHeadHeight;
        params.topMargin = -mScrollHeight;
        mHeadBackgroundLayout.setLayoutParams(params);
        mNicknameTextView = (TextView) mHeadLayout.findViewById(R.id.nickname);
        mLikeNumTextView = (HonorView) mHeadLayout.findViewById(R.id.like_num_txt);
        mUserNameTextView = (TextView) mHeadLayout.findViewById(R.id.user_name);
        mUserIcon = (UserAvatarView) mHeadLayout.findViewById(R.id.user_icon);
        mPetGenderView = (ImageView) mHeadLayout.findViewById(R.id.pet_gender);
        mIconBgImageView = (SimpleDraweeView) mZoomView.findViewById(R.id.icon_bg);
        mIconBgImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mPetInfoEditView.setVisibility(isMe ? View.VISIBLE : View.GONE);
        mPetInfoEditView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                EditPetInfoActivity.launch(PetSpaceActivity.this, mGetPetDetailBean);
                StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(13053));
            }
        });
        // Toggles the record tab between list and grid; the tag stores the mode, 1 for grid and 0
        // for list, and onClickShare reads it to reopen the same mode after the info tab.
        mSwitchToGridView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                if (mCurrentTab == TAB_RECORD) {
                    switchToGrid();
                    mSwitchToGridView.setTag(1);
                    mSwitchToGridView.setImageResource(R.drawable.switch_to_list);
                } else {
                    switchToList();
                    mSwitchToGridView.setImageResource(R.drawable.switch_to_grid);
                    mSwitchToGridView.setTag(0);
                }
            }
        });
        mLikeNumTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // The medal page needs the owner's icon and name and the like count, so it opens
                // only for the owner after both beans are loaded.
                if (isMe && mUserBean != null && mGetPetDetailBean != null) {
                    PublicWebViewActivity.launch(getActivity(), WebUrlConfig.getLikeUrl(mUserBean.icon, mUserBean.getDisplayName(), String.valueOf(mGetPetDetailBean.likeNum)), "我的勋章");
                }
            }
        });
        mIconImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                if (mGetPetDetailBean != null && mGetPetDetailBean.pet != null) {
                    ShowImagesActivity.launch(getActivity(), mGetPetDetailBean.pet.icon);
                }
            }
        });

        // Mugen calls loadMoreData when the list nears its end and skips the call while isLoading
        // is true.
        mLoadMoreAttacher = Mugen.with(mListView, new MugenCallbacks() {
            @Override
            public void onLoadMore() {
                loadMoreData();
            }

            @Override
            public boolean isLoading() {
                return isLoading;
            }
        });
        // The trigger offset is 3 on Wi-Fi and 2 otherwise, so the next page starts earlier on
        // Wi-Fi.
        mLoadMoreAttacher.setLoadMoreOffset(NetworkUtils.isWifiConnected(getContext()) ? 3 : 2);
        mLoadMoreAttacher.start();
        // Cross-fades the header and title as the header scrolls. With mScrollHeight 600: offsets
        // from 400 up hide the header and fade the pet name in, 500 giving alpha 0.5; offsets
        // above 200 fade the header out, 300 giving 0.5; offsets under 150 show the day-count
        // title at 0.7 minus offset * 0.7 / 150. Offsets from 150 to 200 change nothing.
        mLoadMoreAttacher.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                View viewPager = mPullToZoomRecycleViewEx.getHeaderView();
                int offset = mPullToZoomRecycleViewEx.getHeaderOffset();
                if (offset < mScrollHeight && mPullToZoomRecycleViewEx.isHeadVisible()) {
                    if (offset >= (mScrollHeight / 3) * 2) {
                        mTabSwitchLayout.setVisibility(View.GONE);
                        mHeadBackgroundLayout.setVisibility(View.GONE);
                        float alpha = (offset - (mScrollHeight * 2 / 3)) * 1.0f / (mScrollHeight / 3);
                        mTitleBar.getTitleView().setAlpha(alpha);
                        viewPager.setAlpha(0);
                        if (mGetPetDetailBean != null) {
                            mTitleBar.setTitleView(mGetPetDetailBean.pet.name);
                            mTitleBar.getTitleView().setTextSize(16);
                        }
                    } else if (offset >= (mScrollHeight / 3) && offset > (mScrollHeight / 3)) {
                        mTabSwitchLayout.setVisibility(View.GONE);
                        mHeadBackgroundLayout.setVisibility(View.GONE);
                        float alpha = (offset - (mScrollHeight / 3)) * 1.0f / (mScrollHeight / 3);
                        mTitleBar.getTitleView().setAlpha(0);
                        viewPager.setAlpha(1 - alpha);
                    } else if (offset < (mScrollHeight / 4)) {
                        mTabSwitchLayout.setVisibility(View.GONE);
                        mHeadBackgroundLayout.setVisibility(View.GONE);
                        refreshTitleWithBehindTime();
                        float alpha = offset * 0.7f / (mScrollHeight / 4);
                        mTitleBar.getTitleView().setAlpha(0.7f - alpha);
                        viewPager.setAlpha(1);
                    }
                } else {
                    mTabSwitchLayout.setVisibility(View.VISIBLE);
                    mHeadBackgroundLayout.setVisibility(View.VISIBLE);
                    if (mGetPetDetailBean != null) {
                        mTitleBar.setTitleView(mGetPetDetailBean.pet.name);
                        mTitleBar.getTitleView().setTextSize(16);
                    }
                    mTitleBar.getTitleView().setAlpha(1);
                    viewPager.setAlpha(0);
                }
            }
        });

        // The load indicator's alpha grows with the pull and reaches 1 at 100 dp, turning 360
        // degrees per unit of alpha: a 50 dp pull gives alpha 0.5 and 180 degrees.
        mPullToZoomRecycleViewEx.setOnPullZoomListener(new PullToZoomBase.OnPullZoomListener() {
            @Override
            public void onPullZooming(int newScrollValue) {
                float alpha = (-newScrollValue) * 1.0f / ScreenUtils.dp2px(getContext(), 100);
                mLoadView.setAlpha(alpha);
                mLoadView.setRotation(alpha * 360);
                mLoadView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPullZoomEnd(boolean isNeedRefresh) {
                // A pull far enough to refresh reloads the current tab's first page and the
                // detail; the indicator is then hidden by hideProgress when a listener finishes.
                if (isNeedRefresh) {
                    if (mCurrentTab == 0) {
                        loadRecordListData(true);
                    } else if (mCurrentTab == 1) {
                        loadShareGridData(true);
                    }
                    loadPetDetailData();
                } else {
                    mLoadView.setAlpha(0);
                    mLoadView.setVisibility(View.GONE);
                }
            }
        });

        // Picking an event in the dialog posts a new record for this pet; only errors are handled
        // here.
        mEventDialog.setOnRecordEventChoiceListener(new EventDialog.OnRecordEventChoiceListener() {
            @Override
            public void onRecordEventChoice(PetEventBean petEventBean) {
                PetController.getInstance().petRecordAddEvent(getLoginAccount(), mPetId, petEventBean, new Listener<PetRecordBean>() {

                    @Override
                    public void onError(Controller controller, ClientException e) {
                        ToastUtils.show(getApplicationContext(), e.getDetail());
                    }
                });
            }
        });

        // The floating add menu is built only for the owner, so mRightLowerButton and
        // mRightLowerMenu stay null otherwise and each later use is guarded by isMe or a null
        // check.
        if (isMe) {
            LayoutInflater inflater = getLayoutInflater();
            RelativeLayout menuLayout = (RelativeLayout) inflater.inflate(R.layout.menu_icon_layout, null);
            final ImageView fabIconNew = (ImageView) menuLayout.findViewById(R.id.icon);
            final TextView fabTextNew = (TextView) menuLayout.findViewById(R.id.label);
            fabIconNew.setImageDrawable(getResources().getDrawable(R.drawable.space_add_record));
            int margin = getContext().getResources().getDimensionPixelSize(R.dimen.action_button_margin);
            mRightLowerButton = new FloatingActionButton.Builder(this)
                    .setContentView(menuLayout)
                    .build();
            // The main button is six action margins wide and high.
            mRightLowerButton.getLayoutParams().width = margin * 6;
            mRightLowerButton.getLayoutParams().height = margin * 6;

            int size = getContext().getResources().getDimensionPixelSize(R.dimen.sub_action_button_size);
            SubActionButton.Builder rLSubBuilder = new SubActionButton.Builder(this).setLayoutParams(new FrameLayout.LayoutParams(size, size));

            RelativeLayout actionLayout1 = (RelativeLayout) inflater.inflate(R.layout.action_button_layout, null);
            RelativeLayout actionLayout2 = (RelativeLayout) inflater.inflate(R.layout.action_button_layout, null);
            RelativeLayout actionLayout3 = (RelativeLayout) inflater.inflate(R.layout.action_button_layout, null);
            RelativeLayout actionLayout4 = (RelativeLayout) inflater.inflate(R.layout.action_button_layout, null);

            ImageView rlIcon1 = (ImageView) actionLayout1.findViewById(R.id.icon);
            ImageView rlIcon2 = (ImageView) actionLayout2.findViewById(R.id.icon);
            ImageView rlIcon3 = (ImageView) actionLayout3.findViewById(R.id.icon);
            ImageView rlIcon4 = (ImageView) actionLayout4.findViewById(R.id.icon);

            TextView textView1 = (TextView) actionLayout1.findViewById(R.id.text);
            TextView textView2 = (TextView) actionLayout2.findViewById(R.id.text);
            TextView textView3 = (TextView) actionLayout3.findViewById(R.id.text);
            TextView textView4 = (TextView) actionLayout4.findViewById(R.id.text);
            textView1.setText("事项");
            textView2.setText("视频");
            textView3.setText("拍照");
            textView4.setText("文字");
            rlIcon1.setImageDrawable(getResources().getDrawable(R.drawable.pet_info_event));
            rlIcon2.setImageDrawable(getResources().getDrawable(R.drawable.pet_info_video));
            rlIcon3.setImageDrawable(getResources().getDrawable(R.drawable.pet_info_camera));
            rlIcon4.setImageDrawable(getResources().getDrawable(R.drawable.pet_info_text));
            final SubActionButton actionBtn1 = rLSubBuilder.setContentView(actionLayout1).build();
            final SubActionButton actionBtn2 = rLSubBuilder.setContentView(actionLayout2).build();
            final SubActionButton actionBtn3 = rLSubBuilder.setContentView(actionLayout3).build();
            final SubActionButton actionBtn4 = rLSubBuilder.setContentView(actionLayout4).build();
            // One listener serves all four sub-buttons, told apart by comparing the clicked view;
            // the menu closes first and the action runs after a 500 ms delay. The final else
            // covers the fourth, text, button.
            View.OnClickListener listener = new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    mRightLowerMenu.close(true);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (v.equals(actionBtn1)) {
                                mEventDialog.show();
                                StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(13059));
                            } else if (v.equals(actionBtn2)) {
                                // When interceptAvatar returns true, neither the video nor the
                                // photo flow is started.
                                if (!InterceptUtils.interceptAvatar()) {
                                    getPickerModule().launchRecorderToShare(false, mPetId, true);
                                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(13058));
                                }
                            } else if (v.equals(actionBtn3)) {
                                if (!InterceptUtils.interceptAvatar()) {
                                    getPickerModule().showSharePhotoActionMenu(mPetId, 13057);
                                }
                            } else {
                                EventPublishActivity.launch(PetSpaceActivity.this, mPetId);
                                StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(13056));
                            }
                        }
                    }, 500);
                }
            };
            actionBtn1.setOnClickListener(listener);
            actionBtn2.setOnClickListener(listener);
            actionBtn3.setOnClickListener(listener);
            actionBtn4.setOnClickListener(listener);
            mRightLowerMenu = new FloatingActionMenu.Builder(this)
                    .addSubActionView(actionBtn1)
                    .addSubActionView(actionBtn2)
                    .addSubActionView(actionBtn3)
                    .addSubActionView(actionBtn4)
                    .attachTo(mRightLowerButton)
                    .build();

            // The main button shows a close icon and hides its label while open, and the dimmed
            // background fades in and out with the menu.
            mRightLowerMenu.setStateChangeListener(new FloatingActionMenu.MenuStateChangeListener() {
                @Override
                public void onMenuOpened(FloatingActionMenu menu) {
                    fabIconNew.setImageResource(R.drawable.space_add_record_close);
                    fabTextNew.setVisibility(View.GONE);
                    showMenuBackground();
                }

                @Override
                public void onMenuClosed(FloatingActionMenu menu) {
                    fabIconNew.setImageResource(R.drawable.space_add_record);
                    fabTextNew.setVisibility(View.VISIBLE);
                    hideMenuBackground();
                }
            });
        }
    }

    /**
     * Shown once per account for the owner; the add button stays hidden until the tip is tapped.
     * Dismissing clears both the plain key and the account-prefixed key.
     */
    private void initRecordsTipView() {
        if (isMe && ClientUtils.isFirstOpenApp(getContext(), getLoginAccount().getUuid() + "petspace_records_tip")) {
            final View recordsTip = findViewById(R.id.tip_layout_records);
            recordsTip.setVisibility(View.VISIBLE);
            mRightLowerButton.setVisibility(View.GONE);
            recordsTip.setOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    ClientUtils.setFirstOpenApp(getContext(), "petspace_records_tip", false);
                    ClientUtils.setFirstOpenApp(getContext(), getLoginAccount().getUuid() + "petspace_records_tip", false);
                    recordsTip.setVisibility(View.GONE);
                    mRightLowerButton.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Shown once per account, for the owner only, when the pet's breed reports notices; it is
     * checked each time the info tab opens.
     */
    private void initRemindedTipView() {
        boolean hasNotice = false;
        if (mGetPetDetailBean != null
                && mGetPetDetailBean.pet != null
                && mGetPetDetailBean.pet.breed != null) {
            hasNotice = mGetPetDetailBean.pet.breed.hasNotice();
        }
        if (isMe && hasNotice && ClientUtils.isFirstOpenApp(getContext(), getLoginAccount().getUuid() + "petspace_reminded_tip")) {
            final View remindedTip = findViewById(R.id.tip_layout_reminded);
            remindedTip.setVisibility(View.VISIBLE);
            remindedTip.setOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    ClientUtils.setFirstOpenApp(getContext(), "petspace_reminded_tip", false);
                    ClientUtils.setFirstOpenApp(getContext(), getLoginAccount().getUuid() + "petspace_reminded_tip", false);
                    remindedTip.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * When no user bean was passed, a bean holding only the uid is used until a result arrives.
     * For the owner only the cached own-user info is handled; for another user both cached and
     * network results refresh the header, and only that request is kept for cancelling.
     */
    private void loadUserBean() {
        if (mUserBean == null) {
            mUserBean = new UserBean();
            mUserBean.uid = mUserId;
        }
        if (isMe) {
            UserController.getInstance().getMyUserInfo(getLoginAccount(), true, new Listener<UserInfoBean>() {

                @Override
                public void onCacheComplete(Controller controller, UserInfoBean result, Object... objects) {
                    mUserBean = result.user;
                    refreshPetUserInfo();
                }
            });
        } else {
            mLastGetUserDetailController = UserController.getInstance().getUserInfo(getLoginAccount(), mUserId, new Listener<UserInfoBean>() {

                @Override
                public void onCacheComplete(Controller controller, UserInfoBean result, Object... objects) {
                    mUserBean = result.user;
                    refreshPetUserInfo();
                }

                @Override
                public void onNext(Controller controller, UserInfoBean result, Object... objects) {
                    mUserBean = result.user;
                    refreshPetUserInfo();
                }
            });
        }
    }

    /**
     * Cancels any running record request so a late response cannot mix pages; a refresh resets the
     * cursor to 0 so the listener replaces the list.
     */
    public void loadRecordListData(boolean isRefresh) {
        if (mLastGetRecordController != null) {
            mLastGetRecordController.cancelController();
            mLastGetRecordController = null;
        }
        if (isRefresh) {
            mPageRecordTime = 0;
        }
        mLastGetRecordController = PetController.getInstance().getUserRecordList(getLoginAccount(), mPetId, mPageSize, mPageRecordTime, mGetPetRecordListener);
    }

    /**
     * Same cancel and reset as the record loader; isRefresh is also passed to the share
     * controller.
     */
    public void loadShareGridData(boolean isRefresh) {
        if (mLastGetSharesController != null) {
            mLastGetSharesController.cancelController();
            mLastGetSharesController = null;
        }
        if(isRefresh) {
            mPageShareNum = 0;
        }
        mLastGetSharesController = ShareController.getInstance().getPetShares(getLoginAccount(), isRefresh,
                mPetId,  mPageShareNum, mPageSize, mGetPetSharesListener);
    }

    /**
     * A running detail request is cancelled before the new one starts; the listener handles both
     * the cached and the network result.
     */
    public void loadPetDetailData() {
        if (mLastGetPetDetailController != null) {
            mLastGetPetDetailController.cancelController();
            mLastGetPetDetailController = null;
        }
        mLastGetPetDetailController = PetController.getInstance().getPetDetail(getLoginAccount(), true, mPetId, mGetPetDetailListener);
    }

    /**
     * On the info tab there is no paging, so a load-more call reloads the detail instead.
     */
    private void loadMoreData() {
        if (mCurrentTab == 0) {
            loadRecordListData(false);
        } else if (mCurrentTab == 1) {
            loadShareGridData(false);
        } else {
            loadPetDetailData();
        }
    }

    /**
     * Loads the event types offered in the add-event dialog; cached and network results both
     * replace the dialog's list.
     */
    private void loadPetRecordEventList() {
        if (mLastGetEventController != null) {
            mLastGetEventController.cancelController();
            mLastGetEventController = null;
        }
        mLastGetEventController = PetController.getInstance().petRecordEventList(getLoginAccount(), mPetId, new Listener<PetEventListBean>() {
            @Override
            public void onCacheComplete(Controller controller, PetEventListBean result, Object... objects) {
                mPetEventListBean = result;
                mEventDialog.setPetEvents(result.events);
            }

            @Override
            public void onNext(Controller controller, PetEventListBean result, Object... objects) {
                mPetEventListBean = result;
                mEventDialog.setPetEvents(result.events);
            }
        });
    }

    /**
     * Cancels every pending request so no listener touches views after release, then unregisters
     * from the event bus.
     */
    @Override
    protected void onRelease() {
        super.onRelease();
        if (mLastGetUserDetailController != null) {
            mLastGetUserDetailController.cancelController();
            mLastGetUserDetailController = null;
        }
        if (mLastGetPetDetailController != null) {
            mLastGetPetDetailController.cancelController();
            mLastGetPetDetailController = null;
        }
        if (mLastGetRecordController != null) {
            mLastGetRecordController.cancelController();
            mLastGetRecordController = null;
        }
        if (mLastGetSharesController != null) {
            mLastGetSharesController.cancelController();
            mLastGetSharesController = null;
        }
        if (mLastGetEventController != null) {
            mLastGetEventController.cancelController();
            mLastGetEventController = null;
        }
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
    }

    /**
     * The title bar starts transparent over the header and shows the pet card button on the right.
     */
    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setBackgroundColor(Color.TRANSPARENT);
        mTitleBar.setRightView(R.drawable.selector_ic_pet_card);
        // Consuming touches on the bar keeps them from reaching the list drawn beneath it.
        mTitleBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
        mTitleBar.setRightViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                PetCardActivity.launch(PetSpaceActivity.this, mGetPetDetailBean, mUserBean);
            }
        });
    }

    /**
     * Resets the pull indicator's alpha and rotation so it starts from a clean state, and shows
     * the spinner.
     */
    public void showProgress() {
        mLoadView.setAlpha(0);
        mLoadView.setRotation(0);
        mLoadView.setVisibility(View.VISIBLE);
        mProgressView.setVisibility(View.VISIBLE);
    }

    /**
     * Hiding waits 400 ms, so a quick response does not just flash the spinner.
     */
    public void hideProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLoadView.setAlpha(0f);
                mLoadView.setVisibility(View.GONE);
                mProgressView.setVisibility(View.GONE);
            }
        }, 400);
    }

    /**
     * Always records the flag for the given tab but changes the attacher only when that tab is
     * showing, so a late response for a hidden tab does not switch paging for the visible one.
     * TAB_INFO stores nothing.
     */
    private void setLoadMoreEnable(int type, boolean enable) {
        if (mCurrentTab == type) {
            mLoadMoreAttacher.setLoadMoreEnabled(enable);
        }
        if (type == 0) {
            isRecordLoadMoreEnable = enable;
        } else if (type == 1) {
            isShareLoadMoreEnable = enable;
        }
    }

    /**
     * Puts the header back in its scrolled-to-top look, matching the scroll listener's top range:
     * day-count title at 0.7 alpha, header opaque, tab bar hidden.
     */
    public void clearViewsVisibility() {
        mTitleBar.getTitleView().setAlpha(0.7f);
        refreshTitleWithBehindTime();
        mPullToZoomRecycleViewEx.getHeaderView().setAlpha(1);
        mTabSwitchLayout.setVisibility(View.GONE);
    }

    /**
     * Record tab: line background, no grid spacing, and paging restored from
     * isRecordLoadMoreEnable. It loads nothing itself; onCheckData or a refresh fills the records.
     */
    private void switchToList() {
        mCurrentTab = TAB_RECORD;
        clearViewsVisibility();
        mListView.setBackgroundDrawable(new LineDrawable(getContext()));
        mListView.smoothScrollToPosition(0);
        mAdapter.switchToShareList();
        refreshTabLayout();
        mHeadBackgroundLayout.setVisibility(View.GONE);
        mSwitchToGridView.setVisibility(View.VISIBLE);
        mListView.removeItemDecoration(mItemDecoration);
        mLoadMoreAttacher.setLoadMoreEnabled(isRecordLoadMoreEnable);
        if(isMe) {
            mRightLowerButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Share grid: transparent background, grid spacing added, paging restored from
     * isShareLoadMoreEnable, and a first page fetched if no shares are loaded yet.
     */
    private void switchToGrid() {
        mCurrentTab = TAB_SHARES;
        clearViewsVisibility();
        mListView.setBackgroundColor(Color.TRANSPARENT);
        mAdapter.switchToShareGrid();
        refreshTabLayout();
        mListView.smoothScrollToPosition(0);
        mHeadBackgroundLayout.setVisibility(View.GONE);
        mSwitchToGridView.setVisibility(View.VISIBLE);
        mListView.addItemDecoration(mItemDecoration);
        mLoadMoreAttacher.setLoadMoreEnabled(isShareLoadMoreEnable);
        if (mAdapter.getShareBeans() == null || mAdapter.getShareBeans().size() == 0) {
            loadShareGridData(true);
        }
        if(isMe) {
            mRightLowerButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Info tab: no paging mode switch, no add menu; an open menu closes without animation before
     * the button hides.
     */
    private void switchToInfo() {
        mCurrentTab = TAB_INFO;
        clearViewsVisibility();
        mAdapter.switchToInfo();
        mListView.setBackgroundColor(Color.TRANSPARENT);
        mListView.smoothScrollToPosition(0);
        refreshTabLayout();
        mTabSwitchLayout.setVisibility(View.GONE);
        mHeadBackgroundLayout.setVisibility(View.GONE);
        mSwitchToGridView.setVisibility(View.GONE);
        mListView.removeItemDecoration(mItemDecoration);
        if(isMe) {
            if(mRightLowerMenu.isOpen()) {
                mRightLowerMenu.close(false);
            }
            mRightLowerButton.setVisibility(View.GONE);
        }
        initRemindedTipView();
    }

    /**
     * The share tab stays selected for both the record list and the share grid, since both are
     * modes of that tab.
     */
    private void refreshTabLayout() {
        SelectDrawable.selectView(mTabShare.findViewById(R.id.tab_shares_layout), (mCurrentTab == TAB_RECORD || mCurrentTab == TAB_SHARES));
        SelectDrawable.selectView(mTabInfo.findViewById(R.id.tab_info_layout), (mCurrentTab == TAB_INFO));
    }

    /**
     * isRefreshIcon is true when no icon was loaded yet, the result has no pet, or the icon URL
     * changed; image requests restart only then.
     */
    private void refreshPetInfoUI(GetPetDetailBean result) {
        if (result != null) {
            boolean isRefreshIcon = TextUtils.isEmpty(mLastLoadIcon) || result.pet == null || !mLastLoadIcon.equals(result.pet.icon);
            mGetPetDetailBean = result;
            mPetId = mGetPetDetailBean.pet.id;
            mAdapter.setPetDetail(result);
            if(isRefreshIcon) {
                mLastLoadIcon = mGetPetDetailBean.pet.icon;
                Uri uri = null;
                Uri iconUri = null;
                // Icons whose path contains "file" are used as given for both views; others use
                // the 480 px WebP URL for the blurred backgrounds and the 160 px URL for the round
                // icon.
                if (!TextUtils.isEmpty(mLastLoadIcon)) {
                    if (mLastLoadIcon.contains("file")) {
                        uri = UriUtils.parseUri(mLastLoadIcon);
                        iconUri = uri;
                    } else {
                        uri = UriUtils.parseUri(ImageDisplayer.getWebP480PicUrl(mLastLoadIcon));
                        iconUri = UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(mLastLoadIcon));
                    }
                }
                // Both backgrounds blur the same source with radius 20, and setOldController lets
                // each view reuse its previous controller.
                ImageRequest request = ImageRequestBuilder
                        .newBuilderWithSource(uri)
                        .setPostprocessor(new BlurImagePostprocessor(20))
                        .build();
                AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setImageRequest(request)
                        .setOldController(mIconBgImageView.getController())
                        .build();
                ImageRequest request1 = ImageRequestBuilder
                        .newBuilderWithSource(uri)
                        .setPostprocessor(new BlurImagePostprocessor(20))
                        .build();
                AbstractDraweeController controller1 = Fresco.newDraweeControllerBuilder()
                        .setImageRequest(request1)
                        .setOldController(mHeadBackgroundIcon.getController())
                        .build();
                mHeadBackgroundIcon.setController(controller1);
                mIconBgImageView.setController(controller);
                mIconImageView.setImageURI(iconUri);
            }
            mLikeNumTextView.setHonor(result.likeNum);
            if (result.pet.isBoy()) {
                mPetGenderView.setImageResource(R.drawable.space_pet_sex_boy);
            } else {
                mPetGenderView.setImageResource(R.drawable.space_pet_sex_girl);
            }

            mNicknameTextView.setText(result.pet.name);
            long time = result.pet.goHomeTime;
            // A go-home time of 0 gives -1, which refreshTitleWithBehindTime turns into an empty
            // title.
            mBehindDays = time == 0 ? -1 : TimeUtils.getIntervalDay(time, System.currentTimeMillis());
            refreshTitleWithBehindTime();
            mTitleBar.getTitleView().setAlpha(0.7f);
        }
    }

    /**
     * Needs mUserBean to be set; callers run it only after assigning it.
     */
    private void refreshPetUserInfo() {
        mUserNameTextView.setText(mUserBean.getDisplayName());
        ViewUtils.setRightDrawable(mUserNameTextView,
                mUserBean.isBoy() ? R.drawable.icon_space_boy : R.drawable.icon_space_girl);
        mUserIcon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(mUserBean.icon)),
                mUserBean.isAuthFlag(), mUserBean.isAuthFlagSpecial());
    }

    /**
     * Only a positive day count is shown, at text size 14; otherwise the title is cleared.
     */
    private void refreshTitleWithBehindTime() {
        if (mBehindDays > 0) {
            mTitleBar.setTitleView(mBehindDays + "天陪伴");
            mTitleBar.getTitleView().setTextSize(14);
        } else {
            mTitleBar.setTitleView("");
        }
    }

    /**
     * Returning from the info tab reopens whichever mode the switch button last chose: list for no
     * tag or 0, grid for 1.
     */
    @Override
    public void onClickShare() {
        Object tag = mSwitchToGridView.getTag();
        if (tag == null || Integer.valueOf(tag.toString()) == 0) {
            if (mCurrentTab != TAB_RECORD) {
                switchToList();
            }
        } else {
            if (mCurrentTab != TAB_SHARES) {
                switchToGrid();
            }
        }
    }

    @Override
    public void onClickInfo() {
        if (mCurrentTab != TAB_INFO) {
            switchToInfo();
        }
    }

    /**
     * Only the owner gets the delete dialog for a record.
     */
    @Override
    public void onClickDelete(PetRecordBean petRecordBean) {
        if (isMe) {
            showDeleteDialog(petRecordBean);
        }
    }

    @Override
    public void onClickLoadShare() {
        loadShareGridData(true);
    }

    @Override
    public void OnClickLoadRecord() {
        loadRecordListData(true);
    }

    @Override
    public void onClickLoadInfo() {
        loadPetDetailData();
    }

    /**
     * With a food already chosen its detail page opens; otherwise the food list opens for
     * choosing, and the pick comes back through onActivityResult.
     */
    @Override
    public void onClickPetFood() {
        if (mGetPetDetailBean.food != null) {
            PetFoodDetailActivity.launch(getActivity(), mGetPetDetailBean.pet.breed.raceId, mGetPetDetailBean.food.id, true);
        } else {
            PetFoodListActivity.launchForChoice(getActivity(), mGetPetDetailBean.pet.breed.raceId, REQUEST_CODE_CHOICE_FOOD);
        }
    }

    /**
     * The fade-out animator is built on first use and reused; it sets the background GONE when
     * done so it stops catching taps. Both fades last 400 ms.
     */
    public void hideMenuBackground() {
        if (mMenuBackgroundAnimationHide == null) {
            mMenuBackgroundAnimationHide = ObjectAnimator.ofFloat(findViewById(R.id.menu_background), "alpha", 1.0f, 0.0f);
            mMenuBackgroundAnimationHide.setDuration(400);
            mMenuBackgroundAnimationHide.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    mMenuBackgroundView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    mMenuBackgroundView.setVisibility(View.GONE);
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
     * The fade-in animator is built on first use and reused; the background stays visible at the
     * end so a tap on it can close the menu.
     */
    public void showMenuBackground() {
        if (mMenuBackgroundAnimationShow == null) {
            mMenuBackgroundAnimationShow = ObjectAnimator.ofFloat(findViewById(R.id.menu_background), "alpha", 0.0f, 1.0f);
            mMenuBackgroundAnimationShow.setDuration(400);
            mMenuBackgroundAnimationShow.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    mMenuBackgroundView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    mMenuBackgroundView.setVisibility(View.VISIBLE);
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

    /**
     * Back closes an open floating menu first and leaves the screen only when the menu is closed.
     */
    @Override
    public void onBackPressed() {
        if (mRightLowerMenu != null && mRightLowerMenu.isOpen()) {
            mRightLowerMenu.close(true);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Records added anywhere for this pet are inserted into the timeline.
     */
    public void onEventMainThread(PetRecordAddEvent event) {
        if (mAdapter != null) {
            if (event.petId == mPetId) {
                mAdapter.addRecord(event.petRecordBean);
            }
        }
    }

    /**
     * Takes the updated pet from the logged-in account's pet list and rerenders the header; the
     * info tab is redrawn in full because it displays these fields.
     */
    public void onEventMainThread(AccountPetInfoChangeEvent event) {
        for (PetBean petBean : getLoginAccount().getPets()) {
            if (petBean.id == mGetPetDetailBean.pet.id) {
                mGetPetDetailBean.pet = petBean;
                mAdapter.setPetDetail(mGetPetDetailBean);
                refreshPetInfoUI(mGetPetDetailBean);
                if(mCurrentTab == TAB_INFO) {
                    mAdapter.notifyDataSetChanged();
                }
                break;
            }
        }
    }

    /**
     * Applies a weight change made elsewhere to the shown detail and rerenders, as for pet info
     * changes.
     */
    public void onEventMainThread(AccountPetWeightChangeEvent event) {
        for (PetBean petBean : getLoginAccount().getPets()) {
            if (petBean.id == mGetPetDetailBean.pet.id) {
                mGetPetDetailBean.weight = event.weight;
                mAdapter.setPetDetail(mGetPetDetailBean);
                refreshPetInfoUI(mGetPetDetailBean);
                if(mCurrentTab == TAB_INFO) {
                    mAdapter.notifyDataSetChanged();
                }
                break;
            }
        }
    }

    /**
     * Applies a food change made elsewhere, including one made through the food choice in
     * onActivityResult, to the shown detail.
     */
    public void onEventMainThread(AccountPetFoodChangeEvent event) {
        for (PetBean petBean : getLoginAccount().getPets()) {
            if (petBean.id == mGetPetDetailBean.pet.id) {
                mGetPetDetailBean.food = event.food;
                mAdapter.setPetDetail(mGetPetDetailBean);
                refreshPetInfoUI(mGetPetDetailBean);
                if(mCurrentTab == TAB_INFO) {
                    mAdapter.notifyDataSetChanged();
                }
                break;
            }
        }
    }

    public void onEventMainThread(PetRecordDelEvent event) {
        if (mAdapter != null) {
            if (event.petId == mPetId) {
                mAdapter.deleteRecord(event.petRecordBean);
            }
        }
    }

    /**
     * A like on one of this pet's shares by this owner bumps the local like count without fetching
     * the detail again.
     */
    public void onEventMainThread(ShareLikeEvent event) {
        if (mAdapter != null) {
            if (event.share.user.uid == mUserId && event.share.pet.id == mPetId && mGetPetDetailBean != null) {
                mGetPetDetailBean.likeNum = mGetPetDetailBean.likeNum + 1;
                refreshPetInfoUI(mGetPetDetailBean);
            }
        }
    }

    /**
     * A new share by this owner for this pet appears both in the timeline, wrapped as a record,
     * and in the share grid, and the local share count goes up.
     */
    public void onEventMainThread(SharePublishEvent event) {
        if (mAdapter != null) {
            if (event.share.user.uid == mUserId && event.share.pet.id == mPetId) {
                if (mGetPetDetailBean != null) {
                    mGetPetDetailBean.shareCount = mGetPetDetailBean.shareCount + 1;
                }
                mAdapter.addRecord(new PetRecordBean(event.share));
                mAdapter.addData(event.share);
            }
        }
    }

    /**
     * A deleted share is removed from both the timeline and the share grid.
     */
    public void onEventMainThread(ShareDeleteEvent event) {
        if (mAdapter != null) {
            if (event.share.user.uid == mUserId && event.share.pet.id == mPetId) {
                mAdapter.deleteRecord(new PetRecordBean(event.share));
                mAdapter.deleteData(event.share);
            }
        }
    }

    public void onEventMainThread(PetNoticeChangeEvent event) {
        if (mAdapter != null && event.petId == mPetId) {
            mAdapter.setPetNoticeChange(event);
        }
    }

    public void onEventMainThread(PetNoticeDeleteEvent event) {
        if (mAdapter != null && event.petId == mPetId) {
            mAdapter.deletePetNotice();
        }
    }

    /**
     * A single-item dialog; selecting it deletes the record unless it is a system record, and only
     * errors are shown here.
     */
    public void showDeleteDialog(final PetRecordBean petRecordBean) {
        new MaterialDialog.Builder(getActivity())
                .items(new String[]{"删除"})
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        // type 5 marks a system-generated record
                        if (petRecordBean.type == 5) {
                            ToastUtils.show(getApplicationContext(), "系统记录不能删除");
                        } else if (mGetPetDetailBean != null && mGetPetDetailBean.pet != null) {
                            PetController.getInstance().petRecordDel(getLoginAccount(), mGetPetDetailBean.pet, petRecordBean, new Listener<Boolean>() {
                                @Override
                                public void onError(Controller controller, ClientException e) {
                                    super.onError(controller, e);
                                    ToastUtils.show(getApplicationContext(), e.getDetail());
                                }
                            });
                        }
                    }
                })
                .show();
    }

    /**
     * Sends the previous food and the newly picked one for this pet; no listener is attached, so
     * the result is not handled on this screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_CHOICE_FOOD && resultCode == Activity.RESULT_OK && data != null) {
            PetFoodBean petFoodBean = (PetFoodBean) data.getSerializableExtra("result");
            PetController.getInstance().updatePetFood(getLoginAccount(), mGetPetDetailBean.pet.id,
                    mGetPetDetailBean.food, petFoodBean, null);
        }
    }

    /**
     * The detail is saved under the key onCreate reads back, so a recreated screen skips reloading
     * it.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if(mGetPetDetailBean != null) {
            outState.putSerializable("data", mGetPetDetailBean);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Called by another screen through IShareLoadMore; the next page is requested once the
     * position passes half the adapter's count (with 64 items, position 33 or later), but not
     * while a request runs or when paging has ended.
     */
    @Override
    public void loadMore(int currentPosition) {
        if (mCurrentTab == 1) {
            if (currentPosition > (mAdapter.getCount() / 2) && !isLoading && mLoadMoreAttacher.isLoadMoreEnabled()) {
                loadShareGridData(false);
            }
        } else if (mCurrentTab == 0) {
            if (currentPosition > (mAdapter.getCount() / 2) && !isLoading && mLoadMoreAttacher.isLoadMoreEnabled()) {
                loadRecordListData(false);
            }
        }
    }
}

/*
 * Shows a two-column grid of nearby pets' shares, paged from FindController and filtered by
 * gender, breed and race. Control starts in onCheckData: when the list is empty it asks
 * LocationModule for a location, and either location callback leads to the first page load or to
 * an empty-state view. PageDataLoader drives paging, and each request cancels the previous one
 * held in mLastController. mDataRespListener fills mNearPetBeanList, which is the shared backing
 * list for the adapter, the like/unlike event handlers and getShareIds. The filter screen returns
 * through onActivityResult, which stores the new filter and reloads the first page without cache.
 */
package callara.client.android.petstar.ui.moments;

import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.account.Account;
import callara.client.android.library.bean.NearPetShareBean;
import callara.client.android.library.controller.FindController;
import callara.client.android.library.controller.ShareController;
import callara.client.android.library.controller.StatisticsController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.share.ShareLikeEvent;
import callara.client.android.library.events.share.ShareUnLikeEvent;
import callara.client.android.library.http.bean.NearPetListBean;
import callara.client.android.library.location.ClientLatLng;
import callara.client.android.library.location.ClientLocationStore;
import callara.client.android.library.statistics.CommonStatistics;
import callara.client.android.petstar.InterceptUtils;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.loader.PageDataLoader;
import callara.client.android.petstar.module.LocationModule;
import callara.client.android.petstar.ui.adapteritem.LoadMoreFootItem;
import callara.client.android.petstar.ui.adapteritem.NearPetItem;
import callara.client.android.petstar.ui.pet.PetSpaceActivity;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.share.IShareLoadMore;
import callara.client.android.petstar.ui.share.ISharePushMore;
import callara.client.android.petstar.ui.share.ShareListDetailActivity;
import callara.client.android.uilibrary.adapter.CommonHeaderSpanSizeLookup;
import callara.client.android.uilibrary.adapter.CommonRcvAdapter;
import callara.client.android.uilibrary.adapter.item.AdapterFootItem;
import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.uilibrary.pulltorefresh.PullToRefreshView;
import callara.client.android.uilibrary.stickyrecyclerview.GridItemDecoration;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ActivitiesHelper;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.IntentUtils;
import callara.client.android.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import yourpet.client.android.corelibrary.EventBusUtil;

/**
 * 附近页面
 */
public class NearPetsActivity extends PetstarActivity implements IShareLoadMore {

    /**
     * Request code that onActivityResult uses to pick out the result of the filter screen opened
     * from the title bar.
     */
    private static final int REQUEST_CODE_CHOICE_FILTER = 0x3003;

    private RecyclerView mRecyclerView;
    private NearPetAdapter mNearPetAdapter;
    private PageDataLoader<NearPetListBean> mNearPetDataLoader;
    private LoadingView mLoadingView;
    /**
     * Single source of truth for the grid; the adapter is handed this same list on every setData,
     * so clearing or appending here changes what the grid shows.
     */
    private final List<NearPetShareBean> mNearPetBeanList = new ArrayList<>();

    /**
     * Shared by all grid items, so only one like and one unlike animation can run at a time across
     * the whole screen.
     */
    private AnimatorSet mLikeAnimatorSet = null;
    private AnimatorSet unLikeAnimatorSet = null;

    /**
     * Filter values sent with every getNearPets call; all start at 0 until the filter screen
     * returns a result.
     */
    private long mBreedId;
    private long mRaceId;
    private int mGender;
    /**
     * Most recent list request; kept so a newer load or onRelease can cancel it before a stale
     * response arrives.
     */
    private Controller mLastController;

    public static void launch(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, NearPetsActivity.class);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerModule(LocationModule.class);
        setContentView(R.layout.activity_near_pet);
        initView();
    }

    private void initView() {
        initTitleBar();
        mLoadingView = (LoadingView) findViewById(R.id.loadingView);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mRecyclerView.addItemDecoration(new GridItemDecoration(getResources().getDrawable(R.drawable.divider_bg), getResources()
                .getDrawable(R.drawable.divider_vertical)));
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 2);
        mRecyclerView.setLayoutManager(gridLayoutManager);
        // Removing the item animator stops the default change animation when like/unlike events
        // call notifyItemChanged on a single cell.
        mRecyclerView.setItemAnimator(null);

        PullToRefreshView pullToRefreshView = (PullToRefreshView) findViewById(R.id.pull_to_refresh);
        pullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh always bypasses the cache and restarts from the first page.
                mNearPetDataLoader.loadFirstPageData(false);
            }
        });

        initDataLoader(mLoadingView, pullToRefreshView);

        // Created with no data; mDataRespListener supplies mNearPetBeanList through setData once a
        // page arrives.
        mNearPetAdapter = new NearPetAdapter(null);
        // The span lookup is built from the adapter and the grid layout manager, so it must be set
        // before the adapter is attached.
        CommonHeaderSpanSizeLookup headerSpanSizeLookup = new CommonHeaderSpanSizeLookup(mNearPetAdapter, gridLayoutManager);
        gridLayoutManager.setSpanSizeLookup(headerSpanSizeLookup);
        mRecyclerView.setAdapter(mNearPetAdapter);
    }

    private void initDataLoader(LoadingView loadingView, PullToRefreshView pullToRefreshView) {
        // Page size is 20; the last constructor argument is chosen by whether Wi-Fi is connected
        // when the loader is built.
        mNearPetDataLoader = new PageDataLoader<NearPetListBean>(mRecyclerView, true, 20, NetworkUtils.isWifiConnected(getContext()) ? 5 : 2) {
            @Override
            public void loadFirstPageData(Listener<NearPetListBean> listener, boolean needCache, long pageNextNo, int pageNum, int pageSize) {
                // Cancelling first means that at most one list request is in flight, so a slow
                // earlier page cannot overwrite or append to a newer result.
                if (mLastController != null) {
                    mLastController.cancelController();
                    mLastController = null;
                }
                mLastController = FindController.getInstance().getNearPets(getLoginAccount(), needCache, pageNum, pageSize, mGender, mBreedId, mRaceId, listener);
            }

            // Next pages are never served from cache; the filter fields are read at call time, so
            // they must already hold the current filter.
            @Override
            public void loadNextPageData(Listener<NearPetListBean> listener, long pageNextNo, int pageNum, int pageSize) {
                if (mLastController != null) {
                    mLastController.cancelController();
                    mLastController = null;
                }
                mLastController = FindController.getInstance().getNearPets(getLoginAccount(), false, pageNum, pageSize, mGender, mBreedId, mRaceId, listener);
            }
        };
        // All responses, whether from the first page or a next page, go through mDataRespListener,
        // which tells them apart with isLoadFirst.
        mNearPetDataLoader.setDelegateLoadListener(mDataRespListener);
        mNearPetDataLoader.setLoadingView(loadingView);
        mNearPetDataLoader.setPullToRefreshView(pullToRefreshView);
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        // Paired with the unregister in onRelease; from here on, the like and unlike events reach
        // onEventMainThread.
        EventBusUtil.getInstance().getCommonEventBus().register(this);
    }

    @Override
    protected void onCheckData() {
        super.onCheckData();
        // Loading starts only when nothing is shown yet, so returning to a filled screen does not
        // trigger a fresh location lookup.
        if (mNearPetBeanList.isEmpty()) {
            getDialogModule().showProgressDialog("正在寻找附近的萌友....", true);
            getLocationModule().getClientLocation(false, false, false);
        }
    }

    @Override
    public void onGetClientLocation(ClientLatLng clientLatLng, boolean isCache) {
        getDialogModule().dismissDialog();
        // A cached location also allows a cached first page, while a fresh fix forces a network
        // load.
        refreshData(isCache);
    }

    @Override
    public void onGetClientLocationError(ClientException e) {
        getDialogModule().dismissDialog();
        // The warning toast appears only when no last-known location exists either; the empty view
        // still appears whenever the list is empty.
        ClientLatLng clientLatLng = ClientLocationStore.getInstance().getLastClientLatLng();
        if (clientLatLng == null) {
            ToastUtils.show(getContext(), "未获取到您的位置,请检查定位设置或权限");
        }
        if (mNearPetBeanList.isEmpty()) {
            mLoadingView.setNoDataVisible(true);
        }
    }


    @Override
    public void onCheckGpsDisEnable() {
        // Uses PetstarActivity's runOnUiThread overload, which takes a delay value of 500 besides
        // the Runnable.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getDialogModule().showTwoButtonDialog(
                        null,
                        "打开GPS可以更精确的帮你定位噢",
                        "去打开",
                        "取消",
                        false,
                        new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                Intent GPSIntent = IntentUtils.openGPS();
                                // Starts the settings intent only when something can handle it;
                                // otherwise the dialog is closed and the user is told to enable
                                // GPS by hand.
                                if (IntentUtils.isIntentAvailable(getContext(), GPSIntent)) {
                                    startActivity(GPSIntent);
                                } else {
                                    getDialogModule().dismissDialog();
                                    ToastUtils.show(getContext(), "请手动打开设置->位置中的GPS定位开关!", Toast.LENGTH_LONG);
                                }
                            }
                        },
                        null);
            }
        }, 500);
    }

    @Override
    public void onGPSChangeEnable() {
        // After GPS is turned on, the lookup is repeated with the same flags as in onCheckData.
        getLocationModule().getClientLocation(false, false, false);
    }

    /**
     * Keeps the grid in step with likes made anywhere: the first share whose id matches is marked
     * liked, its count is incremented and the current user is put at the head of its likers, then
     * only that cell is redrawn.
     */
    public void onEventMainThread(ShareLikeEvent event) {
        Account account = getLoginAccount();
        for (int i = 0; i < mNearPetBeanList.size(); i++) {
            NearPetShareBean psb = mNearPetBeanList.get(i);
            if (psb.share.id == event.share.id) {
                psb.share.isLike = 1;
                psb.share.likeNum += 1;
                if (psb.share.likes == null) {
                    psb.share.likes = new LinkedList<>();
                }
                // The likes list is created lazily because a share from the server may carry none.
                psb.share.likes.addFirst(account.makeUserBean());
                mNearPetAdapter.notifyItemChanged(i);
                return;
            }
        }
    }

    /**
     * Mirror of the like handler: marks the share unliked, decrements the count and drops the
     * current user's bean from the likers.
     */
    public void onEventMainThread(ShareUnLikeEvent event) {
        Account account = getLoginAccount();
        for (int i = 0; i < mNearPetBeanList.size(); i++) {
            NearPetShareBean psb = mNearPetBeanList.get(i);
            if (psb.share.id == event.share.id) {
                psb.share.isLike = 2;
                psb.share.likeNum -= 1;
                if (psb.share.likes == null) {
                    psb.share.likes = new LinkedList<>();
                }
                // The removal matches through the user bean's equality, so it only removes an
                // entry if the fresh bean from makeUserBean compares equal to the stored one.
                psb.share.likes.remove(account.makeUserBean());
                mNearPetAdapter.notifyItemChanged(i);
                return;
            }
        }
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        if (mLastController != null) {
            mLastController.cancelController();
            mLastController = null;
        }
        mNearPetBeanList.clear();
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
    }

    /**
     * Both the location callbacks and the filter result reload from the first page through this
     * method.
     */
    private void refreshData(boolean needCache) {
        mNearPetDataLoader.loadFirstPageData(needCache);
    }

    @Override
    public void loadMore(int position) {
        // Prefetches once the bound position passes half of the item count, e.g. with 40 items any
        // position above 20 qualifies; it skips when a load is already running or when no further
        // pages remain.
        if (position > mNearPetAdapter.getItemCount() / 2 && !mNearPetDataLoader.isLoading() && mNearPetDataLoader.isLoadMoreEnabled()) {
            mNearPetDataLoader.loadNextPageData();
        }
    }

    /**
     * Cancels the previous unlike animation before replacing it and stops any like animation, so
     * the two heart effects never overlap.
     */
    private void showUnLikeAnim(View heartLeft, View heartRight, View like) {
        if (unLikeAnimatorSet != null) {
            unLikeAnimatorSet.cancel();
        }
        unLikeAnimatorSet = MomentsUtil.getUnLikeAnim(heartLeft, heartRight, like,null);
        if (mLikeAnimatorSet != null) {
            mLikeAnimatorSet.cancel();
        }
        unLikeAnimatorSet.start();
    }

    /**
     * Builds a new like animation after cancelling both running sets; it uses the application
     * context from BaseApplication.
     */
    private void showLikeAnim(View heart, View like) {
        if (mLikeAnimatorSet != null) {
            mLikeAnimatorSet.cancel();
        }
        if (unLikeAnimatorSet != null) {
            unLikeAnimatorSet.cancel();
        }
        mLikeAnimatorSet = MomentsUtil.getLikeAnim(heart, like, null, BaseApplication.app);
        mLikeAnimatorSet.start();
    }

    private Listener<NearPetListBean> mDataRespListener = new Listener<NearPetListBean>() {
        @Override
        public void onCacheComplete(Controller controller, NearPetListBean result, Object... otherResults) {
            // Cached data is applied only to a first-page load; for later pages the adapter simply
            // gets the current list again.
            if (mNearPetDataLoader.isLoadFirst()) {
                mNearPetBeanList.clear();
                if (result.nearPets != null && !result.nearPets.isEmpty()) {
                    mNearPetBeanList.addAll(result.nearPets);
                }
            }
            mNearPetAdapter.setData(mNearPetBeanList);
        }

        @Override
        public void onNext(Controller controller, NearPetListBean respBean, Object... otherResults) {
            // A first page replaces the list, while later pages are appended to it.
            if (mNearPetDataLoader.isLoadFirst()) {
                mNearPetBeanList.clear();
            }
            if (respBean != null) {
                if (respBean.nearPets != null && !respBean.nearPets.isEmpty()) {
                    mNearPetBeanList.addAll(respBean.nearPets);
                }
                // More pages are enabled only when this page brought items and the loaded total is
                // still below the server count; e.g. with count 45 and pages of 20, after two
                // pages 40 < 45 keeps paging on, and the third page of 5 reaches 45 and turns it
                // off. A null response leaves the flag as it was.
                if (respBean.nearPets != null && !respBean.nearPets.isEmpty() && mNearPetBeanList.size() < respBean.count) {
                    mNearPetDataLoader.setLoadMoreEnabled(true);
                } else {
                    mNearPetDataLoader.setLoadMoreEnabled(false);
                }
            }
            mNearPetAdapter.setData(mNearPetBeanList);
            // Scrolling to the top after a first page keeps a refreshed or newly filtered list
            // from opening at the old scroll offset.
            if (!mNearPetBeanList.isEmpty() && mNearPetDataLoader.isLoadFirst()) {
                mRecyclerView.getLayoutManager().scrollToPosition(0);
            }
            // If the foreground activity implements ISharePushMore, it receives the ids of the
            // shares in this page only, in the order they were received.
            if (respBean != null && respBean.nearPets != null && !respBean.nearPets.isEmpty()) {
                Activity activity = ActivitiesHelper.getInstance().getTopActivity();
                if (activity != null && activity instanceof ISharePushMore) {
                    List<Long> shareIds = new ArrayList<>();
                    final int count = respBean.nearPets.size();
                    for (int i = 0; i < count; i++) {
                        shareIds.add(respBean.nearPets.get(i).share.id);
                    }
                    ((ISharePushMore) activity).pushMore(shareIds);
                }
            }
        }

        @Override
        public void onComplete(Controller controller) {
            super.onComplete(controller);
            // An empty result after a completed load shows the loader's no-data message.
            if (mNearPetBeanList.isEmpty()) {
                mNearPetDataLoader.setNoDataVisible("暂时没有数据哦");
            }
        }

        @Override
        public void onError(Controller controller, ClientException errorEvent) {
            // With nothing shown, the error replaces the content through the loader's fail state;
            // otherwise the existing items stay, a toast shows the detail, and the last adapter
            // position, where the footer is when present, is redrawn.
            if (mNearPetBeanList.isEmpty()) {
                mNearPetDataLoader.setLoadFail(errorEvent.getDetail());
            } else {
                ToastUtils.show(getContext(), errorEvent.getDetail());
                mNearPetAdapter.notifyItemChanged(mNearPetAdapter.getItemCount() - 1);
            }
        }
    };

    /**
     * Builds an array of share ids in grid order, so a position from the adapter indexes the same
     * share inside the detail screen.
     */
    public long[] getShareIds() {
        long[] shareIds = new long[mNearPetBeanList.size()];
        for (int i = 0; i < shareIds.length; i++) {
            long id = mNearPetBeanList.get(i).share.id;
            shareIds[i] = id;
        }
        return shareIds;
    }

    /**
     * Binds mNearPetBeanList to NearPetItem cells and adds a loading footer; every click handler
     * works on the model and position of the cell that was clicked.
     */
    private class NearPetAdapter extends CommonRcvAdapter<NearPetShareBean> {

        protected NearPetAdapter(List<NearPetShareBean> data) {
            super(data);
        }

        @Override
        public boolean hasFootView() {
            // The footer exists only while a load is running and more pages are enabled.
            return mNearPetDataLoader.isLoadMoreEnabled() && mNearPetDataLoader.isLoading();
        }

        @Override
        public AdapterFootItem onCreateFootItem() {
            return new LoadMoreFootItem(getContext()) {

                @Override
                public void onUpdateViews() {
                    super.onUpdateViews();
                    // The spinner shows only for next-page loads; a first-page load is shown by
                    // the loading view and pull-to-refresh instead.
                    if (mNearPetDataLoader.isLoading() && !mNearPetDataLoader.isLoadFirst()) {
                        mLoadingMoreView.setVisibility(View.VISIBLE);
                    } else {
                        mLoadingMoreView.setVisibility(View.GONE);
                    }
                }
            };
        }

        @Override
        public AdapterItem<NearPetShareBean> onCreateItem(int viewType) {
            return new NearPetItem() {

                @Override
                protected void OnSingleClickShare(NearPetShareBean model, int position) {
                    // Opens the detail screen at the tapped position within the full id snapshot
                    // from getShareIds.
                    ShareListDetailActivity.launch(getActivity(), getShareIds(), position);
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12070));
                }

                @Override
                protected void OnDoubleClickShare(NearPetShareBean model, int position) {
                    // The heart animation plays on every double tap that passes the
                    // interceptAvatar check, but the like request is sent only when the share is
                    // not already liked, so a double tap never unlikes.
                    if (!InterceptUtils.interceptAvatar()) {
                        MomentsUtil.showLikeAnim(mCenterHeartLikeView);
                        if (!model.share.isLike()) {
                            ShareController.getInstance().likeShare(getLoginAccount(), model.share, null);
                        }
                        StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12069));
                    }
                }

                @Override
                protected void onClickPet(NearPetShareBean model, int position) {
                    PetSpaceActivity.launch(getActivity(), model.pet.id, model.pet.uid, null, true);
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12068));
                }

                @Override
                protected void onClickLike(NearPetShareBean model, int position) {
                    if (!InterceptUtils.interceptAvatar()) {
                        // A single tap on the like control toggles: liked shares play the unlike
                        // animation and send unlike, others play the like animation and send like.
                        // The counters change later through the share events.
                        if (model.share.isLike()) {
                            showUnLikeAnim(mHeartLeftView, mHeartRightView, mTvShareLike);
                            ShareController.getInstance().unlikeShare(getLoginAccount(), model.share, null);
                        } else {
                            showLikeAnim(mHeartView, mTvShareLike);
                            ShareController.getInstance().likeShare(getLoginAccount(), model.share, null);
                        }
                    }
                }

                @Override
                protected void onClickContent(NearPetShareBean model, int position) {
                    ShareListDetailActivity.launch(getActivity(), getShareIds(), position);
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12070));
                }
            };
        }
    }

    private void initTitleBar() {
        TitleBar mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("附近萌宠");
        mTitleBar.setRightView("筛选");
        // The right title button opens the filter screen for a result under
        // REQUEST_CODE_CHOICE_FILTER.
        mTitleBar.setRightViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                NearPetFilterActivity.launch(NearPetsActivity.this, REQUEST_CODE_CHOICE_FILTER);
                StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12061));
            }
        });
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_CHOICE_FILTER) {
            if (resultCode == RESULT_OK) {
                // Missing extras default to 0, which leaves that filter at the same value the
                // fields start with.
                mBreedId = data.getLongExtra("breed_id", 0l);
                mRaceId = data.getLongExtra("race_id", 0l);
                mGender = data.getIntExtra("gender_type", 0);
                // Negative gender values are clamped to 0 before they are sent with the request.
                if (mGender < 0) {
                    mGender = 0;
                }
                // A positive breed id clears the race, so the request never carries both; e.g.
                // breed 5 with race 3 is sent as breed 5 and race 0.
                if (mBreedId > 0) {
                    mRaceId = 0;
                }
                // The cache is bypassed so the grid shows results for the new filter.
                refreshData(false);
            }
        }
    }

}

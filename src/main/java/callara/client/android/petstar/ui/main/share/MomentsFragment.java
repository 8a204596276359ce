/*
 * Shows a recommendation feed of pet shares as a list, with an ad carousel header when ads are
 * present. Each load reads the last known location, reads stored ads on a background thread, then
 * on the UI thread binds those ads and asks ShareController for the recommendation list. That
 * request may deliver a cached result before the network one. Each result is turned into a list of
 * MomentsRecomdBean rows whose tag picks the row layout in MomentAdapter. When the request
 * completes, a second request updates the unread badge on the party entry row, and ad updates also
 * arrive through the message event bus.
 */
package callara.client.android.petstar.ui.main.share;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import callara.client.android.library.bean.AdBean;
import callara.client.android.library.bean.RecommondStarUserBean;
import callara.client.android.library.bean.ShareBean;
import callara.client.android.library.bean.UserBean;
import callara.client.android.library.controller.ShareController;
import callara.client.android.library.controller.StatisticsController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.message.ReceiveAdEvent;
import callara.client.android.library.http.bean.GetRecommendPetList;
import callara.client.android.library.http.bean.MomentsRecomdBean;
import callara.client.android.library.location.ClientLatLng;
import callara.client.android.library.location.ClientLocationStore;
import callara.client.android.library.socket.bean.ReceiveAdMessageRequestBody;
import callara.client.android.library.statistics.CommonStatistics;
import callara.client.android.library.statistics.MomentStatisticEvent;
import callara.client.android.petstar.InterceptUtils;
import callara.client.android.petstar.PetstarFragment;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.adapteritem.MomentsCommonItem;
import callara.client.android.petstar.ui.adapteritem.MomentsHotLikeItem;
import callara.client.android.petstar.ui.adapteritem.MomentsStarPetItem;
import callara.client.android.petstar.ui.find.ShareRankActivity;
import callara.client.android.petstar.ui.main.SharesFragment;
import callara.client.android.petstar.ui.moments.FindFriendsActivity;
import callara.client.android.petstar.ui.moments.FriendsLikePetsActivity;
import callara.client.android.petstar.ui.moments.NearPetsActivity;
import callara.client.android.petstar.ui.moments.NewComerPetsActivity;
import callara.client.android.petstar.ui.moments.StarAndPetsActivity;
import callara.client.android.petstar.ui.person.UserSpaceActivity;
import callara.client.android.petstar.ui.publicview.AdsView;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.share.ShareDetailActivity;
import callara.client.android.petstar.ui.share.party.SharePartyActivity;
import callara.client.android.uilibrary.adapter.CommonRcvAdapter;
import callara.client.android.uilibrary.adapter.item.AdapterHeadItem;
import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.uilibrary.pulltorefresh.PullToRefreshView;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.widget.FixedRecyclerView;
import callara.client.android.utils.ClientException;

import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.corelibrary.EventBusUtil;

/**
 * Acts as one titled page of SharesFragment through ITitleFragment, whose getTitle supplies the
 * tab label.
 */
public class MomentsFragment extends PetstarFragment implements SharesFragment.ITitleFragment{

    /**
     * Shows the loading text, hides it, or shows the retry view depending on the recommendation
     * request's callbacks.
     */
    private LoadingView mLoadingView;
    private FixedRecyclerView mRecyclerView;
    /**
     * Created in initView; onCheckData and every load callback dereference it, so it must exist
     * before data is checked.
     */
    private MomentAdapter mAdapter;
    /**
     * Its refresh gesture reloads the feed, and setRefreshComplete is called on both success and
     * error to stop the spinner.
     */
    private PullToRefreshView mPullToRefreshView;
    /**
     * 是否正在加载数据
     */
    private boolean isLoading = false;

    /**
     * Assigned only when the adapter's header item binds its views, so it stays null while there
     * are no ads; uses outside the header check for null.
     */
    private AdsView mAdsView;
    /**
     * hasHeadView reads this, so the header exists only while the list is non-null and non-empty;
     * it is replaced from the local store in loadData and from ReceiveAdEvent.
     */
    private List<AdBean> mAdBeans;
    /**
     * Refreshed at the start of every loadData, falling back to a default-constructed ClientLatLng
     * when no location has been recorded.
     */
    private ClientLatLng mClientLatLng ;

    /**
     * Assigned when the tag-5 entry row binds; refreshNewParty checks it for null because the
     * badge request can finish before that row is created.
     */
    private ImageView mPartyDoorNew;// 微聚会新通知

    /**
     * Takes no arguments, so no Bundle is attached to the fragment.
     */
    public static MomentsFragment newInstance() {
        MomentsFragment fragment = new MomentsFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With a null parent, layout attributes on the inflated root are not resolved against the
        // container.
        return inflater.inflate(R.layout.fragment_moments_recommend, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initView must run here because it creates mAdapter, which onCheckData later
        // dereferences.
        initView();
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        // Lets onEventMainThread receive ReceiveAdEvent; onRelease unregisters it, so the two
        // calls must stay paired.
        EventBusUtil.getInstance().getMessageEventBus().register(this);
    }

    @Override
    protected void onCheckData() {
        super.onCheckData();

        // Loads only when nothing is shown and no request is in flight. After a successful load
        // isDataEmpty is false, so coming back to the fragment does not fetch again.
        if(mAdapter.isDataEmpty() && !isLoading) {
            initData();
        }
    }

    private void initView() {
        View view = getRootView();
        // Without a root view, the host activity is closed and the view fields stay null.
        if(view == null) {
            getActivity().finish();
            return;
        }

        mLoadingView = (LoadingView) view.findViewById(R.id.loadingView);

        mRecyclerView = (FixedRecyclerView) view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Starts with no rows; setRecommendList later replaces the whole data set.
        mAdapter = new MomentAdapter(null);
        mRecyclerView.setAdapter(mAdapter);

        mPullToRefreshView = (PullToRefreshView) view.findViewById(R.id.pull_to_refresh);
        mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull refresh goes through the same path as the first load, so it also passes
                // needCache as true.
                loadData(true);
            }
        });
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        // Resetting isLoading lets a later onCheckData start a fresh load even if a request was
        // still running at release.
        EventBusUtil.getInstance().getMessageEventBus().unregister(this);
        isLoading = false;

        if(mAdapter != null){
            mAdapter.release();
        }
    }

    /**
     * list滑动置顶
     */
    public void jumpToListHead() {
        if (mRecyclerView != null) {
            // Smoothly scrolls to the first row, which is the ad header when one is shown.
            mRecyclerView.smoothScrollToPosition(0);
        }
    }

    /**
     * 暂停广告视图自动滚动
     */
    public void stopViewpagerScroll(){
        if(mAdsView != null){
            mAdsView.stopViewpagerScroll();
        }
    }

    /**
     * 开启广告视图自动滚动
     */
    public void startViewpagerScroll(){
        if(mAdsView != null){
            mAdsView.startViewpagerScroll();
        }
    }

    /**
     * Handle of the latest recommendation request. It is cancelled at the start of loadData and
     * again just before the replacement request is issued.
     */
    private Controller mLastGetDataController;
    private void initData() {
        loadData(true);
    }

    /**
     * Every caller passes true, and the flag is handed unchanged to the controller.
     */
    private void loadData(final boolean needCache){

        mClientLatLng = ClientLocationStore.getInstance().getLastClientLatLng();
        if(mClientLatLng == null){
            mClientLatLng = new ClientLatLng();
        }

        // Cancels the earlier request before the background work starts.
        if(mLastGetDataController != null) {
            mLastGetDataController.cancelController();
            mLastGetDataController = null;
        }

        // The stored ads are read off the UI thread, and all view and request work then continues
        // on the UI thread.
        runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                final ReceiveAdMessageRequestBody receiveAdMessageRequestBody = getLoginAccount().getLocalBusinessStore().getAdvert(getContext(), 7);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Ads are replaced only when the store returns a body with a list;
                        // otherwise the previous mAdBeans stay. The carousel is rebound only if
                        // the header already exists.
                        if(receiveAdMessageRequestBody != null && receiveAdMessageRequestBody.ads != null) {
                            mAdBeans = receiveAdMessageRequestBody.ads;
                            if(mAdsView != null) {
                                mAdsView.bindData(mAdBeans, getActivity());
                            }
                        }

                        // Checked again here because another loadData may have issued a request
                        // after this call's first cancel but before this UI runnable ran.
                        if(mLastGetDataController != null) {
                            mLastGetDataController.cancelController();
                        }
                        // Coordinates are scaled by 1,000,000 and truncated to long. For example,
                        // longitude 121.473701 becomes 121473701 and latitude 31.230416 becomes
                        // 31230416.
                        mLastGetDataController = ShareController.getInstance().getRecommedPetList(getLoginAccount(), needCache, (long)(mClientLatLng.longitude*1000000), (long)(mClientLatLng.latitude*1000000), new Listener<GetRecommendPetList>() {
                            @Override
                            public void onStart(Controller controller) {
                                // Each callback ignores UI work once the fragment has no activity,
                                // because the response can arrive after it is detached.
                                if(getActivity() != null) {
                                    isLoading = true;
                                }
                            }

                            @Override
                            public void onCacheFail(Controller controller) {
                                if(getActivity() != null) {
                                    // No cached list is available, so the loading text stays until
                                    // onNext or onError.
                                    mLoadingView.setLoading("正在载入中,请稍候...");
                                }
                            }

                            @Override
                            public void onCacheComplete(Controller controller, GetRecommendPetList result, Object... otherResults) {
                                if(getActivity() != null) {
                                    // A cached result is drawn but leaves isLoading and the
                                    // loading view untouched, since the network result follows
                                    // through onNext or onError.
                                    if(result == null){
                                        return;
                                    }
                                    setRecommendList(result);
                                }
                            }

                            @Override
                            public void onNext(Controller controller, GetRecommendPetList result, Object... otherResults) {
                                if(getActivity() != null) {
                                    // The network result ends loading: it clears the flag, hides
                                    // the loading view and stops the refresh spinner before
                                    // drawing rows.
                                    isLoading = false;
                                    mLoadingView.setLoading(false);
                                    mPullToRefreshView.setRefreshComplete();
                                    if(result != null){
                                        setRecommendList(result);
                                    }
                                }
                            }

                            @Override
                            public void onComplete(Controller controller) {
                                // Runs whether or not the fragment is still attached.
                                refreshNewParty();
                            }

                            // Always starts with a tag-5 entry row, then adds sections in a fixed
                            // order, each only when its list is non-empty: star pets (0), hot
                            // likes (1), new pets (2), friends' likes (3) and near pets (4). For
                            // example, a result with only hotLikes and nearPets gives tags [5, 1,
                            // 4], which map to the entry, hot-likes and common layouts. Each
                            // section title comes from TAG_NAMES at the same index as its tag.
                            private void setRecommendList(GetRecommendPetList result){
                                List<MomentsRecomdBean> momentsRecomdBeans = new ArrayList<MomentsRecomdBean>();
                                MomentsRecomdBean tagBean = new MomentsRecomdBean();
                                tagBean.tag = 5;
                                momentsRecomdBeans.add(tagBean);

                                List<RecommondStarUserBean> starPets = result.starPets;
                                if (starPets != null && !starPets.isEmpty()) {
                                    MomentsRecomdBean starRecommBean = new MomentsRecomdBean();
                                    starRecommBean.starPets = starPets;
                                    starRecommBean.tag = 0;
                                    starRecommBean.tagName = MomentsRecomdBean.TAG_NAMES[0];
                                    momentsRecomdBeans.add(starRecommBean);
                                }


                                List<ShareBean> hotLikePets = result.hotLikes;
                                if (hotLikePets != null && !hotLikePets.isEmpty()) {
                                    MomentsRecomdBean recommBean = new MomentsRecomdBean();
                                    recommBean.shares = hotLikePets;
                                    recommBean.tag = 1;
                                    recommBean.tagName = MomentsRecomdBean.TAG_NAMES[1];
                                    momentsRecomdBeans.add(recommBean);
                                }

                                List<ShareBean> newPets = result.newPets;
                                if (newPets != null && !newPets.isEmpty()) {
                                    MomentsRecomdBean recommBean = new MomentsRecomdBean();
                                    recommBean.shares = newPets;
                                    recommBean.tag = 2;
                                    recommBean.tagName = MomentsRecomdBean.TAG_NAMES[2];
                                    momentsRecomdBeans.add(recommBean);
                                }

                                List<ShareBean> friendLikePets = result.friendsLikes;
                                if (friendLikePets != null && !friendLikePets.isEmpty()) {
                                    MomentsRecomdBean recommBean = new MomentsRecomdBean();
                                    recommBean.shares = friendLikePets;
                                    recommBean.tag = 3;
                                    recommBean.tagName = MomentsRecomdBean.TAG_NAMES[3];
                                    momentsRecomdBeans.add(recommBean);
                                }

                                List<ShareBean> nearPets = result.nearPets;
                                if (nearPets != null && !nearPets.isEmpty()) {
                                    MomentsRecomdBean recommBean = new MomentsRecomdBean();
                                    recommBean.shares = nearPets;
                                    recommBean.tag = 4;
                                    recommBean.tagName = MomentsRecomdBean.TAG_NAMES[4];
                                    momentsRecomdBeans.add(recommBean);
                                }

                                // Replaces every previously shown row, including rows drawn from
                                // the cache.
                                mAdapter.setData(momentsRecomdBeans);
                            }

                            @Override
                            public void onError(Controller controller, ClientException error) {
                                if (getActivity() != null) {
                                    isLoading = false;
                                    mLoadingView.setLoading(false);
                                    mPullToRefreshView.setRefreshComplete();
                                    // When rows are already visible they stay, and the error is
                                    // only toasted. With an empty list, the fail view is shown
                                    // instead, and tapping it retries loadData(true).
                                    if (!mAdapter.isDataEmpty()) {
                                        ToastUtils.show(getContext(), error.getDetail());
                                    } else {
                                        mLoadingView.setLoadFailVisible(true);
                                        mLoadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewClickFailListener() {
                                            @Override
                                            public void onClickFailView() {
                                                loadData(true);
                                            }
                                        });
                                    }
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    // 获取新微聚会的未读数，更新微聚会图标提示
    private void refreshNewParty() {
        // The unread-count request is posted to the UI thread with a delay argument of 200.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                    ShareController.getInstance().getUnReadPartyCount(getLoginAccount(), new Listener<Long>() {

                        @Override
                        public void onNext(Controller controller, Long result, Object... otherResults) {
                            if (mPartyDoorNew != null) {
                                // Any positive unread count shows the badge, and zero hides it.
                                if (result > 0) {
                                    mPartyDoorNew.setVisibility(View.VISIBLE);
                                } else {
                                    mPartyDoorNew.setVisibility(View.GONE);
                                }
                            }
                        }

                    });
                }

        }, 200);
    }

    @Override
    public String getTitle() {
        // Label shown for this page in the host's tab titles.
        return "推荐";
    }

    /**
     * Maps each row's tag to one of four layouts and adds an ad header only while ads exist. The
     * layout ids are not the tag values, for example tag 5 uses layout 3.
     */
    private class MomentAdapter extends CommonRcvAdapter<MomentsRecomdBean>{

        private static final int LAYOUT_TYPE_COMMON = 2;
        private static final int LAYOUT_TAG_ACTIVITY = 3;
        private static final int LAYOUT_HOT_LIKES = 1;
        private static final int LAYOUT_TYPE_STAR_PET = 0;

        protected MomentAdapter(List<MomentsRecomdBean> data) {
            super(data);
        }

        @Override
        public int getItemType(int position, MomentsRecomdBean momentsRecomdBean) {
            // Tag 5 maps to the entry row, 0 to star pets and 1 to hot likes. Every other tag (2,
            // 3, 4) shares the common layout.
            if(momentsRecomdBean.tag == 5){
                return LAYOUT_TAG_ACTIVITY;
            }else if(momentsRecomdBean.tag == 0){
                return LAYOUT_TYPE_STAR_PET;
            }else if(momentsRecomdBean.tag == 1){
                return LAYOUT_HOT_LIKES;
            }

            return LAYOUT_TYPE_COMMON;
        }

        @Override
        public boolean hasHeadView() {
            // Evaluated against the current mAdBeans, so the header disappears when the ad list is
            // null or empty.
            return mAdBeans != null && !mAdBeans.isEmpty();
        }

        @Override
        public AdapterHeadItem onCreateHeadItem() {
            return new AdapterHeadItem(){
                @Override
                public int getLayoutResId() {
                    return R.layout.moments_recommend_head_view;
                }

                @Override
                public void onBindViews(View root) {
                    // Publishes the carousel to the fragment so loadData and ad events can rebind
                    // it later.
                    mAdsView = (AdsView) root.findViewById(R.id.ad_view);
                    mAdsView.setAdsViewCatetory(AdsView.AdsViewCatetory.RECOMMEND);
                }

                @Override
                public void onSetViews() {

                }

                @Override
                public void onUpdateViews() {
                    // Each update rebinds whatever mAdBeans holds at that moment.
                    mAdsView.bindData(mAdBeans, getActivity());
                }
            };
        }

        @Override
        public AdapterItem<MomentsRecomdBean> onCreateItem(int viewType) {
            // Entry row with the party and find-friend shortcuts. It carries no model data, so its
            // item clicks do nothing.
            if(viewType == LAYOUT_TAG_ACTIVITY){
                return new AdapterItem<MomentsRecomdBean>(){
                    @Override
                    public int getLayoutResId() {
                        return R.layout.item_moment_tag;
                    }

                    @Override
                    public void onBindViews(View root) {
                        super.onBindViews(root);

                        mPartyDoorNew = (ImageView) root.findViewById(R.id.share_party_door_new);
                        getUIModule().setViewInertOnClickListener(root, R.id.hot_activity_layout, new OnClickListener() {
                            @Override
                            public void onClickNotFast(View v) {
                                // Opening the party screen also hides the unread badge right away.
                                SharePartyActivity.launch(getActivity());
                                StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12004));
                                mPartyDoorNew.setVisibility(View.GONE);
                            }
                        });

                        getUIModule().setViewInertOnClickListener(root, R.id.find_friend_layout, new OnClickListener() {
                            @Override
                            public void onClickNotFast(View v) {
                                // Find-friends opens only when InterceptUtils.interceptAvatar
                                // returns false; otherwise the click does nothing here.
                                if (!InterceptUtils.interceptAvatar()) {
                                    FindFriendsActivity.launch(getActivity());
                                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12005));
                                }
                            }
                        });
                    }

                    @Override
                    public void onClickItem(MomentsRecomdBean model, int position) {

                    }

                    @Override
                    public void onLongClickItem(MomentsRecomdBean model, int position) {

                    }

                };
            }else if(viewType == LAYOUT_TYPE_STAR_PET){
                // Star-pet row: "more" opens the full list, and tapping an icon opens that user's
                // space by uid.
                return new MomentsStarPetItem(){
                    @Override
                    public void onClickMore() {
                        StarAndPetsActivity.launch(getActivity());
                        StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12006));
                    }

                    @Override
                    public void onClickIcon(MomentsRecomdBean model, int iconPosition) {
                        List<RecommondStarUserBean> starPets = model.starPets;
                        // The size check skips icon positions beyond the list, so a stale position
                        // cannot index past the end.
                        if(starPets != null && starPets.size() > iconPosition){
                            UserBean userBean = starPets.get(iconPosition);
                            UserSpaceActivity.launch(getActivity(),userBean.uid,userBean);
                            StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12011));
                        }
                    }
                };
            }else if(viewType == LAYOUT_HOT_LIKES){
                // Hot-likes row: "more" opens the ranking, and tapping an icon opens that share's
                // detail.
                return new MomentsHotLikeItem(){
                    @Override
                    public void onClickMore() {
                        ShareRankActivity.launch(getActivity());
                        StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12008));
                    }

                    @Override
                    public void onClickIcon(MomentsRecomdBean model, int position) {
                        List<ShareBean> shareBeanList = model.shares;
                        if(shareBeanList != null && shareBeanList.size() > position){
                            ShareBean shareBean = shareBeanList.get(position);
                            // With FLAG_ACTIVITY_SINGLE_TOP, an existing detail activity on top of
                            // the stack is reused instead of stacked again.
                            ShareDetailActivity.launch(getActivity(), shareBean.id, Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12013));
                        }
                    }
                };
            }else if(viewType == LAYOUT_TYPE_COMMON){
                // Shared by tags 2, 3 and 4. "More" picks its destination and statistics id from
                // the tag, and tags without a case do nothing.
                return new MomentsCommonItem(){
                    @Override
                    public void onClickMore(MomentsRecomdBean model) {
                        switch (model.tag){
                            case 4:
                                NearPetsActivity.launch(getActivity());
                                StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12007));
                                break;
                            case 3:
                                FriendsLikePetsActivity.launch(getActivity());
                                StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12010));
                                break;
                            case 2:
                                NewComerPetsActivity.launch(getActivity());
                                StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12009));
                                break;
                            case 1:
                                ShareRankActivity.launch(getActivity());
                                StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12008));
                                break;
                        }
                    }

                    @Override
                    public void onClickIcon(MomentsRecomdBean model, int position) {
                        List<ShareBean> shareBeanList = model.shares;
                        // Same bounds guard as in the other rows before the share is read.
                        if(shareBeanList != null && shareBeanList.size() > position){
                            ShareBean shareBean = shareBeanList.get(position);
                            ShareDetailActivity.launch(getActivity(), shareBean.id, Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            // The statistics id comes from the row's tag, so each section reports
                            // its own icon clicks.
                            StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(
                                    MomentStatisticEvent.getMomentRecommendListEvent(model.tag)));
                        }
                    }
                };
            }
            // Returned for any view type other than the four layouts above.
            return null;
        }
    }

    /**
     * Delivered through the message bus registered in onPostCreate. Ads are replaced only when the
     * event carries momentAds, and the carousel is rebound only if the header already exists.
     */
    public void onEventMainThread(ReceiveAdEvent event) {
        if(getActivity() != null && event.momentAds != null){
            mAdBeans = event.momentAds.ads;
            if(mAdsView != null) {
                mAdsView.bindData(mAdBeans, getActivity());
            }
        }
    }
}

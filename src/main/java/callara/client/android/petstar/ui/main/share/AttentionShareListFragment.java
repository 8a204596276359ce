/*
 * Shows a paged, pull-to-refresh list of image and video shares from
 * ShareController.getAttentionShares, with a sticky title header on each row, live updates driven
 * by event-bus events, sharing to third-party platforms and video auto-play. A PageDataLoader
 * drives the paging. Its load callbacks start the controller requests, and the delegate listener
 * mGetAttentionSharesListener writes cached and network pages into SharesListAdapter and turns the
 * load-more footer on or off. The fragment registers on the common event bus in onPostCreate and
 * unregisters in onRelease; in between, the onEventMainThread handlers patch the adapter's
 * ShareBean objects in place. When scrolling stops, and after each load, checkPlay picks one
 * visible row and posts a SinglePlayEvent naming the video to play.
 */
package callara.client.android.petstar.ui.main.share;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersTouchListener;

import callara.client.android.library.WebUrlConfig;
import callara.client.android.library.account.Account;
import callara.client.android.library.bean.PartyBean;
import callara.client.android.library.bean.ShareBean;
import callara.client.android.library.bean.ShareReviewBean;
import callara.client.android.library.bean.UserBean;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.ShareController;
import callara.client.android.library.controller.StatisticsController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.SubscribeEvent;
import callara.client.android.library.events.UnSubscribeEvent;
import callara.client.android.library.events.person.UserNoteEvent;
import callara.client.android.library.events.share.ShareDelReviewEvent;
import callara.client.android.library.events.share.ShareDeleteEvent;
import callara.client.android.library.events.share.ShareLikeEvent;
import callara.client.android.library.events.share.SharePublishEvent;
import callara.client.android.library.events.share.ShareReviewEvent;
import callara.client.android.library.events.share.ShareUnLikeEvent;
import callara.client.android.library.http.bean.AttentionSharesBean;
import callara.client.android.library.statistics.CommonStatistics;
import callara.client.android.library.statistics.MomentStatisticEvent;
import callara.client.android.petstar.InterceptUtils;
import callara.client.android.petstar.PetstarFragment;
import callara.client.android.petstar.R;
import callara.client.android.petstar.loader.PageDataLoader;
import callara.client.android.petstar.module.ThirdShareModule;
import callara.client.android.petstar.ui.adapteritem.LoadMoreFootItem;
import callara.client.android.petstar.ui.adapteritem.ShareImageItem;
import callara.client.android.petstar.ui.adapteritem.ShareVideoItem;
import callara.client.android.petstar.ui.main.SharesFragment;
import callara.client.android.petstar.ui.person.UserSpaceActivity;
import callara.client.android.petstar.ui.pet.PetSpaceActivity;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.publicview.ShareTitleView;
import callara.client.android.petstar.ui.share.ShareDetailActivity;
import callara.client.android.petstar.ui.share.party.SharePartyActivity;
import callara.client.android.petstar.ui.share.party.SharePartyDetailAcivity;
import callara.client.android.petstar.ui.video.SinglePlayVideoView;
import callara.client.android.sharelib.ActionShareView;
import callara.client.android.sharelib.ShareUtils;
import callara.client.android.uilibrary.adapter.CommonRcvAdapter;
import callara.client.android.uilibrary.adapter.item.AdapterFootItem;
import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.uilibrary.pulltorefresh.PullToRefreshView;
import callara.client.android.uilibrary.stickyrecyclerview.DividerDecoration;
import callara.client.android.uilibrary.utils.EditTextUtil;
import callara.client.android.uilibrary.utils.LimitStringUtil;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.LogUtils;
import callara.client.android.utils.NetworkUtils;
import callara.client.android.utils.ScreenUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import yourpet.client.android.corelibrary.EventBusUtil;
import yourpet.client.android.corelibrary.ImageDisplayer;

/**
 * 关注动态
 */
public class AttentionShareListFragment extends PetstarFragment implements SharesFragment.ITitleFragment{
    /**
     * Pager built in initView. It watches the list's scrolling, drives the loading and refresh
     * views, and calls back into the loadFirstPageData and loadNextPageData overrides, which start
     * the real requests.
     */
    private PageDataLoader<AttentionSharesBean> mAttentionSharesPageDataLoader;
    /**
     * Loading view shared with the pager for the loading, empty and failure states. It is also
     * switched off directly when a newly published share is inserted.
     */
    private LoadingView             mLoadingView;
    /**
     * Every helper that maps child views to adapter positions casts this list's layout manager to
     * LinearLayoutManager, matching the manager set in initView.
     */
    private RecyclerView            mShareListView;
    /**
     * Holds the ShareBean objects that every event handler searches and mutates. It is created
     * once in initView with no data, so it stays null if initView bails out.
     */
    private SharesListAdapter       mSharesListAdapter;
    /**
     * Sticky header decoration over the adapter. Each data change is followed by
     * invalidateHeaders, so that header views cached for old positions are rebuilt.
     */
    private StickyRecyclerHeadersDecoration mDecoration;
    /**
     * Most recent page request. It is cancelled before a new request starts and again on release,
     * so at most one is tracked at a time.
     */
    private Controller              mLastController;
    /**
     * Share-target dialog while it is open. It becomes null once an item is chosen or the dialog
     * is cancelled, and onBackKeyDown relies on that.
     */
    private ActionShareView         mActionShareView;
    /**
     * False while the list is scrolling and true once it is idle. Image and video items read it
     * through isLoadFull. It is reset to true on release so a re-created view starts in the idle
     * state.
     */
    private boolean                 mBindFull = true;
    /**
     * Blocks onCheckData from starting a load. It is cleared on completion, on error and on
     * release.
     */
    private boolean isLoading = false;

    /**
     * Creates the fragment with no arguments. Views are built in onViewCreated and data is loaded
     * in onCheckData.
     */
    public static AttentionShareListFragment newInstance() {
        AttentionShareListFragment fragment = new AttentionShareListFragment();
        return fragment;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so no container layout params are applied. The layout
        // supplies the loading view, list and pull-to-refresh ids that initView looks up.
        View view = inflater.inflate(R.layout.fragment_choice_share, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initView creates the adapter, decoration and pager that onCheckData and all event
        // handlers use.
        initView();
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        // Pairs with the unregister in onRelease. The onEventMainThread methods below receive
        // events only between the two calls.
        EventBusUtil.getInstance().getCommonEventBus().register(this);
    }

    @Override
    protected void onCheckData() {
        super.onCheckData();
        // Loads only when the adapter is empty and no load is marked in progress, so returning to
        // a filled list does not refetch. The first load also asks for cached data.
        if (mSharesListAdapter.isDataEmpty() && !isLoading) {
            initData();
        }
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
        // Resetting both flags lets a re-created view start idle and able to load again.
        mBindFull = true;
        isLoading = false;
        // Cancels the pending page request so that mLastController does not outlive the view.
        if (mLastController != null) {
            mLastController.cancelController();
            mLastController = null;
        }
        // The null check covers the case where initView closed the activity before creating the
        // adapter.
        if (mSharesListAdapter != null) {
            mSharesListAdapter.release();
        }
    }

    private void initView() {
        View rootView = getRootView();
        // Without a root view nothing can be wired up, so the hosting activity is finished and
        // every view field stays null.
        if (rootView == null) {
            getActivity().finish();
        } else {
            mLoadingView = (LoadingView) rootView.findViewById(R.id.loadingView);
            mShareListView = (RecyclerView) rootView.findViewById(R.id.choice_shares_list_view);
            mShareListView.setLayoutManager(new LinearLayoutManager(getContext()));
            mShareListView.addItemDecoration(new DividerDecoration(getActivity()));
            // Starts with no data. Pages arrive later through setData or addDatas in the listener.
            mSharesListAdapter = new SharesListAdapter(null);
            // getHeaderId returns the position, so the decoration asks for a separate header for
            // each row, built by onCreateHeaderViewHolder.
            mDecoration = new StickyRecyclerHeadersDecoration(mSharesListAdapter);
            // The divider decoration was added first and sits at index 0; index 1 places the
            // sticky headers after it in the decoration order.
            mShareListView.addItemDecoration(mDecoration, 1);
            // The touch listener uses the same list and decoration, so header hit-testing matches
            // the headers actually drawn.
            StickyRecyclerHeadersTouchListener touchListener =
                    new StickyRecyclerHeadersTouchListener(mShareListView, mDecoration);
            mShareListView.addOnItemTouchListener(touchListener);
            mShareListView.setAdapter(mSharesListAdapter);
            PullToRefreshView pullToRefreshView = (PullToRefreshView) rootView.findViewById(R.id.pull_to_refresh);
            pullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Pull-to-refresh reloads page one without cache, so the server result
                    // replaces the list.
                    loadFirstPageData(false);
                }
            });

            // Anonymous subclass: the pager calls the two load methods below and routes their
            // results to the delegate listener set after construction. The last constructor
            // argument is chosen once here, 5 on Wi-Fi and 2 otherwise, so a later change of
            // network does not alter it.
            mAttentionSharesPageDataLoader = new PageDataLoader<AttentionSharesBean>(mShareListView, new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int scrollState) {
                    // Only when scrolling settles does the fragment mark items as fully bindable
                    // and re-run the auto-play choice, so the choice is not recomputed on every
                    // scroll frame.
                    if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {//停止滚动
                        mBindFull = true;
                        checkPlay();
                    } else {
                        mBindFull = false;
                    }
                }

            }, false, 20, NetworkUtils.isWifiConnected(getContext()) ? 5 : 2) {

                @Override
                public void loadFirstPageData(Listener<AttentionSharesBean> listener, boolean needCache, long pageNextNo, int pageNum, int pageSize) {
                    // Cancels any earlier request before starting this one, so mLastController
                    // always holds the newest request for later cancellation.
                    if (mLastController != null) {
                        mLastController.cancelController();
                        mLastController = null;
                    }
                    // needCache comes from the caller: true for the initial load, false for
                    // pull-to-refresh.
                    mLastController = ShareController.getInstance().getAttentionShares(getLoginAccount(), needCache, pageNextNo, pageSize, listener);
                }

                @Override
                public void loadNextPageData(Listener<AttentionSharesBean> listener, long pageNextNo, int pageNum, int pageSize) {
                    if (mLastController != null) {
                        mLastController.cancelController();
                        mLastController = null;
                    }
                    // Later pages always pass false for cache; only the first-page call may use
                    // it.
                    mLastController = ShareController.getInstance().getAttentionShares(getLoginAccount(), false, pageNextNo, pageSize, listener);
                }
            };

            mAttentionSharesPageDataLoader.setLoadingView(mLoadingView);
            mAttentionSharesPageDataLoader.setPullToRefreshView(pullToRefreshView);
            // Every page result, cached or from the network, reaches mGetAttentionSharesListener.
            mAttentionSharesPageDataLoader.setDelegateLoadListener(mGetAttentionSharesListener);

        }
    }

    /**
     * Scrolls back to the top. If the first visible index is above 3, it jumps at once instead of
     * animating through every row; otherwise it smooth-scrolls. It does nothing before initView
     * has set the list.
     */
    public void jumpToListHead() {
        if (mShareListView != null) {
            if(((LinearLayoutManager)mShareListView.getLayoutManager()).findFirstVisibleItemPosition() > 3) {
                mShareListView.scrollToPosition(0);
            } else {
                mShareListView.smoothScrollToPosition(0);
            }
        }
    }

    private void initData() {
        // The initial load asks for cache; refreshes go through loadFirstPageData(false) instead.
        loadFirstPageData(true);
    }

    private void loadFirstPageData(boolean isNeedCache) {
        // Requires initView to have created the pager; otherwise this dereferences null.
        mAttentionSharesPageDataLoader.loadFirstPageData(isNeedCache);
    }

    /**
     * Receives pages from the pager. Cached and network pages follow the same rule: on the first
     * page the adapter's data is replaced, on later pages it is appended, and then headers are
     * rebuilt. Only onNext changes load-more, and only onComplete and onError clear isLoading.
     */
    private Listener<AttentionSharesBean> mGetAttentionSharesListener = new Listener<AttentionSharesBean>() {
        @Override
        public void onCacheComplete(Controller controller, AttentionSharesBean result, Object... otherResults) {
            Activity activity = getActivity();
            // Callbacks can arrive after the fragment is detached. With no activity, nothing is
            // touched.
            if (activity == null) {
                return;
            }
            // A missing or empty cached page leaves the current list as it is, so a cache miss
            // does not blank the screen before network data arrives.
            if (result != null && result.shares != null && !result.shares.isEmpty()) {
                if (mAttentionSharesPageDataLoader.isLoadFirst()) {
                    mSharesListAdapter.setData(result.shares);
                    mDecoration.invalidateHeaders();
                    mShareListView.invalidate();
                } else {
                    mSharesListAdapter.addDatas(result.shares);
                    mDecoration.invalidateHeaders();
                    mShareListView.invalidate();
                }
            }
        }

        @Override
        public void onNext(Controller controller, AttentionSharesBean result, Object... otherResults) {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }

            if (result != null) {
                // isLoadFirst decides between replacing and appending. Appending relies on the
                // pager reporting false for next-page loads.
                if (result.shares != null && !result.shares.isEmpty()) {
                    if (mAttentionSharesPageDataLoader.isLoadFirst()) {
                        mSharesListAdapter.setData(result.shares);
                        mDecoration.invalidateHeaders();
                        mShareListView.invalidate();
                    } else {
                        mSharesListAdapter.addDatas(result.shares);
                        mDecoration.invalidateHeaders();
                        mShareListView.invalidate();
                    }
                }

                // Estimates how many shares the server has delivered so far. It adds this page's
                // size to the rows held before it (after addDatas, the current count minus this
                // page). Example: pages of 20, 20 and 10 against count 50 give 20, then
                // 20+(40−20)=40, then 10+(50−10)=50.
                int loadedCount = 0;
                if (result.shares != null && !result.shares.isEmpty()) {
                    loadedCount += result.shares.size();
                    loadedCount += mAttentionSharesPageDataLoader.isLoadFirst() ?
                            0 : mSharesListAdapter.getDataCount() - result.shares.size();
                    // While the estimate is below the server's total, load-more stays on. Once it
                    // reaches or passes the total (50 of 50 in the example), load-more is turned
                    // off.
                    if (loadedCount < result.count) {
                        if (!mAttentionSharesPageDataLoader.isLoadMoreEnabled()) {
                            mAttentionSharesPageDataLoader.setLoadMoreEnabled(true);
                            // hasFootView reads isLoadMoreEnabled, so the footer is refreshed only
                            // when the flag actually flips.
                            mSharesListAdapter.updateHeaderAndFooter();
                        }
                    } else {
                        if (mAttentionSharesPageDataLoader.isLoadMoreEnabled()) {
                            mAttentionSharesPageDataLoader.setLoadMoreEnabled(false);
                            mSharesListAdapter.updateHeaderAndFooter();
                        }
                    }
                } else {
                    // An empty page ends paging even if the server's count claims more.
                    if (mAttentionSharesPageDataLoader.isLoadMoreEnabled()) {
                        mAttentionSharesPageDataLoader.setLoadMoreEnabled(false);
                        mSharesListAdapter.updateHeaderAndFooter();
                    }
                }
            }
        }

        @Override
        public void onComplete(Controller controller) {
            if (getActivity() == null) {
                return;
            }
            isLoading = false;
            // With no rows after loading, the pager shows the empty-state text and a button that
            // opens SharePartyActivity.
            if (mSharesListAdapter.isDataEmpty()) {
                mAttentionSharesPageDataLoader.setNoDataVisible("暂时没有数据哦");
                mAttentionSharesPageDataLoader.setNoDataButtonVisible(getString(R.string.find_more_friends), new LoadingView.OnLoadingViewClickNoDataListener() {
                    @Override
                    public void onClickNoData() {
                        SharePartyActivity.launch(getActivity());
                    }
                });
            }
            // checkPlay is passed to the base fragment's runOnUiThread with a delay argument of
            // 500 rather than called directly, so that the rows just bound are attached before
            // their visibility is read.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    checkPlay();
                }
            }, 500);
        }

        @Override
        public void onError(Controller controller, ClientException error) {
            if (getActivity() == null) {
                return;
            }
            isLoading = false;
            // If nothing is shown yet, a full-screen failure state appears; if rows already exist,
            // they stay and the error detail is shown as a toast.
            if (mSharesListAdapter.isDataEmpty()) {
                mAttentionSharesPageDataLoader.setLoadFail("数据加载失败");
            } else {
                ToastUtils.show(getContext(), error.getDetail());
            }
        }
    };

    @Override
    public String getTitle() {
        // Tab title returned to SharesFragment through ITitleFragment.
        return "关注";
    }

    public void onEventMainThread(SubscribeEvent event) {
        if (getActivity() == null) {
            return;
        }
        // Marks the first share whose party id matches as subscribed and stops there. No row is
        // redrawn, so the change shows the next time that row binds.
        for(ShareBean sb : mSharesListAdapter.getData()){
            if(sb.activity!=null&&sb.activity.id==event.partyBean.id){//同一个活动的改变状态
                sb.activity.isSubscribe =1;
                return;
            }
        }
    }

    public void onEventMainThread(UnSubscribeEvent event) {
        if (getActivity() == null) {
            return;
        }
        // Mirror of the subscribe handler: clears the flag on the first share with a matching
        // party id.
        for(ShareBean sb : mSharesListAdapter.getData()){
            if(sb.activity!=null&&sb.activity.id==event.partyBean.id){//同一个活动的改变状态
                sb.activity.isSubscribe =0;
                return;
            }
        }
    }

    /**
     * 评论
     */
    public void onEventMainThread(ShareReviewEvent event) {
        if (getActivity() == null) {
            return;
        }
        // Updates only the first share with the event's id. The review count goes up, the new
        // review goes to the head of the list (which is created if null), and only that row's
        // review section is rebound if it is visible.
        for (ShareBean sb : mSharesListAdapter.getData()) {
            if (sb.id == event.share.id) {
                sb.reviewNum++;
                if(sb.reviews == null){
                    sb.reviews = new LinkedList<ShareReviewBean>();
                }
                sb.reviews.add(0,event.review);
                mSharesListAdapter.updateItemReviews(sb);
                return;
            }
        }
    }

    /**
     * 评论删除
     */
    public void onEventMainThread(ShareDelReviewEvent event) {
        if (getActivity() == null) {
            return;
        }

        for (ShareBean sb : mSharesListAdapter.getData()) {
            if (sb.id == event.share.id) {
                // Floors the count at zero: a share showing 0 reviews stays at 0 instead of going
                // to −1.
                sb.reviewNum = Math.max(0,sb.reviewNum-1);
                if(sb.reviews !=null&&!sb.reviews.isEmpty()&&event.review!=null){
                    // Removal goes through the list's remove(Object), so it depends on how
                    // ShareReviewBean matches the event's review. The count above drops even if
                    // nothing is removed.
                    sb.reviews.remove(event.review);
                }
                mSharesListAdapter.updateItemReviews(sb);
                return;
            }
        }
    }

    /**
     * 喜欢
     */
    public void onEventMainThread(ShareLikeEvent event) {
        if (getActivity() == null) {
            return;
        }
        // The current account is turned into a UserBean and put first in the likers list, so the
        // row can show the user at once without a reload.
        Account account = getLoginAccount();
        for (ShareBean sb : mSharesListAdapter.getData()) {
            if (sb.id == event.share.id) {
                sb.isLike = 1;
                sb.likeNum++;
                if (sb.likes == null) {
                    sb.likes = new LinkedList<UserBean>();
                }
                // The entry is added even if the account is already in the list; the unlike
                // handler removes every entry with that uid.
                sb.likes.addFirst(account.makeUserBean());
                mSharesListAdapter.updateItemLikes(sb);
                return;
            }
        }
    }

    /**
     * 取消喜欢
     */
    public void onEventMainThread(ShareUnLikeEvent event) {
        if (getActivity() == null) {
            return;
        }

        Account account = getLoginAccount();

        for (ShareBean sb : mSharesListAdapter.getData()) {
            if (sb.id == event.share.id) {
                sb.isLike = 0;
                // Floors likeNum at zero, like the review-delete handler.
                sb.likeNum = Math.max(0,sb.likeNum-1);
                if(sb.likes != null){
                    Iterator<UserBean> iterator = sb.likes.iterator();
                    while (iterator.hasNext()) {
                        UserBean userBean = iterator.next();
                        // Removes through the iterator so the list can shrink while it is walked,
                        // dropping every entry whose uid matches the logged-in account.
                        if(userBean.uid == account.getUid()){
                            iterator.remove();
                        }
                    }
                }
                mSharesListAdapter.updateItemLikes(sb);
                return;
            }
        }
    }

    public void onEventMainThread(UserNoteEvent event) {
        if (getActivity() == null) {
            return;
        }

        // Unlike the other handlers, this walks every share and every review. It does not stop at
        // the first match, because the same user can appear as author and reviewer on many rows.
        for (int i = 0; i < mSharesListAdapter.getDataCount(); i++) {
            ShareBean shareBean = mSharesListAdapter.getData().get(i);
            // The share's user must be non-null, since checkUserNote reads its uid directly.
            checkUserNote(i, shareBean.user, event);
            if (shareBean.reviews != null && shareBean.reviews.size() > 0) {
                for (ShareReviewBean reviewBean : shareBean.reviews) {
                    checkUserNote(i, reviewBean.user, event);
                }
            }
        }
    }

    /**
     * Copies the new note and nickname into the matching UserBean, then redraws row i and its
     * sticky header. A share with several matching reviews is redrawn once per match.
     */
    private void checkUserNote(int i, UserBean user, UserNoteEvent event) {
        if (user.uid == event.user.uid) {
            user.note = event.user.note;
            user.nickName = event.user.nickName;
            mSharesListAdapter.updateItem(i);
            mDecoration.invalidateHeaders();
            mShareListView.invalidate();
        }
    }

    public void onEventMainThread(SharePublishEvent event) {
        if (getActivity() == null) {
            return;
        }

        // Builds a separate ShareBean from the event's share, so later edits by the like and
        // review handlers change this copy and not the event's object.
        ShareBean share = new ShareBean();
        share.id = event.share.id;
        share.user = event.share.user;
        share.pet = event.share.pet;
        share.type = event.share.type;
        share.content = event.share.content;
        share.url = event.share.url;
        share.attachment = event.share.attachment;
        share.createTime = event.share.createTime;
        share.lat = event.share.lat;
        share.lng = event.share.lng;
        share.address = event.share.address;
        share.reviewNum = event.share.reviewNum;
        share.likeNum = event.share.likeNum;
        share.isLike = event.share.isLike;
        share.recommend = event.share.recommend;
        share.activity = event.share.activity;
        // New LinkedLists keep the add and remove calls in other handlers away from the event's
        // lists. The LinkedList(Collection) constructor throws NullPointerException if either
        // source list is null.
        share.likes = new LinkedList<>(event.share.likes);
        share.reviews = new LinkedList<>(event.share.reviews);
        // The new share goes to the top, shifting every position by one, which is why the headers
        // are invalidated.
        mSharesListAdapter.insertData(0, share);
        mDecoration.invalidateHeaders();
        mShareListView.invalidate();
        // Turns off the loading view, since the list now holds at least this share.
        mLoadingView.setLoading(false);
    }

    public void onEventMainThread(ShareDeleteEvent event) {
        if (getActivity() == null) {
            return;
        }

        // Removes only the first row with the event's id, then rebuilds the headers for the
        // shifted positions.
        for (int i = 0; i < mSharesListAdapter.getDataCount(); i++) {
            ShareBean shareBean = mSharesListAdapter.getData().get(i);
            if (shareBean.id == event.share.id) {
                mSharesListAdapter.removeData(i);
                mDecoration.invalidateHeaders();
                mShareListView.invalidate();
                return;
            }
        }
    }

    /**
     * Adapter over ShareBean rows that also supplies sticky headers. Each data row gets a
     * ShareTitleView header, image and video rows get their own item types, and a load-more footer
     * appears while more pages remain.
     */
    private class SharesListAdapter extends CommonRcvAdapter<ShareBean> implements StickyRecyclerHeadersAdapter<ShareTitleViewHolder> {
        protected SharesListAdapter(List<ShareBean> data) {
            super(data);
        }


        @Override
        public long getHeaderId(int position) {
            // Using the position as the id makes every row's header distinct, so each share
            // carries its own title header instead of sharing one across a group.
            return position;
        }

        @Override
        public ShareTitleViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            return new ShareTitleViewHolder(new ShareTitleView(getActivity()));
        }

        @Override
        public void onBindHeaderViewHolder(ShareTitleViewHolder viewHolder, int position) {
            // Header, footer and counter positions have no ShareBean, so their header view is
            // hidden rather than bound.
            if (isHeaderPosition(position)|| isFooterPosition(position) || isCounterPosition(position)) {
                viewHolder.shareTitleView.rootView.setVisibility(View.GONE);
            } else {
                viewHolder.shareTitleView.rootView.setVisibility(View.VISIBLE);
                // getItem can return null, and in that case the header keeps whatever it showed
                // before.
                ShareBean shareBean = getItem(position);
                if (shareBean != null) {
                    viewHolder.bindData(shareBean);
                }
            }
        }

        /**
         * Rebinds only the like section of the row for this share, if that row is on screen; rows
         * off screen pick up the mutated bean when they next bind. Child i is taken to be adapter
         * position firstPosition + i, which is how the LinearLayoutManager lays out children in
         * order.
         */
        private void updateItemLikes(ShareBean sb) {
            int firstPosition = ((LinearLayoutManager) mShareListView.getLayoutManager()).findFirstVisibleItemPosition();
            for (int i = 0; i < mShareListView.getChildCount(); i++) {
                int position = firstPosition + i;
                if (!isHeaderPosition(position)) {
                    ShareBean shareBean = getItem(position);
                    if (shareBean != null && sb.id == shareBean.id) {
                        RecyclerView.ViewHolder holder = mShareListView.getChildViewHolder(mShareListView.getChildAt(i));
                        // Casts the holder to RcvAdapterItem, then dispatches on the item's class,
                        // because image and video items each have their own bindLikeData.
                        if (((CommonRcvAdapter.RcvAdapterItem) holder).getItem() instanceof ShareImageItem) {
                            ((ShareImageItem) (((CommonRcvAdapter.RcvAdapterItem) holder).getItem())).bindLikeData(sb);
                        } else if (((CommonRcvAdapter.RcvAdapterItem) holder).getItem() instanceof ShareVideoItem) {
                            ((ShareVideoItem) (((CommonRcvAdapter.RcvAdapterItem) holder).getItem())).bindLikeData(sb);
                        }
                    }
                }
            }
        }

        /**
         * Same walk as updateItemLikes, but rebinds the review section through bindReviewData.
         */
        private void updateItemReviews(ShareBean sb) {
            int firstPosition = ((LinearLayoutManager) mShareListView.getLayoutManager()).findFirstVisibleItemPosition();
            for (int i = 0; i < mShareListView.getChildCount(); i++) {
                int position = firstPosition + i;
                if (!isHeaderPosition(position)) {
                    ShareBean shareBean = getItem(position);
                    if (shareBean != null && sb.id == shareBean.id) {
                        RecyclerView.ViewHolder holder = mShareListView.getChildViewHolder(mShareListView.getChildAt(i));
                        if (((CommonRcvAdapter.RcvAdapterItem) holder).getItem() instanceof ShareImageItem) {
                            ((ShareImageItem) (((CommonRcvAdapter.RcvAdapterItem) holder).getItem())).bindReviewData(sb);
                        } else if (((CommonRcvAdapter.RcvAdapterItem) holder).getItem() instanceof ShareVideoItem) {
                            ((ShareVideoItem) (((CommonRcvAdapter.RcvAdapterItem) holder).getItem())).bindReviewData(sb);
                        }
                    }
                }
            }
        }



        @Override
        public boolean hasFootView(){
            // The footer appears only when the pager exists, load-more is on and at least one row
            // is loaded. An empty list therefore shows the empty state instead of a lone footer.
            return mAttentionSharesPageDataLoader != null
                    && mAttentionSharesPageDataLoader.isLoadMoreEnabled()
                    && getDataCount() > 0;
        }

        @Override
        public AdapterFootItem onCreateFootItem() {
            // Footer item created by the adapter when hasFootView is true.
            return new LoadMoreFootItem(getContext());
        }

        @Override
        public int getItemType(int position, ShareBean shareBean) {
            // Image shares map to type 1 and video shares to type 2. onCreateItem builds items
            // only for these two values.
            if (shareBean.type == ShareBean.TYPE_IMAGE) {
                return 1;
            } else if (shareBean.type == ShareBean.TYPE_VIDEO) {
                return 2;
            }
            // Any other share type falls back to the base type, for which onCreateItem returns
            // null.
            return super.getItemType(position, shareBean);
        }

        @Override
        public AdapterItem<ShareBean> onCreateItem(int itemViewType) {
            if (itemViewType == 1) {
                // Image row item: its callbacks open the share's detail, like and unlike, sharing,
                // party and comment screens, all in this fragment's activity.
                return new ShareImageItem() {

                    @Override
                    public boolean isLoadFull() {
                        // Reports whether the list is idle, so the item can tell a settled list
                        // from one that is scrolling.
                        return mBindFull;
                    }

                    @Override
                    public void onClickContent(ShareBean model) {
                        ShareDetailActivity.launch(getActivity(), model.id, model);
                        // Records a statistics event with code 12020 after opening the detail;
                        // whole-row taps record the same code.
                        StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12020));
                    }

                    @Override
                    public void onClickLike(ShareBean model) {
                        // No listener is passed. This fragment changes the row only when a
                        // ShareLikeEvent or ShareUnLikeEvent reaches the handlers above.
                        ShareController.getInstance().likeShare(getLoginAccount(), model, null);
                    }

                    @Override
                    public void onClickUnLike(ShareBean model) {
                        ShareController.getInstance().unlikeShare(getLoginAccount(), model, null);
                    }

                    @Override
                    public void onShowShareView(ShareBean model) {
                        showShareView(model);
                    }

                    @Override
                    public void onClickParty(ShareBean model, PartyBean party) {
                        // Opens the party detail unless the hosting activity is already the detail
                        // page for this share's party. model.activity must be non-null here, and
                        // the party argument is not used.
                        if (!(getActivity() instanceof SharePartyDetailAcivity) || ((SharePartyDetailAcivity)getActivity()).getPartyId() != model.activity.id) {
                            SharePartyDetailAcivity.launch(getActivity(), model.activity.id,model.activity);
                        }
                    }

                    @Override
                    public void onClickComment(ShareBean model) {
                        // The comment screen opens only when InterceptUtils.interceptAvatar()
                        // returns false; otherwise the tap does nothing here.
                        if (!InterceptUtils.interceptAvatar()){
                            ShareDetailActivity.launchToComment(getActivity(), model.id, model, true);
                            MomentStatisticEvent.sendStatisticEvent(12094, "type", 4);
                        }
                    }
                    @Override
                    public void onClickMoreComment(ShareBean model) {
                        // Opens the detail screen positioned at the full comment list.
                        ShareDetailActivity.launchToCommentList(getActivity(), model.id, model, true);
                    }

                    @Override
                    public void onClickItem(ShareBean model, int position) {
                        ShareDetailActivity.launch(getActivity(), model.id, model);
                        StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12020));
                    }

                    @Override
                    public Activity getActivity() {
                        // Routes the item's activity lookup to the fragment, so it returns null
                        // once the fragment is detached.
                        return AttentionShareListFragment.this.getActivity();
                    }
                };
            } else if (itemViewType == 2) {
                // Video row item. Its callbacks repeat the image item's; the type differs only so
                // that the video-specific binding and auto-play key are available.
                return new ShareVideoItem() {

                    @Override
                    public boolean isLoadFull() {
                        // Same idle flag the image item reads.
                        return mBindFull;
                    }

                    @Override
                    public void onClickContent(ShareBean model) {
                        ShareDetailActivity.launch(getActivity(), model.id, model);
                        StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12020));
                    }

                    @Override
                    public void onClickLike(ShareBean model) {
                        // Like and unlike go to the same controller calls as on image rows.
                        ShareController.getInstance().likeShare(getLoginAccount(), model, null);
                    }

                    @Override
                    public void onClickUnLike(ShareBean model) {
                        ShareController.getInstance().unlikeShare(getLoginAccount(), model, null);
                    }

                    @Override
                    public void onShowShareView(ShareBean model) {
                        showShareView(model);
                    }

                    @Override
                    public void onClickParty(ShareBean model, PartyBean party) {
                        // Same check as for image rows: it does not reopen the detail page the
                        // user is already on.
                        if (!(getActivity() instanceof SharePartyDetailAcivity) || ((SharePartyDetailAcivity)getActivity()).getPartyId() != model.activity.id) {
                            SharePartyDetailAcivity.launch(getActivity(), model.activity.id,model.activity);
                        }
                    }

                    @Override
                    public void onClickComment(ShareBean model) {
                        if (!InterceptUtils.interceptAvatar()){
                            ShareDetailActivity.launchToComment(getActivity(), model.id, model, true);
                            MomentStatisticEvent.sendStatisticEvent(12094, "type", 4);
                        }
                    }
                    @Override
                    public void onClickMoreComment(ShareBean model) {
                        ShareDetailActivity.launchToCommentList(getActivity(), model.id, model, true);
                    }

                    @Override
                    public void onClickItem(ShareBean model, int position) {
                        ShareDetailActivity.launch(getActivity(), model.id, model);
                        StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12020));
                    }

                    @Override
                    public Activity getActivity() {
                        return AttentionShareListFragment.this.getActivity();
                    }
                };
            }
            // Unknown item types get no item object.
            return null;
        }
    }

    /**
     * Header holder: wraps a ShareTitleView and remembers the last bound share so that its click
     * handlers know which user and pet to open.
     */
    private class ShareTitleViewHolder extends RecyclerView.ViewHolder {
        public ShareTitleView shareTitleView;
        public ShareBean shareBean;
        public OnClickListener listener;

        public ShareTitleViewHolder(View itemView) {
            super(itemView);
            shareTitleView = (ShareTitleView)itemView;

            shareTitleView.setShareTitleClickListener(new ShareTitleView.OnShareTitleViewListener() {
                @Override
                public void onClickShareTitle(View v) {
                    // shareBean is null until bindData runs, so clicks before the first bind are
                    // ignored.
                    if (shareBean != null) {
                        UserSpaceActivity.launch(getActivity(), shareBean.user.uid, shareBean.user);
                    }
                }

                @Override
                public void onClickPet(View v) {
                    if (shareBean != null) {
                        // Reads shareBean.pet.id, so a share without a pet must not reach this
                        // click.
                        PetSpaceActivity.launch(getActivity(), shareBean.pet.id, shareBean.user.uid, shareBean.user, true);
                    }
                }

                // Attention taps on the header do nothing in this list.
                @Override
                public void onClickAttention(View v) {

                }

            });


        }


        /**
         * Called from onBindHeaderViewHolder. Storing the bean first means clicks after a rebind
         * act on the new share.
         */
        public void bindData(ShareBean shareBean) {
            this.shareBean = shareBean;
            shareTitleView.setUp(shareBean);
        }
    }

    /**
     * Shows the share-target dialog and keeps a reference to it so that onBackKeyDown can dismiss
     * it. Both outcomes clear the reference.
     */
    private void showShareView(final ShareBean shareBean) {
        mActionShareView = ActionShareView.createBuilder(getActivity(), getActivity().getSupportFragmentManager()).
                setCancelableOnTouchOutside(true).show();
        mActionShareView.setActionShareListener(new ActionShareView.ActionShareListener() {
            @Override
            public void onItemClick(int position) {
                // The reference is cleared before sharing starts, since the dialog is done once an
                // item is chosen.
                mActionShareView = null;
                downloadPicAndShare(shareBean, position);
            }

            @Override
            public void onCancle() {
                mActionShareView = null;
            }
        });
    }

    /**
     * Chooses the picture source and makes sure the targets that need a local file get one, then
     * calls share. A null share does nothing.
     */
    private void downloadPicAndShare(final ShareBean shareBean, final int position) {
        if (shareBean != null) {
            String shareImageUrl = null;
            // Image shares use their main url; video shares use their attachment url instead.
            if (shareBean.type == ShareBean.TYPE_IMAGE) {
                shareImageUrl = shareBean.url;
            } else if (shareBean.type == ShareBean.TYPE_VIDEO) {
                shareImageUrl = shareBean.attachment;
            }

            // Weibo and WeChat targets need a local picture file
            if (position == 0 || position == 4 || position == 3) {
                // With no url, the bundled logo file is used instead of a download.
                if (!TextUtils.isEmpty(shareImageUrl)) {
                    // Downloads the WebP 160 variant of the picture. Both success and failure end
                    // in share: failure falls back to the logo file, so these targets never get a
                    // null file.
                    BusinessControllers.getInstance().downloadPic(getLoginAccount(), ImageDisplayer.getWebP160PicUrl(shareImageUrl), new Listener<File>() {
                        @Override
                        public void onNext(Controller controller, File result, Object... otherResults) {
                            share(shareBean, result, position);
                        }

                        @Override
                        public void onError(Controller controller, ClientException error) {
                            share(shareBean, new File(ThirdShareModule.LOGO_IMAGE_PATH), position);
                        }
                    });
                } else {
                    share(shareBean, new File(ThirdShareModule.LOGO_IMAGE_PATH), position);
                }
            } else {
                // The other targets receive no file; share hands them imageUrl instead.
                share(shareBean, null, position);
            }
        }
    }

    /**
     * Builds the title and text for the chosen target and dispatches on position: 0 Weibo, 1 QQ, 2
     * QZone, 3 WeChat, 4 WeChat Moments. Any other position does nothing. Types other than image
     * and video leave all three strings empty.
     */
    private void share(final ShareBean shareBean, File pictureFile, int position) {
        String shareTitle = "";
        String imageUrl = "";
        String shareContent = "";
        if (shareBean.type == ShareBean.TYPE_VIDEO) {
            shareTitle = "视频";
            imageUrl = ImageDisplayer.getS150PicUrl(shareBean.attachment);
            // A party title takes precedence and is wrapped in '#'. For example, a party titled
            // Spring gives "#Spring#". Otherwise a fixed default text is used when the content is
            // empty, and the share's own content in every other case.
            if (shareBean.activity != null && !TextUtils.isEmpty(shareBean.activity.title)) {
                shareContent = "#" + shareBean.activity.title + "#";
            } else if (TextUtils.isEmpty(shareBean.content)) {
                shareContent = "分享视频";
            } else {
                shareContent = shareBean.content;
            }

        } else if (shareBean.type == ShareBean.TYPE_IMAGE) {
            imageUrl = ImageDisplayer.getS150PicUrl(shareBean.url);
            shareTitle = "图片";
            if (shareBean.activity != null && !TextUtils.isEmpty(shareBean.activity.title)) {
                shareContent = "#" + shareBean.activity.title + "#";
            } else if (TextUtils.isEmpty(shareBean.content)) {
                shareContent = "分享图片";
            } else {
                shareContent = shareBean.content;
            }
        }
        if (position == 0) {
            StringBuilder sb = new StringBuilder();
            if (shareBean.type == ShareBean.TYPE_IMAGE) {
                // For image shares on Weibo, plain user text (without '#' and not the default) is
                // wrapped in curly quotes, and the default text is dropped to an empty string.
                if (!shareContent.contains("#") && !shareContent.equals("分享图片")) {
                    shareContent = "“" + shareContent + "”";
                }
                // Weibo text: a fixed prefix with the title word, the text cut to 140 by
                // limitString, a space, the share URL tagged for Weibo, and a fixed mention.
                sb.append("我分享了有宠的" + shareTitle)
                        .append(LimitStringUtil.limitString(shareContent.equals("分享图片") ? "" : shareContent, 140)).append(" ")
                        .append(WebUrlConfig.getShareWebUrl(shareBean.id, shareBean.user.uid, WebUrlConfig.SHARE_FROM_WEIBO))
                        .append(" @有宠官方微博");
            } else {
                // For video shares, the default content is replaced by a fixed sentence before
                // being cut to 140 characters.
                if (shareContent.equals("分享视频")) {
                    shareContent = "我分享了有宠的视频";
                }
                sb.append(LimitStringUtil.limitString(shareContent, 140)).append(" ")
                        .append(WebUrlConfig.getShareWebUrl(shareBean.id, shareBean.user.uid, WebUrlConfig.SHARE_FROM_WEIBO))
                        .append(" @有宠官方微博");
            }

            // Uses the local file's path; downloadPicAndShare always supplies a file for this
            // position.
            getThirdShareModule().shareToWeibo(sb.toString(), pictureFile.getAbsolutePath(), new ShareUtils.PlatformShareListener() {
                @Override
                public void onComplete(String platformName) {
                    // Each target shows a toast on success or failure; cancelling shows nothing.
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
            // QQ gets a prefixed title, the uncut content, the remote thumbnail url and the URL
            // tagged for QQ.
            getThirdShareModule().shareToQQ("我分享了有宠的" + shareTitle, shareContent, imageUrl, WebUrlConfig.getShareWebUrl(shareBean.id, shareBean.user.uid, WebUrlConfig.SHARE_FROM_QQ), false,
                    new ShareUtils.PlatformShareListener() {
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
            // QZone gets a single space as the title and the content cut to 80 characters by
            // EditTextUtil.limitString.
            getThirdShareModule().shareToQZone(" ", EditTextUtil.limitString(shareContent, 80, false), imageUrl, WebUrlConfig.getShareWebUrl(shareBean.id, shareBean.user.uid, WebUrlConfig.SHARE_FROM_QZONE), false,
                    new ShareUtils.PlatformShareListener() {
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
            // WeChat uses the downloaded local file and the URL tagged for WeChat.
            getThirdShareModule().shareToWechat("我分享了有宠的" + shareTitle, shareContent, pictureFile.getAbsolutePath(), WebUrlConfig.getShareWebUrl(shareBean.id, shareBean.user.uid, WebUrlConfig.SHARE_FROM_WECHAT), 4, new ShareUtils.PlatformShareListener() {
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
            // Moments gets the content, cut to 80 characters, as its title and a single space as
            // the description, along with the local file.
            getThirdShareModule().shareToWechatMoments(EditTextUtil.limitString(shareContent, 80, false), " ", pictureFile.getAbsolutePath(), WebUrlConfig.getShareWebUrl(shareBean.id, shareBean.user.uid, WebUrlConfig.SHARE_FROM_WECHAT_MONENTS), 4,
                    new ShareUtils.PlatformShareListener() {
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

    /**
     * Refreshes every visible image or video row, then, if auto-play is allowed, picks one row and
     * posts a SinglePlayEvent. The event carries that row's auto-play key if it is a video, or 0L
     * otherwise.
     */
    private void checkPlay() {
        if (getActivity() == null) {
            return;
        }
        List<RecyclerView.ViewHolder> visibleShareViewHolder = new ArrayList<>();
        for (int i = 0; i <= mShareListView.getChildCount(); i++) {
            View view = mShareListView.getChildAt(i);
            if (view != null && view instanceof ViewGroup) {
                // Item objects are found through each child view's tag; only image and video items
                // are refreshed and collected.
                Object viewHolder = view.getTag();
                if (viewHolder != null && viewHolder instanceof ShareImageItem) {
                    ShareImageItem shareViewHolder = (ShareImageItem) viewHolder;
                    shareViewHolder.refreshData();
                    RecyclerView.ViewHolder holder = mShareListView.getChildViewHolder(view);
                    visibleShareViewHolder.add(holder);
                } else if (viewHolder != null && viewHolder instanceof ShareVideoItem) {
                    ShareVideoItem shareViewHolder = (ShareVideoItem) viewHolder;
                    shareViewHolder.refreshData();
                    RecyclerView.ViewHolder holder = mShareListView.getChildViewHolder(view);
                    visibleShareViewHolder.add(holder);
                }
            }
        }

        // When auto-play is not allowed, no event is posted, so any play state is left as it was.
        if (canAutoPlay()) {
            LogUtils.d("VideoAutoPlay","符合条件的position个数:" + visibleShareViewHolder.size());
            // Sorting by adapter position makes index 0 the topmost collected row.
            Collections.sort(visibleShareViewHolder, new Comparator<RecyclerView.ViewHolder>() {
                @Override
                public int compare(RecyclerView.ViewHolder lhs, RecyclerView.ViewHolder rhs) {
                    return lhs.getAdapterPosition() - rhs.getAdapterPosition();
                }
            });

            RecyclerView.ViewHolder holder = null;
            // With two rows, the more visible one wins. Example: with screen height 1920, the
            // first row's bottom flag at y 1200 and the second row's top flag at y 1300, the
            // comparison is 1200 > 620, so the first row is chosen. With 400 and 500 it is 400 >
            // 1420, which is false, so the second row is chosen.
            if (visibleShareViewHolder.size() == 2) {
                int[] localtion1 = getBottomFlagLocation(visibleShareViewHolder.get(0));
                int[] localtion2 = getTopFlagLocation(visibleShareViewHolder.get(1));
                int topViewHeight = localtion1[1];
                int bottomViewHeight = localtion2[1];
                if (topViewHeight > ScreenUtils.getScreenHeight(getContext()) - bottomViewHeight) {
                    holder = visibleShareViewHolder.get(0);
                } else {
                    holder = visibleShareViewHolder.get(1);
                }
            } else if (visibleShareViewHolder.size() == 1) {
                // A single visible row is always chosen.
                holder = visibleShareViewHolder.get(0);
            } else if (visibleShareViewHolder.size() == 3) {
                // With three rows the middle one is chosen. Counts of zero or four and more choose
                // nothing, which posts 0L.
                holder = visibleShareViewHolder.get(1);
            }
            // Only a video item supplies a real auto-play key; an image row, or no row at all,
            // posts 0L.
            if (holder != null && (((CommonRcvAdapter.RcvAdapterItem) holder).getItem()) instanceof ShareVideoItem) {
                EventBusUtil.getInstance().getCommonEventBus().post(new SinglePlayVideoView.SinglePlayEvent(((ShareVideoItem) ((CommonRcvAdapter.RcvAdapterItem) holder).getItem()).getAutoPlayKey()));
            } else {
                EventBusUtil.getInstance().getCommonEventBus().post(new SinglePlayVideoView.SinglePlayEvent(0L));
            }
        }
    }

    /**
     * Window coordinates of the item's bottom flag view; index 1 holds the y value used by
     * checkPlay. An item of neither type leaves both values at 0.
     */
    private int[] getBottomFlagLocation(RecyclerView.ViewHolder holder) {
        int[] localtion = new int[2];
        if (((CommonRcvAdapter.RcvAdapterItem) holder).getItem() instanceof ShareImageItem) {
            ((ShareImageItem)(((CommonRcvAdapter.RcvAdapterItem) holder).getItem())).getBottomFlag().getLocationInWindow(localtion);
        } else if (((CommonRcvAdapter.RcvAdapterItem) holder).getItem() instanceof ShareVideoItem) {
            ((ShareVideoItem)(((CommonRcvAdapter.RcvAdapterItem) holder).getItem())).getBottomFlag().getLocationInWindow(localtion);
        }
        return localtion;
    }

    /**
     * Same as getBottomFlagLocation, but for the item's top flag view.
     */
    private int[] getTopFlagLocation(RecyclerView.ViewHolder holder) {
        int[] localtion = new int[2];
        if (((CommonRcvAdapter.RcvAdapterItem) holder).getItem() instanceof ShareImageItem) {
            ((ShareImageItem)(((CommonRcvAdapter.RcvAdapterItem) holder).getItem())).getTopFlag().getLocationInWindow(localtion);
        } else if (((CommonRcvAdapter.RcvAdapterItem) holder).getItem() instanceof ShareVideoItem) {
            ((ShareVideoItem)(((CommonRcvAdapter.RcvAdapterItem) holder).getItem())).getTopFlag().getLocationInWindow(localtion);
        }
        return localtion;
    }

    /**
     * Setting 1 allows auto-play on any network. Any other setting needs Wi-Fi. On Wi-Fi, setting
     * 0 blocks it and any value other than 0 or 1 allows it.
     */
    private boolean canAutoPlay() {
        boolean canAutoPlay = true;
        int voicePlaySetting = getLoginAccount().getVideoSharePlaySetting();
        if (voicePlaySetting == 1) {
            canAutoPlay = true;
        } else {
            if (!NetworkUtils.isWifiConnected(getContext())) {
                canAutoPlay = false;
            } else {
                if (voicePlaySetting == 0) {
                    canAutoPlay = false;
                } else if (voicePlaySetting == 1) {
                    canAutoPlay = true;
                }
            }
        }

        if (!canAutoPlay) {
            LogUtils.d("VideoAutoPlay","can not AutoPlay");
        } else {
            LogUtils.d("VideoAutoPlay","canAutoPlay");
        }

        return canAutoPlay;
    }

    /**
     * Returns true only when it dismissed an open share dialog, so the caller can treat the back
     * press as consumed; otherwise it returns false and the back press continues as usual.
     */
    public boolean onBackKeyDown() {
        boolean intercept = false;
        if (mActionShareView != null && mActionShareView.isShowing()) {
            mActionShareView.dismiss();
            intercept = true;
        }
        return intercept;
    }
}

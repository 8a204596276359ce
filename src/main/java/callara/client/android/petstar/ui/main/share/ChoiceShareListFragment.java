/*
 * Shows a paged, pull-to-refresh feed of picked image and video shares, with an optional ad banner
 * as the list head, a sticky title bar above each row and a load-more footer. refreshData reads
 * cached ads on a background thread, then on the UI thread asks mChoiceSharesPageDataLoader for
 * the first page. The loader's overridden page methods keep a single ShareController request in
 * mLastController, and mGetChoiceSharesListener puts the results into SharesListAdapter and turns
 * load-more on or off. Event-bus handlers, registered in onPostCreate and removed in onRelease,
 * patch the in-memory ShareBean list and redraw only the affected visible rows. Once loading
 * settles or scrolling stops, checkPlay picks at most one visible row and posts a SinglePlayEvent
 * carrying that video's key, or 0 for none.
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
import callara.client.android.library.bean.AdBean;
import callara.client.android.library.bean.PartyBean;
import callara.client.android.library.bean.ShareBean;
import callara.client.android.library.bean.ShareReviewBean;
import callara.client.android.library.bean.UserBean;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.ShareController;
import callara.client.android.library.controller.StatisticsController;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.AttentionEvent;
import callara.client.android.library.events.SubscribeEvent;
import callara.client.android.library.events.UnAttentionEvent;
import callara.client.android.library.events.UnSubscribeEvent;
import callara.client.android.library.events.message.ReceiveAdEvent;
import callara.client.android.library.events.person.UserNoteEvent;
import callara.client.android.library.events.push.HeadImgSetEvent;
import callara.client.android.library.events.share.ShareDelReviewEvent;
import callara.client.android.library.events.share.ShareDeleteEvent;
import callara.client.android.library.events.share.ShareLikeEvent;
import callara.client.android.library.events.share.ShareReviewEvent;
import callara.client.android.library.events.share.ShareUnLikeEvent;
import callara.client.android.library.http.bean.ChoiceSharesBean;
import callara.client.android.library.socket.bean.ReceiveAdMessageRequestBody;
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
import callara.client.android.petstar.ui.publicview.AdsView;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.publicview.ShareTitleView;
import callara.client.android.petstar.ui.share.ShareDetailActivity;
import callara.client.android.petstar.ui.share.party.SharePartyDetailAcivity;
import callara.client.android.petstar.ui.video.SinglePlayVideoView;
import callara.client.android.sharelib.ActionShareView;
import callara.client.android.sharelib.ShareUtils;
import callara.client.android.uilibrary.adapter.CommonRcvAdapter;
import callara.client.android.uilibrary.adapter.item.AdapterFootItem;
import callara.client.android.uilibrary.adapter.item.AdapterHeadItem;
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
 * Implements SharesFragment.ITitleFragment through getTitle. The public methods
 * stopViewpagerScroll, startViewpagerScroll, jumpToListHead and onBackKeyDown forward to the ad
 * pager, the list and the share dialog, and each does nothing when its target has not been
 * created.
 */
public class ChoiceShareListFragment extends PetstarFragment implements SharesFragment.ITitleFragment {

    private RecyclerView mShareListView;

    private SharesListAdapter mSharesListAdapter;
    /**
     * Draws a ShareTitleView header above rows using the adapter's header ids. Every data change
     * below calls invalidateHeaders so the header views it has already built are rebuilt for the
     * new positions.
     */
    private StickyRecyclerHeadersDecoration mDecoration;
    /**
     * Ads for the list head. A non-empty list is what makes hasHeadView true. It is filled from
     * the local store in refreshData or from a ReceiveAdEvent, and an empty or null result in
     * refreshData leaves the previous list in place.
     */
    private List<AdBean> mAdBeans;
    /**
     * Assigned only when the adapter binds its head item, so it stays null until an ad row has
     * been created; every use checks for null first.
     */
    private AdsView mAdsView;
    /**
     * True while the list is idle and false while it scrolls. Image and video items read it
     * through isLoadFull when they bind. It starts true and onRelease sets it back to true.
     */
    private boolean mBindFull = true;

    /**
     * Drives paging: it calls the overridden loadFirstPageData and loadNextPageData, tracks
     * isLoadFirst and isLoadMoreEnabled, and forwards results to mGetChoiceSharesListener.
     */
    private PageDataLoader<ChoiceSharesBean> mChoiceSharesPageDataLoader;
    /**
     * The share dialog that is currently open, or null once an entry has been picked or the dialog
     * cancelled; onBackKeyDown reads it to decide whether to consume the key.
     */
    private ActionShareView mActionShareView;
    /**
     * The feed request currently tracked. Each page request cancels the previous one before
     * starting, so at most one controller is held, and onRelease cancels whatever is left.
     */
    private Controller mLastController;

    /**
     * Set true in the listener's onStart and false in onComplete or onError. onCheckData reads it
     * so it does not start a second first-page load while one is running.
     */
    private boolean isLoading = false;

    public static ChoiceShareListFragment newInstance() {
        return new ChoiceShareListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent view, so the root element's layout_ attributes are not
        // resolved against container.
        return inflater.inflate(R.layout.fragment_choice_share, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initView creates mSharesListAdapter and the loader, which onCheckData and the event
        // handlers use later.
        initView();
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        // The handlers below are registered on both the message and the common bus; onRelease
        // unregisters the same two buses, so the pair must stay matched.
        EventBusUtil.getInstance().getMessageEventBus().register(this);
        EventBusUtil.getInstance().getCommonEventBus().register(this);
    }

    @Override
    protected void onCheckData() {
        super.onCheckData();
        // Loads only when the adapter has no rows and no request is running, so repeated
        // onCheckData calls do not stack requests. Passing true lets the first page come from
        // cache.
        if (mSharesListAdapter.isDataEmpty() && !isLoading) {
            refreshData(true);
        }
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        EventBusUtil.getInstance().getMessageEventBus().unregister(this);
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
        // Resets the flags so that a later reload starts with full binding and onCheckData is not
        // blocked by an isLoading value left over from a request that was cut off.
        mBindFull = true;
        isLoading = false;

        if (mLastController != null) {
            mLastController.cancelController();
            mLastController = null;
        }

        // mSharesListAdapter is created only in initView's else branch, so it is still null when
        // the root view was missing.
        if (mSharesListAdapter != null) {
            mSharesListAdapter.release();
        }
    }

    private void initView() {
        View view = getRootView();
        // Without a root view the host activity is finished and every view field stays null.
        if (view == null) {
            getActivity().finish();
        } else {
            LoadingView loadingView = (LoadingView) view.findViewById(R.id.loadingView);
            mShareListView = (RecyclerView) view.findViewById(R.id.choice_shares_list_view);
            mShareListView.setLayoutManager(new LinearLayoutManager(getContext()));
            // The divider is added first; the sticky header decoration is then inserted at index
            // 1, after it in RecyclerView's decoration order.
            mShareListView.addItemDecoration(new DividerDecoration(getActivity()));

            mSharesListAdapter = new SharesListAdapter(null);
            // The decoration takes its header ids and header views from the adapter, which is why
            // SharesListAdapter implements StickyRecyclerHeadersAdapter.
            mDecoration = new StickyRecyclerHeadersDecoration(mSharesListAdapter);
            mShareListView.addItemDecoration(mDecoration, 1);

            // Header views are drawn by the decoration rather than laid out as children, so
            // touches on them are found through this listener using the same decoration.
            StickyRecyclerHeadersTouchListener touchListener =
                    new StickyRecyclerHeadersTouchListener(mShareListView, mDecoration);
            mShareListView.addOnItemTouchListener(touchListener);

            mShareListView.setAdapter(mSharesListAdapter);

            PullToRefreshView pullToRefreshView = (PullToRefreshView) view.findViewById(R.id.pull_to_refresh);
            // Pull-to-refresh calls refreshData(false): ads are read again and the first page is
            // requested without cache.
            pullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refreshData(false);
                }
            });

            // The scroll listener sets mBindFull false while the list moves; when it comes to rest
            // it sets mBindFull true and calls checkPlay. The constructor also receives false, 20,
            // and 5 on Wi-Fi or 2 otherwise.
            mChoiceSharesPageDataLoader = new PageDataLoader<ChoiceSharesBean>(mShareListView,
                    new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(RecyclerView recyclerView, int scrollState) {
                            if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                                mBindFull = true;
                                checkPlay();
                            } else {
                                mBindFull = false;
                            }
                        }
                    }, false, 20, NetworkUtils.isWifiConnected(getContext()) ? 5 : 2) {
                @Override
                public void loadFirstPageData(Listener<ChoiceSharesBean> listener, boolean needCache,
                                              long pageNextNo, int pageNum, int pageSize) {
                    // Cancels any earlier request so that only this one stays tracked in
                    // mLastController.
                    if (mLastController != null) {
                        mLastController.cancelController();
                        mLastController = null;
                    }
                    // needCache is passed through from loadFirstPageData; with true, a cached page
                    // can reach the listener's onCacheComplete before the network result arrives
                    // in onNext.
                    mLastController = ShareController.getInstance().getChoiceShares(getLoginAccount(), needCache,
                            pageNextNo, pageSize, listener);
                }

                @Override
                public void loadNextPageData(Listener<ChoiceSharesBean> listener, long pageNextNo, int pageNum,
                                             int pageSize) {
                    if (mLastController != null) {
                        mLastController.cancelController();
                        mLastController = null;
                    }
                    // Later pages always ask for fresh data: needCache is fixed to false.
                    mLastController = ShareController.getInstance().getChoiceShares(getLoginAccount(), false,
                            pageNextNo, pageSize, listener);
                }
            };

            // The loader is given the loading view and the pull-to-refresh view, and
            // mGetChoiceSharesListener as its delegate, so results reach the adapter through that
            // listener.
            mChoiceSharesPageDataLoader.setLoadingView(loadingView);
            mChoiceSharesPageDataLoader.setPullToRefreshView(pullToRefreshView);
            mChoiceSharesPageDataLoader.setDelegateLoadListener(mGetChoiceSharesListener);
        }
    }

    /**
     * Forwards to the ad banner; it does nothing until the head row has bound mAdsView.
     */
    public void stopViewpagerScroll() {
        if (mAdsView != null) {
            mAdsView.stopViewpagerScroll();
        }
    }

    public void startViewpagerScroll() {
        if (mAdsView != null) {
            mAdsView.startViewpagerScroll();
        }
    }

    public void jumpToListHead() {
        if (mShareListView != null) {
            // If the first visible position is past 3, the list jumps straight to the top;
            // otherwise it scrolls smoothly. For example, first visible 10 jumps, while first
            // visible 2 scrolls.
            if (((LinearLayoutManager) mShareListView.getLayoutManager()).findFirstVisibleItemPosition() > 3) {
                mShareListView.scrollToPosition(0);
            } else {
                mShareListView.smoothScrollToPosition(0);
            }
        }
    }

    /**
     * Reads ads from the local store off the UI thread, then assigns them and starts the first
     * page on the UI thread. isNeedCache goes unchanged to the loader.
     */
    private void refreshData(final boolean isNeedCache) {
        runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                final ReceiveAdMessageRequestBody receiveAdMessageRequestBody = getLoginAccount().getLocalBusinessStore().getAdvert(getContext(), 1);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // When the store returns nothing or has no ads, mAdBeans keeps its
                        // previous value.
                        if (receiveAdMessageRequestBody != null && receiveAdMessageRequestBody.ads != null) {
                            mAdBeans = receiveAdMessageRequestBody.ads;
                            if (mAdsView != null) {
                                // If the head row has not been created yet, mAdsView is null; the
                                // head item's onUpdateViews binds mAdBeans when it is later shown.
                                mAdsView.bindData(mAdBeans, getActivity());
                            }
                        }
                        // The page load starts after mAdBeans is set, so hasHeadView already sees
                        // the new ads when the adapter redraws with the results.
                        loadFirstPageData(isNeedCache);
                    }
                });
            }
        });
    }

    private void loadFirstPageData(boolean isNeedCache) {
        mChoiceSharesPageDataLoader.loadFirstPageData(isNeedCache);
    }

    /**
     * Handles cached and network pages alike. Each callback checks getActivity first, so results
     * that arrive after the fragment has detached are dropped.
     */
    private Listener<ChoiceSharesBean> mGetChoiceSharesListener = new Listener<ChoiceSharesBean>() {
        @Override
        public void onStart(Controller controller) {
            isLoading = true;
        }

        @Override
        public void onCacheComplete(Controller controller, ChoiceSharesBean result, Object... otherResults) {
            if (getActivity() != null) {
                if (result != null) {
                    if (result.shares != null && !result.shares.isEmpty()) {
                        // isLoadFirst decides whether the page replaces the list (first page) or
                        // is appended (later pages).
                        if (mChoiceSharesPageDataLoader.isLoadFirst()) {
                            mSharesListAdapter.setData(result.shares);
                            // Header ids are positions, so any change to the rows changes which
                            // header belongs to which row and the headers must be rebuilt.
                            mDecoration.invalidateHeaders();
                            mShareListView.invalidate();
                        } else {
                            mSharesListAdapter.addDatas(result.shares);
                            mDecoration.invalidateHeaders();
                            mShareListView.invalidate();
                        }
                    }
                }
            }
        }

        @Override
        public void onNext(Controller controller, ChoiceSharesBean result, Object... otherResults) {
            if (getActivity() != null) {
                if (result != null) {
                    if (result.shares != null && !result.shares.isEmpty()) {
                        if (mChoiceSharesPageDataLoader.isLoadFirst()) {
                            mSharesListAdapter.setData(result.shares);
                        } else {
                            mSharesListAdapter.addDatas(result.shares);
                        }
                        mDecoration.invalidateHeaders();
                        mShareListView.invalidate();
                    }
                    if (result.shares != null && !result.shares.isEmpty()) {
                        // dataCount is the number of rows before this page: 0 for a first page,
                        // otherwise the adapter count minus the rows just added. For example, a
                        // first page of 20 with count 55 gives 0 + 20 < 55, so load-more is
                        // enabled; a later page that brings the list to 60 gives 40 + 20 = 60,
                        // which is not below 55, so load-more is disabled.
                        int dataCount = (mChoiceSharesPageDataLoader.isLoadFirst() ? 0 : mSharesListAdapter.getDataCount() - result.shares.size());
                        if (dataCount + result.shares.size() < result.count) {
                            if (!mChoiceSharesPageDataLoader.isLoadMoreEnabled()) {
                                mChoiceSharesPageDataLoader.setLoadMoreEnabled(true);
                                // hasFootView depends on isLoadMoreEnabled, so the header and
                                // footer are refreshed, but only when the flag actually changes.
                                mSharesListAdapter.updateHeaderAndFooter();
                            }
                        } else {
                            if (mChoiceSharesPageDataLoader.isLoadMoreEnabled()) {
                                mChoiceSharesPageDataLoader.setLoadMoreEnabled(false);
                                mSharesListAdapter.updateHeaderAndFooter();
                            }
                        }
                    } else {
                        // An empty page, or one with a null list, ends paging.
                        if (mChoiceSharesPageDataLoader.isLoadMoreEnabled()) {
                            mChoiceSharesPageDataLoader.setLoadMoreEnabled(false);
                            mSharesListAdapter.updateHeaderAndFooter();
                        }
                    }
                }
            }
        }

        @Override
        public void onComplete(Controller controller) {
            if (getActivity() != null) {
                // Clearing isLoading lets onCheckData start a new load later.
                isLoading = false;

                // With no rows at all, the loader shows its no-data text instead of an empty list.
                if (mSharesListAdapter.isDataEmpty()) {
                    mChoiceSharesPageDataLoader.setNoDataVisible("暂时没有数据哦");
                }

                // checkPlay runs 500 ms later, giving the list time to lay out new rows before the
                // visible children are read.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        checkPlay();
                    }
                }, 500);
            }
        }

        @Override
        public void onError(Controller controller, ClientException error) {
            if (getActivity() != null) {
                isLoading = false;

                // With no rows the loader shows its failure state; with existing rows they are
                // kept and the error text is shown as a toast.
                if (mSharesListAdapter.isDataEmpty()) {
                    mChoiceSharesPageDataLoader.setLoadFail();
                } else {
                    ToastUtils.show(getContext(), error.getDetail());
                }
            }
        }
    };

    @Override
    public String getTitle() {
        // Tab title handed to SharesFragment through ITitleFragment.
        return "精选";
    }

    /**
     * Marks as subscribed the first share whose party id matches, then stops; the row is not
     * redrawn here, so the flag shows the next time that row is bound.
     */
    public void onEventMainThread(SubscribeEvent event) {
        if (getActivity() != null) {
            for (ShareBean sb : mSharesListAdapter.getData()) {
                if (sb.activity != null && sb.activity.id == event.partyBean.id) {
                    sb.activity.isSubscribe = 1;
                    break;
                }
            }
        }
    }

    /**
     * Same as the subscribe handler but clears the flag, again only for the first matching share.
     */
    public void onEventMainThread(UnSubscribeEvent event) {
        if (getActivity() != null) {
            for (ShareBean sb : mSharesListAdapter.getData()) {
                if (sb.activity != null && sb.activity.id == event.partyBean.id) {
                    sb.activity.isSubscribe = 0;
                    break;
                }
            }
        }
    }

    /**
     * Replaces the ads from a pushed event. When choiceAds.ads is null, mAdBeans becomes null and
     * hasHeadView turns false at the next adapter refresh.
     */
    public void onEventMainThread(ReceiveAdEvent event) {
        if (event.choiceAds != null) {
            mAdBeans = event.choiceAds.ads;
            if (mAdsView != null) {
                mAdsView.bindData(mAdBeans, getActivity());
            }
        }
    }

    /**
     * Increments the review count and puts the new review at the front of the first matching
     * share, creating the list if needed, then rebinds only that row's review area if it is
     * visible.
     */
    public void onEventMainThread(ShareReviewEvent event) {
        if (getActivity() != null) {
            for (ShareBean sb : mSharesListAdapter.getData()) {
                if (sb.id == event.share.id) {
                    sb.reviewNum++;
                    if (sb.reviews == null) {
                        sb.reviews = new LinkedList<>();
                    }
                    sb.reviews.add(0, event.review);
                    mSharesListAdapter.updateItemReviews(sb);
                    break;
                }
            }
        }
    }

    /**
     * Only asks the list to redraw; nothing is rebound, so rows show new avatars only when their
     * views load them again.
     */
    public void onEventMainThread(HeadImgSetEvent event) {
        if (getActivity() != null) {
            mShareListView.invalidate();
        }
    }

    /**
     * The count is clamped at zero, so 0 stays 0. The review is removed by equals from the list
     * only when both the list and the review are present, and the visible row is rebound in every
     * case.
     */
    public void onEventMainThread(ShareDelReviewEvent event) {
        if (getActivity() != null) {
            for (ShareBean sb : mSharesListAdapter.getData()) {
                if (sb.id == event.share.id) {
                    sb.reviewNum = Math.max(0, sb.reviewNum - 1);
                    if (sb.reviews != null && !sb.reviews.isEmpty()) {
                        if (event.review != null) {
                            sb.reviews.remove(event.review);
                        }
                    }
                    mSharesListAdapter.updateItemReviews(sb);
                    break;
                }
            }
        }
    }

    /**
     * Sets liked, increments the count and puts the signed-in user, built by makeUserBean, at the
     * head of the likes list, then rebinds that row's like area if visible. Only the first share
     * with this id is changed.
     */
    public void onEventMainThread(ShareLikeEvent event) {
        if (getActivity() != null) {
            Account account = getLoginAccount();
            for (ShareBean sb : mSharesListAdapter.getData()) {
                if (sb.id == event.share.id) {
                    sb.isLike = 1;
                    sb.likeNum++;
                    if (sb.likes == null) {
                        sb.likes = new LinkedList<>();
                    }
                    sb.likes.addFirst(account.makeUserBean());
                    mSharesListAdapter.updateItemLikes(sb);
                    break;
                }
            }
        }
    }

    /**
     * Clears liked, lowers the count without going below zero, and removes every like entry with
     * the signed-in uid. Removal goes through the iterator so the list can change while it is
     * walked.
     */
    public void onEventMainThread(ShareUnLikeEvent event) {
        if (getActivity() != null) {
            Account account = getLoginAccount();
            for (ShareBean sb : mSharesListAdapter.getData()) {
                if (sb.id == event.share.id) {
                    sb.isLike = 0;
                    sb.likeNum = Math.max(0, sb.likeNum - 1);
                    if (sb.likes != null) {
                        for (Iterator<UserBean> likes = sb.likes.iterator(); likes.hasNext(); ) {
                            UserBean like = likes.next();
                            if (like.uid == account.getUid()) {
                                likes.remove();
                            }
                        }
                    }
                    mSharesListAdapter.updateItemLikes(sb);
                    break;
                }
            }
        }
    }

    /**
     * There is no break: every share by the followed user is marked and has its visible header
     * refreshed, because one author can have several rows.
     */
    public void onEventMainThread(AttentionEvent event) {
        if (getActivity() != null) {
            for (ShareBean sb : mSharesListAdapter.getData()) {
                if (sb.user.uid == event.user.uid) {
                    sb.setAttention(true);
                    mSharesListAdapter.updateItemHeaderAttentionStatus(sb);
                    mDecoration.invalidateHeaders();
                    mShareListView.invalidate();
                }
            }
        }
    }

    /**
     * Mirrors the follow handler and clears the flag on every share by that user.
     */
    public void onEventMainThread(UnAttentionEvent event) {
        for (ShareBean sb : mSharesListAdapter.getData()) {
            if (sb.user.uid == event.user.uid) {
                sb.setAttention(false);
                mSharesListAdapter.updateItemHeaderAttentionStatus(sb);
                mDecoration.invalidateHeaders();
                mShareListView.invalidate();
            }
        }
    }

    /**
     * Checks each row's author and each reviewer on that row; the row index i is passed on so a
     * match rebinds the whole row.
     */
    public void onEventMainThread(UserNoteEvent event) {
        if (getActivity() != null) {
            ShareBean shareBean;
            for (int i = 0; i < mSharesListAdapter.getDataCount(); i++) {
                shareBean = mSharesListAdapter.getData().get(i);
                checkUserNote(i, shareBean.user, event);
                if (shareBean.reviews != null && shareBean.reviews.size() > 0) {
                    for (ShareReviewBean reviewBean : shareBean.reviews) {
                        checkUserNote(i, reviewBean.user, event);
                    }
                }
            }
        }
    }

    /**
     * Copies note and nickName from the event onto the matching user and rebinds row i. A row with
     * several matching users is rebound once per match.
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


    /**
     * Removes the first row whose id matches and stops; rows after it shift up, which is why the
     * headers are rebuilt.
     */
    public void onEventMainThread(ShareDeleteEvent event) {
        if (getActivity() != null) {
            ShareBean shareBean;
            for (int i = 0; i < mSharesListAdapter.getDataCount(); i++) {
                shareBean = mSharesListAdapter.getData().get(i);
                if (shareBean.id == event.share.id) {
                    mSharesListAdapter.removeData(i);
                    mDecoration.invalidateHeaders();
                    mShareListView.invalidate();
                    break;
                }
            }
        }
    }

    /**
     * Opens the share dialog for one bean. The picked position decides the target in share: 0
     * Weibo, 1 QQ, 2 QZone, 3 WeChat, 4 WeChat Moments.
     */
    private void showShareView(final ShareBean shareBean) {
        mActionShareView = ActionShareView.createBuilder(getActivity(), getActivity().getSupportFragmentManager())
                .setCancelableOnTouchOutside(true).show();
        mActionShareView.setActionShareListener(new ActionShareView.ActionShareListener() {
            @Override
            public void onItemClick(int position) {
                // The reference is cleared before sharing so that onBackKeyDown no longer treats
                // the dialog as open.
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
     * Positions 0, 3 and 4 share a local file through pictureFile.getAbsolutePath(), so they need
     * a picture. The image URL or the video attachment is downloaded in the 160 WebP form, and a
     * failed download or an empty URL falls back to LOGO_IMAGE_PATH. Other positions pass null
     * because their branches use imageUrl.
     */
    private void downloadPicAndShare(final ShareBean shareBean, final int position) {
        if (shareBean != null) {
            String shareImageUrl = null;
            // A share that is neither image nor video leaves shareImageUrl null, and it then takes
            // the logo path below.
            if (shareBean.type == ShareBean.TYPE_IMAGE) {
                shareImageUrl = shareBean.url;
            } else if (shareBean.type == ShareBean.TYPE_VIDEO) {
                shareImageUrl = shareBean.attachment;
            }

            if ((position == 0 || position == 4 || position == 3)) {
                if (!TextUtils.isEmpty(shareImageUrl)) {
                    BusinessControllers.getInstance().downloadPic(getLoginAccount(),
                            ImageDisplayer.getWebP160PicUrl(shareImageUrl), new Listener<File>() {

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
                share(shareBean, null, position);
            }
        }
    }

    /**
     * Builds a title word, a 150 image URL and the body text, then calls the ThirdShareModule
     * method for the position. For example, an image share whose party is titled Cats gets the
     * body #Cats#; with no party and empty content the body is the image placeholder text. Any
     * other type leaves all three strings empty.
     */
    private void share(ShareBean shareBean, File pictureFile, int position) {
        String shareTitle = "";
        String imageUrl = "";
        String shareContent = "";
        if (shareBean.type == ShareBean.TYPE_VIDEO) {
            shareTitle += "视频";
            imageUrl = ImageDisplayer.getS150PicUrl(shareBean.attachment);
            if (shareBean.activity != null && !TextUtils.isEmpty(shareBean.activity.title)) {
                shareContent += "#" + shareBean.activity.title + "#";
            } else {
                if (TextUtils.isEmpty(shareBean.content)) {
                    shareContent = "分享视频";
                } else {
                    shareContent = shareBean.content;
                }
            }
        } else if (shareBean.type == ShareBean.TYPE_IMAGE) {
            imageUrl = ImageDisplayer.getS150PicUrl(shareBean.url);
            shareTitle += "图片";
            if (shareBean.activity != null && !TextUtils.isEmpty(shareBean.activity.title)) {
                shareContent += "#" + shareBean.activity.title + "#";
            } else {
                if (TextUtils.isEmpty(shareBean.content)) {
                    shareContent = "分享图片";
                } else {
                    shareContent = shareBean.content;
                }
            }
        }

        // Position 0 builds a single text. For images, plain content is wrapped in quotes unless
        // it holds a # or is the placeholder, and the placeholder becomes empty. For example,
        // content hi becomes “hi”. The body is cut to 140, then the web URL and a fixed mention
        // are appended.
        if (position == 0) {
            StringBuilder sb = new StringBuilder();
            if (shareBean.type == ShareBean.TYPE_IMAGE) {
                String finalContent = shareContent;
                if (!shareContent.contains("#") && !shareContent.equals("分享图片")) {
                    finalContent = "“" + shareContent + "”";
                }
                if (shareContent.equals("分享图片")) {
                    finalContent = "";
                }
                sb.append("我分享了示例应用的").append(shareTitle)
                        .append(LimitStringUtil.limitString(finalContent, 140)).append(" ")
                        .append(WebUrlConfig.getShareWebUrl(shareBean.id, shareBean.user.uid,
                                WebUrlConfig.SHARE_FROM_WEIBO))
                        .append(" @示例应用官方微博");
            } else {
                // For videos the video placeholder is replaced by a fixed sentence before the same
                // 140 limit, URL and mention are applied.
                if (shareContent.equals("分享视频")) {
                    shareContent = "我分享了示例应用的视频";
                }
                sb.append(LimitStringUtil.limitString(shareContent, 140))
                        .append(" ")
                        .append(WebUrlConfig.getShareWebUrl(shareBean.id, shareBean.user.uid,
                                WebUrlConfig.SHARE_FROM_WEIBO))
                        .append(" @示例应用官方微博");
            }
            // pictureFile is never null here because downloadPicAndShare always supplies a file
            // for position 0.
            getThirdShareModule().shareToWeibo(sb.toString(), pictureFile.getAbsolutePath(),
                    new ShareUtils.PlatformShareListener() {

                        @Override
                        public void onCancel(String platformName) {

                        }

                        @Override
                        public void onComplete(String platformName) {
                            ToastUtils.show(getContext(), "分享成功");
                        }

                        @Override
                        public void onError(String platformName, Throwable throwable) {
                            ToastUtils.show(getContext(), "分享失败");
                        }
                    });
        } else if (position == 1) {
            // QQ takes the remote 150 image URL and the QQ-tagged web URL, not the local file,
            // which is why position 1 gets no download.
            getThirdShareModule().shareToQQ("我分享了示例应用的" + shareTitle, shareContent, imageUrl, WebUrlConfig
                            .getShareWebUrl(shareBean.id, shareBean.user.uid, WebUrlConfig.SHARE_FROM_QQ), false,
                    new ShareUtils.PlatformShareListener() {

                        @Override
                        public void onCancel(String platformName) {

                        }

                        @Override
                        public void onComplete(String platformName) {
                            ToastUtils.show(getContext(), "分享成功");
                        }

                        @Override
                        public void onError(String platformName, Throwable throwable) {
                            ToastUtils.show(getContext(), "分享失败");
                        }
                    });
        } else if (position == 2) {
            // QZone gets a single blank space as its title and a body cut to 80 by
            // EditTextUtil.limitString.
            getThirdShareModule().shareToQZone(" ", EditTextUtil.limitString(shareContent, 80, false), imageUrl,
                    WebUrlConfig.getShareWebUrl(shareBean.id, shareBean.user.uid, WebUrlConfig.SHARE_FROM_QZONE),
                    false, new ShareUtils.PlatformShareListener() {

                        @Override
                        public void onCancel(String platformName) {

                        }

                        @Override
                        public void onComplete(String platformName) {
                            ToastUtils.show(getContext(), "分享成功");
                        }

                        @Override
                        public void onError(String platformName, Throwable throwable) {
                            ToastUtils.show(getContext(), "分享失败");
                        }
                    });
        } else if (position == 3) {
            // WeChat takes the downloaded or logo file path and the WeChat-tagged URL; the 4 is
            // passed to shareToWechat as given.
            getThirdShareModule().shareToWechat("我分享了示例应用的" + shareTitle, shareContent,
                    pictureFile.getAbsolutePath(), WebUrlConfig
                            .getShareWebUrl(shareBean.id, shareBean.user.uid, WebUrlConfig.SHARE_FROM_WECHAT),
                    4, new ShareUtils.PlatformShareListener() {

                        @Override
                        public void onCancel(String platformName) {

                        }

                        @Override
                        public void onComplete(String platformName) {
                            ToastUtils.show(getContext(), "分享成功");
                        }

                        @Override
                        public void onError(String platformName, Throwable throwable) {
                            ToastUtils.show(getContext(), "分享失败");
                        }
                    });
        } else if (position == 4) {
            // For Moments the body, cut to 80, is sent in the title slot and the description is a
            // single space.
            getThirdShareModule().shareToWechatMoments(EditTextUtil.limitString(shareContent, 80, false), " ",
                    pictureFile.getAbsolutePath(), WebUrlConfig
                            .getShareWebUrl(shareBean.id, shareBean.user.uid, WebUrlConfig.SHARE_FROM_WECHAT_MONENTS),
                    4, new ShareUtils.PlatformShareListener() {

                        @Override
                        public void onCancel(String platformName) {

                        }

                        @Override
                        public void onComplete(String platformName) {
                            ToastUtils.show(getContext(), "分享成功");
                        }

                        @Override
                        public void onError(String platformName, Throwable throwable) {
                            ToastUtils.show(getContext(), "分享失败");
                        }
                    });
        }
    }

    /**
     * Adapts ShareBean rows into image or video items with an ad head and a load-more footer, and
     * also supplies the sticky title headers for the decoration.
     */
    private class SharesListAdapter extends CommonRcvAdapter<ShareBean> implements StickyRecyclerHeadersAdapter<ShareTitleViewHolder> {

        protected SharesListAdapter(List<ShareBean> data) {
            super(data);
        }

        @Override
        public long getHeaderId(int position) {
            // Each position has its own id, so every row gets its own title bar instead of sharing
            // one with neighbouring rows.
            return position;
        }

        @Override
        public ShareTitleViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            return new ShareTitleViewHolder(new ShareTitleView(getActivity()));
        }

        @Override
        public void onBindHeaderViewHolder(ShareTitleViewHolder viewHolder, int position) {
            // Head, footer and counter rows keep a header holder but hide its view, so no title
            // bar appears above them.
            if (isHeaderPosition(position) || isFooterPosition(position) || isCounterPosition(position)) {
                viewHolder.shareTitleView.rootView.setVisibility(View.GONE);
            } else {
                viewHolder.shareTitleView.rootView.setVisibility(View.VISIBLE);
                ShareBean shareBean = getItem(position);
                if (shareBean != null) {
                    viewHolder.bindData(shareBean);
                }
            }
        }

        /**
         * Maps each attached child i to position firstPosition + i and rebinds only the like area
         * of the row whose bean has the same id. Rows that are not attached are left alone and
         * show the changed bean when bound next.
         */
        private void updateItemLikes(ShareBean sb) {
            int firstPosition = ((LinearLayoutManager) mShareListView.getLayoutManager()).findFirstVisibleItemPosition();
            for (int i = 0; i < mShareListView.getChildCount(); i++) {
                int position = firstPosition + i;
                if (!isHeaderPosition(position)) {
                    ShareBean shareBean = getItem(position);
                    if (shareBean != null && sb.id == shareBean.id) {
                        RecyclerView.ViewHolder holder = mShareListView.getChildViewHolder(mShareListView.getChildAt(i));
                        // Holders are RcvAdapterItem wrappers whose getItem returns the
                        // ShareImageItem or ShareVideoItem built in onCreateItem.
                        if (((RcvAdapterItem) holder).getItem() instanceof ShareImageItem) {
                            ((ShareImageItem) ((RcvAdapterItem) holder).getItem()).bindLikeData(sb);
                        } else if (((RcvAdapterItem) holder).getItem() instanceof ShareVideoItem) {
                            ((ShareVideoItem) ((RcvAdapterItem) holder).getItem()).bindLikeData(sb);
                        }
                    }
                }
            }
        }

        /**
         * Same visible-row walk as updateItemLikes, but it rebinds the review area.
         */
        private void updateItemReviews(ShareBean sb) {
            int firstPosition = ((LinearLayoutManager) mShareListView.getLayoutManager()).findFirstVisibleItemPosition();
            for (int i = 0; i < mShareListView.getChildCount(); i++) {
                int position = firstPosition + i;
                if (!isHeaderPosition(position)) {
                    ShareBean shareBean = getItem(position);
                    if (shareBean != null && sb.id == shareBean.id) {
                        RecyclerView.ViewHolder holder = mShareListView.getChildViewHolder(mShareListView.getChildAt(i));
                        if (((RcvAdapterItem) holder).getItem() instanceof ShareImageItem) {
                            ((ShareImageItem) ((RcvAdapterItem) holder).getItem()).bindReviewData(sb);
                        } else if (((RcvAdapterItem) holder).getItem() instanceof ShareVideoItem) {
                            ((ShareVideoItem) ((RcvAdapterItem) holder).getItem()).bindReviewData(sb);
                        }
                    }
                }
            }
        }

        /**
         * Same visible-row walk, but it fetches the sticky header view from the decoration for
         * that position and refreshes its follow state against the signed-in uid.
         */
        private void updateItemHeaderAttentionStatus(ShareBean sb) {
            int firstPosition = ((LinearLayoutManager) mShareListView.getLayoutManager()).findFirstVisibleItemPosition();
            for (int i = 0; i < mShareListView.getChildCount(); i++) {
                int position = firstPosition + i;
                if (!isHeaderPosition(position)) {
                    ShareBean shareBean = getItem(position);
                    if (shareBean != null && sb.id == shareBean.id) {
                        ShareTitleView titleView = (ShareTitleView) mDecoration.getHeaderView(mShareListView, position);
                        titleView.refreshShareAttentionData(shareBean, getLoginAccount().getUid());
                        mShareListView.invalidate();
                    }
                }
            }
        }

        @Override
        public boolean hasHeadView() {
            // A head row exists only while there are ads, so refreshData and ReceiveAdEvent decide
            // whether the banner appears.
            return mAdBeans != null && !mAdBeans.isEmpty();
        }

        @Override
        public AdapterHeadItem onCreateHeadItem() {
            return new AdapterHeadItem() {

                @Override
                public int getLayoutResId() {
                    return R.layout.adview_item;
                }

                @Override
                public void onBindViews(View root) {
                    // The only place mAdsView is assigned; it is tagged with the CHOICE category
                    // before any data is bound.
                    mAdsView = (AdsView) root.findViewById(R.id.ad_view);
                    mAdsView.setAdsViewCatetory(AdsView.AdsViewCatetory.CHOICE);
                }

                @Override
                public void onSetViews() {

                }

                @Override
                public void onUpdateViews() {
                    // Rebinds the current mAdBeans each time the head row updates, which covers
                    // ads that arrived before the view existed.
                    mAdsView.bindData(mAdBeans, getActivity());
                }
            };
        }

        @Override
        public boolean hasFootView() {
            // The footer shows only while load-more is enabled and at least one row exists, so an
            // empty list never shows just the footer.
            return mChoiceSharesPageDataLoader != null && mChoiceSharesPageDataLoader.isLoadMoreEnabled() && getDataCount() > 0;
        }

        @Override
        public AdapterFootItem onCreateFootItem() {
            return new LoadMoreFootItem(getContext());
        }

        @Override
        public int getItemType(int position, ShareBean shareBean) {
            // Image shares map to view type 1 and video shares to 2; any other type goes to the
            // base adapter's default.
            if (shareBean.type == ShareBean.TYPE_IMAGE) {
                return 1;
            } else if (shareBean.type == ShareBean.TYPE_VIDEO) {
                return 2;
            } else {
                return super.getItemType(position, shareBean);
            }
        }

        @Override
        public AdapterItem<ShareBean> onCreateItem(int itemViewType) {
            // Both item kinds route taps the same way, to detail, like, share dialog, party or
            // comments, and read mBindFull for isLoadFull. A type other than 1 or 2 returns null.
            if (itemViewType == 1) {
                return new ShareImageItem() {

                    @Override
                    public boolean isLoadFull() {
                        return mBindFull;
                    }

                    @Override
                    public void onClickContent(ShareBean model) {
                        ShareDetailActivity.launch(getActivity(), model.id, model);
                        StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12020));
                    }

                    @Override
                    public void onClickLike(ShareBean model) {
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
                        // Skips the launch when the host activity is already the detail screen for
                        // this share's party, so the same party is not opened on top of itself.
                        if (!((getActivity() instanceof SharePartyDetailAcivity) && ((SharePartyDetailAcivity) getActivity()).getPartyId() == model.activity.id)) {
                            SharePartyDetailAcivity.launch(getActivity(), model.activity.id, model.activity);
                        }
                    }

                    @Override
                    public void onClickComment(ShareBean model) {
                        // The comment screen opens, and the statistic is sent, only when
                        // interceptAvatar returns false.
                        if (!InterceptUtils.interceptAvatar()) {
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
                        return ChoiceShareListFragment.this.getActivity();
                    }
                };
            } else if (itemViewType == 2) {
                return new ShareVideoItem() {

                    @Override
                    public boolean isLoadFull() {
                        return mBindFull;
                    }

                    @Override
                    public void onClickContent(ShareBean model) {
                        ShareDetailActivity.launch(getActivity(), model.id, model);
                        StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12020));
                    }

                    @Override
                    public void onClickLike(ShareBean model) {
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
                        // Same guard as the image item: no new party screen when the host already
                        // shows this party.
                        if (!((getActivity() instanceof SharePartyDetailAcivity) && ((SharePartyDetailAcivity) getActivity()).getPartyId() == model.activity.id)) {
                            SharePartyDetailAcivity.launch(getActivity(), model.activity.id, model.activity);
                        }
                    }

                    @Override
                    public void onClickComment(ShareBean model) {
                        // Same check as the image item: nothing happens when interceptAvatar
                        // returns true.
                        if (!InterceptUtils.interceptAvatar()) {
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
                        return ChoiceShareListFragment.this.getActivity();
                    }
                };
            }
            return null;
        }
    }

    /**
     * shareBean is set by bindData each time the decoration binds this header, and the click
     * handlers read it at click time, so they act on the row last bound.
     */
    private class ShareTitleViewHolder extends RecyclerView.ViewHolder {

        public ShareBean shareBean;
        public ShareTitleView shareTitleView;
        public OnClickListener listener;

        public ShareTitleViewHolder(View view) {
            super(view);
            shareTitleView = (ShareTitleView) view;
            shareTitleView.setShareTitleClickListener(new ShareTitleView.OnShareTitleViewListener() {
                @Override
                public void onClickShareTitle(View v) {
                    if (shareBean != null) {
                        UserSpaceActivity.launch(getActivity(), shareBean.user.uid, shareBean.user);
                    }
                }

                @Override
                public void onClickPet(View v) {
                    if (shareBean != null) {
                        PetSpaceActivity.launch(getActivity(), shareBean.pet.id, shareBean.user.uid,
                                shareBean.user, true);
                    }
                }

                @Override
                public void onClickAttention(View v) {
                    // Unfollows when the share already has attention, otherwise follows. Only
                    // errors are handled here, as a toast with the error detail.
                    if (shareBean.isAttention()) {
                        UserController.getInstance().delFriend(getLoginAccount(), shareBean.user, new Listener<Boolean>() {
                            @Override
                            public void onError(Controller controller, ClientException error) {
                                ToastUtils.show(getContext(), error.getDetail());
                            }
                        });
                    } else {
                        // Following is skipped entirely when interceptAvatar returns true.
                        if (!InterceptUtils.interceptAvatar())
                            UserController.getInstance().addFriend(getLoginAccount(), shareBean.user, shareBean.pet, new Listener<Boolean>() {
                                @Override
                                public void onError(Controller controller, ClientException error) {
                                    ToastUtils.show(getContext(), error.getDetail());
                                }
                            });
                    }
                }
            });
        }

        public void bindData(ShareBean shareBean) {
            this.shareBean = shareBean;
            // setUp gets the signed-in uid, and the false is passed to it as given.
            shareTitleView.setUp(shareBean, getLoginAccount().getUid(), false);
        }
    }

    /**
     * 检测可自动播放视频
     */
    private void checkPlay() {
        // Walks the attached children, refreshes every image or video item found through the view
        // tag and collects its holder. The holders are then sorted by adapter position so index 0
        // is the topmost row.
        if (getActivity() != null) {
            List<RecyclerView.ViewHolder> visibleShareViewHolders = new ArrayList<>();
            // The loop runs up to getChildCount inclusive; getChildAt returns null for that last
            // index, and the null check skips it.
            for (int i = 0; i <= mShareListView.getChildCount(); i++) {
                View view = mShareListView.getChildAt(i);
                if (view != null && view instanceof ViewGroup) {
                    Object viewHolder = view.getTag();
                    if (viewHolder != null) {
                        if (viewHolder instanceof ShareImageItem) {
                            ShareImageItem shareViewHolder = (ShareImageItem) viewHolder;
                            shareViewHolder.refreshData();
                            RecyclerView.ViewHolder holder = mShareListView.getChildViewHolder(view);
                            visibleShareViewHolders.add(holder);
                        } else if (viewHolder instanceof ShareVideoItem) {
                            ShareVideoItem shareViewHolder = (ShareVideoItem) viewHolder;
                            shareViewHolder.refreshData();
                            RecyclerView.ViewHolder holder = mShareListView.getChildViewHolder(view);
                            visibleShareViewHolders.add(holder);
                        }
                    }
                }
            }
            // When autoplay is not allowed, no SinglePlayEvent is posted at all, so any video
            // already playing is not told to stop here.
            if (canAutoPlay()) {
                LogUtils.d("VideoAutoPlay", "符合条件的position个数:" + visibleShareViewHolders.size());
                Collections.sort(visibleShareViewHolders,
                        new Comparator<RecyclerView.ViewHolder>() {
                            @Override
                            public int compare(RecyclerView.ViewHolder lhs, RecyclerView.ViewHolder rhs) {
                                return lhs.getAdapterPosition() - rhs.getAdapterPosition();
                            }
                        });
                RecyclerView.ViewHolder holder = null;
                // One row plays itself, three rows play the middle one, and two rows are compared
                // by flag position. Zero rows or more than three leave holder null, so 0 is
                // posted.
                if (visibleShareViewHolders.size() == 2) {
                    int[] localtion1 = getBottomFlagLocation(visibleShareViewHolders.get(0));
                    int[] localtion2 = getTopFlagLocation(visibleShareViewHolders.get(1));
                    int topViewHeight = localtion1[1];
                    int bottomViewHeight = localtion2[1];
                    // With two rows, one of the two sorted rows is picked by comparing the first
                    // row's bottom-flag y against the screen height minus the second row's
                    // top-flag y; both values are window coordinates from getLocationInWindow.
                    if (topViewHeight > ScreenUtils.getScreenHeight(getContext()) - bottomViewHeight) {
                        // For example, with a 1920 screen, a first-row bottom flag at y 1200 and a
                        // second-row top flag at y 1000: 1200 > 920, so the first row is chosen.
                        holder = visibleShareViewHolders.get(0);
                    } else {
                        holder = visibleShareViewHolders.get(1);
                    }
                } else if (visibleShareViewHolders.size() == 1) {
                    holder = visibleShareViewHolders.get(0);
                } else if (visibleShareViewHolders.size() == 3) {
                    holder = visibleShareViewHolders.get(1);
                }
                // Only a video item gives its autoPlayKey; an image row or no row posts 0L.
                if (holder != null && ((CommonRcvAdapter.RcvAdapterItem) holder).getItem() instanceof ShareVideoItem) {
                    EventBusUtil.getInstance().getCommonEventBus().post(new SinglePlayVideoView.SinglePlayEvent(((ShareVideoItem) ((CommonRcvAdapter.RcvAdapterItem) holder).getItem()).getAutoPlayKey()));
                } else {
                    EventBusUtil.getInstance().getCommonEventBus().post(new SinglePlayVideoView.SinglePlayEvent(0L));
                }
            }
        }
    }

    /**
     * Returns the window x and y of the item's bottom flag view. It stays at 0, 0 when the item is
     * neither an image nor a video item.
     */
    private int[] getBottomFlagLocation(RecyclerView.ViewHolder holder) {
        int[] localtion = new int[2];
        if (((CommonRcvAdapter.RcvAdapterItem) holder).getItem() instanceof ShareImageItem) {
            ((ShareImageItem) ((CommonRcvAdapter.RcvAdapterItem) holder).getItem()).getBottomFlag().getLocationInWindow(localtion);
        } else if (((CommonRcvAdapter.RcvAdapterItem) holder).getItem() instanceof ShareVideoItem) {
            ((ShareVideoItem) ((CommonRcvAdapter.RcvAdapterItem) holder).getItem()).getBottomFlag().getLocationInWindow(localtion);
        }
        return localtion;
    }

    /**
     * Same as getBottomFlagLocation but for the top flag view.
     */
    private int[] getTopFlagLocation(RecyclerView.ViewHolder holder) {
        int[] localtion = new int[2];
        if (((CommonRcvAdapter.RcvAdapterItem) holder).getItem() instanceof ShareImageItem) {
            ((ShareImageItem) ((CommonRcvAdapter.RcvAdapterItem) holder).getItem()).getTopFlag().getLocationInWindow(localtion);
        } else if (((CommonRcvAdapter.RcvAdapterItem) holder).getItem() instanceof ShareVideoItem) {
            ((ShareVideoItem) ((CommonRcvAdapter.RcvAdapterItem) holder).getItem()).getTopFlag().getLocationInWindow(localtion);
        }
        return localtion;
    }

    /**
     * 是否可以自动播放
     */
    private boolean canAutoPlay() {
        boolean isAdapterPlay = false;
        // Setting 1 allows autoplay on any network. Otherwise autoplay needs Wi-Fi and any value
        // other than 0. For example, 2 on Wi-Fi allows it, 2 on mobile data does not, and 0 never
        // does.
        int playType = getLoginAccount().getVideoSharePlaySetting();
        if (playType == 1) {
            isAdapterPlay = true;
        } else if (NetworkUtils.isWifiConnected(getContext())) {
            if (playType == 0) {
                isAdapterPlay = false;
            } else {
                isAdapterPlay = true;
            }
        }

        if (isAdapterPlay) {
            LogUtils.d("VideoAutoPlay", "canAutoPlay");
        } else {
            LogUtils.d("VideoAutoPlay", "can not AutoPlay");
        }
        return isAdapterPlay;
    }

    /**
     * Returns true when the back press closed an open share dialog and false otherwise, leaving
     * the caller to handle the key.
     */
    public boolean onBackKeyDown() {
        boolean isIntercept = false;
        if (mActionShareView != null && mActionShareView.isShowing()) {
            mActionShareView.dismiss();
            isIntercept = true;
        }
        return isIntercept;
    }
}

package callara.client.android.petstar.ui.news;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.iwgang.simplifyspan.SimplifySpanBuild;
import cn.iwgang.simplifyspan.other.OnClickableSpanListener;
import cn.iwgang.simplifyspan.unit.SpecialClickableUnit;
import cn.iwgang.simplifyspan.unit.SpecialTextUnit;

import com.afollestad.materialdialogs.MaterialDialog;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.bean.ExpertHelpBean;
import callara.client.android.library.bean.NewsReviewBean;
import callara.client.android.library.controller.NewsController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.NewsLikeChangeEvent;
import callara.client.android.library.http.bean.NewsReviewListBean;
import callara.client.android.library.http.bean.ReviewNewsBean;
import callara.client.android.petstar.InterceptUtils;
import callara.client.android.petstar.PetstarFragment;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.input.CommentInputBar;
import callara.client.android.petstar.ui.moments.MomentsUtil;
import callara.client.android.petstar.ui.person.UserSpaceActivity;
import callara.client.android.petstar.ui.publicview.UserAvatarView;
import callara.client.android.uilibrary.headerrecyclerview.HeaderRecyclerViewAdapter;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.uilibrary.mugen.Mugen;
import callara.client.android.uilibrary.mugen.MugenCallbacks;
import callara.client.android.uilibrary.mugen.RecyclerViewAttacher;
import callara.client.android.uilibrary.pulltorefresh.PullToRefreshView;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.utils.ViewUtils;
import callara.client.android.uilibrary.widget.LoadMoreView;
import callara.client.android.utils.Helper;
import callara.client.android.utils.NetworkUtils;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.TimeUtils;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.corelibrary.EventBusUtil;

/**
 * Lists the reviews of one news item in a RecyclerView, in either hot mode or newest mode, and
 * lets the user copy, like, reply to and post reviews through a CommentInputBar supplied by the
 * host. The host activity is cast to NewsReviewsActivity in several places, so the fragment only
 * works inside that activity. All list requests, like requests and adapter binding share
 * mNewsReviewBeanList.
 */
public class NewsReviewsFragment extends PetstarFragment {

    /**
     * Hot reviews page by page number and newest reviews page by a time cursor.
     */
    private static final int TYPE_HOT = 1;
    /**
     * The mode is stored under "type" in the arguments and read into mType; for any value other
     * than these two, initData, refreshData and loadMoreData do nothing and the list stays empty.
     */
    private static final int TYPE_NEW = 2;

    /**
     * Built at field initialisation and attached in onViewCreated; it reads mNewsReviewBeanList
     * directly, so every change to that list must be followed by a notify call.
     */
    private final RecyclerAdapterd mRecyclerAdapter = new RecyclerAdapterd();

    private LoadingView mLoadingView;
    private PullToRefreshView mPullToRefreshView;
    private ImageView mGotoTopView;
    private RecyclerView mRecyclerView;

    private long mNewsId;
    private LoadMoreView mLoadMoreView;
    private RecyclerViewAttacher mLoadMoreAttacher;
    /**
     * Set true in each request's onStart and false in onNext or onError; Mugen polls it through
     * isLoading() so a second load-more is not started while one is pending.
     */
    private boolean isLoading;

    private int mType;

    private LayoutInflater mLayoutInflater;
    private CommentInputBar mCommentInputBar;
    private View mInputMaskView;
    /**
     * Holds the pending post request; sending a new review cancels the previous one before
     * starting.
     */
    private Controller mLastReviewController;
    /**
     * Only one like or unlike request is kept; a new tap cancels the previous one, and onDestroy
     * cancels whatever is left.
     */
    private Controller mLastLikeController;
    /**
     * Next page number for hot mode. It starts at 1, is reset to 1 by refreshData and grows by one
     * only after a successful onNext, e.g. first load asks for page 1 and leaves 2, the next
     * load-more asks for page 2 and leaves 3.
     */
    private int mPageNum = 1;
    /**
     * Used as the request size, as the threshold in refreshDataAffterReview and as the position
     * threshold for showing the go-to-top icon in bindData.
     */
    private final int mPageSize = 10;
    /**
     * Cursor for newest mode: 0 asks for the first page, and after each successful onNext it takes
     * result.time, which the next load-more sends. Checks of "<= 1" treat both 0 and 1 as the
     * first page.
     */
    private long mTime;
    /**
     * Shared by both modes; hot mode appends pages in order, newest mode also appends pages but
     * addBean inserts a freshly posted review at the front.
     */
    private final List<NewsReviewBean> mNewsReviewBeanList = new ArrayList<>();

    /**
     * Only the mode is stored, so newsId is read back as 0 by Bundle.getLong and autoInitData as
     * false, leaving initData to be called by the host.
     */
    public static NewsReviewsFragment newInstance(int type) {
        NewsReviewsFragment newsReviewsFragment = new NewsReviewsFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        newsReviewsFragment.setArguments(bundle);
        return newsReviewsFragment;
    }

    public static NewsReviewsFragment newHotInstance(long newsId, boolean autoInitData) {
        return newInstance(newsId, TYPE_HOT, autoInitData);
    }

    public static NewsReviewsFragment newNewInstance(long newsId, boolean autoInitData) {
        return newInstance(newsId, TYPE_NEW, autoInitData);
    }

    /**
     * Packs the mode, newsId and autoInitData into the arguments that onViewCreated and
     * onActivityCreated read later.
     */
    private static NewsReviewsFragment newInstance(long newsId, int type, boolean autoInitData) {
        NewsReviewsFragment messageUserListFragment = new NewsReviewsFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        bundle.putBoolean("autoInitData", autoInitData);
        bundle.putLong("newsId", newsId);
        messageUserListFragment.setArguments(bundle);
        return messageUserListFragment;
    }

    /**
     * Installs a top-level comment listener on the bar. Until this is called, the reply button in
     * each row does nothing because it checks mCommentInputBar for null.
     */
    public void setCommentInputBar(CommentInputBar commentInputBar, View inputMaskView) {
        mInputMaskView = inputMaskView;
        mCommentInputBar = commentInputBar;
        mCommentInputBar.setCommentInputBarListener(new CustomCommentInputBarChangeListener());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept so the adapter can inflate row views later in onCreateItemViewHolder.
        mLayoutInflater = inflater;
        return inflater.inflate(R.layout.fragment_news_review, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // Arguments are read here, so the fragment must be created through one of the factory
        // methods.
        mType = getArguments().getInt("type");
        mNewsId = getArguments().getLong("newsId");

        // This single view becomes the adapter's footer; it stays hidden until a non-first page
        // starts loading.
        mLoadMoreView = new LoadMoreView(getActivity());
        mLoadMoreView.setVisibility(View.GONE);

        mLoadingView = (LoadingView) view.findViewById(R.id.loadingView);

        mPullToRefreshView = (PullToRefreshView) view.findViewById(R.id.pull_to_refresh);
        // A pull clears the swipe-back ignore view and reloads from the first page without the
        // cache.
        mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                ((NewsReviewsActivity) getActivity()).setSwipeBackIgnoreView(null);
                refreshData(false);
            }
        });

        // While the pull view is dragged, the swipe-back layout stops intercepting touches and
        // ignores the pull view so a vertical drag is not taken as a swipe back; when dragging
        // ends only the ignore view is cleared.
        mPullToRefreshView.setBeingDragListener(new PullToRefreshView.OnBeingDragListener() {
            @Override
            public void onBeingDrag(boolean isBeingDrag) {
                if (getActivity() != null) {
                    if (isBeingDrag) {
                        ((NewsReviewsActivity) getActivity()).getSwipeBackLayout().setDisableInterceptTouch(true);
                        ((NewsReviewsActivity) getActivity()).setSwipeBackIgnoreView(mPullToRefreshView);
                    } else {
                        ((NewsReviewsActivity) getActivity()).setSwipeBackIgnoreView(null);
                    }
                }
            }
        });
        mGotoTopView = (ImageView) view.findViewById(R.id.goto_top_icon);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.post_list_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(mRecyclerAdapter);
        // With no item animator, notifyItemChanged after a like updates the row without a change
        // animation.
        mRecyclerView.setItemAnimator(null);
        // Mugen watches scrolling and calls loadMoreData near the end of the list unless
        // isLoading() reports a pending request.
        mLoadMoreAttacher = Mugen.with(mRecyclerView, new MugenCallbacks() {
            @Override
            public void onLoadMore() {
                loadMoreData();
            }

            @Override
            public boolean isLoading() {
                return isLoading;
            }
        });
        // Offset 5 is used when Wi-Fi is connected and 2 otherwise; it is checked only once here,
        // so a later network change does not alter it.
        mLoadMoreAttacher.setLoadMoreOffset(NetworkUtils.isWifiConnected(getContext()) ? 5 : 2);
        mGotoTopView.setOnClickListener(new callara.client.android.petstar.ui.publicview.OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                mRecyclerView.getLayoutManager().scrollToPosition(0);
            }
        });

        // Registration lets onEventMainThread receive NewsLikeChangeEvent; it is undone in
        // onDestroy.
        EventBusUtil.getInstance().getCommonEventBus().register(this);
    }

    /**
     * Reloads only while the list is shorter than one page, e.g. 7 reviews triggers a refresh, 10
     * or more leaves the list as it is.
     */
    public void refreshDataAffterReview() {
        if (mNewsReviewBeanList.size() < mPageSize) {
            refreshData(false);
        }
    }

    /**
     * Hot mode appends the new review at the end, newest mode puts it at the front; afterwards,
     * with a delay of 500 passed to runOnUiThread, the list is scrolled to position 0.
     */
    public void addBean(NewsReviewBean bean) {
        if (mType == TYPE_HOT) {
            mNewsReviewBeanList.add(bean);
        } else if (mType == TYPE_NEW) {
            mNewsReviewBeanList.add(0, bean);
        }
        mRecyclerAdapter.notifyDataSetChanged();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mRecyclerView.getLayoutManager().scrollToPosition(0);
            }
        }, 500);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // When autoInitData is false the host has to call initData itself.
        if (getArguments().getBoolean("autoInitData")) {
            initData();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        EventBusUtil.getInstance().getCommonEventBus().unregister(this);

        // Pending list and like requests are cancelled so their callbacks do not touch views after
        // the fragment is destroyed.
        if (mLastReviewListController != null) {
            mLastReviewListController.cancelController();
            mLastReviewListController = null;
        }

        if (mLastLikeController != null) {
            mLastLikeController.cancelController();
            mLastLikeController = null;
        }

        if (mRecyclerView != null) {
            // Detaching the adapter releases the holders that reference this fragment's views.
            mRecyclerView.setAdapter(null);
        }

        // The input bar and mask belong to the activity; dropping them stops later callbacks here
        // from using them.
        mCommentInputBar = null;
        mInputMaskView = null;
    }

    /**
     * Loads only when the list is empty, so repeated calls keep the current content; the first
     * request may be served from cache.
     */
    public void initData() {
        if (mNewsReviewBeanList.isEmpty()) {
            if (mType == TYPE_HOT) {
                getHotReviewList(true);
            } else if (mType == TYPE_NEW) {
                getNewestReviewList(true);
            }
        }
    }

    /**
     * Only one list request exists at a time; both fetch methods cancel it first, so a refresh
     * during a load-more drops the older response.
     */
    private Controller mLastReviewListController;

    /**
     * Sends the mTime cursor; the callbacks use mTime to tell a first page (0 or 1) from a
     * follow-up page.
     */
    private void getNewestReviewList(boolean needCache) {
        if (mLastReviewListController != null) {
            mLastReviewListController.cancelController();
            mLastReviewListController = null;
        }

        mLastReviewListController = NewsController.getInstance().getNewestReviewList(getLoginAccount(), needCache, mNewsId, mTime, mPageSize, new Listener<NewsReviewListBean>() {
            @Override
            public void onStart(Controller controller) {
                isLoading = true;

                // A cursor above 1 means a follow-up page, so the footer shows its loading text; a
                // first page hides the footer.
                if (mTime > 1) {
                    mLoadMoreView.setVisibility(View.VISIBLE);
                    mLoadMoreView.loadMoreText();
                } else {
                    mLoadMoreView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCacheFail(Controller controller) {
                super.onCacheFail(controller);
                // Only on a first page with no cached data is the full-screen loading state shown.
                if (mTime <= 1) {
                    mLoadingView.setLoading("正在载入中,请稍候...");
                }
            }

            @Override
            public void onCacheComplete(Controller controller, NewsReviewListBean result, Object... otherResults) {
                super.onCacheComplete(controller, result, otherResults);
                // A cached first page replaces the list; load-more stays off until the network
                // result arrives in onNext.
                if (mTime <= 1) {
                    mNewsReviewBeanList.clear();
                }
                if (result.reviews != null && !result.reviews.isEmpty()) {
                    mNewsReviewBeanList.addAll(result.reviews);
                    mRecyclerAdapter.notifyDataSetChanged();
                }
                mLoadMoreAttacher.setLoadMoreEnabled(false);
            }

            @Override
            public void onNext(Controller controller, NewsReviewListBean result, Object... otherResults) {
                super.onNext(controller, result, otherResults);
                // A first page replaces the list, later pages append to it.
                if (mTime <= 1) {
                    mNewsReviewBeanList.clear();
                }
                mNewsReviewBeanList.addAll(result.reviews);
                mRecyclerAdapter.notifyDataSetChanged();

                // Load-more stops when a page comes back empty or the list reaches result.count;
                // e.g. with count 23, pages of 10, 10 and 3 bring the size to 23 and load-more is
                // disabled.
                if (result.reviews.isEmpty()) {
                    mLoadMoreAttacher.setLoadMoreEnabled(false);
                } else if (mNewsReviewBeanList.size() >= result.count) {
                    mLoadMoreAttacher.setLoadMoreEnabled(false);
                } else {
                    mLoadMoreAttacher.setLoadMoreEnabled(true);
                    mLoadMoreAttacher.start();
                }

                // An empty list after a successful load shows the no-data view instead of the
                // spinner.
                if (!mNewsReviewBeanList.isEmpty()) {
                    mLoadingView.setLoading(false);
                } else {
                    mLoadingView.setNoDataVisible("暂无评论，赶快抢沙发");
                }
                isLoading = false;
                mLoadMoreView.noMoreText();

                mPullToRefreshView.setRefreshComplete();
                // The cursor is stored only after success, so a failed load-more retries with the
                // same cursor.
                mTime = result.time;
            }


            @Override
            public void onError(Controller controller, callara.client.android.utils.ClientException error) {
                super.onError(controller, error);
                // With nothing on screen the full failure view is shown and its retry calls
                // refreshData(true), resetting the cursor and allowing the cache; with content
                // already shown a toast keeps the list intact.
                if (mNewsReviewBeanList.isEmpty()) {
                    mLoadingView.setLoadFailVisible(error.getDetail());

                    mLoadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewClickFailListener() {
                        @Override
                        public void onClickFailView() {
                            refreshData(true);
                        }
                    });
                } else {
                    ToastUtils.show(getContext(), error.getDetail());
                }
                isLoading = false;
                mLoadMoreView.noMoreText();
                mPullToRefreshView.setRefreshFail();

                // Re-enabling load-more lets further scrolling retry the failed page.
                mLoadMoreAttacher.setLoadMoreEnabled(true);
            }
        });
    }

    /**
     * Same flow as getNewestReviewList, but paging uses mPageNum instead of a time cursor.
     */
    private void getHotReviewList(boolean needCache) {
        if (mLastReviewListController != null) {
            mLastReviewListController.cancelController();
            mLastReviewListController = null;
        }

        mLastReviewListController = NewsController.getInstance().getHotReviewList(getLoginAccount(), needCache, mNewsId, mPageNum, mPageSize, new Listener<NewsReviewListBean>() {
            @Override
            public void onStart(Controller controller) {
                isLoading = true;

                if (mPageNum > 1) {
                    mLoadMoreView.setVisibility(View.VISIBLE);
                    mLoadMoreView.loadMoreText();
                } else {
                    mLoadMoreView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCacheFail(Controller controller) {
                super.onCacheFail(controller);
                // Page 1 with no cached data shows the full-screen loading state.
                if (mPageNum <= 1) {
                    mLoadingView.setLoading("正在载入中,请稍候...");
                }
            }

            @Override
            public void onCacheComplete(Controller controller, NewsReviewListBean result, Object... otherResults) {
                super.onCacheComplete(controller, result, otherResults);
                // A cached page 1 replaces the list; load-more waits for the network result.
                if (mPageNum <= 1) {
                    mNewsReviewBeanList.clear();
                }
                if (result.reviews != null && !result.reviews.isEmpty()) {
                    mNewsReviewBeanList.addAll(result.reviews);
                    mRecyclerAdapter.notifyDataSetChanged();
                }
                mLoadMoreAttacher.setLoadMoreEnabled(false);
            }

            @Override
            public void onNext(Controller controller, NewsReviewListBean result, Object... otherResults) {
                super.onNext(controller, result, otherResults);
                if (mPageNum <= 1) {
                    mNewsReviewBeanList.clear();
                }
                mNewsReviewBeanList.addAll(result.reviews);
                mRecyclerAdapter.notifyDataSetChanged();

                // Example: count 15 and pages of 10 then 5 give a size of 15, which disables
                // load-more; an empty page disables it at once.
                if (result.reviews.isEmpty()) {
                    mLoadMoreAttacher.setLoadMoreEnabled(false);
                } else if (mNewsReviewBeanList.size() >= result.count) {
                    mLoadMoreAttacher.setLoadMoreEnabled(false);
                } else {
                    mLoadMoreAttacher.setLoadMoreEnabled(true);
                    mLoadMoreAttacher.start();
                }

                if (!mNewsReviewBeanList.isEmpty()) {
                    mLoadingView.setLoading(false);
                } else {
                    mLoadingView.setNoDataVisible("暂时没有评论哦");
                }
                isLoading = false;
                mLoadMoreView.noMoreText();

                mPullToRefreshView.setRefreshComplete();
                // Incremented only here, so a page that fails in onError is requested again with
                // the same number.
                mPageNum++;
            }

            @Override
            public void onError(Controller controller, callara.client.android.utils.ClientException error) {
                super.onError(controller, error);
                if (mNewsReviewBeanList.isEmpty()) {
                    mLoadingView.setLoadFailVisible(error.getDetail());

                    mLoadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewClickFailListener() {
                        @Override
                        public void onClickFailView() {
                            // Retry resets mPageNum to 1 through refreshData and allows the cache.
                            refreshData(true);
                        }
                    });
                } else {
                    ToastUtils.show(getContext(), error.getDetail());
                }
                isLoading = false;
                mLoadMoreView.noMoreText();
                mPullToRefreshView.setRefreshFail();

                // Leaves load-more on after a failure so scrolling can try the page again.
                mLoadMoreAttacher.setLoadMoreEnabled(true);
            }
        });
    }

    /**
     * Resets the paging state of the current mode before fetching, so the response replaces the
     * list instead of appending.
     */
    private void refreshData(boolean isNeedCache) {
        if (mType == TYPE_HOT) {
            mPageNum = 1;
            getHotReviewList(isNeedCache);
        } else if (mType == TYPE_NEW) {
            mTime = 0;
            getNewestReviewList(isNeedCache);
        }
    }

    /**
     * Continues from the current page number or cursor and never uses the cache.
     */
    private void loadMoreData() {
        if (mType == TYPE_HOT) {
            getHotReviewList(false);
        } else if (mType == TYPE_NEW) {
            getNewestReviewList(false);
        }
    }

    /**
     * Jumps straight to the top when the first visible row is beyond position 3 and smooth-scrolls
     * otherwise, e.g. first visible 10 jumps, first visible 2 animates.
     */
    public void jumpToListHead() {
        if (mRecyclerView != null) {
            int lastVisibleItem;

            lastVisibleItem = ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findFirstVisibleItemPosition();
            if (lastVisibleItem > 3) {
                mRecyclerView.scrollToPosition(0);
            } else {
                mRecyclerView.smoothScrollToPosition(0);
            }
        }
    }

    /**
     * Every row with the event's reviewId gets the new like flag and a count moved by one, clamped
     * at zero, e.g. likeNum 0 with an unlike becomes -1 and then 0; each matching row is redrawn
     * on its own.
     */
    public void onEventMainThread(NewsLikeChangeEvent event) {
        for (int i = 0; i < mNewsReviewBeanList.size(); i++) {
            NewsReviewBean bean = mNewsReviewBeanList.get(i);
            if (bean.reviewId == event.reviewId) {
                bean.setLike(event.isLike);
                bean.likeNum = event.isLike ? bean.likeNum + 1 : bean.likeNum - 1;
                bean.likeNum = bean.likeNum < 0 ? 0 : bean.likeNum;
                mRecyclerAdapter.notifyItemChanged(i);
            }
        }
    }

    /**
     * Click listeners are set once in the constructor and read mNewsReviewBean and mPosition,
     * which bindData replaces, so a recycled holder always acts on the review it currently shows.
     */
    private class ReviewViewHolder extends RecyclerView.ViewHolder {

        public UserAvatarView icon;
        public TextView name;
        public TextView floor;
        public TextView time;
        public TextView like;
        public TextView receiveCount;
        public TextView receiveButton;
        public TextView city;
        private int mPosition;
        NewsReviewBean mNewsReviewBean;

        public ReviewViewHolder(View view) {
            super(view);
            icon = (UserAvatarView) view.findViewById(R.id.icon);
            name = (TextView) view.findViewById(R.id.name);
            floor = (TextView) view.findViewById(R.id.floor);
            time = (TextView) view.findViewById(R.id.time);
            city = (TextView) view.findViewById(R.id.city);
            like = (TextView) view.findViewById(R.id.like);
            receiveButton = (TextView) view.findViewById(R.id.receive_button);
            receiveCount = (TextView) view.findViewById(R.id.receive_content);
            // The name may use the screen width minus 140 dp, e.g. on a 1080 px screen where 140
            // dp is 420 px the limit is 660 px.
            name.setMaxWidth(ScreenUtils.getScreenWidth(getContext()) - ScreenUtils.dp2px(getContext(), 140));

            // A long press on the content opens a dialog with one item; choosing index 0 puts the
            // review text on the clipboard.
            receiveCount.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (mNewsReviewBean != null) {
                        new MaterialDialog.Builder(getActivity())
                                .items(new String[]{"复制"})
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                        if (which == 0) {
                                            Helper.setPrimaryClip(BaseApplication.app, mNewsReviewBean.content);
                                        }
                                    }
                                })
                                .show();
                    }
                    // Returning false tells Android the long click was not consumed.
                    return false;
                }
            });
            receiveButton.setOnClickListener(new callara.client.android.petstar.ui.publicview.OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    // Switches the input bar into reply mode for this review and position, clears
                    // old text, sets the hint to the author's nickname and opens the keyboard.
                    if (!InterceptUtils.interceptAvatar() && mNewsReviewBean != null && mNewsReviewBean.user != null && mCommentInputBar != null) {
                        mCommentInputBar.setCommentInputBarListener(new CustomCommentInputBarChangeListener(mNewsReviewBean, mPosition));
                        mCommentInputBar.resetInputEditText();
                        mCommentInputBar.setInputEditTextHint("回复 " + mNewsReviewBean.user.nickName + ":");
                        mCommentInputBar.showInputKeyBoard();
                    }
                }
            });
            // Tapping the avatar opens the author's user space when the review has a user.
            icon.setOnClickListener(new callara.client.android.petstar.ui.publicview.OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    if (mNewsReviewBean != null && mNewsReviewBean.user != null) {
                        UserSpaceActivity.launch(getActivity(), mNewsReviewBean.user.uid, mNewsReviewBean.user);
                    }
                }
            });
            like.setOnClickListener(new callara.client.android.petstar.ui.publicview.OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    if (!InterceptUtils.interceptAvatar()) {
                        setLike();
                    }
                }
            });
        }

        /**
         * Sends unlike when the review is already liked and like otherwise; the bean and row are
         * not changed here, only through onEventMainThread when a matching NewsLikeChangeEvent
         * arrives, and failures show a toast.
         */
        private void setLike() {
            if (mNewsReviewBean != null) {
                boolean isLiked = mNewsReviewBean.isLiked();
                // Cancelling the previous request means rapid taps leave only the last like or
                // unlike pending.
                if (mLastLikeController != null) {
                    mLastLikeController.cancelController();
                    mLastLikeController = null;
                }
                if (isLiked) {//取消
                    mLastLikeController = NewsController.getInstance().unlikeReview(getLoginAccount(), mNewsReviewBean.reviewId, new Listener<Boolean>() {
                        @Override
                        public void onError(Controller controller, callara.client.android.utils.ClientException error) {
                            super.onError(controller, error);
                            ToastUtils.show(getActivity(), error.getDetail());
                        }
                    });
                } else {//点赞
                    mLastLikeController = NewsController.getInstance().likeReview(getLoginAccount(), mNewsReviewBean.reviewId, new Listener<Boolean>() {
                        @Override
                        public void onError(Controller controller, callara.client.android.utils.ClientException error) {
                            super.onError(controller, error);
                            ToastUtils.show(getActivity(), error.getDetail());
                        }
                    });
                }
            }
        }

        /**
         * Stores the position and bean for the click listeners and fills every view of the row
         * from mNewsReviewBeanList.
         */
        public void bindData(final int position) {
            mPosition = position;
            mNewsReviewBean = mNewsReviewBeanList.get(position);
            if (mNewsReviewBean.user != null) {
                icon.setImageURI(UriUtils.parseUri(MomentsUtil.getHeadDisplayUrlWebP160(mNewsReviewBean.user.icon)),
                        mNewsReviewBean.user.isAuthFlag(), mNewsReviewBean.user.isAuthFlagSpecial());
                name.setText(mNewsReviewBean.user.getDisplayName());

                // The city is hidden when its name is empty or its id is zero or negative.
                if (TextUtils.isEmpty(mNewsReviewBean.user.cityName) || mNewsReviewBean.user.cityId <= 0) {
                    city.setVisibility(View.GONE);
                } else {
                    city.setText(mNewsReviewBean.user.cityName);
                    city.setVisibility(View.VISIBLE);
                }
            }
            floor.setText(mNewsReviewBean.floor + "楼");
            time.setText(TimeUtils.timeFormat(mNewsReviewBean.reviewTime));
            like.setText(String.format("点赞(%d)", mNewsReviewBean.likeNum));
            // Liked rows use the highlight colour and the filled icon, others the grey colour and
            // the empty icon.
            like.setTextColor(mNewsReviewBean.isLiked() ? getResources().getColor(R.color.vi) : getResources().getColor(R.color.c999999));
            ViewUtils.setLeftDrawable(like, mNewsReviewBean.isLiked() ? R.drawable.ic_like : R.drawable.ic_unlike);
            // A reply with a non-zero target uid is rendered as a prefix, the clickable nickname
            // of the replied user, a separator and the clickable content; tapping the nickname
            // opens that user's space and tapping the content opens a reply to this review. Other
            // reviews show plain content.
            if (mNewsReviewBean.atUser != null && mNewsReviewBean.atUser.uid != 0) {
                SimplifySpanBuild spanBuild = new SimplifySpanBuild(getActivity(), receiveCount);
                spanBuild.appendNormalText("回复 ");
                spanBuild.appendSpecialUnit(new SpecialTextUnit(mNewsReviewBean.atUser.nickName)
                        .setSpecialClickableUnit(new SpecialClickableUnit(new OnClickableSpanListener() {
                            @Override
                            public void onClick(TextView tv, String clickText) {
                                UserSpaceActivity.launch(getActivity(), mNewsReviewBean.atUser.uid, mNewsReviewBean.atUser);
                            }
                        }).setPressBgColor(getResources().getColor(R.color.clickoverlay)))
                        .setSpecialTextColor(getResources().getColor(R.color.c507daf)));
                spanBuild.appendNormalText(" : ");
                spanBuild.appendSpecialUnit(new SpecialTextUnit(mNewsReviewBean.content)
                        .setSpecialClickableUnit(new SpecialClickableUnit(new OnClickableSpanListener() {
                            @Override
                            public void onClick(TextView tv, String clickText) {
                                if (!InterceptUtils.interceptAvatar() && mNewsReviewBean.user != null) {
                                    mCommentInputBar.setCommentInputBarListener(new CustomCommentInputBarChangeListener(mNewsReviewBean, position));
                                    mCommentInputBar.resetInputEditText();
                                    mCommentInputBar.setInputEditTextHint("回复 " + mNewsReviewBean.user.nickName + ":");
                                    mCommentInputBar.showInputKeyBoard();
                                }
                            }
                        }).setPressBgColor(getResources().getColor(R.color.clickoverlay)))
                        .setSpecialTextColor(getResources().getColor(R.color.black)));
                receiveCount.setText(spanBuild.build());
            } else {
                receiveCount.setText(mNewsReviewBean.content);
            }

            // The go-to-top icon follows the last bound row: binding position 10 or later shows
            // it, e.g. position 12 shows it and position 3 hides it.
            if (position > mPageSize - 1) {
                mGotoTopView.setVisibility(View.VISIBLE);
            } else {
                mGotoTopView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only item rows carry data; the header is never created, the footer reuses mLoadMoreView, and
     * getItemCount reports just the list size, leaving footer placement to
     * HeaderRecyclerViewAdapter.
     */
    private class RecyclerAdapterd extends HeaderRecyclerViewAdapter<RecyclerView.ViewHolder, Object, ExpertHelpBean, Object> {

        @Override
        public int getItemCount() {
            return mNewsReviewBeanList.size();
        }

        @Override
        protected RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType) {
            return null;
        }

        @Override
        protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            return new ReviewViewHolder(mLayoutInflater.inflate(R.layout.fragment_news_review_list_item, parent, false));
        }

        @Override
        protected RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent, int viewType) {
            // The single LoadMoreView gets full-width, wrap-content parameters before being
            // wrapped as the footer.
            mLoadMoreView.setLayoutParams(new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            return new SimpleViewHolder(mLoadMoreView);
        }

        @Override
        protected void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {

        }

        @Override
        protected void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // The type check keeps bindData from being called on the footer holder.
            if (holder instanceof ReviewViewHolder) {
                ((ReviewViewHolder) holder).bindData(position);
            }
        }

        @Override
        protected void onBindFooterViewHolder(RecyclerView.ViewHolder holder, int position) {
        }
    }

    /**
     * Plain holder used only to wrap the footer view.
     */
    class SimpleViewHolder extends RecyclerView.ViewHolder {

        public SimpleViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Carries the context of the next post: the no-argument form is a top-level comment (type 1,
     * ids 0, no bean), the other form is a reply (type 2) to a given review and row.
     */
    private class CustomCommentInputBarChangeListener implements CommentInputBar.CommentInputBarChangeListener {

        private int mReviewType;
        long mAtUserId = 0;
        long mReviewId = 0;
        private NewsReviewBean mNewsReviewBean;
        private int mSelectPosition;

        public CustomCommentInputBarChangeListener() {
            mReviewType = 1;
        }

        public CustomCommentInputBarChangeListener(NewsReviewBean newsReviewBean, int position) {
            mSelectPosition = position;
            mReviewType = 2;
            // Reads newsReviewBean.user directly, so callers pass only reviews that have a user.
            mAtUserId = newsReviewBean.user.uid;
            mReviewId = newsReviewBean.reviewId;
            mNewsReviewBean = newsReviewBean;
        }

        @Override
        public void onInputShowStatusChange(boolean isShow) {
            // When the bar opens in reply mode the list scrolls to the replied row, and the mask
            // is made visible, set as the swipe-back ignore view and faded from 0.15 to full
            // alpha.
            if (isShow) {
                if (mSelectPosition >= 0) {
                    if (mReviewType == 2) {
                        mRecyclerView.scrollToPosition(mSelectPosition);
                    }
                }
                if (mInputMaskView != null) {
                    ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mInputMaskView, "alpha", 0.15f, 1);
                    objectAnimator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            ((NewsReviewsActivity)getActivity()).getSwipeBackLayout().setIgnoreTouchView(mInputMaskView);
                            mInputMaskView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {

                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                    objectAnimator.start();
                }
            } else {
                // Closing the bar always returns it to top-level comment mode with the default
                // hint.
                if (mCommentInputBar != null) {
                    mCommentInputBar.resetInputEditText();
                    mCommentInputBar.setInputEditTextHint("添加评论");
                    mCommentInputBar.setCommentInputBarListener(new CustomCommentInputBarChangeListener());
                }
                if (mInputMaskView != null) {
                    // The mask fades out and is hidden, and the swipe-back ignore view is cleared,
                    // only when the animation ends.
                    ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mInputMaskView, "alpha", 1, 0);
                    objectAnimator.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            ((NewsReviewsActivity)getActivity()).getSwipeBackLayout().setIgnoreTouchView(null);
                            mInputMaskView.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                    objectAnimator.start();
                }
            }
            // Swipe back is disabled for as long as the input bar is shown.
            Activity activity = getActivity();
            if (activity != null) {
                NewsReviewsActivity newsReviewsActivity = (NewsReviewsActivity) activity;
                newsReviewsActivity.getSwipeBackLayout().setEnabled(!isShow);
            }
        }

        @Override
        public void onInputMessage(final CharSequence msg) {
            // Blank input is dropped; the length limit counts the untrimmed text, so 501
            // characters including spaces are rejected with a toast.
            if (TextUtils.isEmpty(msg.toString().trim())) {
                return;
            }
            if (msg.length() > 500) {
                ToastUtils.show(getContext(), "输入文字过长");
                return;
            }

            // A new post cancels any post still pending.
            if (mLastReviewController != null) {
                mLastReviewController.cancelController();
                mLastReviewController = null;
            }

            // For a top-level comment both mReviewId and mAtUserId are 0; a reply sends the
            // replied review and its author.
            mLastReviewController = NewsController.getInstance().reviewNews(getLoginAccount(), mNewsId, mReviewId, mReviewType, mAtUserId, msg.toString(), new Listener<ReviewNewsBean>() {

                @Override
                public void onNext(Controller controller, ReviewNewsBean result, Object... otherResults) {
                    super.onNext(controller, result, otherResults);
                    // If the activity is gone the response is dropped.
                    if (getActivity() == null) {
                        return;
                    }

                    // A local review is built from the response and the logged-in account so it
                    // can be shown without reloading; the replied user is set only in reply mode.
                    NewsReviewBean bean = new NewsReviewBean();
                    bean.reviewId = result.reviewId;
                    bean.toReviewId = result.toReviewId;
                    bean.user = getLoginAccount().makeUserBean();
                    if (mNewsReviewBean != null) {
                        bean.atUser = mNewsReviewBean.user;
                    }
                    bean.content = msg.toString();
                    bean.reviewTime = System.currentTimeMillis();
                    bean.floor = result.floor;
                    // When the host's current item is 0 it switches to item 1 and passes the
                    // review through jumpToNewFragmentAddBean; when it is already 1 this fragment
                    // adds it with addBean.
                    int currentIntem = ((NewsReviewsActivity)getActivity()).getCurrentItem();
                    if (currentIntem == 0) {
                        ((NewsReviewsActivity)getActivity()).setCurrentItem(1);
                        ((NewsReviewsActivity)getActivity()).jumpToNewFragmentAddBean(bean);
                    } else if (currentIntem == 1) {
                        addBean(bean);
                    }
                }

                @Override
                public void onError(Controller controller, callara.client.android.utils.ClientException error) {
                    super.onError(controller, error);
                    ToastUtils.show(getActivity(), error.getDetail());
                }
            });

            // The bar is reset right after sending, before any response, so the next input starts
            // as a top-level comment.
            if (mCommentInputBar != null) {
                mCommentInputBar.resetInputEditText();
                mCommentInputBar.setInputEditTextHint("添加评论");
                mCommentInputBar.setCommentInputBarListener(new CustomCommentInputBarChangeListener());
            }
        }
    }

}

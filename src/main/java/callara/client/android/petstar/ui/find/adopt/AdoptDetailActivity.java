/*
 * Shows one adoption post as a single RecyclerView: an image pager row, a pet and publisher card,
 * a review count row, then the reviews. From it the viewer can comment, reply, collect, share or
 * report, and the publisher can edit the post, change its status or delete it. Loading starts in
 * onCheckData: initData fetches the detail through AdoptMateController, and its callbacks start
 * getAdoptReviewList, which pages reviews into mAdoptReviewList using a cursor the server returns.
 * The adapter reads mGetAdoptDetailBean, mAdoptReviewList and mReviewNum straight from the
 * activity, so each change to them is followed by a notify call on fixed row positions. Event-bus
 * handlers registered in onPostCreate patch the shown data when reviews, status or user names
 * change elsewhere.
 */
package callara.client.android.petstar.ui.find.adopt;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.iwgang.simplifyspan.SimplifySpanBuild;
import cn.iwgang.simplifyspan.other.OnClickableSpanListener;
import cn.iwgang.simplifyspan.unit.SpecialClickableUnit;
import cn.iwgang.simplifyspan.unit.SpecialTextUnit;

import com.afollestad.materialdialogs.MaterialDialog;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.WebUrlConfig;
import callara.client.android.library.bean.AdoptDetailBean;
import callara.client.android.library.bean.AdoptMateReviewBean;
import callara.client.android.library.bean.UserBean;
import callara.client.android.library.controller.AdoptMateController;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.AdoptDetailUpdateEvent;
import callara.client.android.library.events.AdoptUpdateStatusEvent;
import callara.client.android.library.events.AttentionEvent;
import callara.client.android.library.events.DeleteAdoptReviewEvent;
import callara.client.android.library.events.UnAttentionEvent;
import callara.client.android.library.events.person.UserNoteEvent;
import callara.client.android.library.exception.HttpException;
import callara.client.android.library.http.bean.AdoptMateReviewListBean;
import callara.client.android.library.http.bean.AdoptMateReviewResultBean;
import callara.client.android.library.http.bean.GetAdoptDetailBean;
import callara.client.android.library.statistics.ServicesStatistics;
import callara.client.android.petstar.InterceptUtils;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.module.ThirdShareModule;
import callara.client.android.petstar.ui.input.CommentInputBar;
import callara.client.android.petstar.ui.message.UserMessageActivity;
import callara.client.android.petstar.ui.person.UserSpaceActivity;
import callara.client.android.petstar.ui.pet.PetSpaceActivity;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.publicview.ScrollImageView;
import callara.client.android.petstar.ui.publicview.UserAvatarView;
import callara.client.android.sharelib.ActionShareView;
import callara.client.android.sharelib.ShareUtils;
import callara.client.android.uilibrary.actionsheet.ActionSheet;
import callara.client.android.uilibrary.headerrecyclerview.HeaderRecyclerViewAdapter;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.uilibrary.mugen.Mugen;
import callara.client.android.uilibrary.mugen.MugenCallbacks;
import callara.client.android.uilibrary.mugen.RecyclerViewAttacher;
import callara.client.android.uilibrary.pulltorefresh.PullToRefreshView;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ScrollerUtils;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.widget.LoadMoreView;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.Helper;
import callara.client.android.utils.NetworkUtils;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.TimeUtils;
import callara.client.android.utils.UriUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import yourpet.client.android.corelibrary.EventBusUtil;
import yourpet.client.android.corelibrary.ImageDisplayer;

public class AdoptDetailActivity extends PetstarActivity {
    /**
     * Intent extra key for the post id. Both launch helpers write it and onCreate reads it; a
     * missing or non-positive id closes the screen at once.
     */
    private static final String ADAOT_ID = "adopt_id";
    private TitleBar                mTitleBar;
    private long                    mAdoptId;
    private LoadingView             mLoadingView;
    private PullToRefreshView       mPullToRefreshView;
    private RecyclerView            mRecyclerView;
    /**
     * Null until the first detail result arrives, from cache or network. Click handlers that need
     * the post check it first and then show a wait toast or do nothing.
     */
    private GetAdoptDetailBean      mGetAdoptDetailBean;
    private TextView                mBottomLayout;
    /**
     * Assigned by PetImgViewHolder when the image row is created, not in onCreate. That is why
     * onResume and onPause check it for null before starting or stopping the pager's scrolling.
     */
    private ScrollImageView         mScrollImageView;
    // 评论input
    private CommentInputBar         mCommentInputBar;
    /**
     * Full-screen overlay shown behind the comment bar while it is open. Touching it closes the
     * input, and it is faded in and out by the input bar listener.
     */
    private View                    mInputMaskView;
    /**
     * 48dp in pixels. It is used as the list's bottom padding while the bottom button is visible,
     * so the last review is not hidden behind the button.
     */
    private int                     mDp_48;
    private LoadMoreView            mLoadMoreView;
    /**
     * Read by the Mugen callback so another page is not requested while one is in flight. It is
     * set in the review request's onStart and cleared in both onNext and onError.
     */
    private boolean                 isLoading;
    private RecyclerViewAttacher    mLoadMoreAttacher;
    /**
     * Total review count from the server, shown by the count row. It is raised by one when a local
     * comment is posted and lowered by one when a DeleteAdoptReviewEvent removes a row.
     */
    private int                     mReviewNum;
    /**
     * Paging cursor for the review list. It is 0 before the first page and after a
     * pull-to-refresh, and is replaced by result.time after each successful page. Any value of 1
     * or less is treated as the first page.
     */
    private long                    mPageNextNo;
    private int                     mPageSize         = 20;
    /**
     * Author of the review to reply to, passed in by launchToCommentUser. It is set to null once
     * the reply bar has been opened, so later first-page reloads do not open it again.
     */
    private UserBean                mCommentUserBean;
    /**
     * Set the first time a cached detail result starts the review request. From then on, cached
     * results no longer start it again.
     */
    private boolean                 mIsGetAdoptReviewList;
    /**
     * Review to jump to and reply to; it is -1 when the screen was opened without one.
     */
    private long                    mJumpReviewId;

    private final AdoptDetailAdapter mRecyclerAdapter = new AdoptDetailAdapter();
    /**
     * Reviews in display order. List index i is adapter row i + 3. Rows posted from this screen
     * are appended at the end with isLocal set until the next page load removes them.
     */
    public final List<AdoptMateReviewBean> mAdoptReviewList  = new ArrayList<AdoptMateReviewBean>();

    /**
     * Each of these seven fields keeps the last request of one kind. A new request of that kind
     * cancels the previous one first, and onRelease cancels all of them.
     */
    private Controller mLastAdoptDetailController;
    private Controller mLastReviewListController;
    private Controller mLastCollectContreller;
    private Controller mLastDeleteController;
    private Controller mLastRepotrController;
    private Controller mLastUpdateStatusController;
    private Controller            mLastReviewController;

    /**
     * Opens the detail screen for a post id. It does nothing when activity is null.
     */
    public static void launch(Activity activity, long adoptId) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, AdoptDetailActivity.class).putExtra(ADAOT_ID, adoptId));
        }
    }

    /**
     * Opens the detail screen and asks it to open a reply to reviewId, addressed to commentUser,
     * once the first review page containing that review has loaded.
     */
    public static void launchToCommentUser(Activity activity, long mateId, UserBean commentUser, long reviewId) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, AdoptDetailActivity.class)
                    .putExtra(ADAOT_ID, mateId)
                    .putExtra("commentUser", commentUser)
                    .putExtra("reviewId", reviewId));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra yields 0, which fails the positive check and finishes the activity
        // without building any views.
        mAdoptId = getIntent().getLongExtra(ADAOT_ID, 0);
        if (mAdoptId <= 0) {
            finish();
        } else {
            mJumpReviewId = getIntent().getLongExtra("reviewId" , -1);
            mCommentUserBean = (UserBean) getIntent().getSerializableExtra("commentUser");
            // Registers ThirdShareModule; share() calls getThirdShareModule for every platform.
            registerModule(ThirdShareModule.class);
            setContentView(R.layout.activity_adopt_detail);
            initTitleBar();
            mRecyclerView =  (RecyclerView) findViewById(R.id.list_view);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            // With no item animator, the frequent notifyItemChanged calls redraw rows in place
            // instead of cross-fading them.
            mRecyclerView.setItemAnimator(null);
            mRecyclerView.setAdapter(mRecyclerAdapter);
            mLoadingView =  (LoadingView) findViewById(R.id.loadingView);
            mBottomLayout = (TextView) findViewById(R.id.bottom_layout);
            mBottomLayout.setText("我要领养");
            mCommentInputBar = (CommentInputBar) findViewById(R.id.input_bar);
            // The comment bar stays hidden until a comment or reply is started. The listener set
            // here posts top-level comments (type 1) until a review row swaps in a reply listener.
            mCommentInputBar.setVisibility(View.GONE);
            mCommentInputBar.listenKeyBoard();
            mCommentInputBar.setMaxLength(200);
            mCommentInputBar.requestInputFocus();
            mCommentInputBar.setCommentInputBarListener(new CustomCommentInputBarChangeListener());
            mCommentInputBar.setInputEditTextHint("添加评论");
            // Asks the bar's parent and its ancestors not to intercept touch events, so gestures
            // inside the bar are not taken by the parent.
            mCommentInputBar.getParent().requestDisallowInterceptTouchEvent(true);
            mDp_48 = ScreenUtils.dp2px(getActivity(), 48.0f);

            mInputMaskView = findViewById(R.id.input_mask);
            // Any touch on the mask closes the keyboard and panels and returns true, so the touch
            // does not reach the list underneath.
            mInputMaskView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    mCommentInputBar.hideAll();
                    return true;
                }
            });
            // The bottom button opens a message screen with the post's publisher. Before the
            // detail has loaded it only shows a wait toast. The statistic event is recorded before
            // the check, so every tap is counted.
            mBottomLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    ServicesStatistics.addStatisticEvent(14028);
                    if(mGetAdoptDetailBean != null && mGetAdoptDetailBean.adoptInfo != null){
                        UserMessageActivity.launch(getActivity(), mGetAdoptDetailBean.adoptInfo.user);
                    }else{
                        ToastUtils.show(getContext(), "正在获取数据,请稍候");
                    }
                }
            });
            // This footer view is reused by the adapter's footer holder. It starts hidden and is
            // shown with loading text only while a second or later page is loading.
            mLoadMoreView = new LoadMoreView(getContext());
            mLoadMoreView.noMoreText();
            mLoadMoreView.setVisibility(View.GONE);
            mPullToRefreshView = (PullToRefreshView) findViewById(R.id.pull_to_refresh);
            // Pull-to-refresh resets the cursor to 0 and reloads the detail with needCecle false.
            // The detail's onNext then always refetches the reviews, and that first page clears
            // the list.
            mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    mPageNextNo = 0;
                    initData(false);
                }
            });
            // Mugen calls onLoadMore when the list scrolls near its end and asks isLoading first,
            // so a page that is still loading blocks another request.
            mLoadMoreAttacher =
                Mugen.with(mRecyclerView, new MugenCallbacks() {
                    @Override
                    public void onLoadMore() {
                        loadMoreReviewData();
                    }

                    @Override
                    public boolean isLoading() {
                        return isLoading;
                    }
                    });
            // The load-more trigger offset is 5 on Wi-Fi and 2 otherwise, so on Wi-Fi the next
            // page is requested earlier.
            mLoadMoreAttacher.setLoadMoreOffset(NetworkUtils.isWifiConnected(getContext()) ? 5 : 2);
            mLoadMoreAttacher.start();

            // While the list scrolls, the bottom button slides 300 pixels down out of the way;
            // when scrolling ends it slides back to 0.
            mLoadMoreAttacher.setOnScrollListener(
                ScrollerUtils.getOnScrollListener(new ScrollerUtils.ScrollListener() {
                    @Override
                    public void onScrolling() {
                        ObjectAnimator.ofFloat(mBottomLayout, "translationY", 0, 300).start();
                    }

                    @Override
                    public void onScrollEnd() {
                        ObjectAnimator.ofFloat(mBottomLayout, "translationY", 300, 0).start();
                    }
                   }, null));
            // When the screen was opened to reply to a review, the comment bar is opened through
            // the runOnUiThread overload that takes 300. This happens only when interceptAvatar
            // returns false, and the bottom button is swapped for the bar.
            if (mCommentUserBean != null && mJumpReviewId > 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!InterceptUtils.interceptAvatar()) {
                            if (mCommentInputBar != null) {
                                mCommentInputBar.showInputKeyBoard();
                                hideBottonLayout();
                            }
                        }
                    }
                }, 300);
            }
        }
    }

    /**
     * Requests the next review page at the current cursor without cache, because needCache is
     * false.
     */
    private void loadMoreReviewData() {
        getAdoptReviewList(false);
    }

    /**
     * Shows the bottom button only when the viewer is not the publisher and the comment bar is
     * hidden, and adds mDp_48 padding to match. In every other case it hides the button and clears
     * the padding. It does nothing before the detail has loaded.
     */
    private void setButtonLayoutVisible(){
        if(mGetAdoptDetailBean != null && mGetAdoptDetailBean.adoptInfo != null) {
            if(mGetAdoptDetailBean.adoptInfo.user.uid != getLoginAccount().getUid() && mCommentInputBar.getVisibility() == View.GONE){
                mBottomLayout.setVisibility(View.VISIBLE);
                mRecyclerView.setPadding(0, 0, 0, mDp_48);
            }else{
                mBottomLayout.setVisibility(View.GONE);
                mRecyclerView.setPadding(0, 0, 0, 0);
            }
        }
    }

    /**
     * Swaps the bottom button for the comment bar and removes the list padding the button needed.
     */
    private void hideBottonLayout() {
        mBottomLayout.setVisibility(View.GONE);
        mCommentInputBar.setVisibility(View.VISIBLE);
        mRecyclerView.setPadding(0, 0, 0, 0);
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        EventBusUtil.getInstance().getCommonEventBus().register(this);
    }

    /**
     * Loads the post detail. needCecle is true only for the first load from onCheckData and false
     * for pull-to-refresh and AdoptDetailUpdateEvent. It is passed on as needCache for the review
     * request, and when false it makes onNext refetch the reviews.
     */
    private void initData(final boolean needCecle) {
        cancleController(mLastAdoptDetailController);
        mLastAdoptDetailController = AdoptMateController.getInstance().getAdoptDetail(getLoginAccount(), mAdoptId, new Listener<GetAdoptDetailBean>() {
            @Override
            public void onStart(Controller controller) {
                super.onStart(controller);
            }

            @Override
            public void onCacheComplete(Controller controller, GetAdoptDetailBean result, Object... otherResults) {
                super.onCacheComplete(controller, result, otherResults);
                mGetAdoptDetailBean = result;
                // Rows 0 and 1 (images and pet card) are the only rows built from the detail bean.
                mRecyclerAdapter.notifyItemRangeChanged(0 , 2);
                setButtonLayoutVisible();
                // Only the first cached detail result starts the review request. Later cached
                // results update the detail rows only.
                if(!mIsGetAdoptReviewList){
                    getAdoptReviewList(needCecle);
                    mIsGetAdoptReviewList = true;
                }
            }

            @Override
            public void onCacheFail(Controller controller) {
                super.onCacheFail(controller);
                // With no cached detail there is nothing to show, so the loading view stays up
                // until onNext hides it or onError replaces it.
                mLoadingView.setLoading("加载中，请稍候...");
            }

            @Override
            public void onNext(Controller controller, GetAdoptDetailBean result, Object... otherResults) {
                super.onNext(controller, result, otherResults);
                mLoadingView.setLoading(false);
                mGetAdoptDetailBean = result;
                mRecyclerAdapter.notifyItemRangeChanged(0, 2);
                // A fresh result refetches reviews unless a cached result already did so during a
                // first load. Example: first load with a cache hit has flag true and needCecle
                // true, so no second request; a refresh has needCecle false, so the request is
                // always made.
                if(!mIsGetAdoptReviewList || !needCecle){
                    getAdoptReviewList(needCecle);
                }
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                super.onError(controller, error);
                // Error code 6431 shows the server's message and closes the screen. Any other
                // error ends the refresh indicator.
                if(error.getCode() == 6431){
                    ToastUtils.show(getActivity(), error.getDetail());
                    finish();
                }else{
                    mPullToRefreshView.setRefreshFail();
                    // Without any loaded detail the screen shows a fail view whose click retries
                    // with the same needCecle. When a detail is already shown, only a toast
                    // appears.
                    if (mGetAdoptDetailBean == null) {
                        mLoadingView.setLoadFailVisible("数据加载失败");
                        mLoadingView
                                .setOnLoadingViewListener(new LoadingView.OnLoadingViewClickFailListener() {
                                    @Override
                                    public void onClickFailView() {
                                        initData(needCecle);
                                    }
                                });
                    } else {
                        ToastUtils.show(getActivity(), error.getDetail());
                    }
                }
            }
        });
    }

    /**
     * Requests one page of reviews starting at mPageNextNo, with mPageSize rows. Cached results
     * replace the whole list. Fresh results replace the list on the first page or append to it
     * otherwise, then update the cursor, load-more state and pending reply.
     */
    private void getAdoptReviewList(final boolean needCache) {
        cancleController(mLastReviewListController);
        mLastReviewListController = AdoptMateController.getInstance().getAdoptReviewList(getLoginAccount(), needCache, mAdoptId, mPageNextNo, mPageSize, new Listener<AdoptMateReviewListBean>() {
            @Override
            public void onStart(Controller controller) {
                super.onStart(controller);
                // The UI is touched only while a context exists. The footer shows loading text
                // only for pages after the first, because the first page has nothing above it to
                // load more of.
                if(getContext() != null){
                    isLoading = true;
                    if(mPageNextNo <= 1){
                        mLoadMoreView.setVisibility(View.GONE);
                    }else{
                        mLoadMoreView.setVisibility(View.VISIBLE);
                        mLoadMoreView.loadMoreText();
                    }
                }
            }

            @Override
            public void onCacheComplete(Controller controller, AdoptMateReviewListBean result, Object... otherResults) {
                super.onCacheComplete(controller, result, otherResults);
                // A cached result replaces the whole list and the count.
                mAdoptReviewList.clear();
                if (result.reviews != null) {
                    mAdoptReviewList.addAll(result.reviews);
                }
                mReviewNum = result.count;
                // Redraws from row 2 to the end. Example: 5 reviews give getItemCount 8, so rows 2
                // to 7 (6 rows) are redrawn; with no reviews the count is 2 and the range is
                // empty.
                mRecyclerAdapter.notifyItemRangeChanged(2, mRecyclerAdapter.getItemCount() - 2);
            }

            @Override
            public void onNext(Controller controller, AdoptMateReviewListBean result, Object... otherResults) {
                super.onNext(controller, result, otherResults);
                // The first page replaces the list. Later pages first drop the rows posted from
                // this screen, so only rows the server returned remain before the new page is
                // appended.
                if(mPageNextNo <= 1){
                    mAdoptReviewList.clear();
                }else{
                    Iterator<AdoptMateReviewBean> adoptReviewBeanIterator = mAdoptReviewList.iterator();
                    while(adoptReviewBeanIterator.hasNext()){
                        if(adoptReviewBeanIterator.next().isLocal){
                            adoptReviewBeanIterator.remove();
                        }
                    }
                }
                if (result.reviews != null) {
                    mAdoptReviewList.addAll(result.reviews);
                }
                mReviewNum = result.count;
                mRecyclerAdapter.notifyItemRangeChanged(2, mRecyclerAdapter.getItemCount() - 2);
                setButtonLayoutVisible();

                AdoptMateReviewBean commentReviewBean = null;
                // Load more is turned off when the page came back empty or the list already holds
                // result.count rows. Example: count 45 with 20 per page stays enabled after 20 and
                // 40 rows and turns off at 45.
                if(result.reviews == null || result.reviews.isEmpty()){
                    mLoadMoreAttacher.setLoadMoreEnabled(false);
                }else{
                    if(mAdoptReviewList.size() >= result.count){
                        mLoadMoreAttacher.setLoadMoreEnabled(false);
                    }else{
                        mLoadMoreAttacher.setLoadMoreEnabled(true);
                        mLoadMoreAttacher.start();
                    }
                }


                // On the first page, when a reply target was passed in and it is not the viewer,
                // the review with mJumpReviewId is searched for. If found, a reply listener for
                // that review and its list index is installed, the reply hint is set and the
                // keyboard is opened.
                if (mPageNextNo <= 1 && mCommentUserBean != null && mCommentUserBean.uid != getLoginAccount().getUid()) {
                    int position = -1;
                    for (int i = 0; i < mAdoptReviewList.size(); i++) {
                        AdoptMateReviewBean detailBean = mAdoptReviewList.get(i);
                        if (detailBean.reviewId == mJumpReviewId) {
                            commentReviewBean = detailBean;
                            position = i;
                            break;
                        }
                    }
                    if (commentReviewBean != null) {
                        mCommentInputBar.setCommentInputBarListener(new CustomCommentInputBarChangeListener(commentReviewBean, position));
                        mCommentInputBar.setInputEditTextHint("回复 " + mCommentUserBean.nickName + ":");
                        mCommentInputBar.showInputKeyBoard();
                        mCommentUserBean = null;
                        hideBottonLayout();
                    }
                }
                // The cursor is stored only here, after the first-page checks above have used the
                // old value. isLoading is cleared last, which lets Mugen request the next page.
                mPullToRefreshView.setRefreshComplete();
                mLoadMoreView.noMoreText();
                mPageNextNo = result.time;
                isLoading = false;
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                super.onError(controller, error);
                mPullToRefreshView.setRefreshFail();
                ToastUtils.show(getContext(), error.getDetail());
                mLoadMoreView.noMoreText();
                isLoading = false;
                mLoadMoreAttacher.setLoadMoreEnabled(true);
            }
        });
    }

    /**
     * Decides what a sent message is. The no-argument form posts a top-level comment (type 1). The
     * other form posts a reply (type 2) to a given review and remembers that review's list index
     * so the list can scroll to it.
     */
    private class CustomCommentInputBarChangeListener implements CommentInputBar.CommentInputBarChangeListener {
        private int mReviewType;
        private int mSelectPosition;
        private AdoptMateReviewBean mAdoptMateReviewBean;
        /**
         * Both stay 0 for a top-level comment. A reply sets them to the replied review's author id
         * and review id, and both are sent with the request.
         */
        long mAtUserId = 0L;
        long mToReviewId = 0L;

        public CustomCommentInputBarChangeListener() {
            mReviewType = 1;
        }

        /**
         * position is the review's index in mAdoptReviewList, not its adapter row;
         * onInputShowStatusChange adds 3 before scrolling.
         */
        public CustomCommentInputBarChangeListener(AdoptMateReviewBean adoptMateReviewBean, int position) {
            mSelectPosition = position;
            mReviewType = 2;
            mAtUserId = adoptMateReviewBean.user.uid;
            mToReviewId = adoptMateReviewBean.reviewId;
            mAdoptMateReviewBean = adoptMateReviewBean;
        }

        @Override
        public void onInputShowStatusChange(boolean isShow) {
            if (isShow) {
                if (mSelectPosition >= 0 && mReviewType == 2) {
                    // Example: a reply to list index 0 scrolls to adapter row 3.
                    mRecyclerView.scrollToPosition(mSelectPosition + 3); // 前三项为图片、宠物信息和评论数
                }
                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mInputMaskView, "alpha", 0.15f, 1f);
                objectAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // The mask is made visible as the fade starts, so it is already drawn at
                        // 0.15 alpha instead of popping in at full strength.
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
            } else {
                // Closing the bar discards the typed text and any reply target. The next time it
                // opens, a top-level comment is composed unless a review click sets a reply
                // listener again.
                mCommentInputBar.resetInputEditText();
                mCommentInputBar.setInputEditTextHint("添加评论");
                mCommentInputBar.setCommentInputBarListener(new CustomCommentInputBarChangeListener());
                mCommentInputBar.setVisibility(View.GONE);
                setButtonLayoutVisible();

                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mInputMaskView, "alpha", 1, 0);
                objectAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The mask is hidden only after the fade-out ends, so it does not vanish
                        // before the animation runs.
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

        @Override
        public void onInputMessage(final CharSequence msg) {
                if (!TextUtils.isEmpty(msg.toString().trim())) {
                    if (msg.length() > 500) {
                        ToastUtils.show(getContext(), "输入文字过长");
                    } else {
                        // The bar is reset to top-level comment mode before the request is made.
                        // This instance still holds the reply type and ids, so the request below
                        // uses them even though the bar now has a new listener.
                        mCommentInputBar.resetInputEditText();
                        mCommentInputBar.setInputEditTextHint("添加评论");
                        mCommentInputBar.setCommentInputBarListener(new CustomCommentInputBarChangeListener());
                        cancleController(mLastReviewController);
                        mLastReviewController = AdoptMateController.getInstance().adoptReview(getLoginAccount(), mReviewType, mAdoptId, msg.toString(), mAtUserId, mToReviewId, new Listener<AdoptMateReviewResultBean>() {
                            @Override
                            public void onNext(Controller controller, AdoptMateReviewResultBean result, Object... otherResults) {
                                super.onNext(controller, result, otherResults);
                                // On success the new review is built locally from the returned
                                // ids, the viewer's user data, the sent text and the current time,
                                // then appended at the end of the list.
                                AdoptMateReviewBean bean = new AdoptMateReviewBean();
                                bean.reviewId = result.reviewId;
                                bean.toReviewId = result.toReviewId;
                                bean.user = getLoginAccount().makeUserBean();
                                if (mAdoptMateReviewBean != null) {
                                    bean.atUser = mAdoptMateReviewBean.user;
                                }
                                bean.content = msg.toString();
                                bean.reviewTime = System.currentTimeMillis();
                                // Marks the row as local so the next page load removes it rather
                                // than keeping it in the middle of server rows.
                                bean.isLocal = true;
                                mAdoptReviewList.add(bean);
                                mReviewNum ++;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Two rows are redrawn: the new last row and the one
                                        // before it, whose divider had been hidden while it was
                                        // last. Example: the first review ever makes getItemCount
                                        // jump from 2 to 4, so rows 3 and 2 are redrawn, which
                                        // covers both the new review and the count row.
                                        mRecyclerAdapter.notifyItemChanged(mRecyclerAdapter.getItemCount() - 1);
                                        mRecyclerAdapter.notifyItemChanged(mRecyclerAdapter.getItemCount() - 2);
                                        if (mAdoptReviewList.size() > 1) {
                                            // With more than one review, the count row is not
                                            // among the last two rows, so it is redrawn on its own
                                            // to show the raised mReviewNum.
                                            mRecyclerAdapter.notifyItemChanged(2);//评论数
                                        }
                                    }
                                }, 300);
                            }

                            @Override
                            public void onError(Controller controller, ClientException error) {
                                super.onError(controller, error);
                                // The typed text was already cleared before the request, so a
                                // failed send loses it; only the error message is shown.
                                ToastUtils.show(getContext(), error.getDetail());
                            }
                        });
                    }
                }
            }
    }

    /**
     * Toggles collection optimistically: the flag flips and the pet card (row 1) redraws at once,
     * and an error flips it back and redraws again. It needs a loaded detail, and it is reached
     * only from the pet card, which binds listeners only when mGetAdoptDetailBean is set.
     */
    private void setCollected() {
        cancleController(mLastCollectContreller);
        if(mGetAdoptDetailBean.isCollect()) {
            mGetAdoptDetailBean.setCollect(false);
            mRecyclerAdapter.notifyItemChanged(1);
            // Both calls pass 2 together with the post id as the collected item.
            mLastCollectContreller = UserController.getInstance().cancelCollect(getLoginAccount(), 2, mAdoptId, new Listener<Boolean>() {
                @Override
                public void onNext(Controller controller, Boolean result, Object... otherResults) {
                    ToastUtils.show(BaseApplication.app, "取消收藏");
                }

                @Override
                public void onError(Controller controller, ClientException error) {
                    ToastUtils.show(BaseApplication.app, "取消收藏失败");
                    mGetAdoptDetailBean.setCollect(true);
                    mRecyclerAdapter.notifyItemChanged(1);
                }
            });
        } else {
            mGetAdoptDetailBean.setCollect(true);
            mRecyclerAdapter.notifyItemChanged(1);
            mLastCollectContreller = UserController.getInstance().collect(getLoginAccount(), 2, mAdoptId, new Listener<Boolean>() {

                @Override
                public void onNext(Controller controller, Boolean result, Object... otherResults) {
                    super.onNext(controller, result, otherResults);
                    ToastUtils.show(BaseApplication.app, "收藏成功");
                }

                @Override
                public void onError(Controller controller, ClientException error) {
                    super.onError(controller, error);
                    ToastUtils.show(BaseApplication.app, "收藏失败");
                    mGetAdoptDetailBean.setCollect(false);
                    mRecyclerAdapter.notifyItemChanged(1);
                }
            });
        }
    }

    /**
     * Sets up the title bar: the left view closes the screen and the right view opens the action
     * menu for the post.
     */
    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("详情");
        mTitleBar.setRightView(R.drawable.selector_ic_more);
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
        mTitleBar.setRightViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                showActionMenu();
            }
        });
    }

    /**
     * Builds the action menu only once the detail has loaded. The publisher gets edit, delete and
     * status actions; anyone else gets only report.
     */
    private void showActionMenu(){
       if(mGetAdoptDetailBean != null && mGetAdoptDetailBean.adoptInfo != null){
           final AdoptDetailBean adoptDetailBean = mGetAdoptDetailBean.adoptInfo;
           if(getLoginAccount().getUid() == mGetAdoptDetailBean.adoptInfo.user.uid){
               ActionSheet.Builder actionSheet = ActionSheet.createBuilder(this, getSupportFragmentManager());
               // The buttons depend on the post status. Status 1 or 3 has two buttons. Status 2
               // and 4 add a first button that changes status. Any other status gets no extra
               // buttons, only cancel.
               if(adoptDetailBean.status == 1 || adoptDetailBean.status == 3){
                   actionSheet.setOtherButtonTitles("修改","删除");
               }else if(adoptDetailBean.status == 2){
                   actionSheet.setOtherButtonTitles("设为\"已领养\"", "修改", "删除");
               }else if(adoptDetailBean.status == 4){
                   actionSheet.setOtherButtonTitles("设为\"待领养\"", "修改", "删除");
               }

               actionSheet.setCancelButtonTitle("取消")
                       .setCancelableOnTouchOutside(true)
                       .setListener(new ActionSheet.ActionSheetListener() {
                           @Override
                           public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
                           }

                           @Override
                           public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                               // Button indexes are mapped using the status captured when the menu
                               // was built. With two buttons, index 0 edits and 1 deletes. With
                               // three, index 0 changes status, 1 edits and 2 deletes.
                               if(adoptDetailBean.status == 1 || adoptDetailBean.status == 3){
                                   if (index == 0) {
                                       AdoptPetPerfectInfoActivity.launchToUpdate(getActivity(), adoptDetailBean);
                                   } else if (index == 1) {
                                       deleteAdopt(adoptDetailBean);
                                   }
                               }else{
                                    if (index == 0) {
                                        // Status 2 sends type 2 and status 4 sends type 1.
                                        // AdoptUpdateStatusEvent maps these back: type 2 sets
                                        // status 4 and type 1 sets status 2.
                                        if(adoptDetailBean.status == 2){
                                            adoptUpdateStatus(adoptDetailBean, 2);
                                        }else if(adoptDetailBean.status == 4){
                                            adoptUpdateStatus(adoptDetailBean, 1);
                                        }
                                   }else if(index == 1){
                                       AdoptPetPerfectInfoActivity.launchToUpdate(getActivity(), adoptDetailBean);
                                   } else if (index == 2) {
                                       deleteAdopt(adoptDetailBean);
                                   }
                               }
                           }
                       }).show();
           }else{
              // Viewers who are not the publisher get a single report button at index 0.
              ActionSheet.createBuilder(this, getSupportFragmentManager())
                    .setCancelButtonTitle("取消")
                    .setOtherButtonTitles("举报")
                    .setCancelableOnTouchOutside(true)
                    .setListener(new ActionSheet.ActionSheetListener() {
                        @Override
                        public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
                        }

                        @Override
                        public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                            if(index == 0){
                                reportAdopt(adoptDetailBean);
                            }
                        }
                    }).show();
           }
       }
    }

    /**
     * Only shows a toast on success. The shown status changes only when an AdoptUpdateStatusEvent
     * for this post arrives.
     */
    private void adoptUpdateStatus(AdoptDetailBean adoptDetailBean, int type){
        cancleController(mLastUpdateStatusController);
        mLastUpdateStatusController = AdoptMateController.getInstance().adoptUpdateStatus(getLoginAccount(), adoptDetailBean.id, type, new Listener<Boolean>() {
            @Override
            public void onNext(Controller controller, Boolean result, Object... otherResults) {
                super.onNext(controller, result, otherResults);
                ToastUtils.show(getContext(), "设置成功");
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                super.onError(controller, error);
                ToastUtils.show(getContext(), error.getDetail());
            }
        });
    }

    /**
     * 删除
     */
    private void deleteAdopt(AdoptDetailBean adoptDetailBean) {
        // Deletion is sent as status update type 3. On success the screen closes; on failure it
        // stays open with the server's message.
        cancleController(mLastDeleteController);
        mLastDeleteController = AdoptMateController.getInstance().adoptUpdateStatus(getLoginAccount(), adoptDetailBean.id, 3, new Listener<Boolean>() {
            @Override
            public void onNext(Controller controller, Boolean result, Object... otherResults) {
                super.onNext(controller, result, otherResults);
                ToastUtils.show(getContext(), "删除成功");
                finish();
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                super.onError(controller, error);
                ToastUtils.show(getContext(), error.getDetail());
            }
        });
    }

    /**
     * Reports the post with an empty reason. HTTP errors show the server's message; other errors,
     * and a false result, show a generic failure toast.
     */
    private void reportAdopt(AdoptDetailBean adoptDetailBean) {
        cancleController(mLastRepotrController);
        mLastRepotrController = AdoptMateController.getInstance().reportAdopt(getLoginAccount(), adoptDetailBean.id, "", new Listener<Boolean>() {
            @Override
            public void onError(Controller controller, ClientException error) {
                if (error instanceof HttpException) {
                    ToastUtils.show(getContext(), error.getDetail());
                } else {
                    ToastUtils.show(getContext(), "举报失败");
                }
            }

            @Override
            public void onNext(Controller controller, Boolean result, Object... otherResults) {
                if (result) {
                    ToastUtils.show(getContext(), "举报成功");
                } else {
                    ToastUtils.show(getContext(), "举报失败");
                }
            }
        });
    }

    /**
     * Opens the share sheet only after the detail has loaded. The tapped position selects the
     * platform handled in downloadPicAndShare.
     */
    private void showShareView(){
        if(mGetAdoptDetailBean != null){
            ActionShareView shareView = ActionShareView.createBuilder(getActivity(), getSupportFragmentManager())
                    .setCancelableOnTouchOutside(true)
                    .show();
            shareView.setActionShareListener(new ActionShareView.ActionShareListener() {
                @Override
                public void onItemClick(int position) {
                        downloadPicAndShare(mGetAdoptDetailBean, position);
                }
            });
        }
    }

    /**
     * The parameter shadows the field of the same name, so the download callbacks share the bean
     * captured when the tap happened, even if the field is replaced meanwhile.
     */
    private void downloadPicAndShare(final GetAdoptDetailBean mGetAdoptDetailBean, final int position){
        if (mGetAdoptDetailBean != null) {
            // Weibo (0), QQ (1), WeChat (3) and Moments (4) get a picture path: the first image is
            // downloaded as a WebP 160 copy, or the logo is used when there is no image or its
            // download fails. QZone (2) is given no path.
            if (position == 0 || position == 1 ||
                    position == 3 || position == 4) {
                String url = "";
                if(mGetAdoptDetailBean.adoptInfo != null && mGetAdoptDetailBean.adoptInfo.imageUrls != null && !mGetAdoptDetailBean.adoptInfo.imageUrls.isEmpty()){
                    // The downloaded picture is a WebP 160 variant of the first image, not the
                    // full-size file.
                    url = ImageDisplayer.getWebP160PicUrl(mGetAdoptDetailBean.adoptInfo.imageUrls.get(0));
                }
                if (!TextUtils.isEmpty(url)) {
                    BusinessControllers.getInstance().downloadPic(getLoginAccount(), url ,
                            new Listener<File>() {
                                @Override
                                public void onNext(Controller controller, File result, Object... otherResults) {
                                    share(mGetAdoptDetailBean, result.getPath() , position);
                                }

                                @Override
                                public void onError(Controller controller, ClientException error) {
                                    share(mGetAdoptDetailBean, ThirdShareModule.LOGO_IMAGE_PATH , position);
                                }
                            });
                }else{
                    share(mGetAdoptDetailBean, ThirdShareModule.LOGO_IMAGE_PATH , position);
                }
            } else {
                share(mGetAdoptDetailBean, null, position);
            }
        }
    }

    /**
     * Builds the shared text from the post introduction, or a default phrase when it is empty,
     * wrapped in quotes. It then calls the platform call for the position with a post link tagged
     * by platform. QQ and QZone get the S150 URL of the first image, or the logo path when there
     * is none, and are told whether the logo was used.
     */
    private void share(final GetAdoptDetailBean mGetAdoptDetailBean, String picturePath, int position){
        final String title = "分享了有宠的领养";
        String contentStr = "";
        if(TextUtils.isEmpty(mGetAdoptDetailBean.adoptInfo.introduce)){
            contentStr = "“萌宠求领养”";
        }else{
            contentStr = "“"+ mGetAdoptDetailBean.adoptInfo.introduce +"”";
        }
        String shareUrl = "";
        if(mGetAdoptDetailBean.adoptInfo != null && mGetAdoptDetailBean.adoptInfo.imageUrls != null && !mGetAdoptDetailBean.adoptInfo.imageUrls.isEmpty()){
            shareUrl = ImageDisplayer.getS150PicUrl(mGetAdoptDetailBean.adoptInfo.imageUrls.get(0));
        }
        if(position == 0){
            // Weibo gets a single text: title, quoted content, the post link and a trailing
            // mention, plus the picture path from downloadPicAndShare.
            getThirdShareModule().shareToWeibo(title + contentStr + WebUrlConfig.getAdoptWebUrl(mGetAdoptDetailBean.adoptInfo.user.uid , mGetAdoptDetailBean.adoptInfo.id , WebUrlConfig.SHARE_FROM_WEIBO) + " @有宠官方微博" , picturePath , new ShareUtils.PlatformShareListener() {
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
        }else if(position == 1){
            // TextUtils.isEmpty(shareUrl) is passed so the share call knows the image argument is
            // the local logo path rather than a remote URL.
            getThirdShareModule().shareToQQ(title + ",快来看看", contentStr
                    , TextUtils.isEmpty(shareUrl) ? ThirdShareModule.LOGO_IMAGE_PATH : shareUrl,
                    WebUrlConfig.getAdoptWebUrl(mGetAdoptDetailBean.adoptInfo.user.uid, mGetAdoptDetailBean.adoptInfo.id, WebUrlConfig.SHARE_FROM_QQ),
                    TextUtils.isEmpty(shareUrl), new ShareUtils.PlatformShareListener() {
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
        }else if(position == 2){
            // QZone gets a single space as its title and no downloaded picture; picturePath is
            // null for this position and is not used.
            getThirdShareModule().shareToQZone(" ", contentStr
                    , TextUtils.isEmpty(shareUrl) ? ThirdShareModule.LOGO_IMAGE_PATH : shareUrl,
                    WebUrlConfig.getAdoptWebUrl(mGetAdoptDetailBean.adoptInfo.user.uid, mGetAdoptDetailBean.adoptInfo.id, WebUrlConfig.SHARE_FROM_QZONE),
                    TextUtils.isEmpty(shareUrl), new ShareUtils.PlatformShareListener() {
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
        }else if(position == 3){
            // WeChat uses the downloaded picture path, which is either the first image's copy or
            // the logo.
            getThirdShareModule().shareToWechat(title + "，快来看看", contentStr, picturePath,
                    WebUrlConfig.getAdoptWebUrl(mGetAdoptDetailBean.adoptInfo.user.uid, mGetAdoptDetailBean.adoptInfo.id, WebUrlConfig.SHARE_FROM_WECHAT), 4,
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
        }else if(position == 4){
            // Moments passes contentStr where the WeChat call passes the title, and a single space
            // where it passes contentStr.
            getThirdShareModule().shareToWechatMoments(contentStr, " ", picturePath,
                    WebUrlConfig.getAdoptWebUrl(mGetAdoptDetailBean.adoptInfo.user.uid, mGetAdoptDetailBean.adoptInfo.id, WebUrlConfig.SHARE_FROM_WECHAT_MONENTS), 4,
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
     * Has no header rows. Item rows are laid out by position: 0 images, 1 pet card, 2 review
     * count, then one row per review, with the load-more view as footer.
     */
    private class AdoptDetailAdapter extends HeaderRecyclerViewAdapter<RecyclerView.ViewHolder, Object, AdoptMateReviewBean, Object> {
        static final int TYPE_IMG = 1;
        static final int TYPE_PET_INFO = 2;
        static final int TYPE_REVIEW_NUM = 3;
        static final int TYPE_REVIEW = 4;

        @Override
        protected RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup viewGroup, int i) {
            // No headers are used, so this holder is never requested and returns null.
            return null;
        }

        @Override
        protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup viewGroup, int viewType) {
            // Chooses the holder by view type. Any unknown type, such as the -1 returned past the
            // last review, gets an empty placeholder view.
            return viewType == TYPE_IMG?new PetImgViewHolder(getLayoutInflater().inflate(R.layout.adopt_img_view, mRecyclerView, false)):
                    viewType == TYPE_PET_INFO?new PetInfoViewHolder(new AdoptPetInfoView(getActivity())):
                    viewType == TYPE_REVIEW_NUM?new ReviewNumViewHolder(getLayoutInflater().inflate(R.layout.text_line, mRecyclerView, false)):
                    viewType == TYPE_REVIEW?new ReviewViewHolder(getLayoutInflater().inflate(R.layout.share_detail_list_item, mRecyclerView, false)):new RecyclerView.ViewHolder(new View(getActivity())) {};
        }

        @Override
        protected RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup viewGroup, int i) {
            // The shared load-more view gets full-width layout params here because it was created
            // in onCreate without a parent.
            mLoadMoreView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new FootViewHolder(mLoadMoreView);
        }

        @Override
        protected void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int i) {
        }

        @Override
        protected void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Dispatches on holder class. Only review rows need the position, to find their list
            // index.
            if(holder instanceof PetImgViewHolder){
                ((PetImgViewHolder)holder).bindData();
            }else if(holder instanceof PetInfoViewHolder){
                ((PetInfoViewHolder)holder).bindData();
            }else if(holder instanceof ReviewNumViewHolder){
                ((ReviewNumViewHolder)holder).bindData();
            }else if(holder instanceof  ReviewViewHolder){
                ((ReviewViewHolder)holder).bindData(position);
            }
        }

        @Override
        protected void onBindFooterViewHolder(RecyclerView.ViewHolder holder, int i) {

        }

        @Override
        public int getItemViewType(int position) {
            // Example with 3 reviews: positions 0, 1 and 2 are image, pet card and count; 3 to 5
            // are reviews; any higher position returns -1.
            return position == 0 ? TYPE_IMG : position == 1 ? TYPE_PET_INFO : position == 2 ? TYPE_REVIEW_NUM :
                    (position < mAdoptReviewList.size() + 3) ? TYPE_REVIEW : -1;
        }

        @Override
        public int getItemCount() {
            // With no reviews only the image and pet card rows exist, so the count row disappears
            // until the first review arrives.
            return mAdoptReviewList.isEmpty() ? 2 : 3 + mAdoptReviewList.size();
        }
    }

    private class PetImgViewHolder extends RecyclerView.ViewHolder{

        public PetImgViewHolder(View itemView) {
            super(itemView);
            // Publishes the pager to the activity field so onResume and onPause can control its
            // auto-scroll.
            mScrollImageView = (ScrollImageView)itemView.findViewById(R.id.scroll_imgview);
        }

        public void bindData(){
            // Binds the image URLs only when the detail and its image list exist; before that the
            // row stays empty.
            if(mGetAdoptDetailBean != null && mGetAdoptDetailBean.adoptInfo != null && mGetAdoptDetailBean.adoptInfo.imageUrls != null){
                mScrollImageView.bindData(mGetAdoptDetailBean.adoptInfo.imageUrls, getActivity());
            }
        }
    }

    private class PetInfoViewHolder extends RecyclerView.ViewHolder{
        private AdoptPetInfoView mAdoptPetInfoView;

        public PetInfoViewHolder(AdoptPetInfoView view){
            super(view);
            mAdoptPetInfoView = view;
            // The custom view is created in code, so it gets match-parent width and wrap-content
            // height here.
            mAdoptPetInfoView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        /**
         * Rebinds the card and replaces its click listener on every bind. Nothing is set before
         * the detail has loaded.
         */
        public void bindData(){
            if(mGetAdoptDetailBean != null){
                mAdoptPetInfoView.bindView(mGetAdoptDetailBean);
                mAdoptPetInfoView.setOnViewClickListener(new AdoptPetInfoView.OnViewClickListener() {
                    @Override
                    public void onCollect() {
                        setCollected();
                    }

                    @Override
                    public void onComment() {
                        // Opens a top-level comment unless interceptAvatar returns true. The bar
                        // keeps whatever listener it currently holds, which is the type 1 listener
                        // after any close.
                        if(!InterceptUtils.interceptAvatar()){
                        mCommentInputBar.showInputKeyBoard();
                        hideBottonLayout();
                        }
                    }

                    @Override
                    public void onShare() {
                        showShareView();
                    }

                    @Override
                    public void onClickPet() {
                        // Opens the pet's space, passing the publisher's id and user and the value
                        // true.
                        AdoptDetailBean adoptDetailBean = mGetAdoptDetailBean.adoptInfo;
                        PetSpaceActivity.launch(getActivity(),adoptDetailBean.pet.id , adoptDetailBean.user.uid , adoptDetailBean.user , true);
                    }

                    @Override
                    public void onClickPublishUser() {
                        AdoptDetailBean adoptDetailBean = mGetAdoptDetailBean.adoptInfo;
                        UserSpaceActivity.launch(getActivity() ,adoptDetailBean.user.uid , adoptDetailBean.user);
                    }
                });
            }
        }
    }

    private class ReviewNumViewHolder extends RecyclerView.ViewHolder{
        private final TextView mNumTextView;
        public ReviewNumViewHolder(View view){
            super(view);
            mNumTextView = (TextView) view.findViewById(R.id.text_line_text_view);
        }

        public void bindData(){
            // Shows mReviewNum, so it must be redrawn (row 2) whenever that count changes.
            mNumTextView.setText(mReviewNum + "条评论");
        }
    }

    /**
     * Binds one review row: author avatar and name, content with an optional clickable reply
     * prefix, time, and the divider. Click opens a reply, and long press offers copy, or copy and
     * delete.
     */
    private class ReviewViewHolder extends RecyclerView.ViewHolder{
        public View rootView;
        public ReviewViewHolder(View itemView) {
            super(itemView);
            rootView = itemView.findViewById(R.id.root_view);
            commentIcon = (UserAvatarView) itemView.findViewById(R.id.comment_icon);
            commentName = (TextView) itemView.findViewById(R.id.comment_user);
            commentContent = (TextView) itemView.findViewById(R.id.comment_content);
            commentTime = (TextView) itemView.findViewById(R.id.comment_time);
            commentLine = itemView.findViewById(R.id.line);
            // Limits the name to the screen width minus 140dp, leaving room for the avatar and
            // time.
            commentName.setMaxWidth(ScreenUtils.getScreenWidth(getContext()) - ScreenUtils.dp2px(getContext() ,140));
        }
        public View commentLine;
        public UserAvatarView commentIcon;
        public TextView commentName;
        public TextView commentContent;
        public TextView commentTime;

        public void bindData(int position){
            // Converts the adapter position back to a list index. Example: row 3 is index 0. Rows
            // below 3 and an empty list bind nothing.
            final int reviewPosition = position - 3;
            if(reviewPosition >= 0){
                if(!mAdoptReviewList.isEmpty()){
                    final AdoptMateReviewBean reviewBean = mAdoptReviewList.get(reviewPosition);
                    if(reviewBean != null && reviewBean.user != null){
                        // The last review hides its divider. When a review is appended, the
                        // previous last row must be redrawn to show its divider again.
                        if(reviewPosition == mAdoptReviewList.size() -1){
                            commentLine.setVisibility(View.INVISIBLE);
                        }else{
                            commentLine.setVisibility(View.VISIBLE);
                        }
                        if (reviewBean.user != null) {
                            commentIcon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(reviewBean.user.icon)), reviewBean.user.isAuthFlag(), reviewBean.user.isAuthFlagSpecial());
                            commentName.setText(reviewBean.user.nickName);
                        }
                        if (reviewBean.atUser != null) {
                            // A reply is shown as a prefix, then the replied-to user's nickname in
                            // a clickable colored span that opens that user's space, then the
                            // content.
                            SimplifySpanBuild spanBuild = new SimplifySpanBuild(getContext(), commentContent);
                            spanBuild.appendNormalText("回复 ");
                            spanBuild.appendSpecialUnit(new SpecialTextUnit(reviewBean.atUser.nickName)
                                    .setSpecialClickableUnit(new SpecialClickableUnit(new UserClickSpan(reviewBean)))
                                    .setSpecialTextColor(getResources().getColor(R.color.c507daf)));
                            spanBuild.appendNormalText(" : " + reviewBean.content);
                            commentContent.setText(spanBuild.build());
                        } else {
                            commentContent.setText(reviewBean.content);
                        }
                        commentTime.setText(TimeUtils.timeFormat(reviewBean.reviewTime));
                        commentIcon.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClickNotFast(View v) {
                                UserSpaceActivity.launch(getActivity(), reviewBean.user.uid, reviewBean.user);
                            }
                        });
                        // Tapping the row or its text switches the bar to reply mode for this
                        // review, clears any typed text and opens the keyboard. It does nothing
                        // for the viewer's own reviews or when interceptAvatar returns true.
                        OnClickListener reviewOnClickListener = new OnClickListener() {

                            @Override
                            public void onClickNotFast(View v) {
                                if(!InterceptUtils.interceptAvatar()){
                                    if (reviewBean.user != null && reviewBean.user.uid !=getLoginAccount().getUid()) {
                                        mCommentInputBar.setCommentInputBarListener(new CustomCommentInputBarChangeListener(reviewBean, reviewPosition));
                                        mCommentInputBar.resetInputEditText();
                                        mCommentInputBar.setInputEditTextHint("回复 " + reviewBean.user.nickName + ":");
                                        mCommentInputBar.showInputKeyBoard();
                                        hideBottonLayout();
                                    }
                                }
                            }
                        };
                        rootView.setOnClickListener(reviewOnClickListener);
                        commentContent.setOnClickListener(reviewOnClickListener);

                        View.OnLongClickListener reviewOnLongClickListener = new View.OnLongClickListener() {

                            @Override
                            public boolean onLongClick(View view) {
                                // Only copy is offered when the review is someone else's and the
                                // viewer is not the post's publisher. Authors of the review and
                                // the post's publisher also get delete.
                                if(reviewBean.user.uid != getLoginAccount().getUid() && (mGetAdoptDetailBean.adoptInfo == null || (mGetAdoptDetailBean.adoptInfo.user == null || mGetAdoptDetailBean.adoptInfo.user.uid != getLoginAccount().getUid()))) {
                                    new MaterialDialog.Builder(getActivity()).items(new String[]{"复制"}).itemsCallback(new MaterialDialog.ListCallback() {
                                        @Override
                                        public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                            if (which == 0){
                                                Helper.setPrimaryClip(getContext(), reviewBean.content);
                                            }
                                        }
                                    }).show();

                                }else{
                                    new MaterialDialog.Builder(getActivity()).items(new String[]{"复制","删除"}).itemsCallback(new MaterialDialog.ListCallback() {
                                        @Override
                                        public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                            if (which == 0){
                                                Helper.setPrimaryClip(getContext(), reviewBean.content);
                                            }else if (which == 1) {
                                                // The success callback only shows a toast. The row
                                                // is removed only when a DeleteAdoptReviewEvent
                                                // reaches onEventMainThread.
                                                AdoptMateController.getInstance().adoptDelReview(getLoginAccount(), reviewBean.reviewId, new Listener<Boolean>() {
                                                    @Override
                                                    public void onNext(Controller controller, Boolean result, Object... otherResults) {
                                                        super.onNext(controller, result, otherResults);
                                                        ToastUtils.show(getActivity(), "删除成功");
                                                    }

                                                    @Override
                                                    public void onError(Controller controller, ClientException error) {
                                                        super.onError(controller, error);
                                                        ToastUtils.show(getActivity(), "删除失败");
                                                    }
                                                });
                                            }
                                        }
                                    }).show();
                                }
                                return true;
                            }
                        };
                        rootView.setOnLongClickListener(reviewOnLongClickListener);
                        commentContent.setOnLongClickListener(reviewOnLongClickListener);
                    }
                }
            }
        }

        /**
         * Click target of the reply prefix; opens the space of the user being replied to.
         */
        private class UserClickSpan implements OnClickableSpanListener {
            private AdoptMateReviewBean reviewBean;

            public UserClickSpan(AdoptMateReviewBean reviewBean) {
                this.reviewBean = reviewBean;
            }

            @Override
            public void onClick(TextView tv, String clickText) {
                UserSpaceActivity.launch(getActivity(), reviewBean.atUser.uid, reviewBean.atUser);
            }
        }
    }

    /**
     * Holds the shared load-more view as the adapter footer; it needs no binding.
     */
    private class FootViewHolder extends RecyclerView.ViewHolder{
        public FootViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Removes the review with the event's id, lowers the count and redraws the count row. Only the
     * first match is removed, at adapter row i + 3. Example: index 0 removes row 3.
     */
    public void onEventMainThread(DeleteAdoptReviewEvent event) {
        for(int i = 0; i < mAdoptReviewList.size(); i++){
            AdoptMateReviewBean bean = mAdoptReviewList.get(i);
            if (bean.reviewId == event.reviewId) {
                mAdoptReviewList.remove(bean);
                mReviewNum -= 1;
                mRecyclerAdapter.notifyItemChanged(2);
                mRecyclerAdapter.notifyItemRemoved(i + 3);
                break;
            }
        }
    }

    public void onEventMainThread(AdoptUpdateStatusEvent event){
        // Applies status changes for this post only. Type 1 sets status 2 and type 2 sets status
        // 4; other types leave the status as it is, though the pet card is redrawn either way.
        if(mAdoptId == event.adoptId && mGetAdoptDetailBean != null && mGetAdoptDetailBean.adoptInfo != null){
            if(event.type == 1){
                mGetAdoptDetailBean.adoptInfo.status = 2;
            }else if(event.type == 2){
                mGetAdoptDetailBean.adoptInfo.status = 4;
            }
            mRecyclerAdapter.notifyItemChanged(1);
        }
    }

    public void onEventMainThread(AttentionEvent event) {
        if(mGetAdoptDetailBean != null && mGetAdoptDetailBean.adoptInfo != null) {
            // Updates the publisher's follow flag in the bean without redrawing. Rows read the
            // flag the next time they bind.
            if (event.user.uid == mGetAdoptDetailBean.adoptInfo.user.uid){
                mGetAdoptDetailBean.adoptInfo.user.setAttention(true);
            }
        }
    }

    public void onEventMainThread(UnAttentionEvent event) {
        if(mGetAdoptDetailBean != null && mGetAdoptDetailBean.adoptInfo != null) {
            if (event.user.uid == mGetAdoptDetailBean.adoptInfo.user.uid){
                mGetAdoptDetailBean.adoptInfo.user.setAttention(false);
            }
        }
    }

    public void onEventMainThread(UserNoteEvent event) {
        // Copies the new note and nickname onto the publisher and onto every review author or
        // replied-to user with that uid. The whole list is redrawn, but only when there are
        // reviews.
        if(mGetAdoptDetailBean != null && mGetAdoptDetailBean.adoptInfo != null) {
            if (mGetAdoptDetailBean.adoptInfo.user.uid == event.user.uid) {
                mGetAdoptDetailBean.adoptInfo.user.note = event.user.note;
                mGetAdoptDetailBean.adoptInfo.user.nickName = event.user.nickName;
            }
            if(mAdoptReviewList != null && mAdoptReviewList.size() > 0){
                for(AdoptMateReviewBean reviewBean : mAdoptReviewList){
                    if(reviewBean.user != null && reviewBean.user.uid == event.user.uid){
                        reviewBean.user.note = event.user.note;
                        reviewBean.user.nickName = event.user.nickName;
                    }
                    if(reviewBean.atUser != null && reviewBean.atUser.uid == event.user.uid){
                        reviewBean.atUser.note = event.user.note;
                        reviewBean.atUser.nickName = event.user.nickName;
                    }
                }
                mRecyclerAdapter.notifyDataSetChanged();
            }
        }
    }

    public void onEventMainThread(AdoptDetailUpdateEvent event){
        // Another screen changed the post, so the detail is reloaded without cache. Its onNext
        // then refetches the reviews at the current cursor.
        initData(false);
    }

    @Override
    public void onResume() {
        // Restarts the image pager's auto-scroll if the image row has been created.
        super.onResume();
        if (mScrollImageView != null) {
            mScrollImageView.startViewpagerScroll();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mScrollImageView != null) {
            mScrollImageView.stopViewpagerScroll();
        }
    }

    @Override
    protected void onCheckData() {
        super.onCheckData();
        if(mGetAdoptDetailBean == null){
            initData(true);
        }
    }

    /**
     * Null-safe cancel used before every new request of a kind and in onRelease.
     */
    private void cancleController(Controller controller) {
        if (controller != null) {
            controller.cancelController();
        }
    }

    @Override
    protected void onRelease() {
        // Cancels every outstanding request so no callback touches views after release, then
        // unsubscribes from the event bus registered in onPostCreate.
        super.onRelease();
        cancleController(mLastAdoptDetailController);
        cancleController(mLastReviewListController);
        cancleController(mLastCollectContreller);
        cancleController(mLastDeleteController);
        cancleController(mLastRepotrController);
        cancleController(mLastUpdateStatusController);
        cancleController(mLastReviewController);
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
    }
}

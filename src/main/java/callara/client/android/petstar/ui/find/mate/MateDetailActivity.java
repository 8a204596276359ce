/*
 * Shows one pet mate posting: an image carousel, the pet and poster details, a review count and a
 * paged list of reviews, with a comment bar for posting or replying. onCheckData starts initData,
 * which loads the posting (cached copy first, then network) and from its callbacks starts
 * getMateReviewList. Both results are stored in activity fields that the inner MateDetailAdapter
 * and its view holders read directly when binding rows. CustomCommentInputBarChangeListener
 * switches the single CommentInputBar between plain comments and replies and appends posted
 * reviews locally. EventBus events registered in onPostCreate keep reviews, follow state and user
 * names in step with changes made elsewhere.
 */
package callara.client.android.petstar.ui.find.mate;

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
import callara.client.android.library.bean.AdoptMateReviewBean;
import callara.client.android.library.bean.MateDetailBean;
import callara.client.android.library.bean.UserBean;
import callara.client.android.library.controller.AdoptMateController;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.AttentionEvent;
import callara.client.android.library.events.DeleteMateReviewEvent;
import callara.client.android.library.events.UnAttentionEvent;
import callara.client.android.library.events.person.UserNoteEvent;
import callara.client.android.library.exception.HttpException;
import callara.client.android.library.http.bean.AdoptMateReviewListBean;
import callara.client.android.library.http.bean.AdoptMateReviewResultBean;
import callara.client.android.library.http.bean.GetMateDetailBean;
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

public class MateDetailActivity extends PetstarActivity {

    /**
     * Intent extra keys: the mate id is required by onCreate, while the comment user and review id
     * are only set by launchToCommentUser to open the screen ready to reply to one review.
     */
    private static final String MATE_ID = "mate_id";
    private static final String COMMENT_USER = "commentUser";
    private static final String REVIEW_ID = "reviewId";

    private TitleBar mTitleBar;
    private ScrollImageView mScrollImageView;

    private RecyclerView mRecyclerView;
    /**
     * 48dp in pixels, used as bottom padding of the list while the contact button is showing so
     * the last row is not hidden behind it.
     */
    private int mDp_48;
    private LoadingView mLoadingView;

    /**
     * True from the start of a review page request until its success or error; Mugen reads it
     * through isLoading() so a second page is not requested while one is in flight.
     */
    private boolean isLoading;

    /**
     * Bottom contact button; shown only to users other than the poster, and hidden while the
     * comment bar is open.
     */
    private TextView mBottomLayout;

    private CommentInputBar mCommentInputBar;

    private PullToRefreshView mPullToRefreshView;

    /**
     * Overlay shown behind the open comment bar; touching it closes the bar (see onCreate), and it
     * fades in and out in onInputShowStatusChange.
     */
    private View mInputMaskView;
    private LoadMoreView mLoadMoreView;
    private RecyclerViewAttacher mLoadMoreAttacher;

    private final MateDetailAdapter mRecyclerAdapter = new MateDetailAdapter();

    /**
     * Null until the first cached or network detail result arrives; most click handlers and
     * binders check it before use.
     */
    private GetMateDetailBean mGetMateDetailBean;
    /**
     * Review rows of the list, holding server reviews plus reviews the user posted on this screen,
     * which are appended with isLocal set. Adapter position 3 onward maps to index position - 3.
     */
    public final List<AdoptMateReviewBean> mMateReviewList = new ArrayList<>();
    /**
     * Paging cursor for reviews: 0 or 1 means the first page, after each page it takes the
     * server's result.time, and pull-to-refresh resets it to 0.
     */
    private long mPageNextNo;
    private int mPageSize = 20;

    /**
     * Set only when the screen is opened to reply to a review; cleared once the reply bar has been
     * opened for it so later page loads do not reopen it.
     */
    private UserBean mCommentUserBean;
    private long mJumpReviewId;

    /**
     * Review total shown in the count row; taken from the server's count and adjusted by one on
     * local posts and deletions.
     */
    private int mReviewNum;
    private long mMateId;

    /**
     * Each field keeps the latest request of its kind so a new request cancels the previous one
     * and onRelease can cancel every pending one.
     */
    private Controller mLastReviewController;
    private Controller mLastDeleteController;
    private Controller mLastGetMateDetailController;
    /**
     * Set after the first cached detail result starts a review load, so later cache callbacks do
     * not start another.
     */
    private boolean mIsGetMateReviewList;
    private Controller mLastGetReviewListController;

    private Controller mLastRepotrController;
    private Controller mLastCollectContreller;

    /**
     * A null activity is ignored rather than failing.
     */
    public static void launch(Activity activity, long mateId) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, MateDetailActivity.class)
                    .putExtra(MATE_ID, mateId));
        }
    }

    /**
     * Opens the same screen but passes a user and review id so the first review page can open the
     * reply bar addressed to that review.
     */
    public static void launchToCommentUser(Activity activity, long mateId, UserBean commentUserBean, long reviewId) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, MateDetailActivity.class)
                    .putExtra(MATE_ID, mateId)
                    .putExtra(COMMENT_USER, commentUserBean)
                    .putExtra(REVIEW_ID, reviewId));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing or non-positive id finishes the activity before any layout is set, so no later
        // code has to handle an absent mate.
        mMateId = getIntent().getLongExtra(MATE_ID, 0);

        if (mMateId <= 0) {
            finish();
            return;
        }
        // Default of -1 keeps the reply-jump block below off unless a real review id was passed.
        mJumpReviewId = getIntent().getLongExtra(REVIEW_ID, -1);
        mCommentUserBean = (UserBean) getIntent().getSerializableExtra(COMMENT_USER);

        registerModule(ThirdShareModule.class);
        setContentView(R.layout.activity_adopt_detail);
        initTitleBar();
        mRecyclerView = (RecyclerView) findViewById(R.id.list_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Item animations are off, so the frequent notifyItemChanged calls redraw rows in place.
        mRecyclerView.setItemAnimator(null);
        mRecyclerView.setAdapter(mRecyclerAdapter);
        mDp_48 = ScreenUtils.dp2px(getActivity(), 48);
        mLoadingView = (LoadingView) findViewById(R.id.loadingView);

        mBottomLayout = (TextView) findViewById(R.id.bottom_layout);

        mBottomLayout.setText("联系Ta");

        mCommentInputBar = (CommentInputBar) findViewById(R.id.input_bar);
        // The comment bar starts hidden; it replaces the contact button only when the user chooses
        // to comment or reply.
        mCommentInputBar.setVisibility(View.GONE);
        mCommentInputBar.listenKeyBoard();
        mCommentInputBar.setMaxLength(200);
        mCommentInputBar.requestInputFocus();
        mCommentInputBar.setCommentInputBarListener(new CustomCommentInputBarChangeListener());
        mCommentInputBar.setInputEditTextHint("添加评论");
        // Asks the bar's parent not to intercept touches so gestures inside the bar are not taken
        // over by the surrounding layout.
        mCommentInputBar.getParent().requestDisallowInterceptTouchEvent(true);

        mInputMaskView = findViewById(R.id.input_mask);
        // The mask consumes every touch and closes the comment bar and keyboard, which in turn
        // runs the hide branch of onInputShowStatusChange.
        mInputMaskView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                mCommentInputBar.hideAll();
                return true;
            }
        });

        mBottomLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                ServicesStatistics.addStatisticEvent(14038);
                // Until the detail has loaded there is no poster to message, so the user only gets
                // a toast asking them to wait.
                if (mGetMateDetailBean != null && mGetMateDetailBean.mateInfo != null) {
                    UserMessageActivity.launch(getActivity(), mGetMateDetailBean.mateInfo.user);
                } else {
                    ToastUtils.show(getContext(), "正在获取数据,请稍候");
                }
            }
        });

        // The footer view starts hidden with the no-more text; getMateReviewList shows it with
        // loading text only for pages after the first.
        mLoadMoreView = new LoadMoreView(getContext());
        mLoadMoreView.noMoreText();
        mLoadMoreView.setVisibility(View.GONE);

        mPullToRefreshView = (PullToRefreshView) findViewById(R.id.pull_to_refresh);
        mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh resets the cursor and reloads the detail with caching off; initData's
                // onNext then always refetches the first review page.
                mPageNextNo = 0;
                initData(false);
            }
        });
        // Mugen calls onLoadMore when the list nears its end, skipping while isLoading() returns
        // true.
        mLoadMoreAttacher = Mugen.with(mRecyclerView, new MugenCallbacks() {
            @Override
            public void onLoadMore() {
                loadMoreReviewData();
            }

            @Override
            public boolean isLoading() {
                return isLoading;
            }
        });
        // The next page is requested 5 rows before the end on Wi-Fi and 2 rows before otherwise.
        mLoadMoreAttacher.setLoadMoreOffset(NetworkUtils.isWifiConnected(getContext()) ? 5 : 2);
        mLoadMoreAttacher.start();
        // While the list scrolls, the contact button slides 300 pixels down out of view, and
        // slides back when scrolling ends.
        mLoadMoreAttacher.setOnScrollListener(ScrollerUtils.getOnScrollListener(new ScrollerUtils.ScrollListener() {
            @Override
            public void onScrolling() {
                ObjectAnimator.ofFloat(mBottomLayout, "translationY", 0, 300).start();
            }

            @Override
            public void onScrollEnd() {
                ObjectAnimator.ofFloat(mBottomLayout, "translationY", 300, 0).start();
            }
        }, null));

        // When opened to reply, the keyboard is opened after a delay argument of 300 unless
        // InterceptUtils.interceptAvatar() returns true; the reply target itself is set later by
        // the first review page.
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

    private void loadMoreReviewData() {
        getMateReviewList(false);
    }

    /**
     * Does nothing until the detail is loaded. The poster sees no contact button and no bottom
     * padding; anyone else sees the button and 48dp padding.
     */
    private void setButtonLayoutVisible() {
        if (mGetMateDetailBean != null && mGetMateDetailBean.mateInfo != null) {
            if (mGetMateDetailBean.mateInfo.user.uid != getLoginAccount().getUid()) {
                mBottomLayout.setVisibility(View.VISIBLE);
                mRecyclerView.setPadding(0, 0, 0, mDp_48);
            } else {
                mBottomLayout.setVisibility(View.GONE);
                mRecyclerView.setPadding(0, 0, 0, 0);
            }
        }
    }

    /**
     * Swaps the contact button for the comment bar and drops the list padding;
     * setButtonLayoutVisible restores the button when the bar closes.
     */
    private void hideBottonLayout() {
        mBottomLayout.setVisibility(View.GONE);
        mCommentInputBar.setVisibility(View.VISIBLE);
        mRecyclerView.setPadding(0, 0, 0, 0);
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        // Registered here and unregistered in onRelease; while registered, the onEventMainThread
        // handlers below receive events.
        EventBusUtil.getInstance().getCommonEventBus().register(this);
    }

    @Override
    protected void onCheckData() {
        super.onCheckData();
        // Loads only while no detail is held, so later checks keep the current data.
        if (mGetMateDetailBean == null) {
            initData(true);
        }
    }

    /**
     * Loads the posting detail. needCecle is passed on as the review list's cache flag: true on
     * first load, false on pull-to-refresh.
     */
    private void initData(final boolean needCecle) {
        cancleController(mLastGetMateDetailController);
        mLastGetMateDetailController = AdoptMateController.getInstance().getMateDetail(getLoginAccount(), mMateId, new Listener<GetMateDetailBean>() {
            @Override
            public void onStart(Controller controller) {
                super.onStart(controller);
            }


            @Override
            public void onCacheComplete(Controller controller, GetMateDetailBean result, Object... attachments) {
                super.onCacheComplete(controller, result, attachments);
                mGetMateDetailBean = result;
                // Rows 0 and 1 (images and pet info) read mGetMateDetailBean, so only those two
                // are redrawn.
                mRecyclerAdapter.notifyItemRangeChanged(0, 2);
                setButtonLayoutVisible();
                // The first cached detail also starts the review load once; a second cache
                // callback will not repeat it.
                if (!mIsGetMateReviewList) {
                    getMateReviewList(needCecle);
                    mIsGetMateReviewList = true;
                }
            }

            @Override
            public void onCacheFail(Controller controller) {
                super.onCacheFail(controller);
                // No cached copy exists, so a loading view covers the screen until onNext or
                // onError.
                mLoadingView.setLoading("加载中，请稍候...");
            }

            @Override
            public void onNext(Controller controller, GetMateDetailBean result, Object... attachments) {
                super.onNext(controller, result, attachments);
                // Reaching the network result hides the loading view whether or not a cached copy
                // was shown first.
                mLoadingView.setLoading(false);
                mGetMateDetailBean = result;
                mRecyclerAdapter.notifyItemRangeChanged(0, 2);

                // Reviews are fetched here when no cached detail started them, or on a refresh
                // (needCecle false). Example: first open with a cache hit sets the flag in
                // onCacheComplete, so this call is skipped; a refresh always passes.
                if (!mIsGetMateReviewList || !needCecle) {
                    getMateReviewList(needCecle);
                }
            }

            @Override
            public void onError(Controller controller, ClientException e) {
                super.onError(controller, e);
                // Error code 6440 shows the server's message and closes the screen instead of
                // offering a retry.
                if (e.getCode() == 6440) {
                    ToastUtils.show(getActivity(), e.getDetail());
                    finish();
                } else {
                    mPullToRefreshView.setRefreshFail();
                    // With nothing loaded a failure view with a retry tap is shown; if data is
                    // already on screen it stays and only a toast appears.
                    if (mGetMateDetailBean == null) {
                        mLoadingView.setLoadFailVisible("数据加载失败");
                        mLoadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewClickFailListener() {
                            @Override
                            public void onClickFailView() {
                                initData(needCecle);
                            }
                        });
                    } else {
                        ToastUtils.show(getActivity(), e.getDetail());
                    }
                }
            }
        });
    }

    /**
     * Loads one review page at the current cursor with mPageSize of 20. The first page replaces
     * the list and any later page extends it; the cursor advances only on success.
     */
    private void getMateReviewList(final boolean needCache) {
        cancleController(mLastGetReviewListController);
        mLastGetReviewListController = AdoptMateController.getInstance().getMateReviewList(getLoginAccount(), needCache, mMateId, mPageNextNo, mPageSize, new Listener<AdoptMateReviewListBean>() {

            @Override
            public void onStart(Controller controller) {
                super.onStart(controller);
                // The callback may arrive after the activity has gone, so the views are touched
                // only while a context is available.
                if (getContext() != null) {
                    isLoading = true;
                    if (mPageNextNo <= 1) {
                        mLoadMoreView.setVisibility(View.GONE);
                    } else {
                        mLoadMoreView.setVisibility(View.VISIBLE);
                        mLoadMoreView.loadMoreText();
                    }
                }
            }

            @Override
            public void onCacheComplete(Controller controller, AdoptMateReviewListBean result, Object... attachments) {
                super.onCacheComplete(controller, result, attachments);
                // A cached page replaces the whole list; the cursor and load-more state are left
                // for onNext to set.
                mMateReviewList.clear();
                if (result.reviews != null) {
                    mMateReviewList.addAll(result.reviews);
                }
                mReviewNum = result.count;
                // Redraws the review count row and every review row, which start at adapter
                // position 2.
                mRecyclerAdapter.notifyItemRangeChanged(2, mRecyclerAdapter.getItemCount() - 2);
            }

            @Override
            public void onNext(Controller controller, AdoptMateReviewListBean result, Object... attachments) {
                super.onNext(controller, result, attachments);

                // The first page replaces everything. Later pages first drop the locally appended
                // reviews so that the list holds only server reviews before the next page is
                // appended.
                if (mPageNextNo <= 1) {
                    mMateReviewList.clear();
                } else {
                    Iterator<AdoptMateReviewBean> mateRviewBeanIterator = mMateReviewList.iterator();
                    while (mateRviewBeanIterator.hasNext()) {
                        if (mateRviewBeanIterator.next().isLocal) {
                            mateRviewBeanIterator.remove();
                        }
                    }
                }

                if (result.reviews != null) {
                    mMateReviewList.addAll(result.reviews);
                }

                mReviewNum = result.count;

                mRecyclerAdapter.notifyItemRangeChanged(2, mRecyclerAdapter.getItemCount() - 2);
                setButtonLayoutVisible();
                // Load-more stays on only while the page was non-empty and fewer reviews than the
                // server count are held. Example: count 45, pages of 20: after page one 20 < 45
                // stays on, after page two 40 < 45, after page three 45 >= 45 turns it off.
                if (result.reviews == null || result.reviews.isEmpty()) {
                    mLoadMoreAttacher.setLoadMoreEnabled(false);
                } else {
                    if (mMateReviewList.size() >= result.count) {
                        mLoadMoreAttacher.setLoadMoreEnabled(false);
                    } else {
                        mLoadMoreAttacher.setLoadMoreEnabled(true);
                        mLoadMoreAttacher.start();
                    }
                }

                // On the first page, if the screen was opened to reply to someone other than the
                // current user, the matching review is found by id and the bar is switched to
                // reply to it.
                if (mPageNextNo <= 1) {
                    if (mCommentUserBean != null && mCommentUserBean.uid != getLoginAccount().getUid()) {
                        int position = -1;
                        AdoptMateReviewBean commentReviewBean = null;
                        for (int i = 0; i < mMateReviewList.size(); i++) {
                            AdoptMateReviewBean detailBean = mMateReviewList.get(i);
                            if (detailBean.reviewId == mJumpReviewId) {
                                position = i;
                                commentReviewBean = detailBean;
                                break;
                            }
                        }
                        if (commentReviewBean != null) {
                            mCommentInputBar.setCommentInputBarListener(new CustomCommentInputBarChangeListener(commentReviewBean, position));
                            mCommentInputBar.setInputEditTextHint("回复 " + mCommentUserBean.nickName + ":");
                            mCommentInputBar.showInputKeyBoard();
                            // Cleared so a refresh or later page does not reopen the reply bar; if
                            // the review is not on the first page the user stays set and nothing
                            // opens.
                            mCommentUserBean = null;
                            hideBottonLayout();
                        }
                    }
                }

                mPullToRefreshView.setRefreshComplete();
                mLoadMoreView.noMoreText();
                // The server's time value becomes the cursor for the next page request.
                mPageNextNo = result.time;
                isLoading = false;
            }

            @Override
            public void onError(Controller controller, ClientException e) {
                super.onError(controller, e);
                mPullToRefreshView.setRefreshFail();
                ToastUtils.show(getContext(), e.getDetail());
                mLoadMoreView.noMoreText();
                isLoading = false;
                // Load-more is re-enabled after an error so a later scroll to the end retries the
                // same cursor.
                mLoadMoreAttacher.setLoadMoreEnabled(true);
            }
        });
    }

    /**
     * Toggles the collected state at once and redraws row 1, then sends the request; on failure
     * the flag is set back and the row redrawn. It is only reached from the pet info row, whose
     * listener is set once mGetMateDetailBean is non-null.
     */
    private void setCollected() {
        cancleController(mLastCollectContreller);
        if (mGetMateDetailBean.isCollect()) {
            mGetMateDetailBean.setCollect(false);
            mRecyclerAdapter.notifyItemChanged(1);
            mLastCollectContreller = UserController.getInstance().cancelCollect(getLoginAccount(), 3, mMateId, new Listener<Boolean>() {

                @Override
                public void onNext(Controller controller, Boolean aBoolean, Object... attachments) {
                    ToastUtils.show(BaseApplication.app, "取消收藏");
                }

                @Override
                public void onError(Controller controller, ClientException e) {
                    ToastUtils.show(BaseApplication.app, "取消收藏失败");
                    mGetMateDetailBean.setCollect(true);
                    mRecyclerAdapter.notifyItemChanged(1);
                }
            });

        } else {
            mGetMateDetailBean.setCollect(true);
            mRecyclerAdapter.notifyItemChanged(1);
            mLastCollectContreller = UserController.getInstance().collect(getLoginAccount(), 3, mMateId, new Listener<Boolean>() {
                @Override
                public void onNext(Controller controller, Boolean aBoolean, Object... attachments) {
                    super.onNext(controller, aBoolean, attachments);
                    ToastUtils.show(BaseApplication.app, "收藏成功");
                }

                @Override
                public void onError(Controller controller, ClientException e) {
                    super.onError(controller, e);
                    ToastUtils.show(BaseApplication.app, "收藏失败");
                    mGetMateDetailBean.setCollect(false);
                    mRecyclerAdapter.notifyItemChanged(1);
                }
            });
        }
    }

    /**
     * The back arrow closes the screen and the right icon opens the action menu.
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
     * The poster gets a sheet with a delete item, anyone else a sheet with a report item; in both
     * sheets that item is index 0. Nothing opens before the detail has loaded.
     */
    private void showActionMenu() {
        if (mGetMateDetailBean != null && mGetMateDetailBean.mateInfo != null) {
            final MateDetailBean mateDetailBean = mGetMateDetailBean.mateInfo;
            if (getLoginAccount().getUid() == mGetMateDetailBean.mateInfo.user.uid) {
                ActionSheet.createBuilder(this, getSupportFragmentManager())
                        .setOtherButtonTitles("删除")
                        .setCancelButtonTitle("取消")
                        .setCancelableOnTouchOutside(true)
                        .setListener(new ActionSheet.ActionSheetListener() {
                            @Override
                            public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

                            }

                            @Override
                            public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                                if (index == 0) {
                                    deleteMate(mateDetailBean);
                                }
                            }
                        }).show();
            } else {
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
                                if (index == 0) {
                                    reportMate(mateDetailBean);
                                }
                            }
                        }).show();
            }
        }
    }

    /**
     * Deletes the posting and closes the screen on success; on failure only the server's message
     * is shown.
     */
    private void deleteMate(MateDetailBean mateDetailBean) {
        cancleController(mLastDeleteController);
        mLastDeleteController = AdoptMateController.getInstance().deleteMate(getLoginAccount(), mateDetailBean.id, new Listener<Boolean>() {
            @Override
            public void onNext(Controller controller, Boolean aBoolean, Object... attachments) {
                super.onNext(controller, aBoolean, attachments);
                ToastUtils.show(getContext(), "删除成功");
                finish();
            }

            @Override
            public void onError(Controller controller, ClientException e) {
                super.onError(controller, e);
                ToastUtils.show(getContext(), e.getDetail());
            }
        });
    }

    /**
     * Reports the posting with an empty reason. HTTP errors show the server's message; other
     * errors and a false result show the generic failure text.
     */
    private void reportMate(MateDetailBean adoptDetailBean) {
        cancleController(mLastRepotrController);
        mLastRepotrController = AdoptMateController.getInstance().reportMate(getLoginAccount(), adoptDetailBean.id, "", new Listener<Boolean>() {
            @Override
            public void onError(Controller controller, ClientException e) {
                if (e instanceof HttpException) {
                    ToastUtils.show(getContext(), e.getDetail());
                } else {
                    ToastUtils.show(getContext(), "举报失败");
                }
            }

            @Override
            public void onNext(Controller controller, Boolean aBoolean, Object... attachments) {
                if (aBoolean) {
                    ToastUtils.show(getContext(), "举报成功");
                } else {
                    ToastUtils.show(getContext(), "举报失败");
                }
            }
        });
    }

    /**
     * The share sheet passes the tapped item's id as position to downloadPicAndShare, which picks
     * the target in share().
     */
    private void showShareView() {
        if (mGetMateDetailBean != null) {
            ActionShareView shareView = ActionShareView.createBuilder(getActivity(), getSupportFragmentManager())
                    .setCancelableOnTouchOutside(true)
                    .show();
            shareView.setActionShareListener(new ActionShareView.ActionShareListener() {
                @Override
                public void onItemClick(int id) {
                    downloadPicAndShare(mGetMateDetailBean, id);
                }
            });
        }
    }

    /**
     * Positions 0, 1, 3 and 4 first download the first image as a 160 WebP version; when there is
     * no image or the download fails, the bundled logo path from ThirdShareModule is used instead.
     * Position 2 and any other value share with no local picture.
     */
    private void downloadPicAndShare(final GetMateDetailBean mGetMateDetailBean, final int position) {
        if (mGetMateDetailBean != null) {
            // Weibo, QQ, WeChat and WeChat moments need a local picture
            if (position == 0 || position == 1 || position == 3 || position == 4) {
                String imageUrl = "";
                if (mGetMateDetailBean.mateInfo != null && mGetMateDetailBean.mateInfo.imageUrls != null && !mGetMateDetailBean.mateInfo.imageUrls.isEmpty()) {
                    imageUrl = ImageDisplayer.getWebP160PicUrl(mGetMateDetailBean.mateInfo.imageUrls.get(0));
                }
                if (!TextUtils.isEmpty(imageUrl)) {
                    BusinessControllers.getInstance().downloadPic(getLoginAccount(), imageUrl, new Listener<File>() {
                        @Override
                        public void onNext(Controller controller, File file, Object... attachments) {
                            share(mGetMateDetailBean, file.getPath(), position);
                        }

                        @Override
                        public void onError(Controller controller, ClientException error) {
                            share(mGetMateDetailBean, ThirdShareModule.LOGO_IMAGE_PATH, position);
                        }
                    });
                } else {
                    share(mGetMateDetailBean, ThirdShareModule.LOGO_IMAGE_PATH, position);
                }
            } else {
                share(mGetMateDetailBean, null, position);
            }
        }
    }

    /**
     * Builds the share text from the posting content wrapped in quotes, or a default line when the
     * content is empty, and a web link made from the poster uid, mate id and a per-target source
     * constant.
     */
    private void share(GetMateDetailBean mGetMateDetailBean, String picturePath, int position) {
        String title = "分享了有宠的配对";
        String contentStr;
        if (TextUtils.isEmpty(mGetMateDetailBean.mateInfo.content)) {
            contentStr = "“萌宠求配对”";
        } else {
            contentStr = "“" + mGetMateDetailBean.mateInfo.content + "”";
        }
        String imageUrl = "";
        // Positions 1 and 2 share this remote 150 image URL rather than the downloaded file,
        // falling back to the logo path and passing true in the flag that follows when the logo is
        // used.
        if (mGetMateDetailBean.mateInfo != null && mGetMateDetailBean.mateInfo.imageUrls != null && !mGetMateDetailBean.mateInfo.imageUrls.isEmpty()) {
            imageUrl = ImageDisplayer.getS150PicUrl(mGetMateDetailBean.mateInfo.imageUrls.get(0));
        }
        // Every target reports success or failure with a toast; cancelling does nothing.
        if (position == 0) {
            // This target gets one text combining the title, content, link and a fixed mention,
            // together with the downloaded picture path.
            getThirdShareModule().shareToWeibo(title + contentStr
                            + WebUrlConfig.getMateWebUrl(mGetMateDetailBean.mateInfo.user.uid, mGetMateDetailBean.mateInfo.id, WebUrlConfig.SHARE_FROM_WEIBO) + " @示例官方微博", picturePath,
                    new ShareUtils.PlatformShareListener() {
                        @Override
                        public void onComplete(String weibo) {
                            ToastUtils.show(getContext(), "分享成功");
                        }

                        @Override
                        public void onError(String weibo, Throwable error) {
                            ToastUtils.show(getContext(), "分享失败");
                        }

                        @Override
                        public void onCancel(String weibo) {

                        }
                    });
        } else if (position == 1) {
            getThirdShareModule().shareToQQ(title + ",快来看看", contentStr,
                    TextUtils.isEmpty(imageUrl) ? ThirdShareModule.LOGO_IMAGE_PATH : imageUrl,
                    WebUrlConfig.getMateWebUrl(mGetMateDetailBean.mateInfo.user.uid, mGetMateDetailBean.mateInfo.id, WebUrlConfig.SHARE_FROM_QQ), TextUtils.isEmpty(imageUrl), new ShareUtils.PlatformShareListener() {
                        @Override
                        public void onComplete(String weibo) {
                            ToastUtils.show(getContext(), "分享成功");
                        }

                        @Override
                        public void onError(String weibo, Throwable error) {
                            ToastUtils.show(getContext(), "分享失败");
                        }

                        @Override
                        public void onCancel(String weibo) {

                        }
                    });
        } else if (position == 2) {
            getThirdShareModule().shareToQZone(" ", contentStr, TextUtils.isEmpty(imageUrl) ? ThirdShareModule.LOGO_IMAGE_PATH : imageUrl,
                    WebUrlConfig.getMateWebUrl(mGetMateDetailBean.mateInfo.user.uid, mGetMateDetailBean.mateInfo.id, WebUrlConfig.SHARE_FROM_QZONE), TextUtils.isEmpty(imageUrl), new ShareUtils.PlatformShareListener() {
                        @Override
                        public void onComplete(String weibo) {
                            ToastUtils.show(getContext(), "分享成功");
                        }

                        @Override
                        public void onError(String weibo, Throwable error) {
                            ToastUtils.show(getContext(), "分享失败");
                        }

                        @Override
                        public void onCancel(String weibo) {

                        }
                    });
        } else if (position == 3) {
            // Positions 3 and 4 send the downloaded picture path and the constant 4 to the share
            // module.
            getThirdShareModule().shareToWechat(title + "，快来看看", contentStr, picturePath,
                    WebUrlConfig.getMateWebUrl(mGetMateDetailBean.mateInfo.user.uid, mGetMateDetailBean.mateInfo.id, WebUrlConfig.SHARE_FROM_WECHAT), 4, new ShareUtils.PlatformShareListener() {
                        @Override
                        public void onComplete(String weibo) {
                            ToastUtils.show(getContext(), "分享成功");
                        }

                        @Override
                        public void onError(String weibo, Throwable error) {
                            ToastUtils.show(getContext(), "分享失败");
                        }

                        @Override
                        public void onCancel(String weibo) {

                        }
                    });
        } else if (position == 4) {
            // Here the quoted content is the title and the description is a single space.
            getThirdShareModule().shareToWechatMoments(contentStr, " ", picturePath,
                    WebUrlConfig.getMateWebUrl(mGetMateDetailBean.mateInfo.user.uid, mGetMateDetailBean.mateInfo.id, WebUrlConfig.SHARE_FROM_WECHAT_MONENTS), 4, new ShareUtils.PlatformShareListener() {
                        @Override
                        public void onComplete(String weibo) {
                            ToastUtils.show(getContext(), "分享成功");
                        }

                        @Override
                        public void onError(String weibo, Throwable error) {
                            ToastUtils.show(getContext(), "分享失败");
                        }

                        @Override
                        public void onCancel(String weibo) {

                        }
                    });
        }
    }

    @Override
    public void onResume() {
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

    /**
     * Null-safe, since each controller field is null until its first request.
     */
    private void cancleController(Controller controller) {
        if (controller != null) {
            controller.cancelController();
        }
    }

    @Override
    protected void onRelease() {
        // Cancels every pending request so no callback touches views after release, then stops
        // receiving events.
        super.onRelease();
        cancleController(mLastGetMateDetailController);
        cancleController(mLastGetReviewListController);
        cancleController(mLastCollectContreller);
        cancleController(mLastDeleteController);
        cancleController(mLastRepotrController);
        cancleController(mLastReviewController);
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
    }

    /**
     * Removes the deleted review if it is held, lowers the count and redraws the count row.
     * Example: the review at list index 4 sits at adapter position 4 + 3 = 7, so row 7 is removed.
     */
    public void onEventMainThread(DeleteMateReviewEvent event) {
        for (int i = 0; i < mMateReviewList.size(); i++) {
            AdoptMateReviewBean detailBean = mMateReviewList.get(i);
            if (detailBean.reviewId == event.reviewId) {
                mMateReviewList.remove(detailBean);
                mReviewNum -= 1;
                mRecyclerAdapter.notifyItemChanged(2);
                mRecyclerAdapter.notifyItemRemoved(i + 2 + 1);
                break;
            }
        }
    }

    /**
     * Only the follow flag on the poster's user bean changes; no row is redrawn here.
     */
    public void onEventMainThread(AttentionEvent event) {
        if (mGetMateDetailBean != null && mGetMateDetailBean.mateInfo != null && event.user.uid == mGetMateDetailBean.mateInfo.user.uid) {
            mGetMateDetailBean.mateInfo.user.setAttention(true);
        }
    }

    public void onEventMainThread(UnAttentionEvent event) {
        if (mGetMateDetailBean != null && mGetMateDetailBean.mateInfo != null && event.user.uid == mGetMateDetailBean.mateInfo.user.uid) {
            mGetMateDetailBean.mateInfo.user.setAttention(false);
        }
    }

    /**
     * Copies a changed note and nickname onto the poster and onto any review author or replied-to
     * user with the same uid, then redraws all rows; the redraw is skipped when there are no
     * reviews.
     */
    public void onEventMainThread(UserNoteEvent event) {
        if (mGetMateDetailBean != null && mGetMateDetailBean.mateInfo != null && mGetMateDetailBean.mateInfo.user != null) {
            if (mGetMateDetailBean.mateInfo.user.uid == event.user.uid) {
                mGetMateDetailBean.mateInfo.user.note = event.user.note;
                mGetMateDetailBean.mateInfo.user.nickName = event.user.nickName;
            }
            if (mMateReviewList != null && mMateReviewList.size() > 0) {
                for (AdoptMateReviewBean reviewBean : mMateReviewList) {
                    if (reviewBean.user != null && reviewBean.user.uid == event.user.uid) {
                        reviewBean.user.note = event.user.note;
                        reviewBean.user.nickName = event.user.nickName;
                    }
                    if (reviewBean.atUser != null && reviewBean.atUser.uid == event.user.uid) {
                        reviewBean.atUser.note = event.user.note;
                        reviewBean.atUser.nickName = event.user.nickName;
                    }
                }
                mRecyclerAdapter.notifyDataSetChanged();
            }

        }
    }

    /**
     * Rows are fixed by position rather than by data type: 0 images, 1 pet info, 2 review count,
     * then one row per review. Its view holders read the activity's fields directly.
     */
    private class MateDetailAdapter extends HeaderRecyclerViewAdapter<RecyclerView.ViewHolder, Object, AdoptMateReviewBean, Object> {

        static final int TYPE_IMG = 1;
        static final int TYPE_PET_INFO = 2;
        static final int TYPE_REVIEW_NUM = 3;
        static final int TYPE_REVIEW = 4;

        @Override
        protected RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType) {
            return null;
        }

        @Override
        protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            // Any view type outside the four known ones gets an empty placeholder view.
            return viewType == TYPE_IMG ? new PetImgViewHolder(getLayoutInflater().inflate(R.layout.adopt_img_view, mRecyclerView, false)) :
                    viewType == TYPE_PET_INFO ? new PetInfoViewHolder(new MatePetInfoView(getActivity())) :
                            viewType == TYPE_REVIEW_NUM ? new ReviewNumViewHolder(getLayoutInflater().inflate(R.layout.text_line, mRecyclerView, false)) :
                                    viewType == TYPE_REVIEW ? new ReviewViewHolder(getLayoutInflater().inflate(R.layout.share_detail_list_item, mRecyclerView, false)) :
                                            new RecyclerView.ViewHolder(new View(getActivity())) {
                                            };
        }

        @Override
        protected RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent, int viewType) {
            // The load-more view is the footer and is shared, so only the visibility and text set
            // in getMateReviewList change what it shows.
            mLoadMoreView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new FootViewHolder(mLoadMoreView);
        }

        @Override
        protected void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        protected void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Each holder binds itself from the activity's fields; only review rows need the
            // position to find their review.
            if (holder instanceof PetImgViewHolder) {
                ((PetImgViewHolder) holder).bindData();
            } else if (holder instanceof PetInfoViewHolder) {
                ((PetInfoViewHolder) holder).bindData();
            } else if (holder instanceof ReviewNumViewHolder) {
                ((ReviewNumViewHolder) holder).bindData();
            } else if (holder instanceof ReviewViewHolder) {
                ((ReviewViewHolder) holder).bindData(position);
            }
        }

        @Override
        protected void onBindFooterViewHolder(RecyclerView.ViewHolder holder, int position) {

        }

        // Rows: images, pet info, review count, then one row per review
        @Override
        public int getItemViewType(int position) {
            // Example: with 5 reviews, positions 3 to 7 are reviews since 7 < 5 + 3, and 8 would
            // be -1.
            return position == 0 ? TYPE_IMG : position == 1 ? TYPE_PET_INFO : position == 2 ? TYPE_REVIEW_NUM : position < mMateReviewList.size() + 3 ? TYPE_REVIEW : -1;
        }

        @Override
        public int getItemCount() {
            // With no reviews only the image and pet info rows exist, so the count row is hidden
            // until a review is present; otherwise 3 fixed rows plus one per review.
            return mMateReviewList.isEmpty() ? 2 : mMateReviewList.size() + 3;
        }
    }

    private class FootViewHolder extends RecyclerView.ViewHolder {

        public FootViewHolder(View itemView) {
            super(itemView);
        }
    }

    private class PetInfoViewHolder extends RecyclerView.ViewHolder {

        private MatePetInfoView mMatePetInfoView;

        public PetInfoViewHolder(MatePetInfoView itemView) {
            super(itemView);
            mMatePetInfoView = itemView;
            mMatePetInfoView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        /**
         * The click listener is set only after the detail exists, so the pet and poster handlers
         * can read mGetMateDetailBean.mateInfo.
         */
        public void bindData() {
            if (mGetMateDetailBean != null) {
                mMatePetInfoView.bindView(mGetMateDetailBean);
                mMatePetInfoView.setOnViewClickListener(new MatePetInfoView.OnViewClickListener() {
                    @Override
                    public void onCollect() {
                        setCollected();
                    }

                    @Override
                    public void onComment() {
                        // Opening the comment bar is skipped when InterceptUtils.interceptAvatar()
                        // returns true.
                        if (!InterceptUtils.interceptAvatar()) {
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
                        MateDetailBean detailBean = mGetMateDetailBean.mateInfo;
                        PetSpaceActivity.launch(getActivity(), detailBean.pet.id, detailBean.user.uid, detailBean.user, true);
                    }

                    @Override
                    public void onClickPublishUser() {
                        MateDetailBean detailBean = mGetMateDetailBean.mateInfo;
                        UserSpaceActivity.launch(getActivity(), detailBean.user.uid, detailBean.user);
                    }
                });
            }
        }

    }

    /**
     * Shows mReviewNum followed by a fixed "reviews" label; it is redrawn as row 2 whenever the
     * count changes.
     */
    private class ReviewNumViewHolder extends RecyclerView.ViewHolder {

        private final TextView mNumTextView;

        public ReviewNumViewHolder(View itemView) {
            super(itemView);
            mNumTextView = (TextView) itemView.findViewById(R.id.text_line_text_view);
        }

        public void bindData() {
            mNumTextView.setText(mReviewNum + "条评论");
        }
    }

    private class PetImgViewHolder extends RecyclerView.ViewHolder {

        public PetImgViewHolder(View itemView) {
            super(itemView);
            // Stores the carousel in the activity field so onResume and onPause can start and stop
            // its scrolling.
            mScrollImageView = (ScrollImageView) itemView.findViewById(R.id.scroll_imgview);
        }

        public void bindData() {
            // Binding is skipped until the posting and its image list exist.
            if (mGetMateDetailBean != null && mGetMateDetailBean.mateInfo != null && mGetMateDetailBean.mateInfo.imageUrls != null) {
                mScrollImageView.bindData(mGetMateDetailBean.mateInfo.imageUrls, getActivity());
            }
        }
    }

    /**
     * Binds one review: avatar, name, time, content (with a reply prefix when it answers someone),
     * a divider, and the tap and long-press actions.
     */
    private class ReviewViewHolder extends RecyclerView.ViewHolder {

        /**
         * Tapping the replied-to name opens that user's space.
         */
        private class UserClickSpan implements OnClickableSpanListener {

            private AdoptMateReviewBean reviewBean;

            public UserClickSpan(AdoptMateReviewBean reviewBean) {
                this.reviewBean = reviewBean;
            }

            @Override
            public void onClick(TextView textView, String clickText) {
                UserSpaceActivity.launch(getActivity(), reviewBean.atUser.uid, reviewBean.atUser);
            }
        }

        public View rootView;
        public UserAvatarView commentIcon;
        public TextView commentName;
        public TextView commentContent;
        public TextView commentTime;
        public View commentLine;

        public ReviewViewHolder(View itemView) {
            super(itemView);
            rootView = itemView.findViewById(R.id.root_view);
            commentIcon = (UserAvatarView) itemView.findViewById(R.id.comment_icon);
            commentName = (TextView) itemView.findViewById(R.id.comment_user);
            commentContent = (TextView) itemView.findViewById(R.id.comment_content);
            commentTime = (TextView) itemView.findViewById(R.id.comment_time);
            commentLine = itemView.findViewById(R.id.line);
            // Caps the name width at the screen width minus 140dp so a long name cannot push out
            // the rest of the row.
            commentName.setMaxWidth(ScreenUtils.getScreenWidth(getContext()) - ScreenUtils.dp2px(getContext(), 140));
        }

        public void bindData(int position) {
            // Removes the three fixed rows from the adapter position. Example: position 3 binds
            // review 0 and position 7 binds review 4.
            final int index = position - 2 - 1;
            if (index >= 0 && !mMateReviewList.isEmpty()) {
                final AdoptMateReviewBean reviewBean = mMateReviewList.get(index);
                if (reviewBean != null && reviewBean.user != null) {

                    // The last review hides its divider but keeps the space it takes, so row
                    // heights do not change.
                    if (index == mMateReviewList.size() - 1) {
                        commentLine.setVisibility(View.INVISIBLE);
                    } else {
                        commentLine.setVisibility(View.VISIBLE);
                    }

                    if (reviewBean.user != null) {
                        commentIcon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(reviewBean.user.icon)),
                                reviewBean.user.isAuthFlag(), reviewBean.user.isAuthFlagSpecial());
                        commentName.setText(reviewBean.user.nickName);
                    }

                    // A reply reads as the reply prefix, the target's nickname as a coloured
                    // clickable span, then " : " and the content.
                    if (reviewBean.atUser != null) {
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
                    final OnClickListener reviewOnClickListener = new OnClickListener() {
                        @Override
                        public void onClickNotFast(View v) {
                            if (!InterceptUtils.interceptAvatar()) {
                                // Tapping someone else's review switches the bar to reply mode for
                                // that review and clears any typed text; tapping one's own review
                                // does nothing.
                                if (reviewBean.user != null && reviewBean.user.uid != getLoginAccount().getUid()) {
                                    mCommentInputBar.setCommentInputBarListener(new CustomCommentInputBarChangeListener(reviewBean, index));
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

                    final View.OnLongClickListener reviewOnLongClickListener = new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // Only the review's author or the posting's owner gets a delete item;
                            // anyone else can only copy the text.
                            if (reviewBean.user.uid != getLoginAccount().getUid() && (mGetMateDetailBean.mateInfo == null
                                    || mGetMateDetailBean.mateInfo.user == null || mGetMateDetailBean.mateInfo.user.uid != getLoginAccount().getUid())) {
                                new MaterialDialog.Builder(getActivity())
                                        .items(new String[]{"复制"})
                                        .itemsCallback(new MaterialDialog.ListCallback() {
                                            @Override
                                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                                if (which == 0) {
                                                    Helper.setPrimaryClip(getContext(), reviewBean.content);
                                                }
                                            }
                                        })
                                        .show();
                            } else {
                                new MaterialDialog.Builder(getActivity())
                                        .items(new String[]{"复制", "删除"})
                                        .itemsCallback(new MaterialDialog.ListCallback() {
                                            @Override
                                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                                if (which == 0) {
                                                    Helper.setPrimaryClip(getContext(), reviewBean.content);
                                                } else if (which == 1) {
                                                    // Only the server request is made here; the row is
                                                    // removed from the list when a DeleteMateReviewEvent
                                                    // arrives.
                                                    AdoptMateController.getInstance().mateDelReview(getLoginAccount(), reviewBean.reviewId, new Listener<Boolean>() {
                                                        @Override
                                                        public void onNext(Controller controller, Boolean aBoolean, Object... attachments) {
                                                            super.onNext(controller, aBoolean, attachments);
                                                            ToastUtils.show(getActivity(), "删除成功");
                                                        }

                                                        @Override
                                                        public void onError(Controller controller, ClientException e) {
                                                            super.onError(controller, e);
                                                            ToastUtils.show(getActivity(), "删除失败");
                                                        }
                                                    });
                                                }
                                            }
                                        })
                                        .show();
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
     * Decides what a sent message becomes. The no-argument form posts a plain comment on the mate
     * (type 1, at-user and target review ids 0); the other form replies to one review (type 2) and
     * remembers its list index for scrolling.
     */
    private class CustomCommentInputBarChangeListener implements CommentInputBar.CommentInputBarChangeListener {

        private AdoptMateReviewBean mAdoptMateReviewBean;
        private int mReviewType;
        private int mSelectPosition;
        long mAtUserId = 0;
        long mToReviewId = 0;

        public CustomCommentInputBarChangeListener() {
            // 1: comment on the mate post
            mReviewType = 1;
        }

        public CustomCommentInputBarChangeListener(AdoptMateReviewBean adoptMateReviewBean, int position) {
            mSelectPosition = position;
            // 2: reply to another review
            mReviewType = 2;
            mAtUserId = adoptMateReviewBean.user.uid;
            mToReviewId = adoptMateReviewBean.reviewId;
            mAdoptMateReviewBean = adoptMateReviewBean;
        }

        @Override
        public void onInputShowStatusChange(boolean show) {
            if (show) {
                // Only replies scroll; a plain comment keeps the default index 0 but is excluded
                // by the type check. The target row is the index plus 3.
                if (mSelectPosition >= 0 && mReviewType == 2) {
                    mRecyclerView.scrollToPosition(mSelectPosition + 2 + 1);
                }

                // The mask is made visible when the fade starts, so it catches touches at once.
                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mInputMaskView, "alpha", 0.15f, 1);
                objectAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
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
                // Closing the bar always returns it to plain comment mode with the default hint,
                // hides it and restores the contact button.
                mCommentInputBar.resetInputEditText();
                mCommentInputBar.setInputEditTextHint("添加评论");
                mCommentInputBar.setCommentInputBarListener(new CustomCommentInputBarChangeListener());
                mCommentInputBar.setVisibility(View.GONE);
                setButtonLayoutVisible();

                // The mask is set to GONE only after the fade ends, so it stays visible and keeps
                // taking touches during the fade.
                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mInputMaskView, "alpha", 1, 0);
                objectAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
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
        public void onInputMessage(final CharSequence message) {
            // Blank or whitespace-only input is ignored, and more than 500 characters only shows a
            // "text too long" toast.
            if (!TextUtils.isEmpty(message.toString().trim())) {
                if (message.length() > 500) {
                    ToastUtils.show(getContext(), "输入文字过长");
                } else {
                    // A new post cancels any still-pending one before sending.
                    cancleController(mLastReviewController);
                    mLastReviewController = AdoptMateController.getInstance().mateReview(getLoginAccount(),
                            mReviewType, mMateId, message.toString(), mAtUserId, mToReviewId,
                            new Listener<AdoptMateReviewResultBean>() {

                                @Override
                                public void onNext(Controller controller, AdoptMateReviewResultBean resultBean, Object... attachments) {
                                    super.onNext(controller, resultBean, attachments);
                                    // The posted review is built locally from the server's ids and
                                    // the current user, and marked isLocal so the next page load
                                    // drops it.
                                    AdoptMateReviewBean bean = new AdoptMateReviewBean();
                                    bean.reviewId = resultBean.reviewId;
                                    bean.toReviewId = resultBean.toReviewId;
                                    bean.user = getLoginAccount().makeUserBean();
                                    if (mAdoptMateReviewBean != null) {
                                        bean.atUser = mAdoptMateReviewBean.user;
                                    }
                                    bean.content = message.toString();
                                    bean.reviewTime = System.currentTimeMillis();
                                    bean.isLocal = true;

                                    mMateReviewList.add(bean);
                                    mReviewNum++;

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The count has already grown when this runs. Example:
                                            // with 5 reviews and 1 more added, the count is 9, so
                                            // row 8 (the new review) and row 7 (the old last
                                            // review, whose divider now shows) are redrawn, then
                                            // row 2 for the count.
                                            mRecyclerAdapter.notifyItemChanged(mRecyclerAdapter.getItemCount() - 1);
                                            mRecyclerAdapter.notifyItemChanged(mRecyclerAdapter.getItemCount() - 2);
                                            if (mMateReviewList.size() > 1) {
                                                mRecyclerAdapter.notifyItemChanged(1 + 1);
                                            }
                                        }
                                    }, 300);

                                }

                                @Override
                                public void onError(Controller controller, ClientException e) {
                                    super.onError(controller, e);
                                    ToastUtils.show(getContext(), e.getDetail());
                                }

                            });
                    // The bar is reset to plain comment mode as soon as the request is sent,
                    // without waiting for its result.
                    mCommentInputBar.resetInputEditText();
                    mCommentInputBar.setInputEditTextHint("添加评论");
                    mCommentInputBar.setCommentInputBarListener(new CustomCommentInputBarChangeListener());
                }
            }
        }
    }
}

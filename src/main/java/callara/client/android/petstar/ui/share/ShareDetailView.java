/*
 * Shows one image or video share inside a FrameLayout hosted by a PetstarActivity. The screen has
 * an author header, the share's text, like and comment controls, and a paged list of reviews below
 * it. Callers build the view, call setup with a share id to join the common event bus and start
 * loading, and call release to cancel requests, stop animations and leave the bus. The detail
 * request fills mShareDetailBean and redraws the header through refreshShareData. Its network
 * result restarts review paging; each review page lands in mShareReviews, which is copied into the
 * list adapter. Event-bus handlers keep the bean, likes and reviews in step with likes, reviews,
 * follows and name changes made elsewhere, and one CommentInputBar is switched between plain
 * comments and replies to a chosen user.
 */
package callara.client.android.petstar.ui.share;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.iwgang.simplifyspan.SimplifySpanBuild;
import cn.iwgang.simplifyspan.other.OnClickableSpanListener;
import cn.iwgang.simplifyspan.unit.SpecialClickableUnit;
import cn.iwgang.simplifyspan.unit.SpecialTextUnit;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import callara.client.android.library.WebUrlConfig;
import callara.client.android.library.bean.IdBean;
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
import callara.client.android.library.events.UnAttentionEvent;
import callara.client.android.library.events.person.UserNoteEvent;
import callara.client.android.library.events.share.ShareDelReviewEvent;
import callara.client.android.library.events.share.ShareLikeEvent;
import callara.client.android.library.events.share.ShareReviewEvent;
import callara.client.android.library.events.share.ShareUnLikeEvent;
import callara.client.android.library.exception.HttpException;
import callara.client.android.library.http.bean.GetShareReviewsBean;
import callara.client.android.library.statistics.CommonStatistics;
import callara.client.android.library.statistics.MomentStatisticEvent;
import callara.client.android.petstar.InterceptUtils;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.module.ThirdShareModule;
import callara.client.android.petstar.ui.ShowImagesActivity;
import callara.client.android.petstar.ui.input.CommentInputBar;
import callara.client.android.petstar.ui.person.UserSpaceActivity;
import callara.client.android.petstar.ui.pet.PetSpaceActivity;
import callara.client.android.petstar.ui.publicview.ImageShareView;
import callara.client.android.petstar.ui.publicview.ShareLikeListView;
import callara.client.android.petstar.ui.publicview.ShareTitleView;
import callara.client.android.petstar.ui.publicview.UserAvatarView;
import callara.client.android.petstar.ui.publicview.VideoShareView;
import callara.client.android.petstar.ui.share.party.SharePartyDetailAcivity;
import callara.client.android.petstar.ui.video.SinglePlayVideoView;
import callara.client.android.sharelib.ActionShareView;
import callara.client.android.sharelib.ShareUtils;
import callara.client.android.uilibrary.actionsheet.ActionSheet;
import callara.client.android.uilibrary.dialog.DialogUtils;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.uilibrary.mugen.BaseAttacher;
import callara.client.android.uilibrary.mugen.Mugen;
import callara.client.android.uilibrary.mugen.MugenCallbacks;
import callara.client.android.uilibrary.pulltorefresh.PullToRefreshView;
import callara.client.android.uilibrary.utils.EditTextUtil;
import callara.client.android.uilibrary.utils.LimitStringUtil;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.utils.ViewUtils;
import callara.client.android.uilibrary.widget.LoadMoreView;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.Helper;
import callara.client.android.utils.LogUtils;
import callara.client.android.utils.NetworkUtils;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.StringUtils;
import callara.client.android.utils.TimeUtils;
import callara.client.android.utils.UriUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import yourpet.client.android.corelibrary.EventBusUtil;
import yourpet.client.android.corelibrary.ImageDisplayer;

public class ShareDetailView extends FrameLayout {
    private PullToRefreshView mPullToRefreshView;
    private LoadingView mLoadingView;
    private ListView mShareReviewsListView;
    private View mUserInfoLayout;
    private DialogUtils mDialogUtils;
    private ShareTitleView mShareTitleView;
    private ViewGroup mContentViewLayout;
    private TextView mShareContentView;
    private TextView mTimeView;
    private View mHeart;
    private View mHeartLeft;
    private View mHeartRight;
    private TextView mCommentCountView;
    private ShareLikeListView mLikesUserListLayout;
    private TextView mLikeView;
    private TextView mCommentView;
    private TextView mShareView;
    private ActionShareView mActionShareView;

    private View mInputMaskView;
    private CommentInputBar mCommentInputBar;

    private AnimatorSet mShowLikeAnimatorSet;
    private AnimatorSet mHideLikeAnimatorSet;
    private BaseAttacher mLoadMoreAttacher;

    private LayoutInflater mLayoutInflater;

    /**
     * Master list of the reviews on screen: server pages in order, plus reviews posted locally
     * appended at the end. The adapter holds only a copy, so every structural change here must be
     * followed by setData or the list will not change.
     */
    private final LinkedList<ShareReviewBean> mShareReviews = new LinkedList<>();

    private final ShareCommentsListAdapter mShareCommentsListAdapter = new ShareCommentsListAdapter();

    private ShareBean mShareDetailBean;
    private LoadMoreView mLoadMoreView;

    /**
     * Id of the review to scroll to when the first page arrives; it is only read together with
     * mCommentUser.
     */
    private long mJumpReviewId;
    /**
     * When true, the first successful page scrolls the list to row 1, the first review just below
     * the header, and the flag then clears itself.
     */
    private boolean mIsMovetoComment;

    /**
     * Set while a review page request is running and cleared on success or failure; the load-more
     * attacher reads it through isLoading().
     */
    private boolean isLoading;
    /**
     * Page number the next review request asks for. initReviewData resets it to 1 and each
     * successful network page adds one, so values above 1 mean appending rather than replacing.
     */
    private int mPageNextNo = 1;
    private final int mPageSize = 30;
    private boolean isUsed;
    private boolean isAutoPlay = true;//当前界面是否自动播放

    private int mFlag;
    private boolean isSelecet;

    private PetstarActivity mActivity;

    /**
     * Latest review and detail requests. Starting a new request cancels the previous one so an
     * older response cannot overwrite newer data, and release cancels both.
     */
    private Controller mLastReviewsController;
    private Controller mLastDetailController;
    private long mShareId;
    /**
     * User to reply to when the view was opened from a review. It is consumed, set to null, the
     * first time page one of the reviews loads.
     */
    private UserBean mCommentUser;

    /**
     * Receives the share detail request. A cached result is drawn at once, and the network result
     * replaces it and restarts the review list. A failure chooses its screen by whether anything
     * is already displayed.
     */
    private Listener<ShareBean> mShareDetailListener = new Listener<ShareBean>() {

        @Override
        public void onStart(Controller controller) {
            // Draws whatever bean is already held, such as one passed to setup, before any result
            // arrives; with none it clears the header.
            refreshShareData();
        }

        @Override
        public void onCacheComplete(Controller controller, ShareBean result, Object... otherResults) {
            mShareDetailBean = result;
            refreshShareData();
        }

        @Override
        public void onCacheFail(Controller controller) {
            // The spinner shows only when there is nothing to display; a bean from setup stays
            // visible instead.
            if (mShareDetailBean == null) {
                mLoadingView.setLoading(R.string.loading);
            }
        }

        @Override
        public void onNext(Controller controller, ShareBean result, Object... otherResults) {
            mShareDetailBean = result;
            refreshShareData();
            // Reviews restart from page one after every fresh detail load, pull to refresh
            // included. The first controller parameter, read as a boolean, decides whether that
            // review request may use cache.
            initReviewData((boolean) controller.getParams()[0]);
            mLoadingView.setLoading(false);
        }

        @Override
        public void onError(Controller controller, ClientException error) {
            mPullToRefreshView.setRefreshFail();
            // Error code 6103 gets the deleted-content screen: video stops, the input bar goes
            // away and the host is told to hide its more button. Other errors show a retry screen
            // only when no bean is displayed, otherwise just a toast.
            if(error instanceof HttpException && error.getCode() == 6103){
                stopPlayVideo();
                mLoadingView.setNoDataVisible("您查看的内容已被删除了!");
                mCommentInputBar.setVisibility(GONE);
                //隐藏更多图标
                if(mShareDetailViewListener != null) {
                    mShareDetailViewListener.onHideMoreBar(ShareDetailView.this);
                }
            } else if (mShareDetailBean == null) {
                stopPlayVideo();
                mLoadingView.setLoadFailVisible(error.getDetail());
                // Retry from the fail view goes to the network directly, with cache not allowed.
                mLoadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewClickFailListener() {
                    @Override
                    public void onClickFailView() {
                        loadShareData(false);
                    }
                });
            } else {
                ToastUtils.show(getContext(), error.getDetail());
            }
        }
    };

    /**
     * Handles each review page. Page one replaces mShareReviews and later pages append to it. The
     * footer and the load-more attacher are switched on or off from the total count the server
     * returns.
     */
    private Listener<GetShareReviewsBean> mShareReviewsListener = new Listener<GetShareReviewsBean>() {

        @Override
        public void onStart(Controller controller) {
            // Each callback stops early when getContext() returns null.
            if (getContext() == null) {
                return;
            }
            isLoading = true;
            // The footer stays hidden while page one loads; from page two on it shows the loading
            // text.
            if (mPageNextNo <= 1) {
                mLoadMoreView.setVisibility(View.GONE);
            } else {
                mLoadMoreView.setVisibility(View.VISIBLE);
                mLoadMoreView.loadMoreText();
            }
        }

        @Override
        public void onCacheComplete(Controller controller, GetShareReviewsBean result, Object... otherResults) {
            if (getContext() == null) {
                return;
            }
            // Only onNext advances mPageNextNo, so when the network page one follows, it clears
            // these cached rows again before adding its own.
            if (mPageNextNo <= 1) {
                mShareReviews.clear();
            }
            if (result.reviews != null && !result.reviews.isEmpty()) {
                mShareReviews.addAll(result.reviews);
                mShareCommentsListAdapter.setData(mShareReviews);
            }
        }

        @Override
        public void onNext(Controller controller, GetShareReviewsBean result, Object... otherResults) {
            if (getContext() == null) {
                return;
            }
            if (mPageNextNo <= 1) {
                mShareReviews.clear();
            } else {
                // Before a later page is appended, reviews added by the ShareReviewEvent handler
                // (flagged isLocal) are dropped, leaving only rows that came from review pages.
                Iterator<ShareReviewBean> shareReviewBeanIterator = mShareReviews.iterator();
                while (shareReviewBeanIterator.hasNext()){
                    ShareReviewBean shareReviewBean = shareReviewBeanIterator.next();
                    if(shareReviewBean.isLocal){
                        shareReviewBeanIterator.remove();
                    }
                }
            }
            if (result != null) {
                if (result.reviews != null && !result.reviews.isEmpty()) {
                    mShareReviews.addAll(result.reviews);
                }

                // setData copies the list, so the adapter needs this call even when the page
                // brought no rows.
                mShareCommentsListAdapter.setData(mShareReviews);

                // Load more stays on only while fewer rows are held than the server's total count.
                // With 30 per page and a count of 75, pages one and two leave 30 and 60 rows and
                // keep it on; page three reaches 75 and turns it off. An empty page also turns it
                // off.
                if (result.reviews != null && !result.reviews.isEmpty()) {
                    if (mShareReviews.size() >= result.count) {
                        mLoadMoreAttacher.setLoadMoreEnabled(false);
                    } else {
                        mLoadMoreAttacher.setLoadMoreEnabled(true);
                        mLoadMoreAttacher.start();
                    }
                } else {
                    mLoadMoreAttacher.setLoadMoreEnabled(false);
                }
            }
            // On page one, if the view was opened to reply to someone other than the logged-in
            // user, the input bar is aimed at that user. The review with mJumpReviewId is looked
            // up so the bar can scroll to it, and its list row is the index plus one because the
            // header is row 0: index 2 becomes row 3. If it is not found, the reply still opens,
            // just without scrolling.
            if(mPageNextNo <= 1 && mCommentUser != null && mCommentUser.uid != mActivity.getLoginAccount().getUid()){
                int position = -1;
                for(int i=0;i<mShareReviews.size();i++){
                    ShareReviewBean reviewBean = mShareReviews.get(i);
                    if(reviewBean.id == mJumpReviewId){
                        position = i;
                        break;
                    }
                }

                if(position >= 0){
                    mCommentInputBar.setCommentInputBarListener(new CustomCommentInputBarChangeListener(mCommentUser, position+1));
                    mCommentInputBar.setInputEditTextHint("回复 "+mCommentUser.nickName+":");
                    mCommentInputBar.showInputKeyBoard();
                    mCommentUser = null;
                } else {
                    mCommentInputBar.setCommentInputBarListener(new CustomCommentInputBarChangeListener(mCommentUser, -1));
                    mCommentInputBar.setInputEditTextHint("回复 "+mCommentUser.nickName+":");
                    mCommentInputBar.showInputKeyBoard();
                    mCommentUser = null;
                }
            }
            if(mPageNextNo <= 1 && mIsMovetoComment){
                mIsMovetoComment = false;
                mShareReviewsListView.setSelection(1);
            }
            // Footer text, refresh state, page counter and loading flag are updated after every
            // successful response, even an empty one.
            mLoadMoreView.noMoreText();
            mPullToRefreshView.setRefreshComplete();
            mPageNextNo++;
            isLoading = false;
        }

        @Override
        public void onError(Controller controller, ClientException error) {
            if (getContext() == null) {
                return;
            }
            // A failure leaves mPageNextNo unchanged and turns load more back on, so the next
            // trigger asks for the same page again.
            mLoadMoreView.noMoreText();
            mPullToRefreshView.setRefreshFail();
            mLoadMoreAttacher.setLoadMoreEnabled(true);
            isLoading = false;
            ToastUtils.show(getContext(), error.getDetail());
        }
    };


    /**
     * Each factory mirrors a constructor. All of them build the views at once but load nothing
     * until setup is called.
     */
    public static ShareDetailView newInstance(PetstarActivity activity) {
        return new ShareDetailView(activity);
    }

    public static ShareDetailView newInstance(PetstarActivity activity, boolean isMoveToCommment) {
        return new ShareDetailView(activity, isMoveToCommment);
    }

    public static ShareDetailView newInstance(PetstarActivity activity, UserBean commentUser, long reviewId) {
        return new ShareDetailView(activity, commentUser, reviewId);
    }

    public ShareDetailView(PetstarActivity activity) {
        super(activity);
        mActivity = activity;
        initView();
    }

    /**
     * commentUser and reviewId make the first review page open a reply to that user, scrolled to
     * that review when it is in the page.
     */
    public ShareDetailView(PetstarActivity activity, UserBean commentUser, long reviewId) {
        super(activity);
        mActivity = activity;
        mCommentUser = commentUser;
        mJumpReviewId = reviewId;
        initView();
    }

    /**
     * isMovetoComment makes the first review page scroll the list to its first review.
     */
    public ShareDetailView(PetstarActivity activity, boolean isMovetoComment) {
        super(activity);
        mActivity = activity;
        mIsMovetoComment = isMovetoComment;
        initView();
    }

    public void setUsed(boolean isUsed) {
        this.isUsed = isUsed;
    }

    public boolean isUsed() {
        return isUsed;
    }

    public void setFlag(int f){
        mFlag = f;
    }
    public int getFlag(){
        return mFlag;
    }
    /**
     * refreshShareData reads this to decide whether to schedule autoPlayVideo after drawing a
     * bean.
     */
    public void setAutoPlay(boolean isAutoPlay){
        this.isAutoPlay = isAutoPlay;
    }

    public boolean isAutoPlay() {
        return isAutoPlay;
    }

    /**
     * Only the first child of the content container is checked, because refreshShareData puts at
     * most one image or video view there; for an image share this call does nothing.
     */
    public void setAllowPlay(boolean isAllowPlay){
        if(mContentViewLayout.getChildCount() > 0) {
            View view = mContentViewLayout.getChildAt(0);
            if(view instanceof VideoShareView){
                VideoShareView contentView = (VideoShareView)view;
                contentView.setAllowPlay(isAllowPlay);
            }
        }
    }

    /**
     * Inflates the layout into this view and wires the list, header, input bar, pull to refresh
     * and load more. Every constructor calls it once, before any share data exists.
     */
    private void initView() {
        mLayoutInflater = LayoutInflater.from(getContext());
        mLayoutInflater.inflate(R.layout.fragment_share_detail, this);

        // The footer is created in code and starts hidden; the review listener shows it from page
        // two on.
        mLoadMoreView = new LoadMoreView(getContext());
        mLoadMoreView.noMoreText();
        mLoadMoreView.setVisibility(GONE);

        mLoadingView = (LoadingView) findViewById(R.id.loadingView);
        mShareReviewsListView = (ListView) findViewById(R.id.list_view);
        mShareReviewsListView.setDividerHeight(0);
        // Positions here count the header, so row 0 is the header. Through the header-wrapping
        // adapter, header and footer rows give a null item, which the null check skips. A tap on
        // another user's review opens a reply to that user, scrolled to the same row.
        mShareReviewsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (InterceptUtils.interceptAvatar()) {
                    return;
                }
                if (position >= 0 || position < parent.getAdapter().getCount()) {
                    final ShareReviewBean shareReviewBean = (ShareReviewBean) parent.getAdapter().getItem(position);
                    if (shareReviewBean != null && shareReviewBean.user != null && shareReviewBean.user.uid != mActivity.getLoginAccount().getUid()) {
                        mCommentInputBar.setCommentInputBarListener(new CustomCommentInputBarChangeListener(shareReviewBean.user, position));
                        mCommentInputBar.resetInputEditText();
                        mCommentInputBar.setInputEditTextHint("回复 "+shareReviewBean.user.nickName+":");
                        mCommentInputBar.showInputKeyBoard();
                        MomentStatisticEvent.sendStatisticEvent(12094, "type", 3);
                    }
                }
            }
        });
        // The && tests bind tighter than ||, so delete is offered when the logged-in user wrote
        // the share (bean and author present) or wrote this review; anyone else only gets copy.
        // Item 0 copies the review text and item 1 deletes it. Header and footer rows give a null
        // item and are ignored, but the press is still consumed by returning true.
        mShareReviewsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final ShareReviewBean shareReviewBean = (ShareReviewBean) parent.getAdapter().getItem(position);
                if(shareReviewBean != null){
                    if(mShareDetailBean != null && mShareDetailBean.user != null
                            && mShareDetailBean.user.uid == mActivity.getLoginAccount().getUid()||
                            (shareReviewBean.user != null && shareReviewBean.user.uid ==mActivity.getLoginAccount().getUid())) {
                        new MaterialDialog.Builder(getContext())
                                .items("复制", "删除")
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                        if(which == 0){
                                            Helper.setPrimaryClip(getContext(), shareReviewBean.content);
                                        } else if(which == 1) {
                                            // Nothing is removed from the list here; the
                                            // ShareDelReviewEvent handler is what removes rows and
                                            // lowers the count.
                                            ShareController.getInstance().deleteShareReview(mActivity.getLoginAccount(), mShareDetailBean, shareReviewBean, null);
                                            StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12097));
                                        }
                                    }
                                })
                                .show();
                    } else {
                        new MaterialDialog.Builder(getContext())
                                .items("复制")
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                        if(which == 0){
                                            Helper.setPrimaryClip(getContext(), shareReviewBean.content);
                                        }
                                    }
                                })
                                .show();
                    }
                }
                return true;
            }
        });

        // The header is inflated with no parent. Header and footer are added before setAdapter,
        // which older ListView versions require.
        View headView = mLayoutInflater.inflate(R.layout.share_detail_head, null);
        mShareReviewsListView.addHeaderView(headView);
        mShareReviewsListView.addFooterView(mLoadMoreView);
        mShareReviewsListView.setAdapter(mShareCommentsListAdapter);

        mUserInfoLayout = headView.findViewById(R.id.user_info_layout);
        // The same view is looked up twice, once as a plain View and once as ShareTitleView.
        mShareTitleView = (ShareTitleView) headView.findViewById(R.id.user_info_layout);
        mContentViewLayout = (ViewGroup) headView.findViewById(R.id.content_layout);
        mTimeView = (TextView) headView.findViewById(R.id.time);
        mShareContentView = (TextView) headView.findViewById(R.id.share_content);
        mCommentCountView = (TextView) headView.findViewById(R.id.text_line_text_view);
        mLikesUserListLayout = (ShareLikeListView) headView.findViewById(R.id.horizontal_user_list);
        mLikeView = (TextView) headView.findViewById(R.id.like_text);
        mCommentView = (TextView) headView.findViewById(R.id.comment_text);
        mShareView = (TextView) headView.findViewById(R.id.share_text);
        mHeart = headView.findViewById(R.id.share_like_heart);
        mHeartLeft = headView.findViewById(R.id.share_like_heart_left);
        mHeartRight = headView.findViewById(R.id.share_like_heart_right);

        mShareTitleView.setShareTitleClickListener(new ShareTitleView.OnShareTitleViewListener() {
            @Override
            public void onClickShareTitle(View v) {
            }

            // Title clicks do nothing. A pet click opens the space of the share's pet together
            // with its author once a bean is loaded.
            @Override
            public void onClickPet(View v) {
                if(mShareDetailBean != null){
                    PetSpaceActivity.launch(mActivity, mShareDetailBean.pet.id, mShareDetailBean.user.uid, mShareDetailBean.user, true);
                }
            }

            // Following toggles on the bean's current state. If the author is already followed,
            // delFriend is sent and type 2 is logged. Otherwise, unless InterceptUtils blocks it,
            // addFriend is sent with an error toast and type 1 is logged. The bean and title are
            // not changed here; only the AttentionEvent and UnAttentionEvent handlers update them.
            @Override
            public void onClickAttention(View v) {
                if(mShareDetailBean != null){
                    int type = 1;
                    if(mShareDetailBean.isAttention()){
                        type = 2;
                        UserController.getInstance().delFriend(mActivity.getLoginAccount(), mShareDetailBean.user, null);
                    } else {
                        if (InterceptUtils.interceptAvatar()) {
                            return;
                        }
                        UserController.getInstance().addFriend(mActivity.getLoginAccount(), mShareDetailBean.user, new Listener<Boolean>() {
                            @Override
                            public void onError(Controller controller, ClientException error) {
                                ToastUtils.show(mActivity, error.getDetail());
                            }
                        });
                    }
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("type", type);
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12087, params));
                }
            }
        });

        mInputMaskView = findViewById(R.id.input_mask);
        // The mask lies over the content while the input bar is open. Any touch on it calls
        // hideAll on the bar and is consumed, so it never reaches the views beneath.
        mInputMaskView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mCommentInputBar.hideAll();
                return true;
            }
        });
        mCommentInputBar = (CommentInputBar) findViewById(R.id.input_bar);
        // Comments are capped at 140 characters. The bar starts in plain-comment mode, with no
        // reply target and no row to scroll to (-1).
        mCommentInputBar.setMaxLength(140);
        mCommentInputBar.requestInputFocus();
        mCommentInputBar.listenKeyBoard();
        mCommentInputBar.resetInputEditText();
        mCommentInputBar.setCommentInputBarListener(new CustomCommentInputBarChangeListener(null, -1));
        mCommentInputBar.setInputEditTextHint("添加评论");
        // The comment button always switches back to a plain comment, clearing any reply target
        // and typed text left from an earlier reply.
        mCommentView.setOnClickListener(new callara.client.android.petstar.ui.publicview.OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                if (InterceptUtils.interceptAvatar()) {
                    return;
                }
                mCommentInputBar.resetInputEditText();
                mCommentInputBar.setInputEditTextHint("添加评论");
                mCommentInputBar.setCommentInputBarListener(new CustomCommentInputBarChangeListener(null, -1));
                mCommentInputBar.showInputKeyBoard();
                MomentStatisticEvent.sendStatisticEvent(12094, "type", 1);
            }
        });

        mPullToRefreshView = (PullToRefreshView) findViewById(R.id.pull_to_refresh);
        // Pull to refresh reloads the detail from the network only; its onNext then restarts the
        // reviews from page one.
        mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                loadShareData(false);
            }
        });

        // The attacher calls loadMoreReviewData for the next page, and isLoading hands it the flag
        // kept by the review listener.
        mLoadMoreAttacher = Mugen.with(mShareReviewsListView, new MugenCallbacks() {
            @Override
            public void onLoadMore() {
                loadMoreReviewData();
            }

            @Override
            public boolean isLoading() {
                return isLoading;
            }
        });
        // The load-more offset is 5 on Wi-Fi and 2 otherwise. It is set once at construction, so a
        // later change of network does not update it.
        if (NetworkUtils.isWifiConnected(getContext())) {
            mLoadMoreAttacher.setLoadMoreOffset(5);
        } else {
            mLoadMoreAttacher.setLoadMoreOffset(2);
        }
    }

    /**
     * Stops when InterceptUtils blocks the action; otherwise it opens the bar in whatever mode it
     * is currently set to.
     */
    public void showInputKeyBoard() {
        if (InterceptUtils.interceptAvatar()) {
            return;
        }
        if(mCommentInputBar != null) {
            mCommentInputBar.showInputKeyBoard();
        }
    }

    /**
     * Ignores a repeat call for the same share id, or a bean whose id matches the one already
     * held, so nothing reloads. Otherwise it stores the id and the optional bean, registers for
     * bus events and loads with cache allowed. The passed bean or cached data therefore shows
     * before the network result.
     */
    public void setup(long shareId, ShareBean shareBean) {
        if (mShareId == shareId || (shareBean != null && mShareDetailBean != null && shareBean.id == mShareDetailBean.id)) {
            return;
        }

        mShareId = shareId;
        mShareDetailBean = shareBean;

        EventBusUtil.getInstance().getCommonEventBus().register(this);
        loadShareData(true);
    }

    /**
     * With f true the view is reset to empty: the id becomes -1 so a later setup loads again, the
     * header is cleared and the list emptied. In every case pending requests are cancelled, the
     * input bar and like animations stop, list clicks and the host listener are dropped, and the
     * view leaves the event bus.
     */
    public void release(boolean f) {
        if(f) {
            mShareId = -1;
            // Clearing the bean first makes refreshShareData take its empty branch, which detaches
            // and removes the image or video view and hides the host's more button.
            mShareDetailBean = null;
            refreshShareData();
            mShareReviews.clear();
            mShareCommentsListAdapter.setData(null);
        }
        if(mLastReviewsController != null){
            mLastReviewsController.cancelController();
        }
        if(mLastDetailController != null){
            mLastDetailController.cancelController();
        }
        if(mCommentInputBar != null) {
            mCommentInputBar.hideAll();
            mCommentInputBar.release();
        }
        if(mShowLikeAnimatorSet != null){
            mShowLikeAnimatorSet.cancel();
        }
        if(mHideLikeAnimatorSet != null){
            mHideLikeAnimatorSet.cancel();
        }
        if(mShareReviewsListView != null) {
            mShareReviewsListView.setOnItemClickListener(null);
            mShareReviewsListView.setOnItemLongClickListener(null);
        }
        mShareDetailViewListener = null;
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
    }

    /**
     * Callbacks to the host: show or hide its more button as a bean appears or goes away, and
     * remove the page once the user confirms deleting the share.
     */
    public static interface ShareDetailViewListener{
        public void onShowMoreBar(ShareDetailView shareDetailView);
        public void onHideMoreBar(ShareDetailView shareDetailView);
        public void onDeleteShare(ShareDetailView shareDetailView, long shareId);
    }

    private ShareDetailViewListener mShareDetailViewListener;

    public void setShareDetailViewListener(ShareDetailViewListener listener) {
        mShareDetailViewListener = listener;
    }

    public void stopPlayVideo(){
        if(mContentViewLayout.getChildCount() > 0) {
            View view = mContentViewLayout.getChildAt(0);
            if(view instanceof VideoShareView){
                VideoShareView contentView = (VideoShareView)view;
                contentView.stopPlay();
            }
        }
    }

    /**
     * Cancels the previous detail request first so an older response cannot land after a newer
     * one. isNeedCache true lets the controller report a cached bean before the network result.
     */
    private void loadShareData(boolean isNeedCache) {
        if(mLastDetailController != null){
            mLastDetailController.cancelController();
            mLastDetailController = null;
        }
        mLastDetailController = ShareController.getInstance().getShareDetail(mActivity.getLoginAccount(), isNeedCache, mShareId, mShareDetailListener);
    }

    /**
     * Restarts paging at page one, so the response replaces the list instead of appending to it.
     */
    private void initReviewData(boolean isNeedCache) {
        mPageNextNo = 1;
        loadReviewData(isNeedCache);
    }

    /**
     * Load more never uses the cache and asks for page mPageNextNo, with the fixed page size of
     * 30.
     */
    private void loadMoreReviewData() {
        loadReviewData(false);
    }

    private void loadReviewData(boolean isNeedCache) {
        if(mLastReviewsController != null){
            mLastReviewsController.cancelController();
            mLastReviewsController = null;
        }
        mLastReviewsController = ShareController.getInstance().getShareReviews(mActivity.getLoginAccount(), isNeedCache, mShareId, mPageNextNo, mPageSize, mShareReviewsListener);
    }

    /**
     * The count label shows only for a positive review count: a count of 3 shows the text, while 0
     * or no bean hides it.
     */
    private void refreshReviewCount(){
        if(mShareDetailBean == null){
            mCommentCountView.setVisibility(GONE);
        } else if (mShareDetailBean.reviewNum > 0) {
            mCommentCountView.setVisibility(VISIBLE);
            mCommentCountView.setText(mShareDetailBean.reviewNum + "条评论");
        } else {
            mCommentCountView.setVisibility(GONE);
        }
    }

    /**
     * Redraws the header from mShareDetailBean. With no bean it hides the text, detaches and
     * removes the content view and tells the host to hide its more button. With a bean it fills
     * author, time, text and count, creates the content view if needed, rebinds it, schedules
     * autoplay and refreshes likes. It runs for the cached result and again for the network
     * result, so repeated calls must be harmless.
     */
    private void refreshShareData() {
        if (mShareDetailBean == null) {
            if(mShareDetailViewListener != null) {
                mShareDetailViewListener.onHideMoreBar(this);
            }
            mTimeView.setVisibility(GONE);
            mShareContentView.setVisibility(GONE);
            refreshReviewCount();
            // Content views are detached from the bean and from their listeners before being
            // removed.
            if(mContentViewLayout.getChildCount() > 0) {
                View view = mContentViewLayout.getChildAt(0);
                if(view instanceof ImageShareView){
                    ImageShareView contentView = (ImageShareView)view;
                    contentView.setupShareBean(null, true);
                    contentView.setOnShareViewListener(null);
                } else if(view instanceof VideoShareView){
                    VideoShareView contentView = (VideoShareView)view;
                    contentView.setupShareBean(null, true, 1.f);
                    contentView.setOnShareViewListener(null);
                }
                mContentViewLayout.removeAllViews();
            }
            mShareView.setOnClickListener(null);
        } else {
            if(mShareDetailViewListener != null) {
                mShareDetailViewListener.onShowMoreBar(this);
            }
            if(mShareDetailBean.user != null) {
                mShareTitleView.setUp(mShareDetailBean, mActivity.getLoginAccount().getUid(), false);
                mShareTitleView.rootView.setOnClickListener(new callara.client.android.petstar.ui.publicview.OnClickListener() {
                    @Override
                    public void onClickNotFast(View v) {
                        if(mShareDetailBean.user != null) {
                            UserSpaceActivity.launch(mActivity, mShareDetailBean.user.uid, mShareDetailBean.user);
                        }
                    }
                });
            }

            mTimeView.setText(TimeUtils.timeFormat(mShareDetailBean.createTime));
            mTimeView.setVisibility(VISIBLE);

            refreshReviewCount();

            // A share tied to an activity gets a clickable #title# prefix in front of its text,
            // which is passed through StringUtils.filterNewline. LinkMovementMethod is what lets
            // the prefix receive taps.
            if (mShareDetailBean.activity != null) {
                String content = mShareDetailBean.content;
                if (!TextUtils.isEmpty(content)) {
                    content = StringUtils.filterNewline(content);
                }
                SimplifySpanBuild spanBuild = new SimplifySpanBuild(getContext(), mShareContentView);
                spanBuild.appendSpecialUnit(new SpecialTextUnit("#" + mShareDetailBean.activity.title + "# ")
                        .setSpecialClickableUnit(new SpecialClickableUnit(new OnClickableSpanListener() {

                            @Override
                            public void onClick(TextView tv, String clickText) {
                                // 已在该活动详情页时不再重复打开
                                if (!(mActivity instanceof SharePartyDetailAcivity) || ((SharePartyDetailAcivity) mActivity).getPartyId() != mShareDetailBean.activity.id) {
                                    SharePartyDetailAcivity.launch(mActivity, mShareDetailBean.activity.id, mShareDetailBean.activity);
                                }
                            }
                        }))
                        .setSpecialTextColor(getResources().getColor(R.color.c507daf))
                );
                spanBuild.appendNormalText(content);
                mShareContentView.setText(spanBuild.build());
                mShareContentView.setVisibility(VISIBLE);
                mShareContentView.setMovementMethod(LinkMovementMethod.getInstance());
            } else if (!TextUtils.isEmpty(mShareDetailBean.content)) {
                mShareContentView.setText(mShareDetailBean.content);
                mShareContentView.setVisibility(VISIBLE);
            } else {
                mShareContentView.setVisibility(GONE);
            }

            // The content view is created only once, and later refreshes, such as the network
            // result after the cached one, reuse it. A type that is neither image nor video gets
            // no content view, and the binding below is skipped.
            if(mContentViewLayout.getChildCount() == 0) {
                if (mShareDetailBean.type == ShareBean.TYPE_IMAGE) {
                    ImageShareView imageShareView = new ImageShareView(getContext());
                    mContentViewLayout.addView(imageShareView, new RelativeLayout.LayoutParams(-1, -1));
                } else if (mShareDetailBean.type == ShareBean.TYPE_VIDEO) {
                    VideoShareView videoShareView = new VideoShareView(getContext());
                    mContentViewLayout.addView(videoShareView, new RelativeLayout.LayoutParams(-1, -1));
                }

            }
            if(mContentViewLayout.getChildCount() > 0) {
                View view = mContentViewLayout.getChildAt(0);
                if(view instanceof ImageShareView){
                    final ImageShareView contentView = (ImageShareView)view;
                    contentView.setupShareBean(mShareDetailBean, true);
                    contentView.setOnShareViewListener(new ImageShareView.OnShareViewListener() {

                        @Override
                        public void onClickContent(View v) {
                            ShowImagesActivity.launch((PetstarActivity) getContext(), mShareDetailBean.url, true);
                        }

                        @Override
                        public void onClickLike(View v) {
                            if (InterceptUtils.interceptAvatar()) {
                                return;
                            }
                            // A like from the media always plays its animation and lights the like
                            // button, but sends a request only when the bean is not yet liked, so
                            // repeated likes make one request.
                            contentView.showLikeAnim();
                            ViewUtils.setLeftDrawable(mLikeView, R.drawable.share_praise_light);
                            if (!mShareDetailBean.isLike()) {
                                ShareController.getInstance().likeShare(mActivity.getLoginAccount(), mShareDetailBean, null);
                            }
                        }
                    });
                } else if(view instanceof VideoShareView){
                    final VideoShareView contentView = (VideoShareView)view;
                    contentView.setupShareBean(mShareDetailBean, true, 1.f);
                    contentView.setOnShareViewListener(new VideoShareView.OnShareViewListener() {

                        // Tapping the video body does nothing here.
                        @Override
                        public void onClickContent(View v) {
                        }

                        @Override
                        public void onClickLike(View v) {
                            if (InterceptUtils.interceptAvatar()) {
                                return;
                            }
                            contentView.showLikeAnim();
                            ViewUtils.setLeftDrawable(mLikeView, R.drawable.share_praise_light);
                            if (!mShareDetailBean.isLike()) {
                                ShareController.getInstance().likeShare(mActivity.getLoginAccount(), mShareDetailBean, null);
                            }
                        }
                    });
                }
            }
            mCommentView.setVisibility(VISIBLE);
            mShareView.setOnClickListener(new callara.client.android.petstar.ui.publicview.OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    showShareView();
                }
            });

            // Autoplay waits 600 ms and is skipped if the activity has been destroyed by then;
            // canAutoPlay still decides inside autoPlayVideo.
            if(isAutoPlay) {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!mActivity.isDestroyedActivity()) {
                            autoPlayVideo();
                        }
                    }
                }, 600l);
            }
            refreshShareLikeData();
        }
    }

    /**
     * Does not start playback itself. It posts a SinglePlayEvent carrying the video view's key on
     * the common event bus, and only when a bean is shown and canAutoPlay agrees.
     */
    public void autoPlayVideo(){
        if(mContentViewLayout.getChildCount() > 0) {
            View view = mContentViewLayout.getChildAt(0);
            if(view instanceof VideoShareView){
                final VideoShareView contentView = (VideoShareView)view;
                if(mShareDetailBean != null && canAutoPlay()) {
                    EventBusUtil.getInstance().getCommonEventBus().post(new SinglePlayVideoView.SinglePlayEvent(contentView.getAutoPlayKey()));
                }
            }
        }
    }

    public boolean isSelecet() {
        return isSelecet;
    }

    public void setSelecet(boolean isSelecet) {
        this.isSelecet = isSelecet;
    }

    /**
     * 根据视频自动播放设置和当前网络判断是否自动播放
     */
    private boolean canAutoPlay() {
        boolean canAutoPlay = false;
        int videoSharePlaySetting = mActivity.getLoginAccount().getVideoSharePlaySetting();
        // 1: 总是自动播放, 0: 从不自动播放, 其他: 仅 WiFi 下自动播放
        if(videoSharePlaySetting == 1 ||
                (NetworkUtils.isWifiConnected(getContext()) && videoSharePlaySetting != 0)) {
            canAutoPlay = true;
            LogUtils.d("VideoAutoPlay","canAutoPlay");
        } else {
            LogUtils.d("VideoAutoPlay","can not AutoPlay");
        }
        return canAutoPlay;
    }

    /**
     * Swaps the like button's click handler to match the current state. A liked share shows the
     * lit icon and unlikes with the breaking-heart animation; otherwise it shows the grey icon and
     * likes with the rising-heart animation. isLike is not changed here; the ShareLikeEvent and
     * ShareUnLikeEvent handlers change it and call back here.
     */
    private void refreshShareLikeData() {
        if(mShareDetailBean != null) {
            if(mShareDetailBean.isLike()) {
                ViewUtils.setLeftDrawable(mLikeView, R.drawable.share_praise_light);
                mLikeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //取消赞
                        showUnLikeAnim(null);
                        ShareController.getInstance().unlikeShare(mActivity.getLoginAccount(), mShareDetailBean, null);
                    }
                });
            } else {
                ViewUtils.setLeftDrawable(mLikeView, R.drawable.share_praise_grey);
                mLikeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //点赞
                        if (InterceptUtils.interceptAvatar()) {
                            return;
                        }
                        showLikeAnim(null);
                        ShareController.getInstance().likeShare(mActivity.getLoginAccount(), mShareDetailBean, null);
                    }
                });
            }
        }

        // The avatar strip is hidden when no users liked the share; otherwise it is rebuilt from
        // the bean's likes list.
        if(mShareDetailBean.likes == null || mShareDetailBean.likes.isEmpty()) {
            mLikesUserListLayout.setVisibility(View.GONE);
        } else {
            mLikesUserListLayout.setVisibility(View.VISIBLE);
            mLikesUserListLayout.bindData(mActivity, mShareDetailBean, true);
        }
    }

    /**
     * The sheet is kept in mActionShareView so onBackKeyDown and hideAll can dismiss it.
     */
    private void showShareView() {
        mActionShareView = ActionShareView.createBuilder(mActivity, mActivity.getSupportFragmentManager()).setCancelableOnTouchOutside(true).show();
        mActionShareView.setActionShareListener(new ActionShareView.ActionShareListener() {
            @Override
            public void onItemClick(int position) {
                downloadPicAndShare(position);
            }
        });
    }

    /**
     * Positions 0, 3 and 4 need a local picture file. The image URL, or a video's attachment, is
     * downloaded through getWebP160PicUrl, and the bundled logo file is used when the download
     * fails or there is no URL. Other positions pass a null file because their branches use URLs.
     */
    private void downloadPicAndShare(final int position) {
        if (mShareDetailBean != null) {
            String shareImageUrl = null;
            if (mShareDetailBean.type == ShareBean.TYPE_IMAGE) {
                shareImageUrl = mShareDetailBean.url;
            } else if (mShareDetailBean.type == ShareBean.TYPE_VIDEO) {
                shareImageUrl = mShareDetailBean.attachment;
            }
            //分享微博、微信好友、微信朋友圈
            if (position == 0 || position == 4 || position == 3) {
                if (!TextUtils.isEmpty(shareImageUrl)) {
                    BusinessControllers.getInstance().downloadPic(mActivity.getLoginAccount(), ImageDisplayer.getWebP160PicUrl(shareImageUrl), new Listener<File>() {
                        @Override
                        public void onNext(Controller controller, File result, Object... otherResults) {
                            share(result, position);
                        }

                        @Override
                        public void onError(Controller controller, ClientException error) {
                            share(new File(ThirdShareModule.LOGO_IMAGE_PATH), position);
                        }
                    });
                } else {
                    share(new File(ThirdShareModule.LOGO_IMAGE_PATH), position);
                }
            } else {
                share((File) null, position);
            }
        }
    }

    /**
     * Builds a title and text by share type, then dispatches on the sheet position: 0
     * shareToWeibo, 1 shareToQQ, 2 shareToQZone, 3 shareToWechat, 4 shareToWechatMoments. Each
     * branch logs its own statistics type and toasts success or failure; a cancel stays silent.
     */
    private void share(File pictureFile, int position) {
        if (mShareDetailBean == null || mShareDetailBean.user == null) {
            return;
        }
        String shareContent = mShareDetailBean.content;
        String shareTitle = "";
        String shareImageUrl = "";
        // Choice of text: an activity title wins as #title#, then the share's own text, then a
        // placeholder for the type. A video also needs the activity title to be non-empty; an
        // image accepts any non-null activity.
        if (mShareDetailBean.type == ShareBean.TYPE_VIDEO) {
            shareTitle = "我分享了有宠的视频";
            shareImageUrl = ImageDisplayer.getS150PicUrl(mShareDetailBean.attachment);
            if (mShareDetailBean.activity != null && !TextUtils.isEmpty(mShareDetailBean.activity.title)) {
                shareContent = "#" + mShareDetailBean.activity.title + "#";
            } else if (TextUtils.isEmpty(mShareDetailBean.content)){
                shareContent ="分享视频";
            } else {
                shareContent = mShareDetailBean.content;
            }
        } else if (mShareDetailBean.type == ShareBean.TYPE_IMAGE) {
            shareImageUrl = ImageDisplayer.getS150PicUrl(mShareDetailBean.url);
            shareTitle = "我分享了有宠的图片";
            if (mShareDetailBean.activity != null) {
                shareContent = "#" + mShareDetailBean.activity.title + "#";
            } else if (TextUtils.isEmpty(mShareDetailBean.content)){
                shareContent ="分享图片";
            } else {
                shareContent = mShareDetailBean.content;
            }
        }

        // For position 0, an image share's own text is wrapped in quotes unless it contains # or
        // is the placeholder, and the placeholder becomes empty. Text hi gives title, the quoted
        // hi, a space, the link and a fixed mention suffix. A video uses its title in place of the
        // placeholder. limitString cuts the text part to 140.
        if (position == 0) {
            StringBuilder shareContentBuilder = new StringBuilder();
            if (mShareDetailBean.type == ShareBean.TYPE_IMAGE) {
                String finalContent = shareContent;
                if (!shareContent.contains("#") && !shareContent.equals("分享图片")) {
                    finalContent = "“" + shareContent + "”";
                }
                shareContentBuilder.append(shareTitle)
                        .append(LimitStringUtil.limitString(shareContent.equals("分享图片") ? "" : finalContent, 140))
                        .append(" ")
                        .append(WebUrlConfig.getShareWebUrl(mShareId, mShareDetailBean.user.uid, WebUrlConfig.SHARE_FROM_MOBILE))
                        .append(" @有宠官方微博");
            } else {
                shareContentBuilder
                        .append(LimitStringUtil.limitString(shareContent.equals("分享视频") ? shareTitle : shareContent, 140))
                        .append(" ")
                        .append(WebUrlConfig.getShareWebUrl(mShareId, mShareDetailBean.user.uid, WebUrlConfig.SHARE_FROM_MOBILE))
                        .append(" @有宠官方微博");
            }
            // pictureFile is not null here because downloadPicAndShare supplies a file for
            // position 0 on every path.
            mActivity.getThirdShareModule().shareToWeibo(shareContentBuilder.toString(), pictureFile.getAbsolutePath(), new ShareUtils.PlatformShareListener() {
                @Override
                public void onComplete(String platName) {
                    ToastUtils.show(getContext(), "分享成功");
                }

                @Override
                public void onError(String platName, Throwable error) {
                    ToastUtils.show(getContext(), "分享失败");
                }

                @Override
                public void onCancel(String platName) {
                }
            });
            MomentStatisticEvent.sendStatisticEvent(12095, "type", 3);
        } else if (position == 1) {
            // QQ and QZone take an image URL instead of a file. An empty URL falls back to the
            // logo path, with the final flag set to true.
            mActivity.getThirdShareModule().shareToQQ(shareTitle, shareContent, TextUtils.isEmpty(shareImageUrl) ? ThirdShareModule.LOGO_IMAGE_PATH : shareImageUrl, WebUrlConfig.getShareWebUrl(mShareId, mShareDetailBean.user.uid, WebUrlConfig.SHARE_FROM_QQ), TextUtils.isEmpty(shareImageUrl), new ShareUtils.PlatformShareListener() {
                @Override
                public void onComplete(String platName) {
                    ToastUtils.show(getContext(), "分享成功");
                }

                @Override
                public void onError(String platName, Throwable error) {
                    ToastUtils.show(getContext(), "分享失败");
                }

                @Override
                public void onCancel(String platName) {
                }
            });
            MomentStatisticEvent.sendStatisticEvent(12095, "type", 1);
        } else if (position == 2) {
            // QZone gets a blank title and the text cut by EditTextUtil.limitString at 80.
            mActivity.getThirdShareModule().shareToQZone(" ", EditTextUtil.limitString(shareContent, 80, false), TextUtils.isEmpty(shareImageUrl) ? ThirdShareModule.LOGO_IMAGE_PATH : shareImageUrl, WebUrlConfig.getShareWebUrl(mShareId, mShareDetailBean.user.uid, WebUrlConfig.SHARE_FROM_QZONE), TextUtils.isEmpty(shareImageUrl), new ShareUtils.PlatformShareListener() {
                @Override
                public void onComplete(String platName) {
                    ToastUtils.show(getContext(), "分享成功");
                }

                @Override
                public void onError(String platName, Throwable error) {
                    ToastUtils.show(getContext(), "分享失败");
                }

                @Override
                public void onCancel(String platName) {
                }
            });
            MomentStatisticEvent.sendStatisticEvent(12095, "type", 2);

        } else if (position == 3) {
            // WeChat friends get the title and text with the downloaded file. Moments below get
            // the text cut at 80 in the first slot and a blank second slot.
            mActivity.getThirdShareModule().shareToWechat(shareTitle, shareContent, pictureFile.getAbsolutePath(), WebUrlConfig.getShareWebUrl(mShareId, mShareDetailBean.user.uid, WebUrlConfig.SHARE_FROM_WECHAT), 4, new ShareUtils.PlatformShareListener() {
                @Override
                public void onComplete(String platName) {
                    ToastUtils.show(getContext(), "分享成功");
                }

                @Override
                public void onError(String platName, Throwable error) {
                    ToastUtils.show(getContext(), "分享失败");
                }

                @Override
                public void onCancel(String platName) {
                }
            });
            MomentStatisticEvent.sendStatisticEvent(12095, "type", 4);
        } else if (position == 4) {
            mActivity.getThirdShareModule().shareToWechatMoments(EditTextUtil.limitString(shareContent, 80, false), " ", pictureFile.getAbsolutePath(), WebUrlConfig.getShareWebUrl(mShareId, mShareDetailBean.user.uid, WebUrlConfig.SHARE_FROM_WECHAT_MONENTS), 4, new ShareUtils.PlatformShareListener() {
                @Override
                public void onComplete(String platName) {
                    ToastUtils.show(getContext(), "分享成功");
                }

                @Override
                public void onError(String platName, Throwable error) {
                    ToastUtils.show(getContext(), "分享失败");
                }

                @Override
                public void onCancel(String platName) {
                }
            });
            MomentStatisticEvent.sendStatisticEvent(12095, "type", 5);

        }
    }

    /**
     * Returns true when back closed the share sheet or the input bar consumed it; false leaves the
     * key to the host.
     */
    public boolean onBackKeyDown() {
        boolean isConsume = false;
        //分享弹窗优先级高于输入框
        if(mActionShareView != null && mActionShareView.isShowing()){
            mActionShareView.dismiss();
            isConsume = true;
        } else if(mCommentInputBar != null && mCommentInputBar.onBackKeyDown()){
            isConsume = true;
        }
        return isConsume;
    }

    /**
     * One instance is installed on the input bar per mode. mAtUserBean null means a plain comment,
     * otherwise a reply to that user. mSelectPosition is the list row, counting the header, to
     * scroll to when the bar opens, or -1 for none.
     */
    private class CustomCommentInputBarChangeListener implements CommentInputBar.CommentInputBarChangeListener {
        private UserBean mAtUserBean;
        private int mSelectPosition;
        public CustomCommentInputBarChangeListener(UserBean atUserBean, int selectPosition) {
            mAtUserBean = atUserBean;
            mSelectPosition = selectPosition;
        }

        @Override
        public void onInputShowStatusChange(boolean isShow) {
            if (isShow) {
                if(mSelectPosition >= 0){
                    mShareReviewsListView.setSelection(mSelectPosition);
                }
                // Opening fades the mask from 0.15 to full alpha, and the mask becomes visible as
                // the animation starts.
                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mInputMaskView, "alpha", 0.15f, 1.0f);
                objectAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        mInputMaskView.setVisibility(VISIBLE);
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
                MomentStatisticEvent.sendStatisticEvent(12094, "type", 2);
            } else {
                // Closing fades the mask to 0 and sets GONE only at the end, so it stays in place
                // and touchable during the fade.
                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mInputMaskView, "alpha", 1.0f, 0f);
                objectAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mInputMaskView.setVisibility(GONE);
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
        public void onInputMessage(CharSequence msg) {
            // Blank or whitespace-only input is ignored and left in the box.
            if (TextUtils.isEmpty(msg.toString().trim())) {
                return;
            }
            String content = StringUtils.filterSpace(msg.toString());
            // The bar goes back to plain-comment mode before the request, so the next message is a
            // top-level comment unless a reply is chosen again. This instance keeps its own target
            // for the request below.
            mCommentInputBar.resetInputEditText();
            mCommentInputBar.setInputEditTextHint("添加评论");
            mCommentInputBar.setCommentInputBarListener(new CustomCommentInputBarChangeListener(null, -1));
            if(mShareDetailBean != null) {
                if(mAtUserBean == null){
                    // Review type 1 is a plain comment and type 2 a reply carrying the target
                    // user, the same type 2 the adapter checks to draw the reply prefix. On
                    // success the list scrolls to row 1, the first review.
                    ShareController.getInstance().reviewShare(mActivity.getLoginAccount(), mShareDetailBean, 1, null, content, new Listener<IdBean>() {
                        @Override
                        public void onNext(Controller controller, IdBean result, Object... otherResults) {
                            mShareReviewsListView.setSelection(1);
                        }

                        @Override
                        public void onError(Controller controller, ClientException error) {
                            super.onError(controller, error);
                            ToastUtils.show(getContext(), error.getDetail());
                        }
                    });
                } else {
                    ShareController.getInstance().reviewShare(mActivity.getLoginAccount(), mShareDetailBean, 2, mAtUserBean, content, new Listener<IdBean>() {
                        @Override
                        public void onNext(Controller controller, IdBean result, Object... otherResults) {
                            mShareReviewsListView.setSelection(1);
                        }

                        @Override
                        public void onError(Controller controller, ClientException error) {
                            super.onError(controller, error);
                            ToastUtils.show(getContext(), error.getDetail());
                        }
                    });
                }
            }
        }
    }

    /**
     * Closes the share sheet if it is showing and collapses the input bar, without touching the
     * back-key result.
     */
    public void hideAll(){
        if(mActionShareView != null && mActionShareView.isShowing()){
            mActionShareView.dismiss();
        }
        if(mCommentInputBar != null) {
            mCommentInputBar.hideAll();
        }
    }

    /**
     * Creates DialogUtils on first use and reuses it afterwards.
     */
    public void showTwoButtonDialog(String title, String content, String positiveText, String negativeText, boolean isCancelable, final MaterialDialog.SingleButtonCallback positiveButtonCallback, final MaterialDialog.SingleButtonCallback negativeButtonCallback) {
        if (mDialogUtils == null) {
            mDialogUtils = new DialogUtils();
        }
        mDialogUtils.showTwoButtonDialog(mActivity, title, content, positiveText, negativeText, isCancelable, positiveButtonCallback, negativeButtonCallback);
    }

    /**
     * Confirming sends the delete and tells the host to close this share; the statistic is logged
     * only when a host listener is set. Cancel does nothing.
     */
    private void showDelShareDialog(){
        showTwoButtonDialog("提醒", "确定要删除这张分享吗?", "删除", "取消", true, new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                ShareController.getInstance().deleteShare(mActivity.getLoginAccount(), mShareDetailBean, null);
                if(mShareDetailViewListener != null) {
                    mShareDetailViewListener.onDeleteShare(ShareDetailView.this, mShareId);
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12096));
                }
            }
        }, new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

            }
        });
    }

    /**
     * Needs a bean with an author. The author gets save and delete for images, or delete for
     * videos; others get save and report for images, or report for videos. index counts only the
     * other buttons from 0, so one action has different indexes per sheet: delete is 1 for images
     * and 0 for videos.
     */
    public void showActionMenu(){
        if(mShareDetailBean == null || mShareDetailBean.user == null || mActivity == null){
            return;
        }
        if(mShareDetailBean.user.uid == mActivity.getLoginAccount().getUid()){
            if(mShareDetailBean.type == ShareBean.TYPE_IMAGE) {
                ActionSheet.createBuilder(getContext(), mActivity.getSupportFragmentManager()).setCancelButtonTitle("取消").setOtherButtonTitles("保存", "删除").setCancelableOnTouchOutside(true).setListener(new ActionSheet.ActionSheetListener() {
                    @Override
                    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

                    }

                    @Override
                    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                        if(index == 0){
                            // Saves the full image URL through the controller; success shows the
                            // saved path and failure a generic toast.
                            BusinessControllers.getInstance().savePicToSystem(mActivity.getLoginAccount(), mActivity, mShareDetailBean.url, new Listener<Uri>() {
                                @Override
                                public void onNext(Controller controller, Uri result, Object... otherResults) {
                                    ToastUtils.show(getContext(), "已保存图片到"+result.getPath());
                                }

                                @Override
                                public void onError(Controller controller, ClientException error) {
                                    ToastUtils.show(getContext(), "保存失败");
                                }
                            });
                        } else if(index == 1){
                            showDelShareDialog();
                        }
                    }
                }).show();
            } else if(mShareDetailBean.type == ShareBean.TYPE_VIDEO){
                ActionSheet.createBuilder(getContext(), mActivity.getSupportFragmentManager()).setCancelButtonTitle("取消").setOtherButtonTitles("删除").setCancelableOnTouchOutside(true).setListener(new ActionSheet.ActionSheetListener() {
                    @Override
                    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

                    }

                    @Override
                    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                        if(index == 0){
                            showDelShareDialog();
                        }
                    }
                }).show();
            }
        } else {
            if(mShareDetailBean.type == ShareBean.TYPE_IMAGE) {
                ActionSheet.createBuilder(getContext(), mActivity.getSupportFragmentManager()).setCancelButtonTitle("取消").setOtherButtonTitles("保存", "举报").setCancelableOnTouchOutside(true).setListener(new ActionSheet.ActionSheetListener() {
                    @Override
                    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

                    }

                    @Override
                    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                        if(index == 0) {
                            BusinessControllers.getInstance().savePicToSystem(mActivity.getLoginAccount(), mActivity, mShareDetailBean.url, new Listener<Uri>() {
                                @Override
                                public void onNext(Controller controller, Uri result, Object... otherResults) {
                                    ToastUtils.show(getContext(), "已保存图片到"+result.getPath());
                                }

                                @Override
                                public void onError(Controller controller, ClientException error) {
                                    ToastUtils.show(getContext(), "保存失败");
                                }
                            });
                        } else if(index == 1){
                            reportShare();
                        }
                    }
                }).show();
            } else if(mShareDetailBean.type == ShareBean.TYPE_VIDEO){
                ActionSheet.createBuilder(getContext(), mActivity.getSupportFragmentManager()).setCancelButtonTitle("取消").setOtherButtonTitles("举报").setCancelableOnTouchOutside(true).setListener(new ActionSheet.ActionSheetListener() {
                    @Override
                    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

                    }

                    @Override
                    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                        if(index == 0){
                            reportShare();
                        }
                    }
                }).show();
            }
        }
    }

    /**
     * Sends an empty reason. An HTTP error shows the server's detail; other errors and a false
     * result show a generic failure toast.
     */
    private void reportShare(){
        BusinessControllers.getInstance().reportShare(mActivity.getLoginAccount(), mShareId, "", new Listener<Boolean>(){
            @Override
            public void onError(Controller controller, ClientException e) {
                if(e instanceof HttpException){
                    ToastUtils.show(getContext(), e.getDetail());
                } else {
                    ToastUtils.show(getContext(), "举报失败");
                }
            }

            @Override
            public void onNext(Controller controller, Boolean result, Object... otherResults) {
                if(result){
                    ToastUtils.show(getContext(), "举报成功");
                } else {
                    ToastUtils.show(getContext(), "举报失败");
                }
            }
        });
    }

    /**
     * Floats mHeart up 48 dp over 1200 ms while it fades from 0.25 to 0.8 and grows to 1.2 times
     * in 800 ms. The sideways wobble starts after 200 ms and plays 4 passes of 400 ms, reversing
     * each time, so it ends at 1800 ms. Both sets are cancelled first so the like and unlike
     * animations never overlap.
     */
    private void showLikeAnim(final Animator.AnimatorListener listener){
        if(mShowLikeAnimatorSet != null){
            mShowLikeAnimatorSet.cancel();
        }
        if(mHideLikeAnimatorSet != null){
            mHideLikeAnimatorSet.cancel();
        }
        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(mHeart, "alpha", 0.25f, 0.8f).setDuration(1200);

        ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(mHeart, "scaleX", 1f, 1.2f).setDuration(800);
        ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(mHeart, "scaleY", 1f, 1.2f).setDuration(800);

        ObjectAnimator translationXAnim = ObjectAnimator.ofFloat(mHeart, "translationX", -10, 15).setDuration(400);
        translationXAnim.setRepeatCount(3);
        translationXAnim.setRepeatMode(ValueAnimator.REVERSE);
        translationXAnim.setStartDelay(200);

        ObjectAnimator translationYAnim = ObjectAnimator.ofFloat(mHeart, "translationY", 0, -ScreenUtils.dp2px(getContext(), 48)).setDuration(1200);
        // The vertical animation drives visibility. At its start the like button is disabled and
        // the heart shown; at its end, 1200 ms in, the button is re-enabled and the heart hidden
        // while the wobble may still run. Each step goes through runOnUiThread, any exception is
        // ignored, and the optional caller listener is told last.
        translationYAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(final Animator animation) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if(mLikeView != null) {
                                mLikeView.setEnabled(false);
                            }
                            if (mHeart != null) {
                                mHeart.setVisibility(VISIBLE);
                            }
                            if (listener != null) {
                                listener.onAnimationStart(animation);
                            }
                        }catch (Exception e){

                        }
                    }
                });
            }

            @Override
            public void onAnimationEnd(final Animator animation) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if(mLikeView != null) {
                                mLikeView.setEnabled(true);
                            }
                            if (mHeart != null) {
                                mHeart.setVisibility(INVISIBLE);
                            }
                            if (listener != null) {
                                listener.onAnimationEnd(animation);
                            }
                        }catch (Exception e){

                        }
                    }
                });
            }

            @Override
            public void onAnimationCancel(final Animator animation) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (mHeart != null) {
                                mHeart.setVisibility(INVISIBLE);
                            }
                            if (listener != null) {
                                listener.onAnimationCancel(animation);
                            }
                        }catch (Exception e){

                        }
                    }
                });
            }

            @Override
            public void onAnimationRepeat(final Animator animation) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (mHeart != null) {
                                mHeart.setVisibility(INVISIBLE);
                            }
                            if (listener != null) {
                                listener.onAnimationRepeat(animation);
                            }
                        }catch (Exception e){

                        }
                    }
                });
            }
        });
        mShowLikeAnimatorSet = new AnimatorSet();
        mShowLikeAnimatorSet.playTogether(alphaAnim, scaleXAnim, scaleYAnim, translationXAnim, translationYAnim);
        mShowLikeAnimatorSet.start();
    }

    /**
     * Splits the heart into two halves that tilt 90 degrees in opposite directions and fade out
     * over 600 ms. Over 1200 ms they also drift apart from 10 to 100 px on each side and fall 80
     * px. Both sets are cancelled first, as in showLikeAnim.
     */
    private void showUnLikeAnim(final Animator.AnimatorListener listener){
        if(mShowLikeAnimatorSet != null){
            mShowLikeAnimatorSet.cancel();
        }
        if(mHideLikeAnimatorSet != null){
            mHideLikeAnimatorSet.cancel();
        }
        ObjectAnimator rotationXAnimLeft = ObjectAnimator.ofFloat(mHeartLeft, "rotation", 0, -90).setDuration(600);
        ObjectAnimator alphaAnimLeft = ObjectAnimator.ofFloat(mHeartLeft, "alpha", 0.8f, 0f).setDuration(600);

        ObjectAnimator translationXAnimLeft = ObjectAnimator.ofFloat(mHeartLeft, "translationX", -10, -100).setDuration(1200);

        ObjectAnimator translationYAnimLeft = ObjectAnimator.ofFloat(mHeartLeft, "translationY", 0 , 80).setDuration(1200);
        translationYAnimLeft.setDuration(1200);
        // Only the left half's vertical animation toggles the like button and forwards to the
        // caller's listener; the right half's listener only shows and hides that half.
        translationYAnimLeft.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(final Animator animation) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if(mLikeView != null) {
                                mLikeView.setEnabled(false);
                            }
                            if (mHeartLeft != null) {
                                mHeartLeft.setVisibility(VISIBLE);
                            }
                            if (listener != null) {
                                listener.onAnimationStart(animation);
                            }
                        }catch (Exception e){

                        }
                    }
                });
            }

            @Override
            public void onAnimationEnd(final Animator animation) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if(mLikeView != null) {
                                mLikeView.setEnabled(true);
                            }
                            if (mHeartLeft != null) {
                                mHeartLeft.setVisibility(INVISIBLE);
                            }
                            if (listener != null) {
                                listener.onAnimationEnd(animation);
                            }
                        }catch (Exception e){

                        }
                    }
                });
            }

            @Override
            public void onAnimationCancel(final Animator animation) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (mHeartLeft != null) {
                                mHeartLeft.setVisibility(INVISIBLE);
                            }
                            if (listener != null) {
                                listener.onAnimationCancel(animation);
                            }
                        }catch (Exception e){

                        }
                    }
                });
            }

            @Override
            public void onAnimationRepeat(final Animator animation) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (mHeartLeft != null) {
                                mHeartLeft.setVisibility(INVISIBLE);
                            }
                            if (listener != null) {
                                listener.onAnimationRepeat(animation);
                            }
                        }catch (Exception e){

                        }
                    }
                });
            }
        });

        ObjectAnimator alphaAnimRight = ObjectAnimator.ofFloat(mHeartRight, "alpha", 0.8f, 0f).setDuration(600);
        ObjectAnimator translationXAnimRight = ObjectAnimator.ofFloat(mHeartRight, "translationX", 10, 100).setDuration(1200);

        ObjectAnimator rotationXAnimRight = ObjectAnimator.ofFloat(mHeartRight, "rotation", 0, 90).setDuration(600);
        ObjectAnimator translationYAnimRight = ObjectAnimator.ofFloat(mHeartRight, "translationY", 0 , 80).setDuration(1200);
        translationYAnimRight.setDuration(1200);
        translationYAnimRight.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (mHeartRight != null) {
                                mHeartRight.setVisibility(VISIBLE);
                            }
                        }catch (Exception e){

                        }
                    }
                });
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (mHeartRight != null) {
                                mHeartRight.setVisibility(INVISIBLE);
                            }
                        }catch (Exception e){

                        }
                    }
                });
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (mHeartRight != null) {
                                mHeartRight.setVisibility(INVISIBLE);
                            }
                        }catch (Exception e){

                        }
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (mHeartRight != null) {
                                mHeartRight.setVisibility(INVISIBLE);
                            }
                        }catch (Exception e){

                        }
                    }
                });
            }
        });

        mHideLikeAnimatorSet = new AnimatorSet();
        mHideLikeAnimatorSet.playTogether(rotationXAnimLeft, alphaAnimLeft, translationXAnimLeft, translationYAnimLeft, rotationXAnimRight, alphaAnimRight, translationXAnimRight, translationYAnimRight);
        mHideLikeAnimatorSet.start();
    }

    /**
     * For this share, a new review is marked isLocal and appended at the bottom, and 150 ms later
     * setSelection is called with the adapter's count minus one. The count rises by one even when
     * the event carries no review. Local rows are dropped when a later page is appended.
     */
    public void onEventMainThread(ShareReviewEvent event) {
        if (mShareDetailBean == null || mShareId != event.share.id) {
            return;
        }
        if(event.review != null) {
            event.review.isLocal = true;
            mShareReviews.addLast(event.review);
            mShareCommentsListAdapter.setData(mShareReviews);
            mShareReviewsListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mShareReviewsListView.getAdapter() != null) {
                        mShareReviewsListView.setSelection(mShareCommentsListAdapter.getCount() - 1);
                    }
                }
            }, 150);
        }
        mShareDetailBean.reviewNum++;
        refreshReviewCount();
    }

    /**
     * Removes the first review with the event's id and lowers the count, never below 0. An id not
     * in the list changes nothing, the count included.
     */
    public void onEventMainThread(ShareDelReviewEvent event) {
        if (mShareDetailBean == null || event.share.id != mShareId) {
            return;
        }
        Iterator<ShareReviewBean> shareReviewBeanIterator = mShareReviews.iterator();
        while (shareReviewBeanIterator.hasNext()){
            ShareReviewBean r = shareReviewBeanIterator.next();
            if(r.id == event.review.id){
                shareReviewBeanIterator.remove();
                mShareCommentsListAdapter.setData(mShareReviews);
                mShareDetailBean.reviewNum = Math.max(0, mShareDetailBean.reviewNum - 1);
                refreshReviewCount();
                break;
            }
        }
    }

    /**
     * Events for other shares, or any event while the bean has no likes list, are ignored.
     * Otherwise the bean is marked liked, the count raised and the logged-in user put first in the
     * avatar strip.
     */
    public void onEventMainThread(ShareLikeEvent event) {
        if (mShareDetailBean == null || mShareDetailBean.likes == null || event.share.id != mShareId) {
            return;
        }
        mShareDetailBean.isLike = 1;
        mShareDetailBean.likeNum++;
        if(mShareDetailBean.likes == null) {
            mShareDetailBean.likes = new LinkedList<UserBean>();
        }
        mShareDetailBean.likes.addFirst(mActivity.getLoginAccount().makeUserBean());
        refreshShareLikeData();
    }

    /**
     * Removes every entry for the logged-in user, not just the first, and floors the count at 0,
     * so a count of 0 stays 0.
     */
    public void onEventMainThread(ShareUnLikeEvent event) {
        if (mShareDetailBean == null || mShareDetailBean.likes == null || event.share.id != mShareId) {
            return;
        }
        mShareDetailBean.isLike = 0;
        mShareDetailBean.likeNum = Math.max(0, mShareDetailBean.likeNum - 1);
        if(mShareDetailBean.likes != null) {
            Iterator<UserBean> likes = mShareDetailBean.likes.iterator();
            while (likes.hasNext()){
                UserBean like = likes.next();
                if(like.uid == mActivity.getLoginAccount().getUid()){
                    likes.remove();
                }
            }
        }
        refreshShareLikeData();
    }

    /**
     * Matches on the share's author, so following that user from anywhere marks this share as
     * followed.
     */
    public void onEventMainThread(AttentionEvent event) {
        if (mShareDetailBean == null || mShareDetailBean.user == null || event.user.uid != mShareDetailBean.user.uid) {
            return;
        }
        mShareDetailBean.setAttention(true);
        mShareTitleView.refreshShareAttentionData(mShareDetailBean, mActivity.getLoginAccount().getUid());
    }

    public void onEventMainThread(UnAttentionEvent event) {
        if (mShareDetailBean == null || mShareDetailBean.user == null || event.user.uid != mShareDetailBean.user.uid) {
            return;
        }
        mShareDetailBean.setAttention(false);
        mShareTitleView.refreshShareAttentionData(mShareDetailBean, mActivity.getLoginAccount().getUid());
    }

    /**
     * Copies the new note and nickname onto the share author and onto every review author with the
     * same uid. notifyDataSetChanged is enough because the adapter's copy of the list holds the
     * same bean objects.
     */
    public void onEventMainThread(UserNoteEvent event) {
        if (mShareDetailBean == null) {
            return;
        }
        if(mShareDetailBean.user.uid == event.user.uid){
            mShareDetailBean.user.note = event.user.note;
            mShareDetailBean.user.nickName = event.user.nickName;
            mShareTitleView.refreshUserNickname(mShareDetailBean.user.nickName);
        }
        if(mShareReviews != null && mShareReviews.size() > 0) {
            for (ShareReviewBean reviewBean:mShareReviews) {
                checkUserNote(reviewBean.user, event);
            }
            mShareCommentsListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Changes the bean in place and redraws nothing; the caller refreshes the list afterwards.
     */
    private void checkUserNote(UserBean user, UserNoteEvent event) {
        if (user.uid == event.user.uid) {
            user.note = event.user.note;
            user.nickName = event.user.nickName;
        }
    }


    /**
     * Shows review rows from a private copy of the list set by setData. Its positions leave out
     * the list header, so a row's list position is its adapter position plus one.
     */
    private class ShareCommentsListAdapter extends BaseAdapter {
        private List<ShareReviewBean> shareReviews = new ArrayList<>();
        /**
         * Size as of the last getCount. Click handlers use it to reject stale position tags, and
         * getView uses it to find the last row.
         */
        private int mCount;
        private callara.client.android.petstar.ui.publicview.OnClickListener mIconOnClickListener = new callara.client.android.petstar.ui.publicview.OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // The tag is the adapter position set in getView; out-of-range values are ignored.
                int position = (int)v.getTag();
                if(position < 0 || position >= mCount){
                    return;
                }
                ShareReviewBean bean = getItem(position);
                if(bean == null){
                    return;
                }
                UserSpaceActivity.launch(mActivity, bean.user.uid, bean.user);
            }
        };

        private callara.client.android.petstar.ui.publicview.OnClickListener mNameOnClickListener = new callara.client.android.petstar.ui.publicview.OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                if (InterceptUtils.interceptAvatar()) {
                    return;
                }
                int position = (int)v.getTag();
                if(position < 0 || position >= mCount){
                    return;
                }
                ShareReviewBean bean = getItem(position);
                if(bean == null){
                    return;
                }
                if(bean.user != null && bean.user.uid != mActivity.getLoginAccount().getUid()) {
                    // position + 1 turns the adapter position into a list row, so the third review
                    // (position 2) scrolls to row 3.
                    mCommentInputBar.setCommentInputBarListener(new CustomCommentInputBarChangeListener(bean.user, position+1));
                    mCommentInputBar.resetInputEditText();
                    mCommentInputBar.setInputEditTextHint("回复 " + bean.user.nickName + ":");
                    mCommentInputBar.showInputKeyBoard();
                    MomentStatisticEvent.sendStatisticEvent(12094, "type", 3);
                }
            }
        };

        public void setData(List<ShareReviewBean> l) {
            // A null list becomes empty; otherwise the list is copied, so later edits to the
            // caller's list show only after another setData. The copy still shares the bean
            // objects.
            shareReviews = l == null ? new ArrayList<ShareReviewBean>() : new ArrayList<>(l);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            mCount = shareReviews.size();
            return mCount;
        }

        @Override
        public ShareReviewBean getItem(int position) {
            return shareReviews.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ShareCommentViewHolder holder;
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.share_detail_list_item, null);
                holder = new ShareCommentViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ShareCommentViewHolder) convertView.getTag();
            }

            // The divider under the last row is hidden but keeps its space, as INVISIBLE does, so
            // row height stays the same.
            if(position == mCount - 1){
                holder.commentLine.setVisibility(INVISIBLE);
            } else {
                holder.commentLine.setVisibility(VISIBLE);
            }

            final ShareReviewBean shareReviewBean = getItem(position);

            if(shareReviewBean.user != null) {
                holder.commentIcon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(shareReviewBean.user.icon)), shareReviewBean.user.isAuthFlag(), shareReviewBean.user.isAuthFlagSpecial());
                holder.commentName.setText(shareReviewBean.user.nickName);
            }

            // Position tags and listeners are set on every bind because a recycled convertView may
            // carry another row's tag.
            holder.commentIcon.setTag(position);
            holder.commentIcon.setOnClickListener(mIconOnClickListener);
            holder.commentName.setTag(position);
            holder.commentName.setOnClickListener(mNameOnClickListener);


            // A reply (type 2 with a target) shows a reply prefix, then the target's name as a
            // coloured link to their space, then the text; other reviews show plain text.
            if(shareReviewBean.type == 2 && shareReviewBean.atUser != null){
                SimplifySpanBuild spanBuild = new SimplifySpanBuild(getContext(), holder.commentContent);
                spanBuild.appendNormalText("回复 ");
                spanBuild.appendSpecialUnit(new SpecialTextUnit(shareReviewBean.atUser.nickName)
                        .setSpecialClickableUnit(new SpecialClickableUnit(new UserClickSpan(shareReviewBean)))
                        .setSpecialTextColor(getResources().getColor(R.color.c507daf)));
                spanBuild.appendNormalText(" : "+shareReviewBean.content);
                holder.commentContent.setText(spanBuild.build());
            } else {
                holder.commentContent.setText(shareReviewBean.content);
            }
            holder.commentTime.setText(TimeUtils.timeFormat(shareReviewBean.createTime));
            return convertView;
        }

        /**
         * Holds the review so a tap on the span opens the replied-to user, not the review's
         * author.
         */
        private class UserClickSpan implements OnClickableSpanListener {
            private ShareReviewBean shareReviewBean;

            public UserClickSpan(ShareReviewBean shareReviewBean){
                this.shareReviewBean = shareReviewBean;
            }

            @Override
            public void onClick(TextView tv, String clickText) {
                UserSpaceActivity.launch(mActivity, shareReviewBean.atUser.uid, shareReviewBean.atUser);
            }
        }
    }

    /**
     * Caches a row's views in its tag. The name's width is capped at screen width minus 140 dp.
     */
    private class ShareCommentViewHolder {
        public UserAvatarView commentIcon;
        public TextView commentName;
        public TextView commentContent;
        public TextView commentTime;
        public View commentLine;
        public ShareCommentViewHolder(View view) {
            commentIcon = (UserAvatarView) view.findViewById(R.id.comment_icon);
            commentName = (TextView) view.findViewById(R.id.comment_user);
            commentContent = (TextView) view.findViewById(R.id.comment_content);
            commentTime = (TextView) view.findViewById(R.id.comment_time);
            commentLine = view.findViewById(R.id.line);
            commentName.setMaxWidth(ScreenUtils.getScreenWidth(getContext()) - ScreenUtils.dp2px(getContext(), 140));
        }
    }
}

/*
 * Shows one answer ("floor") of an expert help post with its paged reply thread, and lets the user
 * mark the answer useful, reply to it or to a single reply, copy text and delete their own
 * replies. onCreate reads the ids and optional beans from the Intent and builds the header and
 * list. onPostCreate then either fetches the answer through getHelpReviewInfo, or binds the passed
 * beans with refreshInfo and starts reply paging with initData. Reply pages from loadData fill
 * mReviewReptyList, which PostReviewReptyAdapter renders through setReply, and
 * CustomCommentInputBarChangeListener sends new replies and appends them to that same list. finish
 * hands the updated answer bean, with its reply list, and the help bean back to the caller as the
 * activity result.
 */
package callara.client.android.petstar.ui.find.help;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.iwgang.simplifyspan.SimplifySpanBuild;
import cn.iwgang.simplifyspan.other.OnClickableSpanListener;
import cn.iwgang.simplifyspan.unit.SpecialClickableUnit;
import cn.iwgang.simplifyspan.unit.SpecialImageUnit;
import cn.iwgang.simplifyspan.unit.SpecialTextUnit;

import com.afollestad.materialdialogs.MaterialDialog;

import callara.client.android.library.bean.ExpertHelpBean;
import callara.client.android.library.bean.ExpertHelpReviewBean;
import callara.client.android.library.bean.ExpertHelpReviewReplyBean;
import callara.client.android.library.bean.UserBean;
import callara.client.android.library.controller.FindHelpController;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.GetExpertHelpReviewReptyListBean;
import callara.client.android.library.http.bean.GetHelpReviewInfoBean;
import callara.client.android.library.http.bean.ReviewHelpBean;
import callara.client.android.petstar.InterceptUtils;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.input.CommentInputBar;
import callara.client.android.petstar.ui.person.UserSpaceActivity;
import callara.client.android.petstar.ui.person.other.SpecialSpaceActivity;
import callara.client.android.petstar.ui.publicview.LevelView;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.publicview.UserAvatarView;
import callara.client.android.uilibrary.actionsheet.ActionSheet;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.uilibrary.mugen.BaseAttacher;
import callara.client.android.uilibrary.mugen.Mugen;
import callara.client.android.uilibrary.mugen.MugenCallbacks;
import callara.client.android.uilibrary.pulltorefresh.PullToRefreshView;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.widget.LoadMoreView;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.DrawableUtil;
import callara.client.android.utils.Helper;
import callara.client.android.utils.NetworkUtils;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.StringUtils;
import callara.client.android.utils.TimeUtils;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.corelibrary.ImageDisplayer;

public class ExpertHelpReviewDetailActivity extends PetstarActivity {

    /**
     * Extra keys under which finish returns the updated answer bean and help bean to the activity
     * that started this screen.
     */
    public static final String EXPERT_HELP_REVIEW_BEAN = "ExpertHelpReviewBean";
    public static final String EXPERT_HELP_BEAN = "ExpertHelpBean";

    /**
     * Extra key read in onCreate and set only by the id-based launch; when true, initTitleBar
     * shows a right-hand button that opens the whole help post.
     */
    private static final String IS_SHOW_RIGHT_BUTTON = "isShowRightButton";

    public static final int REQUESTCODE_FROM_HELP_DETAIL = 0x151;

    /**
     * Ids of the help post and of the answer. Both default to -1 when the Intent lacks them, and
     * onCreate finishes the activity if either is negative.
     */
    private long mHelpId;
    private long mHelpReviewId;

    /**
     * Either arrive through the Intent or are filled later from the network. Most handlers
     * null-check the answer bean because it stays null until getHelpReviewInfo delivers a review.
     */
    private ExpertHelpBean mExpertHelpBean;
    private ExpertHelpReviewBean mExpertHelpReviewBean;

    private TitleBar mTitleBar;

    private PullToRefreshView mPullToRefreshView;
    private LoadingView mLoadingView;
    private LoadMoreView mLoadMoreView;
    private BaseAttacher mLoadMoreAttacher;
    /**
     * True while a reply page request is in flight; Mugen reads it through isLoading so it does
     * not start a second load-more at the same time.
     */
    private boolean isLoading;

    private LayoutInflater mLayoutInflater;

    public ListView mReptyListView;
    private CommentInputBar mCommentInputBar;

    public UserAvatarView mIconView;
    public TextView mNameView;
    private TextView mSpecialNameView;
    public LevelView mLevelView;
    public TextView mTimeView;
    private TextView mUsefulCountView;
    public TextView mContentView;
    public TextView mReviewView;
    private TextView mLocationView;
    private LinearLayout mNameLayoutView;

    /**
     * Set from the Intent by the bean-based launch; when true, onPostCreate opens the reply bar
     * aimed at the answer's author.
     */
    private boolean mIsShowKeyboard;

    private boolean mIsShowRightButton;

    /**
     * Paging cursor passed to getHelpReviewReptyList. It starts at 1, initData resets it to 0, and
     * after each successful page it becomes result.time from the response, so it does not simply
     * go up by one per page.
     */
    private long mPageNextNo = 1;
    private final int mPageSize = 20;
    /**
     * Total reply count from the last successful page; onInputMessage compares the list size with
     * it to decide whether a newly sent reply can be appended locally.
     */
    private int mCount;

    private final PostReviewReptyAdapter mPostReviewReptyAdapter = new PostReviewReptyAdapter();
    /**
     * Replies loaded so far, in display order. It is shared by the adapter, the paging callbacks,
     * the delete actions and finish, which attaches it to the answer bean.
     */
    private final List<ExpertHelpReviewReplyBean> mReviewReptyList = new ArrayList<ExpertHelpReviewReplyBean>();

    /**
     * Opens the screen with ids only, so onPostCreate has to fetch the answer and the post;
     * isShowDetailButton controls the title bar button that leads to the post. A null activity
     * does nothing.
     */
    public static void launch(Activity activity, long helpId, long helpReviewId, boolean isShowDetailButton) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, ExpertHelpReviewDetailActivity.class)
                    .putExtra("helpReviewId", helpReviewId).putExtra("helpId", helpId).putExtra(IS_SHOW_RIGHT_BUTTON, isShowDetailButton));
        }
    }

    /**
     * Opens the screen with beans already in hand and waits for a result. expertHelp and
     * helpReview must be non-null, since their ids are read while the Intent is built.
     */
    public static void launch(Activity activity, ExpertHelpBean expertHelp, ExpertHelpReviewBean helpReview,
                              boolean isShowKeyboard, int requestCode) {
        if (activity != null) {
            activity.startActivityForResult(new Intent(activity, ExpertHelpReviewDetailActivity.class)
                    .putExtra("helpReviewId", helpReview.id).putExtra("helpId", expertHelp.id)
                    .putExtra("expertHelp", expertHelp).putExtra("helpReview", helpReview)
                    .putExtra("isShowKeyboard", isShowKeyboard), requestCode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mHelpId = intent.getLongExtra("helpId", -1);
        mHelpReviewId = intent.getLongExtra("helpReviewId", -1);
        mExpertHelpBean = (ExpertHelpBean)intent.getSerializableExtra("expertHelp");
        mExpertHelpReviewBean = (ExpertHelpReviewBean)intent.getSerializableExtra("helpReview");
        mIsShowRightButton = intent.getBooleanExtra(IS_SHOW_RIGHT_BUTTON, false);

        mIsShowKeyboard = intent.getBooleanExtra("isShowKeyboard", false);
        // A negative id means the extra was missing (the -1 default), so the screen closes before
        // any layout is inflated.
        if (mHelpReviewId < 0 || mHelpId < 0) {
            finish();
            return;
        }

        setContentView(R.layout.activity_expert_help_review_detail);

        mLayoutInflater = LayoutInflater.from(this);
        initTitleBar();
        mLoadMoreView = new LoadMoreView(getActivity());
        mLoadMoreView.setVisibility(View.GONE);

        mLoadingView = (LoadingView) findViewById(R.id.loadingView);

        // The answer is an inflated header of the reply ListView, so it scrolls together with the
        // replies. The footer LoadMoreView starts hidden, and loadData shows it only for pages
        // after the first.
        View headView = mLayoutInflater.inflate(R.layout.expert_help_review_detail_head, null);

        mIconView = (UserAvatarView)headView.findViewById(R.id.icon);
        // Tapping the avatar opens the author's space. The answer's isExpert flag is passed along
        // so the expert space is used even when the user bean alone does not mark the author as an
        // expert.
        mIconView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                if (mExpertHelpReviewBean != null) {
                    onClickToSpace(mExpertHelpReviewBean.isExpert == 1,mExpertHelpReviewBean.user);
                }
            }
        });
        mNameView = (TextView)headView.findViewById(R.id.name);
        // Caps the nickname width at the screen width minus 180dp, so a long nickname cannot grow
        // past that width in the header row.
        mNameView.setMaxWidth(ScreenUtils.getScreenWidth(getContext()) - ScreenUtils.dp2px(getContext(), 180));

        mSpecialNameView = (TextView)headView.findViewById(R.id.special_name);

        mLevelView = (LevelView)headView.findViewById(R.id.level);
        mTimeView = (TextView)headView.findViewById(R.id.time);
        mUsefulCountView = (TextView)headView.findViewById(R.id.useful_count);
        mContentView = (TextView)headView.findViewById(R.id.content);
        mReviewView = (TextView)headView.findViewById(R.id.review);
        mLocationView = (TextView)headView.findViewById(R.id.location);
        mNameLayoutView = (LinearLayout)headView.findViewById(R.id.top_layout);

        mReptyListView = (ListView)findViewById(R.id.repty_list_view);
        mReptyListView.setDividerHeight(0);
        mReptyListView.addHeaderView(headView);
        mReptyListView.addFooterView(mLoadMoreView);

        // A transparent selector removes the list's default pressed highlight for rows.
        mReptyListView.setSelector(new ColorDrawable(0));
        mReptyListView.setAdapter(mPostReviewReptyAdapter);
        mCommentInputBar = (CommentInputBar)findViewById(R.id.input_bar);
        // 500 matches the length check in onInputMessage, which still shows a toast if longer text
        // reaches it.
        mCommentInputBar.setMaxLength(500);
        mCommentInputBar.listenKeyBoard();
        // setListener must run after mContentView, mReviewView, mUsefulCountView and
        // mCommentInputBar are assigned, because it attaches listeners to all of them.
        setListener();
        mPullToRefreshView = (PullToRefreshView)findViewById(R.id.pull_to_refresh);
        // Pull-to-refresh reloads the answer. On success, getHelpReviewInfo's onNext calls
        // initData, which restarts reply paging from cursor 0.
        mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                getHelpReviewInfo();
            }
        });

        // Mugen watches the list's scrolling and calls loadMoreData near the end, unless isLoading
        // reports a request in flight; loadData enables or disables it after each page.
        mLoadMoreAttacher = Mugen.with(mReptyListView, new MugenCallbacks() {

            @Override
            public void onLoadMore() {
                loadMoreData();
            }

            @Override
            public boolean isLoading() {
                return isLoading;
            }

        });
        // The offset is 5 on Wi-Fi and 2 otherwise, so the load-more trigger distance depends on
        // the connection type.
        mLoadMoreAttacher.setLoadMoreOffset(NetworkUtils.isWifiConnected(getContext()) ? 5 : 2);
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        // Without a passed answer bean, everything must come from the network. With one, the
        // header is bound at once and reply paging starts without waiting for getHelpReviewInfo.
        if (mExpertHelpReviewBean == null) {
            getHelpReviewInfo();
        } else {
            refreshInfo();
            initData();
        }
        if (mIsShowKeyboard) {
            // Only the bean-based launch sets this flag, so the answer bean is normally present
            // and onClickReviewView can aim the reply bar at its author. The call is handed to
            // runOnUiThread with a 200 argument instead of being made directly.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onClickReviewView();
                }
            }, 200);
        }
    }

    /**
     * Picks the target space. A special user always gets SpecialSpaceActivity; otherwise an expert
     * flag, from either the user bean or the caller, gives ExpertSpaceActivity; everyone else gets
     * UserSpaceActivity. A null user does nothing.
     */
    private void onClickToSpace(boolean isExpert,UserBean userBean){
        if(userBean != null){
            if(UserController.getInstance().isSpecialUser(userBean.uid)){
                SpecialSpaceActivity.launch(getActivity(), userBean.uid,userBean);
            }else if(userBean.isExpert() || isExpert){
                ExpertSpaceActivity.launch(getActivity(), userBean.uid);
            }else{
                UserSpaceActivity.launch(getActivity(), userBean.uid,userBean);
            }

        }
    }

    /**
     * 获取楼层详情信息
     */
    private void getHelpReviewInfo(){
        // Cached data only fills in what is missing until the network answer arrives; a cached
        // post without the answer just stores the post. The network result decides the outcome: no
        // post closes the screen, a post without the answer shows showDelReviewDialog, and a full
        // result binds the header and restarts reply paging.
        FindHelpController.getInstance().getHelpReviewInfo(getLoginAccount(), mHelpReviewId,mHelpId,
                new Listener<GetHelpReviewInfoBean>() {

            @Override
            public void onCacheComplete(Controller controller, GetHelpReviewInfoBean result, Object... otherResults) {
                if(result.help != null){
                    if(result.review == null){
                        mExpertHelpBean = result.help;
                        return;
                    }
                    mExpertHelpBean = result.help;
                    mExpertHelpReviewBean = result.review;
                    refreshInfo();
                }
            }

            @Override
            public void onCacheFail(Controller controller) {
                // The loading view is shown only when no answer bean is on screen, so a screen
                // opened with beans is not covered by it.
                if(mExpertHelpReviewBean == null){
                    mLoadingView.setLoading("正在载入中,请稍候...");
                }
            }

            @Override
            public void onNext(Controller controller, GetHelpReviewInfoBean result, Object... otherResults) {
                if(result.help == null){
                    ToastUtils.show(getContext(), "您查看的内容已被删除了!");
                    finish();
                }else if(result.review == null){
                    mExpertHelpBean = result.help;
                    mPullToRefreshView.setRefreshComplete();
                    showDelReviewDialog();
                }else{
                    mExpertHelpBean = result.help;
                    mExpertHelpReviewBean = result.review;
                    refreshInfo();
                    initData();
                }
                // The loading view is cleared on every network result, including the deleted
                // cases.
                mLoadingView.setLoading(false);
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                // The full-screen failure view with retry is used only when neither bean is known.
                // Once anything is on screen, errors become a toast so the content stays visible.
                mPullToRefreshView.setRefreshFail();
                if(mExpertHelpBean == null && mExpertHelpReviewBean == null){
                    mLoadingView.setLoadFailVisible(error.getDetail());
                    mLoadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewClickFailListener() {
                        @Override
                        public void onClickFailView() {
                            getHelpReviewInfo();
                        }
                    });
                }else {
                    ToastUtils.show(getContext(), error.getDetail());
                }
            }

        });
    }

    private void showDelReviewDialog(){
        // The dialog cannot be cancelled, so the user must pick a button. "回到通知" closes this
        // screen, while "查看主贴" opens the whole post without finishing this activity.
        new MaterialDialog.Builder(getActivity())
                .content("您查看的楼层已经不存在了！")
                .positiveText("查看主贴")
                .negativeText("回到通知")
                .cancelable(false)
                .callback(new MaterialDialog.ButtonCallback(){
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        finish();
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        if(mExpertHelpBean != null){
                            ExpertHelpDetailActivity.launch(getActivity(),mExpertHelpBean.id);
                        }
                    }
                }).show();
    }

    private void initData() {
        // Resets the cursor so the next request fetches the first page. The cache is requested
        // only when no replies are shown yet; a refresh passes needCache false, so cached replies
        // never replace the current list first.
        mPageNextNo = 0;
        if (mReviewReptyList.isEmpty()) {
            loadData(true);
        } else {
            loadData(false);
        }
    }

    /**
     * Called by Mugen; it continues from whatever cursor the previous page left in mPageNextNo.
     */
    private void loadMoreData() {
        loadData(false);
    }

    private void loadData(boolean needCache) {
        FindHelpController.getInstance().getHelpReviewReptyList(getLoginAccount(), needCache, mHelpReviewId,mPageNextNo,mPageSize, new Listener<GetExpertHelpReviewReptyListBean>() {

            @Override
            public void onStart(Controller controller) {
                isLoading = true;
                // The footer appears only for follow-up pages. For the first page (cursor 0) it
                // stays hidden, and the pull-to-refresh or loading view covers that case.
                if(mPageNextNo > 0){
                    mLoadMoreView.setVisibility(View.VISIBLE);
                    mLoadMoreView.loadMoreText();
                }else {
                    mLoadMoreView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCacheComplete(Controller controller, GetExpertHelpReviewReptyListBean result, Object... otherResults) {
                // A cursor of 0 or 1 means a first-page load, so earlier replies are dropped
                // before the cached page is added; notifyDataSetInvalidated tells the list that
                // the old rows are gone.
                if(mPageNextNo <=1){
                    mReviewReptyList.clear();
                    mPostReviewReptyAdapter.notifyDataSetInvalidated();
                }
                if (result.replyList != null && !result.replyList.isEmpty()) {
                    mReviewReptyList.addAll(result.replyList);
                    mPostReviewReptyAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onNext(Controller controller, GetExpertHelpReviewReptyListBean result, Object... otherResults) {
                // The cursor only advances in onNext, so a network first page also clears here and
                // replaces the cached first page instead of being added after it.
                if(mPageNextNo <=1){
                    mReviewReptyList.clear();
                    mPostReviewReptyAdapter.notifyDataSetInvalidated();
                }
                if (result != null) {
                    if (result.replyList != null && !result.replyList.isEmpty()) {
                        mReviewReptyList.addAll(result.replyList);
                        mPostReviewReptyAdapter.notifyDataSetChanged();
                    }
                    // Load-more stays on only while the page was non-empty and fewer than
                    // result.count replies are held. Example: with count 45 and page size 20,
                    // pages of 20, 20 and 5 leave 20, 40 and 45 items, and only the third page
                    // turns it off.
                    if((result.replyList == null) || result.replyList.isEmpty()){
                        mLoadMoreAttacher.setLoadMoreEnabled(false);
                    }else {
                        if(mReviewReptyList.size() >= result.count){
                            mLoadMoreAttacher.setLoadMoreEnabled(false);
                        }else {
                            mLoadMoreAttacher.setLoadMoreEnabled(true);
                            mLoadMoreAttacher.start();
                        }
                    }

                }
                // The footer switches to its no-more text after every response; onStart puts the
                // loading text back for the next page.
                mLoadMoreView.noMoreText();
                mPullToRefreshView.setRefreshComplete();
                if (result != null) {
                    // The next cursor is the response's time field, not a page index; mCount is
                    // kept for onInputMessage.
                    mPageNextNo = result.time;
                    mCount = result.count;
                }
                isLoading = false;
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                mLoadMoreView.noMoreText();
                mPullToRefreshView.setRefreshFail();
                isLoading = false;
                // After a failure the cursor has not advanced, so re-enabling load-more lets
                // scrolling to the end request the same page again.
                mLoadMoreAttacher.setLoadMoreEnabled(true);
                ToastUtils.show(getContext(), error.getDetail());
            }
        });
    }

    private void refreshInfo(){
        // Nothing is bound until the answer bean exists. initTitleBar runs again at the end so the
        // title can show the floor number once cell is known.
        if(mExpertHelpReviewBean != null){
            if(mExpertHelpReviewBean.user != null){
                // Special users show only the special name view; the regular name row and the
                // location are hidden for them.
                if(UserController.getInstance().isSpecialUser(mExpertHelpReviewBean.user.uid)){
                    mSpecialNameView.setVisibility(View.VISIBLE);
                    mLocationView.setVisibility(View.GONE);
                    mNameLayoutView.setVisibility(View.GONE);
                }else{
                    // The city is shown only when its name is non-empty and cityId is positive.
                    if(!TextUtils.isEmpty(mExpertHelpReviewBean.user.cityName) && mExpertHelpReviewBean.user.cityId > 0){
                        mLocationView.setText(mExpertHelpReviewBean.user.cityName);
                        mLocationView.setVisibility(View.VISIBLE);
                    }else{
                        mLocationView.setVisibility(View.GONE);
                    }
                    mSpecialNameView.setVisibility(View.GONE);
                    mNameLayoutView.setVisibility(View.VISIBLE);
                }
                mIconView.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(mExpertHelpReviewBean.user.icon)), mExpertHelpReviewBean.user.isAuthFlag(), mExpertHelpReviewBean.user.isAuthFlagSpecial());
                mNameView.setText(mExpertHelpReviewBean.user.nickName);

                mLevelView.setLevel(mExpertHelpReviewBean.user.level);
                mTimeView.setText(TimeUtils.timeFormat(mExpertHelpReviewBean.reviewTime));
                // The count appears in parentheses only when positive: 3 gives "有用(3)" and 0 gives
                // plain "有用". The click handler in setListener follows the same rule.
                if(mExpertHelpReviewBean.usefulCount > 0){
                    mUsefulCountView.setText("有用(" + mExpertHelpReviewBean.usefulCount +")");
                }else{
                    mUsefulCountView.setText("有用");
                }
                mContentView.setText(Helper.fromHtml(mExpertHelpReviewBean.content));
                mSpecialNameView.setText(mExpertHelpReviewBean.user.nickName);
                // The highlighted color and icon show that the current user has already marked the
                // answer useful; otherwise gray is used.
                if(mExpertHelpReviewBean.isUseful()){
                    mUsefulCountView.setTextColor(getResources().getColor(R.color.vi));
                    mUsefulCountView.setCompoundDrawables(DrawableUtil.getDrawable(getContext(), R.drawable.help_useful_icon), null, null,null);
                }else {
                    mUsefulCountView.setTextColor(getResources().getColor(R.color.c999999));
                    mUsefulCountView.setCompoundDrawables(DrawableUtil.getDrawable(getContext(), R.drawable.help_useful_icon_gray), null, null,null);
                }

            }
            initTitleBar();
        }
    }

    /**
     * Aims the input bar at the answer itself: a listener with no target reply makes
     * onInputMessage send type 1, and the hint names the answer's author. It requires the answer
     * and its user to be loaded.
     */
    private void onClickReviewView() {
        if (mExpertHelpReviewBean != null && mExpertHelpReviewBean.user != null) {
            CustomCommentInputBarChangeListener commentInputBarChangeListener = new CustomCommentInputBarChangeListener();
            mCommentInputBar.setCommentInputBarListener(commentInputBarChangeListener);
            mCommentInputBar.resetInputEditText();
            mCommentInputBar.setInputEditTextHint("回复 " + mExpertHelpReviewBean.user.nickName + ":");
            mCommentInputBar.showInputKeyBoard();
        }
    }

    private void setListener() {
        // A long press on the answer offers to copy its raw content rather than the HTML-rendered
        // text; returning false reports the long click as not consumed.
        mContentView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                new MaterialDialog.Builder(getActivity())
                        .items(new String[]{"复制"})
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                                Helper.setPrimaryClip(getContext(), mExpertHelpReviewBean.content);
                            }
                        })
                        .show();
                return false;
            }
        });
        mReviewView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                onClickReviewView();
            }
        });
        // The useful toggle updates the bean and the label at once, without waiting for the
        // request, which is sent with no listener; a true result from
        // InterceptUtils.interceptAvatar blocks the action. For example, a count of 3 already
        // marked useful becomes 2 and gray, and an unmarked 0 becomes 1 and highlighted.
        mUsefulCountView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                if (!InterceptUtils.interceptAvatar()) {
                    if(mExpertHelpReviewBean != null){
                        int usefulCount = mExpertHelpReviewBean.usefulCount;
                        if(mExpertHelpReviewBean.isUseful()){
                            FindHelpController.getInstance().cancelUsefulReview(getLoginAccount(),mExpertHelpReviewBean.id,null);
                            mExpertHelpReviewBean.setUseful(false);
                            mExpertHelpReviewBean.usefulCount = usefulCount - 1;
                            mUsefulCountView.setTextColor(getResources().getColor(R.color.c999999));
                            mUsefulCountView.setCompoundDrawables(DrawableUtil.getDrawable(getContext(), R.drawable.help_useful_icon_gray), null,null,null);
                        }else{
                            FindHelpController.getInstance().usefulReview(getLoginAccount(),mExpertHelpReviewBean.id,null);
                            mExpertHelpReviewBean.setUseful(true);
                            mExpertHelpReviewBean.usefulCount = usefulCount +1;
                            mUsefulCountView.setTextColor(getResources().getColor(R.color.vi));
                            mUsefulCountView.setCompoundDrawables(DrawableUtil.getDrawable(getContext(), R.drawable.help_useful_icon), null, null, null);
                        }
                        if(mExpertHelpReviewBean.usefulCount > 0){
                            mUsefulCountView.setText("有用(" + mExpertHelpReviewBean.usefulCount +")");
                        }else{
                            mUsefulCountView.setText("有用");
                        }
                    }
                }
            }
        });

        // The mask over the content closes the input bar on any touch, and it consumes the touch
        // so the list below does not react to it.
        findViewById(R.id.input_mask).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mCommentInputBar.hideAll();
                return true;
            }
        });
        // Default input state: replying to the answer (type 1) with the "我来回答" hint. The same
        // state is restored whenever the bar hides or a message is sent.
        mCommentInputBar.requestInputFocus();
        CustomCommentInputBarChangeListener commentInputBarChangeListener = new CustomCommentInputBarChangeListener();
        mCommentInputBar.setCommentInputBarListener(commentInputBarChangeListener);
        mCommentInputBar.resetInputEditText();
        mCommentInputBar.setInputEditTextHint("我来回答");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is first offered to the input bar; when the bar reports that it handled the key,
        // the activity stays open.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mCommentInputBar.onBackKeyDown()) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A tap on a name span also counts as a tap on the row's TextView, whose listener opens the
     * reply action. So the listener is removed, the user's space is opened, and after 200 ms a
     * listener that calls setReviewOnclick is put back.
     */
    private void setUserOnClick(final TextView textView, final UserBean user, final ExpertHelpReviewReplyBean reply){
        textView.setOnClickListener(null);
        onClickToSpace(false, user);
        textView.postDelayed(new Runnable() {
            @Override
            public void run() {
                textView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClickNotFast(View v) {
                        setReviewOnclick(reply);
                    }
                });
            }
        },200);
    }

    /**
     * Builds one reply line from spans: the clickable author name, a host badge when that author
     * also wrote the help post, then for a reply to someone else " 回复 " plus that user's clickable
     * name and badge, then " : ", the content with HTML reduced to plain text, and the time in
     * small gray text. Replies without a user or nickname get no text or listeners set here.
     */
    private void setReply(final TextView textView, final ExpertHelpReviewReplyBean reply){
        if(reply.user != null && !TextUtils.isEmpty(reply.user.nickName)){
            OnClickableSpanListener mUserListener = new OnClickableSpanListener() {

                @Override
                public void onClick(TextView tv, String clickText) {
                    setUserOnClick(textView, reply.user, reply);
                }
            };
            String time = TimeUtils.timeFormat(reply.replyTime);
            // This compares with the post author's uid, so mExpertHelpBean and its user must be
            // loaded before any row is bound.
            boolean isUserHost = mExpertHelpBean.user.uid == reply.user.uid;
            int hostImgeHeight = ScreenUtils.dp2px(getActivity(), 12);
            int hostImgeWidth = ScreenUtils.dp2px(getActivity(), 22);
            String userName = StringUtils.filterNewline(reply.user.nickName);
            SimplifySpanBuild replySpanBuild = new SimplifySpanBuild(getActivity(),textView);
            replySpanBuild.appendSpecialUnit(new SpecialTextUnit(userName)
                    .setSpecialClickableUnit(new SpecialClickableUnit(mUserListener).setPressBgColor(getResources().getColor(R.color.clickoverlay)))
                    .setSpecialTextColor(getResources().getColor(R.color.c507daf)));
            if(isUserHost){
                replySpanBuild.appendNormalText(" ")
                        .appendSpecialUnit(new SpecialImageUnit(BitmapFactory.decodeResource(getResources(),R.drawable.expert_help_floor_host_flag),hostImgeWidth,hostImgeHeight).setGravity(2));
            }
            // The at-user part is skipped when users reply to themselves, so such a line shows
            // only the author and the content.
            if(reply.atUser != null && reply.atUser.nickName != null && reply.user.uid !=  reply.atUser.uid){
                OnClickableSpanListener mAtUserListener = new OnClickableSpanListener() {

                    @Override
                    public void onClick(TextView tv, String clickText) {
                        setUserOnClick(textView, reply.atUser, reply);
                    }
                };
                String atUserName = StringUtils.filterNewline(reply.atUser.nickName);
                replySpanBuild.appendNormalText(" 回复 ");
                replySpanBuild.appendSpecialUnit(new SpecialTextUnit(atUserName)
                        .setSpecialClickableUnit(new SpecialClickableUnit(mAtUserListener).setPressBgColor(getResources().getColor(R.color.clickoverlay)))
                        .setSpecialTextColor(getResources().getColor(R.color.c507daf)));
                boolean isAtUserHost = false;
                if(reply.atUser != null){
                    isAtUserHost = mExpertHelpBean.user.uid == reply.atUser.uid;
                }
                if(isAtUserHost){
                    replySpanBuild.appendNormalText(" ")
                            .appendSpecialUnit(new SpecialImageUnit(BitmapFactory.decodeResource(getResources(),R.drawable.expert_help_floor_host_flag),hostImgeWidth,hostImgeHeight).setGravity(2));
                }
            }
            replySpanBuild.appendNormalText(" : ")
                    .appendNormalText(Helper.fromHtml(reply.content).toString()+"  ")
                    .appendSpecialUnit(new SpecialTextUnit(time)
                            .setTextSize(9)
                            .setSpecialTextColor(getResources().getColor(R.color.c999999)));
            textView.setText(replySpanBuild.build());
            // A long press on one's own reply offers copy and delete; on anyone else's reply it
            // offers only copy. Returning true consumes the long press so it does not also produce
            // a click.
            textView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if(getLoginAccount().getUid() == reply.user.uid){
                        new MaterialDialog.Builder(getActivity())
                                .items(new String[]{"复制","删除"})
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                                        if (i == 0) {
                                            Helper.setPrimaryClip(getContext(), reply.content);
                                        } else if (i == 1 && mExpertHelpReviewBean != null) {
                                            // The request goes out with no listener, and the reply
                                            // is removed from the list and subtracted from
                                            // replyCount right away.
                                            FindHelpController.getInstance().deleteHelpReply(getLoginAccount(),reply.id,null);
                                            mReviewReptyList.remove(reply);
                                            mExpertHelpReviewBean.replyCount -=1;
                                            mPostReviewReptyAdapter.notifyDataSetChanged();
                                        }
                                    }
                                })
                                .show();
                    }else{
                        new MaterialDialog.Builder(getActivity())
                                .items(new String[]{"复制"})
                                .itemsCallback(new MaterialDialog.ListCallback() {
                                    @Override
                                    public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                                        Helper.setPrimaryClip(getContext(), reply.content);
                                    }
                                })
                                .show();
                    }
                    return true;
                }
            });
        }

    }

    private void setReviewOnclick(final ExpertHelpReviewReplyBean reply){
        if (reply.user == null) {
            return;
        }
        // Tapping one's own reply offers deletion in an action sheet. Tapping anyone else's reply
        // opens the input bar aimed at it, so onInputMessage sends type 2 with that reply's id and
        // author.
        if(getLoginAccount().getUid() == reply.user.uid){
            ActionSheet.createBuilder(this, getSupportFragmentManager())
                    .setCancelButtonTitle("取消")
                    .setOtherButtonTitles("删除")
                    .setCancelableOnTouchOutside(true)
                    .setListener(new ActionSheet.ActionSheetListener() {
                        @Override
                        public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

                        }

                        @Override
                        public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                            if (index == 0 && mExpertHelpReviewBean != null) {
                                FindHelpController.getInstance().deleteHelpReply(getLoginAccount(),reply.id,null);
                                mReviewReptyList.remove(reply);
                                mExpertHelpReviewBean.replyCount -=1;
                                // This path also reattaches the list to the bean; finish does the
                                // same before returning the result.
                                mExpertHelpReviewBean.replyList = mReviewReptyList;
                                mPostReviewReptyAdapter.notifyDataSetChanged();
                            }
                        }
                    }).show();
        }else{

            CustomCommentInputBarChangeListener commentInputBarChangeListener = new CustomCommentInputBarChangeListener(reply);
            mCommentInputBar.setCommentInputBarListener(commentInputBarChangeListener);
            mCommentInputBar.resetInputEditText();
            mCommentInputBar.setInputEditTextHint("回复 " + reply.user.nickName + ":");
            mCommentInputBar.showInputKeyBoard();
        }
    }

    private void initTitleBar() {
        // Called from onCreate before any bean may exist and again from refreshInfo, and each call
        // sets the listeners again. The title "N楼" needs a non-special author and a cell above 0,
        // so cell 7 gives "7楼"; otherwise it is "对话详情", and with no answer bean the title is not
        // set.
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        if(mExpertHelpReviewBean != null && mExpertHelpReviewBean.user != null){
            if(!UserController.getInstance().isSpecialUser(mExpertHelpReviewBean.user.uid) && mExpertHelpReviewBean.cell > 0){
                mTitleBar.setTitleView(mExpertHelpReviewBean.cell + "楼");
            }else {
                mTitleBar.setTitleView("对话详情");
            }

        }
        if(mIsShowRightButton){
            mTitleBar.setRightView("查看主贴");
            mTitleBar.setRightViewOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    ExpertHelpDetailActivity.launch(getActivity(),mHelpId);
                }
            });
        }else{
            mTitleBar.setRightViewIsGone();
        }
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
    }

    @Override
    public void finish() {
        // The result carries the current answer bean, with the loaded replies attached, and the
        // help bean, so a caller using startActivityForResult can pick up changed counts and the
        // useful state. With no answer bean, no result is set.
        if(mExpertHelpReviewBean != null){
            Intent data = new Intent();
            mExpertHelpReviewBean.replyList = mReviewReptyList;
            data.putExtra(EXPERT_HELP_REVIEW_BEAN, mExpertHelpReviewBean);
            data.putExtra(EXPERT_HELP_BEAN, mExpertHelpBean);
            setResult(Activity.RESULT_OK, data);
        }
        // The input bar is null when onCreate stopped early because of missing ids, hence the
        // check.
        if (mCommentInputBar != null) {
            mCommentInputBar.hideAll();
            mCommentInputBar.release();
        }
        super.finish();
    }

    /**
     * Holder for a reply row; the inflated row root is itself the TextView.
     */
    public class PostReviewReptyViewHolder {
        public TextView repty;

        public PostReviewReptyViewHolder(View view) {
            repty = (TextView)view;
        }
    }

    public class PostReviewReptyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mReviewReptyList.size();
        }

        @Override
        public ExpertHelpReviewReplyBean getItem(int position) {
            return mReviewReptyList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            PostReviewReptyViewHolder viewHolder;
            // Rows are recycled through the holder stored as the view tag, and setReply rewrites
            // the text and the long-press listener for the bound reply each time.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.expert_help_review_repty_list_item, null);
                viewHolder = new PostReviewReptyViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (PostReviewReptyViewHolder) convertView.getTag();
            }
            final ExpertHelpReviewReplyBean reply = getItem(position);
            setReply(viewHolder.repty, reply);
            // Only the last reply gets 17dp of bottom padding; the other rows get none.
            if(position == mReviewReptyList.size() - 1){
                viewHolder.repty.setPadding(ScreenUtils.dp2px(getActivity(), 12), ScreenUtils.dp2px(getActivity(), 10), ScreenUtils.dp2px(getActivity(), 12),ScreenUtils.dp2px(getActivity(),17));
            }else{
                viewHolder.repty.setPadding(ScreenUtils.dp2px(getActivity(), 12), ScreenUtils.dp2px(getActivity(), 10), ScreenUtils.dp2px(getActivity(), 12), 0);
            }

            // The click listener is replaced on every bind so it always targets this row's reply;
            // setUserOnClick may swap it out for a short time.
            viewHolder.repty.setOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    setReviewOnclick(reply);
                }
            });
            return convertView;
        }

    }

    /**
     * Holds the optional reply being answered: null means a reply to the answer itself (type 1),
     * and a reply with a positive id means a reply to that reply (type 2). A new instance is
     * installed each time the target changes.
     */
    private class CustomCommentInputBarChangeListener implements CommentInputBar.CommentInputBarChangeListener {

        private ExpertHelpReviewReplyBean expertHelpReviewReplyBean;

        public CustomCommentInputBarChangeListener(ExpertHelpReviewReplyBean expertHelpReviewReplyBean) {
            this.expertHelpReviewReplyBean = expertHelpReviewReplyBean;
        }

        public CustomCommentInputBarChangeListener() {
        }

        @Override
        public void onInputShowStatusChange(boolean isShow) {
            // Showing makes the touch mask visible at the start of a fade from 0.15 to full alpha.
            // Hiding resets the bar to replying to the answer and fades the mask out, making it
            // gone only when the fade ends.
            if (isShow) {
                ObjectAnimator maskAnimator = ObjectAnimator.ofFloat(findViewById(R.id.input_mask), "alpha", 0.15f, 1.0f);
                maskAnimator.addListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                        findViewById(R.id.input_mask).setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }
                });
                maskAnimator.start();
                mCommentInputBar.setVisibility(View.VISIBLE);
            } else {
                mCommentInputBar.resetInputEditText();
                mCommentInputBar.setInputEditTextHint("我来回答");
                CustomCommentInputBarChangeListener commentInputBarChangeListener = new CustomCommentInputBarChangeListener();
                mCommentInputBar.setCommentInputBarListener(commentInputBarChangeListener);

                ObjectAnimator maskAnimator = ObjectAnimator.ofFloat(findViewById(R.id.input_mask), "alpha", 1.0f, 0.0f);
                maskAnimator.addListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        findViewById(R.id.input_mask).setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }
                });
                maskAnimator.start();
                mCommentInputBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onInputMessage(final CharSequence msg) {
            // Blank or whitespace-only text is ignored; more than 500 characters shows a toast and
            // leaves the text in the bar.
            if (!TextUtils.isEmpty(msg.toString().trim())) {
                if (msg.length() > 500) {
                    ToastUtils.show(getContext(), "输入文字过长");
                } else {
                    // Example: answering a reply with id 12 written by user 34 sends type 2,
                    // replyId 12 and atUid 34. With no target, both stay 0 and the type is 1.
                    int type = 1;
                    long atUid = 0;
                    long replyId = 0;
                    if(expertHelpReviewReplyBean != null && expertHelpReviewReplyBean.id > 0){
                        type = 2;
                        replyId = expertHelpReviewReplyBean.id;
                        atUid = expertHelpReviewReplyBean.user.uid;
                    }
                    if(mExpertHelpReviewBean != null && mExpertHelpReviewBean.user != null){
                        // mExpertHelpBean.id is read here, so the post must be loaded as well as
                        // the answer.
                        FindHelpController.getInstance().replyHelp(getLoginAccount(),mExpertHelpBean.id,mExpertHelpReviewBean.id, type, atUid,replyId, msg.toString(), new Listener<ReviewHelpBean>() {
                            @Override
                            public void onNext(Controller controller, ReviewHelpBean result, Object... otherResults) {
                                super.onNext(controller, result, otherResults);
                                // A sent reply is appended locally only when every reply counted
                                // in mCount is already loaded; otherwise the list is left as it
                                // is. The local bean uses the current account as author, the
                                // target reply's user or the answer's author as the at-user, and
                                // the device clock as its time, and both the reply count and the
                                // review count go up by one.
                                if(mReviewReptyList.size() >= mCount){
                                    // Reads the type back from the request's parameters at index
                                    // 2, which replyHelp received as its type argument.
                                    int type = (Integer) controller.getParams()[2];
                                    ExpertHelpReviewReplyBean bean = new ExpertHelpReviewReplyBean();
                                    bean.id = result.id;
                                    bean.user = getLoginAccount().makeUserBean();
                                    if(type == 2){
                                        bean.atUser = expertHelpReviewReplyBean.user;
                                    }else{
                                        bean.atUser = mExpertHelpReviewBean.user;
                                    }
                                    bean.content = msg.toString();
                                    mExpertHelpReviewBean.replyCount +=1;
                                    if(mExpertHelpBean != null){
                                        mExpertHelpBean.reviewCount +=1;
                                    }
                                    bean.replyTime = System.currentTimeMillis();
                                    mReviewReptyList.add(bean);
                                    mExpertHelpReviewBean.replyList = mReviewReptyList;
                                    mPostReviewReptyAdapter.notifyDataSetChanged();
                                }
                            }

                            @Override
                            public void onError(Controller controller, ClientException error) {
                                super.onError(controller, error);
                                ToastUtils.show(getContext(), error.getDetail());
                            }
                        });
                    }
                    // The bar returns to replying to the answer as soon as the request is sent,
                    // without waiting for the result.
                    mCommentInputBar.resetInputEditText();
                    mCommentInputBar.setInputEditTextHint("我来回答");
                    CustomCommentInputBarChangeListener commentInputBarChangeListener = new CustomCommentInputBarChangeListener();
                    mCommentInputBar.setCommentInputBarListener(commentInputBarChangeListener);
                }
            }

        }
    }
}

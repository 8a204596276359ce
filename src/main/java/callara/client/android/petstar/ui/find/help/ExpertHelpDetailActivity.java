/*
 * Shows one expert help question with its author, pet, images and a paged list of reviews grouped
 * into expert, hot and regular sections. Users can review, reply, mark reviews useful, delete
 * entries, collect, share and report from here. onCreate builds the views and exits early without
 * an id or bean; onPostCreate fetches the detail, and the detail's network result starts review
 * paging through initData and loadData. mAllReviewList backs the list adapter and mirrors the
 * three section lists, so additions and removals touch both. Local edits are applied before the
 * server answers, and the current help bean is handed back as the activity result in finish.
 */
package callara.client.android.petstar.ui.find.help;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.iwgang.simplifyspan.SimplifySpanBuild;
import cn.iwgang.simplifyspan.other.OnClickableSpanListener;
import cn.iwgang.simplifyspan.unit.SpecialClickableUnit;
import cn.iwgang.simplifyspan.unit.SpecialImageUnit;
import cn.iwgang.simplifyspan.unit.SpecialTextUnit;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import callara.client.android.library.WebUrlConfig;
import callara.client.android.library.bean.ExpertHelpBean;
import callara.client.android.library.bean.ExpertHelpReviewBean;
import callara.client.android.library.bean.ExpertHelpReviewReplyBean;
import callara.client.android.library.bean.PetBean;
import callara.client.android.library.bean.UserBean;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.FindHelpController;
import callara.client.android.library.controller.StatisticsController;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.exception.HttpException;
import callara.client.android.library.http.bean.GetExpertHelpReviewListBean;
import callara.client.android.library.http.bean.ReviewHelpBean;
import callara.client.android.library.statistics.CommonStatistics;
import callara.client.android.petstar.InterceptUtils;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.module.ThirdShareModule;
import callara.client.android.petstar.ui.ShowImagesActivity;
import callara.client.android.petstar.ui.input.CommentInputBar;
import callara.client.android.petstar.ui.moments.MomentsUtil;
import callara.client.android.petstar.ui.person.UserSpaceActivity;
import callara.client.android.petstar.ui.person.other.SpecialSpaceActivity;
import callara.client.android.petstar.ui.pet.PetSpaceActivity;
import callara.client.android.petstar.ui.publicview.LevelView;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.publicview.PetstarTextView;
import callara.client.android.petstar.ui.publicview.UserAvatarView;
import callara.client.android.sharelib.ActionShareView;
import callara.client.android.sharelib.ShareUtils;
import callara.client.android.uilibrary.actionsheet.ActionSheet;
import callara.client.android.uilibrary.expandablelayout.ExpandableLayout;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.uilibrary.mugen.BaseAttacher;
import callara.client.android.uilibrary.mugen.Mugen;
import callara.client.android.uilibrary.mugen.MugenCallbacks;
import callara.client.android.uilibrary.pulltorefresh.PullToRefreshView;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.widget.LoadMoreView;
import callara.client.android.uilibrary.widget.RoundLetterView;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.DrawableUtil;
import callara.client.android.utils.Helper;
import callara.client.android.utils.NetworkUtils;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.StringUtils;
import callara.client.android.utils.TimeUtils;
import callara.client.android.utils.UriUtils;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import yourpet.client.android.corelibrary.ImageDisplayer;

public class ExpertHelpDetailActivity extends PetstarActivity {
    /**
     * Intent extra key under which finish returns the current help bean, and under which
     * onActivityResult reads a help bean back from the review detail screen.
     */
    public static final String EXPER_HELP_BEAN = "ExpertHelpBean";

    public static final int REQUEST_CODE_FROM_HELP_LIST = 0x160;

    /**
     * Help id, taken from the "helpId" extra or copied from the passed bean in onPostCreate; every
     * detail, review, reply and delete request uses it.
     */
    private long mHelpId;
    /**
     * Current help detail, shared by header rendering, menus, adapters and the returned result; it
     * is replaced by each cache or network result and by a help bean returned from the review
     * detail screen.
     */
    private ExpertHelpBean mExpertHelpBean;

    private TitleBar mTitleBar;
    private LoadingView mLoadingView;
    private View mHeadView;
    private ImageView mGotoTopView;

    private ListView mPostReviewListView;
    private PullToRefreshView mPullToRefreshView;
    public HListView mPostDetailImagesRecyclerView;

    public TextView mTitleView;
    public UserAvatarView mIconView;
    public TextView mNameView;
    public LevelView mLevelView;

    public TextView mLocationView;
    public TextView mTimeView;
    public TextView mContentView;
    public TextView mReviewNumView;

    private SimpleDraweeView mPetIconView;
    private ImageView mPetSexView;
    private TextView mPetNameView;
    private RoundLetterView mPetTypeView;
    private TextView mPetAgeView;

    private BaseAttacher mLoadMoreAttacher;

    private LoadMoreView mLoadMoreView;

    private boolean isLoading;

    /**
     * Last visible list position recorded while the list is scrolled to its very top; the
     * go-to-top button appears once the first visible position is at least two past it. It holds
     * -10 until the first such record.
     */
    private int mLastVisiblePositionOnePage = -10;

    private LayoutInflater mLayoutInflater;

    private final PostReviewAdapter mPostReviewAdapter = new PostReviewAdapter();
    /**
     * Adapter's backing list in display order: expert reviews, then hot reviews, then regular
     * reviews. Each entry also sits in one of the three section lists below, so adds and deletes
     * must update both sides.
     */
    private final List<ExpertHelpReviewBean> mAllReviewList = new ArrayList<>();
    private final List<ExpertHelpReviewBean> mExpertReviewList = new ArrayList<>();
    private final List<ExpertHelpReviewBean> mHotReviewList = new ArrayList<>();
    private final List<ExpertHelpReviewBean> mReviewList = new ArrayList<>();

    private Controller mGetReviewController;
    /**
     * Paging cursor sent with each review request; values of 1 or less are treated as the first
     * page, and after each network page it takes the time value returned by the server.
     */
    private long mPageNextNo = 1;
    private final int mPageSize = 20;
    private Controller mGetDetailController;

    private View mInputMaskView;
    private CommentInputBar mCommentInputBar;

    private int mFirstVisiblePosition;

    /**
     * Starts the screen with only an id; onCreate reads it from the "helpId" extra and
     * onPostCreate then fetches the detail with the cache allowed.
     */
    public static void launch(Activity context, long id) {
        if (context != null) {
            context.startActivity(new Intent(context, ExpertHelpDetailActivity.class)
                    .putExtra("helpId", id)
            );
        }
    }

    /**
     * Starts the screen with a full bean under the "help" extra so the header can be drawn at
     * once; the caller gets the possibly updated bean back under EXPER_HELP_BEAN when this screen
     * finishes.
     */
    public static void launchForResult(Activity context, ExpertHelpBean expertHelpBean, int requestCode) {
        if (context != null) {
            context.startActivityForResult(new Intent(context, ExpertHelpDetailActivity.class)
                    .putExtra("help", expertHelpBean)
                    , requestCode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The -1 default marks a missing id. The screen needs a positive id or a bean; without
        // either it closes before any view exists, which is why finish null-checks the fields it
        // touches.
        mHelpId = getIntent().getLongExtra("helpId", -1);
        mExpertHelpBean = (ExpertHelpBean) getIntent().getSerializableExtra("help");
        if (mHelpId <= 0 && mExpertHelpBean == null) {
            finish();
            return;
        }
        // Registers the share module that share later reaches through getThirdShareModule.
        registerModule(ThirdShareModule.class);
        setContentView(R.layout.activity_expert_help_detail);
        mLayoutInflater = LayoutInflater.from(this);
        initTitleBar();
        mTitleView = (TextView) findViewById(R.id.title);

        // The load-more footer starts hidden; loadData shows it only while a page after the first
        // is loading.
        mLoadMoreView = new LoadMoreView(getActivity());
        mLoadMoreView.setVisibility(View.GONE);

        //加载页
        mLoadingView = (LoadingView) findViewById(R.id.loadingView);

        //动态头部
        mHeadView = mLayoutInflater.inflate(R.layout.expert_help_detail_list_head, null);
        mIconView = (UserAvatarView) mHeadView.findViewById(R.id.icon);
        // Tapping the author's avatar in the header opens that author's user space, once the bean
        // and its user are present.
        mIconView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                if (mExpertHelpBean != null && mExpertHelpBean.user != null) {
                    UserSpaceActivity.launch(getActivity(), mExpertHelpBean.user.uid, mExpertHelpBean.user);
                }
            }
        });
        mNameView = (TextView) mHeadView.findViewById(R.id.name);
        // Caps the author name at screen width minus 130 dp; on a 1080 px screen at density 3 that
        // is 1080 - 390 = 690 px.
        mNameView.setMaxWidth(ScreenUtils.getScreenWidth(getContext()) - ScreenUtils.dp2px(getContext(), 130));
        mLevelView = (LevelView) mHeadView.findViewById(R.id.level);
        mLocationView = (TextView) mHeadView.findViewById(R.id.location);
        mTimeView = (TextView) mHeadView.findViewById(R.id.time);
        mContentView = (TextView) mHeadView.findViewById(R.id.content);
        mReviewNumView = (TextView) mHeadView.findViewById(R.id.reviewNum);

        mPetIconView = (SimpleDraweeView) mHeadView.findViewById(R.id.pet_icon);
        mPetSexView = (ImageView) mHeadView.findViewById(R.id.pet_sex_icon);
        mPetNameView = (TextView) mHeadView.findViewById(R.id.pet_name);
        // The pet name is capped tighter, at screen width minus 210 dp, since the sex icon, breed
        // badge and age share its row.
        mPetNameView.setMaxWidth(ScreenUtils.getScreenWidth(getContext()) - ScreenUtils.dp2px(getContext(), 210));
        mPetTypeView = (RoundLetterView) mHeadView.findViewById(R.id.pet_type);
        mPetAgeView = (TextView) mHeadView.findViewById(R.id.pet_age);

        mPetIconView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // Opens the space of the author's first pet, passing the author's uid and bean
                // along.
                if (mExpertHelpBean != null && mExpertHelpBean.user != null && mExpertHelpBean.user.pets != null) {
                    PetSpaceActivity.launch(getActivity()
                            , mExpertHelpBean.user.pets.get(0).id
                            , mExpertHelpBean.user.uid
                            , mExpertHelpBean.user
                            , true);
                }
            }
        });
        //评论列表
        mPostReviewListView = (ListView) findViewById(R.id.reviews_list_view);
        // Drawing cache off and a fully transparent selector (color 0), so pressed rows draw no
        // highlight.
        mPostReviewListView.setDrawingCacheEnabled(false);
        mPostReviewListView.setSelector(new ColorDrawable(0));

        mGotoTopView = (ImageView) findViewById(R.id.goto_top_icon);
        //求助图片
        mPostDetailImagesRecyclerView = (HListView) mHeadView.findViewById(R.id.imgs_recycler_view);
        mPostDetailImagesRecyclerView.setDividerWidth(ScreenUtils.dp2px(getContext(), 10));
        mPostDetailImagesRecyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opens the image viewer at the tapped index with all image URLs of the help, or
                // an empty array when it has none.
                ShowImagesActivity.launchToPosition(getActivity(), mExpertHelpBean.imageUrls == null ?
                        new String[0] : mExpertHelpBean.imageUrls.toArray(new String[mExpertHelpBean.imageUrls.size()]), position);
            }
        });
        // Header and footer are added before the adapter is set, which ListView requires on older
        // platform versions.
        mPostReviewListView.addHeaderView(mHeadView);
        mPostReviewListView.addFooterView(mLoadMoreView);
        mPostReviewListView.setAdapter(mPostReviewAdapter);

        // inputMask
        mInputMaskView = findViewById(R.id.input_mask);
        // The mask covers the content while the input bar is open; any touch on it closes the bar
        // and is consumed by returning true.
        mInputMaskView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mCommentInputBar.hideAll();
                return true;
            }
        });

        //评论输入栏
        mCommentInputBar = (CommentInputBar) findViewById(R.id.input_bar);
        mCommentInputBar.listenKeyBoard();
        // The 500 limit matches the length check in onInputMessage, which still rejects longer
        // text with a toast.
        mCommentInputBar.setMaxLength(500);
        mCommentInputBar.requestInputFocus();
        // Default listener: with no target review, a sent message becomes a new top-level review.
        mCommentInputBar.setCommentInputBarListener(new CustomCommentInputBarChangeListener());
        mCommentInputBar.setInputEditTextHint("我来回答");
        mPullToRefreshView = (PullToRefreshView) findViewById(R.id.pull_to_refresh);
        // Pull-to-refresh reloads the detail from the network without cache; its onNext then
        // reloads the first review page.
        mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initExperHelpBean(false);
            }
        });
        // Mugen calls loadMoreData near the end of the list unless isLoading reports a request in
        // flight; loadData sets the flag in onStart and clears it in onNext or onError.
        mLoadMoreAttacher = Mugen.with(mPostReviewListView, new MugenCallbacks() {
            @Override
            public void onLoadMore() {
                loadMoreData();
            }

            @Override
            public boolean isLoading() {
                return isLoading;
            }
        });

        // Load-more trigger offset handed to Mugen: 5 on Wi-Fi, 2 otherwise.
        mLoadMoreAttacher.setLoadMoreOffset(NetworkUtils.isWifiConnected(getContext()) ? 5 : 2);
        initListener();
    }


    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        // With a bean from the intent, the header is drawn at once and a network-only refresh
        // follows; with only an id, cached data may be shown first.
        if (mExpertHelpBean != null) {
            mHelpId = mExpertHelpBean.id;
            refreshHelpDetailData();
            initExperHelpBean(false);
        } else {
            initExperHelpBean(true);
        }
    }

    /**
     * Fetches the help detail. Cached data, when requested and present, fills the header; onNext
     * fills it again, hides the loading view and starts review loading through initData, so
     * reviews are requested only after a network detail result. On error, a fail view with retry
     * replaces the loading view when nothing is shown yet, otherwise only a toast appears.
     */
    private void initExperHelpBean(final boolean isNeedCache) {
        mGetDetailController = FindHelpController.getInstance().
                getHelpDetail(getLoginAccount(), mHelpId, isNeedCache, new Listener<ExpertHelpBean>() {
                    @Override
                    public void onCacheComplete(Controller controller, ExpertHelpBean result, Object... otherResults) {
                        mExpertHelpBean = result;
                        refreshHelpDetailData();
                    }

                    @Override
                    public void onCacheFail(Controller controller) {
                        // The loading indicator is shown only when there is nothing to display
                        // yet.
                        if (mExpertHelpBean == null) {
                            mLoadingView.setLoading("正在载入中,请稍候...");
                        }
                    }

                    @Override
                    public void onNext(Controller controller, ExpertHelpBean result, Object... otherResults) {
                        mExpertHelpBean = result;
                        refreshHelpDetailData();
                        mLoadingView.setLoading(false);
                        initData();
                    }

                    @Override
                    public void onError(Controller controller, ClientException error) {
                        mPullToRefreshView.setRefreshFail();
                        if (mExpertHelpBean == null) {
                            mLoadingView.setLoadFailVisible(error.getDetail());
                            mLoadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewClickFailListener() {
                                @Override
                                public void onClickFailView() {
                                    initExperHelpBean(false);
                                }
                            });
                        } else {
                            ToastUtils.show(getContext(), error.getDetail());
                        }
                    }
                });
    }

    private void initData() {
        // Resets the cursor to the first page; the cache is allowed only while no reviews are
        // held, so refreshing with reviews on screen goes straight to the network.
        mPageNextNo = 0;
        if (mAllReviewList.isEmpty()) {
            loadData(true);
        } else {
            loadData(false);
        }
    }

    private void loadMoreData() {
        loadData(false);
    }


    /**
     * Requests one page of reviews at mPageNextNo. The cache and network callbacks merge results
     * the same way: on the first page all four lists are cleared and the expert and hot sections
     * are added, and each page appends its regular reviews. Only onNext updates load-more state,
     * the footer text, the refresh view and the cursor.
     */
    private void loadData(boolean needCache) {
        mGetReviewController = FindHelpController.getInstance().
                getReviewList_1_2(getLoginAccount(), needCache, mHelpId, mPageNextNo, mPageSize, new Listener<GetExpertHelpReviewListBean>() {
                    @Override
                    public void onStart(Controller controller) {
                        isLoading = true;
                        // The footer shows a loading text only for pages after the first; the
                        // first page hides it.
                        if (mPageNextNo > 1) {
                            mLoadMoreView.setVisibility(View.VISIBLE);
                            mLoadMoreView.loadMoreText();
                        } else {
                            mLoadMoreView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onCacheComplete(Controller controller, GetExpertHelpReviewListBean result, Object... otherResults) {
                        // A first-page result replaces everything held, so a refresh does not
                        // duplicate reviews.
                        if (mPageNextNo <= 1) {
                            mAllReviewList.clear();
                            mExpertReviewList.clear();
                            mHotReviewList.clear();
                            mReviewList.clear();
                        }
                        // The first item of each non-empty section is tagged for the adapter's
                        // separators: 1 for expert, 2 for hot, and 3 for the first regular review
                        // when either section above exists. For example, 2 expert, 0 hot and 5
                        // regular reviews tag the first expert review 1 and the first regular
                        // review 3.
                        boolean isShowAllSeparationLine = false;
                        if (mPageNextNo <= 1 && result.expertReviews != null && !result.expertReviews.isEmpty()) {
                            isShowAllSeparationLine = true;
                            result.expertReviews.get(0).separationType = 1;
                            mExpertReviewList.addAll(result.expertReviews);
                            mAllReviewList.addAll(result.expertReviews);
                        }
                        if (mPageNextNo <= 1 && result.hotReviews != null && !result.hotReviews.isEmpty()) {
                            isShowAllSeparationLine = true;
                            result.hotReviews.get(0).separationType = 2;
                            mHotReviewList.addAll(result.hotReviews);
                            mAllReviewList.addAll(result.hotReviews);
                        }
                        if (isShowAllSeparationLine && !result.reviewList.isEmpty()) {
                            result.reviewList.get(0).separationType = 3;
                        }
                        mReviewList.addAll(result.reviewList);
                        mAllReviewList.addAll(result.reviewList);
                        mPostReviewAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onNext(Controller controller, GetExpertHelpReviewListBean result, Object... otherResults) {
                        // Same merge as the cache callback, applied to the network result.
                        if (mPageNextNo <= 1) {
                            mAllReviewList.clear();
                            mExpertReviewList.clear();
                            mHotReviewList.clear();
                            mReviewList.clear();
                        }
                        boolean isShowAllSeparationLine = false;
                        if (mPageNextNo <= 1 && result.expertReviews != null && !result.expertReviews.isEmpty()) {
                            isShowAllSeparationLine = true;
                            result.expertReviews.get(0).separationType = 1;
                            mExpertReviewList.addAll(result.expertReviews);
                            mAllReviewList.addAll(result.expertReviews);
                        }
                        if (mPageNextNo <= 1 && result.hotReviews != null && !result.hotReviews.isEmpty()) {
                            isShowAllSeparationLine = true;
                            result.hotReviews.get(0).separationType = 2;
                            mHotReviewList.addAll(result.hotReviews);
                            mAllReviewList.addAll(result.hotReviews);
                        }
                        if (isShowAllSeparationLine && !result.reviewList.isEmpty()) {
                            result.reviewList.get(0).separationType = 3;
                        }
                        mReviewList.addAll(result.reviewList);
                        mAllReviewList.addAll(result.reviewList);
                        mPostReviewAdapter.notifyDataSetChanged();

                        // Load-more stays on while fewer regular reviews are held than
                        // result.count; with count 45 and pages of 20 it stays on after 20 and 40
                        // and turns off at 45. An empty page also turns it off.
                        if (result.reviewList != null && !result.reviewList.isEmpty()) {
                            if (mReviewList.size() >= result.count) {
                                mLoadMoreAttacher.setLoadMoreEnabled(false);
                            } else {
                                mLoadMoreAttacher.setLoadMoreEnabled(true);
                                mLoadMoreAttacher.start();
                            }
                        } else {
                            mLoadMoreAttacher.setLoadMoreEnabled(false);
                        }
                        mLoadMoreView.noMoreText();
                        mPullToRefreshView.setRefreshComplete();
                        // The server's time value becomes the next cursor, so following requests
                        // are above 1 and append instead of clearing.
                        mPageNextNo = result.time;
                        isLoading = false;
                    }

                    @Override
                    public void onError(Controller controller, ClientException error) {
                        mLoadMoreView.noMoreText();
                        mPullToRefreshView.setRefreshFail();
                        // Load-more is re-enabled on error so further scrolling can retry the
                        // failed page.
                        mLoadMoreAttacher.setLoadMoreEnabled(true);
                        isLoading = false;
                        ToastUtils.show(getContext(), error.getDetail());
                    }
                });
    }

    private void initListener() {
        // Scroll listener registered on the Mugen attacher; it only drives the go-to-top button.
        mLoadMoreAttacher.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: if positions 0 to 6 are visible at the top, 6 is stored and the button
                // appears once position 8 is the first visible one; scrolling back to the top
                // stores a fresh value.
                mFirstVisiblePosition = mPostReviewListView.getFirstVisiblePosition();
                if (mFirstVisiblePosition == 0) {
                    mLastVisiblePositionOnePage = mPostReviewListView.getLastVisiblePosition();
                }
                if (mFirstVisiblePosition >= mLastVisiblePositionOnePage + 2) {
                    mGotoTopView.setVisibility(View.VISIBLE);
                } else {
                    mGotoTopView.setVisibility(View.GONE);
                }
            }
        });
        mGotoTopView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // Jumps straight to the header row without animation.
                mPostReviewListView.setSelection(0);
            }
        });
        // Long-pressing the help text offers one copy action that puts the full help content on
        // the clipboard.
        mContentView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                new MaterialDialog.Builder(getActivity())
                        .items("复制")
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                Helper.setPrimaryClip(getContext(), mExpertHelpBean.content);
                            }
                        }).show();
                return true;
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back goes to the input bar first; when onBackKeyDown reports it handled the key, the
            // activity stays open.
            if (mCommentInputBar.onBackKeyDown()) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Writes the help bean into the header views; it runs for intent, cache and network data
     * alike. The author, image and pet parts read the user without a null check. The location
     * shows only with a non-empty city name and a positive city id. The image strip gets a fresh
     * ImageRecyclerAdapter on each call because that adapter copies the URL list when built.
     */
    private void refreshHelpDetailData() {
        if (mExpertHelpBean != null) {
            mTitleView.setText(mExpertHelpBean.title);
            mReviewNumView.setText(String.valueOf(mExpertHelpBean.reviewCount));

            mIconView.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(mExpertHelpBean.user.icon)), mExpertHelpBean.user.isAuthFlag(), mExpertHelpBean.user.isAuthFlagSpecial());
            mNameView.setText(mExpertHelpBean.user.nickName);
            mLevelView.setLevel(mExpertHelpBean.user.level);
            if (!TextUtils.isEmpty(mExpertHelpBean.user.cityName) && mExpertHelpBean.user.cityId > 0) {
                mLocationView.setText(mExpertHelpBean.user.cityName);
                mLocationView.setVisibility(View.VISIBLE);
            } else {
                mLocationView.setVisibility(View.GONE);
            }
            mTimeView.setText(TimeUtils.timeFormat(mExpertHelpBean.createTime));
            //求助内容
            mContentView.setText(mExpertHelpBean.content);
            //求助图片
            mPostDetailImagesRecyclerView.setAdapter(new ImageRecyclerAdapter());
            if (mExpertHelpBean.imageUrls == null || mExpertHelpBean.imageUrls.isEmpty()) {
                mPostDetailImagesRecyclerView.setVisibility(View.GONE);
            } else {
                mPostDetailImagesRecyclerView.setVisibility(View.VISIBLE);
            }

            // The pet row shows the author's first pet; the breed badge takes its text and color
            // from the breed only when a breed is set.
            if (mExpertHelpBean.user.pets != null && !mExpertHelpBean.user.pets.isEmpty()) {
                findViewById(R.id.pet_layout).setVisibility(View.VISIBLE);
                PetBean petBean = mExpertHelpBean.user.pets.get(0);
                mPetIconView.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(petBean.icon)));
                mPetNameView.setText(petBean.name);
                if (petBean.isBoy()) {
                    mPetSexView.setBackgroundResource(R.drawable.space_pet_sex_boy);
                } else {
                    mPetSexView.setBackgroundResource(R.drawable.space_pet_sex_girl);
                }

                if (petBean.breed != null) {
                    mPetTypeView.setTitleText(petBean.breed.name);
                    mPetTypeView.setBackgroundColor(getUIModule().parseColor(petBean.breed.color));
                    mPetTypeView.setTitleColor(getUIModule().parseColor(petBean.breed.color));
                }
                mPetAgeView.setText(TimeUtils.getPetAge(petBean.birthday));
            }
        }
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        // Left button closes the screen through finish, so the result is set; the right button
        // opens the action menu.
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("求助详情");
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
     * Builds the action sheet for the current help: its author gets delete and share, anyone else
     * gets a collect toggle, share and report. Nothing opens before the detail is loaded.
     */
    private void showActionMenu() {

        if (mExpertHelpBean != null) {
            if (getLoginAccount().getUid() == mExpertHelpBean.user.uid) {
                ActionSheet.createBuilder(this, getSupportFragmentManager())
                        .setCancelButtonTitle("取消")
                        .setOtherButtonTitles("删除", "分享")
                        .setCancelableOnTouchOutside(true)
                        .setListener(new ActionSheet.ActionSheetListener() {
                            @Override
                            public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

                            }

                            @Override
                            public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                                if (index == 0) {
                                    // The delete request is sent with no listener and the screen
                                    // closes at once, without waiting for the outcome.
                                    FindHelpController.getInstance().deleteHelp(getLoginAccount(), mHelpId, null);
                                    finish();
                                } else if (index == 1) {
                                    share(mExpertHelpBean);
                                }
                            }
                        }).show();
            } else {
                // The first item's label follows the current collected state, so the same index
                // means collect or uncollect.
                String collectItemStr = "收藏";
                if (mExpertHelpBean.isCollected()) {
                    collectItemStr = "取消收藏";
                }
                ActionSheet.createBuilder(this, getSupportFragmentManager())
                        .setCancelButtonTitle("取消")
                        .setOtherButtonTitles(collectItemStr, "分享", "举报")
                        .setCancelableOnTouchOutside(true)
                        .setListener(new ActionSheet.ActionSheetListener() {
                            @Override
                            public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

                            }

                            @Override
                            public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                                // Collect flips the local flag before the request returns and
                                // records statistics event 12203 with type 1 for collect and 2 for
                                // uncollect. Only a successful collect shows a toast.
                                if (index == 0) {//收藏
                                    int statisticsType;
                                    if (mExpertHelpBean.isCollected()) {
                                        statisticsType = 2;
                                        mExpertHelpBean.setCollected(false);
                                        UserController.getInstance().cancelCollect(getLoginAccount(), 1,
                                                mExpertHelpBean.id, new Listener<Boolean>() {
                                            @Override
                                            public void onNext(Controller controller, Boolean result, Object... otherResults) {
                                                super.onNext(controller, result, otherResults);
                                            }
                                        });
                                    } else {
                                        mExpertHelpBean.setCollected(true);
                                        statisticsType = 1;
                                        UserController.getInstance().collect(getLoginAccount(), 1,
                                                mExpertHelpBean.id, new Listener<Boolean>() {
                                                    @Override
                                                    public void onNext(Controller controller, Boolean result, Object... otherResults) {
                                                        ToastUtils.show(getContext(), "收藏成功");
                                                    }
                                                });
                                    }
                                    Map<String, Object> statisticsParamsMap = new HashMap<String, Object>();
                                    statisticsParamsMap.put("type", statisticsType);
                                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12203, statisticsParamsMap));
                                } else if (index == 1) {//"分享"
                                    share(mExpertHelpBean);
                                } else if (index == 2) {//举报
                                    reportExpertHelp();
                                }
                            }
                        }).show();
            }
        }
    }

    /**
     * Reports with an empty reason; an HttpException shows the server's message, while any other
     * error or a false result shows the generic failure toast.
     */
    private void reportExpertHelp() {
        BusinessControllers.getInstance().reportExpertHelp(getLoginAccount(), mExpertHelpBean.id, "", new Listener<Boolean>() {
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
     * Opens the share panel. The tapped position picks the target and a type code reported with
     * event 12204: 0 shareToWeibo (3), 1 shareToQQ (1), 2 shareToQZone (2), 3 shareToWechat (4), 4
     * shareToWechatMoments (5); any other position reports 0. Each link is built from the help id,
     * the author's uid and a per-target source constant.
     */
    private void share(final ExpertHelpBean expertHelpBean) {
        ActionShareView actionShareView = ActionShareView.createBuilder(getActivity(), getSupportFragmentManager())
                .setCancelableOnTouchOutside(true)
                .show();

        actionShareView.setActionShareListener(new ActionShareView.ActionShareListener() {
            @Override
            public void onItemClick(int position) {
                super.onItemClick(position);
                int shareType = 0;
                if (position == 0) {
                    shareType = 3;
                    getThirdShareModule().shareToWeibo("我分享了有宠的专家在线“" + expertHelpBean.title + "”"
                                    + WebUrlConfig.getHelpWebUrl(expertHelpBean.id, expertHelpBean.user.uid, WebUrlConfig.SHARE_FROM_WEIBO)
                                    + " @有宠官方微博"
                            , ""
                            , new ShareUtils.PlatformShareListener() {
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
                } else if (position == 1) {
                    shareType = 1;
                    getThirdShareModule().shareToQQ("我分享了有宠的专家在线"
                            , expertHelpBean.title
                            , ThirdShareModule.LOGO_IMAGE_PATH
                            , WebUrlConfig.getHelpWebUrl(expertHelpBean.id, expertHelpBean.user.uid, WebUrlConfig.SHARE_FROM_QQ), true
                            , new ShareUtils.PlatformShareListener() {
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
                    shareType = 2;
                    getThirdShareModule().shareToQZone(" "
                            , "我分享了有宠的专家在线“" + expertHelpBean.title + "”"
                            , ThirdShareModule.LOGO_IMAGE_PATH
                            , WebUrlConfig.getHelpWebUrl(expertHelpBean.id, expertHelpBean.user.uid, WebUrlConfig.SHARE_FROM_QZONE), true
                            , new ShareUtils.PlatformShareListener() {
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
                    shareType = 4;
                    getThirdShareModule().shareToWechat("我分享了有宠的专家在线", expertHelpBean.title
                            , ThirdShareModule.LOGO_IMAGE_PATH, WebUrlConfig.getHelpWebUrl(expertHelpBean.id,
                            expertHelpBean.user.uid, WebUrlConfig.SHARE_FROM_WECHAT), 4, new ShareUtils.PlatformShareListener() {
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
                    shareType = 5;
                    getThirdShareModule().shareToWechatMoments("我分享了有宠的专家在线“" + expertHelpBean.title + "”"
                            , " ", ThirdShareModule.LOGO_IMAGE_PATH, WebUrlConfig.getHelpWebUrl(expertHelpBean.id, expertHelpBean.user.uid, WebUrlConfig.SHARE_FROM_WECHAT_MONENTS)
                            , 4, new ShareUtils.PlatformShareListener() {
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
                Map<String, Object> statisticsParamsMap = new HashMap<String, Object>();
                statisticsParamsMap.put("type",shareType);
                StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12204, statisticsParamsMap));
            }
        });
    }

    /**
     * Sends the reply delete with no listener, then removes the reply locally. Each labeled block
     * scans one section list for the review id, removes the reply and lowers replyCount when
     * found, and leaves the block after the first review with that id either way.
     */
    private void dedeteHelpReply(ExpertHelpReviewBean bean, ExpertHelpReviewReplyBean reviewReplyBean) {
        FindHelpController.getInstance().deleteHelpReply(getLoginAccount(), reviewReplyBean.id, null);
        end:
        {
            for (ExpertHelpReviewBean reviewBean : mExpertReviewList) {
                if (reviewBean.id == bean.id) {
                    for (ExpertHelpReviewReplyBean replyBean : reviewBean.replyList) {
                        if (replyBean.id == reviewReplyBean.id) {
                            reviewBean.replyList.remove(reviewReplyBean);
                            reviewBean.replyCount--;
                            break end;
                        }
                    }
                    break end;
                }
            }
        }
        end:
        {
            for (ExpertHelpReviewBean reviewBean : mHotReviewList) {
                if (reviewBean.id == bean.id) {
                    for (ExpertHelpReviewReplyBean replyBean : reviewBean.replyList) {
                        if (replyBean.id == reviewReplyBean.id) {
                            reviewBean.replyList.remove(reviewReplyBean);
                            reviewBean.replyCount--;
                            break end;
                        }
                    }
                    break end;
                }
            }
        }
        end:
        {
            for (ExpertHelpReviewBean reviewBean : mReviewList) {
                if (reviewBean.id == bean.id) {
                    for (ExpertHelpReviewReplyBean replyBean : reviewBean.replyList) {
                        if (replyBean.id == reviewReplyBean.id) {
                            reviewBean.replyList.remove(reviewReplyBean);
                            reviewBean.replyCount--;
                            break end;
                        }
                    }
                    break end;
                }
            }
        }
        // The help's count drops by one but never below zero: a count of 0 stays 0.
        mExpertHelpBean.reviewCount = Math.max(mExpertHelpBean.reviewCount - 1, 0);
        mReviewNumView.setText(String.valueOf(mExpertHelpBean.reviewCount));
        mPostReviewAdapter.notifyDataSetChanged();
    }

    /**
     * Tapping a reply: its own author gets a delete sheet; anyone else gets the input bar set to
     * answer that reply, with statistics type 2 and a hint naming the reply's author.
     */
    private void setReviewOnclick(ExpertHelpReviewBean bean, ExpertHelpReviewReplyBean reviewReplyBean) {
        if (getLoginAccount().getUid() == reviewReplyBean.user.uid) {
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
                            if (index == 0) {
                                dedeteHelpReply(bean, reviewReplyBean);
                            }
                        }
                    }).show();
        } else {
            mCommentInputBar.setCommentInputBarListener(new CustomCommentInputBarChangeListener(bean, reviewReplyBean, 2));
            mCommentInputBar.resetInputEditText();
            mCommentInputBar.setInputEditTextHint("回复 " + reviewReplyBean.user.nickName + ":");
            mCommentInputBar.showInputKeyBoard();
        }
    }

    /**
     * Picks the profile screen: the special space for users UserController marks as special, the
     * expert space when the user or the review is flagged expert, otherwise the ordinary user
     * space. A null user is ignored.
     */
    private void onClickToSpace(boolean isExpert, UserBean user) {
        if (user != null) {
            if (UserController.getInstance().isSpecialUser(user.uid)) {
                SpecialSpaceActivity.launch(getActivity(), user.uid, user);
            } else if (user.isExpert() || isExpert) {
                ExpertSpaceActivity.launch(getActivity(), user.uid);
            } else {
                UserSpaceActivity.launch(getActivity(), user.uid, user);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 337 is the request code passed when the "more" link opens the review detail screen. The
        // returned review's counts and useful flag are copied into the matching entry of each
        // section list; its reply list is copied only when non-empty, so an empty one keeps the
        // replies already shown.
        if (requestCode == 337 && resultCode == RESULT_OK) {
            ExpertHelpReviewBean expertHelpReviewBean = (ExpertHelpReviewBean) data.getSerializableExtra("ExpertHelpReviewBean");
            ExpertHelpBean expertHelpBean = (ExpertHelpBean) data.getSerializableExtra(EXPER_HELP_BEAN);
            for (ExpertHelpReviewBean bean : mExpertReviewList) {
                if (bean.id == expertHelpReviewBean.id) {
                    if (expertHelpReviewBean.replyList != null && expertHelpReviewBean.replyList.size() > 0) {
                        bean.replyList = expertHelpReviewBean.replyList;
                    }
                    bean.replyCount = expertHelpReviewBean.replyCount;
                    bean.isUseful = expertHelpReviewBean.isUseful;
                    bean.usefulCount = expertHelpReviewBean.usefulCount;
                    break;
                }
            }
            for (ExpertHelpReviewBean bean : mHotReviewList) {
                if (bean.id == expertHelpReviewBean.id) {
                    if (expertHelpReviewBean.replyList != null && expertHelpReviewBean.replyList.size() > 0) {
                        bean.replyList = expertHelpReviewBean.replyList;
                    }
                    bean.replyCount = expertHelpReviewBean.replyCount;
                    bean.isUseful = expertHelpReviewBean.isUseful;
                    bean.usefulCount = expertHelpReviewBean.usefulCount;
                    break;
                }
            }
            for (ExpertHelpReviewBean bean : mReviewList) {
                if (bean.id == expertHelpReviewBean.id) {
                    if (expertHelpReviewBean.replyList != null && expertHelpReviewBean.replyList.size() > 0) {
                        bean.replyList = expertHelpReviewBean.replyList;
                    }
                    bean.replyCount = expertHelpReviewBean.replyCount;
                    bean.isUseful = expertHelpReviewBean.isUseful;
                    bean.usefulCount = expertHelpReviewBean.usefulCount;
                    break;
                }
            }
            // A returned help bean replaces the current one and refreshes the header's review
            // count.
            if (expertHelpBean != null) {
                mExpertHelpBean = expertHelpBean;
                mReviewNumView.setText(String.valueOf(mExpertHelpBean.reviewCount));
            }
            mPostReviewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns the current bean as the result, then cancels the detail and review requests and
     * releases the input bar. Each step is null-checked because onCreate can call finish before
     * these fields are set.
     */
    @Override
    public void finish() {
        if (mExpertHelpBean != null) {
            Intent data = new Intent();
            data.putExtra(EXPER_HELP_BEAN, mExpertHelpBean);
            setResult(RESULT_OK, data);
        }
        if (mGetDetailController != null) {
            mGetDetailController.cancelController();
        }
        if (mGetReviewController != null) {
            mGetReviewController.cancelController();
        }
        if (mCommentInputBar != null) {
            mCommentInputBar.release();
        }
        super.finish();
    }


    /**
     * Input bar listener whose fields decide what a sent message becomes: no review means a new
     * review, a review alone means a reply to it, a review plus a reply means a reply to that
     * reply. statisticsType is the type sent with event 12205 when the bar opens: 1 for a review,
     * 3 for a review reply, 2 for a reply to a reply.
     */
    private class CustomCommentInputBarChangeListener implements CommentInputBar.CommentInputBarChangeListener {
        private ExpertHelpReviewBean expertHelpReviewBean;
        private ExpertHelpReviewReplyBean expertHelpReviewReplyBean;
        private int statisticsType=0;

        public CustomCommentInputBarChangeListener(ExpertHelpReviewBean replyBean, ExpertHelpReviewReplyBean replyReplyBean, int statisticsType) {
            expertHelpReviewBean = replyBean;
            expertHelpReviewReplyBean = replyReplyBean;
            this.statisticsType = statisticsType;
        }

        public CustomCommentInputBarChangeListener() {
            statisticsType = 1;
        }

        @Override
        public void onInputShowStatusChange(boolean isShow) {
            // Opening fades the mask in from 0.15 to full alpha and makes it visible as the
            // animation starts. Closing first resets the text, hint and listener to a plain
            // review, then fades the mask out and hides it when the fade ends.
            if (isShow) {
                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mInputMaskView, "alpha", 0.15f, 1.0f);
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
                Map<String, Object> statisticsParamsMap = new HashMap<String, Object>();
                statisticsParamsMap.put("type",statisticsType);
                StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12205, statisticsParamsMap));
            } else {
                mCommentInputBar.resetInputEditText();
                mCommentInputBar.setInputEditTextHint("我来回答");
                mCommentInputBar.setCommentInputBarListener(new CustomCommentInputBarChangeListener());

                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mInputMaskView, "alpha", 1.0f, 0f);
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

        /**
         * Appends a locally built reply after the server returns its id. It is attributed to the
         * logged-in user and targets the tapped reply's author for type 2, the review's author
         * otherwise. The review's replyCount and the help's reviewCount each rise by one; a null
         * reply list is replaced by a new list holding the reply.
         */
        private void addReplyHelp(ExpertHelpReviewBean addbean, long id, int type, CharSequence msg) {
            List<ExpertHelpReviewReplyBean> list = addbean.replyList;
            if (list == null) {
                list = new ArrayList<>();
            }
            ExpertHelpReviewReplyBean bean = new ExpertHelpReviewReplyBean();
            bean.id = id;
            bean.user = getLoginAccount().makeUserBean();
            if (type == 2) {
                bean.atUser = expertHelpReviewReplyBean.user;
            } else {
                bean.atUser = addbean.user;
            }
            bean.content = msg.toString();
            bean.replyTime = System.currentTimeMillis();
            list.add(bean);
            addbean.replyCount++;
            if (mExpertHelpBean != null) {
                mExpertHelpBean.reviewCount++;
                mReviewNumView.setText(String.valueOf(mExpertHelpBean.reviewCount));
            }
            addbean.replyList = list;
        }

        @Override
        public void onInputMessage(final CharSequence msg) {
            // Blank or whitespace-only text is ignored; text over 500 characters shows a toast and
            // keeps the input as typed.
            if (!TextUtils.isEmpty(msg.toString().trim())) {
                if (msg.length() <= 500) {
                    if (expertHelpReviewBean != null && expertHelpReviewBean.id > 0) {
                        int type = 1;//1回复，2回复的回复
                        long atUid = 0;
                        long replyId = 0;
                        // A target reply with a positive id turns this into type 2, sending that
                        // reply's id and its author's uid; otherwise both stay 0 and the type is
                        // 1.
                        if (expertHelpReviewReplyBean != null && expertHelpReviewReplyBean.id > 0) {
                            type = 2;
                            replyId = expertHelpReviewReplyBean.id;
                            atUid = expertHelpReviewReplyBean.user.uid;
                        }
                        FindHelpController.getInstance().replyHelp(getLoginAccount()
                                , mHelpId, expertHelpReviewBean.id, type, atUid, replyId, msg.toString(), new Listener<ReviewHelpBean>() {
                                    @Override
                                    public void onNext(Controller controller, ReviewHelpBean result, Object... otherResults) {
                                        super.onNext(controller, result, otherResults);
                                        // The reply type is read back from the controller's stored
                                        // request parameters instead of the local variable.
                                        int type = (int) controller.getParams()[2];
                                        // The new reply is added to the first review with the
                                        // matching id in each section list, then the list is
                                        // redrawn.
                                        for (ExpertHelpReviewBean bean : mExpertReviewList) {
                                            if (bean.id == expertHelpReviewBean.id) {
                                                addReplyHelp(bean, result.id, type, msg);
                                                break;
                                            }
                                        }
                                        for (ExpertHelpReviewBean bean : mHotReviewList) {
                                            if (bean.id == expertHelpReviewBean.id) {
                                                addReplyHelp(bean, result.id, type, msg);
                                                break;
                                            }
                                        }
                                        for (ExpertHelpReviewBean bean : mReviewList) {
                                            if (bean.id == expertHelpReviewBean.id) {
                                                addReplyHelp(bean, result.id, type, msg);
                                                break;
                                            }
                                        }
                                        mPostReviewAdapter.notifyDataSetChanged();
                                    }

                                    @Override
                                    public void onError(Controller controller, ClientException error) {
                                        super.onError(controller, error);
                                        ToastUtils.show(getContext(), error.getDetail());
                                    }
                                });
                    } else {
                        // New top-level review; the text passes through StringUtils.filterSpace
                        // before sending, while the local copy keeps the text as typed.
                        FindHelpController.getInstance().reviewHelp(getLoginAccount(), mHelpId, StringUtils.filterSpace(msg.toString()), new Listener<ReviewHelpBean>() {
                            @Override
                            public void onNext(Controller controller, ReviewHelpBean result, Object... otherResults) {
                                // The local copy is appended only when load-more is off, meaning
                                // no further page is expected, so it lands after the last loaded
                                // review; otherwise nothing is added locally. It gets separator 3
                                // when it is the first regular review under an expert or hot
                                // section.
                                if (!mLoadMoreAttacher.isLoadMoreEnabled()) {
                                    ExpertHelpReviewBean bean = new ExpertHelpReviewBean();
                                    bean.id = result.id;
                                    bean.user = getLoginAccount().makeUserBean();
                                    bean.content = msg.toString();
                                    bean.reviewTime = System.currentTimeMillis();
                                    bean.type = 1;
                                    bean.cell = result.cell;
                                    if (mReviewList.isEmpty() && (!mExpertReviewList.isEmpty() || !mHotReviewList.isEmpty())) {
                                        bean.separationType = 3;
                                    }
                                    bean.replyList = new ArrayList<>();
                                    mAllReviewList.add(bean);
                                    mReviewList.add(bean);
                                    if (mExpertHelpBean != null) {
                                        mExpertHelpBean.reviewCount++;
                                        mReviewNumView.setText(String.valueOf(mExpertHelpBean.reviewCount));
                                    }
                                    mPostReviewAdapter.notifyDataSetChanged();
                                    // After 500 ms the list jumps to its last row so the new
                                    // review is visible.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mPostReviewListView.setSelection(mPostReviewAdapter.getCount());
                                        }
                                    }, 500L);
                                }
                            }

                            @Override
                            public void onError(Controller controller, ClientException error) {
                                super.onError(controller, error);
                                ToastUtils.show(getContext(), error.getDetail());
                            }
                        });
                    }
                    // After any accepted message the input is cleared and reset to a plain review,
                    // so the next message does not reuse the reply target.
                    mCommentInputBar.resetInputEditText();
                    mCommentInputBar.setInputEditTextHint("我来回答");
                    mCommentInputBar.setCommentInputBarListener(new CustomCommentInputBarChangeListener());
                } else {
                    ToastUtils.show(getContext(), "输入文字过长");
                }
            }
        }
    }

    private class ImageRecyclerAdapter extends BaseAdapter {
        /**
         * URLs copied when the adapter is built; later changes to the bean's list reach the strip
         * only through the new adapter set by refreshHelpDetailData.
         */
        String[] images = mExpertHelpBean.imageUrls == null ?
                new String[0] : mExpertHelpBean.imageUrls.toArray(new String[mExpertHelpBean.imageUrls.size()]);

        @Override
        public int getCount() {
            return images.length;
        }

        @Override
        public Object getItem(int position) {
            // Items and ids are not used by the strip; clicks are resolved by position against the
            // bean's URLs.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageViewHolder holder;
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.expert_help_detail_list_item_image_item
                        , null);
                holder = new ImageViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ImageViewHolder) convertView.getTag();
            }

            Uri imageUri = null;
            if (!TextUtils.isEmpty(images[position])) {
                // URLs starting with "http" are requested in their 160 WebP form; any other
                // non-empty string is parsed as given, and an empty entry clears the image.
                if (images[position].indexOf("http") == 0) {
                    imageUri = UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(images[position]));
                } else {
                    imageUri = UriUtils.parseUri(images[position]);
                }
            }

            if (imageUri != null) {
                // Decoding is resized to 64 dp square, and the old controller is passed on so a
                // recycled view reuses it.
                ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(imageUri)
                        .setResizeOptions(new ResizeOptions(ScreenUtils.dp2px(getContext(), 64), ScreenUtils.dp2px(getContext(), 64)))
                        .build();
                DraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setImageRequest(imageRequest)
                        .setOldController(holder.img.getController())
                        .build();
                holder.img.setController(controller);
            } else {
                holder.img.setImageURI(null);
            }

            return convertView;
        }
    }

    private class ImageViewHolder {
        public SimpleDraweeView img;

        public ImageViewHolder(View view) {
            img = (SimpleDraweeView) view.findViewById(R.id.img);
        }
    }

    /**
     * List adapter over mAllReviewList; the ListView adds the header and footer around it. Row
     * listeners are shared fields of the adapter and find their review through view tags.
     */
    public class PostReviewAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mAllReviewList.size();
        }

        @Override
        public ExpertHelpReviewBean getItem(int position) {
            return mAllReviewList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ExpertHelpReviewBean bean = getItem(position);
            PostReviewViewHolder viewHolder;
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.expert_help_detail_list_item
                        , null);
                viewHolder = new PostReviewViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (PostReviewViewHolder) convertView.getTag();
            }

            if (bean.user != null) {

                // All separators are hidden first because rows are recycled, then one is shown by
                // separationType: 1 expert header, 2 hot header, 3 default line with its text,
                // anything else the plain default line.
                viewHolder.setLineViewGone();
                if (bean.separationType == 1) {
                    viewHolder.separationExpertView.setVisibility(View.VISIBLE);
                } else if (bean.separationType == 2) {
                    viewHolder.separationHotView.setVisibility(View.VISIBLE);
                } else if (bean.separationType == 3) {
                    viewHolder.lineDefaulView.setVisibility(View.VISIBLE);
                    viewHolder.lineDefaulTextView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.lineDefaulView.setVisibility(View.VISIBLE);
                }

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup
                        .LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Expert reviews hide the floor number and location; others show the floor and,
                // when known, the city, and the top row's alignment rule follows whether the
                // location is shown. The 51 dp left margin applies in every case.
                if (bean.isExpert == 1) {
                    viewHolder.layer.setVisibility(View.GONE);
                    viewHolder.location.setVisibility(View.GONE);
                    params.addRule(RelativeLayout.CENTER_VERTICAL);
                } else {
                    viewHolder.layer.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(bean.user.cityName) && bean.user.cityId > 0) {
                        viewHolder.location.setText(bean.user.cityName);
                        viewHolder.location.setVisibility(View.VISIBLE);
                        params.addRule(RelativeLayout.LEFT_OF);
                    } else {
                        viewHolder.location.setVisibility(View.GONE);
                        params.addRule(RelativeLayout.CENTER_VERTICAL);
                    }
                }
                params.leftMargin = ScreenUtils.dp2px(getContext(), 51);
                viewHolder.topLayoutView.setLayoutParams(params);

                viewHolder.icon.setImageURI(UriUtils.parseUri(MomentsUtil.getHeadDisplayUrlWebP160(bean.user.icon)), bean.user.isAuthFlag(), bean.user.isAuthFlagSpecial());
                // The bean is stored as the tag so the shared listeners can tell which review a
                // view belongs to.
                viewHolder.icon.setTag(bean);
                viewHolder.icon.setOnClickListener(mIconOnClickListener);

                // Delete shows for the review's own author, and for the help's author on any
                // non-expert review. The button's tag holds the adapter position, which the delete
                // listener maps back to a review.
                if (mExpertHelpBean.user != null && ((mExpertHelpBean.user.uid ==
                        getLoginAccount().getUid() && bean.isExpert != 1) || bean.user.uid == getLoginAccount().getUid())) {
                    viewHolder.delete.setVisibility(View.VISIBLE);
                    viewHolder.delete.setTag(position);
                    viewHolder.delete.setOnClickListener(mDeleteOnClickListener);
                } else {
                    viewHolder.delete.setVisibility(View.GONE);
                }
                viewHolder.name.setText(bean.user.nickName);
                viewHolder.level.setLevel(bean.user.level);
                viewHolder.layer.setText(bean.cell + "楼");
                viewHolder.time.setText(TimeUtils.timeFormat(bean.reviewTime));
                viewHolder.content.setText(bean.content);
                viewHolder.content.setTag(bean);

                viewHolder.content.setOnLongClickListener(mContentLongClickListener);

                // A count of 3 shows "有用(3)"; a count of 0 shows the bare label.
                if (bean.usefulCount > 0) {
                    viewHolder.usefulCount.setText("有用(" + bean.usefulCount + ")");
                } else {
                    viewHolder.usefulCount.setText("有用");
                }

                // A review the user marked useful gets the highlight color and icon; otherwise
                // gray.
                if (bean.isUseful()) {
                    viewHolder.usefulCount.setTextColor(getResources().getColor(R.color.vi));
                    viewHolder.usefulCount.setCompoundDrawables(DrawableUtil.getDrawable(getContext(), R.drawable.help_useful_icon), null, null, null);
                } else {
                    viewHolder.usefulCount.setTextColor(getResources().getColor(R.color.c999999));
                    viewHolder.usefulCount.setCompoundDrawables(DrawableUtil.getDrawable(getContext(), R.drawable.help_useful_icon_gray), null, null, null);
                }
                viewHolder.usefulCount.setTag(bean);
                viewHolder.usefulCount.setOnClickListener(mUsefulIconClickListener);

                // The floor-host marker shows when the review's author also wrote the help.
                if (mExpertHelpBean.user != null && mExpertHelpBean.user.uid == bean.user.uid) {
                    viewHolder.floorHostView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.floorHostView.setVisibility(View.GONE);
                }

                // Replies: none hides the area; one or two are shown without the "more" link;
                // above two the link shows the full replyCount, for example "更多对话(7)".
                if (bean.replyCount == 0) {
                    viewHolder.reviewLayout.setVisibility(View.GONE);
                    viewHolder.more.setVisibility(View.GONE);
                } else if (bean.replyCount <= 2) {
                    setReptyView(bean, viewHolder);
                    viewHolder.more.setVisibility(View.GONE);
                    viewHolder.reviewLayout.setVisibility(View.VISIBLE);
                } else {
                    setReptyView(bean, viewHolder);
                    viewHolder.more.setText("更多对话(" + bean.replyCount + ")");
                    viewHolder.more.setVisibility(View.VISIBLE);
                    viewHolder.reviewLayout.setVisibility(View.VISIBLE);
                }

                viewHolder.review.setTag(bean);
                viewHolder.review.setOnClickListener(mReviewOnClickListener);
            }

            return convertView;
        }

        private View.OnClickListener mUsefulIconClickListener = new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // The click is ignored when InterceptUtils.interceptAvatar returns true. Otherwise
                // every entry with the tapped id in all three section lists is toggled, not only
                // the first.
                if (!InterceptUtils.interceptAvatar()) {
                    ExpertHelpReviewBean mExpertHelpReviewBean = (ExpertHelpReviewBean) v.getTag();
                    if (mExpertHelpReviewBean != null) {
                        for (ExpertHelpReviewBean bean : mExpertReviewList) {
                            if (bean.id == mExpertHelpReviewBean.id) {
                                clickUsefulIcon(bean);
                            }
                        }
                        for (ExpertHelpReviewBean bean : mHotReviewList) {
                            if (bean.id == mExpertHelpReviewBean.id) {
                                clickUsefulIcon(bean);
                            }
                        }
                        for (ExpertHelpReviewBean bean : mReviewList) {
                            if (bean.id == mExpertHelpReviewBean.id) {
                                clickUsefulIcon(bean);
                            }
                        }
                        mPostReviewAdapter.notifyDataSetChanged();
                    }
                }
            }
        };

        private View.OnLongClickListener mContentLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Long-pressing a review's text offers a copy action for that review's content.
                final ExpertHelpReviewBean bean = (ExpertHelpReviewBean) v.getTag();
                if (bean != null) {
                    new MaterialDialog.Builder(getActivity())
                            .items("复制")
                            .itemsCallback(new MaterialDialog.ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                                    Helper.setPrimaryClip(getContext(), bean.content);
                                }
                            }).show();
                }
                return true;
            }
        };

        /**
         * Sends the delete with no listener, removes the review from its section list and from
         * mAllReviewList, and moves separator 3 to the new first regular review when a section
         * above remains. reviewCount drops by one plus the loaded replies: a review with 3 loaded
         * replies lowers 10 to 6, never below 0.
         */
        private View.OnClickListener mDeleteOnClickListener = new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                int position = (int) v.getTag();
                final ExpertHelpReviewBean expertHelpReviewBean = getItem(position);
                if (expertHelpReviewBean != null) {
                    FindHelpController.getInstance().deleteHelpReview(getLoginAccount(), expertHelpReviewBean.id, null);
                    ExpertHelpReviewBean deleteBean = null;
                    end:
                    {
                        for (ExpertHelpReviewBean bean : mExpertReviewList) {
                            if (bean.id == expertHelpReviewBean.id) {
                                deleteBean = bean;
                                mAllReviewList.remove(bean);
                                mExpertReviewList.remove(bean);
                                break end;
                            }
                        }
                    }
                    end:
                    {
                        for (ExpertHelpReviewBean bean : mHotReviewList) {
                            if (bean.id == expertHelpReviewBean.id) {
                                deleteBean = bean;
                                mAllReviewList.remove(bean);
                                mHotReviewList.remove(bean);
                                break end;
                            }
                        }
                    }
                    end:
                    {
                        for (ExpertHelpReviewBean bean : mReviewList) {
                            if (bean.id == expertHelpReviewBean.id) {
                                deleteBean = bean;
                                mAllReviewList.remove(bean);
                                mReviewList.remove(bean);
                                break end;
                            }
                        }
                    }
                    if ((!mExpertReviewList.isEmpty() || !mHotReviewList.isEmpty()) && !mReviewList.isEmpty()) {
                        mReviewList.get(0).separationType = 3;
                    }
                    if (deleteBean != null) {
                        int count = 1;
                        if (deleteBean.replyList != null) {
                            count += deleteBean.replyList.size();
                        }
                        mExpertHelpBean.reviewCount = Math.max(mExpertHelpBean.reviewCount - count, 0);
                        mReviewNumView.setText(String.valueOf(mExpertHelpBean.reviewCount));
                    }
                    mPostReviewAdapter.notifyDataSetChanged();
                }
            }
        };

        /**
         * Flips the useful state before the request returns and moves the count by one: an
         * unmarked review at 3 becomes marked at 4 and is reported to event 12206 as type 1;
         * undoing reports type 2.
         */
        private void clickUsefulIcon(ExpertHelpReviewBean bean) {
            int usefulCount = bean.usefulCount;
            int type;
            if (bean.isUseful()) {
                 type = 2;
                FindHelpController.getInstance()
                        .cancelUsefulReview(getLoginAccount(), bean.id, null);
                bean.setUseful(false);
                bean.usefulCount = usefulCount - 1;
            } else {
                 type = 1;
                FindHelpController.getInstance()
                        .usefulReview(getLoginAccount(), bean.id, null);
                bean.setUseful(true);
                bean.usefulCount = usefulCount + 1;
            }
            Map<String, Object> statisticsParamsMap = new HashMap<String, Object>();
            statisticsParamsMap.put("type",type);
            StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(12206, statisticsParamsMap));
        }

        private View.OnClickListener mIconOnClickListener = new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // Avatar taps go to onClickToSpace, passing the review's expert flag.
                ExpertHelpReviewBean bean = (ExpertHelpReviewBean) v.getTag();
                if (bean != null) {
                    onClickToSpace(bean.isExpert == 1, bean.user);
                }
            }
        };

        private View.OnClickListener mReviewOnClickListener = new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // The reply button sets the input bar to answer this review, with statistics type
                // 3 and a hint naming the review's author.
                ExpertHelpReviewBean bean = (ExpertHelpReviewBean) v.getTag();
                if (bean != null) {
                    mCommentInputBar.setCommentInputBarListener(new CustomCommentInputBarChangeListener(bean, null, 3));
                    mCommentInputBar.resetInputEditText();
                    mCommentInputBar.setInputEditTextHint("回复 " + bean.user.nickName + ":");
                    mCommentInputBar.showInputKeyBoard();
                }
            }
        };

        /**
         * Fills a review's reply area. Both containers are emptied and the "more" listener cleared
         * first since the row may be recycled. The first two replies go into the always-visible
         * header of the expandable layout, later ones into its collapsible content; when
         * replyCount exceeds 5 the loop stops after two. With replyCount 4 and four loaded replies
         * each part gets two; with replyCount 7 only two show.
         */
        private void setReptyView(final ExpertHelpReviewBean bean, PostReviewViewHolder viewHolder) {
            View.OnClickListener mReptyTextViewOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final ExpertHelpReviewReplyBean reviewReplyBean = (ExpertHelpReviewReplyBean) v.getTag();
                    if (reviewReplyBean != null) {
                        setReviewOnclick(bean, reviewReplyBean);
                    }
                }
            };

            View.OnClickListener mMoreViewOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (viewHolder.expandableLayout.isOpened()) {
                        viewHolder.expandableLayout.hide();
                    } else {
                        viewHolder.expandableLayout.show();
                    }
                }
            };

            View.OnLongClickListener mReptyTextViewOnLongClickListener = new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Long-pressing a reply offers copy and delete to its own author and only copy
                    // to anyone else.
                    final ExpertHelpReviewReplyBean reviewReplyBean = (ExpertHelpReviewReplyBean) v.getTag();
                    if (reviewReplyBean != null) {
                        if (getLoginAccount().getUid() == reviewReplyBean.user.uid) {
                            new MaterialDialog.Builder(getActivity())
                                    .items("复制", "删除")
                                    .itemsCallback(new MaterialDialog.ListCallback() {
                                        @Override
                                        public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                                            if (i == 0) {
                                                Helper.setPrimaryClip(getContext(), reviewReplyBean.content);
                                            } else if (i == 1) {
                                                dedeteHelpReply(bean, reviewReplyBean);
                                            }
                                        }
                                    }).show();
                        } else {
                            new MaterialDialog.Builder(getActivity())
                                    .items("复制")
                                    .itemsCallback(new MaterialDialog.ListCallback() {
                                        @Override
                                        public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                                            Helper.setPrimaryClip(getContext(), reviewReplyBean.content);
                                        }
                                    }).show();
                        }
                    }
                    return true;
                }
            };

            LinearLayout headViewGroup = (LinearLayout) viewHolder.expandableLayout.getHeaderLayout().findViewById(R.id.head);
            LinearLayout contentViewGroup = (LinearLayout) viewHolder.expandableLayout.getContentLayout().findViewById(R.id.content);
            headViewGroup.removeAllViews();
            contentViewGroup.removeAllViews();
            viewHolder.more.setOnClickListener(null);
            if (bean.replyList != null && !bean.replyList.isEmpty()) {
                for (int i = 0; i < bean.replyList.size(); i++) {
                    if (i >= 2 && bean.replyCount > 5) {
                        break;
                    }
                    final ExpertHelpReviewReplyBean reviewReplyBean = bean.replyList.get(i);
                    PetstarTextView textview = new PetstarTextView(getActivity());
                    textview.setGravity(Gravity.CENTER_VERTICAL);
                    textview.setPadding(0, ScreenUtils.dp2px(getContext(), 10), 0, 0);
                    textview.setTag(reviewReplyBean);
                    textview.setOnClickListener(mReptyTextViewOnClickListener);
                    textview.setOnLongClickListener(mReptyTextViewOnLongClickListener);
                    setReply(textview, bean, reviewReplyBean);
                    if (i < 2) {
                        headViewGroup.addView(textview);
                    } else {
                        contentViewGroup.addView(textview);
                    }
                }
                // With more than two replies the "more" link opens the review detail screen for a
                // result under 337; otherwise it toggles the expandable layout.
                if (bean.replyCount > 2) {
                    viewHolder.more.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ExpertHelpReviewDetailActivity.launch(getActivity(), mExpertHelpBean, bean, false, 337);
                        }
                    });
                } else {
                    viewHolder.more.setOnClickListener(mMoreViewOnClickListener);
                }
            }
        }

        /**
         * A tapped name opens that user's profile; the text view's click listener is removed, then
         * replaced 200 ms later with one that opens the reply action for this reply.
         */
        private void setUserOnClick(final TextView textView, UserBean user, final ExpertHelpReviewBean bean, final ExpertHelpReviewReplyBean reply) {
            textView.setOnClickListener(null);
            onClickToSpace(false, user);
            textView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    textView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClickNotFast(View v) {
                            setReviewOnclick(bean, reply);
                        }
                    });
                }
            }, 200);
        }

        /**
         * Builds one reply line as spans: the author's name in link color and clickable, a host
         * flag when the author wrote the help, then, when the reply targets another user, " 回复 "
         * with that user's clickable name and host flag, then " : ", the content converted from
         * HTML to plain text, and the time in gray at size 9. A reply without an author or
         * nickname leaves the text view as it was.
         */
        private void setReply(TextView textView, final ExpertHelpReviewBean bean, final ExpertHelpReviewReplyBean reply) {
            if (reply.user != null && !TextUtils.isEmpty(reply.user.nickName)) {
                OnClickableSpanListener mUserListener = new OnClickableSpanListener() {
                    @Override
                    public void onClick(TextView tv, String clickText) {
                        setUserOnClick(textView, reply.user, bean, reply);
                    }
                };
                String time = TimeUtils.timeFormat(reply.replyTime);
                boolean isUserHost = false;
                if (mExpertHelpBean.user.uid == reply.user.uid) {
                    isUserHost = true;
                }

                // Host flag drawn at 22 by 12 dp next to a name.
                int hostImgeHeight = ScreenUtils.dp2px(getActivity(), 12);
                int hostImgeWidth = ScreenUtils.dp2px(getActivity(), 22);
                // Newlines are stripped from nicknames so a name cannot break the line.
                String userName = StringUtils.filterNewline(reply.user.nickName);

                SimplifySpanBuild replySpanBuild = new SimplifySpanBuild(getActivity(), textView);
                replySpanBuild.appendSpecialUnit(new SpecialTextUnit(userName)
                        .setSpecialClickableUnit(new SpecialClickableUnit(mUserListener)
                                .setPressBgColor(getResources().getColor(R.color.clickoverlay)))
                        .setSpecialTextColor(getResources().getColor(R.color.c507daf)));
                if (isUserHost) {
                    replySpanBuild.appendNormalText(" ")
                            .appendSpecialUnit(new SpecialImageUnit(BitmapFactory.decodeResource(getResources(), R.drawable.expert_help_floor_host_flag), hostImgeWidth, hostImgeHeight)
                                    .setGravity(2));
                }

                // The target's name is skipped when the reply targets its own author.
                if (reply.atUser != null && reply.atUser.nickName != null && reply.user.uid != reply.atUser.uid) {
                    OnClickableSpanListener mAtUserListener = new OnClickableSpanListener() {
                        @Override
                        public void onClick(TextView tv, String clickText) {
                            setUserOnClick(textView, reply.atUser, bean, reply);
                        }
                    };
                    String atUserName = StringUtils.filterNewline(reply.atUser.nickName);
                    replySpanBuild.appendNormalText(" 回复 ");
                    replySpanBuild.appendSpecialUnit(new SpecialTextUnit(atUserName)
                            .setSpecialClickableUnit(new SpecialClickableUnit(mAtUserListener)
                                    .setPressBgColor(getResources().getColor(R.color.clickoverlay)))
                            .setSpecialTextColor(getResources().getColor(R.color.c507daf)));

                    boolean isAtUserHost = false;
                    if (reply.atUser != null && mExpertHelpBean.user.uid == reply.atUser.uid) {
                        isAtUserHost = true;
                    }
                    if (isAtUserHost) {
                        replySpanBuild.appendNormalText(" ")
                                .appendSpecialUnit(new SpecialImageUnit(BitmapFactory.decodeResource(getResources(), R.drawable.expert_help_floor_host_flag), hostImgeWidth, hostImgeHeight)
                                        .setGravity(2));
                    }
                }
                replySpanBuild.appendNormalText(" : ")
                        .appendNormalText(Helper.fromHtml(reply.content).toString() + "  ")
                        .appendSpecialUnit(new SpecialTextUnit(time).setTextSize(9)
                                .setSpecialTextColor(getResources().getColor(R.color.c999999)));
                textView.setText(replySpanBuild.build());
            }
        }
    }

    private class PostReviewViewHolder {
        public UserAvatarView icon;
        public TextView name;
        public LevelView level;
        public TextView layer;
        public TextView review;
        public TextView delete;
        public TextView more;
        public TextView time;
        public TextView usefulCount;
        public ExpandableLayout expandableLayout;
        public LinearLayout topLayoutView;
        public LinearLayout reviewLayout;
        public TextView content;
        public TextView location;
        public ImageView floorHostView;
        public RelativeLayout lineDefaulView;
        private final TextView lineDefaulTextView;
        private final LinearLayout separationExpertView;
        private final LinearLayout separationHotView;

        /**
         * The review author's name is capped at screen width minus 140 dp to leave room for the
         * level, floor and delete views.
         */
        public PostReviewViewHolder(View view) {
            topLayoutView = (LinearLayout) view.findViewById(R.id.top_layout);
            icon = (UserAvatarView) view.findViewById(R.id.icon);
            name = (TextView) view.findViewById(R.id.name);
            level = (LevelView) view.findViewById(R.id.level);
            layer = (TextView) view.findViewById(R.id.layer);
            time = (TextView) view.findViewById(R.id.time);
            content = (TextView) view.findViewById(R.id.content);
            review = (TextView) view.findViewById(R.id.review);
            delete = (TextView) view.findViewById(R.id.delete);
            more = (TextView) view.findViewById(R.id.more);
            usefulCount = (TextView) view.findViewById(R.id.useful_count);
            expandableLayout = (ExpandableLayout) view.findViewById(R.id.expandableLayout);

            location = (TextView) view.findViewById(R.id.location);
            floorHostView = (ImageView) view.findViewById(R.id.floor_host);

            reviewLayout = (LinearLayout) view.findViewById(R.id.review_layout);
            name.setMaxWidth(ScreenUtils.getScreenWidth(getContext()) - ScreenUtils.dp2px(getContext(), 140));


            lineDefaulView = (RelativeLayout) view.findViewById(R.id.line_defaul);
            lineDefaulTextView = (TextView) view.findViewById(R.id.line_defaul_text);
            separationExpertView = (LinearLayout) view.findViewById(R.id.line_separation_expert);
            separationHotView = (LinearLayout) view.findViewById(R.id.line_separation_hot);
        }

        /**
         * Hides every separator view; getView calls it before showing the one matching the review.
         */
        public void setLineViewGone() {
            lineDefaulView.setVisibility(View.GONE);
            lineDefaulTextView.setVisibility(View.GONE);
            separationExpertView.setVisibility(View.GONE);
            separationHotView.setVisibility(View.GONE);
        }
    }
}

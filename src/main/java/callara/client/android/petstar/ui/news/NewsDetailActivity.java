/*
 * Shows one news article as a RecyclerView whose row 0 is the web content holder, followed by a
 * hot-review section (or a no-data row) and a recommended-news section, with a bottom bar for
 * collecting, the review count and opening the comment input. onCreate checks the news id and
 * wires the views, then onPostCreate registers for bus events and calls initData, which fetches
 * the detail with a cache pass first. When the content holder reports back through
 * onDataLoadComplete, the hot reviews and recommendations are fetched. The adapter works out each
 * row's type from the sizes of the two lists and from reviewLength, which only getItemCount
 * updates. Each request is kept in a Controller field, cancelled before it is reissued, and most
 * are cancelled again in finish.
 */
package callara.client.android.petstar.ui.news;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.iwgang.simplifyspan.SimplifySpanBuild;
import cn.iwgang.simplifyspan.other.OnClickableSpanListener;
import cn.iwgang.simplifyspan.unit.SpecialClickableUnit;
import cn.iwgang.simplifyspan.unit.SpecialTextUnit;

import com.afollestad.materialdialogs.MaterialDialog;
import com.com.liuguangqiang.swipeback.SwipeBackLayout;
import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.WebUrlConfig;
import callara.client.android.library.bean.NewsBean;
import callara.client.android.library.bean.NewsCateNewsBean;
import callara.client.android.library.bean.NewsDetailInfoBean;
import callara.client.android.library.bean.NewsReviewBean;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.NewsController;
import callara.client.android.library.controller.StatisticsController;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.NewsLikeChangeEvent;
import callara.client.android.library.http.bean.NewsReviewListBean;
import callara.client.android.library.http.bean.ReviewNewsBean;
import callara.client.android.library.statistics.CommonStatistics;
import callara.client.android.petstar.InterceptUtils;
import callara.client.android.petstar.R;
import callara.client.android.petstar.module.ThirdShareModule;
import callara.client.android.petstar.ui.input.CommentInputBar;
import callara.client.android.petstar.ui.moments.MomentsUtil;
import callara.client.android.petstar.ui.person.UserSpaceActivity;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.publicview.UserAvatarView;
import callara.client.android.sharelib.ActionShareView;
import callara.client.android.sharelib.ShareUtils;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.utils.ViewUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.Helper;
import callara.client.android.utils.LogUtils;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.TimeUtils;
import callara.client.android.utils.UriUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import yourpet.client.android.corelibrary.EventBusUtil;
import yourpet.client.android.corelibrary.ImageDisplayer;

/**
 * Implements NewsDetailLoadingListener so the content holder can start the review and
 * recommendation requests once the article has loaded.
 */
public class NewsDetailActivity extends NewsBaseActivity implements NewsDetailLoadingListener {

    private RecyclerView mRecyclerView;
    private NewsDetailAdapter mRecyclerAdapter;
    private View mBottomLayout;
    private ImageView mCollectedView;
    private TextView mCommentView;
    private View mInputView;
    /**
     * Hidden until the input view or a reply action is tapped. Its listener is swapped between a
     * plain-comment and a reply listener as the user moves between those actions.
     */
    private CommentInputBar mCommentInputBar;
    /**
     * Dimming overlay shown behind the input bar while it is open. Touching it closes the input.
     */
    private View mInputMaskView;
    private LoadingView mLoadingView;

    /**
     * The one holder for the web content. onCreateViewHolder hands this same instance back for
     * TYPE_WEB, so row 0 is never inflated twice.
     */
    private NewsDetailWebViewHolder mContentViewHolder;

    /**
     * Must be positive. onCreate finishes at once otherwise, so every request below can assume a
     * real id.
     */
    private long mNewsId;
    /**
     * Mirrors the collect icon. setCollected flips it before the server answers.
     */
    private boolean mCollected;
    /**
     * Last count shown in mCommentView. Kept so a sent comment can show the count plus one without
     * refetching.
     */
    private int mReviewNum;

    private NewsDetailInfoBean mNewsDetailInfoBean;

    /**
     * Hot reviews as shown. Review i sits at adapter position i + 2, after the content row and the
     * hot-review header.
     */
    private final List<NewsReviewBean> mNewsReviewBeanList = new ArrayList<>();
    /**
     * Set once any hot-review result (cache or network) has arrived. NoDataViewHolder stays hidden
     * until then.
     */
    private boolean mIsHotReviewListComplete;

    private final List<NewsBean> mRecommendNewsList = new ArrayList<>();
    /**
     * When true, opening another article from the recommended rows also finishes this screen.
     */
    private boolean isLaunchFromRecommend = false;
    private Typeface mTypeface;

    /**
     * One handle per kind of request, so a newer call of the same kind cancels the older one.
     */
    private Controller mLastGetDetailController;
    private Controller mLastReviewListController;
    private Controller mLastReviewController;
    private Controller mLastCollectContreller;
    private Controller mLastLikeController;
    private Controller mRecommendNewsListController;

    /**
     * The adapter is built here rather than in onCreate, so the field is never null once the
     * activity exists. The lists it reads are final and start empty.
     */
    public NewsDetailActivity() {
        mRecyclerAdapter = new NewsDetailAdapter();
    }

    /**
     * A null activity is ignored. The extras are read back in onCreate under the same keys.
     */
    public static void launch(Activity activity, long newsId, boolean isLaunchFromRecommend) {
        if (activity != null) {
            Intent intent = new Intent(activity, NewsDetailActivity.class);
            intent.putExtra("newsId", newsId);
            intent.putExtra("isLaunchFromRecommend", isLaunchFromRecommend);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 is the default when no id was passed. That fails the positive check below, so the
        // screen closes without inflating a layout.
        mNewsId = getIntent().getLongExtra("newsId", -1);
        isLaunchFromRecommend = getIntent().getBooleanExtra("isLaunchFromRecommend", false);
        if (mNewsId <= 0) {
            finish();
        } else {
            setContentView(R.layout.activity_news_detail);

            initTitleBar();
            mRecyclerView = (RecyclerView) findViewById(R.id.list_view);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
            mRecyclerView.setLayoutManager(linearLayoutManager);
            // With item animations off, the many notifyItemRangeChanged calls below redraw rows
            // without change animations.
            mRecyclerView.setItemAnimator(null);
            // Created before the adapter is attached so that onCreateViewHolder can return it for
            // row 0.
            NewsDetailWebViewHolder contentViewHolder = NewsDetailWebViewHolder.newInstance(mRecyclerView);
            contentViewHolder.setLoadListener(this);
            mContentViewHolder = contentViewHolder;
            mRecyclerView.setAdapter(mRecyclerAdapter);

            mLoadingView = (LoadingView) findViewById(R.id.loadingView);
            mBottomLayout = findViewById(R.id.bottom_layout);
            mCollectedView = (ImageView) findViewById(R.id.news_collected);
            mCommentView = (TextView) findViewById(R.id.news_comment);
            mInputView = findViewById(R.id.input_view);
            mCommentInputBar = (CommentInputBar) findViewById(R.id.input_bar);
            mCommentInputBar.setVisibility(View.GONE);
            mCommentInputBar.listenKeyBoard();
            // Matches the 500-character check in onInputMessage.
            mCommentInputBar.setMaxLength(500);
            mCommentInputBar.requestInputFocus();
            mCommentInputBar.setCommentInputBarListener(new CustomCommentInputBarChangeListener());
            mCommentInputBar.setInputEditTextHint("添加评论");
            // Stops the input bar's parent from taking over touch sequences that start in the bar.
            mCommentInputBar.getParent().requestDisallowInterceptTouchEvent(true);

            mInputMaskView = findViewById(R.id.input_mask);
            // Returning true consumes the touch, so taps on the mask only close the input and
            // never reach the list below.
            mInputMaskView.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    mCommentInputBar.hideAll();
                    return true;
                }
            });
            setLisetner();
            // Each horizontal scroll callback that reports the content dragged more than 100 px to
            // the left opens the full review list.
            setSwipeHorizontalListener(new SwipeBackLayout.SwipeHorizontalListener() {

                @Override
                public void onViewHorizontalScroll(int left) {
                    if (left < -100) {
                        NewsReviewsActivity.launch(getActivity(), mNewsId);
                    }
                }
            });
        }
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        // Registration here is undone in finish. It lets onEventMainThread receive
        // NewsLikeChangeEvent while the screen is up.
        EventBusUtil.getInstance().getCommonEventBus().register(this);
        initData();
    }

    /**
     * Keeps mReviewNum in step with the text, so later increments start from what is shown.
     */
    private void setCommentView(int num) {
        mReviewNum = num;
        mCommentView.setText(String.valueOf(num));
    }

    /**
     * Updates both the flag and the icon. Callers that revert a failed request pass the inverse of
     * the current flag.
     */
    private void setCollectedView(boolean isCollected) {
        mCollected = isCollected;
        mCollectedView.setBackgroundResource(isCollected ? R.drawable.news_detail_collected : R.drawable.news_detail_nucollected);
    }

    /**
     * The comment entry and the review reply both do nothing when InterceptUtils.interceptAvatar()
     * returns true. Otherwise the bottom bar is swapped for the input bar.
     */
    private void setLisetner() {
        mInputView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                if (!InterceptUtils.interceptAvatar()) {
                    mCommentInputBar.showInputKeyBoard();
                    mBottomLayout.setVisibility(View.GONE);
                    mCommentInputBar.setVisibility(View.VISIBLE);
                }
            }
        });

        mCollectedView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                setCollected();
            }
        });
        mCommentView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                NewsReviewsActivity.launch(getActivity(), mNewsId);
            }
        });
    }

    /**
     * The right view opens the share sheet, and the left view closes the screen through finish, so
     * the same cleanup runs as for any other exit.
     */
    private void initTitleBar() {
        TitleBar mTitleBar = (TitleBar) findViewById(R.id.titleBar);

        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("资讯详情");
        mTitleBar.setRightView(getString(R.string.share));

        mTitleBar.setRightViewOnClickListener(new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                showShareView();
            }
        });

        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
    }

    /**
     * Optimistic toggle. Any earlier collect request is cancelled, the request for the opposite
     * state is sent, and then the flag and icon flip at once without waiting. The listeners only
     * show a toast, or restore the icon on error.
     */
    private void setCollected() {
        if (mLastCollectContreller != null) {
            mLastCollectContreller.cancelController();
            mLastCollectContreller = null;
        }

        // The branch is chosen from the state before the flip below. A collected item sends
        // cancelCollect, an uncollected one sends collect.
        if (mCollected) {
            //取消收藏
            mLastCollectContreller = UserController.getInstance().cancelCollect(getLoginAccount(), 4, mNewsId, new Listener<Boolean>() {

                @Override
                public void onNext(Controller controller, Boolean result, Object... otherResults) {
                    ToastUtils.show(BaseApplication.app, "取消收藏");
                }

                @Override
                public void onError(Controller controller, ClientException error) {
                    ToastUtils.show(BaseApplication.app, "取消收藏失败");
                    setCollectedView(!mCollected);
                }
            });
        } else {
            //收藏
            mLastCollectContreller = UserController.getInstance().collect(getLoginAccount(), 4, mNewsId, new Listener<Boolean>() {

                @Override
                public void onNext(Controller controller, Boolean result, Object... otherResults) {
                    super.onNext(controller, result, otherResults);
                    ToastUtils.show(BaseApplication.app, "收藏成功");
                }

                @Override
                public void onError(Controller controller, ClientException error) {
                    super.onError(controller, error);
                    ToastUtils.show(BaseApplication.app, "收藏失败");
                    setCollectedView(!mCollected);
                }
            });
        }

        // The flip happens after the request is issued but before any callback can run. That is
        // why the error handlers use !mCollected to undo it. Example: starting uncollected
        // (false), collect is sent and the flag becomes true; on error setCollectedView(!true)
        // sets it back to false.
        mCollected = !mCollected;
        setCollectedView(mCollected);

        // Logged after the flip, so type 1 means the user just collected and type 2 means they
        // just cancelled.
        final Map<String, Object> statisticsParamsMap = new HashMap<>();
        statisticsParamsMap.put("type", mCollected ? 1 : 2);
        statisticsParamsMap.put("mode", 1);

        StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(10058, statisticsParamsMap));
    }

    /**
     * Does nothing until initData has stored a detail bean, since the share text and links come
     * from it.
     */
    private void showShareView() {
        if (mNewsDetailInfoBean != null) {
            ActionShareView shareView = ActionShareView.createBuilder(getActivity(), getSupportFragmentManager())
                    .setCancelableOnTouchOutside(true)
                    .show();

            shareView.setActionShareListener(new ActionShareView.ActionShareListener() {
                @Override
                public void onItemClick(int position) {
                    downloadPicAndShare(mNewsDetailInfoBean, position);
                }
            });
        }
    }

    private void downloadPicAndShare(final NewsDetailInfoBean newsDetailInfoBean, final int position) {
        if (newsDetailInfoBean != null) {
            // Weibo, WeChat and Moments (0, 3, 4) get a local image file. The thumbnail is
            // downloaded first, and the app logo is used when the icon gives no URL or its download
            // fails. QQ and QZone get a URL inside share().
            if (position == 0 || position == 4 || position == 3) {
                String image = ImageDisplayer.getWebP160PicUrl(newsDetailInfoBean.icon);
                if (!TextUtils.isEmpty(image)) {
                    BusinessControllers.getInstance().downloadPic(getLoginAccount(), image, new Listener<File>() {
                        @Override
                        public void onNext(Controller controller, File result, Object... otherResults) {
                            // The downloaded file's path is handed on, so the platform share reads
                            // a local image.
                            share(newsDetailInfoBean, result.getPath(), position);
                        }

                        @Override
                        public void onError(Controller controller, ClientException error) {
                            share(newsDetailInfoBean, ThirdShareModule.LOGO_IMAGE_PATH, position);
                        }
                    });
                } else {
                    share(newsDetailInfoBean, ThirdShareModule.LOGO_IMAGE_PATH, position);
                }
            } else {
                share(newsDetailInfoBean, null, position);
            }
        }
    }

    /**
     * Builds the share for the platform index chosen in the sheet and sends a statistics event.
     * picturePath is only used for Weibo, WeChat and Moments. QQ and QZone take the 150-size icon
     * URL, or the logo path when that URL is empty, with the boolean telling the share module
     * which of the two it got. Cancelling shows nothing.
     */
    private void share(NewsDetailInfoBean newsDetailInfoBean, String picturePath, int position) {
        String title = newsDetailInfoBean.title;
        String image = ImageDisplayer.getS150PicUrl(newsDetailInfoBean.icon);
        int shareType = 0;
        // The Weibo post is a single text line made of a lead-in, the quoted title, the share URL
        // tagged for Weibo and a trailing mention.
        if (position == 0) {//微博
            getThirdShareModule().shareToWeibo("我分享了有宠的宠物资讯 “" + title + "”" + WebUrlConfig.getNewsWebUrl(newsDetailInfoBean.htmlUrl, WebUrlConfig.SHARE_FROM_WEIBO) + " @有宠官方微博", picturePath, new ShareUtils.PlatformShareListener() {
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
            shareType = 3;
        } else if (position == 1) {//QQ
            getThirdShareModule().shareToQQ("我分享了有宠的宠物资讯", title, TextUtils.isEmpty(image) ? ThirdShareModule.LOGO_IMAGE_PATH : image, WebUrlConfig.getNewsWebUrl(
                    newsDetailInfoBean.htmlUrl, WebUrlConfig.SHARE_FROM_QQ), TextUtils.isEmpty(image), new ShareUtils.PlatformShareListener() {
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
            shareType = 1;
        } else if (position == 2) {//QZone
            getThirdShareModule().shareToQZone(" ", title, TextUtils.isEmpty(image) ? ThirdShareModule.LOGO_IMAGE_PATH : image, WebUrlConfig.getNewsWebUrl(
                    newsDetailInfoBean.htmlUrl, WebUrlConfig.SHARE_FROM_QZONE), TextUtils.isEmpty(image), new ShareUtils.PlatformShareListener() {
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
            shareType = 2;
        } else if (position == 3) {//微信
            getThirdShareModule().shareToWechat("我分享了有宠的宠物资讯", title, picturePath, WebUrlConfig.getNewsWebUrl(newsDetailInfoBean.htmlUrl, WebUrlConfig.SHARE_FROM_WECHAT), 4, new ShareUtils.PlatformShareListener() {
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
            shareType = 4;
        } else if (position == 4) {//微信朋友圈
            getThirdShareModule().shareToWechatMoments(title, " ", picturePath, WebUrlConfig.getNewsWebUrl(newsDetailInfoBean.htmlUrl, WebUrlConfig.SHARE_FROM_WECHAT_MONENTS), 4, new ShareUtils.PlatformShareListener() {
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
            shareType = 5;
        }

        // Platform index maps to logged type as 0→3, 1→1, 2→2, 3→4, 4→5. An index outside 0–4
        // shares nothing but still logs type 0.
        final Map<String, Object> statisticsParamsMap = new HashMap<>();
        statisticsParamsMap.put("type", shareType);
        StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(10062, statisticsParamsMap));
    }

    /**
     * Loads the article detail with a cache pass. Cached data is bound at once; otherwise a
     * loading view shows until the network answers. The content holder is bound at most once per
     * path, and the review and recommendation loads wait for that holder to call
     * onDataLoadComplete.
     */
    private void initData() {
        if (mLastGetDetailController != null) {
            mLastGetDetailController.cancelController();
            mLastGetDetailController = null;
        }

        mLastGetDetailController = NewsController.getInstance().getNewsInfo(getLoginAccount(), true, mNewsId, new Listener<NewsDetailInfoBean>() {

            // A cache hit binds the web content and fills the bottom bar before the network
            // answers.
            @Override
            public void onCacheComplete(Controller controller, NewsDetailInfoBean result, Object... otherResults) {
                if (result != null) {
                    mNewsDetailInfoBean = result;
                    mContentViewHolder.bindData(mNewsDetailInfoBean);
                    setCommentView(mNewsDetailInfoBean.reviewNum);
                    setCollectedView(mNewsDetailInfoBean.isCollected());
                }
            }

            @Override
            public void onCacheFail(Controller controller) {
                // No cache, so the loading view covers the screen until onNext or onError.
                mLoadingView.setLoading("加载中，请稍候...");
            }

            // Network result. The counts and collect state always refresh. The content is bound
            // only when otherResults[0] says the cache was not loaded, so cached content is not
            // bound a second time. If otherResults is null or empty, nothing is bound here.
            @Override
            public void onNext(Controller controller, NewsDetailInfoBean result, Object... otherResults) {
                if (result != null) {
                    mNewsDetailInfoBean = result;
                    setCommentView(mNewsDetailInfoBean.reviewNum);
                    setCollectedView(mNewsDetailInfoBean.isCollected());
                    mLoadingView.setLoading(false);
                    if (otherResults != null && otherResults.length > 0) {
                        boolean hasLoadCache = (boolean) otherResults[0];
                        if (!hasLoadCache) {
                            mContentViewHolder.bindData(mNewsDetailInfoBean);
                        }
                    }
                }
            }

            @Override
            public void onComplete(Controller controller) {
                super.onComplete(controller);
                mRecyclerAdapter.notifyDataSetChanged();
            }

            // Shows the retry view only when nothing has been shown yet. Tapping it runs initData
            // again, which cancels and replaces this controller. If cached data is already on
            // screen, the error is silent apart from a refresh.
            @Override
            public void onError(Controller controller, ClientException error) {
                if (mNewsDetailInfoBean == null) {
                    mLoadingView.setLoadFailVisible("数据加载失败");
                    mLoadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewClickFailListener() {
                        @Override
                        public void onClickFailView() {
                            initData();
                        }
                    });
                } else {
                    mRecyclerAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Fetches page 1 with 5 hot reviews. The size matches the adapter's threshold of 5 that adds
     * the "more" row.
     */
    private void getHotReviewList() {
        if (mLastReviewListController != null) {
            mLastReviewListController.cancelController();
            mLastReviewListController = null;
        }

        mLastReviewListController = NewsController.getInstance().getHotReviewList(getLoginAccount(), true, mNewsId, 1, 5, new Listener<NewsReviewListBean>() {

            // The cache pass always clears the list, so an empty cache result leaves no reviews
            // and, with the flag set, makes the no-data row visible.
            @Override
            public void onCacheComplete(Controller controller, NewsReviewListBean result, Object... otherResults) {
                super.onCacheComplete(controller, result, otherResults);
                mIsHotReviewListComplete = true;
                mNewsReviewBeanList.clear();
                if (result != null && result.reviews != null && !result.reviews.isEmpty()) {
                    mNewsReviewBeanList.addAll(result.reviews);
                    mRecyclerAdapter.notifyItemRangeChanged(1, mRecyclerAdapter.getItemCount() - 1);
                }
            }

            // Unlike the cache pass, an empty network result keeps whatever the cache put in the
            // list. Either way the flag is set and the rows after the content are redrawn.
            @Override
            public void onNext(Controller controller, NewsReviewListBean result, Object... otherResults) {
                super.onNext(controller, result, otherResults);
                mIsHotReviewListComplete = true;
                if (result != null && result.reviews != null && !result.reviews.isEmpty()) {
                    mNewsReviewBeanList.clear();
                    mNewsReviewBeanList.addAll(result.reviews);
                    mRecyclerAdapter.notifyItemRangeChanged(1, mRecyclerAdapter.getItemCount() - 1);
                } else {
                    mRecyclerAdapter.notifyItemRangeChanged(1, mRecyclerAdapter.getItemCount() - 1);
                }
            }

            // The error detail is shown as a toast. The flag is not set here, so after a failure
            // with no earlier result the no-data row stays hidden.
            @Override
            public void onError(Controller controller, ClientException error) {
                super.onError(controller, error);
                ToastUtils.show(getContext(), error.getDetail());
                mRecyclerAdapter.notifyItemRangeChanged(1, mRecyclerAdapter.getItemCount() - 1);
            }
        });
    }

    /**
     * Fetches page 1 with 3 recommended articles. An empty result leaves the previous list in
     * place, and errors are ignored.
     */
    private void getRecommendNewsList() {
        if (mRecommendNewsListController != null) {
            mRecommendNewsListController.cancelController();
            mRecommendNewsListController = null;
        }

        mRecommendNewsListController = NewsController.getInstance().getNewsRecommend(getLoginAccount(), mNewsId, 1, 3, true, new Listener<NewsCateNewsBean>() {

            @Override
            public void onCacheComplete(Controller controller, NewsCateNewsBean result, Object... otherResults) {
                super.onCacheComplete(controller, result, otherResults);
                if (result != null && result.newsList != null && !result.newsList.isEmpty()) {
                    mRecommendNewsList.clear();
                    mRecommendNewsList.addAll(result.newsList);
                    mRecyclerAdapter.notifyItemRangeChanged(1, mRecyclerAdapter.getItemCount() - 1);
                }
            }

            @Override
            public void onNext(Controller controller, NewsCateNewsBean result, Object... otherResults) {
                super.onNext(controller, result, otherResults);
                if (result != null && result.newsList != null && !result.newsList.isEmpty()) {
                    mRecommendNewsList.clear();
                    mRecommendNewsList.addAll(result.newsList);
                    mRecyclerAdapter.notifyItemRangeChanged(1, mRecyclerAdapter.getItemCount() - 1);
                }
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                super.onError(controller, error);
            }
        });
    }

    /**
     * Runs on both the title bar's back action and system back. It unregisters from the bus,
     * cancels every pending request held in the fields, and releases the content holder, so no
     * callback touches views after the screen closes.
     */
    @Override
    public void finish() {
        super.finish();
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
        if (mLastReviewListController != null) {
            mLastReviewListController.cancelController();
            mLastReviewListController = null;
        }

        if (mLastLikeController != null) {
            mLastLikeController.cancelController();
            mLastLikeController = null;
        }

        if (mLastCollectContreller != null) {
            mLastCollectContreller.cancelController();
            mLastCollectContreller = null;
        }

        if (mLastGetDetailController != null) {
            mLastGetDetailController.cancelController();
            mLastGetDetailController = null;
        }

        if (mRecommendNewsListController != null) {
            mRecommendNewsListController.cancelController();
            mRecommendNewsListController = null;
        }

        if (mContentViewHolder != null) {
            mContentViewHolder.release();
        }
    }

    /**
     * Called through NewsDetailLoadingListener by the content holder. The two follow-up loads
     * start only after the article itself is ready.
     */
    @Override
    public void onDataLoadComplete() {
        getHotReviewList();
        getRecommendNewsList();
    }

    /**
     * The input bar gets the back key first. The activity closes only when the bar reports it did
     * not handle it, for example when no keyboard or panel is open.
     */
    @Override
    public void onBackPressed() {
        if (!mCommentInputBar.onBackKeyDown()) {
            super.onBackPressed();
        }
    }

    /**
     * Row shown under the content when there are no hot reviews.
     */
    private class NoDataViewHolder extends RecyclerView.ViewHolder {
        private TextView mTvNoData;

        public NoDataViewHolder(View itemView) {
            super(itemView);

            mTvNoData = (TextView) itemView.findViewById(R.id.tv_no_data);
        }

        /**
         * The row stays GONE until a hot-review result has arrived, so it does not say there are
         * no reviews while they are still loading.
         */
        public void bindData() {
            if (mIsHotReviewListComplete) {
                itemView.setVisibility(View.VISIBLE);
            } else {
                itemView.setVisibility(View.GONE);
            }
            // The typeface is loaded once and then shared by every bind. onDestroy drops the
            // reference.
            if (mTypeface == null) {
                mTypeface = Helper.getCustomTypeface(getContext());
            }
            mTvNoData.setTypeface(mTypeface);
            LogUtils.e("NoDataViewHolder bindData mIsHotReviewListComplete: " + mIsHotReviewListComplete);
        }
    }

    /**
     * Recommended-news row with up to three square thumbnails, used for showType 2.
     */
    private class ImageGalleryViewHolder extends BaseViewHolder {
        public View mNewsItemLayout;
        public SimpleDraweeView[] mNewsPics = new SimpleDraweeView[3];

        public ImageGalleryViewHolder(View itemView) {
            super(itemView);
            mNewsItemLayout = itemView.findViewById(R.id.news_item_layout);
            mNewsPics[0] = (SimpleDraweeView) itemView.findViewById(R.id.img_pic);
            mNewsPics[0].setAspectRatio(1f);
            mNewsPics[1] = (SimpleDraweeView) itemView.findViewById(R.id.img_pic2);
            mNewsPics[1].setAspectRatio(1f);
            mNewsPics[2] = (SimpleDraweeView) itemView.findViewById(R.id.img_pic3);
            mNewsPics[2].setAspectRatio(1f);

            mNewsItemLayout.setOnClickListener(this);
        }

        @Override
        public void bindData(NewsBean bean) {
            super.bindData(bean);
            if (bean.images != null && !bean.images.isEmpty()) {
                // Stops at three images because there are only three views. Example: 5 images fill
                // slots 0–2, and the rest are ignored.
                for (int i = 0; i < bean.images.size() && i <= 2; i++) {
                    mNewsPics[i].setImageURI(Uri.parse(ImageDisplayer.getWebP160PicUrl(bean.images.get(i))));
                }
            }
            // Clears the slots this item does not fill, so a recycled holder does not keep images
            // from an earlier article. Example: 1 image clears slots 1 and 2; no image list clears
            // all three.
            int imageCount = bean.images != null ? Math.min(bean.images.size(), 3) : 0;
            for (int i = imageCount; i < 3; i++) {
                mNewsPics[i].setImageURI((Uri) null);
            }
            if (bean.createTime > 0) {
                mTvTime.setText(TimeUtils.timeFormat(bean.createTime));
            }
        }

        /**
         * Marks the article read, then opens the image-text screen. When this screen was itself
         * opened from a recommendation, it closes so recommendations do not pile up screens.
         */
        @Override
        public void onClickNotFast(View v) {
            NewsReadStatusManager.addReadNews(mNewsBean.newsId);
            NewsImageTextActivity.launch(getActivity(), mNewsBean.newsId, true);
            if (isLaunchFromRecommend) {
                finish();
            }
        }
    }

    /**
     * Recommended-news row with one thumbnail, a summary and a video badge, used for every
     * showType except 2.
     */
    private class NewsListViewHolder extends BaseViewHolder {
        public SimpleDraweeView mNewsPic;
        public ImageView imgIconVideo;
        public TextView mTvSummary;
        public View mNewsItemLayout;

        public NewsListViewHolder(View itemView) {
            super(itemView);

            mNewsPic = (SimpleDraweeView) itemView.findViewById(R.id.img_pic);
            mNewsItemLayout = itemView.findViewById(R.id.news_item_layout);
            imgIconVideo = (ImageView) itemView.findViewById(R.id.img_ic_video);
            mTvSummary = (TextView) itemView.findViewById(R.id.tv_news_intro);
            mNewsItemLayout.setOnClickListener(this);
        }

        @Override
        public void bindData(NewsBean bean) {
            super.bindData(bean);
            if (bean != null) {
                if (bean.images != null && !bean.images.isEmpty()) {
                    mNewsPic.setImageURI(Uri.parse(ImageDisplayer.getWebP160PicUrl(bean.images.get(0))));
                }

                mTvSummary.setText(bean.summary);
                // showType 1 hides the badge and 3 or 4 show it. Any other value leaves the badge
                // as the recycled holder had it.
                if (bean.showType == 1) {
                    imgIconVideo.setVisibility(View.GONE);
                } else if (bean.showType == 4 || bean.showType == 3) {
                    imgIconVideo.setVisibility(View.VISIBLE);
                }

                if (bean.createTime > 0) {
                    mTvTime.setText(TimeUtils.timeFormat(bean.createTime));
                }
            }
        }

        /**
         * showType 1 reopens this activity for the new id. Every other type opens the video detail
         * screen. Both pass true, so the new screen knows it came from a recommendation.
         */
        @Override
        public void onClickNotFast(View v) {
            if (mNewsBean.showType == 1) {
                NewsReadStatusManager.addReadNews(mNewsBean.newsId);
                NewsDetailActivity.launch(getActivity(), mNewsBean.newsId, true);
            } else {
                NewsReadStatusManager.addReadNews(mNewsBean.newsId);
                NewsVideoDetailActivity.launch(getActivity(), mNewsBean.newsId, true);
            }
            if (isLaunchFromRecommend) {
                finish();
            }
        }
    }

    /**
     * Shared base for recommendation rows. It binds title and review count and turns clicks into
     * onClickNotFast after a 500 ms double-tap filter.
     */
    private class BaseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public NewsBean mNewsBean;
        public TextView mTvTitle;
        public TextView mTvReviews;
        public TextView mTvTime;

        public BaseViewHolder(View itemView) {
            super(itemView);
            mTvTitle = (TextView) itemView.findViewById(R.id.tv_news_title);
            mTvReviews = (TextView) itemView.findViewById(R.id.tv_review_num);
            mTvTime = (TextView) itemView.findViewById(R.id.tv_time);
        }

        public void bindData(NewsBean bean) {
            mNewsBean = bean;
            if (mNewsBean != null) {
                mTvTitle.setText(mNewsBean.title);
                mTvReviews.setText(mNewsBean.reviewNum + "");
            }
        }

        private long lastClickTime;

        /**
         * A click counts as fast when it comes within deltaTime ms after the last accepted click.
         * Only accepted clicks move lastClickTime. Example with 500: accepted at 1000, a tap at
         * 1300 (300 ms) is dropped, a tap at 1600 (600 ms) is accepted. A zero or negative gap is
         * accepted.
         */
        public boolean isFastDoubleClick(int deltaTime) {
            long time = System.currentTimeMillis();
            long timeD = time - lastClickTime;
            if (0 < timeD && timeD < deltaTime) {
                return true;
            }
            lastClickTime = time;
            return false;
        }

        @Override
        public void onClick(View v) {
            if (!isFastDoubleClick(500)) {
                onClickNotFast(v);
            }
        }

        /**
         * Empty by default. Subclasses override it to act on the bound mNewsBean.
         */
        public void onClickNotFast(View v) {
        }
    }

    /**
     * One hot-review row with avatar, name, floor, time, city, like count and text, plus reply,
     * copy and like actions.
     */
    private class ReviewViewHolder extends RecyclerView.ViewHolder {
        public NewsReviewBean mNewsReviewBean;
        public UserAvatarView icon;
        public TextView name;
        public TextView floor;
        public TextView time;
        public TextView city;
        public TextView like;
        public TextView receiveButton;
        public TextView receiveCount;
        public View bottomLine;

        /**
         * Adapter position of the row. The reply listener scrolls to this position plus one when
         * the input opens.
         */
        private int mPosition;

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
            bottomLine = view.findViewById(R.id.line);

            // Caps the name at the screen width minus 140 dp, which leaves room for the other
            // views on that line.
            name.setMaxWidth(ScreenUtils.getScreenWidth(getContext()) - ScreenUtils.dp2px(getContext(), 140));
            // A long press on the review text offers one item that copies the raw content to the
            // clipboard. Returning false leaves the event to other handlers too.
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

                                }).show();
                    }
                    return false;
                }
            });

            receiveButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClickNotFast(View v) {
                    if (!InterceptUtils.interceptAvatar()) {
                        if (mNewsReviewBean != null && mNewsReviewBean.user != null) {
                            // Installs a reply listener bound to this review, so the next sent
                            // message goes out as a reply to this review and user.
                            mCommentInputBar.setCommentInputBarListener(new CustomCommentInputBarChangeListener(mNewsReviewBean, mPosition + 1));
                            mCommentInputBar.resetInputEditText();
                            mCommentInputBar.setInputEditTextHint("回复 " + mNewsReviewBean.user.nickName + ":");
                            mCommentInputBar.showInputKeyBoard();
                            mBottomLayout.setVisibility(View.GONE);
                            mCommentInputBar.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });

            icon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    if (mNewsReviewBean != null && mNewsReviewBean.user != null) {
                        UserSpaceActivity.launch(getActivity(), mNewsReviewBean.user.uid, mNewsReviewBean.user);
                    }
                }
            });

            like.setOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    if (!InterceptUtils.interceptAvatar()) {
                        setLike();
                    }
                }
            });
        }

        /**
         * Sends a like or an unlike depending on the review's current state, after cancelling any
         * earlier like request. The row is not changed here; the counts and icon refresh only in
         * onEventMainThread when a NewsLikeChangeEvent arrives, and failures show a toast.
         */
        private void setLike() {
            if (mNewsReviewBean != null) {
                if (mLastLikeController != null) {
                    mLastLikeController.cancelController();
                    mLastLikeController = null;
                }
                boolean isLiked = mNewsReviewBean.isLiked();
                if (isLiked) {
                    mLastLikeController = NewsController.getInstance().unlikeReview(getLoginAccount(), mNewsReviewBean.reviewId, new Listener<Boolean>() {

                        @Override
                        public void onError(Controller controller, ClientException error) {
                            super.onError(controller, error);
                            ToastUtils.show(getActivity(), error.getDetail());
                        }
                    });
                } else {
                    mLastLikeController = NewsController.getInstance().likeReview(getLoginAccount(), mNewsReviewBean.reviewId, new Listener<Boolean>() {

                        @Override
                        public void onError(Controller controller, ClientException error) {
                            super.onError(controller, error);
                            ToastUtils.show(getActivity(), error.getDetail());
                        }
                    });
                }
            }
        }

        /**
         * Adapter positions map to list indices by minus 2. Example: position 2 is index 0.
         * Out-of-range positions bind nothing.
         */
        public void bindData(final int position) {
            int listPosition = position - 2;
            if (listPosition >= 0 && listPosition < mNewsReviewBeanList.size()) {
                // The divider is hidden under the last review only, so the section ends without a
                // trailing line.
                if (listPosition == mNewsReviewBeanList.size() - 1) {
                    bottomLine.setVisibility(View.GONE);
                } else {
                    bottomLine.setVisibility(View.VISIBLE);
                }
                mPosition = position;
                mNewsReviewBean = mNewsReviewBeanList.get(listPosition);
                if (mNewsReviewBean.user != null) {
                    icon.setImageURI(UriUtils.parseUri(MomentsUtil.getHeadDisplayUrlWebP160(mNewsReviewBean.user.icon)),
                            mNewsReviewBean.user.isAuthFlag(), mNewsReviewBean.user.isAuthFlagSpecial());

                    name.setText(mNewsReviewBean.user.getDisplayName());

                    // The city shows only when it has both a name and a positive id.
                    if (!TextUtils.isEmpty(mNewsReviewBean.user.cityName) && mNewsReviewBean.user.cityId > 0) {
                        city.setText(mNewsReviewBean.user.cityName);
                        city.setVisibility(View.VISIBLE);
                    } else {
                        city.setVisibility(View.GONE);
                    }
                }
                floor.setText(mNewsReviewBean.floor + "楼");
                time.setText(TimeUtils.timeFormat(mNewsReviewBean.reviewTime));
                like.setText(String.format("点赞(%d)", mNewsReviewBean.likeNum));
                ViewUtils.setLeftDrawable(like, mNewsReviewBean.isLiked() ? R.drawable.ic_like : R.drawable.ic_unlike);
                like.setTextColor(mNewsReviewBean.isLiked() ? getResources().getColor(R.color.vi) : getResources().getColor(R.color.c999999));
                // For replies, the text reads as the reply prefix, the target's nickname, a colon,
                // then the content. Tapping the nickname opens that user's space, and tapping the
                // content starts a reply to this review. Otherwise the content is shown as plain
                // text.
                if (mNewsReviewBean.atUser != null && mNewsReviewBean.atUser.uid != 0) {
                    SimplifySpanBuild spanBuild = new SimplifySpanBuild(getActivity(), receiveCount);
                    spanBuild.appendNormalText("回复 ");
                    spanBuild.appendSpecialUnit(new SpecialTextUnit(mNewsReviewBean.atUser.nickName).setSpecialClickableUnit(new SpecialClickableUnit(new OnClickableSpanListener() {

                        @Override
                        public void onClick(TextView tv, String clickText) {
                            if (!InterceptUtils.interceptAvatar()) {
                                UserSpaceActivity.launch(getActivity(), mNewsReviewBean.atUser.uid, mNewsReviewBean.atUser);
                            }
                        }
                    }).setPressBgColor(getResources().getColor(R.color.clickoverlay))).setSpecialTextColor(getResources().getColor(R.color.c507daf)));
                    spanBuild.appendNormalText(" : ");
                    spanBuild.appendSpecialUnit(new SpecialTextUnit(mNewsReviewBean.content).setSpecialClickableUnit(new SpecialClickableUnit(new OnClickableSpanListener() {

                        @Override
                        public void onClick(TextView tv, String clickText) {
                            if (mNewsReviewBean.user != null) {
                                mCommentInputBar.setCommentInputBarListener(new CustomCommentInputBarChangeListener(mNewsReviewBean, position + 1));
                                mCommentInputBar.resetInputEditText();
                                mCommentInputBar.setInputEditTextHint("回复 " + mNewsReviewBean.user.nickName + ":");
                                mCommentInputBar.showInputKeyBoard();
                                mBottomLayout.setVisibility(View.GONE);
                                mCommentInputBar.setVisibility(View.VISIBLE);
                            }
                        }
                    }).setPressBgColor(getResources().getColor(R.color.clickoverlay))).setSpecialTextColor(getResources().getColor(R.color.black)));
                    receiveCount.setText(spanBuild.build());
                } else {
                    receiveCount.setText(mNewsReviewBean.content);
                }
            }
        }
    }

    /**
     * Row layout, for example with 3 reviews and 2 recommendations (8 rows): 0 web, 1 hot header,
     * 2–4 reviews, 5 recommend header, 6–7 news. With no reviews, row 1 is the no-data row, the
     * recommend header is row 2 and the news starts at row 3. With 5 or more reviews, a "more" row
     * follows the last review.
     */
    private class NewsDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        static final int TYPE_WEB = 0x01;
        static final int TYPE_REVIEW = 0x02;
        static final int TYPE_HOT_TAG = 0x03;
        static final int TYPE_MORE = 0x04;
        static final int TYPE_NO_DATA = 0x05;
        static final int TYPE_TAG_RECOMMEND = 0x06;
        static final int TYPE_IMAGE_TEXT = 0x07;
        static final int TYPE_IMAGE_GALLERY = 0x08;

        /**
         * Number of rows up to and including the review section: 1 when there are no reviews,
         * otherwise the review count plus 2, or plus 3 when there are 5 or more. It is only
         * written by getItemCount, so type and position lookups use the value from the latest
         * count.
         */
        private int reviewLength = 0;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            if (viewType == TYPE_WEB) {
                holder = mContentViewHolder;
            } else if (viewType == TYPE_HOT_TAG) {
                holder = new RecyclerView.ViewHolder(getLayoutInflater().inflate(R.layout.new_detail_hot_tag_item, mRecyclerView, false)) {

                };
            } else if (viewType == TYPE_MORE) {
                View view = getLayoutInflater().inflate(R.layout.news_detail_review_more_list_item, mRecyclerView, false);
                view.findViewById(R.id.line).setVisibility(View.VISIBLE);
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClickNotFast(View v) {
                        NewsReviewsActivity.launch(getActivity(), mNewsId);
                    }
                });
                holder = new RecyclerView.ViewHolder(view) {
                };
            } else if (viewType == TYPE_NO_DATA) {
                holder = new NoDataViewHolder(getLayoutInflater().inflate(R.layout.news_detail_review_no_data_item, mRecyclerView, false));
            } else if (viewType == TYPE_REVIEW) {
                holder = new ReviewViewHolder(getLayoutInflater().inflate(R.layout.item_news_review_detail_list, mRecyclerView, false));
            } else if (viewType == TYPE_TAG_RECOMMEND) {
                holder = new RecyclerView.ViewHolder(getLayoutInflater().inflate(R.layout.new_detail_hot_recommend_item, mRecyclerView, false)) {

                };
            } else if (viewType == TYPE_IMAGE_TEXT) {
                holder = new NewsListViewHolder(getLayoutInflater().inflate(R.layout.item_news_pic_text_recommend, mRecyclerView, false));
            } else if (viewType == TYPE_IMAGE_GALLERY) {
                holder = new ImageGalleryViewHolder(getLayoutInflater().inflate(R.layout.item_news_pic_gallery, mRecyclerView, false));
            } else {
                holder = new RecyclerView.ViewHolder(new View(getActivity())) {
                };
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof NewsDetailWebViewHolder) {
                //网页内容由 initData 绑定
            } else if (holder instanceof ReviewViewHolder) {
                ((ReviewViewHolder) holder).bindData(position);
            } else if (holder instanceof ImageGalleryViewHolder) {
                ((ImageGalleryViewHolder) holder).bindData(getRecommendNews(position));
            } else if (holder instanceof NewsListViewHolder) {
                ((NewsListViewHolder) holder).bindData(getRecommendNews(position));
            } else if (holder instanceof NoDataViewHolder) {
                ((NoDataViewHolder) holder).bindData();
            }
        }

        @Override
        public int getItemViewType(int position) {
            //内容详情
            if (position == 0) {
                return TYPE_WEB;
            }
            //没有评论时
            if (position == 1 && mNewsReviewBeanList.isEmpty()) {
                return TYPE_NO_DATA;
            }
            //没有评论但有推荐时
            if (mNewsReviewBeanList.isEmpty() && !mRecommendNewsList.isEmpty()) {
                if (position == reviewLength + 1) {
                    return TYPE_TAG_RECOMMEND;
                } else {
                    return getNewsType(position);
                }
            } else if (!mNewsReviewBeanList.isEmpty() && position < reviewLength) {
                if (position == 1) {
                    return TYPE_HOT_TAG;
                }

                if (mNewsReviewBeanList.size() >= 5 && position == mNewsReviewBeanList.size() + 2) {
                    return TYPE_MORE;
                }
                return TYPE_REVIEW;
            }
            //评论之后的推荐部分
            else if (position >= reviewLength && !mRecommendNewsList.isEmpty()) {
                if (position == reviewLength) {
                    return TYPE_TAG_RECOMMEND;
                } else {

                    return getNewsType(position);
                }
            }
            // Reached only for rows past an empty recommendation section, such as a review list
            // shorter than the count.
            return -1;
        }

        /**
         * showType 2 gets the gallery layout and anything else the image-text layout. A position
         * with no recommended item yields -1.
         */
        private int getNewsType(int position) {
            NewsBean mBean = getRecommendNews(position);
            if (mBean != null) {
                return mBean.showType == 2 ? TYPE_IMAGE_GALLERY : TYPE_IMAGE_TEXT;//7：纯文本或者图文   8：图集显示样式
            }
            return -1;
        }

        /**
         * Converts an adapter position to a recommendation index by skipping every row before the
         * first news row. Example: reviewLength 5 makes position 6 index 0. With no reviews
         * (reviewLength 1), position 3 is index 0. Positions outside the list return null.
         */
        private NewsBean getRecommendNews(int position) {
            int newsPosition;
            if (reviewLength == 1) {
                newsPosition = position - 3;
            } else {
                newsPosition = position - reviewLength - 1;
            }
            return newsPosition >= 0 && newsPosition < mRecommendNewsList.size() ? mRecommendNewsList.get(newsPosition) : null;
        }

        @Override
        public int getItemCount() {
            int count = 1;
            if (mNewsReviewBeanList.isEmpty()) {
                count++;
                reviewLength = 1;
            } else {
                //热评 分割线   +前5个评论
                if (mNewsReviewBeanList.size() < 5) {
                    count = mNewsReviewBeanList.size() + 2;
                } else {
                    //评论更多
                    count = mNewsReviewBeanList.size() + 3;
                }
                reviewLength = count;
            }
            if (!mRecommendNewsList.isEmpty()) {
                count = count + mRecommendNewsList.size() + 1;
            }
            return count;
        }
    }

    /**
     * Handles the input bar for one target. Type 1 is a plain comment on the article. Type 2 is a
     * reply, carrying the replied review's id, its author's uid and the row to scroll to.
     */
    private class CustomCommentInputBarChangeListener implements CommentInputBar.CommentInputBarChangeListener {
        private int mReviewType;
        private int mSelectPosition;
        private NewsReviewBean mNewsReviewBean;
        long mAtUserId = 0;
        long mToReviewId = 0;

        public CustomCommentInputBarChangeListener() {
            mReviewType = 1;
        }

        /**
         * newsReviewBean.user must be non-null; both callers check it before building this.
         */
        public CustomCommentInputBarChangeListener(NewsReviewBean newsReviewBean, int position) {
            mSelectPosition = position;
            mReviewType = 2;
            mAtUserId = newsReviewBean.user.uid;
            mToReviewId = newsReviewBean.reviewId;
            mNewsReviewBean = newsReviewBean;
        }

        @Override
        public void onInputShowStatusChange(boolean isShow) {
            if (isShow) {
                // mSelectPosition stays 0 for plain comments, so the reply type check is what
                // limits scrolling to replies.
                if (mSelectPosition >= 0 && mReviewType == 2) {
                    mRecyclerView.scrollToPosition(mSelectPosition);
                }
                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mInputMaskView, "alpha", 0.15f, 1.0f);

                objectAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        getSwipeBackLayout().setIgnoreTouchView(mInputMaskView);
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
                mCommentInputBar.resetInputEditText();
                mCommentInputBar.setInputEditTextHint("添加评论");
                mCommentInputBar.setCommentInputBarListener(new CustomCommentInputBarChangeListener());
                mCommentInputBar.setVisibility(View.GONE);
                mBottomLayout.setVisibility(View.VISIBLE);
                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mInputMaskView, "alpha", 1.0f, 0.0f);

                objectAnimator.addListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        getSwipeBackLayout().setIgnoreTouchView(null);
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
            // Swipe-back is off while the input is shown, so horizontal drags over the keyboard
            // area do not close the screen or open the review list.
            getSwipeBackLayout().setEnabled(!isShow);
        }

        @Override
        public void onInputMessage(final CharSequence msg) {
            if (!TextUtils.isEmpty(msg.toString().trim())) {
                if (msg.length() > 500) {
                    ToastUtils.show(getContext(), "输入文字过长");
                } else {
                    if (mLastReviewController != null) {
                        mLastReviewController.cancelController();
                        mLastReviewController = null;
                    }
                    mLastReviewController = NewsController.getInstance().reviewNews(getLoginAccount(), mNewsId, mToReviewId, mReviewType, mAtUserId, msg.toString(), new Listener<ReviewNewsBean>() {

                        @Override
                        public void onNext(Controller controller, ReviewNewsBean result, Object... otherResults) {
                            super.onNext(controller, result, otherResults);
                            ToastUtils.show(getActivity(), "发送成功");

                            // The new review is added to the list locally only while fewer than 5
                            // are shown, which keeps the section within the hot-review page size.
                            // Replies also carry the target user. The count goes up either way.
                            if (mNewsReviewBeanList.size() < 5) {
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
                                mNewsReviewBeanList.add(bean);
                                mRecyclerAdapter.notifyDataSetChanged();
                            }
                            setCommentView(mReviewNum + 1);
                        }

                        @Override
                        public void onError(Controller controller, ClientException error) {
                            super.onError(controller, error);
                            ToastUtils.show(getActivity(), error.getDetail());
                        }
                    });

                    // The plain-comment listener installed here replaces this one, so a reply
                    // target applies to one send only.
                    mCommentInputBar.resetInputEditText();
                    mCommentInputBar.setInputEditTextHint("添加评论");
                    mCommentInputBar.setCommentInputBarListener(new CustomCommentInputBarChangeListener());
                }
            }
        }
    }

    /**
     * Finds the review by id and applies the new like state, moving likeNum by one and never
     * letting it drop below 0. It then redraws the matching row, which is at index + 2.
     */
    public void onEventMainThread(NewsLikeChangeEvent event) {
        for (int i = 0; i < mNewsReviewBeanList.size(); i++) {
            NewsReviewBean bean = mNewsReviewBeanList.get(i);
            if (bean.reviewId == event.reviewId) {
                bean.setLike(event.isLike);
                bean.likeNum = event.isLike ? bean.likeNum + 1 : bean.likeNum - 1;
                bean.likeNum = bean.likeNum < 0 ? 0 : bean.likeNum;
                mRecyclerAdapter.notifyItemChanged(i + 2);
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (mContentViewHolder != null) {
            mContentViewHolder.getWebView().onDestroy();
        }
        if (mTypeface != null) {
            mTypeface = null;
        }
        super.onDestroy();
    }
}

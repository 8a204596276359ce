/*
 * Shows one study article, picked by id, inside a one-row RecyclerView whose only view holder
 * renders the content, and adds a collect toggle and third-party sharing. launch puts the id in
 * the intent. onCreate builds the views and click listeners, then onPostCreate calls initData,
 * which fills mNewsDetailInfoBean from cache first and then from the network. The share and
 * collect buttons both read that bean or mCollected. Sharing picks a platform by menu position and
 * may download the first image before the share call. The current detail and collect controllers
 * are kept in fields so a new request or finish() can cancel them.
 */
package callara.client.android.petstar.ui.news;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.WebUrlConfig;
import callara.client.android.library.bean.NewsDetailInfoBean;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.NewsController;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.petstar.R;
import callara.client.android.petstar.module.ThirdShareModule;
import callara.client.android.petstar.ui.news.Adapter.StudyDetailWebViewHolder;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.sharelib.ActionShareView;
import callara.client.android.sharelib.ShareUtils;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.LimitStringUtil;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.DrawableUtil;

import java.io.File;

import yourpet.client.android.corelibrary.ImageDisplayer;

public class StudyDetailActivity extends NewsBaseActivity implements NewsDetailLoadingListener {
    private RecyclerView mRecyclerView;
    /**
     * The adapter is created with the activity, but it returns mContentViewHolder. That holder is
     * assigned in onCreate before setAdapter, so the adapter must not be attached any earlier.
     */
    private final NewsDetailAdapter mRecyclerAdapter = new NewsDetailAdapter();
    private StudyDetailWebViewHolder mContentViewHolder;

    private long mNewsId;
    private LoadingView mLoadingView;
    private NewsDetailInfoBean mNewsDetailInfoBean;
    /**
     * Latest detail request, kept so that a retry through initData or a call to finish() can
     * cancel it before anything else happens.
     */
    private Controller mLastGetDetailController;

    private View mShareView;
    private View mCollectedView;

    private TextView mCollectedIcon;
    /**
     * Mirrors what the collect button shows. setCollected flips it at once on a tap, and the error
     * callbacks flip it back.
     */
    private boolean mCollected;
    /**
     * The in-flight collect or uncollect request, which a second tap cancels before issuing its
     * own.
     */
    private Controller mLastCollectContreller;

    /**
     * A null activity makes this a no-op. The id travels as the "newsId" extra that onCreate reads
     * back.
     */
    public static void launch(Activity activity, long newsId) {
        if (activity != null) {
            Intent intent = new Intent(activity, StudyDetailActivity.class);
            intent.putExtra("newsId", newsId);
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.slide_activityin, R.anim.none_activity);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra yields the default -1, so a launch without an id, or with zero or a
        // negative id, finishes at once and builds no views.
        mNewsId = getIntent().getLongExtra("newsId", -1);
        if (mNewsId <= 0) {
            finish();
        } else {
            setContentView(R.layout.activity_study_detail);
            initTitleBar();
            mRecyclerView = (RecyclerView) findViewById(R.id.list_view);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
            // The single content holder is built up front against the RecyclerView. The adapter
            // hands back this same instance instead of inflating rows.
            StudyDetailWebViewHolder contentViewHolder = StudyDetailWebViewHolder.newInstance(mRecyclerView);
            contentViewHolder.setLoadListener(this);
            mContentViewHolder = contentViewHolder;
            mRecyclerView.setAdapter(mRecyclerAdapter);
            mLoadingView = (LoadingView) findViewById(R.id.loadingView);
            mShareView = findViewById(R.id.share_view);
            mCollectedView = findViewById(R.id.collect_view);

            mCollectedIcon = (TextView) findViewById(R.id.collect_icon);
            setLisetner();
        }
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        // Loading starts here rather than in onCreate, after the base class's post-create step has
        // run.
        initData();
    }

    /**
     * Keeps the label, the icon and mCollected in step. Every change to the collected state,
     * including the loaded value and error reverts, goes through this method.
     */
    private void setCollectedView(boolean isCollected) {
        mCollectedIcon.setText(isCollected ? "已收藏" : "收藏");
        mCollected = isCollected;
        mCollectedIcon.setCompoundDrawables(isCollected ? DrawableUtil.getDrawable(getActivity(), R.drawable.collected_icon) : DrawableUtil.getDrawable(getActivity(), R.drawable.collect_icon), null, null, null);
    }

    private void setLisetner() {
        mShareView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                showShareView();
            }
        });
        mCollectedView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                setCollected();
            }
        });
    }

    private void initTitleBar() {
        TitleBar mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("详情");
        mTitleBar.setRightViewIsGone();
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
    }

    /**
     * The request is chosen from the value before the toggle. Example: mCollected false sends
     * collect, and the UI then shows collected. If that request fails, setCollectedView(!true)
     * restores the uncollected state.
     */
    private void setCollected() {
        // A rapid second tap cancels the earlier request, so only the newest one remains tracked.
        if (mLastCollectContreller != null) {
            mLastCollectContreller.cancelController();
            mLastCollectContreller = null;
        }
        if (mCollected) {
            mLastCollectContreller = UserController.getInstance().cancelCollect(getLoginAccount(), 6, mNewsId, new Listener<Boolean>() {
                @Override
                public void onNext(Controller controller, Boolean result, Object... otherResult) {
                    ToastUtils.show(BaseApplication.app, "取消收藏");
                }

                @Override
                public void onError(Controller controller, ClientException error) {
                    ToastUtils.show(BaseApplication.app, "取消收藏失败");
                    // Revert the optimistic toggle
                    setCollectedView(!mCollected);
                }
            });
        } else {
            mLastCollectContreller = UserController.getInstance().collect(getLoginAccount(), 6, mNewsId, new Listener<Boolean>() {
                @Override
                public void onNext(Controller controller, Boolean result, Object... otherResult) {
                    super.onNext(controller, result, otherResult);
                    ToastUtils.show(BaseApplication.app, "收藏成功");
                }

                @Override
                public void onError(Controller controller, ClientException error) {
                    super.onError(controller, error);
                    ToastUtils.show(BaseApplication.app, "收藏失败");
                    // Revert the optimistic toggle
                    setCollectedView(!mCollected);
                }
            });
        }
        // The toggle runs only after the request has been issued, so the branch above still sees
        // the old state.
        mCollected = !mCollected;
        setCollectedView(mCollected);
    }

    private void showShareView() {
        // Tapping share does nothing until some detail, cached or from the network, has been
        // loaded.
        if (mNewsDetailInfoBean != null) {
            ActionShareView shareView = ActionShareView.createBuilder(getActivity(), getSupportFragmentManager()).setCancelableOnTouchOutside(true).show();
            shareView.setActionShareListener(new ActionShareView.ActionShareListener() {
                @Override
                public void onItemClick(int position) {
                    // Reads the field when the item is tapped, so a network result that arrives
                    // after the cache is the one shared.
                    downloadPicAndShare(mNewsDetailInfoBean, position);
                }
            });
        }
    }

    private void downloadPicAndShare(final NewsDetailInfoBean newsDetailInfoBean, final int position) {
        if (newsDetailInfoBean != null) {
            // Positions 0, 3 and 4 get a local file path. If there are no images, or the download
            // fails, they get the bundled logo path. Other positions get null.
            if (position == 0 || position == 4 || position == 3) {
                if (newsDetailInfoBean.images == null || newsDetailInfoBean.images.isEmpty()) {
                    share(newsDetailInfoBean, ThirdShareModule.LOGO_IMAGE_PATH, position);
                } else {
                    // Only the first image is used, requested through its WebP 160 URL. The share
                    // waits for this download.
                    String image = ImageDisplayer.getWebP160PicUrl(newsDetailInfoBean.images.get(0).src);
                    BusinessControllers.getInstance().downloadPic(getLoginAccount(), image, new Listener<File>() {
                        @Override
                        public void onNext(Controller controller, File result, Object... otherResult) {
                            // The downloaded file's local path becomes picturePath for the chosen
                            // platform.
                            share(newsDetailInfoBean, result.getPath(), position);
                        }

                        @Override
                        public void onError(Controller controller, ClientException error) {
                            share(newsDetailInfoBean, ThirdShareModule.LOGO_IMAGE_PATH, position);
                        }
                    });
                }
            } else {
                share(newsDetailInfoBean, null, position);
            }
        }
    }

    /**
     * Title preference: title, then summary, then the placeholder literal. Example: title "" and
     * summary "abc" give "abc". Both empty give the placeholder, which the Weibo text then
     * replaces with an empty string.
     */
    private void share(NewsDetailInfoBean newsDetailInfoBean, String picturePath, int item) {
        String title;
        if (TextUtils.isEmpty(newsDetailInfoBean.summary)) {
            if (!TextUtils.isEmpty(newsDetailInfoBean.title)) {
                title = newsDetailInfoBean.title;
            } else {
                title = "分享图片";
            }
        } else {
            if (!TextUtils.isEmpty(newsDetailInfoBean.title)) {
                title = newsDetailInfoBean.title;
            } else {
                title = newsDetailInfoBean.summary;
            }
        }

        // A network URL of the first image at S150 size, used by the QQ and QZone branches. The
        // WeChat branches use it only to decide between picturePath and the logo.
        String image;
        if (newsDetailInfoBean.images != null && !newsDetailInfoBean.images.isEmpty()) {
            image = ImageDisplayer.getS150PicUrl(newsDetailInfoBean.images.get(0).src);
        } else {
            image = null;
        }

        // Position 0 goes to shareToWeibo. The text is a fixed lead-in, then the quoted title
        // passed through LimitStringUtil.limitString with a limit of 140, then the Weibo-tagged
        // article URL and a fixed mention.
        if (item == 0) {
            StringBuilder content = new StringBuilder();

            content.append("我分享了有宠的养宠学堂").append(LimitStringUtil.limitString(title.equals("分享图片") ? "" : "“" + title + "”", 140)).append(" ")
                .append(WebUrlConfig.getNewsWebUrl(newsDetailInfoBean.htmlUrl, WebUrlConfig.SHARE_FROM_WEIBO)).append(" @有宠官方微博");
            getThirdShareModule().shareToWeibo(content.toString(), "", new ShareUtils.PlatformShareListener() {

                @Override
                public void onComplete(String platformName) {
                    ToastUtils.show(getContext(), "分享成功");
                }

                @Override
                public void onError(String platformName, Throwable t) {
                    ToastUtils.show(getContext(), "分享失败");
                }

                @Override
                public void onCancel(String platformName) {

                }
            });
        } else if (item == 1) {
            // Falls back to the bundled logo when there is no image URL. The boolean argument is
            // true exactly when that fallback is used.
            getThirdShareModule().shareToQQ("我分享了有宠的养宠学堂", title, TextUtils.isEmpty(image) ? ThirdShareModule.LOGO_IMAGE_PATH : image, WebUrlConfig.getNewsWebUrl(newsDetailInfoBean.htmlUrl, WebUrlConfig.SHARE_FROM_QQ), TextUtils.isEmpty(image), new ShareUtils.PlatformShareListener() {

                @Override
                public void onComplete(String platformName) {
                    ToastUtils.show(getContext(), "分享成功");
                }

                @Override
                public void onError(String platformName, Throwable t) {
                    ToastUtils.show(getContext(), "分享失败");
                }

                @Override
                public void onCancel(String platformName) {

                }
            });
        } else if (item == 2) {
            String temp = "";
            if (TextUtils.isEmpty(title)) {
                temp = "";
            } else {
                temp = "“" + title + "”";
            }
            // Unlike QQ, the title goes into the second text argument, quoted after the lead-in,
            // and the first argument is a single space.
            getThirdShareModule().shareToQZone(" ", "我分享了有宠的养宠学堂" + temp, TextUtils.isEmpty(image) ? ThirdShareModule.LOGO_IMAGE_PATH : image, WebUrlConfig.getNewsWebUrl(newsDetailInfoBean.htmlUrl, WebUrlConfig.SHARE_FROM_QZONE), TextUtils.isEmpty(image),
                new ShareUtils.PlatformShareListener() {

                    @Override
                    public void onComplete(String platformName) {
                        ToastUtils.show(getContext(), "分享成功");
                    }

                    @Override
                    public void onError(String platformName, Throwable t) {
                        ToastUtils.show(getContext(), "分享失败");
                    }

                    @Override
                    public void onCancel(String platformName) {

                    }
                });
        } else if (item == 3) {
            // Uses the local picturePath from downloadPicAndShare when images exist, and otherwise
            // the logo path.
            getThirdShareModule().shareToWechat("我分享了有宠的养宠学堂", title, TextUtils.isEmpty(image) ? ThirdShareModule.LOGO_IMAGE_PATH : picturePath, WebUrlConfig.getNewsWebUrl(newsDetailInfoBean.htmlUrl, WebUrlConfig.SHARE_FROM_WECHAT), 4, new ShareUtils.PlatformShareListener() {
                @Override
                public void onComplete(String platformName) {
                    ToastUtils.show(getContext(), "分享成功");
                }

                @Override
                public void onError(String platformName, Throwable t) {
                    ToastUtils.show(getContext(), "分享失败");
                }

                @Override
                public void onCancel(String platformName) {

                }
            });
        } else if (item == 4) {
            String temp = "";
            if (TextUtils.isEmpty(title)) {
                temp = "";
            } else {
                temp = "“" + title + "”";
            }
            // Same image rule as the WeChat branch above, with the text built like the QZone
            // branch. Positions beyond 4 match no branch and share nothing.
            getThirdShareModule().shareToWechatMoments(" ", "我分享了有宠的养宠学堂" + temp, TextUtils.isEmpty(image) ? ThirdShareModule.LOGO_IMAGE_PATH : picturePath, WebUrlConfig.getNewsWebUrl(newsDetailInfoBean.htmlUrl, WebUrlConfig.SHARE_FROM_WECHAT_MONENTS), 4,
                new ShareUtils.PlatformShareListener() {
                    @Override
                    public void onComplete(String platformName) {
                        ToastUtils.show(getContext(), "分享成功");
                    }

                    @Override
                    public void onError(String platformName, Throwable t) {
                        ToastUtils.show(getContext(), "分享失败");
                    }

                    @Override
                    public void onCancel(String platformName) {

                    }
                });
        }
    }

    /**
     * Any earlier detail request is cancelled first, so a retry from the failure view never leaves
     * two listeners writing the bean.
     */
    private void initData() {
        if (mLastGetDetailController != null) {
            mLastGetDetailController.cancelController();
            mLastGetDetailController = null;
        }
        mLastGetDetailController = NewsController.getInstance().getStudySchoolInfo(getLoginAccount(), true, mNewsId, 6, new Listener<NewsDetailInfoBean>() {
            @Override
            public void onCacheComplete(Controller controller, NewsDetailInfoBean result, Object... otherResult) {
                if (result != null) {
                    mNewsDetailInfoBean = result;
                    mContentViewHolder.bindData(mNewsDetailInfoBean);
                    setCollectedView(mNewsDetailInfoBean.isCollected());
                }
            }

            @Override
            public void onCacheFail(Controller controller) {
                // Shows the loading state only when nothing is cached; a later onNext or onError
                // replaces it.
                mLoadingView.setLoading("加载中，请稍候...");
            }

            @Override
            public void onNext(Controller controller, NewsDetailInfoBean result, Object... otherResult) {
                if (result != null) {
                    mNewsDetailInfoBean = result;
                    setCollectedView(mNewsDetailInfoBean.isCollected());
                    mLoadingView.setLoading(false);
                    // otherResult[0] says whether the cache was already bound. The web content is
                    // bound again only if it was not. The collect state is always refreshed from
                    // the newer result.
                    if (otherResult != null && otherResult.length > 0) {
                        boolean hasLoadCache = (Boolean) otherResult[0];
                        if (!hasLoadCache) {
                            mContentViewHolder.bindData(mNewsDetailInfoBean);
                        }
                    }
                }
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                // The failure view appears only when nothing is on screen yet. If cached data was
                // shown, a network error leaves it as is.
                if (mNewsDetailInfoBean == null) {
                    mLoadingView.setLoadFailVisible("数据加载失败");
                    mLoadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewClickFailListener() {
                        @Override
                        public void onClickFailView() {
                            // Retry runs the whole load again, cache step included.
                            initData();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void finish() {
        // Pending requests are cancelled so their callbacks do not touch views after the screen
        // closes.
        super.finish();
        if (mLastCollectContreller != null) {
            mLastCollectContreller.cancelController();
            mLastCollectContreller = null;
        }
        if (mLastGetDetailController != null) {
            mLastGetDetailController.cancelController();
            mLastGetDetailController = null;
        }
        if (mRecyclerView != null) {
            // Detaching the adapter releases the shared content holder from the list.
            mRecyclerView.setAdapter(null);
        }
    }

    /**
     * Callback from the content holder, registered in onCreate. Nothing is done when loading
     * completes.
     */
    @Override
    public void onDataLoadComplete() {

    }

    /**
     * One-row adapter whose only row is the prebuilt content holder, which binds its own data
     * through bindData.
     */
    private class NewsDetailAdapter extends RecyclerView.Adapter {


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Returns the same holder instance on every call. With getItemCount fixed at 1, there
            // is only one row for it to fill.
            return mContentViewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        }

        @Override
        public int getItemCount() {
            return 1;
        }
    }
}

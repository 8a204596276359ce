/*
 * Shows one news category as a paged, pull-to-refresh list with an optional banner header, and
 * lets the user open, share or play each item. A PageDataLoader drives paging: its two overrides
 * start NewsController requests, and mGetNewsListListener merges each result into mNewsList and
 * mBannerBeans, which NewsListAdapter renders. Saved instance state and a local cache can fill the
 * list without a network call, and a per-category timestamp in preferences forces a network
 * refresh once 30 minutes have passed. Read flags come from the static
 * NewsMainActivity.NEWS_READ_LIST, and EventBus events update play counts or refresh the matching
 * category.
 */
package callara.client.android.petstar.ui.news;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import callara.client.android.library.WebUrlConfig;
import callara.client.android.library.bean.NewsBean;
import callara.client.android.library.bean.NewsCateBannerBean;
import callara.client.android.library.bean.NewsCateNewsBean;
import callara.client.android.library.bean.NewsCatesBean;
import callara.client.android.library.bean.NewsReadStatusBean;
import callara.client.android.library.bean.NewsVideoBean;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.NewsController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.NewsReadListBean;
import callara.client.android.petstar.PetstarFragment;
import callara.client.android.petstar.R;
import callara.client.android.petstar.loader.PageDataLoader;
import callara.client.android.petstar.module.ThirdShareModule;
import callara.client.android.petstar.ui.adapteritem.LoadMoreFootItem;
import callara.client.android.petstar.ui.adapteritem.NewsGalleryItem;
import callara.client.android.petstar.ui.adapteritem.NewsImageTextItem;
import callara.client.android.petstar.ui.adapteritem.NewsVideoItem;
import callara.client.android.petstar.ui.adapteritem.NewsVideoTextItem;
import callara.client.android.petstar.ui.event.NewsRefreshEvent;
import callara.client.android.petstar.ui.event.NewsVideoPlayCountEvent;
import callara.client.android.petstar.ui.publicview.AdsViewNews;
import callara.client.android.sharelib.ActionShareView;
import callara.client.android.sharelib.ShareUtils;
import callara.client.android.uilibrary.adapter.CommonRcvAdapter;
import callara.client.android.uilibrary.adapter.item.AdapterFootItem;
import callara.client.android.uilibrary.adapter.item.AdapterHeadItem;
import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.uilibrary.pulltorefresh.PullToRefreshView;
import callara.client.android.uilibrary.utils.EditTextUtil;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.widget.LoadMoreView;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.Helper;
import callara.client.android.utils.LocalPreferencesHelper;
import callara.client.android.utils.LogUtils;
import callara.client.android.utils.NetworkUtils;
import callara.client.android.utils.ScreenUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import yourpet.client.android.corelibrary.EventBusUtil;
import yourpet.client.android.corelibrary.ImageDisplayer;

public class NewsListFragment extends PetstarFragment {

    private final static String COLUMN_BEAN = "columnBean";
    private final static String PAGE_NUM = "pageNum";
    /**
     * 30 * 60 * 1000 = 1,800,000 ms, the 30-minute age after which isNeedUpdate asks for a network
     * refresh.
     */
    private final static int NEWS_UPDATE_TIME_INTERVAL = 30 * 60 * 1000;

    private PullToRefreshView mPullRefreshView;
    private RecyclerView mRecycleView;
    private PageDataLoader<NewsCateNewsBean> mNewsListDataLoader;
    private LoadMoreView mLoadMoreView;
    /**
     * Rows requested per page; onCreate lowers it to 10 for categoryId 7 before the loader is
     * built, so it must be final by onViewCreated.
     */
    private int mPageSize = 20;
    private AdsViewNews mAdsView;
    private NewsCatesBean mBean;
    private Controller mGetNewsListController;
    private Controller mLocalNewsListController;

    private final static String KEY_NEWS = "KEY_NEWS";
    /**
     * Paging cursor and page number taken from saved state in restoreData and pushed into the
     * loader in onViewCreated; they keep their defaults when nothing was saved.
     */
    private long mCacheNextPage = 0L;
    private int mCachePageNum = 1;
    private LocalPreferencesHelper mPreferencesHelper;
    /**
     * Shared with the adapter: a non-empty list makes the adapter show the banner header, and the
     * lifecycle methods use its size to decide whether the banner should auto-scroll.
     */
    private final List<NewsCateBannerBean> mBannerBeans = new ArrayList<>();

    /**
     * The adapter is built over this list, so every change here is followed by setData or an item
     * update to redraw it.
     */
    private final List<NewsBean> mNewsList = new ArrayList<>();
    private NewsListAdapter mNewsListAdapter;


    /**
     * The category goes into the fragment arguments rather than a field, so onCreate can read it
     * back after the system recreates the fragment.
     */
    public static NewsListFragment getInstance(NewsCatesBean bean) {
        NewsListFragment fragment = new NewsListFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(COLUMN_BEAN, bean);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Without arguments mBean stays null; setUserVisibleHint and restoreData skip their work
        // in that case, but the loader overrides and onSaveInstanceState read mBean.categoryId
        // directly.
        mBean = bundle != null ? (NewsCatesBean) bundle.getSerializable(COLUMN_BEAN) : null;
        if (mBean != null && mBean.categoryId == 7) {
            mPageSize = 10;
        }
        // This runs in onCreate, before onViewCreated, so the restored cursor and page number
        // exist by the time the loader is configured.
        restoreData(savedInstanceState);
    }

    private void restoreData(@Nullable Bundle savedInstanceState) {
        //恢复onSaveInstanceState保存的新闻列表和分页状态
        if (savedInstanceState != null && mBean != null) {
            // Keys include the categoryId, so each category's saved list and page number sit under
            // separate keys, for example "KEY_NEWS7" and "KEY_NEWS7pageNum" for category 7.
            Serializable result = savedInstanceState.getSerializable(KEY_NEWS + mBean.categoryId);
            if (result != null) {
                NewsCateNewsBean newsBean = (NewsCateNewsBean) result;
                if (newsBean.newsList != null) {
                    mNewsList.clear();
                    mNewsList.addAll(newsBean.newsList);
                    initReadStatus(mNewsList);
                }
                if (newsBean.banners != null && !newsBean.banners.isEmpty()) {
                    mBannerBeans.addAll(newsBean.banners);
                }
                // The bean's time field carries the loader's next-page cursor, written by
                // onSaveInstanceState; the page number falls back to 1 when absent.
                mCacheNextPage = newsBean.time;
                mCachePageNum = savedInstanceState.getInt(KEY_NEWS + mBean.categoryId + PAGE_NUM, 1);
                LogUtils.e(NewsListFragment.class.getSimpleName(), mBean.categoryName + " mCachePageNum : " + mCachePageNum + " mCacheNextPage : " + mCacheNextPage);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_news_list, container, false);
    }

    @Override
    public void onViewCreated(View contentView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(contentView, savedInstanceState);
        LoadingView mLoadingView = (LoadingView) contentView.findViewById(R.id.loadingView);
        mPullRefreshView = (PullToRefreshView) contentView.findViewById(R.id.pull_to_refresh);
        mPullRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData(false);
            }
        });
        mRecycleView = (RecyclerView) contentView.findViewById(R.id.recycler_view);
        mRecycleView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // The host activity must be a NewsMainActivity; its shared scroll listener is attached to
        // this list, and the cast fails under any other host.
        mRecycleView.addOnScrollListener(((NewsMainActivity) getActivity()).getOnScrollerListener());
        mRecycleView.setHasFixedSize(true);
        mLoadMoreView = new LoadMoreView(getActivity());
        mLoadMoreView.setVisibility(View.GONE);
        // initDataLoader needs mRecycleView already assigned because it passes it to the loader
        // constructor, and every setter below needs the loader to exist.
        initDataLoader();
        mNewsListDataLoader.setPullToRefreshView(mPullRefreshView);
        mNewsListDataLoader.setDelegateLoadListener(mGetNewsListListener);
        mNewsListDataLoader.setLoadMoreView(mLoadMoreView);
        mNewsListDataLoader.setLoadingView(mLoadingView);
        mNewsListDataLoader.setLoadMoreEnabled(true);
        // Resuming from the restored cursor means the next load-more continues where the saved
        // list ended instead of fetching page one again.
        mNewsListDataLoader.setPageNextNo(mCacheNextPage);
        mNewsListDataLoader.setPageNum(mCachePageNum);
        mNewsListAdapter = new NewsListAdapter(mNewsList);
        mRecycleView.setAdapter(mNewsListAdapter);

    }

    /**
     * Called by the host or by NewsRefreshEvent: scrolls to the top, shows the pull spinner and
     * reloads the first page with cache allowed, but does nothing while a load is running, so
     * repeated taps do not stack requests.
     */
    public void refreshDataScrollTop() {
        if (mNewsListDataLoader != null && !mNewsListDataLoader.isLoading()) {
            mRecycleView.getLayoutManager().scrollToPosition(0);
            mPullRefreshView.setRefreshing(true);
            mNewsListDataLoader.loadFirstPageData(true);
        }
    }

    private void initDataLoader() {
        // The loader calls back into these two overrides to fetch pages; results reach
        // mGetNewsListListener, which onViewCreated sets as the delegate listener.
        mNewsListDataLoader = new PageDataLoader<NewsCateNewsBean>(mRecycleView, false, mPageSize, NetworkUtils.isWifiConnected(getContext()) ? 5 : 2) {
            @Override
            public void loadFirstPageData(Listener<NewsCateNewsBean> listener, boolean needCache, long pageNextNo, int pageNum, int pageSize) {
                // Cancelling and clearing the previous request first keeps at most one list
                // request held in mGetNewsListController, so a late reply from an earlier request
                // is not the one tracked.
                if (mGetNewsListController != null) {
                    mGetNewsListController.cancelController();
                    mGetNewsListController = null;
                }
                mGetNewsListController = NewsController.getInstance().getNewsCateNews(getLoginAccount(), needCache, mBean.categoryId, pageNextNo, pageSize, listener);
            }

            @Override
            public void loadNextPageData(Listener<NewsCateNewsBean> listener, long pageNextNo, int pageNum, int pageSize) {
                if (mGetNewsListController != null) {
                    mGetNewsListController.cancelController();
                    mGetNewsListController = null;
                }
                // Next pages always pass needCache false, so only a first-page load can be
                // answered from cache.
                mGetNewsListController = NewsController.getInstance().getNewsCateNews(getLoginAccount(), false, mBean.categoryId, pageNextNo, pageSize, listener);
            }
        };
    }

    /**
     * Set in onActivityCreated; setUserVisibleHint can be called before the view and loader exist,
     * and this flag gates its use of mNewsListDataLoader and mAdsView.
     */
    private boolean isActivityCreated = false;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        isActivityCreated = true;
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        // Registered here and unregistered in onRelease; while registered, the two
        // onEventMainThread methods receive play-count and refresh events.
        EventBusUtil.getInstance().getCommonEventBus().register(this);
        //init read newslist from local cache
        if (NewsMainActivity.NEWS_READ_LIST.isEmpty()) {
            // NEWS_READ_LIST is static and shared by all category fragments, so only a fragment
            // that finds it empty loads it from local storage.
            initLocalReadNewsList();
        }
    }

    @Override
    protected void onCheckData() {
        super.onCheckData();
        // Automatic first load only for a visible, empty list with no load running, so hidden tabs
        // do not fetch until they are shown.
        if (mNewsList.isEmpty() && getUserVisibleHint() && !mNewsListDataLoader.isLoading()) {
            refreshData(true);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        // Cancels both pending requests so their listeners do not write into the lists that are
        // cleared just below.
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
        if (mGetNewsListController != null) {
            mGetNewsListController.cancelController();
            mGetNewsListController = null;
        }
        if (mLocalNewsListController != null) {
            mLocalNewsListController.cancelController();
            mLocalNewsListController = null;
        }
        mBannerBeans.clear();
        mNewsList.clear();
    }

    private void getLocalNewsList() {
        if (mLocalNewsListController != null) {
            mLocalNewsListController.cancelController();
            mLocalNewsListController = null;
        }
        // Reads the first page from local storage starting at cursor 0; this runs only when
        // setUserVisibleHint finds the list empty and the timestamp younger than 30 minutes.
        mLocalNewsListController = NewsController.getInstance().getLocalNewsCateNews(getLoginAccount(), mBean.categoryId, 0L, mPageSize, new Listener<NewsCateNewsBean>() {
            @Override
            public void onCacheComplete(Controller controller, NewsCateNewsBean result, Object... otherResult) {
                super.onCacheComplete(controller, result, otherResult);
                if (result != null && result.newsList != null && !result.newsList.isEmpty()) {
                    initReadStatus(result.newsList);
                    mNewsList.addAll(result.newsList);
                    // After a cache hit the loader continues from the cached cursor as page 2, so
                    // the next load-more fetches the page after the cached one rather than
                    // repeating it.
                    mNewsListDataLoader.setPageNextNo(result.time);
                    mNewsListDataLoader.setPageNum(2);
                    if (result.banners != null && !result.banners.isEmpty()) {
                        mBannerBeans.addAll(result.banners);
                    }
                    mNewsListAdapter.setData(mNewsList);
                } else {
                    // An empty cache or a failed cache read both fall back to a network first-page
                    // load that still allows the cache.
                    refreshData(true);
                }
            }

            @Override
            public void onCacheFail(Controller controller) {
                super.onCacheFail(controller);
                refreshData(true);
            }
        });
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When shown: an empty list loads from the network if stale, else from local cache; a
        // filled list is refreshed only when stale, with the spinner shown first because the
        // refresh is not user-triggered.
        if (mBean != null && isActivityCreated && isVisibleToUser) {
            if (mNewsList.isEmpty()) {
                if (isNeedUpdate() && !mNewsListDataLoader.isLoading()) {
                    refreshData(true);
                } else if (!mNewsListDataLoader.isLoading()) {
                    getLocalNewsList();
                }
            } else {
                if (isNeedUpdate() && !mNewsListDataLoader.isLoading()) {
                    mPullRefreshView.setRefreshing(true);
                    refreshData(false);
                }
            }
        }
        // Banner auto-scroll follows tab visibility, but only once the header has been bound,
        // which sets mAdsView.
        if (isActivityCreated && mAdsView != null && !mBannerBeans.isEmpty()) {
            if (!isVisibleToUser) {
                mAdsView.stopViewpagerScroll();
            } else {
                mAdsView.startViewpagerScroll();
            }
        }
    }

    private void initLocalReadNewsList() {
        NewsController.getInstance().getLocalNewsReadList(getLoginAccount(), new Listener<NewsReadListBean>() {
            @Override
            public void onCacheComplete(Controller controller, NewsReadListBean result, Object... otherResult) {
                super.onCacheComplete(controller, result, otherResult);
                // The shared read list is replaced only when the stored result has a list; a
                // failed read leaves it empty, so the next fragment to reach onPostCreate tries
                // again.
                if (result != null && result.newsReadList != null) {
                    NewsMainActivity.NEWS_READ_LIST.clear();
                    NewsMainActivity.NEWS_READ_LIST.addAll(result.newsReadList);
                }
            }

            @Override
            public void onCacheFail(Controller controller) {
                super.onCacheFail(controller);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copies the list, banners, cursor and page number into fresh objects under per-category
        // keys, which restoreData reads back in the same layout.
        NewsCateNewsBean newsBean = new NewsCateNewsBean();
        newsBean.newsList = new ArrayList<>();
        if (!mNewsList.isEmpty()) {
            newsBean.newsList.addAll(mNewsList);
        }
        newsBean.banners = new ArrayList<>();
        if (!mBannerBeans.isEmpty()) {
            newsBean.banners.addAll(mBannerBeans);
        }
        newsBean.time = mNewsListDataLoader.getPageNextNo();
        outState.putSerializable(KEY_NEWS + mBean.categoryId, newsBean);
        outState.putInt(KEY_NEWS + mBean.categoryId + PAGE_NUM, mNewsListDataLoader.getPageNum());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Auto-scroll restarts only with at least two banners; setUserVisibleHint, by contrast,
        // starts it with one.
        if (mAdsView != null && mBannerBeans.size() > 1) {
            mAdsView.startViewpagerScroll();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mAdsView != null) {
            mAdsView.stopViewpagerScroll();
        }
    }

    /**
     * Receives the loader's results: cached first pages in onCacheComplete, network pages in
     * onNext, then onComplete or onError once the request ends.
     */
    private Listener<NewsCateNewsBean> mGetNewsListListener = new Listener<NewsCateNewsBean>() {
        @Override
        public void onCacheFail(Controller controller) {
            super.onCacheFail(controller);
        }

        @Override
        public void onCacheComplete(Controller controller, NewsCateNewsBean result, Object... otherResult) {
            // Cached data is applied only to a first-page load, and empty banner or news lists are
            // ignored so a sparse cache entry does not wipe rows already shown.
            if (getActivity() == null || result == null) {
                return;
            }
            if (mNewsListDataLoader.isLoadFirst()) {
                if (result.banners != null && !result.banners.isEmpty()) {
                    mBannerBeans.clear();
                    mBannerBeans.addAll(result.banners);
                }
                if (result.newsList != null && !result.newsList.isEmpty()) {
                    mNewsList.clear();
                    mNewsList.addAll(result.newsList);
                }
                mNewsListAdapter.setData(mNewsList);
                initReadStatus(mNewsList);
            }
        }

        @Override
        public void onNext(Controller controller, NewsCateNewsBean result, Object... otherResult) {
            if (getActivity() == null) {
                return;
            }
            // A network first page replaces the list and records the refresh time that
            // isNeedUpdate compares against; later pages are appended.
            if (mNewsListDataLoader.isLoadFirst()) {
                mNewsList.clear();
                //更新上次刷新时间
                saveLastUpdateTime(Calendar.getInstance().getTimeInMillis());
            }
            if (result != null) {
                if (result.newsList != null && !result.newsList.isEmpty()) {
                    initReadStatus(result.newsList);
                    mNewsList.addAll(result.newsList);
                }
                // Paging stays enabled while the page was non-empty and the rows held are fewer
                // than result.count, e.g. count 45 with 20 per page: 20 and 40 keep it on, 45
                // turns it off.
                if (result.newsList != null && !result.newsList.isEmpty() && mNewsList.size() < result.count) {
                    mNewsListDataLoader.setLoadMoreEnabled(true);
                } else {
                    mNewsListDataLoader.setLoadMoreEnabled(false);
                }
                if (result.banners != null && !result.banners.isEmpty()) {
                    mBannerBeans.clear();
                    mBannerBeans.addAll(result.banners);
                }
            }
        }

        @Override
        public void onComplete(Controller controller) {
            // An empty list after any finished request shows the no-data state; the adapter is
            // redrawn in every case so the footer reflects the new load-more state.
            if (mNewsList.isEmpty()) {
                mNewsListDataLoader.setLoadFail(getString(R.string.loading_no_data));
            }
            mNewsListAdapter.setData(mNewsList);
        }

        @Override
        public void onError(Controller controller, ClientException e) {
            if (getActivity() == null) {
                return;
            }
            // With nothing on screen the loader shows its failure view; otherwise rows stay, a
            // toast reports the error and the last adapter item, where the footer sits when shown,
            // is redrawn so its spinner is re-evaluated.
            if (mNewsList.isEmpty()) {
                mNewsListDataLoader.setLoadFail();
            } else {
                ToastUtils.show(getContext(), e.getDetail());
                mNewsListAdapter.notifyItemChanged(mNewsListAdapter.getItemCount() - 1);
            }
        }
    };

    private void refreshData(boolean isNeedCache) {
        mNewsListDataLoader.loadFirstPageData(isNeedCache);
    }

    private void initReadStatus(List<NewsBean> newsList) {
        //init read from newsId
        for (NewsBean bean : newsList) {
            // Items already marked read are left alone, so a flag set by a click is never cleared;
            // contains relies on NewsReadStatusBean equality matching a bean that carries only
            // newsId.
            if (!bean.isRead) {
                NewsReadStatusBean readBean = new NewsReadStatusBean();
                readBean.newsId = bean.newsId;
                bean.isRead = NewsMainActivity.NEWS_READ_LIST.contains(readBean);
            }
        }
    }

    private void saveLastUpdateTime(final long timeInMills) {
        runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread; the preferences helper is created lazily and shared
                // with getLastUpdateTime, and the timestamp is keyed by category name.
                if (mPreferencesHelper == null) {
                    mPreferencesHelper = new LocalPreferencesHelper(getContext(), "common");
                }
                if (mBean != null) {
                    mPreferencesHelper.saveOrUpdate(mBean.categoryName, timeInMills);
                }
            }
        });
    }

    private long getLastUpdateTime() {
        if (mPreferencesHelper == null) {
            mPreferencesHelper = new LocalPreferencesHelper(getContext(), "common");
        }
        return mBean != null ? mPreferencesHelper.getLong(mBean.categoryName) : 0;
    }

    private boolean isNeedUpdate() {
        // Math.abs also forces a refresh when the stored time lies more than 30 minutes in the
        // future, for example after the device clock was moved back.
        return Math.abs(Calendar.getInstance().getTimeInMillis() - getLastUpdateTime()) > NEWS_UPDATE_TIME_INTERVAL;
    }

    /**
     * Adapter over mNewsList with an optional banner header and load-more footer; the item type
     * from getItemType chooses which row class onCreateItem builds.
     */
    public class NewsListAdapter extends CommonRcvAdapter<NewsBean> {
        public static final int TYPE_IMAGE_TEXT = 1;
        public static final int TYPE_IMAGE_GALLERY = 2;
        public static final int TYPE_VIDEO_TEXT = 4;
        public static final int TYPE_VIDEO_NEWS = 3;

        protected NewsListAdapter(List<NewsBean> data) {
            super(data);
        }

        @Override
        public boolean hasHeadView() {
            // The header exists only while banners are present, so a result that brings banners
            // also changes the position of every row.
            return !mBannerBeans.isEmpty();
        }

        @Override
        public AdapterHeadItem onCreateHeadItem() {
            return new AdapterHeadItem() {

                @Override
                public int getLayoutResId() {
                    return R.layout.adview_news_item;
                }

                @Override
                public void onBindViews(View root) {
                    // Binding the header is the only place mAdsView is set, so the fragment's
                    // start and stop scroll calls do nothing until the header has been bound once.
                    mAdsView = (AdsViewNews) root.findViewById(R.id.ad_view);
                }

                @Override
                public void onSetViews() {
                    mAdsView.bindData(mBannerBeans, getActivity());
                }

                @Override
                public void onUpdateViews() {
                }
            };
        }

        @Override
        public boolean hasFootView() {
            // No footer while the adapter reports zero items; otherwise its presence follows the
            // loader's load-more flag, which onNext turns on or off.
            if (getItemCount() == 0) {
                return false;
            }
            return mNewsListDataLoader.isLoadMoreEnabled();
        }

        @Override
        public AdapterFootItem onCreateFootItem() {
            return new LoadMoreFootItem(getContext()) {
                @Override
                public void onUpdateViews() {
                    super.onUpdateViews();
                    // The footer spinner shows only while a later page is loading; a first-page
                    // load uses the pull-to-refresh spinner instead.
                    if (mNewsListDataLoader.isLoading() && !mNewsListDataLoader.isLoadFirst()) {
                        mLoadingMoreView.setVisibility(View.VISIBLE);
                    } else {
                        mLoadingMoreView.setVisibility(View.GONE);
                    }
                }
            };
        }

        @Override
        public int getItemType(int position, NewsBean newsBean) {
            //0:图文 1:图集 2:视频图文 3:视频，其余按图文处理
            int type = 0;
            // Example: showType 4 gives type 2 and a NewsVideoTextItem row, while an unknown
            // showType such as 9 falls through to 0 and is drawn as image-text.
            if (newsBean.showType != TYPE_IMAGE_TEXT) {
                if (newsBean.showType == TYPE_IMAGE_GALLERY) {
                    type = 1;
                } else if (newsBean.showType == TYPE_VIDEO_TEXT) {
                    type = 2;
                } else if (newsBean.showType == TYPE_VIDEO_NEWS) {
                    type = 3;
                }
            }
            return type;
        }

        private void updateReadStatus(int position, boolean readStatus) {
            List<NewsBean> mNewsBeans = getData();
            // Positions at or past the end of the data are ignored, so a click delivered after the
            // list shrank does not throw.
            if (mNewsBeans.size() > position) {
                mNewsBeans.get(position).isRead = readStatus;
                updateItem(position);
            }
        }

        @Override
        public AdapterItem<NewsBean> onCreateItem(int itemViewType) {
            AdapterItem<NewsBean> item = null;
            if (itemViewType == 0) {
                item = new NewsImageTextItem() {
                    @Override
                    public void onClickItem(NewsBean model, int position) {
                        // A read click is stored through NewsReadStatusManager, flagged on the row
                        // and redrawn only if the row was unread; the detail screen opens either
                        // way.
                        if (!model.isRead) {
                            NewsReadStatusManager.addReadNewsNoCheck(model.newsId);
                            //添加到一条新闻已读状态
                            mNewsList.get(position).isRead = true;
                            updateReadStatus(position, true);
                        }
                        NewsDetailActivity.launch(getActivity(), model.newsId, false);
                    }
                };

            } else if (itemViewType == 1) {
                item = new NewsGalleryItem() {
                    @Override
                    public void onClickItem(NewsBean model, int position) {
                        if (!model.isRead) {
                            NewsReadStatusManager.addReadNewsNoCheck(model.newsId);
                            //添加到一条新闻已读状态
                            mNewsList.get(position).isRead = true;
                            updateReadStatus(position, true);
                        }
                        NewsImageTextActivity.launch(getActivity(), model.newsId, false);
                    }
                };
            } else if (itemViewType == 2) {
                item = new NewsVideoTextItem() {
                    @Override
                    public void onClickItem(NewsBean model, int position) {
                        if (!model.isRead) {
                            NewsReadStatusManager.addReadNewsNoCheck(model.newsId);
                            //添加到一条新闻已读状态
                            mNewsList.get(position).isRead = true;
                            updateReadStatus(position, true);
                        }
                        NewsVideoDetailActivity.launch(getActivity(), model.newsId, false);
                    }
                };
            } else if (itemViewType == 3) {
                item = new NewsVideoItem() {
                    @Override
                    public void onClickItem(NewsBean model, int position) {
                        if (!model.isRead) {
                            // Video rows record the read in NewsReadStatusManager but do not set
                            // isRead or redraw the row.
                            NewsReadStatusManager.addReadNewsNoCheck(model.newsId);
                        }
                        NewsVideoDetailActivity.launch(getActivity(), model.newsId, false);
                    }

                    @Override
                    public void onClickShare(final NewsBean model, final int position) {
                        showShareView(model);
                    }

                    @Override
                    public void onClickComment(NewsBean model, int position) {
                        NewsReviewsActivity.launch(getActivity(), model.newsId);
                    }

                    @Override
                    public void onClickVideo(NewsBean newsBean, int position) {
                        // Inline playback only for showType 3 rows that carry video data; other
                        // rows ignore the tap.
                        if (newsBean.showType == TYPE_VIDEO_NEWS && newsBean.video != null) {
                            int[] location = new int[2];
                            videoLayout.getLocationOnScreen(location);
                            // On mobile data the user is asked first unless
                            // NewsMainActivity.isPlayVideoInMobileNet was already set; on any
                            // other connection playback starts directly.
                            if (NetworkUtils.isMobileConnected(getContext()) && !NewsMainActivity.isPlayVideoInMobileNet) {
                                // The player's top is the row's screen y minus the status bar
                                // height unless full screen, e.g. row at y 400 with a 72 px bar
                                // gives 328.
                                showPlayTipDialog(location[1] - (Helper.isFullScreen() ? 0 : ScreenUtils.getStausBarHeight(getContext())), videoLayout.getMeasuredWidth(), videoLayout.getMeasuredHeight(), newsBean.title, newsBean.newsId, newsBean.video);
                            } else {
                                ((NewsMainActivity) getActivity()).playVideo(location[1] - (Helper.isFullScreen() ? 0 : ScreenUtils.getStausBarHeight(getContext())), videoLayout.getMeasuredWidth(), videoLayout.getMeasuredHeight(), newsBean.title, newsBean.newsId, newsBean.video);
                            }
                        }
                    }
                };
            }
            return item;
        }

    }

    /**
     * The share sheet reports the chosen target index, which downloadPicAndShare and share map to
     * a platform: 0 Weibo, 1 QQ, 2 QZone, 3 WeChat, 4 WeChat Moments.
     */
    private void showShareView(final NewsBean newsBean) {
        final ActionShareView shareView = ActionShareView.createBuilder(getActivity(), getFragmentManager()).setCancelableOnTouchOutside(true).show();
        shareView.setActionShareListener(new ActionShareView.ActionShareListener() {
            @Override
            public void onItemClick(int position) {
                downloadPicAndShare(newsBean, position);
            }
        });
    }

    private void downloadPicAndShare(final NewsBean newsBean, final int position) {
        if (newsBean != null && newsBean.video != null) {
            // Weibo, WeChat and WeChat Moments take a local image file, so a thumbnail is fetched
            // first and the logo image path is used when the download fails or no image URL
            // exists.
            if (position == 0 || position == 4 || position == 3) {
                String url = "";
                if (newsBean.images != null && !newsBean.images.isEmpty()) {
                    url = ImageDisplayer.getWebP160PicUrl(newsBean.images.get(0));
                }
                if (!TextUtils.isEmpty(url)) {
                    BusinessControllers.getInstance().downloadPic(getLoginAccount(), newsBean.video.videoThumb, new Listener<File>() {
                        @Override
                        public void onNext(Controller controller, File result, Object... otherResult) {
                            share(newsBean, result.getPath(), position);
                        }

                        @Override
                        public void onError(Controller controller, ClientException e) {
                            share(newsBean, ThirdShareModule.LOGO_IMAGE_PATH, position);
                        }
                    });
                } else {
                    share(newsBean, ThirdShareModule.LOGO_IMAGE_PATH, position);
                }
            } else {
                // QQ and QZone take an image URL instead of a file, so no download is made and
                // share builds the thumbnail URL itself.
                share(newsBean, null, position);
            }
        }
    }

    private void share(NewsBean newsBean, String filePath, int position) {
        String title = "我分享了有宠的视频";
        String theme;
        // The title is preferred as share text; without it the video description is used, so a
        // bean reaching here must have non-null video data.
        if (!TextUtils.isEmpty(newsBean.title)) {
            theme = newsBean.title;
        } else {
            theme = newsBean.video.videoContent;
        }
        String thumb = "";
        // The thumbnail URL comes from the first image; when it stays empty, QQ and QZone fall
        // back to the logo image path and receive true as their flag argument.
        if (newsBean.images != null && !newsBean.images.isEmpty()) {
            thumb = ImageDisplayer.getS150PicUrl(newsBean.images.get(0));
        }
        // Weibo gets one text: the theme trimmed to 20 characters, then the news web URL tagged
        // for Weibo, then a fixed mention.
        if (position == 0) {
            StringBuilder weiboShareContent = new StringBuilder();
            weiboShareContent.append(EditTextUtil.limitString(theme, 20, false))
                    .append(WebUrlConfig.getNewsWebUrl(newsBean.htmlUrl, WebUrlConfig.SHARE_FROM_WEIBO))
                    .append(" @有宠官方微博");
            getThirdShareModule().shareToWeibo(weiboShareContent.toString(), filePath, new ShareUtils.PlatformShareListener() {
                @Override
                public void onCancel(String platformName) {
                }

                @Override
                public void onComplete(String platformName) {
                    ToastUtils.show(getContext(), "分享成功");
                }

                @Override
                public void onError(String platformName, Throwable error) {
                    ToastUtils.show(getContext(), "分享失败");
                }
            });
        } else if (position == 1) {
            // Each platform's URL is built from htmlUrl with its own share-source constant, so the
            // web page can tell which platform a visit came from.
            getThirdShareModule().shareToQQ(title, theme, TextUtils.isEmpty(thumb) ? ThirdShareModule.LOGO_IMAGE_PATH : thumb, WebUrlConfig.getNewsWebUrl(newsBean.htmlUrl, WebUrlConfig.SHARE_FROM_QQ),
                    TextUtils.isEmpty(thumb), new ShareUtils.PlatformShareListener() {
                @Override
                public void onCancel(String platformName) {
                }

                @Override
                public void onComplete(String platformName) {
                    ToastUtils.show(getContext(), "分享成功");
                }

                @Override
                public void onError(String platformName, Throwable error) {
                    ToastUtils.show(getContext(), "分享失败");
                }
            });
        } else if (position == 2) {
            getThirdShareModule().shareToQZone(" ", EditTextUtil.limitString(theme, 20, false),
                    TextUtils.isEmpty(thumb) ? ThirdShareModule.LOGO_IMAGE_PATH : thumb, WebUrlConfig.getNewsWebUrl(newsBean.htmlUrl, WebUrlConfig.SHARE_FROM_QZONE),
                    TextUtils.isEmpty(thumb), new ShareUtils.PlatformShareListener() {
                @Override
                public void onCancel(String platformName) {
                }

                @Override
                public void onComplete(String platformName) {
                    ToastUtils.show(getContext(), "分享成功");
                }

                @Override
                public void onError(String platformName, Throwable error) {
                    ToastUtils.show(getContext(), "分享失败");
                }
            });
        } else if (position == 3) {
            // WeChat uses the downloaded file path, which can be the logo path when no picture
            // could be fetched.
            getThirdShareModule().shareToWechat(title, theme, filePath, WebUrlConfig.getNewsWebUrl(newsBean.htmlUrl, WebUrlConfig.SHARE_FROM_WECHAT),
                    4, new ShareUtils.PlatformShareListener() {
                @Override
                public void onCancel(String platformName) {
                }

                @Override
                public void onComplete(String platformName) {
                    ToastUtils.show(getContext(), "分享成功");
                }

                @Override
                public void onError(String platformName, Throwable error) {
                    ToastUtils.show(getContext(), "分享失败");
                }
            });
        } else if (position == 4) {
            getThirdShareModule().shareToWechatMoments(EditTextUtil.limitString(theme, 20, false), " ", filePath, WebUrlConfig.getNewsWebUrl(newsBean.htmlUrl, WebUrlConfig.SHARE_FROM_WECHAT_MONENTS),
                    4, new ShareUtils.PlatformShareListener() {
                @Override
                public void onCancel(String platformName) {
                }

                @Override
                public void onComplete(String platformName) {
                    ToastUtils.show(getContext(), "分享成功");
                }

                @Override
                public void onError(String platformName, Throwable error) {
                    ToastUtils.show(getContext(), "分享失败");
                }
            });
        }
    }

    private void showPlayTipDialog(final int y, final int width, final int height, final String title, final long newsId, final NewsVideoBean newsVideoBean) {
        getDialogModule().showTwoButtonDialog(getString(R.string.using_mobil_net_are_u_sure), getString(R.string.continue_play), getString(R.string.stop_play), new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                // Confirming sets the static flag, so later videos on mobile data play without
                // asking again; cancelling passes a null callback and nothing plays.
                NewsMainActivity.isPlayVideoInMobileNet = true;
                ((NewsMainActivity) getActivity()).playVideo(y, width, height, title, newsId, newsVideoBean);
            }
        }, null);
    }

    public void onEventMainThread(NewsVideoPlayCountEvent event) {
        if (getActivity() == null) {
            return;
        }
        // Only the first row with the event's newsId is updated; the loop stops there even when
        // that row has no video data.
        for (int i = 0; i < mNewsList.size(); i++) {
            NewsBean newsBean = mNewsList.get(i);
            if (newsBean.newsId == event.newsId) {
                if (newsBean.video != null) {
                    newsBean.video.videoPlayTimes++;
                    mNewsListAdapter.updateItem(i);
                }
                break;
            }
        }
    }

    public void onEventMainThread(NewsRefreshEvent event) {
        if (getActivity() == null || event == null) {
            return;
        }
        // Only the fragment showing the event's category reloads; the others ignore it, and the
        // reload is skipped if a load is already running.
        if (mBean.categoryId == event.newsCatesBean.categoryId) {
            refreshDataScrollTop();
        }
    }

}

/*
 * Shows a screen with a RecyclerView. Its header holds a search entry, an ad banner and a grid of
 * help categories, and the rows below it are a paged list of help posts. Loading runs in two
 * stages: loadCategoryData fetches the categories, fills the grid and the post adapter's
 * type-to-icon map, and on its network result resets paging and calls loadData for the first page
 * of posts. PostAdapter keeps the posts, the paging cursor and the loading flag that the Mugen
 * load-more attacher polls, and scrolling near the end calls loadMoreData. Event-bus handlers
 * refresh the banner and drop deleted posts, and onActivityResult patches a post's review count
 * returned from the detail screen.
 */
package callara.client.android.petstar.ui.find.help;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.bean.AdBean;
import callara.client.android.library.bean.ExpertHelpBean;
import callara.client.android.library.bean.HelpCategoryBean;
import callara.client.android.library.controller.FindHelpController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.DeleteExpertHelpEvent;
import callara.client.android.library.events.message.ReceiveAdEvent;
import callara.client.android.library.http.bean.CategoryListBean;
import callara.client.android.library.http.bean.GetExpertHelpListBean;
import callara.client.android.petstar.InterceptUtils;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.adapteritem.HelpCategoryItem;
import callara.client.android.petstar.ui.publicview.AdsView;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.publicview.UserAvatarView;
import callara.client.android.uilibrary.adapter.CommonAdapter;
import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.uilibrary.headerrecyclerview.HeaderRecyclerViewAdapter;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.uilibrary.mugen.BaseAttacher;
import callara.client.android.uilibrary.mugen.Mugen;
import callara.client.android.uilibrary.mugen.MugenCallbacks;
import callara.client.android.uilibrary.pulltorefresh.PullToRefreshView;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.widget.LoadMoreView;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.NetworkUtils;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.TimeUtils;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import yourpet.client.android.corelibrary.EventBusUtil;
import yourpet.client.android.corelibrary.ImageDisplayer;

/**
 * Owns the header view, the load-more footer view and both in-flight request handles, and shares
 * them with its two inner adapters, which read the activity's fields directly.
 */
public class ExpertHelpActivity extends PetstarActivity {

    public static final int LOAD_STATUS_NONE = -1;
    public static final int LOAD_STATUS_LOADING = 0;
    public static final int LOAD_STATUS_NODATA = 1;
    public static final int LOAD_STATUS_FAIL = 2;

    private TitleBar mTitleBar;
    private LoadingView mLoadingView;
    /**
     * Pixel width of one category cell: the screen width less 125dp, split into four columns. The
     * header height computed in loadCategoryData depends on it.
     */
    private int mCategoryViewWidth;
    private LayoutInflater mLayoutInflater;

    /**
     * The full, unfiltered category list from the last load. filterCategoryList sets it, and the
     * "more" cell passes it to CategoryListActivity. It stays null until the first category result
     * arrives, which is why both click paths check it.
     */
    private List<HelpCategoryBean> mAllCategoryList;

    private PullToRefreshView mPullToRefreshView;
    private LoadMoreView mLoadMoreView;
    private RecyclerView mListView;
    private BaseAttacher mLoadMoreAttacher;
    private PostAdapter mPostAdapter;
    private View mHeadView;
    private GridView mHeadGridView;
    private AdsView mBannerView;
    private View mBannerLayout;
    /**
     * The categories actually shown in the grid, up to eight entries. The same list instance is
     * cleared and refilled on every load, and onCheckData checks it for emptiness to decide
     * whether to reload.
     */
    private final List<HelpCategoryBean> mCategoryList = new ArrayList<>();
    private CategoryAdapter mCategoryAdapter;

    /**
     * Handles to the latest category and post requests. Each load cancels the previous handle
     * first, so only the newest listener updates the views.
     */
    private Controller mLastGetCatetoryController;
    private Controller mLastGetPostController;

    /**
     * A null activity is ignored and nothing is started.
     */
    public static void launch(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, ExpertHelpActivity.class);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_expert_help_main);

        mLoadingView = (LoadingView) findViewById(R.id.loadingView);
        int width = ScreenUtils.getScreenWidth(getContext());
        // Example: a 1080px-wide screen at density 3 gives 125dp = 375px, so each cell is (1080 -
        // 375) / 4 = 176px.
        mCategoryViewWidth = (width - ScreenUtils.dp2px(getContext(), 125)) / 4;

        mLayoutInflater = LayoutInflater.from(this);
        initTitleBar();

        mLoadMoreView = new LoadMoreView(getActivity());
        mLoadMoreView.setVisibility(View.GONE);
        mListView = (RecyclerView) findViewById(R.id.post_list_view);
        mListView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The header is inflated once with the list as parent but not attached. PostAdapter's
        // header holder then reuses this same view instance.
        mHeadView = mLayoutInflater.inflate(R.layout.expert_help_list_head_classify, mListView, false);
        mHeadGridView = (GridView) mHeadView.findViewById(R.id.head_gridview);
        // A transparent selector, so grid cells show no press highlight.
        mHeadGridView.setSelector(new ColorDrawable(0));
        mHeadGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HelpCategoryBean bean = (HelpCategoryBean) parent.getAdapter().getItem(position);
                if (bean != null) {
                    // Type -1 marks the synthetic "more" cell added by filterCategoryList. It
                    // opens the full category list rather than a single category.
                    if (bean.type == -1) {
                        if (mAllCategoryList != null) {
                            CategoryListActivity.launch(getActivity(), mAllCategoryList);
                        }
                    } else {
                        ExpertHelpClassifyActivity.launch(getActivity(), bean.type);
                    }
                }
            }
        });
        mBannerLayout = mHeadView.findViewById(R.id.ad_view_layout);
        mBannerView = (AdsView) mHeadView.findViewById(R.id.ad_view);
        mBannerView.setAdsViewCatetory(AdsView.AdsViewCatetory.HELP);
        getUIModule().setViewInertOnClickListener(mHeadView, R.id.search_view, new OnClickListener() {
            @Override
            public void onClickNotFast(View view) {
                SearchExpertHelpActivity.launch(ExpertHelpActivity.this, ExpertHelpBean.TYPE_All);
            }
        });

        // The placeholder header object only makes the base adapter reserve a header row. The
        // row's content is always mHeadView.
        mPostAdapter = new PostAdapter();
        mPostAdapter.setHeader(new Object());
        mListView.setAdapter(mPostAdapter);

        mPullToRefreshView = (PullToRefreshView) findViewById(R.id.pull_to_refresh);
        mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh restarts from categories without the cache. Posts reload only
                // after the category network result arrives in onNext.
                loadCategoryData(false);
            }
        });

        //loadmore
        mLoadMoreAttacher = Mugen.with(mListView, new MugenCallbacks() {
            @Override
            public void onLoadMore() {
                loadMoreData();
            }

            @Override
            public boolean isLoading() {
                return mPostAdapter.isLoading();
            }
        });

        // The load-more trigger fires 5 rows before the end on Wi-Fi and 2 rows before on other
        // connections. The choice is made once, at creation.
        mLoadMoreAttacher.setLoadMoreOffset(NetworkUtils.isWifiConnected(getContext()) ? 5 : 2);
        //category
        mCategoryAdapter = new CategoryAdapter(null);
        mHeadGridView.setAdapter(mCategoryAdapter);
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        // The message bus is registered as sticky, so a ReceiveAdEvent posted before this screen
        // existed is still delivered to the banner handler.
        EventBusUtil.getInstance().getMessageEventBus().registerSticky(this);
        EventBusUtil.getInstance().getCommonEventBus().register(this);
    }

    @Override
    protected void onCheckData() {
        super.onCheckData();
        // Reloads, with the cache allowed, whenever either the category grid or the post list has
        // nothing yet. So a screen that got categories but no posts fetches both again.
        if (mCategoryList.isEmpty() || mPostAdapter.isEmpty()) {
            loadCategoryData(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The banner auto-scroll runs only while the screen is resumed. onPause stops it.
        mBannerView.startViewpagerScroll();
    }

    @Override
    public void onPause() {
        super.onPause();
        mBannerView.stopViewpagerScroll();
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        // Unregisters from both buses that onPostCreate registered, so events stop reaching a
        // released screen.
        EventBusUtil.getInstance().getMessageEventBus().unregister(this);
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
    }

    private void loadCategoryData(final boolean needCache) {
        if (mLastGetCatetoryController != null) {
            mLastGetCatetoryController.cancelController();
            mLastGetCatetoryController = null;
        }
        mLastGetCatetoryController = FindHelpController.getInstance().getCategoryList(getLoginAccount(), needCache, new Listener<CategoryListBean>() {
            @Override
            public void onCacheFail(Controller controller) {
                // Called when no cached categories exist. The loading view shows its progress text
                // until a network result or an error replaces it.
                mLoadingView.setLoading("正在载入中,请稍候...");
            }

            @Override
            public void onCacheComplete(Controller controller, CategoryListBean result, Object... params) {
                // The cached result fills the grid and the icon map only. It does not reset paging
                // or load posts; that waits for onNext.
                if (result.categorys != null) {
                    List<HelpCategoryBean> helpCategoryBeanList = filterCategoryList(result.categorys);
                    // The height is rows × (cell width + 30dp) + 24dp, with rows = ceil(count / 4)
                    // computed as (count + 3) / 4. Example with 8 categories and 176px cells at
                    // density 3: (176 + 90) × 2 + 72 = 604px. More than four categories adds 5dp
                    // (15px), giving 619px.
                    int height = (mCategoryViewWidth + ScreenUtils.dp2px(getContext(), 30)) * ((helpCategoryBeanList.size() + 3) / 4) + ScreenUtils.dp2px(getContext(), 24);
                    if (helpCategoryBeanList.size() > 4) {
                        height = height + ScreenUtils.dp2px(getContext(), 5);
                    }
                    // A fixed height is set because the grid sits inside a list header and is
                    // given the exact space its rows need.
                    mHeadGridView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
                    mCategoryList.clear();
                    mCategoryList.addAll(helpCategoryBeanList);
                    mCategoryAdapter.setData(mCategoryList);
                    mPostAdapter.setCategoryMap(result.categorys);

                }
            }

            @Override
            public void onNext(Controller controller, CategoryListBean result, Object... params) {
                // Same grid update as the cached path. A null category list leaves the grid and
                // the icon map as they were, but posts still load below.
                if (result.categorys != null) {
                    List<HelpCategoryBean> helpCategoryBeanList = filterCategoryList(result.categorys);
                    int height = (mCategoryViewWidth + ScreenUtils.dp2px(getContext(), 30)) * ((helpCategoryBeanList.size() + 3) / 4) + ScreenUtils.dp2px(getContext(), 24);
                    if (helpCategoryBeanList.size() > 4) {
                        height = height + ScreenUtils.dp2px(getContext(), 5);
                    }
                    mHeadGridView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
                    mCategoryList.clear();
                    mCategoryList.addAll(helpCategoryBeanList);
                    mCategoryAdapter.setData(mCategoryList);
                    mPostAdapter.setCategoryMap(result.categorys);
                }
                // Resets the cursor to 0 so the next loadData call is treated as a first page and
                // replaces, rather than appends to, the current posts.
                mPostAdapter.setPageNextNo(0);
                loadData(true);
            }

            @Override
            public void onError(Controller controller, ClientException clientException) {
                // Any category failure ends the pull-to-refresh and shows the fail view. Tapping
                // it retries the categories without the cache.
                mPullToRefreshView.setRefreshFail();
                mLoadingView.setLoadFailVisible(true);
                mLoadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewClickFailListener() {
                    @Override
                    public void onClickFailView() {
                        loadCategoryData(false);
                    }
                });
            }
        });
    }

    /**
     * Records the full list in mAllCategoryList as a side effect. With more than eight categories
     * it returns the first seven plus a new type -1 "more" entry, always eight cells. Example: 10
     * categories give 7 real cells and the "more" cell. Exactly 8 categories are returned
     * unchanged.
     */
    private List<HelpCategoryBean> filterCategoryList(List<HelpCategoryBean> helpCategoryBeans) {
        mAllCategoryList = helpCategoryBeans;
        if (helpCategoryBeans.size() > 8) {
            List<HelpCategoryBean> list = new ArrayList<>();
            for (int i = 0; i < 7; i++) {
                list.add(helpCategoryBeans.get(i));
            }
            HelpCategoryBean bean = new HelpCategoryBean();
            bean.type = -1;
            list.add(bean);
            return list;
        }
        return helpCategoryBeans;
    }

    /**
     * Called by the Mugen attacher. Load-more pages skip the cache.
     */
    private void loadMoreData() {
        loadData(false);
    }

    /**
     * Requests the page at the adapter's current cursor with a page size of 20. The cursor is 0
     * after a category load, then whatever value the last result's time field set.
     */
    private void loadData(final boolean needCache) {
        if (mLastGetPostController != null) {
            mLastGetPostController.cancelController();
            mLastGetPostController = null;
        }
        mLastGetPostController = FindHelpController.getInstance().getRecommendList(getLoginAccount(),
                mPostAdapter.getPageNextNo(), mPostAdapter.getPageSize(), needCache, new Listener<GetExpertHelpListBean>() {
                    @Override
                    public void onStart(Controller controller) {
                        mPostAdapter.setLoading(true);
                        // A cursor above 0 means a follow-up page, so the footer shows its loading
                        // text. On the first page the footer is hidden.
                        if (mPostAdapter.getPageNextNo() > 0) {
                            mLoadMoreView.setVisibility(View.VISIBLE);
                            mLoadMoreView.loadMoreText();
                        } else {
                            mLoadMoreView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onCacheComplete(Controller controller, GetExpertHelpListBean result, Object... params) {
                        if (result.helps != null) {
                            // A cursor of 0 or 1 counts as a first page and replaces the list,
                            // while larger values append. The cached path never changes the cursor
                            // or the load-more state.
                            if (mPostAdapter.getPageNextNo() <= 1) {
                                mPostAdapter.setData(result.helps);
                            } else {
                                mPostAdapter.addData(result.helps);
                            }
                        }
                        if (!mPostAdapter.isEmpty()) {
                            mLoadingView.setLoading(false);
                        }
                    }

                    @Override
                    public void onNext(Controller controller, GetExpertHelpListBean result, Object... params) {
                        if (result != null) {
                            if (result.helps != null) {
                                if (mPostAdapter.getPageNextNo() <= 1) {
                                    mPostAdapter.setData(result.helps);
                                } else {
                                    mPostAdapter.addData(result.helps);
                                }
                            }
                            // Load-more turns off on an empty page or once the loaded count
                            // reaches the server's total. Example: with count 45 and 20 loaded it
                            // stays on and restarts; at 40 loaded it stays on; after the next page
                            // brings the total to 45 it turns off.
                            if (result.helps == null || result.helps.isEmpty()) {
                                mLoadMoreAttacher.setLoadMoreEnabled(false);
                            } else {
                                if (mPostAdapter.dataSize() >= result.count) {
                                    mLoadMoreAttacher.setLoadMoreEnabled(false);
                                } else {
                                    mLoadMoreAttacher.setLoadMoreEnabled(true);
                                    mLoadMoreAttacher.start();
                                }
                            }
                        }
                        if (!mPostAdapter.isEmpty()) {
                            mLoadingView.setLoading(false);
                        } else {
                            // The no-data view shows only when the network result leaves the
                            // adapter empty. Cached posts already on screen keep it hidden.
                            mLoadingView.setNoDataVisible("暂时没有数据哦");
                        }
                        mPostAdapter.notifyDataSetChanged();
                        mLoadMoreView.noMoreText();
                        mPullToRefreshView.setRefreshComplete();
                        if (result != null) {
                            // The result's time field becomes the cursor for the next page.
                            // Because the earlier checks compare the cursor against 0 and 1, the
                            // next request counts as a follow-up page as long as this value is
                            // above 1.
                            mPostAdapter.setPageNextNo(result.time);
                        }
                        // The loading flag is cleared last. The attacher's isLoading callback
                        // reads it, so clearing it earlier could let a scroll start a second
                        // request while this result is still being applied.
                        mPostAdapter.setLoading(false);
                    }

                    @Override
                    public void onError(Controller controller, ClientException clientException) {
                        // With nothing shown, the failure takes over the screen, and its retry
                        // restarts from categories. With posts already shown, only a toast with
                        // the error detail appears.
                        if (mPostAdapter.isEmpty()) {
                            mLoadingView.setLoadFailVisible(true);
                            mLoadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewClickFailListener() {
                                @Override
                                public void onClickFailView() {
                                    loadCategoryData(false);
                                }
                            });
                        } else {
                            ToastUtils.show(getContext(), clientException.getDetail());
                        }
                        mLoadMoreView.noMoreText();
                        mPullToRefreshView.setRefreshFail();
                        mPostAdapter.setLoading(false);
                        // Load-more is re-enabled even after a failure, so scrolling near the end
                        // again retries the same cursor.
                        mLoadMoreAttacher.setLoadMoreEnabled(true);
                    }
                });
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("专家在线");
        mTitleBar.setRightView("发求助");

        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                ExpertHelpActivity.this.finish();
            }
        });
        mTitleBar.setRightViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View view) {
                // The publish screen opens only when InterceptUtils.interceptAvatar() returns
                // false.
                if (!InterceptUtils.interceptAvatar()) {
                    ExpertHelpPublishActivity.launch(getActivity());
                }
            }
        });
    }

    /**
     * Posted on the common event bus and handled on the main thread. It removes the matching post
     * from the list, if present.
     */
    public void onEventMainThread(DeleteExpertHelpEvent deleteExpertHelpEvent) {
        mPostAdapter.deleteData(deleteExpertHelpEvent.helpId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 352 is the request code PostReviewViewHolder passes to
        // ExpertHelpDetailActivity.launchForResult. Only an OK result with a serialized
        // "ExpertHelpBean" extra updates the row's review count.
        if (requestCode == 352 && resultCode == Activity.RESULT_OK) {
            ExpertHelpBean expertHelpBean = (ExpertHelpBean) data.getSerializableExtra("ExpertHelpBean");
            if (expertHelpBean != null) {
                mPostAdapter.updateReviewCount(expertHelpBean.id, expertHelpBean.reviewCount);
            }
        }
    }

    public void onEventMainThread(ReceiveAdEvent adEvent) {
        // An event without help-screen ads leaves the banner untouched. A present but empty ad
        // list hides the whole banner layout.
        if (adEvent.expertHelpAds != null) {
            List<AdBean> adBeanList = adEvent.expertHelpAds.ads;
            if (adBeanList == null || adBeanList.isEmpty()) {
                mBannerLayout.setVisibility(View.GONE);
            } else {
                mBannerView.bindData(adBeanList, getActivity());
                mBannerLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Backs the header grid with HelpCategoryItem cells. Each cell's own click handler repeats the
     * grid listener's rule: type -1 opens the full list, any other type opens that category.
     */
    private class CategoryAdapter extends CommonAdapter<HelpCategoryBean> {

        protected CategoryAdapter(List<HelpCategoryBean> data) {
            super(data);
        }

        @Override
        public AdapterItem<HelpCategoryBean> onCreateItem(int viewType) {
            return new HelpCategoryItem() {
                @Override
                public void onClickItem(HelpCategoryBean model, int position) {
                    if (model.type == -1) {
                        if (mAllCategoryList != null) {
                            CategoryListActivity.launch(getActivity(), mAllCategoryList);
                        }
                    } else {
                        ExpertHelpClassifyActivity.launch(getActivity(), model.type);
                    }
                }
            };
        }
    }

    /**
     * Backs the RecyclerView with one header row for mHeadView, post rows and a footer holder
     * around mLoadMoreView. It also carries the paging cursor, the page size, the loading flag and
     * the category icon map the activity reads and writes.
     */
    public class PostAdapter extends HeaderRecyclerViewAdapter<RecyclerView.ViewHolder, Object, ExpertHelpBean, Object> {

        private List<ExpertHelpBean> mExpertHelpBeans;
        /**
         * Paging cursor. It is 0 before the first page, and later the time value of the last
         * network result. Values of 0 or 1 make the next page replace the list.
         */
        private long mPageNextNo = 0;
        private final int mPageSize = 20;
        private boolean isLoading = false;
        /**
         * Maps a category type to its small icon string. Entries are only ever added or
         * overwritten, never removed, so types from an earlier load stay mapped.
         */
        private Map<Integer, String> mCategoryMap = new TreeMap<>();

        public PostAdapter() {
        }

        public long getPageNextNo() {
            return mPageNextNo;
        }

        public void setPageNextNo(long pageNextNo) {
            this.mPageNextNo = pageNextNo;
        }

        public int getPageSize() {
            return mPageSize;
        }

        public boolean isLoading() {
            return isLoading;
        }

        public void setLoading(boolean loading) {
            isLoading = loading;
        }

        /**
         * True when the list was never set or holds no posts. The activity uses this to choose
         * between the full-screen fail or no-data views and a toast.
         */
        public boolean isEmpty() {
            return mExpertHelpBeans == null || mExpertHelpBeans.isEmpty();
        }

        public int dataSize() {
            return mExpertHelpBeans != null ? mExpertHelpBeans.size() : 0;
        }

        /**
         * Copies the incoming list, so later changes to the caller's list do not reach the
         * adapter. The copy is handed to the base adapter, so appends made through addData affect
         * the rows it shows.
         */
        public void setData(List<ExpertHelpBean> expertHelpBeans) {
            if (expertHelpBeans == null) {
                this.mExpertHelpBeans = new ArrayList<>();
            } else {
                this.mExpertHelpBeans = new ArrayList<>(expertHelpBeans);
            }
            super.setItems(mExpertHelpBeans);
        }

        public void setCategoryMap(List<HelpCategoryBean> categoryBeanList) {
            for (HelpCategoryBean categoryBean : categoryBeanList) {
                // A duplicate type in one list keeps the last entry's icon. The notify call
                // redraws rows so their category icons match the new map.
                mCategoryMap.put(categoryBean.type, categoryBean.smallIcon);
            }
            notifyDataSetChanged();
        }

        /**
         * A null or empty page changes nothing and triggers no redraw.
         */
        public void addData(List<ExpertHelpBean> expertHelpBeans) {
            if (mExpertHelpBeans == null) {
                mExpertHelpBeans = new ArrayList<>(40);
            }
            if (expertHelpBeans != null && !expertHelpBeans.isEmpty()) {
                this.mExpertHelpBeans.addAll(expertHelpBeans);
                notifyDataSetChanged();
            }
        }

        /**
         * Removes only the first post whose id matches, then stops. An unknown id leaves the list
         * as it is and triggers no redraw.
         */
        public void deleteData(long expertHelpId) {
            if (mExpertHelpBeans != null) {
                for (Iterator<ExpertHelpBean> iterator = mExpertHelpBeans.iterator(); iterator.hasNext(); ) {
                    ExpertHelpBean helpBean = iterator.next();
                    if (helpBean.id == expertHelpId) {
                        iterator.remove();
                        notifyDataSetChanged();
                        return;
                    }
                }
            }
        }

        /**
         * Changes the matching post's count in place and redraws. An unknown id is ignored.
         */
        public void updateReviewCount(long expertHelpId, int reviewCount) {
            if (mExpertHelpBeans != null) {
                int size = mExpertHelpBeans.size();
                for (int i = 0; i < size; i++) {
                    ExpertHelpBean helpBean = mExpertHelpBeans.get(i);
                    if (helpBean.id == expertHelpId) {
                        helpBean.reviewCount = reviewCount;
                        notifyDataSetChanged();
                        return;
                    }
                }
            }
        }

        @Override
        public long getItemId(int position) {
            // Ids are the adapter position, so they are not stable across inserts or deletions.
            return position;
        }

        @Override
        public int getItemCount() {
            // the header row and the posts (setData hands the base adapter the same list)
            return super.getItemCount();
        }

        @Override
        protected RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType) {
            // Every header holder wraps the same mHeadView instance, so the grid, banner and
            // search field keep their state between binds.
            return new HeadViewHolder(mHeadView);
        }

        @Override
        protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            View convertView = mLayoutInflater.inflate(R.layout.expert_help_list_item_post, parent, false);
            return new PostReviewViewHolder(convertView);
        }

        @Override
        protected RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent, int viewType) {
            // The footer is the activity's single mLoadMoreView, whose visibility and text
            // loadData switches.
            return new FootViewHolder(mLoadMoreView);
        }

        @Override
        protected void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {

        }

        @Override
        protected void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            PostReviewViewHolder viewHolder = (PostReviewViewHolder) holder;

            ExpertHelpBean expertHelpBean = getItem(position);
            // The holder keeps the bound post so its click handler opens whichever post the
            // recycled row currently shows.
            viewHolder.helpBean = expertHelpBean;
            if (expertHelpBean.isHot()) {
                viewHolder.isHot.setVisibility(View.VISIBLE);
            } else {
                viewHolder.isHot.setVisibility(View.GONE);
            }
            if (expertHelpBean.isNew()) {
                viewHolder.isNew.setVisibility(View.VISIBLE);
            } else {
                viewHolder.isNew.setVisibility(View.GONE);
            }
            if (expertHelpBean.isEssence()) {
                viewHolder.isEssence.setVisibility(View.VISIBLE);
            } else {
                viewHolder.isEssence.setVisibility(View.GONE);
            }
            if (expertHelpBean.isTop()) {
                viewHolder.isTop.setVisibility(View.VISIBLE);
            } else {
                viewHolder.isTop.setVisibility(View.GONE);
            }
            if (expertHelpBean.hasImage()) {
                viewHolder.hasImg.setVisibility(View.VISIBLE);
            } else {
                viewHolder.hasImg.setVisibility(View.GONE);
            }

            // The category icon appears only when the post's type has a non-empty icon in the map.
            // Posts bound before the categories load show none until setCategoryMap redraws.
            String smallIcon = mCategoryMap.get(expertHelpBean.type);
            if (!TextUtils.isEmpty(smallIcon)) {
                viewHolder.classify.setVisibility(View.VISIBLE);
                viewHolder.classify.setImageURI(UriUtils.parseUri(smallIcon));
            } else {
                viewHolder.classify.setVisibility(View.GONE);
            }

            viewHolder.title.setText(expertHelpBean.title);
            viewHolder.reviewNum.setText(String.valueOf(expertHelpBean.reviewCount));
            viewHolder.time.setText(TimeUtils.timeFormat(expertHelpBean.createTime));
            if (expertHelpBean.user != null) {
                viewHolder.name.setText(expertHelpBean.user.nickName);
                viewHolder.icon.setVisibility(View.VISIBLE);
                viewHolder.icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(expertHelpBean.user.icon)),
                        expertHelpBean.user.isAuthFlag(), expertHelpBean.user.isAuthFlagSpecial());
            } else {
                viewHolder.name.setText("");
                viewHolder.icon.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        protected void onBindFooterViewHolder(RecyclerView.ViewHolder holder, int position) {

        }

        public class HeadViewHolder extends RecyclerView.ViewHolder {

            public HeadViewHolder(View itemView) {
                super(itemView);
            }
        }

        public class FootViewHolder extends RecyclerView.ViewHolder {

            public FootViewHolder(View itemView) {
                super(itemView);
            }
        }

        public class PostReviewViewHolder extends RecyclerView.ViewHolder {
            public TextView title;
            public ImageView isTop;
            public ImageView isNew;
            public ImageView isHot;
            public ImageView isEssence;
            public ImageView hasImg;
            public SimpleDraweeView classify;
            public UserAvatarView icon;
            public TextView name;
            public TextView time;
            public TextView reviewNum;
            public ExpertHelpBean helpBean;

            public PostReviewViewHolder(View itemView) {
                super(itemView);

                title = (TextView) itemView.findViewById(R.id.title);
                isTop = (ImageView) itemView.findViewById(R.id.isTop);
                isNew = (ImageView) itemView.findViewById(R.id.isNew);
                isHot = (ImageView) itemView.findViewById(R.id.isHot);
                isEssence = (ImageView) itemView.findViewById(R.id.isEssence);
                hasImg = (ImageView) itemView.findViewById(R.id.hasImg);
                classify = (SimpleDraweeView) itemView.findViewById(R.id.classify);
                icon = (UserAvatarView) itemView.findViewById(R.id.icon);
                name = (TextView) itemView.findViewById(R.id.name);
                reviewNum = (TextView) itemView.findViewById(R.id.reviewNum);
                time = (TextView) itemView.findViewById(R.id.time);
                // Caps the title at the screen width minus 90dp and the name at the screen width
                // minus 180dp, leaving room for the badges and the time beside them.
                title.setMaxWidth(ScreenUtils.getScreenWidth(BaseApplication.app) - ScreenUtils.dp2px(BaseApplication.app, 90));
                name.setMaxWidth(ScreenUtils.getScreenWidth(BaseApplication.app) - ScreenUtils.dp2px(BaseApplication.app, 180));

                itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClickNotFast(View view) {
                        if (helpBean != null) {
                            // Opens the detail screen for a result with request code 352, which
                            // onActivityResult later matches to update this post's review count.
                            ExpertHelpDetailActivity.launchForResult(getActivity(), helpBean, 352);
                        }
                    }
                });
            }
        }
    }


}

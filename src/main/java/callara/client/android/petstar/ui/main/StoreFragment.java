/*
 * Shows a store page as a vertical list of scene rows, with an ad banner header when ads exist,
 * filled page by page from MallController through a PageDataLoader. initView runs only when the
 * root view is freshly inflated; it wires the title bar, the adapter, pull-to-refresh and the
 * loader, and onCheckData starts the first load when the list is empty and nothing is loading. One
 * listener from getListener receives both cached and network results: a first-page result replaces
 * the rows, ads and quick URLs, and any other page appends rows. Rows, ads, quick URLs and the
 * loader's paging state are written to the saved-instance bundle and read back on recreation. Only
 * the latest request is kept in mLastController, and it is cancelled before a new one starts and
 * on release.
 */
package callara.client.android.petstar.ui.main;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import callara.client.android.library.WebUrlConfig;
import callara.client.android.library.bean.AdBean;
import callara.client.android.library.bean.MallQuickUrl;
import callara.client.android.library.bean.MallScenes;
import callara.client.android.library.bean.MallScenesBean;
import callara.client.android.library.controller.MallController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.GetMallInfoListBean;
import callara.client.android.library.statistics.ServicesStatistics;
import callara.client.android.petstar.PetstarFragment;
import callara.client.android.petstar.R;
import callara.client.android.petstar.loader.PageDataLoader;
import callara.client.android.petstar.ui.adapteritem.MallFourImageItem;
import callara.client.android.petstar.ui.adapteritem.MallOne2ImageItem;
import callara.client.android.petstar.ui.adapteritem.MallOneImageItem;
import callara.client.android.petstar.ui.adapteritem.MallThree2ImageItem;
import callara.client.android.petstar.ui.adapteritem.MallThreeImageItem;
import callara.client.android.petstar.ui.adapteritem.MallTwoImageItem;
import callara.client.android.petstar.ui.publicview.AdsView;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.webview.PublicWebViewActivity;
import callara.client.android.uilibrary.adapter.CommonRcvAdapter;
import callara.client.android.uilibrary.adapter.item.AdapterHeadItem;
import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.uilibrary.pulltorefresh.PullToRefreshView;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.NetworkUtils;

import java.io.Serializable;
import java.util.List;

public class StoreFragment extends PetstarFragment {

    /**
     * Set by onCreateView: true only when a new root view was inflated, so onViewCreated skips
     * initView for a reused root whose adapter and listeners are already in place.
     */
    private boolean isNeedInitView = true;

    /**
     * True from the listener's onStart until onComplete, onError or onRelease; onCheckData reads
     * it so that a second first-page load is not started while one is running.
     */
    private boolean isLoading = false;

    /**
     * Bundle keys for the three serializable data sets written in onSaveInstanceState and read
     * back in onCreate.
     */
    private static final String KEY_SCENES_DATA = "scenes";
    private static final String KEY_ADS_DATA = "ads";
    private static final String KEY_QUICKURL_DATA = "quickUrl";

    private RecyclerView mRecyclerView;

    /**
     * Scene rows restored from saved state and handed to the adapter in initView and onPostCreate;
     * null when no state was saved. Rows loaded later live only in the adapter.
     */
    private List<MallScenesBean> mMallScenesBean;

    /**
     * Banner data, replaced by each first-page result; the adapter shows its header only while
     * this is non-null and non-empty.
     */
    private List<AdBean> mAdBeans;

    /**
     * Read by the title bar's right button and the three URL getters; while it is null, the button
     * does nothing and the getters return null.
     */
    private MallQuickUrl mQuickUrlBean;

    /**
     * Kept because initView runs after onCreate and needs the bundle to restore the loader's
     * paging state.
     */
    private Bundle mSavedInstanceState;

    private PageDataLoader<GetMallInfoListBean> mGetProductsPageDataLoader;

    /**
     * Only the most recent request is tracked; each loader callback cancels it before starting
     * another.
     */
    private Controller mLastController;

    /**
     * Assigned when the adapter binds its header view, so it stays null until ads are shown; every
     * banner call checks for null.
     */
    private AdsView mBannerView;

    private MallListAdapter mMallListAdapter;

    private TitleBar mTitleBar;

    public static StoreFragment newInstance() {
        return new StoreFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSavedInstanceState = savedInstanceState;
        if (savedInstanceState != null) {
            // Unchecked casts of values that onSaveInstanceState stored; a key that was never
            // written yields null, which leaves the field unset.
            mMallScenesBean = (List<MallScenesBean>) savedInstanceState.getSerializable(KEY_SCENES_DATA);
            mAdBeans = (List<AdBean>) savedInstanceState.getSerializable(KEY_ADS_DATA);
            mQuickUrlBean = (MallQuickUrl) savedInstanceState.getSerializable(KEY_QUICKURL_DATA);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            if (mMallListAdapter != null) {
                // Saves the adapter's current rows rather than mMallScenesBean, because loaded
                // pages go only into the adapter. The cast to Serializable throws if the adapter's
                // list type is not serializable.
                outState.putSerializable(KEY_SCENES_DATA, (Serializable) mMallListAdapter.getData());
            }
            if (mAdBeans != null) {
                outState.putSerializable(KEY_ADS_DATA, (Serializable) mAdBeans);
            }
            if (mQuickUrlBean != null) {
                outState.putSerializable(KEY_QUICKURL_DATA, mQuickUrlBean);
            }
            if (mGetProductsPageDataLoader != null) {
                // The loader writes its own paging state into the same bundle; initView reads it
                // back through restoreInstanceState.
                mGetProductsPageDataLoader.saveInstanceState(outState);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;
        // Reuse the retained root view instead of inflating a new one
        if (getRootView() != null) {
            isNeedInitView = false;
            rootView = getRootView();

        } else {
            isNeedInitView = true;
            rootView = inflater.inflate(R.layout.fragment_mall, null);

        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A reused root view already holds the adapter and listeners, so it is not set up twice.
        if (isNeedInitView) {
            initView();
        }

    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        if (mBannerView != null) {
            // Pushes restored ads into the banner if the header has already been bound.
            mBannerView.bindData(mAdBeans, getActivity());
        }

        // Needs the adapter created by initView; it refills the list with the restored rows, which
        // may be null.
        mMallListAdapter.setData(mMallScenesBean);

    }

    @Override
    protected void onCheckData() {
        super.onCheckData();
        // Loads with cache allowed only when nothing is shown and no request is running. For
        // example, a fragment restored with saved rows does not reload here.
        if (mMallListAdapter.isDataEmpty() && !isLoading) {
            loadFirstPageData(true);
        }
    }

    private void initView() {
        View view = getRootView();
        if (view == null) {
            // Without a root view the page cannot be built, so the hosting activity is closed
            // instead.
            getActivity().finish();
            return;
        }

        initTitleBar(view);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Starts with the restored rows, or null on a fresh start.
        mMallListAdapter = new MallListAdapter(mMallScenesBean);
        mRecyclerView.setAdapter(mMallListAdapter);

        PullToRefreshView pullToRefreshView = (PullToRefreshView) view.findViewById(R.id.pull_to_refresh);
        pullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull reloads the first page with cache off, unlike onCheckData, which passes
                // true.
                loadFirstPageData(false);
            }
        });

        LoadingView loadingView = (LoadingView) view.findViewById(R.id.loadingView);
        // The last constructor argument is fixed when the loader is created: 5 on Wi-Fi and 2
        // otherwise.
        mGetProductsPageDataLoader = new PageDataLoader<GetMallInfoListBean>(mRecyclerView, true, 20, NetworkUtils.isWifiConnected(getContext()) ? 5 : 2) {
            @Override
            public void loadFirstPageData(Listener<GetMallInfoListBean> listener, boolean needCache, long pageNextNo, int pageNum, int pageSize) {
                if (mLastController != null) {
                    mLastController.cancelController();
                    mLastController = null;
                }
                mLastController = MallController.getInstance().getMallInfoList(getLoginAccount(), needCache, pageNum, pageSize, listener);
            }

            @Override
            public void loadNextPageData(Listener<GetMallInfoListBean> listener, long pageNextNo, int pageNum, int pageSize) {
                if (mLastController != null) {
                    mLastController.cancelController();
                    mLastController = null;
                }
                // Later pages are always fetched with cache off.
                mLastController = MallController.getInstance().getMallInfoList(getLoginAccount(), false, pageNum, pageSize, listener);
            }
        };
        if (mSavedInstanceState != null) {
            // Brings back the paging state that a previous instance wrote in onSaveInstanceState.
            mGetProductsPageDataLoader.restoreInstanceState(mSavedInstanceState);
        }
        mGetProductsPageDataLoader.setLoadingView(loadingView);
        mGetProductsPageDataLoader.setPullToRefreshView(pullToRefreshView);
        // Loader results are forwarded to the listener from getListener, which updates the adapter
        // and the loading flag.
        mGetProductsPageDataLoader.setDelegateLoadListener(getListener());
    }

    private void initTitleBar(View view) {
        mTitleBar = (TitleBar) view.findViewById(R.id.titleBar_mall);
        mTitleBar.setTitleView("有宠商城");
        mTitleBar.setLeftViewIsGone();
        mTitleBar.setRightView(R.drawable.selector_ic_menu_more);
        mTitleBar.setRightViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // Before quick URLs are loaded or restored, a tap does nothing. Otherwise it opens
                // the category URL with the user's uid in a web view and records statistic event
                // 14000.
                if (mQuickUrlBean != null) {
                    String url = mQuickUrlBean.category;
                    PublicWebViewActivity.launch(getActivity(), WebUrlConfig.getMallWebUrl(url, getLoginAccount().getUid()), "商品分类");
                    ServicesStatistics.addStatisticEvent(14000);
                }
            }
        });
    }

    private void loadFirstPageData(boolean isNeedCache) {
        // Null when initView never ran, in which case no load is started.
        if (mGetProductsPageDataLoader != null) {
            mGetProductsPageDataLoader.loadFirstPageData(isNeedCache);
        }
    }

    /**
     * Shared by first-page and next-page loads; the loader's isLoadFirst decides whether a result
     * replaces or appends rows.
     */
    private Listener<GetMallInfoListBean> getListener() {
        return new Listener<GetMallInfoListBean>() {

            @Override
            public void onStart(Controller controller) {
                isLoading = true;
            }

            @Override
            public void onCacheComplete(Controller controller, GetMallInfoListBean result, Object... otherResults) {

                // Cached results are dropped when the fragment is detached or the result has no
                // scene list.
                if (getActivity() == null || result == null || result.sceneModels == null) {
                    return;
                }
                // A first-page result replaces rows, ads and quick URLs; a cached later page only
                // appends rows.
                if (mGetProductsPageDataLoader.isLoadFirst()) {
                    mAdBeans = result.ads;
                    mQuickUrlBean = result.quickUrls;
                    mMallListAdapter.setData(result.sceneModels);
                } else {
                    mMallListAdapter.addDatas(result.sceneModels);
                }
            }

            @Override
            public void onNext(Controller controller, GetMallInfoListBean result, Object... otherResults) {
                // Results that arrive after the fragment is detached are ignored.
                if (getActivity() == null || result == null) {
                    return;
                }

                // More pages exist while the loaded count is below the total reported by the server
                if (result.sceneModels != null && !result.sceneModels.isEmpty() && ((mGetProductsPageDataLoader.isLoadFirst() ? 0 : mMallListAdapter.getDataCount()) + result.sceneModels.size()) < result.count) {
                    // Example: a first page of 20 rows with count 45 gives 0 + 20 < 45, so
                    // load-more is on. A later page of 5 rows with 40 already shown gives 45 < 45,
                    // so it is off. An empty or null page also turns it off.
                    mGetProductsPageDataLoader.setLoadMoreEnabled(true);
                } else {
                    mGetProductsPageDataLoader.setLoadMoreEnabled(false);
                }
                // A null scene list leaves the current rows as they are; load-more was already
                // turned off above.
                if (result.sceneModels != null) {
                    if (mGetProductsPageDataLoader.isLoadFirst()) {
                        mAdBeans = result.ads;
                        // Ads and quick URLs are taken only from a first-page result.
                        mQuickUrlBean = result.quickUrls;
                        mMallListAdapter.setData(result.sceneModels);
                    } else {
                        mMallListAdapter.addDatas(result.sceneModels);
                    }
                }

            }

            @Override
            public void onComplete(Controller controller) {
                super.onComplete(controller);
                // Clears the flag so onCheckData may load again; if the list is still empty, the
                // no-data state is shown.
                isLoading = false;
                if (mMallListAdapter.isDataEmpty()) {
                    mGetProductsPageDataLoader.setNoDataVisible("没有数据哦");
                }
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                // When detached, nothing happens here, isLoading included. When attached, an empty
                // list shows the load-failure state with the error detail, and a list that already
                // has rows keeps them and shows the detail as a toast.
                if (getActivity() != null) {
                    isLoading = false;
                    if (mMallListAdapter.isDataEmpty()) {
                        mGetProductsPageDataLoader.setLoadFail(error.getDetail());
                    } else {
                        ToastUtils.show(StoreFragment.this.getContext(), error.getDetail());
                    }
                }
            }
        };
    }

    public String getMallUserCenterUrl() {
        // Each getter returns null until quick URLs are loaded or restored.
        return mQuickUrlBean == null ? null : mQuickUrlBean.userCenter;
    }

    public String getMallCategoryUrl() {
        return mQuickUrlBean == null ? null : mQuickUrlBean.category;
    }

    public String getMallShoppingCartUrl() {
        return mQuickUrlBean == null ? null : mQuickUrlBean.shoppingCart;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The banner scrolls only while the fragment is resumed; onPause stops it.
        startAdsBannelScroll();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopAdsBannelScroll();
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        // Resets the flag and cancels the request in flight, so a later onCheckData can start a
        // new first-page load.
        isLoading = false;
        if (mLastController != null) {
            mLastController.cancelController();
            mLastController = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter exists only if initView ran.
        if (mMallListAdapter != null) {
            mMallListAdapter.release();
        }
    }

    private void stopAdsBannelScroll() {
        if (mBannerView != null) {
            mBannerView.stopViewpagerScroll();
        }
    }

    private void startAdsBannelScroll() {
        if (mBannerView != null) {
            mBannerView.startViewpagerScroll();
        }
    }

    /**
     * Turns each MallScenesBean into one of six image-row items chosen by its modelId, with an
     * optional banner header that reads the fragment's ad fields.
     */
    private class MallListAdapter extends CommonRcvAdapter<MallScenesBean> {

        /**
         * Each type value equals the modelId that selects it in getItemType; for example, model 3
         * maps to LAYOUT_TYPE_TWO_COUNT, which is 3.
         */
        public static final int LAYOUT_TYPE_FOUR_COUNT = 1;
        public static final int LAYOUT_TYPE_THREE_COUNT_LEFT_ONE = 2;
        public static final int LAYOUT_TYPE_THREE_COUNT_HORIZONTAL = 4;
        public static final int LAYOUT_TYPE_TWO_COUNT = 3;
        public static final int LAYOUT_TYPE_ONE_COUNT_NO_CARRYING_DATA = 5;
        public static final int LAYOUT_TYPE_ONE_COUNT_CARRYING_DATA = 6;

        protected MallListAdapter(List<MallScenesBean> data) {
            super(data);
        }

        @Override
        public boolean hasHeadView() {
            // Checked against the fragment's current ads, so a first-page result that brings ads
            // adds the header.
            return mAdBeans != null && !mAdBeans.isEmpty();
        }

        @Override
        public AdapterHeadItem onCreateHeadItem() {
            return new AdapterHeadItem() {

                @Override
                public int getLayoutResId() {
                    return R.layout.adview_item;
                }

                @Override
                public void onBindViews(View root) {
                    // Stored in the fragment field so that onResume, onPause and onPostCreate can
                    // reach the banner.
                    mBannerView = (AdsView) root.findViewById(R.id.ad_view);
                    mBannerView.setAdsViewCatetory(AdsView.AdsViewCatetory.STORE);
                }

                @Override
                public void onSetViews() {

                }

                @Override
                public void onUpdateViews() {
                    // Rebinds the current ads each time the header is updated.
                    mBannerView.bindData(mAdBeans, getActivity());
                }

            };
        }

        @Override
        public int getItemType(int position, MallScenesBean mallScenesBeen) {
            // The server's model id selects the layout of the scene row
            int tag = mallScenesBeen.modelId;
            // Example: modelId 4 gives LAYOUT_TYPE_THREE_COUNT_HORIZONTAL and so a
            // MallThree2ImageItem row; any other id falls back to super.getItemViewType(position).
            return tag == 1 ? LAYOUT_TYPE_FOUR_COUNT :
                    tag == 2 ? LAYOUT_TYPE_THREE_COUNT_LEFT_ONE :
                            tag == 3 ? LAYOUT_TYPE_TWO_COUNT :
                                    tag == 4 ? LAYOUT_TYPE_THREE_COUNT_HORIZONTAL :
                                            tag == 5 ? LAYOUT_TYPE_ONE_COUNT_NO_CARRYING_DATA :
                                                    tag == 6 ? LAYOUT_TYPE_ONE_COUNT_CARRYING_DATA : super.getItemViewType(position);
        }

        @Override
        public AdapterItem<MallScenesBean> onCreateItem(int itemViewType) {
            // Each grid item opens the clicked image's scene URL in a web view with an empty
            // title. The clicked index is checked against the scene list size, so a tap on
            // position 2 of a row with two scenes does nothing.
            return itemViewType == LAYOUT_TYPE_FOUR_COUNT ? new MallFourImageItem() {
                @Override
                public void onClickIcon(MallScenesBean MallScenesBean, int position) {

                    if (position == 0) {
                        List<MallScenes> mScenesList = MallScenesBean.scenes;
                        if (mScenesList != null && !mScenesList.isEmpty()) {
                            MallScenes scenesBean = mScenesList.get(0);
                            PublicWebViewActivity.launch(getActivity(), scenesBean.url, "");
                        }

                    } else if (position == 1) {
                        List<MallScenes> mScenesList = MallScenesBean.scenes;
                        if (mScenesList != null && mScenesList.size() > 1) {
                            MallScenes scenesBean = mScenesList.get(1);
                            PublicWebViewActivity.launch(getActivity(), scenesBean.url, "");
                        }
                    } else if (position == 2) {
                        List<MallScenes> mScenesList = MallScenesBean.scenes;
                        if (mScenesList != null && mScenesList.size() > 2) {
                            MallScenes scenesBean = mScenesList.get(2);
                            PublicWebViewActivity.launch(getActivity(), scenesBean.url, "");
                        }
                    } else if (position == 3) {
                        List<MallScenes> mScenesList = MallScenesBean.scenes;
                        if (mScenesList != null && mScenesList.size() > 3) {
                            MallScenes scenesBean = mScenesList.get(3);
                            PublicWebViewActivity.launch(getActivity(), scenesBean.url, "");
                        }
                    }
                }
            } : itemViewType == LAYOUT_TYPE_THREE_COUNT_LEFT_ONE ? new MallThreeImageItem() {
                // Handles positions 0 to 2; a null list or a missing entry ignores the tap.
                @Override
                public void onClickIcon(MallScenesBean MallScenesBean, int position) {
                    if (position == 0) {
                        List<MallScenes> mScenesList = MallScenesBean.scenes;
                        if (mScenesList != null && !mScenesList.isEmpty()) {
                            MallScenes scenesBean = mScenesList.get(0);
                            PublicWebViewActivity.launch(getActivity(), scenesBean.url, "");
                        }

                    } else if (position == 1) {
                        List<MallScenes> mScenesList = MallScenesBean.scenes;
                        if (mScenesList != null && mScenesList.size() > 1) {
                            MallScenes scenesBean = mScenesList.get(1);
                            PublicWebViewActivity.launch(getActivity(), scenesBean.url, "");
                        }
                    } else if (position == 2) {
                        List<MallScenes> mScenesList = MallScenesBean.scenes;
                        if (mScenesList != null && mScenesList.size() > 2) {
                            MallScenes scenesBean = mScenesList.get(2);
                            PublicWebViewActivity.launch(getActivity(), scenesBean.url, "");
                        }
                    }
                }
            } : itemViewType == LAYOUT_TYPE_TWO_COUNT ? new MallTwoImageItem() {
                // Handles positions 0 and 1 only, with the same size checks.
                @Override
                public void onClickIcon(MallScenesBean MallScenesBean, int position) {
                    if (position == 0) {
                        List<MallScenes> mScenesList = MallScenesBean.scenes;
                        if (mScenesList != null && !mScenesList.isEmpty()) {
                            MallScenes scenesBean = mScenesList.get(0);
                            PublicWebViewActivity.launch(getActivity(), scenesBean.url, "");
                        }
                    } else if (position == 1) {
                        List<MallScenes> mScenesList = MallScenesBean.scenes;
                        if (mScenesList != null && mScenesList.size() > 1) {
                            MallScenes scenesBean = mScenesList.get(1);
                            PublicWebViewActivity.launch(getActivity(), scenesBean.url, "");
                        }
                    }
                }
            } : itemViewType == LAYOUT_TYPE_THREE_COUNT_HORIZONTAL ? new MallThree2ImageItem() {
                // Handles positions 0 to 2 of the horizontal row, with the same size checks.
                @Override
                public void onClickIcon(MallScenesBean MallScenesBean, int position) {
                    if (position == 0) {
                        List<MallScenes> mScenesList = MallScenesBean.scenes;
                        if (mScenesList != null && !mScenesList.isEmpty()) {
                            MallScenes scenesBean = mScenesList.get(0);
                            PublicWebViewActivity.launch(getActivity(), scenesBean.url, "");
                        }
                    } else if (position == 1) {
                        List<MallScenes> mScenesList = MallScenesBean.scenes;
                        if (mScenesList != null && mScenesList.size() > 1) {
                            MallScenes scenesBean = mScenesList.get(1);
                            PublicWebViewActivity.launch(getActivity(), scenesBean.url, "");
                        }
                    } else if (position == 2) {
                        List<MallScenes> mScenesList = MallScenesBean.scenes;
                        if (mScenesList != null && mScenesList.size() > 2) {
                            MallScenes scenesBean = mScenesList.get(2);
                            PublicWebViewActivity.launch(getActivity(), scenesBean.url, "");
                        }
                    }
                }
            } : itemViewType == LAYOUT_TYPE_ONE_COUNT_NO_CARRYING_DATA ? new MallOneImageItem() {
                // A single-image row reacts to a tap on the whole item by opening the first
                // scene's URL; a null or empty list does nothing.
                @Override
                public void onClickItem(MallScenesBean MallScenesBean, int position) {
                    List<MallScenes> scenesList = MallScenesBean.scenes;
                    if (scenesList != null && !scenesList.isEmpty()) {
                        MallScenes ScenesBean = scenesList.get(0);
                        PublicWebViewActivity.launch(getActivity(), ScenesBean.url, "");
                    }
                }
            } : itemViewType == LAYOUT_TYPE_ONE_COUNT_CARRYING_DATA ? new MallOne2ImageItem() {
                // Same behaviour as the other single-image row: the first scene's URL opens, and a
                // null or empty list is ignored.
                @Override
                public void onClickItem(MallScenesBean MallScenesBean, int position) {
                    List<MallScenes> scenesList = MallScenesBean.scenes;
                    if (scenesList != null && !scenesList.isEmpty()) {
                        MallScenes scenesBean = scenesList.get(0);
                        PublicWebViewActivity.launch(getActivity(), scenesBean.url, "");
                    }
                }
            } : null;
        }
    }
}

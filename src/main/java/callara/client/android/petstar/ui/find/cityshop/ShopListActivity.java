/*
 * Lists the shops of one category in a city, one page at a time. A PageDataLoader fetches each
 * page from CityServiceController and hands the result to a delegate Listener, which gathers the
 * results in mShopList and pushes them to the ListView adapter. Loading starts from onCheckData
 * when the list is empty and again on pull-to-refresh. Each new request cancels the previous
 * controller, and onRelease cancels the last one. The title bar's right button opens
 * ShopLocationActivity with the current list, and tapping an item opens ShopDetailActivity.
 */
package callara.client.android.petstar.ui.find.cityshop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import callara.client.android.library.bean.BusinessBean;
import callara.client.android.library.bean.BusinessListBean;
import callara.client.android.library.controller.CityServiceController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.loader.PageDataLoader;
import callara.client.android.petstar.ui.adapteritem.LoadMoreFootItem;
import callara.client.android.petstar.ui.adapteritem.ShopItem;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.adapter.CommonAdapter;
import callara.client.android.uilibrary.adapter.item.AdapterFootItem;
import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.uilibrary.pulltorefresh.PullToRefreshView;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

public class ShopListActivity extends PetstarActivity{
    private static final String CITY_ID = "cityid";
    private static final String LOCATION_LATITUDE = "latitude";
    private static final String LOCATION_LONGITUDE = "longitude";
    private static final String CATEGORY_ID = "categoryId";
    private static final String CATEGORY_NAME = "categoryName";
    private TitleBar mTitleBar;
    /**
     * Controller of the most recent page request, cancelled and replaced by every page load and
     * cancelled in onRelease.
     */
    private Controller mLastController;

    private ShopAdapter mAdapter;
    private PageDataLoader<BusinessListBean> mGetShopsPageDataLoader;
    /**
     * Holds every page loaded so far: it is cleared when the loader is on its first page and
     * appended to otherwise. It is final, so it is never null.
     */
    private final List<BusinessBean> mShopList = new ArrayList<>();
    private long mCategoryId;
    private String mCategoryName;
    private int mCityId;
    /**
     * Missing extras become 0 and are passed unchanged to getBusinessList, as is the longitude.
     */
    private long mLatitude;
    private long mLongitude;
    private ListView mRecyclerView;

    /**
     * Does nothing when activity is null. The extras' types (int city, long coordinates and
     * category) must match the getIntExtra and getLongExtra calls in onCreate, because Android
     * returns the default value on a type mismatch.
     */
    public static void launch(Activity activity, long categoryId, String categoryName, int cityId, long lat, long lng) {
        if (activity != null) {
            Intent intent = new Intent(activity, ShopListActivity.class);
            intent.putExtra(CATEGORY_ID, categoryId);
            intent.putExtra(CATEGORY_NAME, categoryName);
            intent.putExtra(LOCATION_LATITUDE, lat);
            intent.putExtra(LOCATION_LONGITUDE, lng);
            intent.putExtra(CITY_ID, cityId);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_list);
        mCityId = getIntent().getIntExtra(CITY_ID, 0);
        mLatitude = getIntent().getLongExtra(LOCATION_LATITUDE, 0);
        mLongitude = getIntent().getLongExtra(LOCATION_LONGITUDE, 0);
        // With a default of -1, a missing category fails the check below and closes the screen,
        // while 0 is accepted. The city falls back to 0.
        mCategoryId = getIntent().getLongExtra(CATEGORY_ID, -1);
        mCategoryName = getIntent().getStringExtra(CATEGORY_NAME);
        if (mCategoryId < 0) {
            finish();
            return;
        }

        initTitleBar();

        LoadingView loadingView = (LoadingView) findViewById(R.id.loadingView);
        mRecyclerView = (ListView) findViewById(R.id.recycler_view);

        PullToRefreshView pullToRefreshView = (PullToRefreshView) findViewById(R.id.pull_to_refresh);
        pullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadFirstPageData(false);
            }
        });

        // The first page passes needCache through from loadFirstPageData, while later pages always
        // pass false. pageNextNo is ignored, and pageNum and pageSize go straight to
        // getBusinessList.
        mGetShopsPageDataLoader = new PageDataLoader<BusinessListBean>(mRecyclerView, true, 20,(NetworkUtils.isWifiConnected(getContext()) ? 5 : 2)) {
            @Override
            public void loadFirstPageData(Listener<BusinessListBean> listener, boolean needCache, long pageNextNo, int pageNum, int pageSize) {
                // Cancelling first means a refresh started during a load-more, or the reverse,
                // leaves only the newest request tracked.
                if (mLastController != null) {
                    mLastController.cancelController();
                    mLastController = null;
                }
                mLastController = CityServiceController.getInstance().getBusinessList(getLoginAccount(), mCategoryId, mCityId, mLatitude, mLongitude, pageNum, pageSize, needCache, listener);
            }

            @Override
            public void loadNextPageData(Listener<BusinessListBean> listener, long pageNextNo, int pageNum, int pageSize) {
                if (mLastController != null) {
                    mLastController.cancelController();
                    mLastController = null;
                }
                mLastController = CityServiceController.getInstance().getBusinessList(getLoginAccount(), mCategoryId, mCityId, mLatitude, mLongitude, pageNum, pageSize, false, listener);
            }
        };
        mGetShopsPageDataLoader.setPullToRefreshView(pullToRefreshView);
        mGetShopsPageDataLoader.setLoadingView(loadingView);
        // Page results flow to getListener's callbacks, which fill mShopList.
        mGetShopsPageDataLoader.setDelegateLoadListener(getListener());
        // Starts with no data; the listener fills it through setData.
        mAdapter = new ShopAdapter(null);
        mRecyclerView.setAdapter(mAdapter);
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView(TextUtils.isEmpty(mCategoryName) ? "商家" : mCategoryName);
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });

        mTitleBar.setRightView(R.drawable.selector_ic_location);
        mTitleBar.setRightViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                //有商家时以列表第一个商家的经纬度为中心打开地图
                if(mShopList != null && mShopList.size()>0){
                    // These local doubles come from the first shop and hide the long fields of the
                    // same names. When the list is empty, the overload without coordinates is
                    // used.
                    double mLatitude = mShopList.get(0).getLat();
                    double mLongitude = mShopList.get(0).getLng();
                    ShopLocationActivity.launch(getActivity(), mShopList, mLatitude, mLongitude, mCategoryId, mCityId);
                }else {
                    ShopLocationActivity.launch(getActivity(), mShopList, mCategoryId, mCityId);
                }

            }
        });
    }

    @Override
    protected void onCheckData() {
        super.onCheckData();

        // Loads only when nothing is shown yet, so a screen that already has shops is not
        // reloaded. This first load allows the cache, while pull-to-refresh passes false.
        if (mShopList.isEmpty()) {
            loadFirstPageData(true);
        }
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        if (mLastController != null) {
            mLastController.cancelController();
            mLastController = null;
        }
    }

    private void loadFirstPageData(boolean isNeedCache) {
        mGetShopsPageDataLoader.loadFirstPageData(isNeedCache);
    }

    private Listener<BusinessListBean> getListener() {
        return new Listener<BusinessListBean>() {

            @Override
            public void onCacheComplete(Controller controller, BusinessListBean result, Object... otherResults) {
                // A cached page replaces or extends the list and reaches the adapter at once; it
                // leaves the load-more flag alone.
                if (mGetShopsPageDataLoader.isLoadFirst()) {
                    mShopList.clear();
                }

                if (result != null) {
                    if (result.businessList != null) {
                        mShopList.addAll(result.businessList);
                    }
                }
                mAdapter.setData(mShopList);
            }

            @Override
            public void onNext(Controller controller, BusinessListBean result, Object... otherResults) {
                // Clearing on the first page keeps a fresh first page from duplicating shops
                // already added from the cache.
                if (mGetShopsPageDataLoader.isLoadFirst()) {
                    mShopList.clear();
                }

                if (result != null) {
                    if (result.businessList != null) {
                        mShopList.addAll(result.businessList);
                    }

                    // More pages are allowed only when this page was non-empty and fewer than
                    // count shops are held. For example, with count 45 and pages of 20, the list
                    // holds 20, then 40 (both enabled), then 45 (disabled). A null result leaves
                    // the flag unchanged.
                    if (result.businessList != null && !result.businessList.isEmpty() && mShopList.size() < result.count) {
                        mGetShopsPageDataLoader.setLoadMoreEnabled(true);

                    } else {
                        mGetShopsPageDataLoader.setLoadMoreEnabled(false);
                    }
                }
            }

            @Override
            public void onComplete(Controller controller) {
                super.onComplete(controller);
                // onNext does not touch the adapter, so fresh results reach the list here. An
                // empty list shows the no-data message instead.
                if(mShopList.isEmpty()){
                    mGetShopsPageDataLoader.setNoDataVisible("此分类暂无商家，看看其它吧");
                }else{
                    mAdapter.setData(mShopList);
                }

            }

            @Override
            public void onError(Controller controller, ClientException error) {
                // The full-screen failure state appears only when no shops are shown; otherwise a
                // toast appears and the list is kept.
                if (mShopList.isEmpty()) {
                    mGetShopsPageDataLoader.setLoadFail(error.getDetail());
                } else {
                    ToastUtils.show(getContext(), error.getDetail());
                }
            }

        };
    }

    private class ShopAdapter extends CommonAdapter<BusinessBean> {

        protected ShopAdapter(List<BusinessBean> data) {
            super(data);
        }

        /**
         * The footer follows the loader's load-more flag set in onNext.
         */
        @Override
        public boolean hasFootView() {
            return mGetShopsPageDataLoader.isLoadMoreEnabled();
        }

        @Override
        public AdapterFootItem onCreateFootItem() {
            return new LoadMoreFootItem(getContext());
        }

        @Override
        public AdapterItem<BusinessBean> onCreateItem(int itemViewType) {
            return new ShopItem() {
                @Override
                public void onClickItem(BusinessBean model, int position) {
                    // Opens the detail screen with the shop's id and the whole bean.
                    ShopDetailActivity.launch(getActivity(), model.id, model);
                }
            };
        }
    }
}

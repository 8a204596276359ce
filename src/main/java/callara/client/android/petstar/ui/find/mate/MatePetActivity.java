/*
 * Shows a paged list of pet mating posts, filtered by city, coordinates, breed, gender and sort
 * type, and lets the user open a post, publish one or change the filters. When the list is empty,
 * onCheckData starts initData. That restores a saved filter location or the account city, then
 * asks the location module for a fix, whose callbacks may offer to switch city. The filter and
 * city screens report back through onActivityResult, which rewrites the shared filter fields and
 * reloads the first page. The page loader's callbacks read those same fields into each
 * AdoptMateController request, and getListener's callbacks fill mPetList for the adapter;
 * event-bus events show a dialog or remove a post.
 */
package callara.client.android.petstar.ui.find.mate;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import callara.client.android.library.bean.MateInfoBean;
import callara.client.android.library.bean.PetBreedBean;
import callara.client.android.library.controller.AdoptMateController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.MateDeleteEvent;
import callara.client.android.library.events.MatePublishCompleteEvent;
import callara.client.android.library.http.bean.GetMateListBean;
import callara.client.android.library.location.ClientLocation;
import callara.client.android.library.location.ClientLocationStore;
import callara.client.android.library.statistics.ServicesStatistics;
import callara.client.android.petstar.InterceptUtils;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.loader.PageDataLoader;
import callara.client.android.petstar.module.LocationModule;
import callara.client.android.petstar.ui.adapteritem.LoadMoreFootItem;
import callara.client.android.petstar.ui.adapteritem.MateItem;
import callara.client.android.petstar.ui.find.adopt.AdoptPetFillterActivity;
import callara.client.android.petstar.ui.person.me.EditLocationActivity;
import callara.client.android.petstar.ui.person.me.MyPosterListActivity;
import callara.client.android.petstar.ui.pet.me.AddPetActivity;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.adapter.CommonRcvAdapter;
import callara.client.android.uilibrary.adapter.item.AdapterFootItem;
import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.uilibrary.pulltorefresh.PullToRefreshView;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ScrollerUtils;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.LocationUtils;
import callara.client.android.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import yourpet.client.android.corelibrary.EventBusUtil;

public class MatePetActivity extends PetstarActivity {
    /**
     * Request codes that tell onActivityResult whether a result came from the city picker or from
     * the filter screen.
     */
    private static final int REQUEST_CODE_CHOICE_CITY = 0x3001;
    private static final int REQUEST_CODE_FILTER_MATE = 0x3002;

    private TitleBar mTitleBar;
    private RecyclerView mRecyclerView;
    /**
     * The one list behind the adapter: cleared when a first page arrives, appended to by later
     * pages, and shortened by deleteData.
     */
    private final ArrayList<MateInfoBean> mPetList = new ArrayList<>();
    private PageDataLoader<GetMateListBean> mGetPetListPageDataLoader;
    /**
     * The request in flight; each new request cancels it first, so results from an older filter
     * cannot be mixed into the list.
     */
    private Controller mLastController;
    private MateListAdapter mAdapter;
    private TextView mCityTextView;
    private PetBreedBean mPetBreedBean;
    private ClientLocation mChoseClientLocation;
    /**
     * Coordinates sent with every request; 0/0 means no fix has been taken yet, the only case
     * where onGetClientLocation adopts a fix for the same city without asking.
     */
    private long mLat = 0;
    private long mLng = 0;
    /**
     * A city id of 0 with the name "不限" means no city filter; an empty mCityName makes the header
     * show the locating text instead.
     */
    private int mCityId = 0;
    private String mCityName = "";
    private String mProvinceName = "";
    /**
     * Starts at 1; when it is 2, both result branches of onActivityResult use the device's last
     * stored coordinates even if that city differs from the chosen one.
     */
    private int mSortType = 1;
    private int mPetGender = 0;
    private long mBreedId = 0;
    private long mRaceId = 0;
    /**
     * Set by initData so that it runs once; later empty-list checks only reload the first page.
     */
    private boolean mIsInitData = false;
    /**
     * True once a saved filter location has been restored; location errors are then ignored and
     * initClientLocation does nothing.
     */
    private boolean mIsHasLastFillterLocation = false;

    /**
     * Does nothing when activity is null.
     */
    public static void launch(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, MatePetActivity.class);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered so that the location module used by initData is available.
        registerModule(LocationModule.class);
        setContentView(R.layout.activity_adopt_list);
        initTitleBar();
        initView();
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        // Registered here and unregistered in onRelease; the two onEventMainThread methods receive
        // the publish and delete events.
        EventBusUtil.getInstance().getCommonEventBus().register(this);
        ServicesStatistics.addStatisticEvent(14040);
    }

    private void initTitleBar() {
        mTitleBar = ((TitleBar) findViewById(R.id.titleBar));
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("配对");
        mTitleBar.setRightView("筛选");

        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });

        mTitleBar.setRightViewOnClickListener(new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                ServicesStatistics.addStatisticEvent(14037);
                // Passes the current filters so the filter screen opens with them; its result
                // comes back under REQUEST_CODE_FILTER_MATE.
                AdoptPetFillterActivity.launch(MatePetActivity.this, REQUEST_CODE_FILTER_MATE,
                        mChoseClientLocation, mPetBreedBean, mPetGender, mSortType);
            }
        });
    }

    private void initView() {
        mRecyclerView = (RecyclerView) this.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        final LoadingView loadingView = (LoadingView) this.findViewById(R.id.loadingView);
        final PullToRefreshView pullToRefreshView = (PullToRefreshView) findViewById(R.id.pull_to_refresh);
        pullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // A pull-to-refresh always reloads without cache.
                loadFirstPageData(false);
            }
        });
        // The last constructor argument is 5 on Wi-Fi and 2 otherwise, chosen once when the
        // activity builds its views.
        mGetPetListPageDataLoader = new PageDataLoader<GetMateListBean>(mRecyclerView, true, 20, NetworkUtils.isWifiConnected(getContext())?5:2) {

            @Override
            public void loadFirstPageData(Listener<GetMateListBean> listener, boolean needCache,
                    long pageNextNo, int pageNum, int pageSize) {
                // Cancel the previous request before starting one with the current filter fields;
                // the province id falls back to 0 when no location has been chosen.
                if (mLastController != null) {
                    mLastController.cancelController();
                    mLastController = null;
                }

                mLastController = AdoptMateController.getInstance().getMatePetsList(getLoginAccount(), needCache, mCityId, mCityName,
                        (mChoseClientLocation == null ? 0 : mChoseClientLocation.provinceId), mProvinceName,
                        mBreedId, mRaceId, mPetGender, mSortType,
                        mLat, mLng, pageNum, pageSize, pageNextNo, listener);
            }

            @Override
            public void loadNextPageData(Listener<GetMateListBean> listener, long pageNextNo, int pageNum, int pageSize) {
                if (mLastController != null) {
                    mLastController.cancelController();
                    mLastController = null;
                }
                // Later pages never use the cache, whatever the first page asked for.
                mLastController = AdoptMateController.getInstance().getMatePetsList(getLoginAccount(), false, mCityId, mCityName,
                        (mChoseClientLocation == null ? 0 : mChoseClientLocation.provinceId), mProvinceName, mBreedId, mRaceId, mPetGender, mSortType,
                        mLat, mLng, pageNum, pageSize, pageNextNo, listener);
            }
        };
        mGetPetListPageDataLoader.setPullToRefreshView(pullToRefreshView);
        mGetPetListPageDataLoader.setLoadingView(loadingView);
        // The callbacks from getListener receive every page, cached or fresh.
        mGetPetListPageDataLoader.setDelegateLoadListener(getListener());

        // Starts with no data; setData later hands it mPetList.
        mAdapter = new MateListAdapter(null);
        mRecyclerView.setAdapter(mAdapter);

        mCityTextView = (TextView) findViewById(R.id.city_tv);

        RelativeLayout mChangeAdressLy = (RelativeLayout) findViewById(R.id.head_view);
        mChangeAdressLy.setOnClickListener(new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                // The picked city comes back to onActivityResult under REQUEST_CODE_CHOICE_CITY.
                EditLocationActivity.launch(getActivity(), mChoseClientLocation, false, REQUEST_CODE_CHOICE_CITY);
            }
        });

        final LinearLayout mPublicAdoptTextView = (LinearLayout) findViewById(R.id.publish_adopt_layout);
        TextView publishTextView = (TextView) findViewById(R.id.publish_adopt_text);
        publishTextView.setText("发布配对");
        mPublicAdoptTextView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                ServicesStatistics.addStatisticEvent(14033);
                // When interceptAvatar returns true, publishing stops here.
                if (InterceptUtils.interceptAvatar()) {
                    return;
                }

                // A user with at least one pet goes to the pet choice screen; otherwise the
                // dialog's confirm button leads to adding a pet, and cancel does nothing.
                if (getLoginAccount().getPets().size() > 0) {
                    MatePetChoiceActivity.launch(getActivity());
                } else {
                    getDialogModule().showTwoButtonDialog(null, "您需要添加宠物才能发布配对", "确定", "取消", false, new MaterialDialog.SingleButtonCallback() {

                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            AddPetActivity.launchToPublicMate(getActivity());
                        }
                    }, null);
                }
            }
        });

        // Besides loading more, the scroll listener slides the publish button 300 px down while
        // scrolling and back up when scrolling ends; each event starts a new animation from its
        // fixed start value.
        mGetPetListPageDataLoader.attachLoadMoreAttacher(mRecyclerView, ScrollerUtils.getOnScrollListener(new ScrollerUtils.ScrollListener() {
            @Override
            public void onScrolling() {
                ObjectAnimator.ofFloat(mPublicAdoptTextView, "translationY", new float[] { 0.0F, 300.0F })
                        .start();
            }

            @Override
            public void onScrollEnd() {
                ObjectAnimator.ofFloat(mPublicAdoptTextView, "translationY", new float[] { 300.0F, 0.0F })
                        .start();
            }
        }, null));
    }

    @Override
    protected void onCheckData() {
        super.onCheckData();
        // Acts only when nothing is listed; the first time runs the full setup, later calls reload
        // the first page using the cache.
        if (mPetList.isEmpty()) {
            if(mIsInitData) {
                loadFirstPageData(true);
            }else {
                initData();
            }
        }
    }

    private void initData() {
        mIsInitData = true;
        ClientLocation mLastFillterLocation = getLoginAccount().getLocalAdoptStore().getMateLastFillterLocation();
        // With a saved filter location the list loads at once from it, and the location request
        // still runs afterwards; without one, initClientLocation loads first.
        if (mLastFillterLocation != null) {
            setAddressInfo(mLastFillterLocation);
            mIsHasLastFillterLocation = true;
            loadFirstPageData(true);
            getLocationModule().getClientLocation(false, true, false);
        } else {
            initClientLocation();
            getLocationModule().getClientLocation(true, true, false);
        }
    }

    private void loadFirstPageData(boolean isNeedCache) {
        // Example: province "" and city "不限" give "当前城市： 不限"; an empty city name shows "正在定位中..."
        // instead.
        mCityTextView.setText((!TextUtils.isEmpty(mCityName) ? "当前城市：" + mProvinceName + " " + mCityName : "正在定位中..."));
        mGetPetListPageDataLoader.loadFirstPageData(isNeedCache);
    }

    /**
     * A fix in a different city asks the user before switching; a fix in the same city is applied
     * silently only while there are no coordinates; otherwise nothing changes. Example: mCityId 0
     * ("不限") with a fix in city 5 shows the dialog.
     */
    @Override
    public void onGetClientLocation(final ClientLocation clientLocation, boolean isCache) {
        if (clientLocation != null) {
            if (mCityId != clientLocation.cityId) {
                showChangeDialog(clientLocation);
            } else if (mLat == 0 && mLng == 0) {
                setAddressInfo(clientLocation);
                loadFirstPageData(false);
            }
        }
    }

    /**
     * Used only when no saved filter location was restored; it falls back to the last stored
     * location and applies the same rule as onGetClientLocation.
     */
    @Override
    public void onGetClientLocationError(ClientException e) {
        if (!mIsHasLastFillterLocation) {
            ClientLocation clientLocation = ClientLocationStore.getInstance().getLastClientLocation();
            if (clientLocation != null) {
                if (mCityId != clientLocation.cityId) {
                    showChangeDialog(clientLocation);
                } else if (mLat == 0 && mLng == 0) {
                    setAddressInfo(clientLocation);
                    loadFirstPageData(false);
                }
            }
        }
    }

    /**
     * Confirm applies the new location and reloads without cache; cancel keeps the current filter.
     */
    private void showChangeDialog(final ClientLocation clientLocation) {
        getDialogModule().showTwoButtonDialog(null, "系统定位到您在" +
                clientLocation.provinceName + " " + clientLocation.cityName + "，需切换到" + clientLocation.provinceName + " " + clientLocation.cityName + "吗？", "确定", "取消", false, new MaterialDialog.SingleButtonCallback() {

                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        setAddressInfo(clientLocation);
                        loadFirstPageData(false);
                    }
                }, null);
    }

    /**
     * Copies city, names and coordinates and keeps the location for the filter screen; callers
     * reload themselves.
     */
    private void setAddressInfo(ClientLocation mClientLocation) {
        mLat = mClientLocation.getLat();
        mLng = mClientLocation.getLng();
        mCityId = mClientLocation.cityId;
        mProvinceName = mClientLocation.provinceName;
        mCityName = mClientLocation.cityName;
        mChoseClientLocation = mClientLocation;
    }

    /**
     * Uses the account city when its id is positive, otherwise no city filter; the province name
     * is blank and the coordinates stay as they were, 0/0 at first.
     */
    private void initClientLocation() {
        if (!mIsHasLastFillterLocation) {
            if (getLoginAccount().getCityId() > 0) {
                mCityId = getLoginAccount().getCityId();
                mCityName = getLoginAccount().getCityName();
                mProvinceName = "";
            } else {
                mCityId = 0;
                mCityName = "不限";
                mProvinceName = "";
            }
            loadFirstPageData(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result without data is ignored entirely; data with no location resets the filter to
        // "不限" with no coordinates.
        if (requestCode == REQUEST_CODE_CHOICE_CITY && resultCode == RESULT_OK) {
            if (data != null) {
                ClientLocation clientLocation = (ClientLocation) data.getSerializableExtra("clientLocation");
                if (clientLocation != null) {
                    mChoseClientLocation = clientLocation;
                    mCityId = mChoseClientLocation.cityId;
                    mProvinceName = mChoseClientLocation.provinceName;
                    mCityName = mChoseClientLocation.cityName;

                    ClientLocation mClientLocation = ClientLocationStore.getInstance().getLastClientLocation();
                    // The chosen city's coordinates are used when there is no stored device
                    // location, or when the sort type is not 2 and the device is in another city;
                    // otherwise the device's coordinates are used. Example: sort 1, device in city
                    // 3: choosing city 3 uses device coordinates, choosing city 7 uses city 7's.
                    if (mClientLocation == null || (mSortType != 2 && mClientLocation.cityId != mCityId)) {
                        mLat = clientLocation.getLat();
                        mLng = clientLocation.getLng();
                    } else {
                        mLat = mClientLocation.getLat();
                        mLng = mClientLocation.getLng();
                    }
                } else {
                    mChoseClientLocation = null;
                    mLat = 0;
                    mLng = 0;
                    mCityId = 0;
                    mCityName = "不限";
                    mProvinceName = "";
                }
                // Reloads even when the same city was picked again.
                loadFirstPageData(false);
            }
        } else if (requestCode == REQUEST_CODE_FILTER_MATE && resultCode == RESULT_OK && null != data) {
            int comePetGender = data.getIntExtra("petGender", 0);
            int comeSortType = data.getIntExtra("sortType", 1);
            // The chosen location and breed are stored before the change check, so they are
            // updated even when nothing else differs.
            mChoseClientLocation = (ClientLocation) data.getSerializableExtra("locationClient");
            mPetBreedBean = (PetBreedBean) data.getSerializableExtra("petBreed");
            long comeLat = 0;
            long comeLng = 0;
            int comeCityId = 0;
            long comeBreedId = 0;
            long comeRaceId = 0;

            if (mChoseClientLocation != null) {
                comeCityId = mChoseClientLocation.cityId;
                comeLat = mChoseClientLocation.getLat();
                comeLng = mChoseClientLocation.getLng();
            }

            if (mPetBreedBean != null) {
                comeBreedId = mPetBreedBean.id;
                comeRaceId = mPetBreedBean.raceId;
            }

            // Reloads only if at least one value differs from the current filter; missing location
            // or breed count as 0.
            if (mBreedId != comeBreedId || mRaceId != comeRaceId || mCityId != comeCityId || mPetGender != comePetGender
                    || mSortType != comeSortType || mLat != comeLat || mLng != comeLng) {
                mBreedId = comeBreedId;
                mRaceId = comeRaceId;
                mPetGender = comePetGender;
                mSortType = comeSortType;
                mCityId = comeCityId;
                mLat = comeLat;
                mLng = comeLng;

                if (mChoseClientLocation != null) {
                    mProvinceName = mChoseClientLocation.provinceName;
                    mCityName = mChoseClientLocation.cityName;
                } else {
                    mCityName = "不限";
                    mProvinceName = "";
                }

                ClientLocation mClientLocation = ClientLocationStore.getInstance().getLastClientLocation();
                // As in the city branch, the device's coordinates win when the sort type is 2 or
                // the device is in the chosen city.
                if (mClientLocation != null && (mSortType == 2 || mClientLocation.cityId == mCityId)) {
                    mLat = mClientLocation.getLat();
                    mLng = mClientLocation.getLng();
                }
                loadFirstPageData(false);
            }
        }
    }

    private Listener<GetMateListBean> getListener() {
        return new Listener<GetMateListBean>() {

            @Override
            public void onCacheComplete(Controller controller, GetMateListBean result, Object... otherResults) {
                // A cached first page replaces the list and is shown at once, before the network
                // result arrives.
                if (mGetPetListPageDataLoader.isLoadFirst()) {
                    mPetList.clear();
                }

                if (result != null && result.mates != null) {
                    mPetList.addAll(result.mates);
                }

                mAdapter.setData(mPetList);
            }

            @Override
            public void onNext(Controller controller, GetMateListBean result, Object... otherResults) {
                // Pages are only collected here; onComplete pushes them to the adapter.
                if (mGetPetListPageDataLoader.isLoadFirst()) {
                    mPetList.clear();
                }
                if (result != null) {
                    if (result.mates != null) {
                        mPetList.addAll(result.mates);
                    }
                    // More pages are offered while a page brings items and fewer than count are
                    // held. Example: count 45 with pages of 20: enabled at 20 and 40, disabled at
                    // 45.
                    if (result.mates != null && !result.mates.isEmpty() && mPetList.size() < result.count) {
                        mGetPetListPageDataLoader.setLoadMoreEnabled(true);
                    } else {
                        mGetPetListPageDataLoader.setLoadMoreEnabled(false);
                    }
                }
            }

            @Override
            public void onComplete(Controller controller) {
                super.onComplete(controller);

                // An empty final list shows the no-data message instead of an empty adapter.
                if (mPetList.isEmpty()) {
                    mGetPetListPageDataLoader.setNoDataVisible("尚无用户发布配对哦");
                } else {
                    mAdapter.setData(mPetList);
                }
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                // With nothing listed the failure replaces the list view; otherwise the list is
                // kept and only a toast appears.
                if (mPetList.isEmpty()) {
                    mGetPetListPageDataLoader.setLoadFail(error.getDetail());
                } else {
                    ToastUtils.show(getContext(), error.getDetail());
                }
            }
        };
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        if (mLastController != null) {
            mLastController.cancelController();
            mLastController = null;
        }
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the adapter once and drops the reference.
        if (mAdapter != null) {
            mAdapter.release();
            mAdapter = null;
        }
    }

    /**
     * After a post is published, offers to open the user's post list, where its review status can
     * be checked.
     */
    public void onEventMainThread(MatePublishCompleteEvent event) {
        getDialogModule().showTwoButtonDialog(null, "配对信息已经发布成功, \n审核状态请在我的帖子中查看", "立即查看", "取消", false, new MaterialDialog.SingleButtonCallback() {

            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                MyPosterListActivity.launch(getActivity());
            }
        }, null);
    }

    /**
     * Removes a deleted post from the list by its mate id.
     */
    public void onEventMainThread(MateDeleteEvent event) {
        if (event != null) {
            mAdapter.deleteData(event.mateId);
        }
    }

    /**
     * Reads the activity's mPetList, loader and mCityId directly rather than keeping its own copy.
     */
    private class MateListAdapter extends CommonRcvAdapter<MateInfoBean> {

        protected MateListAdapter(List<MateInfoBean> data) {
            super(data);
        }

        @Override
        public boolean hasFootView() {
            // The load-more footer shows only while the loader has more pages enabled.
            return mGetPetListPageDataLoader.isLoadMoreEnabled();
        }

        @Override
        public AdapterFootItem onCreateFootItem() {
            return new LoadMoreFootItem(getContext());
        }

        @Override
        public AdapterItem<MateInfoBean> onCreateItem(int itemViewType) {
            return new MateItem() {

                @Override
                public void onClickItem(MateInfoBean model, int position) {
                    MateDetailActivity.launch(getActivity(), model.mateInfo.id);
                }

                @Override
                public void showDistance(MateInfoBean model, int position) {
                    // The distance appears only when a stored device location exists and is in the
                    // filtered city; otherwise it is hidden.
                    ClientLocation mClientLocation = ClientLocationStore.getInstance().getLastClientLocation();
                    if (mClientLocation != null && (mClientLocation == null || mClientLocation.cityId == mCityId)) {
                        distance.setVisibility(View.VISIBLE);
                        distance.setText(LocationUtils.covertSelfDistance(model.distance));
                    } else {
                        distance.setVisibility(View.GONE);
                    }
                }
            };
        }

        /**
         * Removes the first post whose mate id matches and redraws only if one was found; an empty
         * list returns at once.
         */
        public void deleteData(long adoptId) {
            boolean isDelete = false;
            if (mPetList == null || mPetList.isEmpty()) {
                return;
            }

            Iterator<MateInfoBean> ite = mPetList.iterator();
            while (ite.hasNext()) {
                MateInfoBean bean = ite.next();
                if (adoptId == bean.mateInfo.id) {
                    isDelete = true;
                    ite.remove();
                    break;
                }
            }
            if (isDelete) {
                mAdapter.setData(mPetList);
            }
        }
    }
}

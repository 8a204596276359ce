/*
 * Shows a paged list of adoption posts, filtered by city, province, breed, race, gender and sort
 * type held in the activity's fields. onCheckData runs initData once. initData takes the saved
 * filter location or the account's city, loads the first page from cache and then asks
 * LocationModule for a location. Location callbacks may offer to switch city. The PageDataLoader
 * subclass sends each page request through AdoptMateController using the current fields, and the
 * shared listener fills mPetList for AdoptListAdapter. The city picker and filter screens return
 * through onActivityResult, which rewrites the fields and reloads. Event-bus events remove or
 * update rows in mPetList.
 */
package callara.client.android.petstar.ui.find.adopt;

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

import callara.client.android.library.bean.AdoptInfoBean;
import callara.client.android.library.bean.PetBreedBean;
import callara.client.android.library.controller.AdoptMateController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.AdoptDeleteEvent;
import callara.client.android.library.events.AdoptDetailUpdateEvent;
import callara.client.android.library.events.AdoptPublishCompleteEvent;
import callara.client.android.library.events.AdoptUpdateStatusEvent;
import callara.client.android.library.http.bean.GetAdoptListBean;
import callara.client.android.library.location.ClientLocation;
import callara.client.android.library.location.ClientLocationStore;
import callara.client.android.library.statistics.ServicesStatistics;
import callara.client.android.petstar.InterceptUtils;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.loader.PageDataLoader;
import callara.client.android.petstar.module.LocationModule;
import callara.client.android.petstar.ui.adapteritem.AdoptItem;
import callara.client.android.petstar.ui.adapteritem.LoadMoreFootItem;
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

/**
 * Activity owns both the filter state and the displayed list; the inner adapter reads and mutates
 * the same mPetList.
 */
public class AdoptPetActivity extends PetstarActivity {
    /**
     * Request codes tell the two screens' results apart in onActivityResult.
     */
    private static final int REQUEST_CODE_CHOICE_CITY = 0x3001;
    private static final int REQUEST_CODE_FILTER_ADOPT = 0x3002;

    /**
     * Single list shared by the listener, which fills it, and the adapter, which shows it and
     * removes or edits entries; it is cleared whenever a first page arrives.
     */
    private final ArrayList<AdoptInfoBean> mPetList = new ArrayList<>();

    private TitleBar mTitleBar;

    private RecyclerView mRecyclerView;
    private AdoptListAdapter mAdapter;
    private PageDataLoader<GetAdoptListBean> mGetPetListPageDataLoader;
    /**
     * Tracks the one request in flight; it is cancelled before a new page request starts and in
     * onRelease.
     */
    private Controller mLastController;
    /**
     * A latitude and longitude both at 0 are read by the location callbacks as "no coordinates set
     * yet".
     */
    private long mLat = 0L;//纬度
    private long mLng = 0L;//经度
    /**
     * City id 0 goes with the name "不限" and means no city restriction.
     */
    private int mCityId = 0;
    private String  mCityName = "";
    private String  mProvinceName = "";
    /**
     * Starts at 1; the value 2 makes the device's last coordinates win even when they are in
     * another city.
     */
    private int mSortType = 1;//筛选条件
    private int mPetGender = 0;//筛选条件

    private TextView mCityTextView;

    private PetBreedBean mPetBreedBean; //筛选条件
    /**
     * Breed and race ids are copied from mPetBreedBean on a filter result and are 0 when no breed
     * is chosen.
     */
    private long mBreedId = 0; //筛选条件
    private long mRaceId = 0; //筛选条件
    /**
     * The province id sent with each request comes from here, and is 0 when this is null.
     */
    private ClientLocation mChoseClientLocation;//筛选条件的地址

    //是否初始化过数据
    private boolean mIsInitData = false;
    //是否有上次筛选的地址
    private boolean mIsHasLastFillterLocation = false;

    /**
     * A null activity is ignored.
     */
    public static void launch(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, AdoptPetActivity.class);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The module must be registered here, before initData calls getLocationModule.
        registerModule(LocationModule.class);
        setContentView(R.layout.activity_adopt_list);

        initTitleBar();
        initView();
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        // Registration is needed for the onEventMainThread handlers below; onRelease undoes it.
        EventBusUtil.getInstance().getCommonEventBus().register(this);
        ServicesStatistics.addStatisticEvent(14039);
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("领养");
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
                ServicesStatistics.addStatisticEvent(14024);
                // Passes the current filter so the filter screen starts from it; the answer comes
                // back under REQUEST_CODE_FILTER_ADOPT.
                AdoptPetFillterActivity.launch(AdoptPetActivity.this,REQUEST_CODE_FILTER_ADOPT,mChoseClientLocation,mPetBreedBean,mPetGender,mSortType);
            }
        });
    }

    private void initView() {
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        final LoadingView loadingView = (LoadingView) findViewById(R.id.loadingView);
        PullToRefreshView pullToRefreshView = (PullToRefreshView) findViewById(R.id.pull_to_refresh);
        pullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh always skips the cache.
                loadFirstPageData(false);
            }
        });

        // Pages hold 20 items; the last argument is 5 on Wi‑Fi and 2 otherwise, decided once when
        // the view is built.
        mGetPetListPageDataLoader = new PageDataLoader<GetAdoptListBean>(mRecyclerView, true, 20, NetworkUtils.isWifiConnected(getContext()) ? 5 : 2) {
            @Override
            public void loadFirstPageData(Listener<GetAdoptListBean> listener, boolean needCache, long pageNextNo, int pageNum, int count) {
                // Cancelling first keeps at most one request tracked, so an older pending request
                // is dropped before the new one starts.
                if (mLastController != null) {
                    mLastController.cancelController();
                    mLastController = null;
                }
                // Sends every filter field as it stands at call time, so fields must be set before
                // loadFirstPageData is called.
                mLastController = AdoptMateController.getInstance().getAdoptPetsList(getLoginAccount(),
                        needCache, mCityId, mCityName,mChoseClientLocation == null ? 0 :mChoseClientLocation.provinceId,mProvinceName,mBreedId,mRaceId,
                        mPetGender, mSortType, mLat, mLng, pageNum ,count,pageNextNo,listener);
            }

            @Override
            public void loadNextPageData(Listener<GetAdoptListBean> listener, long pageNextNo, int pageNum, int count) {
                if (mLastController != null) {
                    mLastController.cancelController();
                    mLastController = null;
                }
                // Later pages always pass false for the cache flag.
                mLastController = AdoptMateController.getInstance().getAdoptPetsList(getLoginAccount(),
                        false,mCityId, mCityName, mChoseClientLocation == null ? 0 :mChoseClientLocation.provinceId,mProvinceName,mBreedId,mRaceId,
                        mPetGender, mSortType, mLat, mLng, pageNum,count,pageNextNo,listener);
            }
        };
        mGetPetListPageDataLoader.setPullToRefreshView(pullToRefreshView);
        mGetPetListPageDataLoader.setLoadingView(loadingView);
        // Results are delivered to the listener from getListener, which owns updating mPetList.
        mGetPetListPageDataLoader.setDelegateLoadListener(getListener());

        // Starts with no data; setData supplies mPetList once pages arrive.
        mAdapter = new AdoptListAdapter(null);
        mRecyclerView.setAdapter(mAdapter);

        mCityTextView = (TextView) findViewById(R.id.city_tv);

        final RelativeLayout mChangeAdressLy = (RelativeLayout) findViewById(R.id.head_view);
        mChangeAdressLy.setOnClickListener(new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                // The chosen city returns under REQUEST_CODE_CHOICE_CITY.
                EditLocationActivity.launch(getActivity(), mChoseClientLocation, false, REQUEST_CODE_CHOICE_CITY);
            }
        });

        //悬浮的发布领养按钮
        final LinearLayout mPublicAdoptTextView = (LinearLayout) findViewById(R.id.publish_adopt_layout);
        ((TextView) findViewById(R.id.publish_adopt_text)).setText("发布领养");
        mPublicAdoptTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                ServicesStatistics.addStatisticEvent(14023);
                // Continues only when interceptAvatar returns false, and then only if the account
                // has at least one pet; otherwise confirming the dialog opens AddPetActivity for
                // adoption publishing.
                if(!InterceptUtils.interceptAvatar()){
                    if(getLoginAccount().getPets().size() > 0) {
                        AdoptPetChoiceActivity.launch(getActivity());
                    }else {
                        getDialogModule().showTwoButtonDialog(null, "您需要添加宠物才能发布领养", "确定", "取消", false, new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                AddPetActivity.launchToPublicAdopt(getActivity());
                            }
                        }, null);
                    }
                }
            }
        });

        // The same scroll listener drives load-more and moves the floating publish button down 300
        // px while scrolling, then back when scrolling ends.
        mGetPetListPageDataLoader.attachLoadMoreAttacher(mRecyclerView,ScrollerUtils.getOnScrollListener(new ScrollerUtils.ScrollListener() {
            @Override
            public void onScrolling() {
                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mPublicAdoptTextView,"translationY",0,300);
                objectAnimator.start();
            }
            @Override
            public void onScrollEnd() {
                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mPublicAdoptTextView,"translationY",300,0);
                objectAnimator.start();
            }
        }, null));
    }

    @Override
    protected void onCheckData() {
        super.onCheckData();
        // Data is loaded only while the list is empty, so coming back to a filled screen does not
        // reload it.
        if(mPetList.isEmpty()){
            if (mIsInitData) {
                //保证定位只执行一次，而且加载数据一次，且不会在每次恢复的时候都执行初始化数据
                loadFirstPageData(true);
            } else {
                //无论是否定位均从本地取上次筛选时的地址
                initData();
            }
        }
    }

    /**
     * The flag is set first so that any later onCheckData with an empty list just reloads instead
     * of running this again.
     */
    private void initData(){
        mIsInitData = true;
        ClientLocation mLastFillterLocation = getLoginAccount().getLocalAdoptStore().getAdoptLastFillterLocation();
        if(mLastFillterLocation != null){
            // A saved filter location takes priority over the account city and shows cached data
            // at once.
            setAddressInfo(mLastFillterLocation);
            mIsHasLastFillterLocation = true;
            loadFirstPageData(true);//使用上次筛选的地址信息，先取缓存

            // Location is still requested; its result can offer to switch to the located city.
            getLocationModule().getClientLocation(false, true, false);
        }else {
            //无上次筛选地址时取账号中的城市
            initClientLocation();

            getLocationModule().getClientLocation(true, true, false);
        }
    }

    private void loadFirstPageData(boolean isNeedCache){
        // An empty city name shows the "locating" text; otherwise the label is province plus city.
        mCityTextView.setText(TextUtils.isEmpty(mCityName) ? "正在定位中..." : "当前城市："+mProvinceName + " " + mCityName);
        mGetPetListPageDataLoader.loadFirstPageData(isNeedCache);
    }

    @Override
    public void onGetClientLocation(ClientLocation clientLocation, boolean isCache) {
        // A null location is ignored.
        if (clientLocation != null) {
            //数值不匹配才显示切换地址提示
            if(mCityId != clientLocation.cityId){
                showChangeDialog(clientLocation);
            }else {
                //定位城市id匹配上 经纬度为0时才进行一次加载
                if(0 == mLat && 0 == mLng){
                    setAddressInfo(clientLocation);
                    //设置好地址加载数据
                    loadFirstPageData(false);
                }
            }
        }
    }

    @Override
    public void onGetClientLocationError(ClientException e) {
        // The stored last location is used only when no saved filter location is set; otherwise
        // the failure changes nothing.
        if(!mIsHasLastFillterLocation){
            //无上次筛选的留缓存地址取定位地址
            ClientLocation clientLocation = ClientLocationStore.getInstance().getLastClientLocation();
            if (clientLocation != null){
                if(mCityId != clientLocation.cityId){
                    showChangeDialog(clientLocation);
                }else {
                    //定位城市id匹配上 经纬度为0时才进行一次加载
                    if(0 == mLat && 0 == mLng){
                        setAddressInfo(clientLocation);
                        loadFirstPageData(false);
                    }
                }
            }
        }
    }

    /**
     * Only the confirm button applies the location and reloads; cancel keeps the current filter.
     */
    private void showChangeDialog(final ClientLocation clientLocation){
        getDialogModule().showTwoButtonDialog(null, "系统定位到您在"+clientLocation.provinceName+" "+clientLocation.cityName+"，需切换到"+clientLocation.provinceName+" "+clientLocation.cityName+"吗？",
                "确定", "取消", false, new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        setAddressInfo(clientLocation);
                        loadFirstPageData(false);
                    }
                }, null);
    }

    /**
     * Replaces coordinates, city, province and the chosen location together; breed, gender and
     * sort stay as they are.
     */
    private void setAddressInfo(ClientLocation mClientLocation){
        mLat = mClientLocation.getLat();
        mLng = mClientLocation.getLng();
        mCityId = mClientLocation.cityId;
        mProvinceName = mClientLocation.provinceName;
        mCityName = mClientLocation.cityName;
        mChoseClientLocation = mClientLocation;
    }

    /**
     * Nothing happens when a saved filter location exists. Otherwise an account city id above 0 is
     * used with an empty province, and any other value gives the unrestricted 0 / "不限" pair before
     * a cache-first load.
     */
    private void initClientLocation() {
        if(!mIsHasLastFillterLocation){
            if (getLoginAccount().getCityId() > 0) {
                mCityId = getLoginAccount().getCityId();
                mCityName = getLoginAccount().getCityName();
                mProvinceName = "";
            } else {
                mCityId = 0;
                mProvinceName = "";
                mCityName = "不限";
            }
            loadFirstPageData(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result from the city picker; a cancelled picker leaves everything unchanged.
        if(requestCode == REQUEST_CODE_CHOICE_CITY && resultCode == Activity.RESULT_OK){
            if (data != null) {
                ClientLocation clientLocation = (ClientLocation) data.getSerializableExtra("clientLocation");
                // A null extra means no city was picked, which resets location to unrestricted
                // with zero coordinates.
                if (clientLocation != null) {
                    mChoseClientLocation = clientLocation;
                    mCityId = clientLocation.cityId;
                    mProvinceName = clientLocation.provinceName;
                    mCityName = clientLocation.cityName;
                    ClientLocation localClientLocation = ClientLocationStore.getInstance().getLastClientLocation();
                    // Coordinates come from the device's last location when sort type is 2 or it
                    // is in the picked city, otherwise from the picked location. Example: picked
                    // city 10 with the device last seen in city 10 gives the device's coordinates.
                    if(localClientLocation != null && (mSortType == 2 || localClientLocation.cityId == mCityId)){
                        mLat = localClientLocation.getLat();
                        mLng = localClientLocation.getLng();
                    }else{
                        mLat = clientLocation.getLat();
                        mLng = clientLocation.getLng();
                    }
                }else {
                    mChoseClientLocation = null;
                    mLat = 0L;
                    mLng = 0L;
                    mCityId = 0;
                    mCityName = "不限";
                    mProvinceName = "";
                }
                // Reloads after any accepted pick, even if the city is the same.
                loadFirstPageData(false);
            }
        }else if(requestCode == REQUEST_CODE_FILTER_ADOPT && resultCode == Activity.RESULT_OK){
            if(data != null){
                // Defaults 0 and 1 match the fields' initial values, so a missing extra means the
                // default filter.
                int petGender = data.getIntExtra("petGender", 0);
                int sortType = data.getIntExtra("sortType", 1);
                mChoseClientLocation = (ClientLocation) data.getSerializableExtra("locationClient");
                mPetBreedBean =(PetBreedBean) data.getSerializableExtra("petBreed");
                long breedId = 0;
                long raceId = 0;
                int cityId = 0;
                long lat = 0;
                long lng = 0;
                // With no chosen location the city id and coordinates stay 0, the unrestricted
                // case.
                if(mChoseClientLocation != null){
                    cityId =mChoseClientLocation.cityId;
                    lat = mChoseClientLocation.getLat();
                    lng = mChoseClientLocation.getLng();
                }
                if(mPetBreedBean != null){
                    breedId = mPetBreedBean.id;
                    raceId = mPetBreedBean.raceId;
                }
                // Returns without reloading when breed, race, city, gender, sort and coordinates
                // all equal the current values.
                if((mBreedId == breedId) && (mRaceId == raceId) && (mCityId == cityId) && (mPetGender == petGender) && (mSortType == sortType && mLat == lat && mLng == lng)){
                    return;
                }
                mBreedId = breedId;
                mRaceId = raceId;
                mPetGender = petGender;
                mSortType = sortType;
                mCityId = cityId;
                mLat = lat;
                mLng = lng;
                if(mChoseClientLocation != null){
                    mProvinceName = mChoseClientLocation.provinceName;
                    mCityName = mChoseClientLocation.cityName;
                }else {
                    mProvinceName = "";
                    mCityName = "不限";
                }
                // Same coordinate rule as the city picker: sort type 2 or the same city takes the
                // device's last coordinates over the picked ones.
                ClientLocation clientLocation = ClientLocationStore.getInstance().getLastClientLocation();
                if(clientLocation != null && (mSortType == 2 || clientLocation.cityId == mCityId)){
                    mLat = clientLocation.getLat();
                    mLng = clientLocation.getLng();
                }
                loadFirstPageData(false);
            }
        }
    }

    /**
     * One listener serves both first and later pages; isLoadFirst decides whether results replace
     * or extend mPetList.
     */
    private Listener<GetAdoptListBean> getListener() {
        return new Listener<GetAdoptListBean>() {
            @Override
            public void onCacheComplete(Controller controller, GetAdoptListBean getAdoptPetListBean , Object... params) {
                // Cached data is applied only for a first page and only when the activity is still
                // attached.
                if (getActivity() != null && getAdoptPetListBean != null) {
                    if (mGetPetListPageDataLoader.isLoadFirst()) {
                        mPetList.clear();
                        if (getAdoptPetListBean != null && getAdoptPetListBean.adopts != null) {
                            mPetList.addAll(getAdoptPetListBean.adopts);
                        }
                    }
                    mAdapter.setData(mPetList);
                }
            }

            @Override
            public void onNext(Controller controller, GetAdoptListBean getAdoptPetListBean , Object... params) {
                if (getActivity() != null) {
                    // A first page clears the list, and later pages append to it.
                    if (mGetPetListPageDataLoader.isLoadFirst()) {
                        mPetList.clear();
                    }
                    if (getAdoptPetListBean != null) {
                        if (getAdoptPetListBean.adopts != null) {
                            mPetList.addAll(getAdoptPetListBean.adopts);
                        }
                        // Load-more stays on only while this page had items and the list is still
                        // below the server's total. Example: count 45 gives 40 after two pages, so
                        // it stays on; a third page of 5 reaches 45, so it turns off.
                        if (getAdoptPetListBean.adopts != null && !getAdoptPetListBean.adopts.isEmpty() && (mPetList.size() < getAdoptPetListBean.count)) {
                            mGetPetListPageDataLoader.setLoadMoreEnabled(true);
                        } else {
                            mGetPetListPageDataLoader.setLoadMoreEnabled(false);
                        }
                    }
                }
            }

            @Override
            public void onComplete(Controller controller) {
                super.onComplete(controller);
                // An empty result still pushes the empty list to the adapter and then shows the
                // no-data message.
                if (mPetList.isEmpty()) {
                    mAdapter.setData(mPetList);
                    mGetPetListPageDataLoader.setNoDataVisible("尚无用户发布领养哦");
                } else {
                    mAdapter.setData(mPetList);
                }
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                // With nothing shown, the error replaces the list area; with items shown, they
                // stay and the error is only toasted.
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
        if (mAdapter != null) {
            mAdapter.release();
            mAdapter = null;
        }
    }

    /**
     * After a publish, offers to open the user's post list, where review status is shown.
     */
    public void onEventMainThread(AdoptPublishCompleteEvent event) {
        String content = "领养信息已经发布成功,\n审核状态请在我的帖子中查看";
        getDialogModule().showTwoButtonDialog(null, content, "立即查看", "取消", false, new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                MyPosterListActivity.launch(getActivity());
            }
        }, null);
    }

    /**
     * Removes the deleted post from the list, if it is there.
     */
    public void onEventMainThread(AdoptDeleteEvent event) {
        if (event != null) {
            mAdapter.deleteData(event.adoptId);
        }
    }


    /**
     * An edited post is removed from this list instead of being refreshed in place.
     */
    public void onEventMainThread(AdoptDetailUpdateEvent event) {
        if (event != null) {
            mAdapter.deleteData(event.adoptId);//编辑后从列表中删除
        }
    }

    public void onEventMainThread(AdoptUpdateStatusEvent event) {
        if (event != null) {
            // Type 3 removes the post; any other type updates its status through notifyChange.
            if(event.type == 3){
                mAdapter.deleteData(event.adoptId);
            }else{
                mAdapter.notifyChange(event.adoptId,event.type);
            }
        }
    }

    private class AdoptListAdapter extends CommonRcvAdapter<AdoptInfoBean> {

        protected AdoptListAdapter(List<AdoptInfoBean> data) {
            super(data);
        }

        @Override
        public boolean hasFootView() {
            // The footer shows only while more pages may load.
            return mGetPetListPageDataLoader.isLoadMoreEnabled();
        }

        @Override
        public AdapterFootItem onCreateFootItem() {
            return new LoadMoreFootItem(getContext());
        }

        @Override
        public AdapterItem<AdoptInfoBean> onCreateItem(int viewType) {
            return new AdoptItem() {
                @Override
                public void onClickItem(AdoptInfoBean model, int position) {
                    // Opens the detail screen for the post's adoptInfo id.
                    AdoptDetailActivity.launch(getActivity(), model.adoptInfo.id);
                }

                //定位城市与当前城市一致时才显示距离
                @Override
                public void showDistance(AdoptInfoBean adoptInfoBean, int position) {
                    ClientLocation clientLocation = ClientLocationStore.getInstance().getLastClientLocation();
                    // Distance is shown only when a stored device location exists and its city
                    // equals the list's current city.
                    if(clientLocation != null && (clientLocation == null || clientLocation.cityId  == mCityId)){
                        distance.setVisibility(View.VISIBLE);
                        distance.setText(LocationUtils.covertSelfDistance(adoptInfoBean.distance));
                    }else{
                        distance.setVisibility(View.GONE);
                    }
                }
            };
        }

        /**
         * Removes at most the first entry with a matching id, and refreshes the adapter only if
         * something was removed; an empty list returns at once.
         */
        public void deleteData(long adoptId) {
            boolean isDelete = false;
            if (mPetList == null || mPetList.isEmpty()) {
                return;
            }
            Iterator<AdoptInfoBean> it = mPetList.iterator();
            while(it.hasNext()) {
                AdoptInfoBean bean = it.next();
                if (adoptId == bean.adoptInfo.id) {
                    it.remove();
                    isDelete = true;
                    break;
                }
            }
            if (isDelete) {
                mAdapter.setData(mPetList);
            }
        }

        public  void notifyChange(long adoptId,long type) {
            boolean isNotify = false;
            if (mPetList == null || mPetList.isEmpty()) {
                return;
            }
            Iterator<AdoptInfoBean> it = mPetList.iterator();
            while(it.hasNext()) {
                AdoptInfoBean bean = it.next();
                if (adoptId == bean.adoptInfo.id) {
                    // Type 1 sets status 2 and any other type sets 4; type 3 never gets here
                    // because the event handler deletes instead.
                    bean.adoptInfo.status = (type == 1 ? 2 : 4);
                    isNotify = true;
                    break;
                }
            }
            if (isNotify) {
                // Passes the same list again so the adapter redraws the changed status.
                mAdapter.setData(mPetList);
            }
        }
    }

}

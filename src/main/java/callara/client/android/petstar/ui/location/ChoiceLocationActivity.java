/*
 * Lets the user pick a location on an AMap map and returns it to the caller as a Location with
 * name, lat and lng under RESULT_NAME_FROM_CHOOSE. When the camera stops after a pan, the map
 * centre is reverse-geocoded on a background thread and becomes the head row of the list. Nearby
 * places are then paged in from ChatController.listPOI and appended below it. Two flags are set
 * before each programmatic camera move and consumed when the move finishes, so that only pans by
 * the user, or moves to the device position, trigger a new address lookup. Coordinates in POIBean
 * are longs in millionths of a degree, and are divided by 1000000F before they reach the map.
 */
package callara.client.android.petstar.ui.location;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;

import callara.client.android.library.bean.POIBean;
import callara.client.android.library.controller.ChatController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.entity.Location;
import callara.client.android.library.http.bean.GetPOIListBean;
import callara.client.android.library.location.ClientLatLng;
import callara.client.android.library.location.ClientLocationStore;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.module.LocationModule;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.materialishprogress.ProgressWheel;
import callara.client.android.uilibrary.mugen.BaseAttacher;
import callara.client.android.uilibrary.mugen.Mugen;
import callara.client.android.uilibrary.mugen.MugenCallbacks;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.widget.LoadMoreView;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.IntentUtils;
import callara.client.android.utils.LocationUtils;
import callara.client.android.utils.NetworkUtils;
import callara.client.android.utils.executor.AsyncExecutor;

import java.util.ArrayList;
import java.util.List;

public class ChoiceLocationActivity extends PetstarActivity {
    /**
     * Retries after the first reverse-geocode attempt; with 3, a centre that keeps failing is
     * tried at counts 3, 2, 1 and 0, so four times, before the placeholder name is used.
     */
    private static final int MAX_RETRY_COUNT_REQUEST_ADDRESS = 3;

    /**
     * Request code for SearchLocationActivity, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_SEARCH_LOCATION = 64001;

    /**
     * Extra key used both to read the POIBean that the search screen returns and to write the
     * Location this screen returns.
     */
    public static final String RESULT_NAME_FROM_CHOOSE = "data";

    private static long sLastRequestLocationTime;

    private ListView mPOIListRecyclerView;

    private LayoutInflater mLayoutInflater;

    private MapView mAMapView;

    private TitleBar mTitleBar;

    private AMap mAMap;

    private Marker mLocationMarker;

    /**
     * Backs the ListView with mLocations; row 0 is always the reverse-geocoded or searched point,
     * and the rows after it are paged places.
     */
    private UsersRecyclerAdapter mLocationsRecyclerAdapter = new UsersRecyclerAdapter();

    private List<POIBean> mLocations = new ArrayList<>();

    /**
     * Point sent on "发送" and the centre of load-more requests; null forces the next camera stop to
     * geocode, because the distance check is skipped.
     */
    private POIBean mChoiceLocation = null;

    /**
     * True while the head row came from a move to the device position, so clicking that row keeps
     * the GPS button in its requested state.
     */
    private boolean isCurrentLocation;

    /**
     * Set just before a camera move to the device position; read and cleared in
     * onCameraChangeFinish to pick the GPS button icon and set isCurrentLocation.
     */
    private boolean moveToCurrentLocationing = true;

    /**
     * Set just before a camera move to a tapped list row so that the finished move does not
     * geocode and replace the list; starting true means a camera-finish that comes before any move
     * is requested does not geocode either.
     */
    private boolean moveToLocationing = true;

    /**
     * Index of the row that shows the choice flag; it is reset to 0 whenever a new head row
     * replaces the list.
     */
    private int mChoicePosition;

    /**
     * Page number for the next listPOI call; reset to 1 with each new head row and advanced only
     * after a successful response.
     */
    private int mPageNextNo = 1;

    private final int mPageSize = 10;

    private BaseAttacher mLoadMoreAttacher;

    private LoadMoreView mLoadMoreView;

    private ProgressWheel mProgressWheel;

    /**
     * Reported to Mugen so that a scroll during a request does not start a second one.
     */
    private boolean isLoading;

    /**
     * Counts down on each failed lookup and is restored to MAX_RETRY_COUNT_REQUEST_ADDRESS on each
     * camera stop that needs a lookup.
     */
    private int mRequestAddressRetryMaxCount = MAX_RETRY_COUNT_REQUEST_ADDRESS;

    private ImageView mRequestLocaltion;

    public static void launch(Activity activity, int requestCode) {
        // A null activity silently does nothing.
        if(activity != null) {
            activity.startActivityForResult(new Intent(activity, ChoiceLocationActivity.class), requestCode);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers the location module before onPostCreate asks it for the client location.
        registerModule(LocationModule.class);
        setContentView(R.layout.activity_choice_location);
        mLayoutInflater = LayoutInflater.from(getContext());
        initTitleBar();
        initMapView(savedInstanceState);
        mLoadMoreView = new LoadMoreView(getActivity());
        mLoadMoreView.setVisibility(View.GONE);
        mProgressWheel = (ProgressWheel) findViewById(R.id.progress_wheel);
        mPOIListRecyclerView = (ListView) findViewById(R.id.poi_list_recycler_view);
        // The footer must be added before setAdapter; its row index equals mLocations.size(),
        // which the item-click listener filters out.
        mPOIListRecyclerView.addFooterView(mLoadMoreView);
        mPOIListRecyclerView.setDividerHeight(0);
        mPOIListRecyclerView.setOnItemClickListener(mOnItemClickListener);
        mPOIListRecyclerView.setAdapter(mLocationsRecyclerAdapter);
        getUIModule().setViewInertOnClickListener(R.id.search_view, new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                SearchLocationActivity.launchForResult(getActivity(), REQUEST_CODE_SEARCH_LOCATION);
            }
        });
        mRequestLocaltion = (ImageView) findViewById(R.id.request_location);
        mRequestLocaltion.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // Uses the last stored fix instead of asking for a new one, so the marker is not
                // moved here, only the camera.
                ClientLatLng lastLatLng = ClientLocationStore.getInstance().getLastClientLatLng();
                if (lastLatLng != null) {
                    moveToCurrentLocationing = true;
                    moveToLocationing = false;
                    // Clearing the choice makes the coming camera stop geocode even if the new
                    // centre is within 100 of the old choice.
                    mChoiceLocation = null;
                    mAMap.animateCamera(CameraUpdateFactory.changeLatLng(new LatLng(lastLatLng.latitude, lastLatLng.longitude)), 300, null);
                }
            }
        });
        mLoadMoreAttacher = Mugen
                .with(mPOIListRecyclerView, new MugenCallbacks() {
                    @Override
                    public void onLoadMore() {
                        if (mChoiceLocation != null) {
                            // Pages around whichever entry is currently chosen, which may be a
                            // tapped row rather than the head row.
                            loadData(mChoiceLocation.lat, mChoiceLocation.lng);
                        }
                    }

                    @Override
                    public boolean isLoading() {
                        return isLoading;
                    }
                });
        // Starts the next page sooner on Wi-Fi (offset 5) than on other networks (offset 2).
        mLoadMoreAttacher.setLoadMoreOffset(NetworkUtils.isWifiConnected(getContext()) ? 5 : 2);
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        // Asks for the device position; the result arrives in onGetClientLocation or
        // onGetClientLocationError.
        getLocationModule().getClientLocation(true, false, true);
    }

    @Override
    public void onGetClientLocation(final ClientLatLng clientLatLng, final boolean isCache) {
        refreshLocationMarker(clientLatLng);
    }

    @Override
    public void onGetClientLocationError(final ClientException e) {
        // The toast is only shown when no earlier fix is stored; a stored fix is not used to move
        // the map here.
        ClientLatLng clientLatLng = ClientLocationStore.getInstance().getLastClientLatLng();
        if(clientLatLng == null) {
            ToastUtils.show(getContext(), "未获取到您的位置,请检查定位设置或权限");
        }
    }

    @Override
    public void onCheckGpsDisEnable() {
        // The dialog is scheduled through the base class with a delay argument of 500.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getDialogModule().showTwoButtonDialog(
                        null,
                        "打开GPS可以更精确的帮你定位噢",
                        "去打开",
                        "取消",
                        false,
                        new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                Intent GPSIntent = IntentUtils.openGPS();
                                // Some devices have no activity for the GPS settings intent; the
                                // dialog is then closed and the user is told to turn GPS on by
                                // hand.
                                if (IntentUtils.isIntentAvailable(getContext(), GPSIntent)) {
                                    startActivity(GPSIntent);
                                } else {
                                    getDialogModule().dismissDialog();
                                    ToastUtils.show(getContext(), "请手动打开设置->位置中的GPS定位开关!", 1);
                                }
                            }
                        },
                        null);
            }
        }, 500);

    }

    @Override
    public void onGPSChangeEnable() {
        // Asks for the position again once GPS is enabled, with a different first argument than
        // the call in onPostCreate.
        getLocationModule().getClientLocation(false, false, true);
    }

    private void initMapView(Bundle savedInstanceState) {
        mAMapView = (MapView)findViewById(R.id.mapview);
        // MapView needs the host's lifecycle callbacks forwarded, starting with onCreate before
        // getMap; the overrides further down forward the rest.
        mAMapView.onCreate(savedInstanceState);
        mAMap = mAMapView.getMap();
        // Always called with false here, so the normal map style is used.
        setLayerMapType(false);
        mAMap.getUiSettings().setMyLocationButtonEnabled(false);
        mAMap.getUiSettings().setZoomControlsEnabled(false);
        mAMap.getUiSettings().setCompassEnabled(false);
        mAMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
        // Camera stops drive the whole lookup flow through this listener.
        mAMap.setOnCameraChangeListener(mOnCameraChangeListener);
    }

    private AMap.OnCameraChangeListener mOnCameraChangeListener = new AMap.OnCameraChangeListener() {
        @Override
        public void onCameraChange(CameraPosition cameraPosition) {
        }

        @Override
        public void onCameraChangeFinish(CameraPosition cameraPosition) {
            // Both flags are copied and then cleared before anything else, so each flag affects
            // exactly one finished move.
            boolean moveToCurrentLocation = moveToCurrentLocationing;
            boolean moveToLocationing = ChoiceLocationActivity.this.moveToLocationing;
            ChoiceLocationActivity.this.moveToCurrentLocationing = false;
            ChoiceLocationActivity.this.moveToLocationing = false;
            // Only a pan by the user or a move to the device position geocodes; a move to a tapped
            // row keeps the current list.
            if (!moveToLocationing) {
                mRequestAddressRetryMaxCount = MAX_RETRY_COUNT_REQUEST_ADDRESS;
                requestAddress();
            }
            if (moveToCurrentLocation) {
                mRequestLocaltion.setImageResource(R.drawable.location_gps_requested);
            } else {
                mRequestLocaltion.setImageResource(R.drawable.location_gps_request);
            }

            //判断是否重新定位获取的
            if (moveToCurrentLocation) {
                isCurrentLocation = true;
            } else {
                if (!moveToLocationing) {
                    isCurrentLocation = false;
                }
            }
        }
    };

    private void refreshLocationMarker(ClientLatLng location) {
        // The marker is created on the first fix and only moved afterwards, so there is never more
        // than one.
        if (mLocationMarker == null) {
            MarkerOptions locationMarkerOptions = new MarkerOptions();
            locationMarkerOptions.position(new LatLng(location.latitude, location.longitude));
            locationMarkerOptions.anchor(0.5f, 0.5f);
            locationMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.location_marker));
            mLocationMarker = mAMap.addMarker(locationMarkerOptions);
        } else {
            mLocationMarker.setPosition(new LatLng(location.latitude, location.longitude));
        }
        // Marks the coming camera stop as a move to the device position, so it geocodes and shows
        // the requested GPS icon.
        moveToCurrentLocationing = true;
        moveToLocationing = false;
        mAMap.animateCamera(CameraUpdateFactory.changeLatLng(new LatLng(location.latitude, location.longitude)), 300, new AMap.CancelableCallback() {

            @Override
            public void onFinish() {
                // The zoom waits until the 300 ms pan has finished; a cancelled pan leaves the
                // zoom unchanged.
                mAMap.animateCamera(CameraUpdateFactory.zoomTo(16f));
            }

            @Override
            public void onCancel() {
            }
        });
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("位置");
        mTitleBar.setRightView("发送");
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
        mTitleBar.setRightViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // Only the name and coordinates are returned; the coordinates stay in millionths
                // of a degree.
                if (mChoiceLocation != null) {
                    Location location = new Location();
                    location.address = mChoiceLocation.name;
                    location.lat = mChoiceLocation.lat;
                    location.lng = mChoiceLocation.lng;
                    Intent data = new Intent();
                    data.putExtra(RESULT_NAME_FROM_CHOOSE, location);
                    setResult(Activity.RESULT_OK, data);
                    finish();
                } else {
                    ToastUtils.show(getContext(), "定位失败");
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_SEARCH_LOCATION:
                if(resultCode == Activity.RESULT_OK && data != null){
                    POIBean poiBean = (POIBean) data.getSerializableExtra(RESULT_NAME_FROM_CHOOSE);
                    // The searched place becomes the head row and pages of nearby places are
                    // loaded around it, as after a geocode.
                    if (poiBean != null) {
                        this.mChoiceLocation = poiBean;
                        mChoicePosition = 0;
                        mLocations.clear();
                        mLocations.add(mChoiceLocation);
                        mLocationsRecyclerAdapter.notifyDataSetChanged();
                        mPageNextNo = 1;
                        loadData(mChoiceLocation.lat, mChoiceLocation.lng);

                        // Both flags are false, so the camera stop calls requestAddress; because
                        // the centre is then close to the searched place, the distance check skips
                        // the lookup and the searched name stays.
                        moveToCurrentLocationing = false;
                        moveToLocationing = false;
                        mAMap.animateCamera(CameraUpdateFactory.changeLatLng(new LatLng(poiBean.lat / 1000000F, poiBean.lng / 1000000F)), 300, null);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void requestAddress() {
        AsyncExecutor.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                // Runs on the executor thread and reads the camera target at that moment, so each
                // retry uses the current centre.
                final LatLng center = mAMap.getCameraPosition().target;
                // Skips the lookup when the centre lies within 100, by
                // LocationUtils.calculateDistance, of the current choice. For example, a choice at
                // lat 39900000 is compared as 39.9 degrees.
                if (center != null  && (mChoiceLocation == null || LocationUtils.calculateDistance(mChoiceLocation.lat / 1000000F, mChoiceLocation.lng / 1000000F, center.latitude, center.longitude).intValue() > 100)) {
                    final LatLonPoint latLonPoint = new LatLonPoint(center.latitude, center.longitude);
                    GeocodeSearch geocoderSearch = new GeocodeSearch(getContext());
                    geocoderSearch.setOnGeocodeSearchListener(mOnGeocodeSearchListener);
                    // Asks for an address within a radius of 1.0 around the centre, using AMap
                    // coordinates.
                    RegeocodeQuery regeocodeQuery = new RegeocodeQuery(latLonPoint, 1.0f, GeocodeSearch.AMAP);
                    try {
                        // getFromLocation blocks, which is why this runs on the executor; the
                        // result goes to requestAddressed rather than to the listener.
                        RegeocodeAddress regeocodeAddress = geocoderSearch.getFromLocation(regeocodeQuery);
                        if (regeocodeAddress != null && !TextUtils.isEmpty(regeocodeAddress.getFormatAddress())) {
                            // The query point is turned back into millionths of a degree: 39.9
                            // becomes 39900000.
                            requestAddressed(regeocodeAddress.getFormatAddress(), (long)(regeocodeQuery.getPoint().getLatitude() * 1000000L), (long)(regeocodeQuery.getPoint().getLongitude() * 1000000L));
                        } else {
                            // An empty or missing formatted address still yields a head row, with
                            // the placeholder name.
                            requestAddressed("[未知位置]", (long)(regeocodeQuery.getPoint().getLatitude() * 1000000L), (long)(regeocodeQuery.getPoint().getLongitude() * 1000000L));
                        }
                    } catch (Exception e) {
                        // When no retries are left, the point is kept with the placeholder name
                        // instead of being dropped.
                        if (mRequestAddressRetryMaxCount == 0) {
                            requestAddressed("[未知位置]", (long)(regeocodeQuery.getPoint().getLatitude() * 1000000L), (long)(regeocodeQuery.getPoint().getLongitude() * 1000000L));
                        } else {
                            mRequestAddressRetryMaxCount--;
                            // Each retry goes back through the executor as a new task and rechecks
                            // the distance.
                            requestAddress();
                        }
                    }
                }
            }

        });
    }

    private GeocodeSearch.OnGeocodeSearchListener mOnGeocodeSearchListener = new GeocodeSearch.OnGeocodeSearchListener() {

        @Override
        public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {
        }

        @Override
        public void onRegeocodeSearched(final RegeocodeResult regeocodeResult, int rCode) {
            // A result code of 0 counts as success; other codes use the same retry countdown as
            // requestAddress.
            if (rCode == 0) {
                RegeocodeAddress addressObj = regeocodeResult.getRegeocodeAddress();
                if (addressObj != null) {
                    POIBean centerLocation = new POIBean();
                    centerLocation.name = addressObj.getFormatAddress();
                    centerLocation.lat  = (long)(regeocodeResult.getRegeocodeQuery().getPoint().getLatitude() * 1000000L);
                    centerLocation.lng  = (long)(regeocodeResult.getRegeocodeQuery().getPoint().getLongitude() * 1000000L);
                    // Replaces the list with the new head row and starts paging from page 1, the
                    // same reset as in requestAddressed.
                    mChoiceLocation = centerLocation;
                    mChoicePosition = 0;
                    mLocations.clear();
                    mLocations.add(mChoiceLocation);
                    mLocationsRecyclerAdapter.notifyDataSetChanged();
                    mPageNextNo = 1;
                    loadData(mChoiceLocation.lat, mChoiceLocation.lng);
                }
            } else {
                if (mRequestAddressRetryMaxCount == 0) {
                    POIBean centerLocation = new POIBean();
                    centerLocation.name = "[未知位置]";
                    centerLocation.lat  = (long)(regeocodeResult.getRegeocodeQuery().getPoint().getLatitude() * 1000000L);
                    centerLocation.lng  = (long)(regeocodeResult.getRegeocodeQuery().getPoint().getLongitude() * 1000000L);
                    mChoiceLocation = centerLocation;
                    mChoicePosition = 0;
                    mLocations.clear();
                    mLocations.add(mChoiceLocation);
                    mLocationsRecyclerAdapter.notifyDataSetChanged();
                    mPageNextNo = 1;
                    loadData(mChoiceLocation.lat, mChoiceLocation.lng);
                } else {
                    mRequestAddressRetryMaxCount--;
                    requestAddress();
                }
            }
        }

    };

    private void requestAddressed(final String address, final long lat, final long lng) {
        // Called from the executor thread, so the list and adapter changes are posted to the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                POIBean centerLocation = new POIBean();
                centerLocation.name = address;
                centerLocation.lat = lat;
                centerLocation.lng = lng;
                mChoiceLocation = centerLocation;
                mChoicePosition = 0;
                mLocations.clear();
                mLocations.add(mChoiceLocation);
                mLocationsRecyclerAdapter.notifyDataSetChanged();
                mPageNextNo = 1;
                // The new head row is in mLocations before loadData runs, so loadData captures it
                // as the head that responses must match.
                loadData(mChoiceLocation.lat, mChoiceLocation.lng);
            }
        });
    }

    private void loadData(long lag, long lng) {
        // Identifies which head row this request belongs to; a newer head row (after a pan or a
        // search) makes this response stale.
        final POIBean listHead = mLocations.isEmpty() ? null : mLocations.get(0);
        ChatController.getInstance().listPOI(getLoginAccount(), lag, lng, mPageNextNo, mPageSize, new Listener<GetPOIListBean>() {

            @Override
            public void onStart(Controller controller) {
                // A later page shows the footer spinner; the first page shows the full-screen
                // progress wheel and hides the footer.
                if (mPageNextNo > 1) {
                    mLoadMoreView.setVisibility(View.VISIBLE);
                    mLoadMoreView.loadMoreText();
                } else {
                    mLoadMoreView.setVisibility(View.GONE);
                    mProgressWheel.setVisibility(View.VISIBLE);
                }
                isLoading = true;
            }

            @Override
            public void onNext(Controller controller, GetPOIListBean list, Object... args) {
                // Compared by identity: if the list was reset since the request began, the
                // response is ignored and neither the page number nor isLoading changes.
                if (mLocations.isEmpty() || mLocations.get(0) != listHead) {
                    return;
                }
                if (list != null) {
                    if (list.placeList != null && !list.placeList.isEmpty()) {
                        if (mPageNextNo == 1) {
                            // On page 1 the first returned place is dropped; row 0 is already
                            // taken by the head row.
                            list.placeList.remove(0);
                        }
                        mLocations.addAll(list.placeList);
                        mLocationsRecyclerAdapter.notifyDataSetChanged();
                    }
                    if (list.placeList == null || list.placeList.isEmpty()) {
                        mLoadMoreAttacher.setLoadMoreEnabled(false);
                    } else if (mLocations.size() >= list.count){
                        mLoadMoreAttacher.setLoadMoreEnabled(false);
                    } else {

                        mLoadMoreAttacher.setLoadMoreEnabled(true);
                        // Restarts Mugen's scroll watching so that the next page can be triggered.
                        mLoadMoreAttacher.start();
                    }
                }
                mProgressWheel.setVisibility(View.GONE);
                mLoadMoreView.noMoreText();
                // Advanced even when the list is null, so the next load-more asks for the
                // following page.
                ++mPageNextNo;
                isLoading = false;
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                ToastUtils.show(getContext(), error.getDetail());
                mProgressWheel.setVisibility(View.GONE);
                mLoadMoreView.noMoreText();
                isLoading = false;
                // The page number is not advanced on error, so the next scroll to the end asks for
                // the same page again.
                mLoadMoreAttacher.setLoadMoreEnabled(true);
            }

        });
    }

    private void setLayerMapType(boolean isNight) {
        // false selects the normal map type and true selects the night type.
        if (!isNight) {
            mAMap.setMapType(AMap.MAP_TYPE_NORMAL);
        } else {
            mAMap.setMapType(AMap.MAP_TYPE_NIGHT);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Forwarded so that the map view can restore its own state in onCreate.
        mAMapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mAMapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mAMapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mAMapView.onLowMemory();
    }

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // the load-more footer is not a location
            if (position >= mLocations.size()) {
                return;
            }
            mChoiceLocation = mLocationsRecyclerAdapter.getItem(position);
            mChoicePosition = position;
            // Stops the coming camera stop from geocoding and replacing the list the user is
            // picking from.
            moveToLocationing = true;
            // Tapping the head row while it holds the device position keeps the GPS button in its
            // requested state.
            if (position == 0 && isCurrentLocation) {
                moveToCurrentLocationing = true;
            }
            mAMap.animateCamera(CameraUpdateFactory.changeLatLng(new LatLng(mChoiceLocation.lat / 1000000F, mChoiceLocation.lng / 1000000F)), 300, null);
            // Redraws the rows so that the choice flag moves to the tapped row.
            mLocationsRecyclerAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Reads mLocations directly, so every change to that list must be followed by
     * notifyDataSetChanged on the UI thread.
     */
    private class UsersRecyclerAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mLocations.size();
        }

        @Override
        public POIBean getItem(int position) {
            return mLocations.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Returns 0 for every row; the click listener uses the position, not the id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LocationViewHolder holder;
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.location_list_item, null);
                holder = new LocationViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (LocationViewHolder) convertView.getTag();
            }
            POIBean location = getItem(position);
            // The head row shows only its name, because that name already holds the formatted
            // address; other rows also show their address.
            if (position == 0) {
                holder.title.setText(location.name);
                holder.address.setVisibility(View.GONE);
            } else {
                holder.title.setText(location.name);
                holder.address.setText(location.address);
                holder.address.setVisibility(View.VISIBLE);
            }
            // Exactly one row, mChoicePosition, shows the flag; rows that are reused get their
            // flag visibility reset here.
            if (position == mChoicePosition) {
                holder.choiceFlag.setVisibility(View.VISIBLE);
            } else {
                holder.choiceFlag.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    /**
     * Caches the three child views of a location_list_item row so that getView does not look them
     * up again.
     */
    private class LocationViewHolder {

        public TextView title;

        public TextView address;

        public View choiceFlag;

        public LocationViewHolder(View view) {
            title = (TextView) view.findViewById(R.id.title);
            address = (TextView) view.findViewById(R.id.address);
            choiceFlag = view.findViewById(R.id.choice_flag);
        }

    }
}

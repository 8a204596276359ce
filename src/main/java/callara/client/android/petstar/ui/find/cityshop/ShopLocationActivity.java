/*
 * Shows the shops handed over by the launching screen as markers on a map, together with a marker
 * for the user's last known location, and reloads shops from the server whenever the camera
 * settles more than 5000 metres from the point of the last load. The launch methods pack the shop
 * list, optional coordinates, category and city into the intent, and onCreate unpacks them.
 * onPostCreate draws the shop markers and asks LocationModule for a location, and its success or
 * error callback moves the camera. Camera movement feeds loadData, whose result goes through
 * setList to clear and redraw every marker. mMoveToCurrentLocationing is shared between the camera
 * animation callbacks and the camera listener to decide which icon the location button shows.
 */
package callara.client.android.petstar.ui.find.cityshop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import callara.client.android.library.bean.BusinessBean;
import callara.client.android.library.bean.BusinessListBean;
import callara.client.android.library.controller.CityServiceController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.location.ClientLatLng;
import callara.client.android.library.location.ClientLocationStore;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.module.LocationModule;
import callara.client.android.petstar.ui.publicview.LocationMarkerView;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.DeviceUtils;
import callara.client.android.utils.IntentUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.corelibrary.EventBusUtil;

public class ShopLocationActivity extends PetstarActivity {
    /**
     * Intent extra keys; the launch overloads and onCreate must use the same strings or onCreate
     * falls back to its defaults.
     */
    private static final String BUSINESS_LIST = "businessList";
    private static final String LOCATION_LATITUDE = "location_latitude";
    private static final String LOCATION_LONGITUDE = "location_longitude";
    private static final String BUSINESS_CATEGORYID = "business_categoryid";
    private static final String BUSINESS_CITYID = "business_cityid";

    private TitleBar mTitleBar;

    private MapView mAMapView;
    private AMap mAMap;
    /**
     * 地图当期显示级别
     */
    private float mCameraZoom = 0f;
    /**
     * 是否正在移动到当前位置中
     */
    private boolean mMoveToCurrentLocationing = false;
    /**
     * Location button; its icon switches between the "requested" and "request" drawables depending
     * on whether the camera was last centred on the user.
     */
    private ImageView mRequestLocaltion;
    /**
     * Single marker for the user's position, moved rather than re-added; it is set to null in
     * setList because mAMap.clear() removes it from the map.
     */
    private Marker mLocationMarker;
    /**
     * Shop marker that currently shows the expanded name-and-address bitmap; a second tap on this
     * same marker opens the shop details.
     */
    private Marker mLastClickMarker;

    private List<BusinessBean> mBusinessList;
    /**
     * -1 when the launcher passed no coordinates, and onGetClientLocation checks for that value.
     */
    private double mLatitude;
    private double mLongitude;
    private long mCategoryId;
    private int mCityId;

    /**
     * Newest shop-list request; it is cancelled before a new one starts and in finish, so only the
     * latest response can redraw the map.
     */
    private Controller mLastGetMapListController;

    /**
     * Without coordinates onCreate reads -1 for both, so the camera centres on the user's own
     * location. The list is cast to Serializable, so a list implementation that is not
     * Serializable fails here with a ClassCastException.
     */
    public static void launch(Activity activity, List<BusinessBean> businessList, long categoryId, int cityId) {
        if (activity != null) {
            Intent intent = new Intent(activity, ShopLocationActivity.class);
            intent.putExtra(BUSINESS_LIST, (Serializable) businessList);
            intent.putExtra(BUSINESS_CATEGORYID, categoryId);
            intent.putExtra(BUSINESS_CITYID, cityId);
            activity.startActivity(intent);
        }
    }

    public static void launch(Activity activity, List<BusinessBean> businessList, double latitude, double longitude, long categoryId, int cityId) {
        if (activity != null) {
            Intent intent = new Intent(activity, ShopLocationActivity.class);
            // The list is optional here; onCreate replaces a missing list with an empty one.
            if(businessList != null){
                intent.putExtra(BUSINESS_LIST, (Serializable) businessList);
            }
            intent.putExtra(LOCATION_LATITUDE, latitude);
            intent.putExtra(LOCATION_LONGITUDE, longitude);
            intent.putExtra(BUSINESS_CATEGORYID, categoryId);
            intent.putExtra(BUSINESS_CITYID, cityId);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCityId = getIntent().getIntExtra(BUSINESS_CITYID, 0);
        mLatitude = getIntent().getDoubleExtra(LOCATION_LATITUDE, -1);
        mLongitude = getIntent().getDoubleExtra(LOCATION_LONGITUDE, -1);
        mCategoryId = getIntent().getLongExtra(BUSINESS_CATEGORYID, -1);
        mBusinessList = (List<BusinessBean>) getIntent().getSerializableExtra(BUSINESS_LIST);
        // A missing category id reads as -1, so the screen closes before any layout or map is
        // created.
        if (mCategoryId < 0) {
            finish();
            return;
        }

        // Guarantees a non-null list, so addShopLocationMarkers and setList can iterate and clear
        // it without checks.
        if(mBusinessList == null){
            mBusinessList = new ArrayList<BusinessBean>();
        }

        // Registered before the location request in onPostCreate, which reaches it through
        // getLocationModule().
        registerModule(LocationModule.class);
        setContentView(R.layout.activity_shop_location);

        initTitleBar();
        initView(savedInstanceState);
        setListener();
    }

    private void initTitleBar(){
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("地图模式");
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
    }

    private void initView(Bundle savedInstanceState){
        mAMapView = (MapView) findViewById(R.id.mapview);
        // MapView must get onCreate with the saved state before getMap; the other lifecycle calls
        // are forwarded in onResume, onPause, onSaveInstanceState and onDestroy.
        mAMapView.onCreate(savedInstanceState);
        mAMap = mAMapView.getMap();
        mAMap.setMyLocationEnabled(false);// 是否可触发定位并显示定位层
        // The built-in location button is off because the user's position is drawn by
        // mLocationMarker and recentred through mRequestLocaltion.
        mAMap.getUiSettings().setMyLocationButtonEnabled(false);
        mAMap.getUiSettings().setZoomControlsEnabled(false);
        mAMap.getUiSettings().setCompassEnabled(false);
        mAMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
        mAMap.setOnCameraChangeListener(mOnCameraChangeListener);

        mRequestLocaltion = (ImageView) findViewById(R.id.request_location);
        mRequestLocaltion.setOnClickListener(new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                // With GPS off, a dialog offers the system settings; if no activity can handle
                // that intent, the dialog closes and a toast asks the user to switch GPS on by
                // hand. With GPS on, the camera recentres on the last known location.
                if (!DeviceUtils.isOpenGPS(ShopLocationActivity.this.getContext())) {
                    getDialogModule().showTwoButtonDialog(null, "打开GPS可以更精确的帮你定位噢", "去打开",
                            "取消", false, new MaterialDialog.SingleButtonCallback() {

                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            Intent GPSIntent = IntentUtils.openGPS();
                            if (IntentUtils.isIntentAvailable(getContext(), GPSIntent)) {
                                startActivity(GPSIntent);
                            } else {
                                getDialogModule().dismissDialog();
                                ToastUtils.show(getContext(), "请手动打开设置->位置中的GPS定位开关!", Toast.LENGTH_LONG);
                            }

                        }
                    }, null);
                } else {
                    addUserLocationMarker();
                }
            }
        });
    }

    private void setListener(){
        mAMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(final Marker clickMarker) {
                // Only shop markers carry a BusinessBean (set in addShopLocationMarkers); the user
                // marker has none, so taps on it are ignored.
                Object object = clickMarker.getObject();
                if(object != null && object instanceof BusinessBean) {
                    final BusinessBean clickBean = (BusinessBean) object;
                    // Markers are compared by id, so only a repeated tap on the already expanded
                    // marker opens ShopDetailActivity.
                    if(mLastClickMarker != null && clickMarker.getId().equals(mLastClickMarker.getId())){
                        ShopDetailActivity.launch(getActivity(), clickBean.id, clickBean);
                    }else{
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // Restores the plain icon on the previously expanded marker so
                                // that at most one shop shows its name and address.
                                if(mLastClickMarker != null){
                                    mLastClickMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.choice_location_marker));
                                }
                                mLastClickMarker = clickMarker;

                                // The expanded icon is a bitmap rendered from a LocationMarkerView
                                // holding the shop's name and address.
                                LocationMarkerView locationMarkerView = new LocationMarkerView(getContext());
                                locationMarkerView.setTitle(clickBean.name);
                                locationMarkerView.setAddress(clickBean.address);
                                Bitmap locationMarkerBitmap = locationMarkerView.getBitmap();
                                clickMarker.setIcon(BitmapDescriptorFactory.fromBitmap(locationMarkerBitmap));
                            }
                        }, 500);
                    }
                }
                // Returning false leaves the map's own marker-click handling in place after this
                // listener.
                return false;
            }
        });
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        // Shop markers are drawn before the location request, so they appear even if the location
        // cannot be found.
        addShopLocationMarkers();
        getLocationModule().getClientLocation(false, false, true, true);
    }

    @Override
    public void onGetClientLocation(ClientLatLng clientLatLng, boolean isCache) {
        // Coordinates from the launcher take priority: the camera goes there and the button shows
        // the "request" icon. Without them the camera goes to the user with the "requested" icon.
        // A real coordinate equal to -1 would be taken as absent.
        if (mLatitude != -1 && mLongitude != -1) {
            addUserLocationMarker(false, mLatitude, mLongitude);
        } else {
            addUserLocationMarker();
        }
    }

    @Override
    public void onGetClientLocationError(ClientException e) {
        // The toast only appears when no earlier location is cached.
        ClientLatLng clientLatLng = ClientLocationStore.getInstance().getLastClientLatLng();
        if (clientLatLng == null) {
            ToastUtils.show(getContext(), "未获取到您的位置,请检查定位设置或权限");
        }
        // Here the camera only moves if both passed coordinates are positive; for example 31.2,
        // 121.5 pans there, then zooms to level 13 over 1000 ms.
        if (mLatitude > 0 && mLongitude > 0) {
            mAMap.animateCamera(CameraUpdateFactory.changeLatLng(new LatLng(mLatitude, mLongitude)), new AMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    mAMap.animateCamera(CameraUpdateFactory.zoomTo(13), 1000, null);
                }

                @Override
                public void onCancel() {

                }
            });
        }
    }

    //添加门店标记
    private void addShopLocationMarkers(){
        // One marker per shop at its latitude and longitude, with the shop bean attached as the
        // marker object that the click listener reads back.
        for(BusinessBean bean : mBusinessList){
            MarkerOptions markerOptions = new MarkerOptions();
            LatLng latLng = new LatLng(bean.getLat(), bean.getLng());
            markerOptions.position(latLng);
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.choice_location_marker));
            Marker marker = mAMap.addMarker(markerOptions);
            marker.setObject(bean);
        }
    }

    /**
     * Centres on the user's own last location; does nothing when no location has been cached yet.
     */
    private void addUserLocationMarker() {
        ClientLatLng clientLatLng = ClientLocationStore.getInstance().getLastClientLatLng();
        if (clientLatLng != null) {
            addUserLocationMarker(true, clientLatLng.latitude, clientLatLng.longitude);
        }
    }

    /**
     * The user marker always goes to the last cached location, while the camera goes to the given
     * coordinates, which may be elsewhere.
     */
    private void addUserLocationMarker(final boolean moveToCurrentLocationing, final double moveToCameraLatitude, final double moveToCameraLongitude) {
        ClientLatLng clientLatLng = ClientLocationStore.getInstance().getLastClientLatLng();
        if (clientLatLng != null) {
            if (mLocationMarker == null) {
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(new LatLng(clientLatLng.latitude, clientLatLng.longitude));
                markerOptions.anchor(0.5f, 0.5f);
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.location_marker));
                mLocationMarker = mAMap.addMarker(markerOptions);
            } else {
                mLocationMarker.setPosition(new LatLng(clientLatLng.latitude, clientLatLng.longitude));
            }

            // Pans over 300 ms first; the zoom step runs only after the pan finishes.
            mAMap.animateCamera(CameraUpdateFactory.changeLatLng(new LatLng(moveToCameraLatitude, moveToCameraLongitude)), 300, new AMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    // First centring: mCameraZoom is still 0, so it becomes 13 and the map zooms.
                    // The flag is set before the zoom so the camera listener, firing during the
                    // animation, does not reset the button icon that the zoom callback sets.
                    if (mCameraZoom == 0f) {
                        mCameraZoom = 13;
                        mMoveToCurrentLocationing = moveToCurrentLocationing;
                        mAMap.animateCamera(CameraUpdateFactory.zoomTo(mCameraZoom), new AMap.CancelableCallback() {

                            @Override
                            public void onFinish() {
                                // The flag is read and then cleared, so later camera moves made by
                                // the user switch the icon back to "request".
                                boolean lastmMoveToCurrentLocationing = mMoveToCurrentLocationing;
                                mMoveToCurrentLocationing = false;
                                if (lastmMoveToCurrentLocationing) {
                                    mRequestLocaltion.setImageResource(R.drawable.location_gps_requested);
                                } else {
                                    mRequestLocaltion.setImageResource(R.drawable.location_gps_request);
                                }
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                    } else if (mAMap.getCameraPosition().zoom == mCameraZoom) {
                        // Reached only while the camera is still at zoom 13; if the user has
                        // zoomed elsewhere, nothing runs after the pan and the icon stays as the
                        // camera listener left it.
                        mMoveToCurrentLocationing = moveToCurrentLocationing;
                        mAMap.animateCamera(CameraUpdateFactory.zoomTo(mCameraZoom), new AMap.CancelableCallback() {

                            @Override
                            public void onFinish() {
                                boolean lastmMoveToCurrentLocationing = mMoveToCurrentLocationing;
                                mMoveToCurrentLocationing = false;
                                if (lastmMoveToCurrentLocationing) {
                                    mRequestLocaltion.setImageResource(R.drawable.location_gps_requested);
                                } else {
                                    mRequestLocaltion.setImageResource(R.drawable.location_gps_request);
                                }
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                    }
                }

                @Override
                public void onCancel() {

                }
            });

        }
    }

    /**
     * mAMap.clear() removes every marker, including the user marker, so mLocationMarker is nulled
     * and addUserMarker creates a new one instead of moving a removed one.
     */
    private void setList(List<BusinessBean> mList){
        mBusinessList.clear();
        mBusinessList.addAll(mList);
        mAMap.clear();
        addShopLocationMarkers();
        mLocationMarker = null;
        addUserMarker();
    }

    /**
     * Same marker logic as addUserLocationMarker but without moving the camera, so a reload does
     * not pull the view away from where the user dragged it.
     */
    private void addUserMarker(){
        ClientLatLng clientLatLng = ClientLocationStore.getInstance().getLastClientLatLng();
        if (clientLatLng != null) {
            if (mLocationMarker == null) {
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(new LatLng(clientLatLng.latitude, clientLatLng.longitude));
                markerOptions.anchor(0.5f, 0.5f);
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.location_marker));
                mLocationMarker = mAMap.addMarker(markerOptions);
            } else {
                mLocationMarker.setPosition(new LatLng(clientLatLng.latitude, clientLatLng.longitude));
            }
        }
    }

    private AMap.OnCameraChangeListener mOnCameraChangeListener = new AMap.OnCameraChangeListener() {
        @Override
        public void onCameraChange(CameraPosition cameraPosition) {
        }

        // Camera centre of the last load. The first settle only records it, so no request is sent
        // for the initial position.
        private LatLng mLastTarget = null;

        @Override
        public void onCameraChangeFinish(CameraPosition cameraPosition) {
            // A camera move that is not part of centring on the user switches the button back to
            // its "request" icon.
            if (!mMoveToCurrentLocationing) {
                mRequestLocaltion.setImageResource(R.drawable.location_gps_request);
            }

            if(mLastTarget != null){
                // The distance is measured from the last load point, not from the previous settle:
                // three drags of 2 km in the same direction stay at 2000 and 4000, and trigger a
                // load at 6000.
                float distance = AMapUtils.calculateLineDistance(cameraPosition.target, mLastTarget);
                if(distance > 5000){
                    // Coordinates go to the server as integer millionths of a degree; for example
                    // 31.230416 becomes 31230416, with the cast dropping any remaining fraction.
                    long lat = (long)(cameraPosition.target.latitude * 1E6);
                    long lng = (long)(cameraPosition.target.longitude * 1E6);
                    loadData(lat, lng);
                    mLastTarget = cameraPosition.target;
                }
            }else{
                mLastTarget = cameraPosition.target;
            }
        }
    };

    private void loadData(long lat, long lng){
        // Cancelling the older request keeps a slow earlier response from overwriting the markers
        // of a newer area.
        if(mLastGetMapListController != null){
            mLastGetMapListController.cancelController();
            mLastGetMapListController = null;
        }

        mLastGetMapListController = CityServiceController.getInstance().getBusinessMapList(getLoginAccount(), mCategoryId, mCityId, lat, lng, 20, new Listener<BusinessListBean>() {
            @Override
            public void onNext(Controller controller, BusinessListBean result, Object... otherResults) {
                if(result != null){
                    // A null or empty response leaves the current markers and list as they are.
                    if(result.businessList != null && !result.businessList.isEmpty()){
                        setList(result.businessList);
                    }
                }
            }
        });
    }

    @Override
    public void finish() {
        // The request is cancelled so its callback cannot redraw after the screen closes; the
        // instance is also unregistered from the common event bus.
        super.finish();
        if(mLastGetMapListController != null){
            mLastGetMapListController.cancelController();
            mLastGetMapListController = null;
        }
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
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
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mAMapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mAMapView stays null when onCreate finished early because of a missing category id.
        if (mAMapView != null) {
            mAMapView.onDestroy();
        }
    }
}

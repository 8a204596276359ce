/*
 * Shows one shop's position on an AMap map as a bitmap marker carrying the shop's name and
 * address, plus a marker for the user's own position that is created once and then moved. The shop
 * arrives as a serialized BusinessInfoBean in the launching Intent, and without it the screen
 * closes in onCreate before any view is built. onCreate registers LocationModule and builds the
 * title bar and map. onPostCreate then places the shop marker and asks the location module for a
 * position, whose result comes back through onGetClientLocation or onGetClientLocationError. The
 * locate button and the title bar's navigate action both read the last stored position, and fall
 * back to a GPS prompt or a toast when none is stored.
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
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import callara.client.android.library.http.bean.BusinessInfoBean;
import callara.client.android.library.location.ClientLatLng;
import callara.client.android.library.location.ClientLocation;
import callara.client.android.library.location.ClientLocationStore;
import callara.client.android.library.statistics.ServicesStatistics;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.module.LocationModule;
import callara.client.android.petstar.ui.location.NavigationUtils;
import callara.client.android.petstar.ui.publicview.LocationMarkerView;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.DeviceUtils;
import callara.client.android.utils.IntentUtils;

import yourpet.client.android.corelibrary.EventBusUtil;

public class ShopDetailLocationActivity extends PetstarActivity {
    /**
     * Extra key written by launch and read by onCreate; both sides must use the same key for the
     * bean to arrive.
     */
    private static final String BUSINESSINFO = "businessInfoBean";

    private TitleBar mTitleBar;
    private MapView mAMapView;
    private AMap mAMap;

    private Marker mMarker;
    private ImageView mRequestLocaltion;
    /**
     * Set by the locate button just before it animates the camera, then read and cleared by
     * onCameraChangeFinish to pick the button's icon.
     */
    private boolean mMoveToCurrentLocationing = false;
    private BusinessInfoBean mBusinessInfoBean;

    /**
     * Does nothing when activity is null. The bean is read back with getSerializableExtra, so it
     * travels as a Serializable extra.
     */
    public static void launch(Activity activity, BusinessInfoBean businessInfoBean) {
        if (activity != null) {
            Intent intent = new Intent(activity, ShopDetailLocationActivity.class);
            intent.putExtra(BUSINESSINFO, businessInfoBean);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBusinessInfoBean = (BusinessInfoBean)getIntent().getSerializableExtra(BUSINESSINFO);
        // The null check runs before registerModule and setContentView, so a missing extra leaves
        // no module registered and no layout set.
        if (mBusinessInfoBean == null) {
            finish();
            return;
        }

        // Must be registered here so that getLocationModule works when onPostCreate asks for a
        // position.
        registerModule(LocationModule.class);

        setContentView(R.layout.activity_shop_location);

        initTitleBar();
        initView(savedInstanceState);
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("商家地址");
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
        mTitleBar.setRightView("导航");
        mTitleBar.setRightViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // Navigation is attempted first and the statistic event is recorded afterwards,
                // whether or not navigation succeeded.
                navigation();
                ServicesStatistics.addStatisticEvent(10069);
            }
        });
    }

    private void initView(Bundle savedInstanceState) {
        mAMapView = (MapView)findViewById(R.id.mapview);
        // The saved bundle is handed to the MapView here and written back in onSaveInstanceState,
        // so the map view can restore its own state.
        mAMapView.onCreate(savedInstanceState);
        mAMap = mAMapView.getMap();
        // The map's built-in locate button, zoom controls and compass are turned off; the layout's
        // request_location button takes over the locate action.
        mAMap.getUiSettings().setMyLocationButtonEnabled(false);
        mAMap.getUiSettings().setZoomControlsEnabled(false);
        mAMap.getUiSettings().setCompassEnabled(false);
        mAMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
        mAMap.setOnCameraChangeListener(mOnCameraChangeListener);

        mRequestLocaltion = (ImageView)findViewById(R.id.request_location);
        mRequestLocaltion.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // Uses only the last stored position and starts no new fix. With a position, the
                // camera pans there in 300 ms and the flag is set so the pan's end shows the
                // requested icon. Without one, a GPS prompt appears if GPS is off, and a toast
                // appears otherwise.
                ClientLatLng clientLatLng = ClientLocationStore.getInstance().getLastClientLatLng();
                if (clientLatLng != null) {
                    mMoveToCurrentLocationing = true;
                    mAMap.animateCamera(CameraUpdateFactory.changeLatLng(new LatLng(clientLatLng.latitude, clientLatLng.longitude)),
                            300, null);
                } else {
                    if (!DeviceUtils.isOpenGPS(getContext())) {
                        getDialogModule().showTwoButtonDialog(null, "打开GPS可以更精确的帮你定位噢",
                                "去打开", "取消", false,
                                new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog,
                                                        @NonNull DialogAction which) {
                                        // The settings screen opens only when some activity can
                                        // handle the intent; otherwise the dialog closes and the
                                        // user is told to switch GPS on by hand.
                                        Intent GPSIntent = IntentUtils.openGPS();
                                        if (IntentUtils.isIntentAvailable(getContext(), GPSIntent)) {
                                            startActivity(GPSIntent);
                                        } else {
                                            getDialogModule().dismissDialog();
                                            ToastUtils.show(getContext(), "请手动打开设置->位置中的GPS定位开关!", Toast.LENGTH_LONG);
                                        }
                                    }
                                }, null);
                        // Returning here keeps the toast below from showing on top of the GPS
                        // dialog.
                        return;
                    }
                    ToastUtils.show(getContext(), "未获取到您的位置,请检查定位设置或权限");
                }
            }
        });
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();

        // Relies on mAMap from initView, so it only works after onCreate has built the map.
        addShopLocationMark();
        // The position comes back asynchronously through onGetClientLocation or
        // onGetClientLocationError below.
        getLocationModule().getClientLocation(false, false, true);
    }

    /**
     * 在地图上添加商家的覆盖物
     */
    private void addShopLocationMark() {
        // Unlike the user marker, the shop marker is not kept in a field. Its icon is the bitmap
        // rendered from a LocationMarkerView that holds the shop's name and address.
        MarkerOptions markerOptions = new MarkerOptions();
        LatLng latLng = new LatLng(mBusinessInfoBean.getLat(), mBusinessInfoBean.getLng());
        markerOptions.position(latLng);
        LocationMarkerView locationMarkerView = new LocationMarkerView(getContext());
        locationMarkerView.setAddress(mBusinessInfoBean.address);
        locationMarkerView.setTitle(mBusinessInfoBean.name);
        Bitmap bmo = locationMarkerView.getBitmap();
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bmo));
        mAMap.addMarker(markerOptions);

        // Pans to the shop, and only when that pan finishes, zooms to level 13 over 1000 ms; a
        // cancelled pan reaches the empty onCancel, so no zoom follows.
        mAMap.animateCamera(CameraUpdateFactory.changeLatLng(new LatLng(mBusinessInfoBean.getLat(), mBusinessInfoBean.getLng())), new AMap.CancelableCallback() {
            @Override
            public void onFinish() {
                mAMap.animateCamera(CameraUpdateFactory.zoomTo(13), 1000, null);
            }

            @Override
            public void onCancel() {

            }
        });
    }

    @Override
    public void onGetClientLocation(ClientLatLng clientLatLng, boolean isCache) {
        // Cached and fresh results are treated alike, since isCache is ignored.
        addUserLocationMarker(clientLatLng);
    }

    @Override
    public void onGetClientLocationError(ClientException e) {
        // The toast shows only when no stored position exists either. If one exists, the error is
        // silent and any user marker already placed stays where it is.
        ClientLatLng clientLatLng = ClientLocationStore.getInstance().getLastClientLatLng();
        if (clientLatLng == null) {
            ToastUtils.show(getContext(), "未获取到您的位置,请检查定位设置或权限");
        }
    }

    /**
     * 在地图上添加用户位置的覆盖物
     */
    private void addUserLocationMarker(ClientLatLng clientLatLng) {
        // The first fix creates a marker centred on the point (anchor 0.5, 0.5); later fixes only
        // move it, so the map holds at most one user marker.
        if (mMarker == null) {
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(new LatLng(clientLatLng.latitude, clientLatLng.longitude));
            markerOptions.anchor(0.5f, 0.5f);
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.location_marker));
            mMarker = mAMap.addMarker(markerOptions);
        } else {
            mMarker.setPosition(new LatLng(clientLatLng.latitude, clientLatLng.longitude));
        }
    }

    private AMap.OnCameraChangeListener mOnCameraChangeListener = new AMap.OnCameraChangeListener() {
        @Override
        public void onCameraChange(CameraPosition cameraPosition) {

        }

        @Override
        public void onCameraChangeFinish(CameraPosition cameraPosition) {
            // The flag is copied and cleared before the icon is chosen, so only the move started
            // by the locate button shows the requested icon. For example, tap locate, the pan ends
            // and shows the requested icon, the user drags the map, and that move ends and shows
            // the plain icon.
            boolean lastmMoveToCurrentLocationing = mMoveToCurrentLocationing;
            mMoveToCurrentLocationing = false;
            if (lastmMoveToCurrentLocationing) {
                mRequestLocaltion.setImageResource(R.drawable.location_gps_requested);
            } else {
                mRequestLocaltion.setImageResource(R.drawable.location_gps_request);
            }
        }
    };

    private void navigation() {
        // Needs the full ClientLocation rather than only a LatLng, and hands it with the shop bean
        // to NavigationUtils. Without one, it shows the same GPS prompt as the locate button, or a
        // navigation-failed toast when GPS is already on.
        ClientLocation clientLocation = ClientLocationStore.getInstance().getLastClientLocation();
        if (clientLocation != null) {
            NavigationUtils.navigation(getActivity(), clientLocation, mBusinessInfoBean);
        } else {
            if (!DeviceUtils.isOpenGPS(getContext())) {
                getDialogModule().showTwoButtonDialog(null, "打开GPS可以更精确的帮你定位噢",
                        "去打开", "取消", false,
                        new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog,
                                                @NonNull DialogAction which) {
                                Intent GPSIntent = IntentUtils.openGPS();
                                if (IntentUtils.isIntentAvailable(getContext(), GPSIntent)) {
                                    startActivity(GPSIntent);
                                } else {
                                    getDialogModule().dismissDialog();
                                    ToastUtils.show(getContext(), "请手动打开设置->位置中的GPS定位开关!", Toast.LENGTH_LONG);
                                }
                            }
                        }, null);
                return;
            }
            ToastUtils.show(getContext(), "获取不到您的位置,导航失败");
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Runs on every finish path, including the early finish in onCreate, because that call
        // goes through this override.
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume and onPause forward to the MapView without a null check. Android skips them
        // when onCreate finishes early, so mAMapView is set whenever they run.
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
        // The check is needed because an early finish in onCreate still reaches onDestroy with
        // mAMapView never assigned.
        if (mAMapView != null) {
            mAMapView.onDestroy();
        }
    }
}

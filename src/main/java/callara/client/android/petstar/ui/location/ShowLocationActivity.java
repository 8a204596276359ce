/*
 * Shows one LocationBean, passed as the "location" extra, on an AMap map. The target gets a marker
 * labelled with its address, and a second marker tracks the user's position as LocationModule
 * reports it. A title-bar button hands the last known user location and the target to
 * NavigationUtils.navigation. A locate button pans to the user. The MapView's lifecycle callbacks
 * are forwarded from the activity's own, and the marker bitmap built for the target is recycled in
 * onRelease.
 */
package callara.client.android.petstar.ui.location;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import callara.client.android.library.bean.LocationBean;
import callara.client.android.library.location.ClientLatLng;
import callara.client.android.library.location.ClientLocation;
import callara.client.android.library.location.ClientLocationStore;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.module.LocationModule;
import callara.client.android.petstar.ui.publicview.LocationMarkerView;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;

import yourpet.client.android.corelibrary.EventBusUtil;

public class ShowLocationActivity extends PetstarActivity {
    private TitleBar mTitleBar;
    private MapView mAMapView;
    private AMap mAMap;

    private Marker mLocationMarker;
    private LocationBean mLocationBean;

    private Bitmap mLocationMarkerBitmap;
    private ImageView mRequestLocaltion;

    /**
     * Set only when the locate button starts its camera move, and read once when the camera
     * settles to choose the button icon.
     */
    private boolean moveToLocationing;

    public static void launch(Activity context, LocationBean bean) {
        if (context != null) {
            context.startActivity(new Intent(context, ShowLocationActivity.class).putExtra("location", bean));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLocationBean = (LocationBean) getIntent().getSerializableExtra("location");
        // With no location extra the activity finishes before any map or layout is set up, so
        // mAMapView stays null.
        if (mLocationBean == null) {
            finish();
            return;
        }else {
            registerModule(LocationModule.class);

            setContentView(R.layout.activity_show_location);
            mAMapView = (MapView) findViewById(R.id.mapview);
            // The MapView needs the saved state forwarded on create, like the other lifecycle
            // calls forwarded further down.
            mAMapView.onCreate(savedInstanceState);
            mAMap = mAMapView.getMap();

            initTitleBar();

            mRequestLocaltion = (ImageView) findViewById(R.id.request_location);
            mRequestLocaltion.setOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    // Uses the cached position from ClientLocationStore; with nothing cached the
                    // tap does nothing.
                    ClientLatLng latLng = ClientLocationStore.getInstance().getLastClientLatLng();
                    if (latLng != null) {
                        moveToLocationing = true;
                        mAMap.animateCamera(CameraUpdateFactory.changeLatLng(new LatLng(latLng.latitude, latLng.longitude)), 300, null);
                    }
                }
            });

            setLayerMapType(false);

            // AMap's own location layer and buttons are turned off. The user's position is drawn
            // by refreshLocationMarker instead.
            mAMap.setMyLocationEnabled(false);
            mAMap.getUiSettings().setMyLocationButtonEnabled(false);
            mAMap.getUiSettings().setZoomControlsEnabled(false);
            mAMap.getUiSettings().setCompassEnabled(false);


            mAMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
            mAMap.setOnCameraChangeListener(mOnCameraChangeListener);

        }
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        // The target's marker icon is a bitmap rendered from a LocationMarkerView with the
        // address. That bitmap is kept in a field so onRelease can recycle it.
        LocationMarkerView mMarkerView = new LocationMarkerView(getContext());
        mMarkerView.setAddress(mLocationBean.address);
        mLocationMarkerBitmap = mMarkerView.getBitmap();

        MarkerOptions opt = new MarkerOptions();
        opt.position(new LatLng(mLocationBean.lat, mLocationBean.lng));
        opt.icon(BitmapDescriptorFactory.fromBitmap(mLocationMarkerBitmap));
        mAMap.addMarker(opt);

        // Pans to the target over 300 ms, then zooms to level 14 when the pan finishes. A
        // cancelled pan skips the zoom.
        mAMap.animateCamera(CameraUpdateFactory.changeLatLng(new LatLng(mLocationBean.lat, mLocationBean.lng)), 300, new AMap.CancelableCallback() {
            @Override
            public void onFinish() {
                mAMap.animateCamera(CameraUpdateFactory.zoomTo(14));
            }

            @Override
            public void onCancel() {

            }
        });

        // Asks LocationModule for the user's position; the result arrives in onGetClientLocation
        // or onGetClientLocationError.
        getLocationModule().getClientLocation(false, false, false);
    }

    @Override
    public void onGetClientLocation(ClientLatLng clientLocation, boolean isChanged) {
        refreshLocationMarker(clientLocation);
    }

    @Override
    public void onGetClientLocationError(ClientException e) {
        ClientLatLng lastLatLng = ClientLocationStore.getInstance().getLastClientLatLng();
        // The error is shown only when no earlier position is cached, since a cached one can still
        // serve the locate and navigation buttons.
        if (lastLatLng == null) {
            ToastUtils.show(getContext(), "未获取到您的位置,请检查定位设置或权限");
        }
    }

    private AMap.OnCameraChangeListener mOnCameraChangeListener = new AMap.OnCameraChangeListener() {
        @Override
        public void onCameraChange(CameraPosition cameraPosition) {
        }

        @Override
        public void onCameraChangeFinish(CameraPosition cameraPosition) {
            // A move started by the locate button shows the requested icon. Any later move, such
            // as a pan by the user, switches back to the request icon.
            if (moveToLocationing) {
                moveToLocationing = false;
                mRequestLocaltion.setImageResource(R.drawable.location_gps_requested);
            } else {
                mRequestLocaltion.setImageResource(R.drawable.location_gps_request);
            }
        }
    };

    /**
     * The first report creates the user's marker, and later reports move that same marker, so at
     * most one user marker exists.
     */
    private void refreshLocationMarker(ClientLatLng clientLatLng) {
        if (mLocationMarker == null) {
            MarkerOptions opt = new MarkerOptions();
            opt.position(new LatLng(clientLatLng.latitude, clientLatLng.longitude));
            opt.icon(BitmapDescriptorFactory.fromResource(R.drawable.location_marker));
            mLocationMarker = mAMap.addMarker(opt);
        } else {
            mLocationMarker.setPosition(new LatLng(clientLatLng.latitude, clientLatLng.longitude));
        }
    }

    @Override
    public void finish() {
        super.finish();
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("位置");
        mTitleBar.setRightView("导航");
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });

        mTitleBar.setRightViewOnClickListener(new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                // Navigation needs a known user position; without a cached one a toast is shown
                // instead.
                ClientLocation location = ClientLocationStore.getInstance().getLastClientLocation();
                if (location != null) {
                    NavigationUtils.navigation(getActivity(), location, mLocationBean);
                } else {
                    ToastUtils.show(getContext(), "获取不到您的位置,导航失败");
                }
            }
        });
    }

    private void setLayerMapType(boolean night) {
        if (!night) {
            mAMap.setMapType(AMap.MAP_TYPE_NORMAL);
        } else {
            mAMap.setMapType(AMap.MAP_TYPE_NIGHT);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        mAMapView.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAMapView.onResume();
        mAMap.animateCamera(CameraUpdateFactory.changeLatLng(new LatLng(mLocationBean.lat, mLocationBean.lng)));
    }

    @Override
    protected void onPause() {
        super.onPause();
        mAMapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Guarded because onCreate can finish before the MapView is assigned.
        if (mAMapView != null) {
            mAMapView.onDestroy();
        }
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        // Recycles the address marker bitmap unless it is already recycled.
        if (mLocationMarkerBitmap != null && !mLocationMarkerBitmap.isRecycled()) {
            mLocationMarkerBitmap.recycle();
        }
        System.gc();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mAMapView.onLowMemory();
    }
}

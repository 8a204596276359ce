/*
 * Fetches the device location for the host screen and reports it through LocationModuleCallback,
 * which the host implements. getClientLocation first reports the GPS status if asked, then
 * delivers any cached address or coordinates from ClientLocationStore, and then may ask a lazily
 * built ClientLocationManager for a fresh fix. A static timestamp throttles the non-immediate
 * fresh requests that follow a cached result, and this throttle is shared by all instances.
 * Separately, onActivityResume watches for GPS being switched on while the screen was away.
 * onActivityRelease clears the callback so that later results are dropped.
 */
package callara.client.android.petstar.module;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import callara.client.android.library.location.ClientLatLng;
import callara.client.android.library.location.ClientLocation;
import callara.client.android.library.location.ClientLocationManager;
import callara.client.android.library.location.ClientLocationStore;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.DeviceUtils;

public class LocationModule extends BaseModule {

    /**
     * Results read from the cache arrive with isLastLocation true. Results from
     * ClientLocationManager arrive with false. Which overload fires depends on the hasAddress
     * argument.
     */
    public interface LocationModuleCallback {

        void onGetClientLocation(ClientLocation clientLocation, boolean isLastLocation);

        void onGetClientLocation(ClientLatLng clientLatLng, boolean isLastLocation);

        void onGetClientLocationError(ClientException e);

        void onCheckGpsEnable();

        void onCheckGpsDisEnable();

        void onGPSChangeEnable();
    }

    private ModuleManager mModuleManager;

    private ClientLocationManager mClientLocationManager;

    /**
     * Static, so the five-minute throttle spans every LocationModule in the process. It starts at
     * 0, so the first check always passes.
     */
    private static long sLastRequestLocationTime;

    private LocationModuleCallback mLocationModuleCallback;

    public LocationModule(ModuleManager moduleManager, LocationModuleCallback moduleCallback) {
        mModuleManager = moduleManager;
        mLocationModuleCallback = moduleCallback;
    }

    @Override
    public void onActivityCreateView(View contentView) {

    }

    /**
     * Depends on onActivityCreate running before the first resume. Without that it stays false and
     * an already enabled GPS would count as a change.
     */
    private boolean mLastGpsStatus;

    @Override
    public void onActivityCreate() {
        mLastGpsStatus = DeviceUtils.isOpenGPS(mModuleManager.getActivity());
    }

    @Override
    public void onActivityRestoreInstanceState(Bundle savedInstanceState) {

    }

    /**
     * Only an off-to-on change fires onGPSChangeEnable. On-to-off just updates the stored state.
     * Either way the stored state is refreshed.
     */
    @Override
    public void onActivityResume() {
        boolean currentGpsStatus = DeviceUtils.isOpenGPS(mModuleManager.getActivity());
        if (mLastGpsStatus != currentGpsStatus) {
            if (currentGpsStatus) {
                if (mLocationModuleCallback != null) {
                    mLocationModuleCallback.onGPSChangeEnable();
                }
            }
        }
        mLastGpsStatus = currentGpsStatus;
    }

    @Override
    public void onActivityPause() {

    }

    @Override
    public void onActivityFinish() {
    }

    @Override
    public void onActivitySaveInstanceState(Bundle outState) {

    }

    @Override
    public void onActivityRelease() {
        // The listener below reads this field when each result arrives, so results that come after
        // release are ignored.
        mLocationModuleCallback = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public String getModuleName() {
        return "LocationModule";
    }

    public void getClientLocation(boolean checkOpenGps, boolean hasAddress, boolean immediately) {
        // Defaults quick to false.
        getClientLocation(checkOpenGps, hasAddress, immediately, false);
    }

    public void getClientLocation(boolean checkOpenGps, boolean hasAddress, boolean immediately, boolean quick) {
        // Only reports the GPS status. A disabled GPS does not stop the request below.
        if (checkOpenGps) {
            if (mLocationModuleCallback != null) {
                if (!DeviceUtils.isOpenGPS(mModuleManager.getActivity())) {
                    mLocationModuleCallback.onCheckGpsDisEnable();
                } else {
                    mLocationModuleCallback.onCheckGpsEnable();
                }
            }
        }

        if (hasAddress) {
            // With an address requested, the cache lookup and callback use ClientLocation.
            // Otherwise they use ClientLatLng.
            ClientLocation clientLocation = ClientLocationStore.getInstance().getLastClientLocation();
            if (clientLocation != null) {
                if (mLocationModuleCallback != null) {
                    mLocationModuleCallback.onGetClientLocation(clientLocation, true);
                }
            }

            // With a cached value and immediately false, a fresh request is skipped if the last
            // one was under five minutes ago. For example, 3 minutes returns here after the cached
            // callback, while 6 minutes stamps the time and continues. With no cached value or
            // immediately true, the request always proceeds.
            if (!immediately) {
                if (clientLocation == null) {
                    sLastRequestLocationTime = System.currentTimeMillis();
                } else {
                    // only one automatic request every 5 minutes
                    if (System.currentTimeMillis() - sLastRequestLocationTime < 5 * 60 * 1000) {
                        return;
                    }
                    sLastRequestLocationTime = System.currentTimeMillis();
                }
            } else {
                sLastRequestLocationTime = System.currentTimeMillis();
            }
        } else {

            ClientLatLng clientLatLng = ClientLocationStore.getInstance().getLastClientLatLng();
            if (clientLatLng != null) {
                if (mLocationModuleCallback != null) {
                    mLocationModuleCallback.onGetClientLocation(clientLatLng, true);
                }
            }

            // Same throttle as the address branch, keyed on the cached coordinates.
            if (!immediately) {
                if (clientLatLng == null) {
                    sLastRequestLocationTime = System.currentTimeMillis();
                } else {
                    // only one automatic request every 5 minutes
                    if (System.currentTimeMillis() - sLastRequestLocationTime < 5 * 60 * 1000) {
                        return;
                    }
                    sLastRequestLocationTime = System.currentTimeMillis();
                }
            } else {
                sLastRequestLocationTime = System.currentTimeMillis();
            }
        }

        // Built once and reused on later calls. The anonymous listener points back at this module
        // rather than at the callback itself, so clearing mLocationModuleCallback silences it.
        if (mClientLocationManager == null) {
            mClientLocationManager = new ClientLocationManager(mModuleManager.getActivity(),
                    new ClientLocationManager.ClientLocationListener() {
                        @Override
                        public void onSuccess(ClientLocationManager clientLocationManager, ClientLatLng clientLatLng) {
                            if (mLocationModuleCallback != null) {
                                mLocationModuleCallback.onGetClientLocation(clientLatLng, false);
                            }
                        }

                        @Override
                        public void onSuccess(ClientLocationManager clientLocationManager, ClientLocation clientLocation) {
                            if (mLocationModuleCallback != null) {
                                mLocationModuleCallback.onGetClientLocation(clientLocation, false);
                            }
                        }

                        @Override
                        public void onError(ClientLocationManager clientLocationManager, ClientException e) {
                            if (mLocationModuleCallback != null) {
                                mLocationModuleCallback.onGetClientLocationError(e);
                            }
                        }

                    }
            );
        }
        // quick is passed straight to the manager.
        mClientLocationManager.requestLocationAndAddress(quick);
    }
}

// Host stand-in: AMap's location client (its service and servers, native on a device) locates the phone with the platform's own services instead: the position from the LocationManager (Robolectric's location shadow), the address from the Geocoder.
package yourpet.host;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * startLocation answers once, on the main thread, as the SDK does: the last position the GPS (else
 * the network) provider knows, with the address the Geocoder gives for it when the option needs
 * one (from geocoder(), which a test tells the address of a place); error 12 without the location permission, 4 when no provider knows a position.
 */
@Implements(AMapLocationClient.class)
public class ShadowAMapLocationClient {
    /** The platform's geocoder this client asks for addresses (one, so that a test can tell it the address of a place). */
    private static Geocoder sGeocoder;
    private Context mContext;
    private AMapLocationClientOption mOption = new AMapLocationClientOption();
    private final List<AMapLocationListener> mListeners = new ArrayList<>();

    @Implementation
    protected void __constructor__(Context context) {
        mContext = context.getApplicationContext();
    }

    @Implementation
    protected void setLocationOption(AMapLocationClientOption option) {
        mOption = option;
    }

    @Implementation
    protected void setLocationListener(AMapLocationListener listener) {
        mListeners.add(listener);
    }

    @Implementation
    protected void unRegisterLocationListener(AMapLocationListener listener) {
        mListeners.remove(listener);
    }

    @Implementation
    protected void startLocation() {
        new Handler(Looper.getMainLooper()).post(() -> {
            AMapLocation location = locate();
            for (AMapLocationListener listener : new ArrayList<>(mListeners)) {
                listener.onLocationChanged(location);
            }
        });
    }

    @Implementation
    protected void stopLocation() {
    }

    @Implementation
    protected void onDestroy() {
        mListeners.clear();
    }

    public static synchronized Geocoder geocoder(Context context) {
        if (sGeocoder == null) {
            sGeocoder = new Geocoder(context.getApplicationContext());
        }
        return sGeocoder;
    }

    @Resetter
    public static synchronized void reset() {
        sGeocoder = null;
    }

    private AMapLocation locate() {
        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        Location fix;
        try {
            fix = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (fix == null) {
                fix = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (SecurityException e) {
            AMapLocation denied = new AMapLocation("");
            denied.setErrorCode(AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION);
            return denied;
        }
        if (fix == null) {
            AMapLocation none = new AMapLocation("");
            none.setErrorCode(AMapLocation.ERROR_CODE_FAILURE_CONNECTION);
            return none;
        }
        AMapLocation location = new AMapLocation(fix);
        location.setErrorCode(AMapLocation.LOCATION_SUCCESS);
        location.setLocationType(LocationManager.GPS_PROVIDER.equals(fix.getProvider()) ? AMapLocation.LOCATION_TYPE_GPS : AMapLocation.LOCATION_TYPE_CELL);
        if (mOption.isNeedAddress()) {
            try {
                List<Address> found = geocoder(mContext).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
                if (found != null && !found.isEmpty()) {
                    Address address = found.get(0);
                    location.setProvince(address.getAdminArea());
                    location.setCity(address.getLocality());
                    location.setDistrict(address.getSubLocality());
                    location.setRoad(address.getThoroughfare());
                    location.setAddress(address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : null);
                }
            } catch (Exception e) {
                // no address: the app looks it up itself
            }
        }
        return location;
    }
}

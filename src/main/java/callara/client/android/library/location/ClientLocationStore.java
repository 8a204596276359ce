package callara.client.android.library.location;

import callara.client.android.library.BaseApplication;
import callara.client.android.utils.LocalPreferencesHelper;

import yourpet.client.android.corelibrary.GsonUtils;

/**
 * The last position fix and the last located address, kept in memory and in the preferences so
 * that they outlive the process.
 */
public class ClientLocationStore {
    private static final String PREFERENCES_NAME = "ClientLocation";
    private static final String KEY_LAT_LNG = "LastClientLatLng";
    private static final String KEY_LOCATION = "LastClientLocation";

    private ClientLatLng mLastClientLatLng;
    private ClientLocation mLastClientLocation;

    private static class SingletonHolder {
        public static final ClientLocationStore INSTANCE = new ClientLocationStore();
    }

    public static ClientLocationStore getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private ClientLocationStore() {
    }

    /** Null until a first fix was saved. */
    public synchronized ClientLatLng getLastClientLatLng() {
        if (mLastClientLatLng == null) {
            mLastClientLatLng = read(KEY_LAT_LNG, ClientLatLng.class);
        }
        return mLastClientLatLng;
    }

    public synchronized void saveLastClientLatLng(ClientLatLng clientLatLng) {
        mLastClientLatLng = clientLatLng;
        write(KEY_LAT_LNG, clientLatLng);
    }

    /** Null until a first address was located. */
    public synchronized ClientLocation getLastClientLocation() {
        if (mLastClientLocation == null) {
            mLastClientLocation = read(KEY_LOCATION, ClientLocation.class);
        }
        return mLastClientLocation;
    }

    public synchronized void saveLastClientLocation(ClientLocation clientLocation) {
        mLastClientLocation = clientLocation;
        write(KEY_LOCATION, clientLocation);
    }

    private <T> T read(String key, Class<T> clazz) {
        try {
            String json = new LocalPreferencesHelper(BaseApplication.app, PREFERENCES_NAME).getString(key);
            return json == null ? null : GsonUtils.getInstance().getGson().fromJson(json, clazz);
        } catch (Exception e) {
            return null;
        }
    }

    private void write(String key, Object value) {
        new LocalPreferencesHelper(BaseApplication.app, PREFERENCES_NAME)
                .saveOrUpdate(key, GsonUtils.getInstance().getGson().toJson(value));
    }
}

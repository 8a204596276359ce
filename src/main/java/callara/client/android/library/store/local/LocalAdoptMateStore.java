/*
 * Reads and writes cached adoption and mating data for one account: list pages, detail records,
 * comment lists, and the last location chosen in each list's filter. Each cache method builds a
 * JSONObject from a "key" name plus the request parameters and uses its string form as the
 * BeanCache key. A save therefore only matches a later get when both receive the same arguments.
 * Filter locations go instead to a LocalPreferencesHelper store named "common" plus the account
 * uuid, as Gson-serialised ClientLocation JSON. Every method catches all exceptions: getters then
 * return null, and savers store nothing.
 */
package callara.client.android.library.store.local;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.account.Account;
import callara.client.android.library.http.bean.AdoptMateReviewListBean;
import callara.client.android.library.http.bean.GetAdoptDetailBean;
import callara.client.android.library.http.bean.GetAdoptListBean;
import callara.client.android.library.http.bean.GetMateDetailBean;
import callara.client.android.library.http.bean.GetMateListBean;
import callara.client.android.library.location.ClientLocation;
import callara.client.android.library.store.local.cache.BeanCache;
import callara.client.android.library.store.local.cache.CacheResult;
import callara.client.android.utils.LocalPreferencesHelper;

import org.json.JSONObject;

import yourpet.client.android.corelibrary.GsonUtils;

/**
 * Stateless apart from the account, so an instance is cheap to create and can be shared by callers
 * of the same account.
 */
public class LocalAdoptMateStore {

    /**
     * Scopes everything to one user: it is handed to each BeanCache and supplies the uuid in the
     * preferences file name. If it is null, getUuid throws inside the try blocks, so the location
     * getters return null and the location savers do nothing.
     */
    private Account mAccount;

    /**
     * Only stores the reference; no cache or preferences file is opened until a method is called.
     */
    public LocalAdoptMateStore(Account account) {
        mAccount = account;
    }

    /**
     * Returns the cached adopt-list page for this exact filter and page, or null if building the
     * key or reading the cache throws.
     */
    public CacheResult<GetAdoptListBean> getAdoptList(int city, long breeds, long races, int gender, int sort, long lat, long lon, int pageNo, int pageSize, long time) {
        // Stays null when an exception is swallowed below, so callers must handle a null result as
        // well as whatever getCache returns.
        CacheResult<GetAdoptListBean> cacheResult = null;
        try {
            JSONObject cacheObj = new JSONObject();
            // The "key" entry separates this entry from the mate list, which is stored under
            // "matePetList" with the same filter fields.
            cacheObj.put("key", "adoptPetList");
            cacheObj.put("cityId", city);
            cacheObj.put("breedId", breeds);
            cacheObj.put("raceId", races);
            cacheObj.put("gender", gender);
            cacheObj.put("sort", sort);
            // lat and lng are the raw long values, so any movement of the user's position creates
            // a new cache entry instead of reusing the old one.
            cacheObj.put("lat", lat);
            cacheObj.put("lng", lon);
            cacheObj.put("pageNo", pageNo);
            cacheObj.put("pageSize", pageSize);
            cacheObj.put("time", time);


            // A new BeanCache is created on every call, so no cache object is held between calls
            // here; the account passed in selects the store.
            BeanCache<GetAdoptListBean> cache = new BeanCache<>(mAccount);
            cacheResult = cache.getCache(cacheObj.toString(), GetAdoptListBean.class);
        } catch (Exception e) {

        }
        return cacheResult;
    }

    /**
     * Builds the same ten fields in the same order as getAdoptList, so both produce an identical
     * key string. Adding or reordering a field in only one of the two would leave saved pages
     * unreadable.
     */
    public void saveAdoptList(GetAdoptListBean bean, int city, long breeds, long races, int gender, int sort, long lat, long lon, int pageNo, int pageSize, long time) {
        try {
            JSONObject cacheObj = new JSONObject();
            cacheObj.put("key", "adoptPetList");
            cacheObj.put("cityId", city);
            cacheObj.put("breedId", breeds);
            cacheObj.put("raceId", races);
            cacheObj.put("gender", gender);
            cacheObj.put("sort", sort);
            cacheObj.put("lat", lat);
            cacheObj.put("lng", lon);
            cacheObj.put("pageNo", pageNo);
            cacheObj.put("pageSize", pageSize);
            cacheObj.put("time", time);


            BeanCache<GetAdoptListBean> cache = new BeanCache<>(mAccount);
            // Any failure during the put is swallowed, so the caller never learns that a page was
            // not cached.
            cache.putCache(cacheObj.toString(), bean);
        } catch (Exception e) {

        }
    }

    /**
     * Saves the adopt filter's last chosen place under "AdoptLastFillterLocation". lat and lon
     * arrive in millionths of a degree.
     */
    public void saveAdoptLastFillterLocation(int cityId, long lat, long lon, String cityName, int mProvinceId,
                                             String provinceName) {
        // Only a provinceId above 0 is saved; otherwise the previous value stays. The mate version
        // below has no such check.
        if (mProvinceId > 0) {
            try {
                ClientLocation mClientLocation = new ClientLocation();
                mClientLocation.cityId = cityId;
                mClientLocation.cityName = cityName;
                mClientLocation.provinceId = mProvinceId;
                mClientLocation.provinceName = provinceName;
                // Converts millionths to degrees: 39904200 becomes about 39.9042. Because 1E6f is
                // a float, the division is done in float, which keeps about seven significant
                // digits.
                mClientLocation.latitude = (lat == 0 ? 0 : lat / 1E6f);
                mClientLocation.longitude = (lon == 0 ? 0 : lon / 1E6f);
                // The preferences file is named "common" followed by the account uuid, so each
                // account keeps its own last location.
                LocalPreferencesHelper mLocalPreferencesHelper = new LocalPreferencesHelper(BaseApplication.app,
                        "common" + mAccount.getUuid());
                mLocalPreferencesHelper.saveOrUpdate("AdoptLastFillterLocation", GsonUtils.getInstance().parse(mClientLocation));
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Returns the location stored by saveAdoptLastFillterLocation, with coordinates already in
     * degrees, or null if reading or parsing throws.
     */
    public ClientLocation getAdoptLastFillterLocation() {
        ClientLocation mLocation = null;
        try {
            LocalPreferencesHelper mLocalPreferencesHelper = new LocalPreferencesHelper(BaseApplication.app, "common"
                    + mAccount.getUuid());
            String adoptLastFillterLocationJson = mLocalPreferencesHelper.getString("AdoptLastFillterLocation");
            // parseIfNull converts the stored JSON back into a ClientLocation with Gson.
            mLocation = GsonUtils.getInstance().parseIfNull(ClientLocation.class, adoptLastFillterLocationJson);
        } catch (Exception e) {
            // ignore
        }
        // Null also results when the account is null, because getUuid then throws and the
        // exception is caught.
        return mLocation;
    }

    /**
     * Same as the adopt version, but stored under "MateLastFillterLocation" and saved whatever the
     * provinceId, including 0 or negative values.
     */
    public void saveMateLastFillterLocation(int cityId, long lat, long lon, String cityName, int mProvinceId,
                                            String provinceName) {
        try {
            ClientLocation mClientLocation = new ClientLocation();
            mClientLocation.cityId = cityId;
            mClientLocation.cityName = cityName;
            mClientLocation.provinceId = mProvinceId;
            mClientLocation.provinceName = provinceName;
            mClientLocation.latitude = (lat == 0 ? 0 : lat / 1E6f);
            mClientLocation.longitude = (lon == 0 ? 0 : lon / 1E6f);
            LocalPreferencesHelper mLocalPreferencesHelper = new LocalPreferencesHelper(BaseApplication.app,
                    "common" + mAccount.getUuid());
            // Overwrites any earlier value under this key, so only the most recent filter location
            // is kept.
            mLocalPreferencesHelper.saveOrUpdate("MateLastFillterLocation", GsonUtils.getInstance().parse(mClientLocation));
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Reads what saveMateLastFillterLocation wrote, or returns null if anything throws.
     */
    public ClientLocation getMateLastFillterLocation() {
        ClientLocation mLocation = null;
        try {
            LocalPreferencesHelper mLocalPreferencesHelper = new LocalPreferencesHelper(BaseApplication.app, "common"
                    + mAccount.getUuid());
            String mateLastFillterLocationJson = mLocalPreferencesHelper.getString("MateLastFillterLocation");
            mLocation = GsonUtils.getInstance().parseIfNull(ClientLocation.class, mateLastFillterLocationJson);
        } catch (Exception e) {
            // ignore
        }
        return mLocation;
    }


    /**
     * Looks up a cached adopt detail by id; there is one entry per adoptId.
     */
    public CacheResult<GetAdoptDetailBean> getAdoptDetail(long adoptId) {
        CacheResult<GetAdoptDetailBean> cacheResult = null;
        try {
            JSONObject cacheObj = new JSONObject();
            // Uses the bean class name as the "key" value, which is different from the mate
            // detail's "GetMateDetailBean", so equal ids in the two kinds never collide.
            cacheObj.put("key", "GetAdoptDetailBean");
            cacheObj.put("adoptId", adoptId);

            BeanCache<GetAdoptDetailBean> cache = new BeanCache<>(mAccount);
            cacheResult = cache.getCache(cacheObj.toString(), GetAdoptDetailBean.class);
        } catch (Exception e) {

        }
        return cacheResult;
    }

    /**
     * Must put the same two fields as getAdoptDetail for the saved entry to be found again.
     */
    public void saveAdoptDetail(GetAdoptDetailBean bean, long adoptId) {
        try {
            JSONObject cacheObj = new JSONObject();
            cacheObj.put("key", "GetAdoptDetailBean");
            cacheObj.put("adoptId", adoptId);

            BeanCache<GetAdoptDetailBean> cache = new BeanCache<>(mAccount);
            cache.putCache(cacheObj.toString(), bean);
        } catch (Exception e) {

        }
    }

    /**
     * The key includes time and pageSize, so each combination of id, time and page size is a
     * separate cached page.
     */
    public CacheResult<AdoptMateReviewListBean> getAdoptReviewList(long adoptId,long time,int pagesize) {
        CacheResult<AdoptMateReviewListBean> cacheResult = null;
        try {
            JSONObject cacheObj = new JSONObject();
            // Adopt and mate comments share the AdoptMateReviewListBean class; only this "key"
            // string and the id field name keep their entries apart.
            cacheObj.put("key", "getAdoptReviewList");
            cacheObj.put("adoptId", adoptId);
            cacheObj.put("time", time);
            cacheObj.put("pageSize", pagesize);

            BeanCache<AdoptMateReviewListBean> cache = new BeanCache<>(mAccount);
            cacheResult = cache.getCache(cacheObj.toString(), AdoptMateReviewListBean.class);
        } catch (Exception e) {

        }
        return cacheResult;
    }

    /**
     * Builds the same key as getAdoptReviewList with the same arguments, and stores the bean under
     * it.
     */
    public void saveAdoptReviewList(AdoptMateReviewListBean bean, long adoptId,long time,int pagesize) {
        try {
            JSONObject cacheObj = new JSONObject();
            cacheObj.put("key", "getAdoptReviewList");
            cacheObj.put("adoptId", adoptId);
            cacheObj.put("time", time);
            cacheObj.put("pageSize", pagesize);

            BeanCache<AdoptMateReviewListBean> cache = new BeanCache<>(mAccount);
            cache.putCache(cacheObj.toString(), bean);
        } catch (Exception e) {

        }
    }

    /**
     * Mate counterpart of getAdoptReviewList, keyed by mateId, time and pageSize.
     */
    public CacheResult<AdoptMateReviewListBean> getMateReviewList(long mateId,long time,int pagesize) {
        CacheResult<AdoptMateReviewListBean> cacheResult = null;
        try {
            JSONObject cacheObj = new JSONObject();
            // Differs from the adopt comment key in both this name and the "mateId" field.
            cacheObj.put("key", "getMateReviewList");
            cacheObj.put("mateId", mateId);
            cacheObj.put("time", time);
            cacheObj.put("pageSize", pagesize);

            BeanCache<AdoptMateReviewListBean> cache = new BeanCache<>(mAccount);
            cacheResult = cache.getCache(cacheObj.toString(), AdoptMateReviewListBean.class);
        } catch (Exception e) {

        }
        return cacheResult;
    }

    /**
     * Has to mirror getMateReviewList field for field so that a later read finds this entry.
     */
    public void saveMateReviewList(AdoptMateReviewListBean bean, long mateId,long time,int pagesize) {
        try {
            JSONObject cacheObj = new JSONObject();
            cacheObj.put("key", "getMateReviewList");
            cacheObj.put("mateId", mateId);
            cacheObj.put("time", time);
            cacheObj.put("pageSize", pagesize);

            BeanCache<AdoptMateReviewListBean> cache = new BeanCache<>(mAccount);
            cache.putCache(cacheObj.toString(), bean);
        } catch (Exception e) {

        }
    }

    /**
     * Same ten filter and paging fields as getAdoptList, but stored under "matePetList" and read
     * back as GetMateListBean.
     */
    public CacheResult<GetMateListBean> getMateList(int city, long breeds, long races, int gender, int sort, long lat, long lon, int pageNo, int pageSize, long time) {
        CacheResult<GetMateListBean> cacheResult = null;
        try {
            JSONObject cacheObj = new JSONObject();
            // Keeps mate pages apart from adopt pages that have identical filters.
            cacheObj.put("key", "matePetList");
            cacheObj.put("cityId", city);
            cacheObj.put("breedId", breeds);
            cacheObj.put("raceId", races);
            cacheObj.put("gender", gender);
            cacheObj.put("sort", sort);
            cacheObj.put("lat", lat);
            cacheObj.put("lng", lon);
            cacheObj.put("pageNo", pageNo);
            cacheObj.put("pageSize", pageSize);
            cacheObj.put("time", time);


            BeanCache<GetMateListBean> cache = new BeanCache<>(mAccount);
            cacheResult = cache.getCache(cacheObj.toString(), GetMateListBean.class);

        } catch (Exception e) {

        }
        return cacheResult;
    }

    /**
     * Key construction must stay identical to getMateList, or cached mate pages can no longer be
     * found.
     */
    public void saveMateList(GetMateListBean bean, int city, long breeds, long races, int gender, int sort, long lat, long lon, int pageNo, int pageSize, long time) {
        try {
            JSONObject cacheObj = new JSONObject();
            cacheObj.put("key", "matePetList");
            cacheObj.put("cityId", city);
            cacheObj.put("breedId", breeds);
            cacheObj.put("raceId", races);
            cacheObj.put("gender", gender);
            cacheObj.put("sort", sort);
            cacheObj.put("lat", lat);
            cacheObj.put("lng", lon);
            cacheObj.put("pageNo", pageNo);
            cacheObj.put("pageSize", pageSize);
            cacheObj.put("time", time);


            BeanCache<GetMateListBean> cache = new BeanCache<>(mAccount);
            cache.putCache(cacheObj.toString(), bean);
        } catch (Exception e) {

        }
    }

    /**
     * Returns the cached mate detail for one mateId, or null if an exception is swallowed.
     */
    public CacheResult<GetMateDetailBean> getMateDetail(long mateId) {
        CacheResult<GetMateDetailBean> cacheResult = null;
        try {
            JSONObject cacheObj = new JSONObject();
            cacheObj.put("key", "GetMateDetailBean");
            cacheObj.put("mateId", mateId);

            BeanCache<GetMateDetailBean> cache = new BeanCache<>(mAccount);
            cacheResult = cache.getCache(cacheObj.toString(), GetMateDetailBean.class);
        } catch (Exception e) {

        }
        return cacheResult;
    }

    /**
     * Stores one entry per mateId, replacing whatever BeanCache held for that key before.
     */
    public void saveMateDetail(GetMateDetailBean bean, long mateId) {
        try {
            JSONObject cacheObj = new JSONObject();
            cacheObj.put("key", "GetMateDetailBean");
            cacheObj.put("mateId", mateId);

            BeanCache<GetMateDetailBean> cache = new BeanCache<>(mAccount);
            cache.putCache(cacheObj.toString(), bean);
        } catch (Exception e) {

        }
    }

}

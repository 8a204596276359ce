/*
 * Stores city-service data for one account. Category lists, paged business lists and business
 * details go through BeanCache, keyed by a JSON string holding a fixed name plus the city,
 * category, page or business parameters. The last chosen address is kept as Gson JSON in the
 * account's "common" preferences file, the same file name LocalBusinessStore uses. It is read
 * through the application context instead of a passed one. Exceptions are swallowed in every
 * method, so getters return null on failure and savers do nothing.
 */
package callara.client.android.library.store.local;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.account.Account;
import callara.client.android.library.bean.BusinessListBean;
import callara.client.android.library.http.bean.CityBusinessInfoBean;
import callara.client.android.library.http.bean.CityCategoryListBean;
import callara.client.android.library.location.ClientLocation;
import callara.client.android.library.store.local.cache.BeanCache;
import callara.client.android.library.store.local.cache.CacheResult;
import callara.client.android.utils.LocalPreferencesHelper;

import org.json.JSONObject;

import yourpet.client.android.corelibrary.GsonUtils;

public class LocalCityServiceStore {

    /**
     * Scopes cache entries and the preferences file to this account.
     */
    private Account mAccount;

    public LocalCityServiceStore(Account account) {
        mAccount = account;
    }

    //获取城市类目列表
    public CacheResult<CityCategoryListBean> getCategoryList(int cityId) {
        // Null on any exception or cache failure; each cityId has its own entry.
        CacheResult<CityCategoryListBean> bean = null;
        try {
            JSONObject jb = new JSONObject();
            jb.put("key", "CityCategoryList");
            jb.put("cityId", cityId);
            BeanCache<CityCategoryListBean> cache = new BeanCache<>(mAccount);
            bean = cache.getCache(jb.toString(), CityCategoryListBean.class);
        } catch (Exception e) {}
        return bean;
    }

    public void saveCategoryList(CityCategoryListBean result, int cityId) {
        try {
            JSONObject jb = new JSONObject();
            jb.put("key", "CityCategoryList");
            jb.put("cityId", cityId);
            BeanCache<CityCategoryListBean> cache = new BeanCache<>(mAccount);
            cache.putCache(jb.toString(), result);
        } catch (Exception e) {}
    }

    //获取商家分页列表
    public CacheResult<BusinessListBean> getBusinessList(long categoryId, int cityId, int pageNum, int pageSize) {
        // The key covers city, category and paging; changing any of them, even only pageSize,
        // reads a different entry.
        CacheResult<BusinessListBean> bean = null;
        try {
            JSONObject jb = new JSONObject();
            // Fields must be put in the same order as in saveBusinessList, since the resulting
            // JSON text is the cache key.
            jb.put("key", "BusinessList");
            jb.put("cityId", cityId);
            jb.put("pageNum", pageNum);
            jb.put("pageSize", pageSize);
            jb.put("categoryId", categoryId);
            BeanCache<BusinessListBean> cache = new BeanCache<>(mAccount);
            bean = cache.getCache(jb.toString(), BusinessListBean.class);
        } catch (Exception e) {}
        return bean;
    }

    /**
     * Argument order differs from the key order, but the JSON is built identically to
     * getBusinessList, so the keys match.
     */
    public void saveBusinessList(BusinessListBean result, long categoryId, int cityId, int pageNum, int pageSize) {
        try {
            JSONObject jb = new JSONObject();
            jb.put("key", "BusinessList");
            jb.put("cityId", cityId);
            jb.put("pageNum", pageNum);
            jb.put("pageSize", pageSize);
            jb.put("categoryId", categoryId);
            BeanCache<BusinessListBean> cache = new BeanCache<>(mAccount);
            cache.putCache(jb.toString(), result);
        } catch (Exception e) {}
    }

    //获取商家详情
    public CacheResult<CityBusinessInfoBean> getBusinessInfo(final long businessId) {
        // Each businessId has its own entry, for example
        // {"key":"CityBusinessInfoBean","businessId":5}.
        CacheResult<CityBusinessInfoBean> bean = null;
        try {
            JSONObject jb = new JSONObject();
            jb.put("key", "CityBusinessInfoBean");
            jb.put("businessId", businessId);
            BeanCache<CityBusinessInfoBean> cache = new BeanCache<>(mAccount);
            bean = cache.getCache(jb.toString(), CityBusinessInfoBean.class);
        } catch (Exception e) {}
        return bean;
    }

    public void saveBusinessInfo(CityBusinessInfoBean result, final long businessId) {
        try {
            JSONObject jb = new JSONObject();
            jb.put("key", "CityBusinessInfoBean");
            jb.put("businessId", businessId);
            BeanCache<CityBusinessInfoBean> cache = new BeanCache<>(mAccount);
            cache.putCache(jb.toString(), result);
        } catch (Exception e) {}
    }

    /**
     * Builds a ClientLocation from the arguments and saves it under "LastChoiceAddress", replacing
     * any earlier choice.
     */
    public void saveLastChoiceAddress(final int cityId, final String cityName, final String provinceName, final long mLat, final long mLng) {
        try {
            ClientLocation mClientLocation = new ClientLocation();
            mClientLocation.cityId = cityId;
            mClientLocation.cityName = cityName;
            mClientLocation.provinceName = provinceName;
            // Coordinates arrive as micro-degrees
            mClientLocation.latitude = mLat == 0 ? 0 : mLat / 1000000f;
            mClientLocation.longitude = mLng == 0 ? 0 : mLng / 1000000f;

            // BaseApplication.app is used instead of a caller context, so this works without a
            // context argument.
            LocalPreferencesHelper localPreferencesHelper = new LocalPreferencesHelper(BaseApplication.app,
                    "common" + mAccount.getUuid());
            localPreferencesHelper.saveOrUpdate("LastChoiceAddress",
                    GsonUtils.getInstance().parse(mClientLocation));
        } catch (Exception e) {
        }
    }

    /**
     * Returns the location last written by saveLastChoiceAddress, or null if reading or parsing
     * throws.
     */
    public ClientLocation getLastChoiceAddress() {
        ClientLocation mClientLocation = null;
        try {
            LocalPreferencesHelper localPreferencesHelper = new LocalPreferencesHelper(BaseApplication.app,
                    "common" + mAccount.getUuid());
            mClientLocation = GsonUtils.getInstance().parseIfNull(ClientLocation.class,
                    localPreferencesHelper.getString("LastChoiceAddress"));
        } catch (Exception e) {}
        return mClientLocation;
    }
}

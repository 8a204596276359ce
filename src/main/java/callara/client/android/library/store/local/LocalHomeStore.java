/*
 * Caches the weather result for an account through BeanCache, under a key string that holds only
 * the "WeatherBean" label. getWeather and saveWeather build the same string, so there is one
 * weather entry per cache; if an exception is thrown, a read returns null and a save stores
 * nothing.
 */
package callara.client.android.library.store.local;

import callara.client.android.library.account.Account;
import callara.client.android.library.http.bean.WeatherInfoBean;
import callara.client.android.library.store.local.cache.BeanCache;
import callara.client.android.library.store.local.cache.CacheResult;

import org.json.JSONObject;

public class LocalHomeStore {
    private Account mAccount;

    public LocalHomeStore(Account account) {
        mAccount = account;
    }

    /**
     * Returns null on any exception.
     */
    public CacheResult<WeatherInfoBean> getWeather() {
        CacheResult<WeatherInfoBean> cache = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "WeatherBean");
            BeanCache<WeatherInfoBean> beanCache = new BeanCache<>(mAccount);
            cache = beanCache.getCache(jsonObject.toString(), WeatherInfoBean.class);
        } catch (Exception e) {
        }
        return cache;
    }

    public void saveWeather(WeatherInfoBean bean) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "WeatherBean");
            BeanCache<WeatherInfoBean> beanCache = new BeanCache<>(mAccount);
            beanCache.putCache(jsonObject.toString(), bean);
        } catch (Exception e) {
        }
    }
}

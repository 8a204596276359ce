/*
 * Caches pages of the mall info list through BeanCache, under a JSON key string made of the
 * "GetMallInfoListBean" label, the page size and the time. getMallDataList only matches what
 * saveMallDataList stored for the same time and pageSize, because the serialized string is the
 * whole key; exceptions are swallowed, giving null or no write.
 */
package callara.client.android.library.store.local;

import callara.client.android.library.account.Account;
import callara.client.android.library.http.bean.GetMallInfoListBean;
import callara.client.android.library.store.local.cache.BeanCache;
import callara.client.android.library.store.local.cache.CacheResult;

import org.json.JSONObject;

public class LocalMallStore {
    private Account mAccount;

    public LocalMallStore(Account account) {
        mAccount = account;
    }

    /**
     * getMallDataList(1000, 20) reads what saveMallDataList(bean, 1000, 20) wrote, while a time of
     * 2000 uses another key; returns null on any exception.
     */
    public CacheResult<GetMallInfoListBean> getMallDataList(long time, int pageSize) {
        CacheResult<GetMallInfoListBean> cache = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "GetMallInfoListBean");
            jsonObject.put("pageSize", pageSize);
            jsonObject.put("time", time);
            BeanCache<GetMallInfoListBean> beanCache = new BeanCache<>(mAccount);
            cache = beanCache.getCache(jsonObject.toString(), GetMallInfoListBean.class);
        } catch (Exception e) {
        }
        return cache;
    }

    public void saveMallDataList(GetMallInfoListBean bean, long time, int pageSize) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "GetMallInfoListBean");
            jsonObject.put("pageSize", pageSize);
            jsonObject.put("time", time);
            BeanCache<GetMallInfoListBean> beanCache = new BeanCache<>(mAccount);
            beanCache.putCache(jsonObject.toString(), bean);
        } catch (Exception e) {
        }
    }
}

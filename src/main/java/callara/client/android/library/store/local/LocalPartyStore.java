/*
 * Caches party data for one account: the all-parties list, the feed party list and single party
 * details. Each getter and saver builds a JSON object with a fixed "key" value plus the paging or
 * id fields, and uses its string form as the key in a new BeanCache built with the stored account.
 * Lists are paged by a time cursor and page size, and details are keyed by activity id. Exceptions
 * are swallowed, so getters return null and savers do nothing on failure.
 */
package callara.client.android.library.store.local;

import callara.client.android.library.account.Account;
import callara.client.android.library.bean.PartyBean;
import callara.client.android.library.http.bean.AllPartyListBean;
import callara.client.android.library.http.bean.FeedPartyListBean;
import callara.client.android.library.store.local.cache.BeanCache;
import callara.client.android.library.store.local.cache.CacheResult;

import org.json.JSONObject;

public class LocalPartyStore {
    private Account mAccount;

    public LocalPartyStore(Account account) {
        this.mAccount = account;
    }

    /**
     * Page size and time cursor together pick the entry, so the same time with 10 or with 20 per
     * page gives separate entries. The fields must match saveAllPartyList for saved pages to be
     * found.
     */
    public CacheResult<AllPartyListBean> getAllPartyList(long createTime, int pageSize){
        CacheResult<AllPartyListBean> cache = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "AllPartyList");
            jsonObject.put("pageSize", pageSize);
            jsonObject.put("time", createTime);
            BeanCache<AllPartyListBean> beanCache = new BeanCache<>(mAccount);
            cache = beanCache.getCache(jsonObject.toString(), AllPartyListBean.class);
        } catch(Exception e) {
        }
        return cache;

    }

    public void saveAllPartyList(AllPartyListBean bean, long createTime, int pageSize){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "AllPartyList");
            jsonObject.put("pageSize", pageSize);
            jsonObject.put("time", createTime);
            BeanCache<AllPartyListBean> beanCache = new BeanCache<>(mAccount);
            beanCache.putCache(jsonObject.toString(), bean);
        } catch (Exception e) {
        }
    }

    /**
     * Uses the same fields as the all-parties list but a different key value, so both lists can be
     * cached for the same time and page size without colliding.
     */
    public CacheResult<FeedPartyListBean> getFeedPartyList(long createTime, int pageSize){
        CacheResult<FeedPartyListBean> cache = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "FeedPartyList");
            jsonObject.put("pageSize", pageSize);
            jsonObject.put("time", createTime);
            BeanCache<FeedPartyListBean> beanCache = new BeanCache<>(mAccount);
            cache = beanCache.getCache(jsonObject.toString(), FeedPartyListBean.class);
        } catch(Exception e) {
        }
        return cache;

    }

    public void saveFeedPartyList(FeedPartyListBean bean, long createTime, int pageSize){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "FeedPartyList");
            jsonObject.put("pageSize", pageSize);
            jsonObject.put("time", createTime);
            BeanCache<FeedPartyListBean> beanCache = new BeanCache<>(mAccount);
            beanCache.putCache(jsonObject.toString(), bean);
        } catch (Exception e) {
        }
    }

    /**
     * One entry is kept per party id. Saving the same id again replaces the stored detail.
     */
    public CacheResult<PartyBean> getPartyDetail(long partyId){
        CacheResult<PartyBean> cache = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "PartyDetail");
            jsonObject.put("activityId", partyId);
            BeanCache<PartyBean> beanCache = new BeanCache<>(mAccount);
            cache = beanCache.getCache(jsonObject.toString(), PartyBean.class);
        } catch(Exception e) {
        }
        return cache;

    }

    public void savePartyDetail(PartyBean bean, long partyId){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "PartyDetail");
            jsonObject.put("activityId", partyId);
            BeanCache<PartyBean> beanCache = new BeanCache<>(mAccount);
            beanCache.putCache(jsonObject.toString(), bean);
        } catch (Exception e) {
        }
    }
}

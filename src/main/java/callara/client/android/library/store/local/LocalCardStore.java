/*
 * Caches card data for one account through BeanCache. It covers the card list, two card type lists
 * and per-card details. Each getter/saver pair builds the same JSON string as its cache key, a
 * fixed "key" name plus the card id where there is one, and then reads or writes the typed bean.
 * Exceptions are swallowed everywhere: getters then return null and savers do nothing.
 */
package callara.client.android.library.store.local;

import callara.client.android.library.account.Account;
import callara.client.android.library.http.bean.CardListBean;
import callara.client.android.library.http.bean.GetCardInfo;
import callara.client.android.library.http.bean.GetCardList;
import callara.client.android.library.store.local.cache.BeanCache;
import callara.client.android.library.store.local.cache.CacheResult;

import org.json.JSONObject;

public class LocalCardStore {

    /**
     * Passed to every BeanCache so entries are stored per account.
     */
    private Account mAccount;

    public LocalCardStore(Account account) {
        mAccount = account;
    }


    public CacheResult<CardListBean> getCardList() {
        // Stays null on any exception, so callers cannot tell a failure from an empty cache.
        CacheResult<CardListBean> bean = null;
        try {
            JSONObject jb = new JSONObject();
            // Key text must match saveCardList exactly; the JSON string is the lookup key.
            jb.put("key", "CardListBean");
            BeanCache<CardListBean> cache = new BeanCache<>(mAccount);
            bean = cache.getCache(jb.toString(), CardListBean.class);
        } catch (Exception e) {}
        return bean;
    }

    public void saveCardList(CardListBean result) {
        try {
            JSONObject jb = new JSONObject();
            jb.put("key", "CardListBean");
            BeanCache<CardListBean> cache = new BeanCache<>(mAccount);
            cache.putCache(jb.toString(), result);
        } catch (Exception e) {}
    }

    /**
     * Both this and getCardTypeUsedList return GetCardList, but under different keys
     * ("GetCardList" vs "GetCardUsedList"), so the two lists never overwrite each other.
     */
    public CacheResult<GetCardList> getCardTypeList() {
        CacheResult<GetCardList> bean = null;
        try {
            JSONObject jb = new JSONObject();
            jb.put("key", "GetCardList");
            BeanCache<GetCardList> cache = new BeanCache<>(mAccount);
            bean = cache.getCache(jb.toString(), GetCardList.class);
        } catch (Exception e) {}
        return bean;
    }

    public void saveCardTypeList(GetCardList result) {
        try {
            JSONObject jb = new JSONObject();
            jb.put("key", "GetCardList");
            BeanCache<GetCardList> cache = new BeanCache<>(mAccount);
            cache.putCache(jb.toString(), result);
        } catch (Exception e) {}
    }

    public CacheResult<GetCardList> getCardTypeUsedList() {
        CacheResult<GetCardList> bean = null;
        try {
            JSONObject jb = new JSONObject();
            // Must match saveCardTypeUsedList's key, not saveCardTypeList's.
            jb.put("key", "GetCardUsedList");
            BeanCache<GetCardList> cache = new BeanCache<>(mAccount);
            bean = cache.getCache(jb.toString(), GetCardList.class);
        } catch (Exception e) {}
        return bean;
    }

    public void saveCardTypeUsedList(GetCardList result) {
        try {
            JSONObject jb = new JSONObject();
            jb.put("key", "GetCardUsedList");
            BeanCache<GetCardList> cache = new BeanCache<>(mAccount);
            cache.putCache(jb.toString(), result);
        } catch (Exception e) {}
    }

    public CacheResult<GetCardInfo> getCardInfo(int cardsId) {
        CacheResult<GetCardInfo> bean = null;
        try {
            JSONObject jb = new JSONObject();
            jb.put("key", "GetCardInfo");
            // Each cardsId has a separate entry; for example, cardsId 7 gives
            // {"key":"GetCardInfo","cardsId":7}.
            jb.put("cardsId", cardsId);
            BeanCache<GetCardInfo> cache = new BeanCache<>(mAccount);
            bean = cache.getCache(jb.toString(), GetCardInfo.class);
        } catch (Exception e) {}
        return bean;
    }

    /**
     * The id is a separate argument, so the caller must pass the same cardsId later used with
     * getCardInfo.
     */
    public void saveCardInfo(GetCardInfo result, int cardsId) {
        try {
            JSONObject jb = new JSONObject();
            jb.put("key", "GetCardInfo");
            jb.put("cardsId", cardsId);
            BeanCache<GetCardInfo> cache = new BeanCache<>(mAccount);
            cache.putCache(jb.toString(), result);
        } catch (Exception e) {}
    }
}

/*
 * Caches server list results for the find screens on local storage, with one get and save pair per
 * list type. Each method builds a JSONObject holding a fixed "key" label plus the request
 * parameters, turns it into a string and hands that string to a fresh BeanCache created with the
 * account given at construction. A getter finds an entry only when its matching saver was called
 * with the same parameter values, because the serialized string is the whole lookup key. Any
 * exception is swallowed: getters then return null and savers store nothing, so callers must
 * handle a null result.
 */
package callara.client.android.library.store.local;

import callara.client.android.library.account.Account;
import callara.client.android.library.bean.MedicineListBean;
import callara.client.android.library.http.bean.GetAppsBean;
import callara.client.android.library.http.bean.GetDiseasesBean;
import callara.client.android.library.http.bean.GetGamesBean;
import callara.client.android.library.http.bean.KnowledgeListBean;
import callara.client.android.library.http.bean.NearPetListBean;
import callara.client.android.library.http.bean.NearUserListBean;
import callara.client.android.library.store.local.cache.BeanCache;
import callara.client.android.library.store.local.cache.CacheResult;

import org.json.JSONObject;

/**
 * Holds only the account; every call builds its own JSONObject and BeanCache, so nothing is kept
 * between calls in this class.
 */
public class LocalFindStore {
    /**
     * Passed to each BeanCache this class creates; it is stored without a null check.
     */
    private Account mAccount;

    public LocalFindStore(Account account) {
        mAccount = account;
    }

    /**
     * Looks up the app list page cached for this time and page size; for getAppList(1000, 20) the
     * key string is {"key":"AppList","pageSize":20,"time":1000}, which saveAppList(bean, 1000, 20)
     * also produces. Returns null if building the key or reading the cache throws.
     */
    public CacheResult<GetAppsBean> getAppList(long time, int pageSize) {
        CacheResult<GetAppsBean> cache = null;
        try {
            JSONObject jsonObject = new JSONObject();
            // The label, the field names and their order must stay identical to saveAppList,
            // otherwise the strings differ and saved entries are never found.
            jsonObject.put("key", "AppList");
            jsonObject.put("pageSize", pageSize);
            jsonObject.put("time", time);
            BeanCache<GetAppsBean> beanCache = new BeanCache<>(mAccount);
            cache = beanCache.getCache(jsonObject.toString(), GetAppsBean.class);
        } catch (Exception e) {
        }
        return cache;
    }

    /**
     * Stores the bean under the same key string getAppList builds for these time and pageSize
     * values; a failure is swallowed with no signal to the caller.
     */
    public void saveAppList(GetAppsBean bean, long time, int pageSize) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "AppList");
            jsonObject.put("pageSize", pageSize);
            jsonObject.put("time", time);
            BeanCache<GetAppsBean> beanCache = new BeanCache<>(mAccount);
            beanCache.putCache(jsonObject.toString(), bean);
        } catch (Exception e) {
        }
    }

    /**
     * Same scheme as getAppList under the "GameList" label, so game and app pages with equal time
     * and page size still get distinct keys.
     */
    public CacheResult<GetGamesBean> getGameList(long time, int pageSize) {
        CacheResult<GetGamesBean> cache = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "GameList");
            jsonObject.put("pageSize", pageSize);
            jsonObject.put("time", time);
            BeanCache<GetGamesBean> beanCache = new BeanCache<>(mAccount);
            cache = beanCache.getCache(jsonObject.toString(), GetGamesBean.class);
        } catch (Exception e) {
        }
        return cache;
    }

    /**
     * Counterpart of getGameList; the fields must be put in the same order with the same values
     * for a later read to match.
     */
    public void saveGameList(GetGamesBean bean, long time, int pageSize) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "GameList");
            jsonObject.put("pageSize", pageSize);
            jsonObject.put("time", time);
            BeanCache<GetGamesBean> beanCache = new BeanCache<>(mAccount);
            beanCache.putCache(jsonObject.toString(), bean);
        } catch (Exception e) {
        }
    }

    /**
     * The key includes page number, page size, gender and both ids, so every filter combination is
     * cached separately; typeId goes into the "breedId" field and specialId into "raceId".
     */
    public CacheResult<NearPetListBean> getNearPets(int pageNum, int pageSize, int gender, long typeId, long specialId) {
        CacheResult<NearPetListBean> cache = null;
        try {
            JSONObject jsonObject = new JSONObject();
            // The near-user methods use this label too, but the extra gender, breedId and raceId
            // fields make these key strings differ from theirs.
            jsonObject.put("key", "NearUserListBean");
            jsonObject.put("pageSize", pageSize);
            jsonObject.put("pageNum", pageNum);
            jsonObject.put("gender", gender);
            jsonObject.put("breedId", typeId);
            jsonObject.put("raceId", specialId);
            BeanCache<NearPetListBean> beanCache = new BeanCache<>(mAccount);
            cache = beanCache.getCache(jsonObject.toString(), NearPetListBean.class);
        } catch (Exception e) {
        }
        return cache;
    }

    /**
     * Counterpart of getNearPets; the bean comes first in the argument list, but the key fields
     * and their order match the getter.
     */
    public void saveNearPets(NearPetListBean bean, int pageNum, int pageSize, int gender, long typeId, long specialId) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "NearUserListBean");
            jsonObject.put("pageSize", pageSize);
            jsonObject.put("pageNum", pageNum);
            jsonObject.put("gender", gender);
            jsonObject.put("breedId", typeId);
            jsonObject.put("raceId", specialId);
            BeanCache<NearPetListBean> beanCache = new BeanCache<>(mAccount);
            beanCache.putCache(jsonObject.toString(), bean);
        } catch (Exception e) {
        }
    }

    /**
     * The key holds only the label, page size and page number, so each page is cached on its own:
     * pageNum 2 with pageSize 20 gives a different key from pageNum 1 with pageSize 20.
     */
    public CacheResult<NearUserListBean> getNearUsers(int pageNum, int pageSize) {
        CacheResult<NearUserListBean> cache = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "NearUserListBean");
            jsonObject.put("pageSize", pageSize);
            jsonObject.put("pageNum", pageNum);
            BeanCache<NearUserListBean> beanCache = new BeanCache<>(mAccount);
            cache = beanCache.getCache(jsonObject.toString(), NearUserListBean.class);
        } catch (Exception e) {
        }
        return cache;
    }

    /**
     * Counterpart of getNearUsers, writing under the same label, pageSize and pageNum fields.
     */
    public void saveNearUsers(NearUserListBean bean, int pageNum, int pageSize) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "NearUserListBean");
            jsonObject.put("pageSize", pageSize);
            jsonObject.put("pageNum", pageNum);
            BeanCache<NearUserListBean> beanCache = new BeanCache<>(mAccount);
            beanCache.putCache(jsonObject.toString(), bean);
        } catch (Exception e) {
        }
    }

    /**
     * One cached disease list per raceId; the label begins with "get" in both this method and
     * saveDiseaseList, and both must keep it.
     */
    public CacheResult<GetDiseasesBean> getDiseaseList(long raceId) {
        CacheResult<GetDiseasesBean> cache = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "getDiseaseList");
            jsonObject.put("raceId", raceId);
            BeanCache<GetDiseasesBean> beanCache = new BeanCache<>(mAccount);
            cache = beanCache.getCache(jsonObject.toString(), GetDiseasesBean.class);
        } catch (Exception e) {
        }
        return cache;
    }

    public void saveDiseaseList(GetDiseasesBean bean, long raceId) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "getDiseaseList");
            jsonObject.put("raceId", raceId);
            BeanCache<GetDiseasesBean> beanCache = new BeanCache<>(mAccount);
            beanCache.putCache(jsonObject.toString(), bean);
        } catch (Exception e) {
        }
    }

    /**
     * The key is only the label, so every read and save of the knowledge list uses the same key
     * string.
     */
    public CacheResult<KnowledgeListBean> getKnowledgeList() {
        CacheResult<KnowledgeListBean> cache = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "KnowledgeListBean");
            BeanCache<KnowledgeListBean> beanCache = new BeanCache<>(mAccount);
            cache = beanCache.getCache(jsonObject.toString(), KnowledgeListBean.class);
        } catch (Exception e) {
        }
        return cache;
    }

    public void saveKnowledgeList(KnowledgeListBean bean) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "KnowledgeListBean");
            BeanCache<KnowledgeListBean> beanCache = new BeanCache<>(mAccount);
            beanCache.putCache(jsonObject.toString(), bean);
        } catch (Exception e) {
        }
    }

    /**
     * One entry per type value; getMedicineList(2) and getMedicineList(3) use different key
     * strings.
     */
    public CacheResult<MedicineListBean> getMedicineList(int type) {
        CacheResult<MedicineListBean> cache = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "MedicineListBean");
            jsonObject.put("type", type);
            BeanCache<MedicineListBean> beanCache = new BeanCache<>(mAccount);
            cache = beanCache.getCache(jsonObject.toString(), MedicineListBean.class);
        } catch (Exception e) {
        }
        return cache;
    }

    /**
     * Counterpart of getMedicineList for the same type; returns nothing and ignores failures.
     */
    public void saveMedicineList(MedicineListBean bean, int type) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "MedicineListBean");
            jsonObject.put("type", type);
            BeanCache<MedicineListBean> beanCache = new BeanCache<>(mAccount);
            beanCache.putCache(jsonObject.toString(), bean);
        } catch (Exception e) {
        }
    }
}

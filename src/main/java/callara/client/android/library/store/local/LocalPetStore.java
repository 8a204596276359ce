/*
 * Reads and writes cached pet-related beans for one account through BeanCache. Each get and save
 * pair builds a JSON text key from a fixed "key" name plus its request parameters, and stores or
 * looks up the bean under that string. A saved bean is found again only when the later get uses
 * the same name and the same parameter values. Every call makes a fresh BeanCache for the stored
 * account, so the only state held here is that account. Errors never reach the caller: a getter
 * then returns null, and a saver writes nothing.
 */
package callara.client.android.library.store.local;

import callara.client.android.library.account.Account;
import callara.client.android.library.bean.PetEventListBean;
import callara.client.android.library.bean.PetFoodBean;
import callara.client.android.library.http.bean.GetHotPetBreedsBean;
import callara.client.android.library.http.bean.GetPetBreedsBean;
import callara.client.android.library.http.bean.GetPetDetailBean;
import callara.client.android.library.http.bean.GetPetFoodListBean;
import callara.client.android.library.http.bean.GetPetNoticeHistoryBean;
import callara.client.android.library.http.bean.GetPetNoticesBean;
import callara.client.android.library.http.bean.GetPetRacesBean;
import callara.client.android.library.http.bean.GetUserRecordListBean;
import callara.client.android.library.store.local.cache.BeanCache;
import callara.client.android.library.store.local.cache.CacheResult;

import org.json.JSONObject;

public class LocalPetStore {
    /**
     * Account handed to every BeanCache made here; it is set once in the constructor and never
     * checked for null in this class.
     */
    private Account mAccount;

    public LocalPetStore(Account account) {
        this.mAccount = account;
    }

    /**
     * Looks up the cached detail for one pet, keyed by the name "PetDetail" and petId;
     * savePetDetail must build the very same key for this to hit.
     */
    public CacheResult<GetPetDetailBean> getPetDetail(long petId) {
        CacheResult<GetPetDetailBean> cacheResult = null;
        // The try is needed because JSONObject.put declares JSONException; the same empty catch
        // also swallows any failure from BeanCache, so a null result means either no entry or an
        // error.
        try {
            JSONObject jsonObject = new JSONObject();
            // Because the key is the JSON text, the save and get of each pair put the same names
            // in the same order so the two strings come out equal; changing one side alone makes
            // the cache miss.
            jsonObject.put("key", "PetDetail");
            jsonObject.put("petId", petId);
            BeanCache<GetPetDetailBean> beanCache = new BeanCache(this.mAccount);
            cacheResult = beanCache.getCache(jsonObject.toString(), GetPetDetailBean.class);
        } catch (Exception e) {
        }
        // Still null when building the key or reading the cache threw.
        return cacheResult;
    }

    /**
     * Writes under the same "PetDetail" plus petId key that getPetDetail reads; a later save for
     * the same petId replaces nothing else.
     */
    public void savePetDetail(GetPetDetailBean bean, long petId) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "PetDetail");
            jsonObject.put("petId", petId);
            BeanCache<GetPetDetailBean> beanCache = new BeanCache(this.mAccount);
            beanCache.putCache(jsonObject.toString(), bean);
        } catch (Exception e) {
        }
    }

    /**
     * Same key scheme as getPetDetail but under "PetNotices", so notices and details for one petId
     * are separate entries.
     */
    public CacheResult<GetPetNoticesBean> getPetNotices(long petId) {
        CacheResult<GetPetNoticesBean> cacheResult = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "PetNotices");
            jsonObject.put("petId", petId);
            BeanCache<GetPetNoticesBean> beanCache = new BeanCache(this.mAccount);
            cacheResult = beanCache.getCache(jsonObject.toString(), GetPetNoticesBean.class);
        } catch (Exception e) {
        }
        return cacheResult;
    }

    /**
     * Counterpart of getPetNotices; must keep the "PetNotices" name and the petId field to stay
     * readable.
     */
    public void savePetNotices(GetPetNoticesBean bean, long petId) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "PetNotices");
            jsonObject.put("petId", petId);
            BeanCache<GetPetNoticesBean> beanCache = new BeanCache(this.mAccount);
            beanCache.putCache(jsonObject.toString(), bean);
        } catch (Exception e) {
        }
    }

    /**
     * Keyed by raceId rather than a pet id, so every pet of one race shares this food list entry.
     */
    public CacheResult<GetPetFoodListBean> getPetFoodList(int raceId) {
        CacheResult<GetPetFoodListBean> cacheResult = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "PetFoodList");
            jsonObject.put("raceId", raceId);
            BeanCache<GetPetFoodListBean> beanCache = new BeanCache(this.mAccount);
            cacheResult = beanCache.getCache(jsonObject.toString(), GetPetFoodListBean.class);
        } catch (Exception e) {
        }
        return cacheResult;
    }

    /**
     * Writes the food list under "PetFoodList" and raceId, matching getPetFoodList.
     */
    public void savePetFoodList(GetPetFoodListBean bean, int raceId) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "PetFoodList");
            jsonObject.put("raceId", raceId);
            BeanCache<GetPetFoodListBean> beanCache = new BeanCache(this.mAccount);
            beanCache.putCache(jsonObject.toString(), bean);
        } catch (Exception e) {
        }
    }

    /**
     * Reads one food entry keyed by petFoodId; its writer is savePetFoodDetail further down, which
     * uses the same "PetFoodDetail" name.
     */
    public CacheResult<PetFoodBean> getPetFoodDetail(int petFoodId) {
        CacheResult<PetFoodBean> cacheResult = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "PetFoodDetail");
            jsonObject.put("petFoodId", petFoodId);
            BeanCache<PetFoodBean> beanCache = new BeanCache(this.mAccount);
            cacheResult = beanCache.getCache(jsonObject.toString(), PetFoodBean.class);
        } catch (Exception e) {
        }
        return cacheResult;
    }

    /**
     * The key holds petId, pageSize and time, so each page request is its own entry: petId 5 with
     * pageSize 20 and time 0 is stored apart from petId 5 with pageSize 20 and time 100.
     */
    public void saveUserRecordList(GetUserRecordListBean bean, long petId, int pageSize, long time) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "UserRecordList");
            jsonObject.put("petId", petId);
            jsonObject.put("pageSize", pageSize);
            jsonObject.put("time", time);
            BeanCache<GetUserRecordListBean> beanCache = new BeanCache(this.mAccount);
            beanCache.putCache(jsonObject.toString(), bean);
        } catch (Exception e) {
        }
    }

    /**
     * Finds a record list only when petId, pageSize and time all equal the values given to
     * saveUserRecordList, and are put in that same order.
     */
    public CacheResult<GetUserRecordListBean> getUserRecordList(long petId, int pageSize, long time) {
        CacheResult<GetUserRecordListBean> cacheResult = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "UserRecordList");
            jsonObject.put("petId", petId);
            jsonObject.put("pageSize", pageSize);
            jsonObject.put("time", time);
            BeanCache<GetUserRecordListBean> beanCache = new BeanCache(this.mAccount);
            cacheResult = beanCache.getCache(jsonObject.toString(), GetUserRecordListBean.class);
        } catch (Exception e) {
        }
        return cacheResult;
    }

    /**
     * Counterpart of getPetFoodDetail; both use the "PetFoodDetail" name and petFoodId.
     */
    public void savePetFoodDetail(PetFoodBean bean, int petFoodId) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "PetFoodDetail");
            jsonObject.put("petFoodId", petFoodId);
            BeanCache<PetFoodBean> beanCache = new BeanCache(this.mAccount);
            beanCache.putCache(jsonObject.toString(), bean);
        } catch (Exception e) {
        }
    }

    /**
     * The isHot argument is stored under the field name "type", so the two values of isHot for one
     * raceId are kept as separate breed lists.
     */
    public CacheResult<GetPetBreedsBean> getPetBreedList(long raceId, int isHot) {
        CacheResult<GetPetBreedsBean> cacheResult = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "PetBreedList");
            jsonObject.put("raceId", raceId);
            jsonObject.put("type", isHot);
            BeanCache<GetPetBreedsBean> beanCache = new BeanCache(this.mAccount);
            cacheResult = beanCache.getCache(jsonObject.toString(), GetPetBreedsBean.class);
        } catch (Exception e) {
        }
        return cacheResult;
    }

    /**
     * Must put raceId and then "type" just as getPetBreedList does, or the stored text will not
     * match.
     */
    public void savePetBreedList(GetPetBreedsBean bean, long raceId, int isHot) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "PetBreedList");
            jsonObject.put("raceId", raceId);
            jsonObject.put("type", isHot);
            BeanCache<GetPetBreedsBean> beanCache = new BeanCache(this.mAccount);
            beanCache.putCache(jsonObject.toString(), bean);
        } catch (Exception e) {
        }
    }

    /**
     * The key carries no parameter, so there is one race list per account and each save replaces
     * it.
     */
    public CacheResult<GetPetRacesBean> getPetRaces() {
        CacheResult<GetPetRacesBean> cacheResult = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "getPetRaces");
            BeanCache<GetPetRacesBean> beanCache = new BeanCache(this.mAccount);
            cacheResult = beanCache.getCache(jsonObject.toString(), GetPetRacesBean.class);
        } catch (Exception e) {
        }
        return cacheResult;
    }

    /**
     * Writes the single race list entry that getPetRaces reads.
     */
    public void savePetRaces(GetPetRacesBean bean) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "getPetRaces");
            BeanCache<GetPetRacesBean> beanCache = new BeanCache(this.mAccount);
            beanCache.putCache(jsonObject.toString(), bean);
        } catch (Exception e) {
        }
    }

    /**
     * Holds a GetHotPetBreedsBean under the name "getHotPetRaces" with raceId, separate from the
     * "PetBreedList" entries even for the same race.
     */
    public CacheResult<GetHotPetBreedsBean> getHotPetRaces(int raceId) {
        CacheResult<GetHotPetBreedsBean> cacheResult = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "getHotPetRaces");
            jsonObject.put("raceId", raceId);
            BeanCache<GetHotPetBreedsBean> beanCache = new BeanCache(this.mAccount);
            cacheResult = beanCache.getCache(jsonObject.toString(), GetHotPetBreedsBean.class);
        } catch (Exception e) {
        }
        return cacheResult;
    }

    /**
     * Counterpart of getHotPetRaces; keep the name and raceId field matched with it.
     */
    public void saveHotPetRaces(GetHotPetBreedsBean bean, int raceId) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "getHotPetRaces");
            jsonObject.put("raceId", raceId);
            BeanCache<GetHotPetBreedsBean> beanCache = new BeanCache(this.mAccount);
            beanCache.putCache(jsonObject.toString(), bean);
        } catch (Exception e) {
        }
    }

    /**
     * Keyed by petId and noticeType under "GetPetNoticeHistoryBean", so each notice type of a pet
     * has its own history entry.
     */
    public CacheResult<GetPetNoticeHistoryBean> getPetNoticeHistory(long petId, int noticeType) {
        CacheResult<GetPetNoticeHistoryBean> cacheResult = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "GetPetNoticeHistoryBean");
            jsonObject.put("petId", petId);
            jsonObject.put("type", noticeType);
            BeanCache<GetPetNoticeHistoryBean> beanCache = new BeanCache(this.mAccount);
            cacheResult = beanCache.getCache(jsonObject.toString(), GetPetNoticeHistoryBean.class);
        } catch (Exception e) {
        }
        return cacheResult;
    }

    /**
     * Writes the history entry that getPetNoticeHistory reads with the same petId and noticeType.
     */
    public void savePetNoticeHistory(GetPetNoticeHistoryBean bean, long petId, int noticeType) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "GetPetNoticeHistoryBean");
            jsonObject.put("petId", petId);
            jsonObject.put("type", noticeType);
            BeanCache<GetPetNoticeHistoryBean> beanCache = new BeanCache(this.mAccount);
            beanCache.putCache(jsonObject.toString(), bean);
        } catch (Exception e) {
        }
    }

    /**
     * Uses the same bean class as getPetNoticeHistory but the distinct name "getPetNoticeInfo", so
     * info and history for one pet and type never overwrite each other.
     */
    public CacheResult<GetPetNoticeHistoryBean> getPetNoticeInfo(long petId, int noticeType) {
        CacheResult<GetPetNoticeHistoryBean> cacheResult = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "getPetNoticeInfo");
            jsonObject.put("petId", petId);
            jsonObject.put("type", noticeType);
            BeanCache<GetPetNoticeHistoryBean> beanCache = new BeanCache(this.mAccount);
            cacheResult = beanCache.getCache(jsonObject.toString(), GetPetNoticeHistoryBean.class);
        } catch (Exception e) {
        }
        return cacheResult;
    }

    /**
     * Counterpart of getPetNoticeInfo; the name must stay different from the history key to keep
     * the two entries apart.
     */
    public void savePetNoticeInfo(GetPetNoticeHistoryBean bean, long petId, int noticeType) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "getPetNoticeInfo");
            jsonObject.put("petId", petId);
            jsonObject.put("type", noticeType);
            BeanCache<GetPetNoticeHistoryBean> beanCache = new BeanCache(this.mAccount);
            beanCache.putCache(jsonObject.toString(), bean);
        } catch (Exception e) {
        }
    }

    /**
     * Reads the event list for one pet under "PetRecordEventList" and petId.
     */
    public CacheResult<PetEventListBean> getPetRecordEventList(long petId) {
        CacheResult<PetEventListBean> cacheResult = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "PetRecordEventList");
            jsonObject.put("petId", petId);
            BeanCache<PetEventListBean> beanCache = new BeanCache(this.mAccount);
            cacheResult = beanCache.getCache(jsonObject.toString(), PetEventListBean.class);
        } catch (Exception e) {
        }
        return cacheResult;
    }

    /**
     * Writes the event list that getPetRecordEventList reads for the same petId.
     */
    public void savePetRecordEventList(PetEventListBean bean, long petId) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "PetRecordEventList");
            jsonObject.put("petId", petId);
            BeanCache<PetEventListBean> beanCache = new BeanCache(this.mAccount);
            beanCache.putCache(jsonObject.toString(), bean);
        } catch (Exception e) {
        }
    }
}

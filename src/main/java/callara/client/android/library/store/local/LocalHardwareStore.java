/*
 * Keeps device and pet data for the current user on local storage in two ways. Server results such
 * as sports history, health status, pet lists, health lists, rank lists and device info go through
 * BeanCache with a JSON key string built from a fixed label plus the parameters, and each get and
 * save pair must build the same string. Small settings, such as the fence radius and the pets last
 * chosen for the walk, health, location and track screens, go into a LocalPreferencesHelper whose
 * name is "hardware" followed by an account uuid. After its first read the walk-pet list is also
 * held in memory, and the save and delete methods update that copy before writing the
 * comma-separated string.
 */
package callara.client.android.library.store.local;

import android.content.Context;
import android.text.TextUtils;

import callara.client.android.library.account.Account;
import callara.client.android.library.account.AccountManager;
import callara.client.android.library.bean.DeviceInfoBean;
import callara.client.android.library.bean.HealthListBean;
import callara.client.android.library.bean.PetHealthStatusListBean;
import callara.client.android.library.bean.PetListBean;
import callara.client.android.library.bean.SportRankListBean;
import callara.client.android.library.http.bean.LocationStatusListBean;
import callara.client.android.library.store.local.cache.BeanCache;
import callara.client.android.library.store.local.cache.CacheResult;
import callara.client.android.utils.LocalPreferencesHelper;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

/**
 * Apart from the account, the only state is the in-memory walk-pet list, which lives as long as
 * this instance.
 */
public class LocalHardwareStore {
    private Account mAccount;

    public LocalHardwareStore(Account account) {
        mAccount = account;
    }

    /**
     * The key combines the "SportsHistory" label with the date string under "params", so each
     * distinct string gets its own entry; returns null if anything throws.
     */
    public CacheResult<LocationStatusListBean> getSportsHistory(String yyyyMMdd) {
        CacheResult<LocationStatusListBean> cache = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "SportsHistory");
            jsonObject.put("params", yyyyMMdd);
            BeanCache<LocationStatusListBean> beanCache = new BeanCache<>(mAccount);
            cache = beanCache.getCache(jsonObject.toString(), LocationStatusListBean.class);
        } catch (Exception e) {
        }
        return cache;
    }

    /**
     * Counterpart of getSportsHistory; the raw string is compared, so two spellings of the same
     * day give different keys.
     */
    public void saveSportsHistory(LocationStatusListBean bean, String yyyyMMdd) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "SportsHistory");
            jsonObject.put("params", yyyyMMdd);
            BeanCache<LocationStatusListBean> beanCache = new BeanCache<>(mAccount);
            beanCache.putCache(jsonObject.toString(), bean);
        } catch (Exception e) {
        }
    }

    /**
     * One cached status list per month string stored under "params"; the label starts with "get"
     * in both this method and savePetHealthStatus.
     */
    public CacheResult<PetHealthStatusListBean> getPetHealthStatus(String yyyyMM) {
        CacheResult<PetHealthStatusListBean> cache = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "getPetHealthStatus");
            jsonObject.put("params", yyyyMM);
            BeanCache<PetHealthStatusListBean> beanCache = new BeanCache<>(mAccount);
            cache = beanCache.getCache(jsonObject.toString(), PetHealthStatusListBean.class);
        } catch (Exception e) {
        }
        return cache;
    }

    public void savePetHealthStatus(PetHealthStatusListBean bean, String yyyyMM) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "getPetHealthStatus");
            jsonObject.put("params", yyyyMM);
            BeanCache<PetHealthStatusListBean> beanCache = new BeanCache<>(mAccount);
            beanCache.putCache(jsonObject.toString(), bean);
        } catch (Exception e) {
        }
    }

    /**
     * The key holds only the label, so the whole device pet list is a single entry that
     * getDevicePetList reads back.
     */
    public void saveDevicePetList(PetListBean bean) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "DevicePetList");
            BeanCache<PetListBean> beanCache = new BeanCache<>(mAccount);
            beanCache.putCache(jsonObject.toString(), bean);
        } catch (Exception e) {
        }
    }

    /**
     * Returns null if building the key or reading the cache throws.
     */
    public CacheResult<PetListBean> getDevicePetList() {
        CacheResult<PetListBean> cache = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "DevicePetList");
            BeanCache<PetListBean> beanCache = new BeanCache<>(mAccount);
            cache = beanCache.getCache(jsonObject.toString(), PetListBean.class);
        } catch (Exception e) {
        }
        return cache;
    }

    /**
     * The key has the label, petId and the timestamp under "date", so each pet and timestamp pair
     * is stored apart; the timestamp is used exactly as given, so two different values always give
     * two keys.
     */
    public void saveHealthListBean(long petId, long timestamp, HealthListBean bean) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "HealthListBean");
            jsonObject.put("petId", petId);
            jsonObject.put("date", timestamp);
            BeanCache<HealthListBean> beanCache = new BeanCache<>(mAccount);
            beanCache.putCache(jsonObject.toString(), bean);
        } catch (Exception e) {
        }
    }

    /**
     * Reads the entry saveHealthListBean wrote for the same petId and timestamp, or returns null
     * on any exception.
     */
    public CacheResult<HealthListBean> getHealthListBean(long petId, long timestamp) {
        CacheResult<HealthListBean> cache = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "HealthListBean");
            jsonObject.put("petId", petId);
            jsonObject.put("date", timestamp);
            BeanCache<HealthListBean> beanCache = new BeanCache<>(mAccount);
            cache = beanCache.getCache(jsonObject.toString(), HealthListBean.class);
        } catch (Exception e) {
        }
        return cache;
    }

    /**
     * The target uid is stored under the "petId" field and the time under "date", and the label
     * reads "saveSportRankList" in the getter as well; pageNum, pageSize, date and petId must all
     * match getSportRankList for a hit.
     */
    public void saveSportRankList(int pageNum, int pageSize, long time, SportRankListBean bean, long targetUid) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "saveSportRankList");
            jsonObject.put("pageNum", pageNum);
            jsonObject.put("pageSize", pageSize);
            jsonObject.put("date", time);
            jsonObject.put("petId", targetUid);
            BeanCache<SportRankListBean> beanCache = new BeanCache<>(mAccount);
            beanCache.putCache(jsonObject.toString(), bean);
        } catch (Exception e) {
        }
    }

    /**
     * Counterpart of saveSportRankList, built from the same four fields in the same order.
     */
    public CacheResult<SportRankListBean> getSportRankList(int pageNum, int pageSize, long time, long targetUid) {
        CacheResult<SportRankListBean> cache = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "saveSportRankList");
            jsonObject.put("pageNum", pageNum);
            jsonObject.put("pageSize", pageSize);
            jsonObject.put("date", time);
            jsonObject.put("petId", targetUid);
            BeanCache<SportRankListBean> beanCache = new BeanCache<>(mAccount);
            cache = beanCache.getCache(jsonObject.toString(), SportRankListBean.class);
        } catch (Exception e) {
        }
        return cache;
    }

    /**
     * One device info entry per petId.
     */
    public void saveDeviceInfo(long petId, DeviceInfoBean bean) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "DeviceInfo");
            jsonObject.put("petId", petId);
            BeanCache<DeviceInfoBean> beanCache = new BeanCache<>(mAccount);
            beanCache.putCache(jsonObject.toString(), bean);
        } catch (Exception e) {
        }
    }

    /**
     * Returns null on any exception while building the key or reading the cache.
     */
    public CacheResult<DeviceInfoBean> getDeviceInfo(long petId) {
        CacheResult<DeviceInfoBean> cache = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("key", "DeviceInfo");
            jsonObject.put("petId", petId);
            BeanCache<DeviceInfoBean> beanCache = new BeanCache<>(mAccount);
            cache = beanCache.getCache(jsonObject.toString(), DeviceInfoBean.class);
        } catch (Exception e) {
        }
        return cache;
    }

    /**
     * The preferences are named "hardware" plus the uuid of the account given at construction, so
     * each account keeps its own fence radius; mAccount must not be null here because getUuid is
     * called on it.
     */
    public void saveFence(Context context, int radius) {
        LocalPreferencesHelper preferencesHelper = new LocalPreferencesHelper(context, "hardware" + mAccount.getUuid());
        preferencesHelper.saveOrUpdate("Fence", radius);
    }

    /**
     * Returns the stored radius through getInt, with no explicit default passed.
     */
    public int getFence(Context context) {
        LocalPreferencesHelper preferencesHelper = new LocalPreferencesHelper(context, "hardware" + mAccount.getUuid());
        return preferencesHelper.getInt("Fence");
    }

    // Loaded lazily from preferences on first access
    private LinkedList<Long> mLastChoiceWalkPets;

    /**
     * This flag is kept next to the walk-pet list; lastChoiceWalkPetsIsChange reads it back.
     */
    public void setLastChoiceWalkPetsIsChange(Context context, boolean change) {
        LocalPreferencesHelper preferencesHelper = new LocalPreferencesHelper(context, "hardware" + mAccount.getUuid());
        preferencesHelper.saveOrUpdate("LastChoiceWalkPetsIsChange", change);
    }

    /**
     * Returns true when the flag has never been written, because true is passed as the default.
     */
    public boolean lastChoiceWalkPetsIsChange(Context context) {
        LocalPreferencesHelper preferencesHelper = new LocalPreferencesHelper(context, "hardware" + mAccount.getUuid());
        return preferencesHelper.getBoolean("LastChoiceWalkPetsIsChange", true);
    }

    /**
     * Returns the memoized list itself, not a copy, so callers that change it also change what
     * later calls see. A null context gives a fresh empty list that is not cached. On first use it
     * parses the stored string: "3,x,7" becomes [3, 7] because parts that are not all digits are
     * skipped.
     */
    public LinkedList<Long> getLastChoiceWalkPets(Context context) {
        if (context == null) {
            return new LinkedList<>();
        }
        if (mLastChoiceWalkPets != null) {
            return mLastChoiceWalkPets;
        }
        // The list is assigned before the read, so an empty stored value still counts as loaded
        // and is not read again.
        mLastChoiceWalkPets = new LinkedList<>();
        // The preferences name comes from the account that AccountManager reports as logged in,
        // not from mAccount as in the other preference methods.
        Account account = AccountManager.getInstance().getLoginAccount();
        LocalPreferencesHelper preferencesHelper = new LocalPreferencesHelper(context, "hardware" + account.getUuid());
        String lastChoiceWalkPets = preferencesHelper.getString("last_choice_walk_pets");
        if (TextUtils.isEmpty(lastChoiceWalkPets)) {
            return mLastChoiceWalkPets;
        }
        String[] pets = lastChoiceWalkPets.split(",");
        for (String pet : pets) {
            if (TextUtils.isDigitsOnly(pet)) {
                mLastChoiceWalkPets.add(Long.valueOf(pet));
            }
        }
        return mLastChoiceWalkPets;
    }

    /**
     * Nothing is written when pets is null or empty, so an empty list never overwrites the stored
     * value. If the in-memory list is already loaded, its contents are replaced first.
     */
    public void saveLastChoiceWalkPets(Context context, List<Long> pets) {
        if (context == null || pets == null || pets.isEmpty()) {
            return;
        }
        if (mLastChoiceWalkPets != null) {
            mLastChoiceWalkPets.clear();
            mLastChoiceWalkPets.addAll(pets);
        }
        // Turns [3, 7] into "3,7,", then drops the trailing comma; the non-empty check above
        // guarantees there is a comma to remove.
        StringBuffer lastChoiceWalkPets = new StringBuffer();
        for (long pet : pets) {
            lastChoiceWalkPets.append(pet).append(",");
        }
        lastChoiceWalkPets.deleteCharAt(lastChoiceWalkPets.length() - 1);
        Account account = AccountManager.getInstance().getLoginAccount();
        LocalPreferencesHelper preferencesHelper = new LocalPreferencesHelper(context, "hardware" + account.getUuid());
        preferencesHelper.saveOrUpdate("last_choice_walk_pets", lastChoiceWalkPets.toString());
    }

    /**
     * Removes one pet from the in-memory list and from the stored string, then writes the rest
     * back through saveLastChoiceWalkPets, which also refreshes the in-memory list. Ids of zero or
     * less are ignored.
     */
    public void deleteLastChoiceWalkPet(Context context, long petId) {
        if (context == null || petId <= 0) {
            return;
        }
        if (mLastChoiceWalkPets != null && !mLastChoiceWalkPets.isEmpty()) {
            // Long.valueOf selects remove(Object), so the id is matched by value rather than taken
            // as an index.
            mLastChoiceWalkPets.remove(Long.valueOf(petId));
        }
        Account account = AccountManager.getInstance().getLoginAccount();
        LocalPreferencesHelper preferencesHelper = new LocalPreferencesHelper(context, "hardware" + account.getUuid());
        String lastChoiceWalkPets = preferencesHelper.getString("last_choice_walk_pets");
        if (TextUtils.isEmpty(lastChoiceWalkPets)) {
            return;
        }
        String[] pets = lastChoiceWalkPets.split(",");
        LinkedList<Long> current = new LinkedList<>();
        if (pets.length == 1) {
            current.add(Long.valueOf(pets[0]));
        } else {
            // Stored "3,7,9" with petId 7 gives [3, 9], which is saved as "3,9".
            for (String pet : pets) {
                if (TextUtils.isDigitsOnly(pet)) {
                    long id = Long.valueOf(pet);
                    if (id != petId) {
                        current.add(id);
                    }
                }
            }
        }
        saveLastChoiceWalkPets(context, current);
    }

    public void saveLastChoiceHealthPet(Context context, long petId) {
        LocalPreferencesHelper preferencesHelper = new LocalPreferencesHelper(context, "hardware" + mAccount.getUuid());
        preferencesHelper.saveOrUpdate("last_choice_health_pet", petId);
    }

    /**
     * Returns -1 when no pet has been saved, or after clearLastChoiceHealthPet has deleted the
     * key.
     */
    public long getLastChoiceHealthPet(Context context) {
        LocalPreferencesHelper preferencesHelper = new LocalPreferencesHelper(context, "hardware" + mAccount.getUuid());
        return preferencesHelper.getLong("last_choice_health_pet", -1);
    }

    public void clearLastChoiceHealthPet(Context context) {
        LocalPreferencesHelper preferencesHelper = new LocalPreferencesHelper(context, "hardware" + mAccount.getUuid());
        preferencesHelper.del("last_choice_health_pet");
    }

    public void saveLastChoiceLocationPet(Context context, long petId) {
        LocalPreferencesHelper preferencesHelper = new LocalPreferencesHelper(context, "hardware" + mAccount.getUuid());
        preferencesHelper.saveOrUpdate("last_choice_location_pet", petId);
    }

    /**
     * Returns -1 when no location pet is stored.
     */
    public long getLastChoiceLocationPet(Context context) {
        LocalPreferencesHelper preferencesHelper = new LocalPreferencesHelper(context, "hardware" + mAccount.getUuid());
        return preferencesHelper.getLong("last_choice_location_pet", -1);
    }

    public void clearLastChoiceLocationPet(Context context) {
        LocalPreferencesHelper preferencesHelper = new LocalPreferencesHelper(context, "hardware" + mAccount.getUuid());
        preferencesHelper.del("last_choice_location_pet");
    }

    public void saveLastChoiceTrackPet(Context context, long petId) {
        LocalPreferencesHelper preferencesHelper = new LocalPreferencesHelper(context, "hardware" + mAccount.getUuid());
        preferencesHelper.saveOrUpdate("last_choice_track_pet", petId);
    }

    /**
     * Returns -1 when no track pet is stored.
     */
    public long getLastChoiceTrackPet(Context context) {
        LocalPreferencesHelper preferencesHelper = new LocalPreferencesHelper(context, "hardware" + mAccount.getUuid());
        return preferencesHelper.getLong("last_choice_track_pet", -1);
    }

    public void clearLastChoiceTrackPet(Context context) {
        LocalPreferencesHelper preferencesHelper = new LocalPreferencesHelper(context, "hardware" + mAccount.getUuid());
        preferencesHelper.del("last_choice_track_pet");
    }
}

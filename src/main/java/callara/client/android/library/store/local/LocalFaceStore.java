/*
 * Caches face-related results locally so they can be read back later. Each save and get pair
 * builds a JSON key from a fixed name plus its paging or id arguments, turns the key into a
 * string, and passes it to a new BeanCache created with mAccount. A get finds an entry only when
 * it is given the same arguments as the save. The used-face list is the exception: it is kept as a
 * GsonUtils string in a preferences file. Every method catches all exceptions, so a save can
 * silently do nothing and a get returns null.
 */
package callara.client.android.library.store.local;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.account.Account;
import callara.client.android.library.bean.FaceCenterListBean;
import callara.client.android.library.bean.FaceDetailBean;
import callara.client.android.library.bean.FaceUseListBean;
import callara.client.android.library.http.bean.FaceBuyListBean;
import callara.client.android.library.store.local.cache.BeanCache;
import callara.client.android.library.store.local.cache.CacheResult;
import callara.client.android.utils.LocalPreferencesHelper;

import org.json.JSONObject;

import yourpet.client.android.corelibrary.GsonUtils;

public class LocalFaceStore {

    /**
     * Passed to every BeanCache this class creates; it is set once in the constructor and not
     * changed afterwards.
     */
    private Account mAccount;

    public LocalFaceStore(Account account) {
        this.mAccount = account;
    }

    /**
     * Stores one page of the face center list. The key holds the name, pageSize and pageNum, so
     * page 2 with size 20 and page 2 with size 10 are separate entries. An exception from put or
     * putCache is caught, and the page is then not saved.
     */
    public void saveFaceCenterList(FaceCenterListBean result, long pageNum, int pageSize) {
        try {
            JSONObject keyInfo = new JSONObject();
            keyInfo.put("key", "FaceCenterList");
            keyInfo.put("pageSize", pageSize);
            keyInfo.put("pageNum", pageNum);
            BeanCache<FaceCenterListBean> cache = new BeanCache<FaceCenterListBean>(mAccount);
            cache.putCache(keyInfo.toString(), result);
        } catch (Exception e) { }
    }

    /**
     * Builds the same key fields as saveFaceCenterList, so the key strings match when pageNum and
     * pageSize are equal. Returns null if building the key or reading throws; what a plain miss
     * returns is decided by BeanCache.getCache.
     */
    public CacheResult<FaceCenterListBean> getFaceCenterList(long pageNum, int pageSize) {
        CacheResult<FaceCenterListBean> result = null;
        try {
            JSONObject keyInfo = new JSONObject();
            keyInfo.put("key", "FaceCenterList");
            keyInfo.put("pageSize", pageSize);
            keyInfo.put("pageNum", pageNum);
            BeanCache<FaceCenterListBean> cache = new BeanCache<FaceCenterListBean>(mAccount);
            result = cache.getCache(keyInfo.toString(), FaceCenterListBean.class);
        } catch (Exception e) { }
        return result;
    }

    /**
     * Writes to the "face" preferences file under FaceUserList instead of BeanCache, so this entry
     * does not use mAccount. The bean is turned into a string by GsonUtils before it is saved.
     */
    public void saveFaceUserList(FaceUseListBean result) {
        try {
            LocalPreferencesHelper localPreferencesHelper = new LocalPreferencesHelper(BaseApplication.app, "face");
            localPreferencesHelper.saveOrUpdate("FaceUserList", GsonUtils.getInstance().parse(result));
        } catch (Exception e) {}
    }

    /**
     * Reads back the string written by saveFaceUserList and converts it with
     * GsonUtils.parseIfNull; returns null if anything throws.
     */
    public FaceUseListBean getFaceUserList() {
        FaceUseListBean faceUseListBean = null;
        try {
            LocalPreferencesHelper localPreferencesHelper = new LocalPreferencesHelper(BaseApplication.app, "face");
            faceUseListBean = GsonUtils.getInstance().parseIfNull(FaceUseListBean.class, localPreferencesHelper.getString("FaceUserList"));
        } catch (Exception e) {}
        return faceUseListBean;
    }

    /**
     * Uses the same key fields as the face center list but the name FaceBuyList, which keeps the
     * two lists in separate entries even when their paging is equal.
     */
    public void saveFaceBuyList(FaceBuyListBean result, long pageNum, int pageSize) {
        try {
            JSONObject keyInfo = new JSONObject();
            keyInfo.put("key", "FaceBuyList");
            keyInfo.put("pageSize", pageSize);
            keyInfo.put("pageNum", pageNum);
            BeanCache<FaceBuyListBean> cache = new BeanCache<FaceBuyListBean>(mAccount);
            cache.putCache(keyInfo.toString(), result);
        } catch (Exception e) { }
    }

    /**
     * Counterpart of saveFaceBuyList; pageNum and pageSize must equal the values used when saving
     * for the key to match.
     */
    public CacheResult<FaceBuyListBean> getFaceBuyList(long pageNum, int pageSize) {
        CacheResult<FaceBuyListBean> result = null;
        try {
            JSONObject keyInfo = new JSONObject();
            keyInfo.put("key", "FaceBuyList");
            keyInfo.put("pageSize", pageSize);
            keyInfo.put("pageNum", pageNum);
            BeanCache<FaceBuyListBean> cache = new BeanCache<FaceBuyListBean>(mAccount);
            result = cache.getCache(keyInfo.toString(), FaceBuyListBean.class);
        } catch (Exception e) { }
        return result;
    }

    /**
     * Keys a detail by the name plus mapsId, stored under the field mapId, so there is one key
     * string per id.
     */
    public void saveFaceDetail(FaceDetailBean result, long mapsId) {
        try {
            JSONObject keyInfo = new JSONObject();
            keyInfo.put("key", "FaceDetail");
            keyInfo.put("mapId", mapsId);
            BeanCache<FaceDetailBean> cache = new BeanCache<FaceDetailBean>(mAccount);
            cache.putCache(keyInfo.toString(), result);
        } catch (Exception e) { }
    }

    /**
     * Reads the detail saved for the same mapsId; returns null on any exception.
     */
    public CacheResult<FaceDetailBean> getFaceDetail(long mapsId) {
        CacheResult<FaceDetailBean> result = null;
        try {
            JSONObject keyInfo = new JSONObject();
            keyInfo.put("key", "FaceDetail");
            keyInfo.put("mapId", mapsId);
            BeanCache<FaceDetailBean> cache = new BeanCache<FaceDetailBean>(mAccount);
            result = cache.getCache(keyInfo.toString(), FaceDetailBean.class);
        } catch (Exception e) { }
        return result;
    }
}

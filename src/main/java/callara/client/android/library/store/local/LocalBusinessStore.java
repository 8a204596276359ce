/*
 * Reads and writes small per-account values for the business screens. Cached ads and resource
 * update times go to the account's "common" preferences file, stored as Gson JSON or longs under
 * keys built from a type code. Sticker group lists and sticker group details go to a BeanCache.
 * The cache key is a JSON string with a fixed "key" name plus any id. Every operation is scoped to
 * the Account given at construction, and each call builds a fresh helper or cache instead of
 * holding one.
 */
package callara.client.android.library.store.local;

import android.content.Context;

import callara.client.android.library.account.Account;
import callara.client.android.library.bean.UpdateResourceBean;
import callara.client.android.library.http.bean.GetStickerGroupBean;
import callara.client.android.library.http.bean.StickerGroupInfoBean;
import callara.client.android.library.socket.bean.ReceiveAdMessageRequestBody;
import callara.client.android.library.store.local.cache.BeanCache;
import callara.client.android.library.store.local.cache.CacheResult;
import callara.client.android.utils.LocalPreferencesHelper;

import org.json.JSONObject;

import yourpet.client.android.corelibrary.GsonUtils;

public class LocalBusinessStore {

    /**
     * Ad type codes. Passed as the type argument to getAdvert/saveAdvert, each code selects its
     * own preferences key; for example, INDEX_ONE_ADS_TYPE (4) gives "advert_4".
     */
    public static final int CHOICE_ADS_TYPE = 1;
    public static final int SERVICES_ADS_TYPE = 2;
    public static final int EXPERT_HELP_ADS_TYPE = 3;
    public static final int INDEX_ONE_ADS_TYPE = 4;
    public static final int INDEX_TWO_ADS_TYPE = 5;
    public static final int INDEX_THREE_ADS_TYPE = 6;
    public static final int MOMENT_RECOMMEND_ADS_TYPE = 7;

    /**
     * Its uuid is appended to the preferences file name, and it is handed to each BeanCache, so
     * data of different accounts never share storage.
     */
    private Account mAccount;

    public LocalBusinessStore(Account account) {
        mAccount = account;
    }

    /**
     * Returns null when context is null; otherwise it parses whatever JSON saveAdvert stored under
     * the same type.
     */
    public ReceiveAdMessageRequestBody getAdvert(Context context, int type) {
        ReceiveAdMessageRequestBody ads = null;
        if (context != null) {
            LocalPreferencesHelper helper = new LocalPreferencesHelper(context,
                    "common" + mAccount.getUuid());
            // This must stay identical to the key in saveAdvert, or reads will miss what was
            // written.
            String key = "advert_" + type;
            ads = GsonUtils.getInstance().parseIfNull(ReceiveAdMessageRequestBody.class,
                    helper.getString(key));
        }
        return ads;
    }

    /**
     * With a null context the ad is silently not saved.
     */
    public void saveAdvert(Context context, int type, ReceiveAdMessageRequestBody ads) {
        if (context != null) {
            LocalPreferencesHelper helper = new LocalPreferencesHelper(context,
                    "common" + mAccount.getUuid());
            String key = "advert_" + type;
            helper.saveOrUpdate(key, GsonUtils.getInstance().parse(ads));
        }
    }

    /** 获取最后更新资源的时间 */
    public UpdateResourceBean getLastUpdateResourceTimes(Context context, int type) {
        // Null is returned only for a null context; otherwise a bean is always returned.
        UpdateResourceBean updateResourceBean = null;
        if (context != null) {
            updateResourceBean = new UpdateResourceBean();
            updateResourceBean.type = type;
            LocalPreferencesHelper helper = new LocalPreferencesHelper(context,
                    "common" + mAccount.getUuid());
            // A type that was never saved reads as 0, so callers see lastUpdateTime 0 rather than
            // null.
            updateResourceBean.lastUpdateTime = helper.getLong("update_resource_time_" + type, 0);
        }
        return updateResourceBean;
    }

    /**
     * 保存最后更新资源的时间
     */
    public void saveLastUpdateResourceTimes(Context context, UpdateResourceBean updateResourceBean) {
        if (context != null) {
            LocalPreferencesHelper helper = new LocalPreferencesHelper(context,
                    "common" + mAccount.getUuid());
            // The key comes from the bean's own type field, so the bean passed in must carry the
            // same type later given to getLastUpdateResourceTimes.
            helper.saveOrUpdate("update_resource_time_" + updateResourceBean.type, updateResourceBean.lastUpdateTime);
        }
    }

    //获取贴纸组列表
    public CacheResult<GetStickerGroupBean> getStickerGroups() {
        // Any failure building the key or reading the cache is swallowed and yields null, the same
        // as a miss.
        CacheResult<GetStickerGroupBean> bean = null;
        try {
            JSONObject jb = new JSONObject();
            // The JSON text of this object is the cache key, so get and save must put the same
            // fields in the same order.
            jb.put("key", "StickerGroups");
            BeanCache<GetStickerGroupBean> cache = new BeanCache<>(mAccount);
            bean = cache.getCache(jb.toString(), GetStickerGroupBean.class);
        } catch (Exception e) {}
        return bean;
    }

    public void saveStickerGroups(GetStickerGroupBean result) {
        try {
            JSONObject jb = new JSONObject();
            jb.put("key", "StickerGroups");
            BeanCache<GetStickerGroupBean> cache = new BeanCache<>(mAccount);
            cache.putCache(jb.toString(), result);
        } catch (Exception e) {}
    }

    //获取贴纸组详情
    public CacheResult<StickerGroupInfoBean> getStickerGroupInfo(long stickerGroupId) {
        CacheResult<StickerGroupInfoBean> bean = null;
        try {
            JSONObject jb = new JSONObject();
            jb.put("key", "StickerGroupInfo");
            // Each stickerGroupId gets its own entry; for example, id 12 yields
            // {"key":"StickerGroupInfo","stickerGroupId":12}.
            jb.put("stickerGroupId", stickerGroupId);
            BeanCache<StickerGroupInfoBean> cache = new BeanCache<>(mAccount);
            bean = cache.getCache(jb.toString(), StickerGroupInfoBean.class);
        } catch (Exception e) {}
        return bean;
    }

    /**
     * Failures are swallowed, so a failed save is indistinguishable from a successful one to the
     * caller.
     */
    public void saveStickerGroupInfo(StickerGroupInfoBean result, long stickerGroupId) {
        try {
            JSONObject jb = new JSONObject();
            jb.put("key", "StickerGroupInfo");
            jb.put("stickerGroupId", stickerGroupId);
            BeanCache<StickerGroupInfoBean> cache = new BeanCache<>(mAccount);
            cache.putCache(jb.toString(), result);
        } catch (Exception e) {}
    }
}

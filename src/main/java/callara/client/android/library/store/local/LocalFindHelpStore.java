/*
 * Caches expert-help data: help lists, expert profiles, help details, review and reply lists,
 * search keywords, categories and recommendations. Each save method builds a JSON object from a
 * fixed name and its arguments, turns it into a string, and passes it with the bean to a new
 * BeanCache created with mAccount. The matching get method builds the same object and asks for the
 * bean's class. A lookup succeeds only when the get arguments equal the save arguments. Every
 * method catches all exceptions, so a save can silently do nothing and a get returns null.
 */
package callara.client.android.library.store.local;

import callara.client.android.library.account.Account;
import callara.client.android.library.bean.ExpertBean;
import callara.client.android.library.bean.ExpertHelpBean;
import callara.client.android.library.bean.ExpertHelpKeywordsBean;
import callara.client.android.library.http.bean.CategoryInfoBean;
import callara.client.android.library.http.bean.CategoryListBean;
import callara.client.android.library.http.bean.ExpertListBean;
import callara.client.android.library.http.bean.GetExpertHelpListBean;
import callara.client.android.library.http.bean.GetExpertHelpReviewListBean;
import callara.client.android.library.http.bean.GetExpertHelpReviewReptyListBean;
import callara.client.android.library.http.bean.GetHelpReviewInfoBean;
import callara.client.android.library.store.local.cache.BeanCache;
import callara.client.android.library.store.local.cache.CacheResult;

import java.util.List;

import org.json.JSONObject;

public class LocalFindHelpStore {

    /**
     * Given to each BeanCache created here; assigned once in the constructor.
     */
    private Account mAccount;

    public LocalFindHelpStore(Account account) {
        this.mAccount = account;
    }

    /**
     * Looks up one page of the all-help list. The key combines category (stored as type), pageSize
     * and time. For example, category 3, time 0, pageSize 20 is a different entry from category 3,
     * time 0, pageSize 10. Returns null if building the key or reading throws.
     */
    public CacheResult<GetExpertHelpListBean> getAllHelpList(int category, long time, int pageSize) {
        CacheResult<GetExpertHelpListBean> result = null;
        try {
            JSONObject keyInfo = new JSONObject();
            keyInfo.put("key", "AllHelpList");
            keyInfo.put("type", category);
            keyInfo.put("pageSize", pageSize);
            keyInfo.put("time", time);
            BeanCache<GetExpertHelpListBean> cache = new BeanCache<GetExpertHelpListBean>(mAccount);
            result = cache.getCache(keyInfo.toString(), GetExpertHelpListBean.class);
        } catch (Exception e) { }
        return result;
    }

    /**
     * Writes a page under the same fields that getAllHelpList reads. Changing a field name here
     * without changing it in the getter would stop lookups from matching.
     */
    public void saveAllHelpList(GetExpertHelpListBean result, int category, long time, int pageSize) {
        try {
            JSONObject keyInfo = new JSONObject();
            keyInfo.put("key", "AllHelpList");
            keyInfo.put("type", category);
            keyInfo.put("pageSize", pageSize);
            keyInfo.put("time", time);
            BeanCache<GetExpertHelpListBean> cache = new BeanCache<GetExpertHelpListBean>(mAccount);
            cache.putCache(keyInfo.toString(), result);
        } catch (Exception e) { }
    }

    /**
     * Uses the same fields as the all-help list but the name EssenceHelpList. Only that name keeps
     * these pages apart from the all and new lists, which share the same bean type.
     */
    public CacheResult<GetExpertHelpListBean> getEssenceHelpList(int category, long time, int pageSize) {
        CacheResult<GetExpertHelpListBean> result = null;
        try {
            JSONObject keyInfo = new JSONObject();
            keyInfo.put("key", "EssenceHelpList");
            keyInfo.put("type", category);
            keyInfo.put("pageSize", pageSize);
            keyInfo.put("time", time);
            BeanCache<GetExpertHelpListBean> cache = new BeanCache<GetExpertHelpListBean>(mAccount);
            result = cache.getCache(keyInfo.toString(), GetExpertHelpListBean.class);
        } catch (Exception e) { }
        return result;
    }

    /**
     * Counterpart of getEssenceHelpList; exceptions are swallowed and not reported to the caller.
     */
    public void saveEssenceHelpList(GetExpertHelpListBean result, int category, long time, int pageSize) {
        try {
            JSONObject keyInfo = new JSONObject();
            keyInfo.put("key", "EssenceHelpList");
            keyInfo.put("type", category);
            keyInfo.put("pageSize", pageSize);
            keyInfo.put("time", time);
            BeanCache<GetExpertHelpListBean> cache = new BeanCache<GetExpertHelpListBean>(mAccount);
            cache.putCache(keyInfo.toString(), result);
        } catch (Exception e) { }
    }

    /**
     * Keeps one expert profile per uid; returns null when building the key or reading throws.
     */
    public CacheResult<ExpertBean> getExpertDetail(long uid) {
        CacheResult<ExpertBean> result = null;
        try {
            JSONObject keyInfo = new JSONObject();
            keyInfo.put("key", "ExpertDetail");
            keyInfo.put("uid", uid);
            BeanCache<ExpertBean> cache = new BeanCache<ExpertBean>(mAccount);
            result = cache.getCache(keyInfo.toString(), ExpertBean.class);
        } catch (Exception e) { }
        return result;
    }

    /**
     * Saves under ExpertDetail and uid, the same key getExpertDetail builds.
     */
    public void saveExpertDetail(ExpertBean result, long uid) {
        try {
            JSONObject keyInfo = new JSONObject();
            keyInfo.put("key", "ExpertDetail");
            keyInfo.put("uid", uid);
            BeanCache<ExpertBean> cache = new BeanCache<ExpertBean>(mAccount);
            cache.putCache(keyInfo.toString(), result);
        } catch (Exception e) { }
    }

    /**
     * Stores the uid argument under the field helpId, next to reviewId. The save method uses the
     * same mapping, so the same two values must be passed to both methods for the keys to match.
     */
    public CacheResult<GetHelpReviewInfoBean> getHelpReviewInfo(long reviewId, long uid) {
        CacheResult<GetHelpReviewInfoBean> result = null;
        try {
            JSONObject keyInfo = new JSONObject();
            keyInfo.put("key", "HelpReviewInfo");
            keyInfo.put("reviewId", reviewId);
            keyInfo.put("helpId", uid);
            BeanCache<GetHelpReviewInfoBean> cache = new BeanCache<GetHelpReviewInfoBean>(mAccount);
            result = cache.getCache(keyInfo.toString(), GetHelpReviewInfoBean.class);
        } catch (Exception e) { }
        return result;
    }

    /**
     * Mirrors the key of getHelpReviewInfo, including storing uid under helpId.
     */
    public void saveHelpReviewInfo(GetHelpReviewInfoBean result, long reviewId, long uid) {
        try {
            JSONObject keyInfo = new JSONObject();
            keyInfo.put("key", "HelpReviewInfo");
            keyInfo.put("reviewId", reviewId);
            keyInfo.put("helpId", uid);
            BeanCache<GetHelpReviewInfoBean> cache = new BeanCache<GetHelpReviewInfoBean>(mAccount);
            cache.putCache(keyInfo.toString(), result);
        } catch (Exception e) { }
    }

    /**
     * Caches the expert list per category only, with no paging fields, so there is one key string
     * per category.
     */
    public CacheResult<ExpertListBean> getExpertList(int category) {
        CacheResult<ExpertListBean> result = null;
        try {
            JSONObject keyInfo = new JSONObject();
            keyInfo.put("key", "ExpertList");
            keyInfo.put("type", category);
            BeanCache<ExpertListBean> cache = new BeanCache<ExpertListBean>(mAccount);
            result = cache.getCache(keyInfo.toString(), ExpertListBean.class);
        } catch (Exception e) { }
        return result;
    }

    /**
     * Writes the expert list under the key that getExpertList reads for the same category.
     */
    public void saveExpertList(ExpertListBean result, int category) {
        try {
            JSONObject keyInfo = new JSONObject();
            keyInfo.put("key", "ExpertList");
            keyInfo.put("type", category);
            BeanCache<ExpertListBean> cache = new BeanCache<ExpertListBean>(mAccount);
            cache.putCache(keyInfo.toString(), result);
        } catch (Exception e) { }
    }

    /**
     * New-help pages use the same fields as the other help lists, under the name NewHelpList.
     */
    public CacheResult<GetExpertHelpListBean> getNewHelpList(int category, long time, int pageSize) {
        CacheResult<GetExpertHelpListBean> result = null;
        try {
            JSONObject keyInfo = new JSONObject();
            keyInfo.put("key", "NewHelpList");
            keyInfo.put("type", category);
            keyInfo.put("pageSize", pageSize);
            keyInfo.put("time", time);
            BeanCache<GetExpertHelpListBean> cache = new BeanCache<GetExpertHelpListBean>(mAccount);
            result = cache.getCache(keyInfo.toString(), GetExpertHelpListBean.class);
        } catch (Exception e) { }
        return result;
    }

    /**
     * Counterpart of getNewHelpList; the same category, time and pageSize must be used to read the
     * page back.
     */
    public void saveNewHelpList(GetExpertHelpListBean result, int category, long time, int pageSize) {
        try {
            JSONObject keyInfo = new JSONObject();
            keyInfo.put("key", "NewHelpList");
            keyInfo.put("type", category);
            keyInfo.put("pageSize", pageSize);
            keyInfo.put("time", time);
            BeanCache<GetExpertHelpListBean> cache = new BeanCache<GetExpertHelpListBean>(mAccount);
            cache.putCache(keyInfo.toString(), result);
        } catch (Exception e) { }
    }

    /**
     * Keeps one help detail per helpId; returns null on any exception.
     */
    public CacheResult<ExpertHelpBean> getHelpDetail(long helpId) {
        CacheResult<ExpertHelpBean> result = null;
        try {
            JSONObject keyInfo = new JSONObject();
            keyInfo.put("key", "HelpDetail");
            keyInfo.put("helpId", helpId);
            BeanCache<ExpertHelpBean> cache = new BeanCache<ExpertHelpBean>(mAccount);
            result = cache.getCache(keyInfo.toString(), ExpertHelpBean.class);
        } catch (Exception e) { }
        return result;
    }

    /**
     * Saves the help detail under the key that getHelpDetail builds.
     */
    public void saveHelpDetail(ExpertHelpBean result, long helpId) {
        try {
            JSONObject keyInfo = new JSONObject();
            keyInfo.put("key", "HelpDetail");
            keyInfo.put("helpId", helpId);
            BeanCache<ExpertHelpBean> cache = new BeanCache<ExpertHelpBean>(mAccount);
            cache.putCache(keyInfo.toString(), result);
        } catch (Exception e) { }
    }

    /**
     * Keys review pages by helpId, pageSize and time under HelpReviewList; the save method builds
     * the same fields.
     */
    public CacheResult<GetExpertHelpReviewListBean> getReviewList_1_2(long helpId, long time, int pageSize) {
        CacheResult<GetExpertHelpReviewListBean> result = null;
        try {
            JSONObject keyInfo = new JSONObject();
            keyInfo.put("key", "HelpReviewList");
            keyInfo.put("helpId", helpId);
            keyInfo.put("pageSize", pageSize);
            keyInfo.put("time", time);
            BeanCache<GetExpertHelpReviewListBean> cache = new BeanCache<GetExpertHelpReviewListBean>(mAccount);
            result = cache.getCache(keyInfo.toString(), GetExpertHelpReviewListBean.class);
        } catch (Exception e) { }
        return result;
    }

    /**
     * Counterpart of getReviewList_1_2 with the same key fields.
     */
    public void saveReviewList_1_2(GetExpertHelpReviewListBean result, long helpId, long time, int pageSize) {
        try {
            JSONObject keyInfo = new JSONObject();
            keyInfo.put("key", "HelpReviewList");
            keyInfo.put("helpId", helpId);
            keyInfo.put("pageSize", pageSize);
            keyInfo.put("time", time);
            BeanCache<GetExpertHelpReviewListBean> cache = new BeanCache<GetExpertHelpReviewListBean>(mAccount);
            cache.putCache(keyInfo.toString(), result);
        } catch (Exception e) { }
    }

    /**
     * Takes pageSize before time, unlike the other list methods here, and stores the helpId
     * argument under the field reviewId.
     */
    public CacheResult<GetExpertHelpReviewReptyListBean> getHelpReviewReptyList(long helpId, int pageSize, long time) {
        CacheResult<GetExpertHelpReviewReptyListBean> result = null;
        try {
            JSONObject keyInfo = new JSONObject();
            keyInfo.put("key", "HelpReviewReptyList");
            keyInfo.put("reviewId", helpId);
            keyInfo.put("pageSize", pageSize);
            keyInfo.put("time", time);
            BeanCache<GetExpertHelpReviewReptyListBean> cache = new BeanCache<GetExpertHelpReviewReptyListBean>(mAccount);
            result = cache.getCache(keyInfo.toString(), GetExpertHelpReviewReptyListBean.class);
        } catch (Exception e) { }
        return result;
    }

    /**
     * Mirrors the key built by getHelpReviewReptyList, including the helpId-to-reviewId field and
     * the argument order.
     */
    public void saveHelpReviewReptyList(GetExpertHelpReviewReptyListBean result, long helpId, int pageSize, long time) {
        try {
            JSONObject keyInfo = new JSONObject();
            keyInfo.put("key", "HelpReviewReptyList");
            keyInfo.put("reviewId", helpId);
            keyInfo.put("pageSize", pageSize);
            keyInfo.put("time", time);
            BeanCache<GetExpertHelpReviewReptyListBean> cache = new BeanCache<GetExpertHelpReviewReptyListBean>(mAccount);
            cache.putCache(keyInfo.toString(), result);
        } catch (Exception e) { }
    }

    /**
     * Keeps the keywords in a single entry whose key holds only the name, shared by the get, save
     * and delete methods.
     */
    public CacheResult<ExpertHelpKeywordsBean> getExpertHelpKeywords() {
        CacheResult<ExpertHelpKeywordsBean> result = null;
        try {
            JSONObject keyInfo = new JSONObject();
            keyInfo.put("key", "ExpertHelpKeywordsBean");
            BeanCache<ExpertHelpKeywordsBean> cache = new BeanCache<ExpertHelpKeywordsBean>(mAccount);
            result = cache.getCache(keyInfo.toString(), ExpertHelpKeywordsBean.class);
        } catch (Exception e) { }
        return result;
    }

    /**
     * Trims the keyword list before caching. The list belongs to the bean passed in, so the
     * caller's bean is changed as well. If result or its list is null, the exception is caught and
     * nothing is saved.
     */
    public void saveExpertHelpKeywords(ExpertHelpKeywordsBean result) {
        try {
            List<String> keywords = result.keywords;
            // Removes a single item from the end. With 11 keywords, 10 are saved; with 12, 11 are
            // saved; with 10 or fewer, nothing is removed.
            if (keywords.size() > 10) {
                keywords.remove(keywords.size() - 1);
            }
            JSONObject keyInfo = new JSONObject();
            keyInfo.put("key", "ExpertHelpKeywordsBean");
            BeanCache<ExpertHelpKeywordsBean> cache = new BeanCache<ExpertHelpKeywordsBean>(mAccount);
            cache.putCache(keyInfo.toString(), result);
        } catch (Exception e) { }
    }

    /**
     * Deletes the single keywords entry, using the same key as the get and save methods.
     */
    public void deleteExpertHelpKeywordsBean(){
        try {
            JSONObject keyInfo = new JSONObject();
            keyInfo.put("key", "ExpertHelpKeywordsBean");
            BeanCache<ExpertHelpKeywordsBean> cache = new BeanCache<ExpertHelpKeywordsBean>(mAccount);
            cache.deleteCache(keyInfo.toString());
        } catch (Exception e) { }
    }

    /**
     * Keeps the category list in one entry with no arguments, under the key name getCategoryList.
     */
    public CacheResult<CategoryListBean> getCategoryList() {
        CacheResult<CategoryListBean> result = null;
        try {
            JSONObject keyInfo = new JSONObject();
            keyInfo.put("key", "getCategoryList");
            BeanCache<CategoryListBean> cache = new BeanCache<CategoryListBean>(mAccount);
            result = cache.getCache(keyInfo.toString(), CategoryListBean.class);
        } catch (Exception e) { }
        return result;
    }

    /**
     * Saves under the key that getCategoryList reads.
     */
    public void saveCategoryList(CategoryListBean result) {
        try {
            JSONObject keyInfo = new JSONObject();
            keyInfo.put("key", "getCategoryList");
            BeanCache<CategoryListBean> cache = new BeanCache<CategoryListBean>(mAccount);
            cache.putCache(keyInfo.toString(), result);
        } catch (Exception e) { }
    }

    /**
     * Keys category info by the category, stored as type, under the name getCategoryInfo.
     */
    public CacheResult<CategoryInfoBean> getCategoryInfo(int category) {
        CacheResult<CategoryInfoBean> result = null;
        try {
            JSONObject keyInfo = new JSONObject();
            keyInfo.put("key", "getCategoryInfo");
            keyInfo.put("type", category);
            BeanCache<CategoryInfoBean> cache = new BeanCache<CategoryInfoBean>(mAccount);
            result = cache.getCache(keyInfo.toString(), CategoryInfoBean.class);
        } catch (Exception e) { }
        return result;
    }

    /**
     * Counterpart of getCategoryInfo; the same category must be passed to read it back.
     */
    public void saveCategoryInfo(CategoryInfoBean result, int category) {
        try {
            JSONObject keyInfo = new JSONObject();
            keyInfo.put("key", "getCategoryInfo");
            keyInfo.put("type", category);
            BeanCache<CategoryInfoBean> cache = new BeanCache<CategoryInfoBean>(mAccount);
            cache.putCache(keyInfo.toString(), result);
        } catch (Exception e) { }
    }

    /**
     * Recommendations share the help-list bean type but have their own single key with no paging
     * fields.
     */
    public CacheResult<GetExpertHelpListBean> getRecommendList() {
        CacheResult<GetExpertHelpListBean> result = null;
        try {
            JSONObject keyInfo = new JSONObject();
            keyInfo.put("key", "getRecommendList");
            BeanCache<GetExpertHelpListBean> cache = new BeanCache<GetExpertHelpListBean>(mAccount);
            result = cache.getCache(keyInfo.toString(), GetExpertHelpListBean.class);
        } catch (Exception e) { }
        return result;
    }

    /**
     * Saves the recommendation list under the key that getRecommendList reads.
     */
    public void saveRecommendList(GetExpertHelpListBean result) {
        try {
            JSONObject keyInfo = new JSONObject();
            keyInfo.put("key", "getRecommendList");
            BeanCache<GetExpertHelpListBean> cache = new BeanCache<GetExpertHelpListBean>(mAccount);
            cache.putCache(keyInfo.toString(), result);
        } catch (Exception e) { }
    }
}

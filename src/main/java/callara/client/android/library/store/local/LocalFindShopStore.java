/*
 * Caches shop and score data: score statements, the task status list, exchange history, order
 * details and task info for each task type. Each pair of methods builds a JSON key from a fixed
 * name plus its arguments and passes the key string to a new BeanCache created with mAccount. The
 * get side must receive the same arguments as the save side to find the entry. Exceptions are
 * swallowed, so a failed save does nothing and a failed get returns null.
 */
package callara.client.android.library.store.local;

import callara.client.android.library.account.Account;
import callara.client.android.library.bean.ScoreTaskBean;
import callara.client.android.library.http.bean.GetExchangeHistorysBean;
import callara.client.android.library.http.bean.GetScoreTaskListBean;
import callara.client.android.library.http.bean.GetUserCoinHistoryListBean;
import callara.client.android.library.http.bean.OrderDetailBean;
import callara.client.android.library.store.local.cache.BeanCache;
import callara.client.android.library.store.local.cache.CacheResult;

import org.json.JSONObject;

public class LocalFindShopStore {

    /**
     * Given to every BeanCache created here; set once in the constructor.
     */
    private Account mAccount;

    public LocalFindShopStore(Account account) {
        this.mAccount = account;
    }

    /**
     * Score statement pages share the name GetScoreTaskListBean with the task status list. The
     * added time and pageSize fields make their key string differ from that list's name-only key.
     * pageNum is stored under the field time.
     */
    public CacheResult<GetUserCoinHistoryListBean> getUserScoreStatements(long pageNum, int pageSize) {
        CacheResult<GetUserCoinHistoryListBean> result = null;
        try {
            JSONObject keyInfo = new JSONObject();
            keyInfo.put("key", "GetScoreTaskListBean");
            keyInfo.put("time", pageNum);
            keyInfo.put("pageSize", pageSize);
            BeanCache<GetUserCoinHistoryListBean> cache = new BeanCache<GetUserCoinHistoryListBean>(mAccount);
            result = cache.getCache(keyInfo.toString(), GetUserCoinHistoryListBean.class);
        } catch (Exception e) { }
        return result;
    }

    /**
     * Writes the statement page with the same three fields the getter builds, so the same pageNum
     * and pageSize read it back.
     */
    public void saveUserScoreStatements(GetUserCoinHistoryListBean result, long pageNum, int pageSize) {
        try {
            JSONObject keyInfo = new JSONObject();
            keyInfo.put("key", "GetScoreTaskListBean");
            keyInfo.put("time", pageNum);
            keyInfo.put("pageSize", pageSize);
            BeanCache<GetUserCoinHistoryListBean> cache = new BeanCache<GetUserCoinHistoryListBean>(mAccount);
            cache.putCache(keyInfo.toString(), result);
        } catch (Exception e) { }
    }

    /**
     * Uses a name-only key, which differs from the statement keys because those also carry time
     * and pageSize.
     */
    public CacheResult<GetScoreTaskListBean> getUserTaskStatusList() {
        CacheResult<GetScoreTaskListBean> result = null;
        try {
            JSONObject keyInfo = new JSONObject();
            keyInfo.put("key", "GetScoreTaskListBean");
            BeanCache<GetScoreTaskListBean> cache = new BeanCache<GetScoreTaskListBean>(mAccount);
            result = cache.getCache(keyInfo.toString(), GetScoreTaskListBean.class);
        } catch (Exception e) { }
        return result;
    }

    /**
     * Counterpart of getUserTaskStatusList; saves under the same name-only key.
     */
    public void saveUserTaskStatusList(GetScoreTaskListBean result) {
        try {
            JSONObject keyInfo = new JSONObject();
            keyInfo.put("key", "GetScoreTaskListBean");
            BeanCache<GetScoreTaskListBean> cache = new BeanCache<GetScoreTaskListBean>(mAccount);
            cache.putCache(keyInfo.toString(), result);
        } catch (Exception e) { }
    }


    /**
     * Keys exchange history pages by pageNum (stored as time) and pageSize under their own name.
     * Returns null if anything throws.
     */
    public CacheResult<GetExchangeHistorysBean> getExchangeHistoryList(long pageNum, int pageSize) {
        CacheResult<GetExchangeHistorysBean> result = null;
        try {
            JSONObject keyInfo = new JSONObject();
            keyInfo.put("key", "GetExchangeHistorysBean");
            keyInfo.put("time", pageNum);
            keyInfo.put("pageSize", pageSize);
            BeanCache<GetExchangeHistorysBean> cache = new BeanCache<GetExchangeHistorysBean>(mAccount);
            result = cache.getCache(keyInfo.toString(), GetExchangeHistorysBean.class);
        } catch (Exception e) { }
        return result;
    }

    /**
     * Mirrors the key of getExchangeHistoryList; the same pageNum and pageSize are needed to read
     * the page back.
     */
    public void saveExchangeHistoryList(GetExchangeHistorysBean result, long pageNum, int pageSize) {
        try {
            JSONObject keyInfo = new JSONObject();
            keyInfo.put("key", "GetExchangeHistorysBean");
            keyInfo.put("time", pageNum);
            keyInfo.put("pageSize", pageSize);
            BeanCache<GetExchangeHistorysBean> cache = new BeanCache<GetExchangeHistorysBean>(mAccount);
            cache.putCache(keyInfo.toString(), result);
        } catch (Exception e) { }
    }

    /**
     * Keeps one order detail per orderId; returns null if anything throws.
     */
    public CacheResult<OrderDetailBean> getOrderDetail(long orderId) {
        CacheResult<OrderDetailBean> result = null;
        try {
            JSONObject keyInfo = new JSONObject();
            keyInfo.put("key", "OrderDetailBean");
            keyInfo.put("orderId", orderId);
            BeanCache<OrderDetailBean> cache = new BeanCache<OrderDetailBean>(mAccount);
            result = cache.getCache(keyInfo.toString(), OrderDetailBean.class);
        } catch (Exception e) { }
        return result;
    }

    /**
     * Saves under the key that getOrderDetail builds for the same orderId.
     */
    public void saveOrderDetail(OrderDetailBean result, long orderId) {
        try {
            JSONObject keyInfo = new JSONObject();
            keyInfo.put("key", "OrderDetailBean");
            keyInfo.put("orderId", orderId);
            BeanCache<OrderDetailBean> cache = new BeanCache<OrderDetailBean>(mAccount);
            cache.putCache(keyInfo.toString(), result);
        } catch (Exception e) { }
    }

    /**
     * Caches task info per taskType, one key string for each type.
     */
    public CacheResult<ScoreTaskBean> getTaskInfo(int taskType) {
        CacheResult<ScoreTaskBean> result = null;
        try {
            JSONObject keyInfo = new JSONObject();
            keyInfo.put("key", "TaskInfo");
            keyInfo.put("taskType", taskType);
            BeanCache<ScoreTaskBean> cache = new BeanCache<ScoreTaskBean>(mAccount);
            result = cache.getCache(keyInfo.toString(), ScoreTaskBean.class);
        } catch (Exception e) { }
        return result;
    }

    /**
     * Counterpart of getTaskInfo; exceptions are caught, and the info is then not saved.
     */
    public void saveTaskInfo(ScoreTaskBean result, int taskType) {
        try {
            JSONObject keyInfo = new JSONObject();
            keyInfo.put("key", "TaskInfo");
            keyInfo.put("taskType", taskType);
            BeanCache<ScoreTaskBean> cache = new BeanCache<ScoreTaskBean>(mAccount);
            cache.putCache(keyInfo.toString(), result);
        } catch (Exception e) { }
    }
}

/*
 * Keeps per-account shop data: task progress rows in the account's SQLite database through
 * TaskModelDao, and cached pages of coin and exchange history through BeanCache. Task methods
 * fetch the DAO through getTaskDao on each call, which looks up the helper for the account's uuid.
 * The page methods build their cache key with pageKey from a name, a time and a page size. Apart
 * from the null check in updateTasks, failures are swallowed and turned into false, null or an
 * empty list.
 */
package callara.client.android.library.store.local;

import callara.client.android.library.account.Account;
import callara.client.android.library.db.LocalSqliteHelper;
import callara.client.android.library.db.dao.TaskModel;
import callara.client.android.library.db.dao.TaskModelDao;
import callara.client.android.library.exception.DBException;
import callara.client.android.library.http.bean.GetExchangeHistorysBean;
import callara.client.android.library.http.bean.GetUserCoinHistoryListBean;
import callara.client.android.library.store.local.cache.BeanCache;
import callara.client.android.library.store.local.cache.CacheResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LocalShopStore {
    private Account mAccount;

    public LocalShopStore(Account account) {
        mAccount = account;
    }


    /**
     * Reads the first row whose TaskType equals taskType. The task counts as finished once
     * finishCount reaches limitCount: 3 of 3 gives true, 2 of 3 gives false. No row, or any
     * exception, gives false.
     */
    public boolean isFinishTask(int taskType) {
        boolean isFinish = false;
        try {
            TaskModelDao dao = getTaskDao();
            List<TaskModel> list = dao.queryBuilder().where(
                    TaskModelDao.Properties.TaskType.eq(taskType)
            ).build().list();
            if (null != list && list.size() > 0) {
                TaskModel model = list.get(0);
                if (model.getFinishCount() >= model.getLimitCount()) {
                    isFinish = true;
                }
            }
        } catch (Exception e) {
        }
        return isFinish;
    }

    public boolean incremenTaskFinishCount(int taskType) {
        boolean isFinish = false;
        try {
            TaskModelDao dao = getTaskDao();
            List<TaskModel> list = dao.queryBuilder().where(
                    TaskModelDao.Properties.TaskType.eq(taskType)
            ).build().list();
            if (null != list && list.size() > 0) {
                TaskModel model = list.get(0);
                // Clamped to the limit: a finish count of 2 with a limit of 3 becomes 3 and
                // returns true, and a further call keeps it at 3.
                model.setFinishCount(Math.min(model.getLimitCount(), model.getFinishCount() + 1));
                dao.update(model);
                if (model.getFinishCount() >= model.getLimitCount()) {
                    isFinish = true;
                }
            }
        } catch (Exception e) {
        }
        return isFinish;
    }

    public void updateTasks(List<TaskModel> models) {
        if (models == null) {
            // Thrown outside the try, so a null list is the only error callers see from this
            // method.
            throw new DBException("tasks is null");
        }

        try {
            TaskModelDao dao = getTaskDao();
            // Replaces the whole table: every existing row is deleted before the new models are
            // inserted.
            dao.deleteAll();
            for (TaskModel model : models) {
                // Clears the id so the insert stores each model as a new row instead of keeping
                // the id it carried.
                model.set_id(null);
                dao.insert(model);
            }
        } catch (Exception e) {
        }
    }


    public List<TaskModel> getTasks() {
        List<TaskModel> tasks = null;
        try {
            TaskModelDao dao = getTaskDao();
            tasks = dao.queryBuilder().orderAsc(TaskModelDao.Properties._id).build().list();
        } catch (Exception e) {
            // On failure callers get an empty list, never null.
            tasks = new ArrayList<>();
        }
        return tasks;
    }

    /** Cached page of the coin statement, keyed by page time and size. */
    public CacheResult<GetUserCoinHistoryListBean> getUserCoinHistoryList(long time, int pageSize) {
        CacheResult<GetUserCoinHistoryListBean> bean = null;
        try {
            BeanCache<GetUserCoinHistoryListBean> cache = new BeanCache<>(mAccount);
            bean = cache.getCache(pageKey("UserCoinHistoryList", time, pageSize), GetUserCoinHistoryListBean.class);
        } catch (Exception e) {}
        return bean;
    }

    public void saveUserCoinHistoryList(GetUserCoinHistoryListBean result, long time, int pageSize) {
        try {
            BeanCache<GetUserCoinHistoryListBean> cache = new BeanCache<>(mAccount);
            cache.putCache(pageKey("UserCoinHistoryList", time, pageSize), result);
        } catch (Exception e) {}
    }

    /** Cached page of the exchange orders, keyed by page time and size. */
    public CacheResult<GetExchangeHistorysBean> getExchangeHistoryList(long time, int pageSize) {
        CacheResult<GetExchangeHistorysBean> bean = null;
        try {
            BeanCache<GetExchangeHistorysBean> cache = new BeanCache<>(mAccount);
            bean = cache.getCache(pageKey("ExchangeHistoryList", time, pageSize), GetExchangeHistorysBean.class);
        } catch (Exception e) {}
        return bean;
    }

    public void saveExchangeHistoryList(GetExchangeHistorysBean result, long time, int pageSize) {
        try {
            BeanCache<GetExchangeHistorysBean> cache = new BeanCache<>(mAccount);
            cache.putCache(pageKey("ExchangeHistoryList", time, pageSize), result);
        } catch (Exception e) {}
    }

    /**
     * For example, ("ExchangeHistoryList", 0, 20) gives
     * {"key":"ExchangeHistoryList","time":0,"pageSize":20}. The getters and savers share this
     * method, so their keys match.
     */
    private String pageKey(String key, long time, int pageSize) throws Exception {
        JSONObject jb = new JSONObject();
        jb.put("key", key);
        jb.put("time", time);
        jb.put("pageSize", pageSize);
        return jb.toString();
    }

    /**
     * Synchronized on this store, and looks up the helper by the account uuid on every call.
     */
    private synchronized TaskModelDao getTaskDao() {
        return LocalSqliteHelper.getInstance(mAccount.getUuid()).getTaskModelDao();
    }
}

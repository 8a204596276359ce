package callara.client.android.library.store.local;

import callara.client.android.library.account.Account;
import callara.client.android.library.db.LocalSqliteHelper;
import callara.client.android.library.db.dao.ChatModelDao;
import callara.client.android.library.db.dao.TaskModel;
import callara.client.android.library.db.dao.TaskModelDao;
import callara.client.android.library.exception.DBException;

import java.util.ArrayList;
import java.util.List;

/**
 * Per-account store for task progress rows kept in the account's local database.
 */
public class LocalShopStore {
    private Account mAccount;

    public LocalShopStore(Account account) {
        mAccount = account;
    }


    /**
     * Only the first row with this task type is checked; a task counts as finished once
     * finishCount reaches limitCount. Returns false when no row matches or the query throws.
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

    /**
     * Adds one to the first matching row's finish count, capped at its limit. With limit 3 and
     * count 2 the count becomes 3 and the call returns true; calling again keeps it at 3 and still
     * returns true. Returns false when no row matches or anything throws.
     */
    public boolean incremenTaskFinishCount(int taskType) {
        boolean isFinish = false;
        try {
            TaskModelDao dao = getTaskDao();
            List<TaskModel> list = dao.queryBuilder().where(
                    TaskModelDao.Properties.TaskType.eq(taskType)
            ).build().list();
            if (null != list && list.size() > 0) {
                TaskModel model = list.get(0);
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

    /**
     * Replaces all stored tasks with the given list. A null list throws before anything is
     * deleted. After deletion starts, an exception is swallowed and only the rows inserted so far
     * remain.
     */
    public void updateTasks(List<TaskModel> models) {
        if (models == null) {
            throw new DBException("tasks is null");
        }

        try {
            TaskModelDao dao = getTaskDao();
            dao.deleteAll();
            for (TaskModel model : models) {
                // Clearing the id lets the database assign a new one on insert instead of reusing
                // the incoming model's id.
                model.set_id(null);
                dao.insert(model);
            }
        } catch (Exception e) {
        }
    }


    /**
     * Returns an empty list if the query throws.
     */
    public List<TaskModel> getTasks() {
        List<TaskModel> tasks = null;
        try {
            TaskModelDao dao = getTaskDao();
            tasks = dao.queryBuilder().orderDesc(ChatModelDao.Properties.Time).build().list();
        } catch (Exception e) {
            tasks = new ArrayList<>();
        }
        return tasks;
    }

    /**
     * The database is chosen by the account's uuid.
     */
    private synchronized TaskModelDao getTaskDao() {
        return LocalSqliteHelper.getInstance(mAccount.getUuid()).getTaskModelDao();
    }
}

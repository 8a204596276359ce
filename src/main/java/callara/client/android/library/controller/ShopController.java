package callara.client.android.library.controller;

import callara.client.android.library.account.Account;
import callara.client.android.library.bean.ScoreTaskBean;
import callara.client.android.library.controller.core.BaseControllers;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.db.dao.TaskModel;
import callara.client.android.library.http.bean.GetExchangeHistorysBean;
import callara.client.android.library.http.bean.GetScoreTaskListBean;
import callara.client.android.library.http.bean.GetUserCoinHistoryListBean;
import callara.client.android.library.http.bean.OrderDetailBean;
import callara.client.android.library.http.bean.OrderIdBean;
import callara.client.android.library.store.local.cache.CacheResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton for the coin mall: coin statement, exchange orders, the coin tasks (kept in the local
 * database so that finished tasks can be counted offline) and the invite code.
 */
public class ShopController extends BaseControllers {
    public static ShopController getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        public static final ShopController INSTANCE = new ShopController();
    }

    private ShopController() {
    }

    public Controller getUserScoreStatements(final Account account, final long time, final int pageSize, boolean needCache,
                                             Listener<GetUserCoinHistoryListBean> listener) {
        final Controller controller = new Controller(account, listener, time, pageSize, needCache);
        return runCacheTask(controller, needCache, new CacheTask<GetUserCoinHistoryListBean>() {
            @Override
            protected CacheResult<GetUserCoinHistoryListBean> readCache() {
                return account.getLocalShopStore().getUserCoinHistoryList(time, pageSize);
            }

            @Override
            protected GetUserCoinHistoryListBean run() throws Exception {
                return account.getRemoteShopStore().getUserCoinHistoryList(controller.getTag(), time, pageSize);
            }

            @Override
            protected void saveCache(GetUserCoinHistoryListBean result) {
                account.getLocalShopStore().saveUserCoinHistoryList(result, time, pageSize);
            }
        });
    }

    public Controller getExchangeHistoryList(final Account account, final long time, final int pageSize, boolean needCache,
                                             Listener<GetExchangeHistorysBean> listener) {
        final Controller controller = new Controller(account, listener, time, pageSize, needCache);
        return runCacheTask(controller, needCache, new CacheTask<GetExchangeHistorysBean>() {
            @Override
            protected CacheResult<GetExchangeHistorysBean> readCache() {
                return account.getLocalShopStore().getExchangeHistoryList(time, pageSize);
            }

            @Override
            protected GetExchangeHistorysBean run() throws Exception {
                return account.getRemoteShopStore().getExchangeHistoryList(controller.getTag(), time, pageSize);
            }

            @Override
            protected void saveCache(GetExchangeHistorysBean result) {
                account.getLocalShopStore().saveExchangeHistoryList(result, time, pageSize);
            }
        });
    }

    public Controller getOrderDetail(final Account account, final long orderId, Listener<OrderDetailBean> listener) {
        final Controller controller = new Controller(account, listener, orderId);
        return runHttpTask(controller, new Task<OrderDetailBean>() {
            @Override
            protected OrderDetailBean run() throws Exception {
                return account.getRemoteShopStore().getOrderDetail(controller.getTag(), orderId);
            }
        });
    }

    public Controller submitOrder(final Account account, final long goodsId, final int count, final String name, final String mobile,
                                  final int cityId, final String address, final String post, Listener<OrderIdBean> listener) {
        final Controller controller = new Controller(account, listener, goodsId, count);
        return runHttpTask(controller, new Task<OrderIdBean>() {
            @Override
            protected OrderIdBean run() throws Exception {
                return account.getRemoteShopStore().submitOrder(controller.getTag(), goodsId, count, name, mobile, cityId, address, post);
            }
        });
    }

    public Controller orderShare(final Account account, final long orderId, Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, orderId);
        return runHttpTask(controller, new Task<Boolean>() {
            @Override
            protected Boolean run() throws Exception {
                account.getRemoteShopStore().orderShare(controller.getTag(), orderId);
                return true;
            }
        });
    }

    public Controller useInviteCode(final Account account, final String inviteCode, Listener<Boolean> listener) {
        final Controller controller = new Controller(account, listener, inviteCode);
        return runHttpTask(controller, new Task<Boolean>() {
            @Override
            protected Boolean run() throws Exception {
                account.getRemoteShopStore().useInviteCode(controller.getTag(), inviteCode);
                return true;
            }
        });
    }

    public Controller getTaskInfo(final Account account, final int taskType, Listener<ScoreTaskBean> listener) {
        final Controller controller = new Controller(account, listener, taskType);
        return runHttpTask(controller, new Task<ScoreTaskBean>() {
            @Override
            protected ScoreTaskBean run() throws Exception {
                return account.getRemoteShopStore().getTaskInfo(controller.getTag(), taskType);
            }
        });
    }

    /** Whether the locally counted task of this type has reached its limit. */
    public Controller isFinishTask(final Account account, final int taskType, Listener<Boolean> listener) {
        Controller controller = new Controller(account, listener, taskType);
        return runDBTask(controller, new Task<Boolean>() {
            @Override
            protected Boolean run() {
                return account.getLocalShopStore().isFinishTask(taskType);
            }
        });
    }

    /** The tasks as last saved in the local database. */
    public Controller getUserTaskStatusList(final Account account, Listener<GetScoreTaskListBean> listener) {
        Controller controller = new Controller(account, listener);
        return runDBTask(controller, new Task<GetScoreTaskListBean>() {
            @Override
            protected GetScoreTaskListBean run() {
                GetScoreTaskListBean result = new GetScoreTaskListBean();
                result.tasks = new ArrayList<>();
                for (TaskModel model : account.getLocalShopStore().getTasks()) {
                    ScoreTaskBean task = new ScoreTaskBean();
                    task.id = model.getTaskId();
                    task.taskType = model.getTaskType();
                    task.taskName = model.getTaskName();
                    task.icon = model.getIcon();
                    task.coinCount = model.getCoinCount();
                    task.limit = model.getLimitCount();
                    task.finishCount = model.getFinishCount();
                    result.tasks.add(task);
                }
                return result;
            }
        });
    }

    /** The tasks from the server; they replace the ones in the local database. */
    public Controller syncUserTaskStatusList(final Account account, Listener<GetScoreTaskListBean> listener) {
        final Controller controller = new Controller(account, listener);
        return runHttpTask(controller, new Task<GetScoreTaskListBean>() {
            @Override
            protected GetScoreTaskListBean run() throws Exception {
                GetScoreTaskListBean result = account.getRemoteShopStore().getUserTaskStatusList(controller.getTag());
                if (result != null && result.tasks != null) {
                    List<TaskModel> models = new ArrayList<>();
                    for (ScoreTaskBean task : result.tasks) {
                        TaskModel model = new TaskModel();
                        model.setTaskId(task.id);
                        model.setTaskType(task.taskType);
                        model.setTaskName(task.taskName);
                        model.setIcon(task.icon);
                        model.setCoinCount(task.coinCount);
                        model.setLimitCount(task.limit);
                        model.setFinishCount(task.finishCount);
                        models.add(model);
                    }
                    account.getLocalShopStore().updateTasks(models);
                }
                return result;
            }
        });
    }
}

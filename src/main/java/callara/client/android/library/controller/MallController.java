package callara.client.android.library.controller;

import callara.client.android.library.account.Account;
import callara.client.android.library.controller.core.BaseControllers;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.http.bean.GetMallInfoListBean;
import callara.client.android.library.store.local.cache.CacheResult;

/** Singleton for the shop tab: its pages of ads, shortcuts and products. */
public class MallController extends BaseControllers {
    public static MallController getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        public static final MallController INSTANCE = new MallController();
    }

    private MallController() {
    }

    public Controller getMallInfoList(final Account account, boolean needCache, final long pageNum, final int pageSize,
                                      Listener<GetMallInfoListBean> listener) {
        final Controller controller = new Controller(account, listener, needCache, pageNum, pageSize);
        return runCacheTask(controller, needCache, new CacheTask<GetMallInfoListBean>() {
            @Override
            protected CacheResult<GetMallInfoListBean> readCache() {
                return account.getLocalMallStore().getMallDataList(pageNum, pageSize);
            }

            @Override
            protected GetMallInfoListBean run() throws Exception {
                return account.getRemoteMallStore().getMallInfoList(controller.getTag(), pageNum, pageSize);
            }

            @Override
            protected void saveCache(GetMallInfoListBean result) {
                account.getLocalMallStore().saveMallDataList(result, pageNum, pageSize);
            }
        });
    }
}

package callara.client.android.library.controller;

import callara.client.android.library.account.Account;
import callara.client.android.library.bean.PrepaymentBean;
import callara.client.android.library.controller.core.BaseControllers;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;

/** Singleton for payments: asks the server to prepare the payment of an order. */
public class PayController extends BaseControllers {
    public static PayController getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        public static final PayController INSTANCE = new PayController();
    }

    private PayController() {
    }

    public Controller prepayment(final Account account, final String outTradeId, Listener<PrepaymentBean> listener) {
        final Controller controller = new Controller(account, listener, outTradeId);
        return runHttpTask(controller, new Task<PrepaymentBean>() {
            @Override
            protected PrepaymentBean run() throws Exception {
                return account.getRemoteBusinessStore().prepayment(controller.getTag(), outTradeId);
            }
        });
    }
}

// Stand-in for the payment SDK's order service: there is no payment server here, so every order is unpaid.
package com.minevio.pay.service;

import android.os.Handler;
import android.os.Looper;

public class OrderService {
    private static final OrderService INSTANCE = new OrderService();

    public interface OrderQueryListener {
        /** code 0: paid; any other code: not paid. */
        void onQueryResult(int code, String message);
    }

    public static OrderService getInstance() {
        return INSTANCE;
    }

    /** Answers on the main thread, always not paid. */
    public void queryOrder(String tokenId, String mchId, final OrderQueryListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryResult(-1, "未支付");
            }
        });
    }
}

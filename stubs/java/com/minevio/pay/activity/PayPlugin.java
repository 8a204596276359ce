// Stand-in for the payment SDK: there is no payment service here, so every payment ends unpaid.
package com.minevio.pay.activity;

import android.app.Activity;

import com.minevio.pay.MainApplication;
import com.minevio.pay.bean.RequestMsg;
import com.minevio.pay.handle.PayHandlerManager;

public class PayPlugin {

    /** Keeps the request as the payment in progress and reports it not paid. */
    public static void unifiedAppPay(Activity activity, RequestMsg msg) {
        MainApplication.tokenId = msg.getTokenId();
        MainApplication.APP_ID = msg.getAppId();
        PayHandlerManager.notifyMessage(PayHandlerManager.RESULT_HANDLER, 1, "支付服务不可用");
    }
}

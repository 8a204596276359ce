package com.minevio.pay.wxapi;

import com.minevio.pay.lib.PayHandler;
import com.minevio.pay.service.OrderService;

/**
 * Reports the queried order state as the pay result (code 0 paid) and closes the pay screen.
 */
final class OrderQueryCallback implements OrderService.OrderQueryListener {

    private final WXPayEntryActivity activity;

    OrderQueryCallback(WXPayEntryActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onQueryResult(int code, String message) {
        if (activity.progressDialog != null) {
            activity.progressDialog.dismiss();
        }
        if (activity.alertDialog != null) {
            activity.alertDialog.dismiss();
        }
        PayHandler.getInstance().callResponse(code);
        activity.finish();
    }
}

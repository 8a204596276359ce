/*
 * Starts a pay request through PayPlugin and later turns an integer response code into a success
 * or error callback on the main thread. pay stores the caller's key and builds a RequestMsg.
 * callResponse posts message 0 or 1, and handleMessage reports the stored key to the registered
 * callback. The key and the callback live on one shared instance, so a response reports whichever
 * key the latest pay call set.
 */
package com.minevio.pay.lib;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.minevio.pay.activity.PayPlugin;
import com.minevio.pay.bean.RequestMsg;

/**
 * Handler for wechat pay.
 */
public class PayHandler extends Handler {

    private PayHandlerCallback mPayHandlerCallback;
    private long mPayKey;

    private PayHandler() {
        // Binding to the main looper makes handleMessage run on the UI thread, whichever thread
        // calls callResponse.
        super(Looper.getMainLooper());
    }

    private static class SingletonHolder {
        public static final PayHandler INSTANCE = new PayHandler();
    }

    public static PayHandler getInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                if (mPayHandlerCallback != null) {
                    mPayHandlerCallback.paySuccess(mPayKey);
                }
                break;
            case 1:
                if (mPayHandlerCallback != null) {
                    mPayHandlerCallback.payError(mPayKey);
                }
                break;
            default:
                break;
        }
    }

    public void pay(Activity activity, long key, String tokenId, String serverType, String tradeType, String wxAppId) {
        mPayKey = key;
        RequestMsg msg = new RequestMsg();
        msg.setTokenId(tokenId);
        msg.setServerType(serverType);
        msg.setTradeType(tradeType);
        msg.setAppId(wxAppId);
        PayPlugin.unifiedAppPay(activity, msg);
    }

    /**
     * Only code 0 means success; any other value, negative ones included, is sent as message 1 and
     * reported as an error.
     */
    public void callResponse(int responseCode) {
        if (responseCode == 0) {
            sendEmptyMessage(0);
        } else {
            sendEmptyMessage(1);
        }
    }

    public void setPayHandlerCallback(PayHandlerCallback payHandlerCallback) {
        mPayHandlerCallback = payHandlerCallback;
    }

    public interface PayHandlerCallback {
        void paySuccess(long key);
        void payError(long key);
    }

}

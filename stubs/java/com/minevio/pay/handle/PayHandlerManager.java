// Stand-in for the payment SDK: the app's handlers of payment results, by key.
package com.minevio.pay.handle;

import android.os.Handler;
import android.util.SparseArray;

public class PayHandlerManager {
    /** The key of the handler told the payment result: message what 0 paid, 1 not paid. */
    public static final int RESULT_HANDLER = 1;

    private static final SparseArray<Handler> sHandlers = new SparseArray<>();

    public static void registerHandler(int key, Handler handler) {
        sHandlers.put(key, handler);
    }

    /** Sends what and obj to the handler registered under key, if any. */
    public static void notifyMessage(int key, int what, Object obj) {
        Handler handler = sHandlers.get(key);
        if (handler != null) {
            handler.obtainMessage(what, obj).sendToTarget();
        }
    }
}

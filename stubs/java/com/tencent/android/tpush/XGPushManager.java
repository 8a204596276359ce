// Stand-in for the XG push SDK: there is no push service here, so registering yields no token and no receiver call.
package com.tencent.android.tpush;

import android.content.Context;
import android.util.Log;

public class XGPushManager {
    private static final String TAG = "XGPushManager";

    public static void registerPush(Context context, String account) {
        if (XGPushConfig.sDebug) {
            Log.d(TAG, "registerPush " + account + ": no push service");
        }
    }

    public static void unregisterPush(Context context) {
        if (XGPushConfig.sDebug) {
            Log.d(TAG, "unregisterPush: no push service");
        }
    }
}

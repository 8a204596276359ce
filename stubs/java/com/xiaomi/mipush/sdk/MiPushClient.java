// Stand-in for the Xiaomi push SDK: there is no push service here, so nothing registers and no registration id exists.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {

    public static void registerPush(Context context, String appId, String appKey) {
        Logger.log("registerPush " + appId + ": no push service");
    }

    public static void unregisterPush(Context context) {
        Logger.log("unregisterPush: no push service");
    }

    public static void setAlias(Context context, String alias, String category) {
        Logger.log("setAlias " + alias + ": no push service");
    }

    public static void unsetAlias(Context context, String alias, String category) {
        Logger.log("unsetAlias " + alias + ": no push service");
    }

    /** Null: nothing is ever registered. */
    public static String getRegId(Context context) {
        return null;
    }
}

package callara.client.android.utils;

import android.util.Log;

import callara.client.android.utils.log.LogHelper;

/** android.util.Log behind LogHelper's switch; every tag gets LogHelper's prefix. */
public class LogUtils {
    private static final String DEFAULT_TAG = "LogUtils";

    public static void d(String tag, String msg) {
        if (LogHelper.configAllowLog) {
            Log.d(LogHelper.configTagPrefix + tag, String.valueOf(msg));
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (LogHelper.configAllowLog) {
            Log.d(LogHelper.configTagPrefix + tag, String.valueOf(msg), tr);
        }
    }

    public static void i(String tag, String msg) {
        if (LogHelper.configAllowLog) {
            Log.i(LogHelper.configTagPrefix + tag, String.valueOf(msg));
        }
    }

    public static void e(String msg) {
        e(DEFAULT_TAG, msg);
    }

    public static void e(String tag, String msg) {
        if (LogHelper.configAllowLog) {
            Log.e(LogHelper.configTagPrefix + tag, String.valueOf(msg));
        }
    }
}

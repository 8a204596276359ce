package callara.client.android.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Calendar;

/**
 * Flags live in a per-user preference file named "app" + uid. Each is stored inverted under a
 * not_first_* key. A setter called with true writes false, and the getter reports true whenever it
 * reads false.
 */
public class ClientUtils {

    private ClientUtils() {

    }

    /**
     * Same pattern as the open flags, under the key not_first_login.
     */
    public static void setFirstLoginApp(Context context, String uid, boolean isopen) {
        // A null context or uid makes every setter a no-op and every getter return false.
        if (context == null || uid == null) {
            return;
        }
        LocalPreferencesHelper localPreferencesHelper = new LocalPreferencesHelper(context, "app" + uid);
        localPreferencesHelper.saveOrUpdate("not_first_login", !isopen);
    }

    public static boolean isFirstLoginApp(Context context, String uid) {
        if (context == null || uid == null) {
            return false;
        }
        LocalPreferencesHelper localPreferencesHelper = new LocalPreferencesHelper(context, "app" + uid);
        return localPreferencesHelper.getBoolean("not_first_login") == false;
    }


    /**
     * 设置uid对应用户是否是第一次打开APP
     *
     * @param context 上下文
     * @param uid     用户的Id
     * @param isopen  是否是第一次打开APP
     */
    public static void setFirstOpenApp(Context context, String uid, boolean isopen) {
        if (context == null || uid == null) {
            return;
        }
        LocalPreferencesHelper localPreferencesHelper = new LocalPreferencesHelper(context, "app" + uid);
        localPreferencesHelper.saveOrUpdate("not_first_open", !isopen);
    }


    /**
     * uid对应用户是否是第一次打开APP（包含安装后第一次打开APP 和 清除该应用数据后第一次打开APP 两种方式）
     *
     * @param context 上下文
     * @param uid     用户的Id
     * @return 是否是第一次打开APP, true:是  false:不是
     */
    public static boolean isFirstOpenApp(Context context, String uid) {
        if (context == null || uid == null) {
            return false;
        }
        LocalPreferencesHelper localPreferencesHelper = new LocalPreferencesHelper(context, "app" + uid);
        return localPreferencesHelper.getBoolean("not_first_open") == false;
    }


    /**
     * 设置uid对应用户是否是当前APP版本第一次打开APP
     *
     * @param context 上下文
     * @param uid     用户的Id
     * @param isopen  是否是当前APP版本第一次打开
     */
    public static void setFirstOpenAppCurrentVersion(Context context, String uid, boolean isopen) {
        if (context == null || uid == null) {
            return;
        }
        LocalPreferencesHelper localPreferencesHelper = new LocalPreferencesHelper(context, "app" + uid);
        try {
            // The key embeds the installed versionCode, so an upgrade starts with a fresh key. If
            // the package lookup fails, nothing is written.
            int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            localPreferencesHelper.saveOrUpdate("not_first_open_" + versionCode, !isopen);
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    /**
     * uid对应用户是否是当前APP版本第一次打开APP
     *
     * @param context 上下文
     * @param uid     用户的Id
     * @return 是否是当前APP版本第一次打开, true:是  false:不是
     */
    public static boolean isFirstOpenAppCurrentVersion(Context context, String uid) {
        if (context == null || uid == null) {
            return false;
        }
        LocalPreferencesHelper localPreferencesHelper = new LocalPreferencesHelper(context, "app" + uid);
        try {
            int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            // A failed package lookup falls through to false.
            return localPreferencesHelper.getBoolean("not_first_open_" + versionCode) == false;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }


    /**
     * 设置uid对应用户是否是APP指定版本号versionCode第一次打开APP
     *
     * @param context     上下文
     * @param uid         用户的Id
     * @param versionCode 版本号versionCode
     * @param isopen      是否是该版本第一次打开
     */
    public static void setFirstOpenAppVersion(Context context, String uid, int versionCode, boolean isopen) {
        if (context == null || uid == null) {
            return;
        }
        LocalPreferencesHelper localPreferencesHelper = new LocalPreferencesHelper(context, "app" + uid);
        // Uses the same key format as the current-version methods. Passing the installed
        // versionCode here changes what isFirstOpenAppCurrentVersion reports.
        localPreferencesHelper.saveOrUpdate("not_first_open_" + versionCode, !isopen);
    }


    /**
     * uid对应用户是否是APP指定版本号versionCode第一次打开APP
     *
     * @param context     上下文
     * @param uid         用户的Id
     * @param versionCode 版本号versionCode
     * @return 是否是该版本第一次打开, true:是  false:不是
     */
    public static boolean isFirstOpenAppVersion(Context context, String uid, int versionCode) {
        if (context == null || uid == null) {
            return false;
        }
        LocalPreferencesHelper localPreferencesHelper = new LocalPreferencesHelper(context, "app" + uid);
        return localPreferencesHelper.getBoolean("not_first_open_" + versionCode) == false;
    }


    /**
     * 设置uid对应用户是否是今天第一次打开APP
     *
     * @param context 上下文
     * @param uid     用户Id
     * @param isopen  是否是今天第一次打开APP
     */
    public static void setFirstOpenToday(Context context, String uid, boolean isopen) {
        if (context == null || uid == null) {
            return;
        }
        LocalPreferencesHelper localPreferencesHelper = new LocalPreferencesHelper(context, "app" + uid);
        Calendar instance = Calendar.getInstance();
        // The key holds the year and day of year in the device's default time zone. Keys for
        // past days are never removed.
        localPreferencesHelper.saveOrUpdate("not_first_open_today_" + instance.get(Calendar.YEAR) + "_" + instance.get(Calendar.DAY_OF_YEAR), !isopen);
    }


    /**
     * uid对应用户是否是今天第一次打开APP
     *
     * @param context 上下文
     * @param uid     用户Id
     * @return 是否是今天第一次打开APP, true:是  false:不是
     */
    public static boolean isFirstOpenToday(Context context, String uid) {
        if (context == null || uid == null) {
            return false;
        }
        LocalPreferencesHelper localPreferencesHelper = new LocalPreferencesHelper(context, "app" + uid);
        Calendar instance = Calendar.getInstance();
        return localPreferencesHelper.getBoolean("not_first_open_today_" + instance.get(Calendar.YEAR) + "_" + instance.get(Calendar.DAY_OF_YEAR)) == false;
    }
}

package callara.client.android.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/** Whether other apps are installed. */
public class APKUtils {

    public static boolean isInstall(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isInstallAMap(Context context) {
        return isInstall(context, "com.autonavi.minimap");
    }

    public static boolean isInstallBaiduMap(Context context) {
        return isInstall(context, "com.baidu.BaiduMap");
    }

    public static boolean isInstallTencentMap(Context context) {
        return isInstall(context, "com.tencent.map");
    }
}

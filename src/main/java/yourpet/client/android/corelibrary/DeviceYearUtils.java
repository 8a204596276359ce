package yourpet.client.android.corelibrary;

import android.app.ActivityManager;
import android.content.Context;

/** How capable the device is: 1 low, 2 middle, 3 high, from its memory and processor cores. */
public class DeviceYearUtils {
    private static final long GB = 1024L * 1024 * 1024;
    private static int sLevel;

    public static synchronized int getDeviceLevel(Context context) {
        if (sLevel == 0) {
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
            long ram = info.totalMem;
            int cores = Runtime.getRuntime().availableProcessors();
            // a device that does not tell its memory is judged by its cores alone
            if (cores <= 2 || (ram > 0 && ram <= GB)) {
                sLevel = 1;
            } else if (cores <= 4 || (ram > 0 && ram <= 2 * GB)) {
                sLevel = 2;
            } else {
                sLevel = 3;
            }
        }
        return sLevel;
    }
}

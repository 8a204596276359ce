package callara.client.android.daemon;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Restarts a service every few seconds through the AlarmManager, so it comes back after its process is killed.
 */
public class DaemonUtil {

    public static void run(Context context, Class<?> serviceClass, int intervalSeconds) {
        Intent intent = new Intent(context, serviceClass);
        PendingIntent pending = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long interval = intervalSeconds * 1000L;
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, interval, pending);
    }
}

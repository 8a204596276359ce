/*
 * Runs as a foreground service with an ongoing notification. onBind returns null, so it can only
 * be started and stopped, never bound.
 */
package callara.client.android.petstar;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import callara.client.android.petstar.ui.hardware.HardWareWalkActivity;
import callara.client.android.petstar.ui.login.LauncherActivity;
import callara.client.android.petstar.ui.main.MainActivity;
import callara.client.android.utils.ActivitiesHelper;
import callara.client.android.utils.LogUtils;

public class PetstarHardwareService extends Service {

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.d("demo", "PetstarHardwareService "+"开始运行");
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setContentTitle("有宠")
                .setContentText("有宠贝贝遛宠模式正在后台运行中")
                .setSmallIcon(R.drawable.ic_launcher);
        Intent resultIntent;
        // The tap target is fixed once, when the service is created. It is HardWareWalkActivity
        // when MainActivity is in the stack, otherwise LauncherActivity.
        if (ActivitiesHelper.getInstance().hasActivity(MainActivity.class)) {
            resultIntent = new Intent(this, HardWareWalkActivity.class);
        } else {
            resultIntent = new Intent(this, LauncherActivity.class);
        }
        // 6416 serves as both the request code and the notification id. FLAG_UPDATE_CURRENT makes
        // a matching existing PendingIntent take this intent's extras.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 6416, resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        startForeground(6416, mBuilder.build());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing true also removes the foreground notification.
        stopForeground(true);
    }
}

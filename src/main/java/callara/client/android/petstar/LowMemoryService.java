/*
 * Service that keeps the app in the foreground with an ongoing notification while it runs. Tapping
 * the notification opens MainActivity when one is already in the activity stack and
 * LauncherActivity otherwise.
 */
package callara.client.android.petstar;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import callara.client.android.petstar.ui.login.LauncherActivity;
import callara.client.android.petstar.ui.main.MainActivity;
import callara.client.android.utils.ActivitiesHelper;
import callara.client.android.utils.LogUtils;

public class LowMemoryService extends Service {
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; it is used only as a started service.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.d("demo", "LowMemoryService 开始运行");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setContentTitle("有宠正在运行")
                .setSmallIcon(R.drawable.ic_launcher);
        Intent resultIntent;
        if (ActivitiesHelper.getInstance().hasActivity(MainActivity.class)) {
            resultIntent = new Intent(this, MainActivity.class);
        } else {
            resultIntent = new Intent(this, LauncherActivity.class);
        }
        // Used as both the PendingIntent request code and the notification id.
        int id = 6409;
        PendingIntent resultPendingIntent = PendingIntent.getActivity(
                getApplicationContext(), id, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);
        startForeground(id, builder.build());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing true also removes the notification.
        stopForeground(true);
    }
}

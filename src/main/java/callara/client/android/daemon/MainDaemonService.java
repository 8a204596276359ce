package callara.client.android.daemon;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.List;

/**
 * Counterpart of DaemonService: keeps DaemonService started while the process
 * "yourpet.client.android:notify" is missing.
 */
public class MainDaemonService extends Service {

    private Daemon.Stub mDaemonStub = new Daemon.Stub() {
        @Override
        public void stopService() throws RemoteException {
            Intent i = new Intent(MainDaemonService.this, DaemonService.class);
            MainDaemonService.this.stopService(i);
        }

        @Override
        public void startService() throws RemoteException {
            Intent i = new Intent(MainDaemonService.this, DaemonService.class);
            MainDaemonService.this.startService(i);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Checks about every 60 ms; the loop never exits and ignores interrupts.
                while(true) {
                    // Exact match, so the plain "yourpet.client.android" process does not count.
                    boolean isRun = isProcessRunning(MainDaemonService.this, "yourpet.client.android:notify");
                    if(!isRun) {
                        try {
                            mDaemonStub.startService();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        Thread.sleep(60);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }).start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; the stub is only called by the watcher thread here.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system recreates the service after a kill, so onCreate starts the watcher again.
        return START_STICKY;
    }

    /**
     * Same check as DaemonService.isProcessRunning: true on any exact name match.
     */
    public static boolean isProcessRunning(Context context, String proessName) {

        boolean isRunning = false;
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> lists = am.getRunningAppProcesses();
        for(ActivityManager.RunningAppProcessInfo info: lists) {
            if(info != null && info.processName != null) {
                if(info.processName.equals(proessName)) {
                    isRunning = true;
                }
            }
        }
        return isRunning;
    }
}

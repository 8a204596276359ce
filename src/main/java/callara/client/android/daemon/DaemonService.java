package callara.client.android.daemon;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.List;

/**
 * Keeps MainDaemonService started while the process "yourpet.client.android" is missing; binding
 * returns a stub that starts or stops it.
 */
public class DaemonService extends Service {

    private Daemon.Stub mDaemonStub = new Daemon.Stub() {
        @Override
        public void stopService() throws RemoteException {
            Intent i = new Intent(DaemonService.this, MainDaemonService.class);
            DaemonService.this.stopService(i);
        }

        @Override
        public void startService() throws RemoteException {
            Intent i = new Intent(DaemonService.this, MainDaemonService.class);
            DaemonService.this.startService(i);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Exceptions are swallowed so the watcher thread below still starts.
            callara.client.android.daemon.DaemonUtil.run(this, DaemonService.class, 60);
        } catch (Exception e) {
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Checks about every 60 ms; the loop never exits and ignores interrupts.
                while(true) {
                    boolean isRun = isProcessRunning(DaemonService.this, "yourpet.client.android");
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
        return mDaemonStub;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system recreates the service after a kill, possibly with a null intent.
        return START_STICKY;
    }

    /**
     * True on an exact name match; null entries and null names are skipped.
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

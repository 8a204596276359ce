/*
 * Starts DaemonService after the device boots or when the user unlocks the screen. Both broadcasts
 * take the same path, and the service starts only for a non-visitor logged-in account and only
 * when Helper.isUsedProcessDaemon() allows it.
 */
package callara.client.android.petstar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import callara.client.android.daemon.DaemonService;
import callara.client.android.library.account.AccountManager;
import callara.client.android.utils.Helper;

public class BootBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)){
            initProcessDaemon(context);
        }else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
            initProcessDaemon(context);
        }
    }

    private void initProcessDaemon(Context context) {
        // Visitor accounts never get the daemon, whichever broadcast arrived.
        if (!AccountManager.getInstance().getLoginAccount().isVistor()) {
            if (Helper.isUsedProcessDaemon()) {
                Intent intentBoot = new Intent(context, DaemonService.class);
                context.startService(intentBoot);
            }
        }
    }
}

package callara.client.android.utils.shortcut;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

/** Whether the home screen already holds a shortcut. */
public class ShortcutSuperUtils {

    /**
     * From Android 8 the app's pinned shortcuts are asked for one named name that starts intent;
     * before that the launcher's favourites are searched for the title.
     */
    public static boolean isShortCutExist(Context context, String name, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ShortcutManager manager = context.getSystemService(ShortcutManager.class);
            for (ShortcutInfo info : manager.getPinnedShortcuts()) {
                if (name.equals(info.getId()) && info.getIntent() != null && intent.filterEquals(info.getIntent())) {
                    return true;
                }
            }
            return false;
        }
        String[] authorities = {"com.android.launcher3.settings", "com.android.launcher2.settings", "com.android.launcher.settings"};
        for (String authority : authorities) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(Uri.parse("content://" + authority + "/favorites?notify=true"),
                        new String[]{"title"}, "title=?", new String[]{name}, null);
                if (cursor != null) {
                    return cursor.getCount() > 0;
                }
            } catch (Exception e) {
                // this launcher does not share its favourites: try the next
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return false;
    }
}

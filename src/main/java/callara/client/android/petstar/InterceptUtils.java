/*
 * Gates avatar-related actions for accounts that need the visitor check and still need their
 * account info updated. Both helpers test the same two flags on the logged-in account. When both
 * hold and a top activity exists, they show a two-button dialog whose positive button opens
 * AccountInfoActivity. One helper does this at once and returns whether it did; the other wraps it
 * in a touch listener.
 */
package callara.client.android.petstar;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import callara.client.android.library.account.AccountManager;
import callara.client.android.petstar.ui.person.me.AccountInfoActivity;
import callara.client.android.uilibrary.dialog.DialogUtils;
import callara.client.android.utils.ActivitiesHelper;

public class InterceptUtils {

    private InterceptUtils() {}

    public static View.OnTouchListener getInterceptAvatarTouchListener() {
        // The flags are read once, when the listener is built, and null is returned when no gating
        // is needed, so setting the result clears any earlier listener. Returning true on
        // ACTION_DOWN consumes the touch, so the view's own touch handling does not see it.
        return (AccountManager.getInstance().getLoginAccount().isNeedCheckVistor() && AccountManager.getInstance().getLoginAccount().isNeedUpdateAccountInfo()) ? new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    DialogUtils dialogUtils = new DialogUtils();
                    final Activity activity = ActivitiesHelper.getInstance().getTopActivity();
                    if (activity != null) {
                        dialogUtils.showTwoButtonDialog(ActivitiesHelper.getInstance().getTopActivity(),
                                "请先完善个性头像", "编辑", "取消",
                                new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        // Uses the activity captured when the dialog opened, not
                                        // whichever activity is on top when the button is pressed.
                                        AccountInfoActivity.launch(activity);
                                    }
                                }, null);
                        return true;
                    }
                }
                return false;
            }
        } : null;
    }

    /**
     * Returns true only when the dialog was shown, telling the caller to stop; it returns false
     * when the flags don't both hold or when there is no top activity.
     */
    public static boolean interceptAvatar() {
        if (AccountManager.getInstance().getLoginAccount().isNeedCheckVistor() && AccountManager.getInstance().getLoginAccount().isNeedUpdateAccountInfo()) {
            DialogUtils dialogUtils = new DialogUtils();
            final Activity activity = ActivitiesHelper.getInstance().getTopActivity();
            if (activity != null) {
                dialogUtils.showTwoButtonDialog(ActivitiesHelper.getInstance().getTopActivity(),
                        "请先完善个性头像", "编辑", "取消",
                        new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                AccountInfoActivity.launch(activity);
                            }
                        }, null);
                return true;
            }
        }
        return false;
    }
}

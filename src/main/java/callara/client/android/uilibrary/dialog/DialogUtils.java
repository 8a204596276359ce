/*
 * Tracks one MaterialDialog at a time and replaces it whenever a new one is shown. Every show
 * method posts to the activity's UI thread, gives up if the activity is destroyed, closes the
 * current dialog through dismissDialogSync and builds the new one. Progress dialogs record their
 * show time, while button dialogs store 0. dismissDialog uses that time to keep a progress dialog
 * up for at least 700 ms and closes nothing while it is 0. dismissDialogSync closes whatever is
 * showing.
 */
package callara.client.android.uilibrary.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import com.afollestad.materialdialogs.MaterialDialog;

import callara.client.android.utils.Helper;
import callara.client.android.utils.executor.MainThreadExecutor;

/**
 * MaterialDialog对话框的工具类，支持针对Dialog做一些特殊的处理
 * showDialog非阻塞异步调用，dismissDialog为非阻塞异步调用，dismissDialogSync为非阻塞同步调用
 */
public class DialogUtils {

    /**
     * The dialog most recently shown through this instance; set to null after a successful dismiss
     * or whenever the activity is found destroyed.
     */
    private MaterialDialog mMaterialDialog;
    /**
     * Wall-clock milliseconds at which the current progress dialog was shown, or 0 when none is
     * tracked; dismissDialogSync and the dismiss tasks reset it to 0 once they get past their
     * destroyed-activity check.
     */
    private long mLastShowDialogTime;

    public DialogUtils() {
    }

    /**
     * 进度对话框
     * @param activity
     * @param content 内容
     * @param isCancelable   点击返回键是否关闭Dialog
     */
    public void showProgressDialog(final Activity activity, final String content, final boolean isCancelable) {
        // A null activity makes the call a no-op: nothing is posted and the current dialog stays
        // as it is.
        if (activity != null) {
            // Building and showing happen in a task posted to the UI thread, so the method can
            // return before the dialog appears; the task reads the final parameters later.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // If Helper reports the activity destroyed, only the reference is dropped;
                    // nothing is shown and the stored show time is left untouched.
                    if (Helper.isDestroyedActivity(activity) == true) {
                        mMaterialDialog = null;
                        return;
                    }
                    // The current dialog must be closed first because the field is overwritten
                    // next; otherwise the old dialog would stay on screen with no reference left
                    // to close it. This call also resets the show time to 0.
                    dismissDialogSync(activity);
                    // progress(true, 0) gives an indeterminate spinner with no maximum;
                    // isCancelable decides whether the user can cancel it.
                    mMaterialDialog = new MaterialDialog.Builder(activity)
                            .content(content)
                            .cancelable(isCancelable)
                            .progress(true, 0)
                            .show();
                    // Recording the show time lets dismissDialog hold this dialog on screen until
                    // 700 ms have passed.
                    mLastShowDialogTime = System.currentTimeMillis();
                }
            });
        }
    }

    /**
     * 进度对话框
     * @param activity
     * @param content 内容
     * @param dismissListener   关闭Dialog的回调
     */
    public void showProgressDialog(final Activity activity, final String content,
                                   final DialogInterface.OnDismissListener dismissListener) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Helper.isDestroyedActivity(activity) == true) {
                        mMaterialDialog = null;
                        return;
                    }
                    dismissDialogSync(activity);
                    // Cancelable is not set here, so the builder's default applies;
                    // dismissListener runs whenever the dialog closes, including when
                    // dismissDialog or dismissDialogSync closes it.
                    mMaterialDialog = new MaterialDialog.Builder(activity)
                            .content(content)
                            .dismissListener(dismissListener)
                            .progress(true, 0).show();
                    mLastShowDialogTime = System.currentTimeMillis();
                }
            });
        }
    }

    /**
     * 一个按钮对话框
     * @param activity
     * @param content 信息内容
     * @param positiveText  按钮显示的文字
     * @param singleButtonCallback    按钮点击的回调
     */
    public void showOneButtonDialog(final Activity activity, final String content, final String positiveText,
                            final MaterialDialog.SingleButtonCallback singleButtonCallback) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Helper.isDestroyedActivity(activity) == true) {
                        mMaterialDialog = null;
                        return;
                    }
                    dismissDialogSync(activity);
                    // Only the positive button is shown, and its click goes to
                    // singleButtonCallback.
                    mMaterialDialog = new MaterialDialog.Builder(activity)
                            .content(content)
                            .positiveText(positiveText)
                            .onPositive(singleButtonCallback)
                            .show();
                    // Storing 0 marks this as not a progress dialog, so dismissDialog neither
                    // delays nor closes it; it stays until dismissDialogSync or the next show call
                    // replaces it.
                    mLastShowDialogTime = 0;
                }
            });
        }
    }

    /**
     * 一个按钮对话框
     * @param activity
     * @param title 标题
     * @param content 信息内容
     * @param positiveText  按钮显示的文字
     * @param singleButtonCallback    按钮点击的回调
     */
    public void showOneButtonDialog(final Activity activity,final String title,
                                   final String content, final String positiveText,
                                   final MaterialDialog.SingleButtonCallback singleButtonCallback) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Helper.isDestroyedActivity(activity) == true) {
                        mMaterialDialog = null;
                        return;
                    }
                    dismissDialogSync(activity);
                    // Same as the content-only overload with a title added above the content.
                    mMaterialDialog = new MaterialDialog.Builder(activity)
                            .title(title)
                            .content(content)
                            .positiveText(positiveText)
                            .onPositive(singleButtonCallback)
                            .show();
                    mLastShowDialogTime = 0;
                }
            });
        }
    }

    /**
     * 一个按钮对话框(不能取消)
     * @param title
     * @param content
     * @param positiveText
     * @param singleButtonCallback
     */
    public void showOneButtonNoCancelDialog(final Activity activity, final String title,
                                            final String content, final String positiveText,
                                            final MaterialDialog.SingleButtonCallback singleButtonCallback) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Helper.isDestroyedActivity(activity) == true) {
                        mMaterialDialog = null;
                        return;
                    }
                    dismissDialogSync(activity);
                    // cancelable(false) keeps the user from cancelling it, so the positive button
                    // is the remaining way to respond.
                    mMaterialDialog = new MaterialDialog.Builder(activity)
                            .title(title)
                            .content(content)
                            .cancelable(false)
                            .positiveText(positiveText)
                            .onPositive(singleButtonCallback)
                            .show();
                    mLastShowDialogTime = 0;
                }
            });
        }
    }

    /**
     * 两个按钮对话框
     * @param activity
     * @param title 标题
     * @param positiveText  确认按钮显示的文字
     * @param negativeText  取消按钮显示的文字
     * @param positiveButtonCallback    确认按钮点击的回调
     * @param negativeButtonCallback    取消按钮点击的回调
     */
    public void showTwoButtonDialog(final Activity activity,
                                     final String title,
                                     final String positiveText,
                                     final String negativeText,
                                     final MaterialDialog.SingleButtonCallback positiveButtonCallback,
                                     final MaterialDialog.SingleButtonCallback negativeButtonCallback) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Helper.isDestroyedActivity(activity) == true) {
                        mMaterialDialog = null;
                        return;
                    }
                    dismissDialogSync(activity);
                    // Title-only dialog with no content text; each button's click goes to its own
                    // callback.
                    mMaterialDialog = new MaterialDialog.Builder(activity)
                            .title(title)
                            .positiveText(positiveText)
                            .negativeText(negativeText)
                            .onPositive(positiveButtonCallback)
                            .onNegative(negativeButtonCallback)
                            .show();
                    mLastShowDialogTime = 0;
                }
            });
        }
    }

    /**
     * 两个按钮对话框
     * @param activity
     * @param title 标题
     * @param positiveText  确认按钮显示的文字
     * @param negativeText  取消按钮显示的文字
     * @param buttonColorRes    按钮的颜色资源id
     * @param positiveButtonCallback    确认按钮点击的回调
     * @param negativeButtonCallback    取消按钮点击的回调
     */
    public void showTwoButtonDialog(final Activity activity, final String title,
                                     final String positiveText,
                                     final String negativeText,
                                     final int buttonColorRes,
                                     final MaterialDialog.SingleButtonCallback positiveButtonCallback,
                                     final MaterialDialog.SingleButtonCallback negativeButtonCallback) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Helper.isDestroyedActivity(activity) == true) {
                        mMaterialDialog = null;
                        return;
                    }
                    dismissDialogSync(activity);
                    // The one colour resource is applied to both the negative and the positive
                    // button.
                    mMaterialDialog = new MaterialDialog.Builder(activity)
                            .title(title)
                            .negativeColorRes(buttonColorRes)
                            .positiveColorRes(buttonColorRes)
                            .positiveText(positiveText)
                            .negativeText(negativeText)
                            .onPositive(positiveButtonCallback)
                            .onNegative(negativeButtonCallback)
                            .show();
                    mLastShowDialogTime = 0;
                }
            });
        }
    }

    /**
     * 两个按钮对话框
     * @param activity
     * @param title 标题
     * @param content 信息内容
     * @param positiveText  确认按钮显示的文字
     * @param negativeText  取消按钮显示的文字
     * @param positiveButtonCallback    确认按钮点击的回调
     * @param negativeButtonCallback    取消按钮点击的回调
     */
    public void showTwoButtonDialog(final Activity activity, final String title,
                                    final String content,
                                    final String positiveText,
                                    final String negativeText,
                                    final MaterialDialog.SingleButtonCallback positiveButtonCallback,
                                    final MaterialDialog.SingleButtonCallback negativeButtonCallback) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Helper.isDestroyedActivity(activity) == true) {
                        mMaterialDialog = null;
                        return;
                    }
                    dismissDialogSync(activity);
                    // Title, content and both buttons, with cancelability left at the builder's
                    // default.
                    mMaterialDialog = new MaterialDialog.Builder(activity)
                            .title(title)
                            .content(content)
                            .positiveText(positiveText)
                            .negativeText(negativeText)
                            .onPositive(positiveButtonCallback)
                            .onNegative(negativeButtonCallback)
                            .show();
                    mLastShowDialogTime = 0;
                }
            });
        }
    }

    /**
     * 两个按钮对话框
     * @param activity
     * @param title 标题
     * @param content 信息内容
     * @param positiveText  确认按钮显示的文字
     * @param negativeText  取消按钮显示的文字
     * @param isCancelable  点击返回键是否关闭Dialog
     * @param positiveButtonCallback    确认按钮点击的回调
     * @param negativeButtonCallback    取消按钮点击的回调
     */
    public void showTwoButtonDialog(final Activity activity, final String title,
                                    final String content,
                                    final String positiveText,
                                    final String negativeText,
                                    final boolean isCancelable,
                                    final MaterialDialog.SingleButtonCallback positiveButtonCallback,
                                    final MaterialDialog.SingleButtonCallback negativeButtonCallback) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Helper.isDestroyedActivity(activity) == true) {
                        mMaterialDialog = null;
                        return;
                    }
                    dismissDialogSync(activity);
                    // Like the previous overload, but isCancelable sets whether the user can
                    // cancel it without pressing a button.
                    mMaterialDialog = new MaterialDialog.Builder(activity)
                            .title(title)
                            .content(content)
                            .positiveText(positiveText)
                            .negativeText(negativeText)
                            .cancelable(isCancelable)
                            .onPositive(positiveButtonCallback)
                            .onNegative(negativeButtonCallback)
                            .show();
                    mLastShowDialogTime = 0;
                }
            });
        }
    }

    /**
     * 关闭对话框，非阻塞异步方式
     * @param activity
     */
    public void dismissDialog(final Activity activity) {
        // Runs on the caller's thread before anything is posted; for a destroyed activity it just
        // drops the reference and leaves the show time as it is.
        if (Helper.isDestroyedActivity(activity) == true) {
            mMaterialDialog = null;
            return;
        }
        // Both times are captured now: dismissTime for computing the delay, and showTime so the
        // delayed task can tell whether the same progress dialog is still current.
        final long dismissTime = System.currentTimeMillis();
        final long showTime = mLastShowDialogTime;
        // Example: a dialog shown at 10000 ms and dismissed at 10300 ms has been up for 300 ms, so
        // the task waits 700 - 300 = 400 ms and closes it at 10700 ms.
        if (mLastShowDialogTime > 0l && (dismissTime - mLastShowDialogTime) < 700l) {//防止快速显示-关闭
            // The task goes to MainThreadExecutor with the remaining delay computed below.
            MainThreadExecutor.getInstance().executeDelayed(new Runnable() {
                @Override
                public void run() {
                    // This is checked again when the delayed task runs. If another dialog was
                    // shown or another dismiss ran in the meantime, the time no longer matches,
                    // and nothing is done.
                    if (Helper.isDestroyedActivity(activity) == true) {
                        // Unlike the first check, this path also clears the show time, so the
                        // instance starts fresh.
                        mMaterialDialog = null;
                        mLastShowDialogTime = 0;
                        return;
                    }
                    if (mLastShowDialogTime != showTime) {
                        return;
                    }
                    try {
                        // Errors from dismiss are swallowed; the finally block still clears the
                        // show time so a stale value does not delay later calls.
                        if (mMaterialDialog != null && mMaterialDialog.isShowing()) {
                            mMaterialDialog.dismiss();
                            mMaterialDialog = null;
                        }
                    }catch(Exception e) {
                    } finally {
                        mLastShowDialogTime = 0;
                    }
                }
            }, 700 - (dismissTime - mLastShowDialogTime));
        } else {
            // A show time that is 0 or at least 700 ms old takes the immediate path, posted to the
            // UI thread like the show methods.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Helper.isDestroyedActivity(activity) == true) {
                        mMaterialDialog = null;
                        mLastShowDialogTime = 0;
                        return;
                    }
                    // A time of 0 means no progress dialog is tracked, either because a button
                    // dialog is showing or because it was already dismissed, so whatever is on
                    // screen is left alone.
                    if (mLastShowDialogTime == 0) {
                        return;
                    }
                    try {
                        if (mMaterialDialog != null && mMaterialDialog.isShowing()) {
                            mMaterialDialog.dismiss();
                            mMaterialDialog = null;
                        }
                    } catch(Exception e) {
                    } finally {
                        mLastShowDialogTime = 0;
                    }
                }
            });
        }
    }

    /**
     * 关闭对话框，非阻塞同步方式
     * @param activity
     */
    public void dismissDialogSync(Activity activity) {
        // Works on the calling thread with no delay and no show-time check, so it closes any
        // showing dialog, progress or button; the show methods call it from their UI-thread tasks.
        // A destroyed activity returns early without resetting the show time.
        if (Helper.isDestroyedActivity(activity) == true) {
            mMaterialDialog = null;
            return;
        }
        // If dismiss throws, the error is ignored and the reference stays set; the show time is
        // reset to 0 either way.
        try {
            if (mMaterialDialog != null && mMaterialDialog.isShowing()) {
                mMaterialDialog.dismiss();
                mMaterialDialog = null;
            }
        }catch (Exception e) {
        }
        mLastShowDialogTime = 0;
    }

    /**
     * 对话框是否正在显示
     * @param activity
     * @return: true - 显示，false - 不显示
     */
    public boolean isDialogShowing(Activity activity) {
        // A destroyed activity counts as nothing showing and drops the reference.
        if (Helper.isDestroyedActivity(activity) == true) {
            mMaterialDialog = null;
            return false;
        }
        // A dialog closed outside this class keeps its reference here, so isShowing is checked
        // rather than relying on null alone.
        if (mMaterialDialog != null && mMaterialDialog.isShowing()) {
            return true;
        } else {
            return false;
        }
    }
}

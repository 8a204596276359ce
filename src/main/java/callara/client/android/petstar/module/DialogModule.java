/*
 * Gives the host screen one place to show, dismiss and query dialogs by passing each call to a
 * single DialogUtils instance, together with the PetstarActivity that ModuleManager resolves at
 * the time of the call. Most lifecycle hooks do nothing. onActivityFinish makes the same dismiss
 * call as dismissDialog(), so a dialog is closed when the host finishes. The overloads differ only
 * in which title, content, button text, color, cancel or dismiss options they pass on.
 */
package callara.client.android.petstar.module;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

import callara.client.android.uilibrary.dialog.DialogUtils;
import callara.client.android.uilibrary.dialog.IDialogInterface;

/**
 * Resolves the activity from ModuleManager on each call instead of storing it. When the host is a
 * fragment, this uses whatever activity the fragment is attached to at that moment.
 */
public class DialogModule extends BaseModule implements IDialogInterface {

    /**
     * Every show, dismiss and isDialogShowing call goes through this one instance, so queries and
     * dismissals reach the same DialogUtils that showed the dialog.
     */
    private DialogUtils mDialogUtils = new DialogUtils();

    private ModuleManager mModuleManager;

    /**
     * ModuleManager builds this lazily through getModule and passes itself here. It is the only
     * source of the activity used below.
     */
    public DialogModule(ModuleManager moduleManager) {
        mModuleManager = moduleManager;
    }

    @Override
    public void onActivityCreateView(View contentView) {
    }

    @Override
    public void onActivityCreate() {
    }

    @Override
    public void onActivityRestoreInstanceState(Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResume() {
    }

    @Override
    public void onActivityPause() {
    }

    @Override
    public void onActivityFinish() {
        // Makes the same call as dismissDialog(). This runs when ModuleManager dispatches the
        // finish event, and only if DialogModule was registered there.
        mDialogUtils.dismissDialog(mModuleManager.getActivity());
    }

    @Override
    public void onActivitySaveInstanceState(Bundle outState) {
    }

    @Override
    public void onActivityRelease() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public String getModuleName() {
        // A fixed label for the module. ModuleManager identifies modules by class name, not by
        // this string.
        return "DialogModule";
    }

    @Override
    public void showProgressDialog(String content, boolean isCancelable) {
        // The isCancelable flag is passed unchanged to DialogUtils.
        mDialogUtils.showProgressDialog(mModuleManager.getActivity(), content, isCancelable);
    }

    @Override
    public void showProgressDialog(String content, DialogInterface.OnDismissListener dismissListener) {
        // This variant takes a dismiss listener instead of a cancel flag. The listener is handed
        // on as is.
        mDialogUtils.showProgressDialog(mModuleManager.getActivity(), content, dismissListener);
    }

    @Override
    public void showOneButtonDialog(String content, String positiveText,
            MaterialDialog.SingleButtonCallback buttonCallback) {
        mDialogUtils.showOneButtonDialog(mModuleManager.getActivity(), content, positiveText, buttonCallback);
    }

    @Override
    public void showOneButtonDialog(String title, String content, String positiveText,
            MaterialDialog.SingleButtonCallback buttonCallback) {
        mDialogUtils.showOneButtonDialog(mModuleManager.getActivity(), title, content, positiveText, buttonCallback);
    }

    @Override
    public void showOneButtonNoCancelDialog(String title, String content, String positiveText,
            MaterialDialog.SingleButtonCallback buttonCallback) {
        // Takes the same arguments as the four-argument showOneButtonDialog but calls the NoCancel
        // variant in DialogUtils.
        mDialogUtils
                .showOneButtonNoCancelDialog(mModuleManager.getActivity(), title, content, positiveText, buttonCallback);
    }

    @Override
    public void showTwoButtonDialog(String title, String positiveText, String negativeText,
            MaterialDialog.SingleButtonCallback positiveButtonCallback,
            MaterialDialog.SingleButtonCallback negativeButtonCallback) {
        mDialogUtils.showTwoButtonDialog(mModuleManager.getActivity(), title, positiveText, negativeText,
                positiveButtonCallback, negativeButtonCallback);
    }

    @Override
    public void showTwoButtonDialog(String title, String positiveText, String negativeText, int buttonColorRes,
            MaterialDialog.SingleButtonCallback positiveButtonCallback,
            MaterialDialog.SingleButtonCallback negativeButtonCallback) {
        // buttonColorRes is an int resource id passed straight through. This overload has no
        // content text.
        mDialogUtils.showTwoButtonDialog(mModuleManager.getActivity(), title, positiveText, negativeText,
                buttonColorRes, positiveButtonCallback, negativeButtonCallback);
    }

    @Override
    public void showTwoButtonDialog(String title, String content, String positiveText, String negativeText,
            MaterialDialog.SingleButtonCallback positiveButtonCallback,
            MaterialDialog.SingleButtonCallback negativeButtonCallback) {
        mDialogUtils.showTwoButtonDialog(mModuleManager.getActivity(), title, content, positiveText, negativeText,
                positiveButtonCallback, negativeButtonCallback);
    }

    @Override
    public void showTwoButtonDialog(String title, String content, String positiveText, String negativeText,
            boolean isCancelable,
            MaterialDialog.SingleButtonCallback positiveButtonCallback,
            MaterialDialog.SingleButtonCallback negativeButtonCallback) {
        // The only two-button variant that takes an explicit isCancelable flag.
        mDialogUtils.showTwoButtonDialog(mModuleManager.getActivity(), title, content, positiveText, negativeText,
                isCancelable,
                positiveButtonCallback, negativeButtonCallback);
    }

    @Override
    public void dismissDialog() {
        mDialogUtils.dismissDialog(mModuleManager.getActivity());
    }

    @Override
    public boolean isDialogShowing() {
        // The answer comes entirely from DialogUtils for the current activity. This module keeps
        // no showing flag of its own.
        return mDialogUtils.isDialogShowing(mModuleManager.getActivity());
    }
}

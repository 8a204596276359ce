/*
 * Runs when the progress dialog's ok button is pressed and opens a confirm dialog asking whether
 * to interrupt the running transaction.
 */
package com.minevio.pay.wxapi;

import android.app.AlertDialog;

import com.minevio.pay.utils.ProgressInfoDialog.HandleBtn;

/**
 * Asks the user whether the running transaction should be interrupted.
 */
final class CancelPromptHandler implements HandleBtn {

    private WXPayEntryActivity activity;

    CancelPromptHandler(WXPayEntryActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void handleOkBtn() {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle("温馨提示");
        alert.setMessage("交易进行中，确认是否中断交易？");
        // The listener captures the activity's progress dialog as it is at this moment; if that
        // field is null, confirming dismisses nothing.
        alert.setPositiveButton("确定", new DismissDialogListener(activity.progressDialog));
        alert.setNegativeButton("取消", new CancelClickListener());
        activity.alertDialog = alert.show();
    }
}

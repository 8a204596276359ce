/*
 * Dismisses the progress dialog it was given when a dialog button is clicked; a null dialog makes
 * the click do nothing.
 */
package com.minevio.pay.wxapi;

import android.content.DialogInterface;

import com.minevio.pay.utils.ProgressInfoDialog;

final class DismissDialogListener implements DialogInterface.OnClickListener {
    private final ProgressInfoDialog dialog;

    DismissDialogListener(ProgressInfoDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}

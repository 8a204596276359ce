package com.minevio.pay.wxapi;

import android.content.DialogInterface;

/**
 * Keeps the transaction going: only the prompt is closed.
 */
final class CancelClickListener implements DialogInterface.OnClickListener {

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}

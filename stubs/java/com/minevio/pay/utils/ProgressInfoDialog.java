// Stand-in for the payment SDK: a progress dialog, shown when made; the back key asks its HandleBtn instead of closing it.
package com.minevio.pay.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

public class ProgressInfoDialog extends ProgressDialog {

    public interface HandleBtn {
        void handleOkBtn();
    }

    public ProgressInfoDialog(Context context, String message, final HandleBtn handleBtn) {
        super(context);
        setMessage(message);
        setCancelable(false);
        setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    handleBtn.handleOkBtn();
                }
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
        show();
    }
}

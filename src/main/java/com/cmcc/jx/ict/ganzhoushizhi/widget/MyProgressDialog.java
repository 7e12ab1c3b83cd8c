package com.cmcc.jx.ict.ganzhoushizhi.widget;

import android.app.Dialog;
import android.content.Context;

/**
 * Factory for the modal loading dialog with a message: the animated loading image above the
 * given text. Not cancelable until the caller says otherwise.
 */
public class MyProgressDialog {

    private MyProgressDialog() {
    }

    public static Dialog createLoadingDialog(Context context, String msg) {
        CommonProgressDialog dialog = new CommonProgressDialog(context);
        dialog.setMessageBody(msg);
        dialog.setCancelable(false);
        return dialog;
    }
}

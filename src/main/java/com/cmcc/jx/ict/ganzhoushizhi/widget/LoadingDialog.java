package com.cmcc.jx.ict.ganzhoushizhi.widget;

import android.app.Dialog;
import android.content.Context;

import com.cmcc.jx.ict.ganzhoushizhi.R;

/**
 * Factory for the plain loading dialog shown while a request runs: the animated loading image
 * above the standard "loading" text.
 */
public class LoadingDialog {

    private LoadingDialog() {
    }

    public static Dialog createLoadingDialog(Context context) {
        return MyProgressDialog.createLoadingDialog(context,
                context.getString(R.string.string_data_loading));
    }
}

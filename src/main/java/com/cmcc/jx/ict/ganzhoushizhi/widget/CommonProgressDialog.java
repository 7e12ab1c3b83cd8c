/*
 * Loading dialog built from the app's dialog style and loading layout, whose image animation
 * starts in the constructor so it already runs when shown; setMessageBody swaps the text.
 */
package com.cmcc.jx.ict.ganzhoushizhi.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcc.jx.ict.ganzhoushizhi.R;

public class CommonProgressDialog extends Dialog {
    public CommonProgressDialog(Context context) {
        super(context, R.style.dialog);
        this.setContentView(R.layout.progressbar_loading);
        ImageView image = (ImageView) findViewById(R.id.iv_loading);
        // The cast requires the layout's loading image to hold an AnimationDrawable.
        AnimationDrawable animationDrawable = (AnimationDrawable) image.getDrawable();
        animationDrawable.start();
    }


    /**
     * Sets the message body of the ProgressDialog.
     */
    public void setMessageBody(CharSequence message) {
        ((TextView) findViewById(R.id.tv_msg)).setText(message);
    }


}

package com.cmcc.jx.ict.ganzhoushizhi.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Picture view with rounded corners (images in chat bubbles).
 */
public class RoundImageView extends RoundedImageView {

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

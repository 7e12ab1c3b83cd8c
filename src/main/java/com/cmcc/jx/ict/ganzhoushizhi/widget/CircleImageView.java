/*
 * Reuses RoundedImageView's clipping by overriding buildClip, which receives a path and the bounds
 * to clip to; this override makes the path a single circle.
 */
package com.cmcc.jx.ict.ganzhoushizhi.widget;

import android.content.Context;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

/**
 * ImageView whose content is clipped to the largest circle centred in the view (avatars).
 */
public class CircleImageView extends RoundedImageView {

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void buildClip(Path path, RectF bounds) {
        // The radius is half the shorter side: bounds of 120x80 give a circle of radius 40 at the
        // centre.
        path.addCircle(bounds.centerX(), bounds.centerY(),
                Math.min(bounds.width(), bounds.height()) / 2, Path.Direction.CW);
    }
}

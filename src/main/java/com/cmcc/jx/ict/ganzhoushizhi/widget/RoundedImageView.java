package com.cmcc.jx.ict.ganzhoushizhi.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose content is clipped to a rectangle with 6dp rounded corners.
 */
public class RoundedImageView extends ImageView {
    private final float mRadius;
    private final Path mClipPath = new Path();
    private final RectF mBounds = new RectF();

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRadius = 6 * context.getResources().getDisplayMetrics().density;
        if (Build.VERSION.SDK_INT < 18) {
            // clipPath needs a software layer before API 18.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
    }

    /** Adds the clip shape for the given content bounds to path. */
    protected void buildClip(Path path, RectF bounds) {
        path.addRoundRect(bounds, mRadius, mRadius, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mBounds.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
                getHeight() - getPaddingBottom());
        if (mBounds.isEmpty()) {
            super.onDraw(canvas);
            return;
        }
        mClipPath.reset();
        buildClip(mClipPath, mBounds);
        int save = canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}

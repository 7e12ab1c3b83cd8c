package com.cmcc.jx.ict.ganzhoushizhi.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.cmcc.jx.ict.ganzhoushizhi.widget.interfaces.Corner;

/**
 * ImageView whose content is clipped to a rectangle with rounded corners. Each corner has its own
 * radius, indexed by {@link Corner}; all four start at 6dp.
 */
public class RoundedImageView extends ImageView {
    private final float[] mCornerRadii = new float[4];
    private final Path mClipPath = new Path();
    private final RectF mBounds = new RectF();

    public RoundedImageView(Context context) {
        this(context, null);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float radius = 6 * context.getResources().getDisplayMetrics().density;
        mCornerRadii[Corner.TOP_LEFT] = radius;
        mCornerRadii[Corner.TOP_RIGHT] = radius;
        mCornerRadii[Corner.BOTTOM_RIGHT] = radius;
        mCornerRadii[Corner.BOTTOM_LEFT] = radius;
        if (Build.VERSION.SDK_INT < 18) {
            // clipPath needs a software layer before API 18.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
    }

    /** Adds the clip shape for the given content bounds to path. */
    protected void buildClip(Path path, RectF bounds) {
        // Path radii run clockwise from top left, the same order as the Corner indices.
        float[] radii = new float[8];
        for (int corner = Corner.TOP_LEFT; corner <= Corner.BOTTOM_LEFT; corner++) {
            radii[corner * 2] = mCornerRadii[corner];
            radii[corner * 2 + 1] = mCornerRadii[corner];
        }
        path.addRoundRect(bounds, radii, Path.Direction.CW);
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

/*
 * Draws a grey ring and, inside it, a pie slice whose sweep in degrees is the progress. onDraw
 * fits the largest square into the padded area and centres both shapes in it. setProgress clamps
 * to 0..360 and redraws.
 */
package com.cmcc.jx.ict.ganzhoushizhi.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round progress indicator: a grey ring with a filled pie slice that grows clockwise from twelve
 * o'clock. Progress is the slice angle, 0..360 (360 = complete).
 */
public class PieProgress extends View {
    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPiePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private int mProgress;

    public PieProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(2 * density);
        mRingPaint.setColor(Color.LTGRAY);
        mPiePaint.setStyle(Paint.Style.FILL);
        mPiePaint.setColor(Color.parseColor("#0099cc"));
    }

    /** Sets the slice angle; values outside 0..360 are clamped. */
    public void setProgress(int progress) {
        mProgress = Math.max(0, Math.min(360, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = mRingPaint.getStrokeWidth();
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        // Views whose smaller content side is no more than two stroke widths draw nothing.
        if (size <= 2 * stroke) {
            return;
        }
        // Centres the square along the longer side: content 200x120 gives size 120 and a left
        // offset of 40.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
        // Inset by half the stroke because a stroke straddles its path, so the ring's outer edge
        // meets the square.
        mOval.set(left + stroke / 2, top + stroke / 2, left + size - stroke / 2, top + size - stroke / 2);
        canvas.drawOval(mOval, mRingPaint);
        // The slice oval sits 1.5 strokes further in on each side, leaving a visible gap between
        // slice and ring.
        mOval.inset(stroke * 1.5f, stroke * 1.5f);
        // -90 starts at twelve o'clock and a positive sweep runs clockwise; true joins the arc to
        // the centre, giving a wedge.
        canvas.drawArc(mOval, -90, mProgress, true, mPiePaint);
    }
}

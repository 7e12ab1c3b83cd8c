/*
 * Draws a thin horizontal progress bar with the percentage as text riding at the head of the
 * filled part. setProgress clamps to 0..100 and redraws. onMeasure asks for the taller of the bar
 * and the text, plus padding. onDraw lays out, left to right inside the padding, the reached bar,
 * a gap, the text, a gap and the unreached bar.
 */
package com.cmcc.jx.ict.ganzhoushizhi.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Horizontal progress bar with the percentage drawn as text at the head of the filled part:
 * reached bar, "n%", then the unreached bar. Progress runs 0..100.
 */
public class NumberProgressBar extends View {
    private static final int MAX = 100;
    private final Paint mReachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mUnreachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mBarHeight;
    private final float mTextGap;
    private int mProgress;

    public NumberProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        mBarHeight = 2 * density;
        mTextGap = 3 * density;
        mReachedPaint.setColor(Color.parseColor("#0099cc"));
        mUnreachedPaint.setColor(Color.parseColor("#cccccc"));
        mTextPaint.setColor(Color.parseColor("#0099cc"));
        mTextPaint.setTextSize(10 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    /** Sets the progress in percent; values outside 0..100 are clamped. */
    public void setProgress(int progress) {
        mProgress = Math.max(0, Math.min(MAX, progress));
        invalidate();
    }

    public int getProgress() {
        return mProgress;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is the larger of the 2dp bar and the text's ascent-to-descent height, rounded up
        // so the text is not clipped.
        int height = (int) Math.ceil(Math.max(mBarHeight, mTextPaint.descent() - mTextPaint.ascent()))
                + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        String text = mProgress + "%";
        float textWidth = mTextPaint.measureText(text);
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float centerY = getHeight() / 2f;
        // Width left for the bars once the text and one gap on each side are reserved; a view too
        // narrow for the text gets zero, so the reached length cannot go negative.
        float usable = right - left - textWidth - 2 * mTextGap;
        if (usable < 0) {
            usable = 0;
        }
        // Width 300 after padding, text 30 and 6px gaps give usable 258, so at 50% the reached bar
        // ends at left + 129.
        float reachedEnd = left + usable * mProgress / MAX;
        if (reachedEnd > left) {
            canvas.drawRect(left, centerY - mBarHeight / 2, reachedEnd, centerY + mBarHeight / 2,
                    mReachedPaint);
        }
        // At 0% no reached bar is drawn and the text starts at the left edge with no leading gap.
        float textStart = reachedEnd + (mProgress > 0 ? mTextGap : 0);
        canvas.drawText(text, textStart,
                centerY - (mTextPaint.descent() + mTextPaint.ascent()) / 2, mTextPaint);
        // At 100% this lands exactly on right, so no unreached segment is drawn.
        float unreachedStart = textStart + textWidth + mTextGap;
        if (unreachedStart < right) {
            canvas.drawRect(unreachedStart, centerY - mBarHeight / 2, right,
                    centerY + mBarHeight / 2, mUnreachedPaint);
        }
    }
}

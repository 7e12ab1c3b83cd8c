/*
 * Draws a letter index bar over the right edge of the list and turns touches on it into jumps to
 * sections. dispatchDraw paints the letters after the rows. While a drag is active it also paints
 * a darker rounded bar background and a centred preview box holding the current letter.
 * onInterceptTouchEvent claims a down inside the bar, and onTouchEvent then sets mIndexing and
 * sends each down or move through scrollToSection, which maps y to a section, updates
 * mCurrentSection and moves the selection. The bar rectangle and the section array are both
 * refetched before every draw and hit test.
 */
package com.cmcc.jx.ict.ganzhoushizhi.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.WrapperListAdapter;

/**
 * ListView with an index bar down its right edge listing the adapter's sections (the adapter must
 * implement {@link SectionIndexer}). Touching or dragging along the bar jumps to the touched
 * section and shows its letter large in the middle of the list. setFastScrollEnabled turns the
 * bar on or off instead of the platform fast scroller.
 */
public class IndexableListView extends ListView {
    /**
     * True when the bar should be drawn and take touches; it changes only through
     * setFastScrollEnabled.
     */
    private boolean mIndexEnabled;
    /**
     * True from a down inside the bar until the next up or cancel; it turns on the bar background
     * and the preview box, and makes moves go to scrollToSection.
     */
    private boolean mIndexing;
    /**
     * Section last jumped to in the current drag, or -1 for none; comparing against it skips
     * setSelection while the finger stays in one cell.
     */
    private int mCurrentSection = -1;
    private final RectF mBarRect = new RectF();
    private final RectF mPreviewRect = new RectF();
    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLetterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPreviewTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Every size below is a dp value times this, e.g. the 20dp bar is 40px wide at density 2.
     */
    private final float mDensity;

    public IndexableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;
        float scaled = context.getResources().getDisplayMetrics().scaledDensity;
        mBarPaint.setColor(Color.argb(96, 0, 0, 0));
        mLetterPaint.setColor(Color.parseColor("#666666"));
        mLetterPaint.setTextAlign(Paint.Align.CENTER);
        // Text sizes use scaledDensity so they follow the user's font scale, unlike the bar
        // geometry.
        mLetterPaint.setTextSize(11 * scaled);
        mPreviewTextPaint.setColor(Color.WHITE);
        mPreviewTextPaint.setTextAlign(Paint.Align.CENTER);
        mPreviewTextPaint.setTextSize(40 * scaled);
    }

    @Override
    public void setFastScrollEnabled(boolean enabled) {
        // Called from the ListView constructor too, before this class's fields are set up.
        mIndexEnabled = enabled;
        invalidate();
    }

    /**
     * Lists with header or footer views wrap the adapter in a WrapperListAdapter, so the inner
     * adapter is unwrapped before the SectionIndexer check; null when neither one implements it.
     */
    private SectionIndexer getIndexer() {
        ListAdapter adapter = getAdapter();
        if (adapter instanceof WrapperListAdapter) {
            adapter = ((WrapperListAdapter) adapter).getWrappedAdapter();
        }
        return adapter instanceof SectionIndexer ? (SectionIndexer) adapter : null;
    }

    private Object[] getSections() {
        SectionIndexer indexer = getIndexer();
        Object[] sections = indexer == null ? null : indexer.getSections();
        // Null and empty arrays both come back as null, so callers test one case and never divide
        // by a section count of zero.
        return sections == null || sections.length == 0 ? null : sections;
    }

    /**
     * The bar is 20dp wide with a 4dp margin on the right, top and bottom; at density 2 on a
     * 720x1280 view it spans x 672..712 and y 8..1272.
     */
    private void updateBarRect() {
        float margin = 4 * mDensity;
        mBarRect.set(getWidth() - margin - 20 * mDensity, margin, getWidth() - margin,
                getHeight() - margin);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        Object[] sections = mIndexEnabled ? getSections() : null;
        if (sections == null) {
            return;
        }
        updateBarRect();
        if (mIndexing) {
            canvas.drawRoundRect(mBarRect, 10 * mDensity, 10 * mDensity, mBarPaint);
        }
        // Each section gets an equal slice of the bar height; offset is half the glyph height, so
        // adding it to a cell's centre gives a baseline that centres the letter vertically.
        float cell = mBarRect.height() / sections.length;
        float offset = -(mLetterPaint.descent() + mLetterPaint.ascent()) / 2;
        for (int i = 0; i < sections.length; i++) {
            canvas.drawText(String.valueOf(sections[i]), mBarRect.centerX(),
                    mBarRect.top + cell * i + cell / 2 + offset, mLetterPaint);
        }
        // mCurrentSection is -1 before the first jump, and the range check also covers a section
        // array that is now shorter than when the index was set.
        if (mIndexing && mCurrentSection >= 0 && mCurrentSection < sections.length) {
            // The preview is a 70dp square centred in the view, with its letter centred by the
            // same ascent and descent offset as the bar letters.
            float half = 35 * mDensity;
            mPreviewRect.set(getWidth() / 2f - half, getHeight() / 2f - half,
                    getWidth() / 2f + half, getHeight() / 2f + half);
            canvas.drawRoundRect(mPreviewRect, 6 * mDensity, 6 * mDensity, mBarPaint);
            canvas.drawText(String.valueOf(sections[mCurrentSection]), mPreviewRect.centerX(),
                    mPreviewRect.centerY()
                            - (mPreviewTextPaint.descent() + mPreviewTextPaint.ascent()) / 2,
                    mPreviewTextPaint);
        }
    }

    /**
     * Also refreshes mBarRect, which scrollToSection then uses for its y mapping.
     */
    private boolean isInBar(MotionEvent ev) {
        if (!mIndexEnabled || getSections() == null) {
            return false;
        }
        updateBarRect();
        return mBarRect.contains(ev.getX(), ev.getY());
    }

    private void scrollToSection(float y) {
        SectionIndexer indexer = getIndexer();
        Object[] sections = getSections();
        if (indexer == null || sections == null) {
            return;
        }
        // With bar top 8, height 1264 and 27 sections, y 600 gives 592 / 1264 * 27 = 12.6,
        // truncated to section 12; the clamp keeps a drag above or below the bar on the first or
        // last section.
        int section = (int) ((y - mBarRect.top) / mBarRect.height() * sections.length);
        section = Math.max(0, Math.min(sections.length - 1, section));
        if (section != mCurrentSection) {
            mCurrentSection = section;
            // Section positions count data rows only; the list's own headers come first.
            setSelection(getHeaderViewsCount() + indexer.getPositionForSection(section));
        }
        // Redraws even when the section is unchanged, so the first down shows the darker bar at
        // once.
        invalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Intercepting a down that lands in the bar keeps any row under it from getting the press.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && isInBar(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (isInBar(ev)) {
                    mIndexing = true;
                    // Reset so the first scrollToSection always jumps, even to the section picked
                    // at the end of the previous drag.
                    mCurrentSection = -1;
                    scrollToSection(ev.getY());
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mIndexing) {
                    scrollToSection(ev.getY());
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Only a drag that began in the bar is consumed here; other ups reach ListView.
                if (mIndexing) {
                    mIndexing = false;
                    mCurrentSection = -1;
                    invalidate();
                    return true;
                }
                break;
            default:
                break;
        }
        // Touches outside the bar fall through so ordinary list scrolling and clicks keep working.
        return super.onTouchEvent(ev);
    }
}

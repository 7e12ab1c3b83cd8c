/*
 * ViewPager that claims each gesture from its ancestors as soon as a finger goes down, and detects
 * taps in dispatchTouchEvent before passing every event on to normal ViewPager handling. The down
 * position is stored and compared with the up position.
 */
package com.cmcc.jx.ict.ganzhoushizhi.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * ViewPager nested in a scrolling parent (banner): while a finger is down the parent may not take
 * the gesture, and a tap (down and up without moving past the touch slop) is reported through
 * {@link OnSingleTouchListener}.
 */
public class ChildViewPager extends ViewPager {

    public interface OnSingleTouchListener {
        void onSingleTouch();
    }

    private OnSingleTouchListener mSingleTouchListener;
    private final int mTouchSlop;
    /**
     * Where the current gesture went down, in this view's coordinates; read again on ACTION_UP.
     */
    private float mDownX;
    private float mDownY;

    public ChildViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnSingleTouchListener(OnSingleTouchListener listener) {
        mSingleTouchListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                if (getParent() != null) {
                    // Stops ancestors such as a scrolling list from intercepting this gesture's
                    // later events; the framework clears the request when the gesture ends.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_UP:
                // Both axes must stay under the slop: with a slop of 16 px, moving 10 px right and
                // 3 px down is a tap, and 20 px right is not.
                if (Math.abs(ev.getX() - mDownX) < mTouchSlop
                        && Math.abs(ev.getY() - mDownY) < mTouchSlop
                        && mSingleTouchListener != null) {
                    mSingleTouchListener.onSingleTouch();
                }
                break;
            default:
                break;
        }
        // Every event still reaches ViewPager, so a tap does not block paging, and the return
        // value is ViewPager's.
        return super.dispatchTouchEvent(ev);
    }
}

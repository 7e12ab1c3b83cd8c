/*
 * Scroll container that, after every scroll change, compares the visible bottom edge (scroll
 * offset plus own height) with its first child's measured height and tells two optional listeners.
 * The border listener gets onBottom once the bottom is reached, onTop at offset zero and onChange
 * in between. The mail listener leaves out the height of the child's fourth child and gets onHide
 * or onShow. The child is fetched lazily when a listener is set or isOverView runs, so a setter
 * called before the child exists leaves it unset.
 */
package com.cmcc.jx.ict.ganzhoushizhi.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class BorderScrollView extends ScrollView {
    private OnBorderListener onBorderListener;
    private View contentView;
    private OnMailBorderListener onMailBorderListener;
    private LinearLayout contentMailView;

    public BorderScrollView(Context context) {
        super(context);
    }

    public BorderScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BorderScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        doOnBorderListener();
        doOnMailBorderListener();
    }

    public Boolean isOverView() {
        if (contentView == null) {
            contentView = getChildAt(0);
        }
        // True only when the child is more than 100 pixels taller than the viewport; with no child
        // it returns false.
        return contentView != null && contentView.getMeasuredHeight() > getHeight() + 100;
    }

    public void setOnBorderListener(final OnBorderListener onBorderListener) {
        this.onBorderListener = onBorderListener;
        if (this.onBorderListener != null && contentView == null)
            contentView = getChildAt(0);

    }

    private void doOnBorderListener() {
        // Example: child 2000, height 800 and offset 1200 give 2000 <= 2000, so onBottom; offset
        // 500 falls to onChange. With no child, only the offset-zero branch can fire.
        if (contentView != null && contentView.getMeasuredHeight() <= getScrollY() + getHeight()) {
            if (onBorderListener != null) {
                onBorderListener.onBottom();
            }
        } else if (contentView != null && getScrollY() != 0 && contentView.getMeasuredHeight() > getScrollY() + getHeight()) {
            if (onBorderListener != null) {
                onBorderListener.onChange();
            }
        } else if (getScrollY() == 0) {
            if (onBorderListener != null) {
                onBorderListener.onTop();
            }
        }
    }

    public void setOnMailBorderListener(OnMailBorderListener onMailBorderListener) {
        this.onMailBorderListener = onMailBorderListener;
        if (this.onMailBorderListener != null && contentMailView == null) {
            contentMailView = (LinearLayout) getChildAt(0);
        }
    }

    private void doOnMailBorderListener() {
        if (contentMailView != null && onMailBorderListener != null) {
            // Example: a 2000-high child with a 300-high fourth child gives 1700, so at height 800
            // any offset from 900 on calls onHide.
            int cHeight = contentMailView.getMeasuredHeight() - contentMailView.getChildAt(3).getMeasuredHeight();
            if (cHeight <= getScrollY() + getHeight()) {
                onMailBorderListener.onHide();
            } else {
                onMailBorderListener.onShow();
            }
        }
    }

    public interface OnBorderListener {
        void onBottom();

        void onChange();

        void onTop();
    }

    //邮件正文页面显示的接口
    public interface OnMailBorderListener {
        void onHide();

        void onShow();
    }
}

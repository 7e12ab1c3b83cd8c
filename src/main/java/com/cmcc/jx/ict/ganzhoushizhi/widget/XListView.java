/*
 * A ListView with a pull-to-refresh header and a load-more footer, both added as non-selectable
 * list items. The header's visible size is its layout height, which onTouchEvent grows at half the
 * finger speed while the list is at the top. Releasing past mTrigger calls startRefresh; otherwise
 * the header collapses. Upward drags with the last row visible add to mPullUp, and releasing past
 * mTrigger calls startLoadMore, as does a footer tap. mRefreshing and mLoading block repeat calls
 * until stopRefresh or stopLoadMore clears them.
 */
package com.cmcc.jx.ict.ganzhoushizhi.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * ListView with a pull-down refresh header (always list position 0) and a load-more footer
 * (always the position after the last data row). Pulling the header down past the trigger height
 * and letting go calls onRefresh; tapping the footer, or pulling up at the bottom, calls
 * onLoadMore. The owner calls stopRefresh/stopLoadMore when its fetch is done.
 */
public class XListView extends ListView {

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    private final LinearLayout mHeader;
    private final TextView mHeaderText;
    private final TextView mHeaderTime;
    private final TextView mFooterText;
    /**
     * 60dp in pixels (120 at density 2): the header height that arms a refresh, the header's
     * height while refreshing, and the upward pull needed for load-more.
     */
    private final int mTrigger;
    private IXListViewListener mListener;
    /**
     * Pull-to-refresh starts enabled; load-more starts disabled with the footer hidden until
     * setPullLoadEnable(true).
     */
    private boolean mPullRefresh = true;
    private boolean mPullLoad = false;
    private boolean mRefreshing = false;
    private boolean mLoading = false;
    /**
     * Raw y of the previous touch event, or -1 when no gesture is under way.
     */
    private float mLastY = -1;
    /**
     * Total upward distance dragged during this gesture while the last row was visible.
     */
    private float mPullUp = 0;

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTrigger = (int) (60 * context.getResources().getDisplayMetrics().density);
        // One sixth of the trigger, e.g. 20px at density 2: the header's bottom padding and half
        // the footer's vertical padding.
        int pad = mTrigger / 6;

        mHeader = new LinearLayout(context);
        mHeader.setOrientation(LinearLayout.VERTICAL);
        mHeader.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        mHeaderText = new TextView(context);
        mHeaderTime = new TextView(context);
        mHeaderTime.setVisibility(View.GONE);
        mHeader.addView(mHeaderText);
        mHeader.addView(mHeaderTime);
        mHeader.setPadding(0, 0, 0, pad);
        // The header starts collapsed; this also gives it list layout params before it is added.
        setHeaderHeight(0);
        addHeaderView(mHeader, null, false);

        LinearLayout footer = new LinearLayout(context);
        footer.setGravity(Gravity.CENTER);
        mFooterText = new TextView(context);
        mFooterText.setGravity(Gravity.CENTER);
        mFooterText.setPadding(pad, pad * 2, pad, pad * 2);
        mFooterText.setText("查看更多");
        mFooterText.setVisibility(View.GONE);
        mFooterText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        footer.addView(mFooterText, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addFooterView(footer, null, false);
    }

    public void setXListViewListener(IXListViewListener listener) {
        mListener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        mPullRefresh = enable;
        // Disabling drops a refresh in progress and collapses the header without telling the
        // listener.
        if (!enable) {
            mRefreshing = false;
            setHeaderHeight(0);
        }
    }

    public void setPullLoadEnable(boolean enable) {
        mPullLoad = enable;
        if (!enable) {
            mLoading = false;
        }
        mFooterText.setText("查看更多");
        mFooterText.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    /** Shows the header in its refreshing state and calls onRefresh. */
    public void startRefresh() {
        if (mRefreshing) {
            return;
        }
        mRefreshing = true;
        mHeaderText.setText("正在刷新...");
        setHeaderHeight(mTrigger);
        // Scrolls to position 0 so the opened header is on screen.
        setSelection(0);
        if (mListener != null) {
            mListener.onRefresh();
        }
    }

    public void stopRefresh() {
        mRefreshing = false;
        setHeaderHeight(0);
    }

    public void stopLoadMore() {
        mLoading = false;
        mFooterText.setText("查看更多");
    }

    /** Time of the last refresh, shown under the header text. */
    public void setRefreshTime(String time) {
        mHeaderTime.setText("最后更新: " + time);
        mHeaderTime.setVisibility(View.VISIBLE);
    }

    private void startLoadMore() {
        // Footer taps and pull-ups both come through here; nothing happens while load-more is off
        // or a load is already running.
        if (!mPullLoad || mLoading) {
            return;
        }
        mLoading = true;
        mFooterText.setText("正在加载...");
        if (mListener != null) {
            mListener.onLoadMore();
        }
    }

    private int getHeaderHeight() {
        // Null params mean the header was never sized, which counts as zero.
        return mHeader.getLayoutParams() == null ? 0 : mHeader.getLayoutParams().height;
    }

    private void setHeaderHeight(int height) {
        // The list's own params are kept: they mark the header as one that is never recycled as a row.
        ViewGroup.LayoutParams lp = mHeader.getLayoutParams();
        if (lp == null) {
            lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        }
        // A height driven below zero by an upward drag is clamped, fully collapsing the header.
        lp.height = Math.max(0, height);
        mHeader.setLayoutParams(lp);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Only down and move have their own branches; up, cancel and every other action end the
        // gesture in the default branch.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getRawY();
                mPullUp = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                // A move with no preceding down takes its own y as the start, so its delta is
                // zero.
                if (mLastY == -1) {
                    mLastY = ev.getRawY();
                }
                float delta = ev.getRawY() - mLastY;
                mLastY = ev.getRawY();
                // The header follows the finger only at the top of the list and when it is already
                // open or the finger moves down, so an upward move can shrink it back.
                if (mPullRefresh && !mRefreshing && getFirstVisiblePosition() == 0
                        && (getHeaderHeight() > 0 || delta > 0)) {
                    // Half the finger movement: a 300px drag opens the header to 150px, past a
                    // 120px trigger, which switches the text to the release prompt.
                    int height = getHeaderHeight() + (int) (delta / 2);
                    setHeaderHeight(height);
                    mHeaderText.setText(height > mTrigger ? "松开刷新" : "下拉刷新");
                    // Pins the list at position 0 so the rows don't scroll away while the header
                    // grows.
                    setSelection(0);
                } else if (mPullLoad && getLastVisiblePosition() == getCount() - 1 && delta < 0) {
                    mPullUp -= delta;
                }
                break;
            default:
                mLastY = -1;
                // A header opened without passing the trigger, or while pull-to-refresh is off,
                // snaps shut.
                if (!mRefreshing && getHeaderHeight() > 0) {
                    if (mPullRefresh && getHeaderHeight() > mTrigger) {
                        startRefresh();
                    } else {
                        setHeaderHeight(0);
                    }
                }
                if (mPullUp > mTrigger) {
                    startLoadMore();
                }
                mPullUp = 0;
                break;
        }
        // The event always goes on to ListView, so normal scrolling and flinging still happen.
        return super.onTouchEvent(ev);
    }
}

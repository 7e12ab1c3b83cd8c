/*
 * Image view that zooms by pinch or double tap and pans with one finger, by scaling the canvas
 * around a pivot in onDraw. onTouchEvent updates a current scale and pivot during a gesture and
 * copies them into the "last" pair when a pinch ends, so each new pinch scales relative to the
 * committed value. Single-finger events go first to a GestureDetector whose listener toggles zoom
 * on double tap and forwards confirmed single taps. The zoom notifier hears pinch begin and end
 * and double-tap results.
 */
package com.cmcc.jx.ict.ganzhoushizhi.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * 支持双指缩放、双击放大和单击回调的ImageView
 */
public class MultiImageView extends ImageView {

    //处理单击和双击手势
    GestureDetector mGestureDetector = new GestureDetector(getContext(),
            new SimpleGestureListener());
    /**
     * Scale and pivot committed at the end of the last gesture; a new pinch restarts from them.
     */
    float mLastScaleV = 1.0F;
    PointF mLastPtCenter = new PointF();
    /**
     * Finger distance when the pinch began; zero means no pinch is in progress, and the code tests
     * it with a 0.0001 tolerance.
     */
    double mDistanceOrg = 0.0f;
    float mScaleV = 1.0F;
    PointF mPtCenter = new PointF();
    /**
     * Scale is clamped to this 1 to 5 range during a pinch, and double tap jumps straight to the
     * maximum.
     */
    private static final float ZOOM_IN_MIN = 1.0F;
    private static final float ZOOM_OUT_MAX = 5.0F;
    PointF pt1 = new PointF();
    PointF pt2 = new PointF();
    PointF ptLastMove = new PointF();
    PointF ptTemp = new PointF();

    private OnSingleTap mOnSingleTap;

    public MultiImageView(Context context) {
        super(context);
    }

    public MultiImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setZoomNotifier(MultiZoomNotifier tZoomNotifier) {
        mZoomNotifier = tZoomNotifier;
    }

    private MultiZoomNotifier mZoomNotifier;

    /**
     * Returns both the current and the committed state to no zoom, so the next pinch also starts
     * unscaled.
     */
    public void resetScaleStatus() {
        mScaleV = 1.0F;
        mPtCenter.x = 0.0F;
        mPtCenter.y = 0.0F;

        mLastScaleV = mScaleV;
        mLastPtCenter.x = mPtCenter.x;
        mLastPtCenter.y = mPtCenter.y;
    }//重置缩放状态

    int ori = 2;

    public void setTapListener(OnSingleTap tOnSingleTap) {
        mOnSingleTap = tOnSingleTap;
    }

    public boolean onTouchEvent(MotionEvent event) {
        boolean eventRes = false;//标记事件的使用情况
        if (event.getPointerCount() > 1) {//这里是判断是否双指事件
            // 多指事件
            pt1.x = event.getX(0);
            pt1.y = event.getY(0);

            pt2.x = event.getX(1);
            pt2.y = event.getY(1);

            // First two-finger event: record the start distance and resume from the committed
            // scale and pivot.
            if (Math.abs(mDistanceOrg - 0.0) < 0.0001) {//双指手势判断 从一个手指变成两个手指需要对一些计数进行初始化
                mDistanceOrg = Math.sqrt((pt1.x - pt2.x) * (pt1.x - pt2.x)
                        + (pt1.y - pt2.y) * (pt1.y - pt2.y));

                mScaleV = mLastScaleV;
                mPtCenter.x = mLastPtCenter.x;
                mPtCenter.y = mLastPtCenter.y;
                if (mZoomNotifier != null) {
                    mZoomNotifier.onMultiZoomBegin(mScaleV);
                }
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {//如果已经是双指操作则需要完成缩放的工作 利用Pifiagoras分别计算两次触摸点差距
                double newDis = Math.sqrt((pt1.x - pt2.x) * (pt1.x - pt2.x)
                        + (pt1.y - pt2.y) * (pt1.y - pt2.y));
                // Ratio of the current to the starting distance, applied to the committed scale.
                // Example: start 200, now 300 and committed 2 give 3; a result of 6 would be
                // clamped to 5.
                float newScaleV = (float) Math.abs(newDis / mDistanceOrg);

                ptTemp.x = (pt1.x + pt2.x) / 2;// 计算手势焦点.
                ptTemp.y = (pt1.y + pt2.y) / 2;

                // Moves the pivot toward the finger midpoint by the gap divided by the previous
                // scale; pivot 100, midpoint 300 and scale 2 give 200.
                mPtCenter.x = (ptTemp.x - mPtCenter.x) / mScaleV + mPtCenter.x;
                mPtCenter.y = (ptTemp.y - mPtCenter.y) / mScaleV + mPtCenter.y;

                mScaleV = mLastScaleV * newScaleV;

                if (mScaleV < ZOOM_IN_MIN) {
                    mScaleV = ZOOM_IN_MIN;
                } else if (mScaleV > ZOOM_OUT_MAX) {
                    mScaleV = ZOOM_OUT_MAX;
                }

            } else if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {// 事件支持手势，需左后确定下最好的缩放尺寸
                mDistanceOrg = 0.0;
                mLastScaleV = mScaleV;
                mLastPtCenter.x = mPtCenter.x;
                mLastPtCenter.y = mPtCenter.y;
                if (mZoomNotifier != null) {
                    mZoomNotifier.onMultiZoomEnd(mScaleV);
                }

                ptLastMove.x = event.getX();
                ptLastMove.y = event.getY();
            }

            eventRes = true;
        } else {
            // Second finger lifted: commit the scale and pivot as at the end of a pinch and notify
            // the end.
            if (Math.abs(mDistanceOrg - 0.0) > 0.0001) {// 判定手势是否从两指变成的1指
                mDistanceOrg = 0.0;

                mLastScaleV = mScaleV;
                mLastPtCenter.x = mPtCenter.x;
                mLastPtCenter.y = mPtCenter.y;
                if (mZoomNotifier != null) {
                    mZoomNotifier.onMultiZoomEnd(mScaleV);
                }
            }

            eventRes = mGestureDetector.onTouchEvent(event);//双击事件
            if (!eventRes) {

                // Panning only happens while zoomed; the pivot moves against the finger by the
                // delta over the scale, so at scale 5 a 50-pixel drag shifts it 10 pixels.
                if (Math.abs(mScaleV - 1.0F) > 0.0001
                        && event.getAction() == MotionEvent.ACTION_MOVE) {
                    // 单指移动
                    ptTemp.x = mPtCenter.x
                            - (event.getX() - ptLastMove.x) / mScaleV;
                    ptTemp.y = mPtCenter.y
                            - (event.getY() - ptLastMove.y) / mScaleV;

                    int padingW = 0;
                    int padingH = 0;
                    Drawable dr = getDrawable();
                    if (null != dr) {

                        int tDrH = dr.getIntrinsicHeight();
                        int tDrW = dr.getIntrinsicWidth();

                        // Computes a margin on the shorter side of the drawable's aspect ratio.
                        // Example: a 1000 by 1000 view and a drawable 400 wide and 200 high give a
                        // vertical margin of (1000 - 500) / 2 = 250, keeping the pivot between 250
                        // and 750.
                        if (tDrH < tDrW) {
                            padingH = (int) ((getHeight() - (float) tDrH
                                    * getWidth() / tDrW) / 2);
                        } else {
                            padingW = (int) ((getWidth() - (float) tDrW
                                    * getHeight() / tDrH) / 2);
                        }
                    }

                    if (ptTemp.x > getWidth() - padingW) {
                        ptTemp.x = getWidth() - padingW;

                    } else if (ptTemp.x < (padingW)) {
                        ptTemp.x = (padingW);
                    }

                    if (ptTemp.y > getHeight() - padingH) {
                        ptTemp.y = getHeight() - padingH;

                    } else if (ptTemp.y < (padingH)) {
                        ptTemp.y = (padingH);
                    }

                    mPtCenter.x = ptTemp.x;
                    mPtCenter.y = ptTemp.y;

                    eventRes = true;
                }
            }

            // Claiming the down event keeps the rest of the gesture coming to this view.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                eventRes = true;
            }

            // The baseline for the next pan delta is only updated on consumed events.
            if (eventRes) {
                ptLastMove.x = event.getX();
                ptLastMove.y = event.getY();
            }
        }
        if (eventRes)
            invalidate();


        return eventRes;
    }


    @Override
    protected void onDraw(Canvas canvas) {


        // Scaling around the pivot keeps that point fixed on screen while everything else grows.
        canvas.scale(this.mScaleV, this.mScaleV, mPtCenter.x, mPtCenter.y);//实现缩放的核心语句
        super.onDraw(canvas);
    }


    // 单指双击实现放大功能
    private class SimpleGestureListener extends
            GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Double tap toggles: any zoom resets to 1; otherwise it zooms to the maximum at the
            // tap point and commits it, so a later pinch starts there.
            if (Math.abs(mScaleV - 1.0F) > 0.0001F) {
                resetScaleStatus();
            } else {
                mScaleV = ZOOM_OUT_MAX;
                mPtCenter.x = e.getX();
                mPtCenter.y = e.getY();
                mLastScaleV = mScaleV;
                mLastPtCenter.x = mPtCenter.x;
                mLastPtCenter.y = mPtCenter.y;
            }

            if (mZoomNotifier != null) {
                mZoomNotifier.onMultiZoomEnd(mScaleV);
            }
            invalidate();
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            boolean eventRes = false;

            // Reports the tap as handled only when a listener is set.
            if (mOnSingleTap != null) {
                mOnSingleTap.onSingleTap();
                eventRes = true;
            }

            return eventRes;
        }
    }


    //对外提供的 放大动作监听 以及相关回调
    public interface MultiZoomNotifier {
        void onMultiZoom(float tScale);

        void onMultiZoomBegin(float beginScale);

        void onMultiZoomEnd(float endScale);
    }

    //单击事件回调
    public interface OnSingleTap {
        void onSingleTap();
    }
}

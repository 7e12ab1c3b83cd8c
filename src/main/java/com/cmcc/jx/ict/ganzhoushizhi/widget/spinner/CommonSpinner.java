/*
 * Builds a drop-down selector out of a text label and an arrow. Tapping the label opens a
 * PopupWindow holding a ListView, and picking a row forwards the click to the registered listener
 * and closes the popup. The popup is built lazily on the first pre-draw pass, once the container
 * has a measured width. The adapter may be supplied before or after that moment. Text, color and
 * size come from the CommonSpinner styleable attributes.
 */
package com.cmcc.jx.ict.ganzhoushizhi.widget.spinner;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cmcc.jx.ict.ganzhoushizhi.R;

public class CommonSpinner extends LinearLayout implements View.OnClickListener {
    private TextView mTextView;
    private ImageView arrow;
    private PopupWindow mMenuPopupWindow = null;
    private ListView mListView;
    private Adapter adapter;
    private onItemClickListener mListener;

    public CommonSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        final LayoutInflater mInflater = LayoutInflater.from(context);
        mInflater.inflate(R.layout.layout_common_spinner, this);
        arrow = (ImageView) findViewById(R.id.arrow);
        mTextView = (TextView) findViewById(R.id.tv_name);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CommonSpinner);
        // A missing textColor attribute falls back to the int 0, which is fully transparent.
        mTextView.setTextColor(a.getColor(R.styleable.CommonSpinner_textColor, 0));
        // The 14sp fallback is converted to pixels first, because setTextSize is told the value is
        // in pixels; a given textSize dimension already comes back in pixels from getDimension.
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimension(R.styleable.CommonSpinner_textSize,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics())));
        mTextView.setText(a.getString(R.styleable.CommonSpinner_text));
        // Recycling returns the TypedArray to the shared pool, so no attribute may be read after
        // this.
        a.recycle();
        final LinearLayout layout;
        layout = (LinearLayout) findViewById(R.id.layout);
        mTextView.setOnClickListener(this);
        ViewTreeObserver vto = layout.getViewTreeObserver();
        // The popup is built here rather than in the constructor because the container's measured
        // width is only known once layout has run. The listener stays registered, so the null
        // check keeps the popup from being built more than once.
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                if (mMenuPopupWindow == null) {
                    View v = mInflater.inflate(R.layout.popup_spinner, null);
                    // The popup is exactly as wide as the container was at the first draw; later
                    // size changes do not resize it.
                    mMenuPopupWindow = new PopupWindow(v, layout.getMeasuredWidth(), LayoutParams.WRAP_CONTENT, false);
                    // A background is given so that, together with setOutsideTouchable, touches
                    // outside the popup can dismiss it.
                    mMenuPopupWindow.setBackgroundDrawable(new BitmapDrawable());
                    mMenuPopupWindow.setOutsideTouchable(true);
                    mMenuPopupWindow.setFocusable(true);
                    mListView = (ListView) v.findViewById(R.id.lv);
                    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            if (mListener != null) {
                                mListener.onItemClick(parent, view, position, id);
                            }
                            mMenuPopupWindow.dismiss();
                        }
                    });
                    // An adapter set before the popup existed is applied here; setAdapter covers
                    // the opposite order.
                    if (adapter != null) {
                        mListView.setAdapter((ListAdapter) adapter);
                    }
                }
                // Returning true lets the current draw go ahead.
                return true;
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the label has this listener, so the popup opens anchored below the label. The first
        // pre-draw must already have created the popup.
        if (!mMenuPopupWindow.isShowing()) {
            mMenuPopupWindow.showAsDropDown(v);
        }
    }

    public void setonItemClickListener(onItemClickListener mListener) {
        this.mListener = mListener;
    }

    public void setText(String text) {
        mTextView.setText(text);
    }

    /**
     * Overrides the LinearLayout gravity so that only the label's text is aligned; the container
     * keeps its own gravity.
     */
    @Override
    public void setGravity(int gravity) {
        mTextView.setGravity(gravity);
    }

    public void hideArrow() {
        // INVISIBLE keeps the arrow's space in the layout, so the label does not shift.
        arrow.setVisibility(View.INVISIBLE);
    }


    /**
     * The adapter must also be a ListAdapter, or the cast throws ClassCastException. If the list
     * is not built yet, the stored adapter is applied when the popup is created.
     */
    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        if (mListView != null) {
            mListView.setAdapter((ListAdapter) adapter);
        }
    }

    /**
     * Receives the same arguments as AdapterView.OnItemClickListener and is called before the
     * popup is dismissed.
     */
    public interface onItemClickListener {
        void onItemClick(AdapterView<?> parent, View view, int position, long id);
    }

}

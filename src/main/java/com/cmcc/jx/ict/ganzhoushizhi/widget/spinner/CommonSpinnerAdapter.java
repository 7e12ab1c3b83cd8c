/*
 * Turns a list of spinner items into plain text rows for a popup list. A null list becomes an
 * empty one, so the adapter shows no rows instead of failing. The given list is stored, not
 * copied, so later changes to it appear after notifyDataSetChanged.
 */
package com.cmcc.jx.ict.ganzhoushizhi.widget.spinner;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * List adapter for the {@link CommonSpinner} popup: one text row per {@link CommonSpinnerItem},
 * showing its value. getItem returns the item itself.
 */
public class CommonSpinnerAdapter extends BaseAdapter {
    private final Context mContext;
    private final ArrayList<CommonSpinnerItem> mItems;

    public CommonSpinnerAdapter(Context context, ArrayList<CommonSpinnerItem> items) {
        mContext = context;
        mItems = items != null ? items : new ArrayList<CommonSpinnerItem>();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        // Callers get the whole item back, so they can read its key as well as the shown value.
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions and change when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // With a single view type, a recycled view is one of the TextViews made below; its 10dp
        // padding is set once and kept on reuse.
        TextView view = (TextView) convertView;
        if (view == null) {
            view = new TextView(mContext);
            int pad = (int) (10 * mContext.getResources().getDisplayMetrics().density);
            view.setPadding(pad, pad, pad, pad);
        }
        view.setText(mItems.get(position).getValue());
        return view;
    }
}

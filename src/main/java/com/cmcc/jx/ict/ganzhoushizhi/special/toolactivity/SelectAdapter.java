/*
 * Shows a list of maps, one row per map, with the "typename" value as the row text.
 */
package com.cmcc.jx.ict.ganzhoushizhi.special.toolactivity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cmcc.jx.ict.ganzhoushizhi.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of SelectActivity: each item is a map keyed "typename" (shown) and "typeid".
 */
public class SelectAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<HashMap<String, String>> mItems;

	public SelectAdapter(Context mContext, ArrayList<HashMap<String, String>> mItems) {
		this.mContext = mContext;
		// The caller's list is kept, not copied, so changes to it show only after
		// notifyDataSetChanged.
		this.mItems = mItems;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when items are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_select, parent, false);
		}
		((TextView) convertView.findViewById(R.id.tv_select_name)).setText(mItems.get(position).get("typename"));
		return convertView;
	}
}

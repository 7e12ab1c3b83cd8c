/*
 * Shows favorite members as list rows, each with an avatar, a name and a follow text. Tapping the
 * follow text passes that member's memberId to the OnApplyButtonClickedListener. The list and
 * listener come from the constructor, and AddNewItem can swap both together, after which the list
 * is redrawn.
 */
package com.cmcc.jx.ict.ganzhoushizhi.special.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.interfaces.OnApplyButtonClickedListener;
import com.cmcc.jx.ict.ganzhoushizhi.special.bean.FavoriteBean;
import com.cmcc.jx.ict.ganzhoushizhi.widget.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class FollowAdapter extends BaseAdapter{
	
	private Context mContext;
	private ArrayList<FavoriteBean> mFavoriteList;
	private OnApplyButtonClickedListener mListener;
	
	/**
	 * Overwritten by every getView call, so they hold only the views of the last row built.
	 */
	private RoundedImageView ri_icon;
	private TextView tv_name;
	private TextView tv_follow_or_not;
	
	public FollowAdapter(Context context,ArrayList<FavoriteBean> favoriteList,OnApplyButtonClickedListener listener) {
		mContext = context;
		mFavoriteList = favoriteList;
		mListener = listener;
		notifyDataSetChanged();
	}
	
	/**
	 * Replaces the list and listener rather than appending to them.
	 */
	public void AddNewItem(ArrayList<FavoriteBean> favoriteList,OnApplyButtonClickedListener listener){
		mFavoriteList = favoriteList;
		mListener = listener;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return mFavoriteList.size();
	}

	@Override
	public Object getItem(int position) {
		return mFavoriteList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions serve as ids, so ids shift whenever the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates a new row on each call and ignores convertView, so rows are never reused.
		View rootView = LayoutInflater.from(mContext).inflate(R.layout.item_employee, null);
		ri_icon = (RoundedImageView)rootView.findViewById(R.id.ri_icon);
		tv_name = (TextView)rootView.findViewById(R.id.tv_name);
		tv_follow_or_not = (TextView)rootView.findViewById(R.id.tv_follow_or_not);
		final FavoriteBean mFavorite = mFavoriteList.get(position);
		// memberIcon starts as "" in FavoriteBean, which shows the launcher icon; a null would
		// throw here. A failed Picasso load falls back to the same icon.
		if(!mFavorite.memberIcon.equals("")){
			Picasso.with(mContext).load(mFavorite.memberIcon).error(R.drawable.ic_launcher).into(ri_icon);
		}else {
			ri_icon.setImageResource(R.drawable.ic_launcher);
		}
		tv_name.setText(mFavorite.memberName);
		tv_follow_or_not.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// mFavorite is captured per row, so each click reports its own member.
				mListener.OnApplyClicked(mFavorite.memberId);
			}
		});
		return rootView;
	}
	
}

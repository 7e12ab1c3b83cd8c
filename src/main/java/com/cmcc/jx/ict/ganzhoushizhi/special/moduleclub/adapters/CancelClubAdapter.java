/*
 * Shows ClubBean rows as item_club_normal views, each with an icon, a name and a new-activity
 * marker. Picasso fetches the icon from clubServerIcon. When the URL is empty, any earlier Picasso
 * request for the reused image view is cancelled, so a late image cannot cover the launcher icon.
 * refreshData swaps in a new list and redraws.
 */
package com.cmcc.jx.ict.ganzhoushizhi.special.moduleclub.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.special.bean.ClubBean;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class CancelClubAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<ClubBean> mClubs;

	public CancelClubAdapter(Context mContext, ArrayList<ClubBean> mClubs) {
		this.mContext = mContext;
		this.mClubs = mClubs;
		notifyDataSetChanged();
	}
	
	/**
	 * Takes the given list as the new backing list; getCount and getItem read it directly from
	 * then on.
	 */
	public void refreshData(ArrayList<ClubBean> clubs) {
		this.mClubs = clubs;
		notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		return mClubs.size();
	}

	@Override
	public Object getItem(int position) {
		return mClubs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = new ViewHolder();

		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_club_normal, null);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.ivClub = (ImageView) convertView.findViewById(R.id.iv_club_icon);
		holder.tvClubName = (TextView) convertView.findViewById(R.id.tv_club_name);
		holder.tvClubNewAction = (TextView) convertView
				.findViewById(R.id.tv_club_newaction);
		try {
			ClubBean club = (ClubBean) getItem(position);

			// A null clubServerIcon throws here; the catch below logs it, and the row keeps
			// whatever the reused view showed before.
			if (!club.clubServerIcon.equals("")) {
				// The placeholder shows the launcher icon while loading, so a reused row never
				// briefly shows the previous club's image.
				Picasso.with(mContext).load(club.clubServerIcon)
						.placeholder(R.drawable.ic_launcher)
						.error(R.drawable.ic_launcher).into(holder.ivClub);
			} else {
				Picasso.with(mContext).cancelRequest(holder.ivClub);
				holder.ivClub
						.setImageResource(R.drawable.ic_launcher);
			}
			holder.tvClubName.setText(club.clubName);
			if (club.hasNewClubAction) {
				holder.tvClubNewAction.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE instead of GONE keeps the marker's space, so names line up whether or
				// not a club has new activity.
				holder.tvClubNewAction.setVisibility(View.INVISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}

	static class ViewHolder {
		ImageView ivClub;
		TextView tvClubName;
		TextView tvClubNewAction;
	}
}

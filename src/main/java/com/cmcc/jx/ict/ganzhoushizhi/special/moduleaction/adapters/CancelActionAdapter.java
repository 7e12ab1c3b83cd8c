/*
 * Backs a list of ActionBean rows in which each row carries a cancel control. The adapter holds
 * the caller's list by reference and inflates item_action_cancel rows. It binds the icon, name,
 * time range, type and a colored state label, and passes a tap on the cancel view to the
 * OnApplyButtonClickedListener with that row's actionId. addData appends to the held list and
 * refreshData swaps in a new one; both then call notifyDataSetChanged so the list view calls
 * getCount and getView again.
 */
package com.cmcc.jx.ict.ganzhoushizhi.special.moduleaction.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.interfaces.OnApplyButtonClickedListener;
import com.cmcc.jx.ict.ganzhoushizhi.special.bean.ActionBean;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class CancelActionAdapter extends BaseAdapter {
	/**
	 * Held by reference rather than copied, so addData changes the caller's list, and a caller
	 * that edits the list itself must then call notifyDataSetChanged.
	 */
	private ArrayList<ActionBean> mActions;
	/**
	 * Gets the actionId of the row whose cancel view was tapped; it must be non-null by the first
	 * tap, because onClick calls it directly.
	 */
	private OnApplyButtonClickedListener mListener;
	private Context mContext;
	@SuppressWarnings("unchecked")
	public CancelActionAdapter(Context context, ArrayList<ActionBean> Actions,OnApplyButtonClickedListener mListener) {
		super();
		this.mContext = context;
		this.mActions = Actions;
		this.mListener = mListener;
		notifyDataSetChanged();
	}
	/**
	 * Appends the items in order, keeping any duplicates; an empty list still causes a redraw.
	 */
	public void addData(List<ActionBean> addApps) {
		for (ActionBean actInfo : addApps) {
			mActions.add(actInfo);
		}
		notifyDataSetChanged();
	}
	/**
	 * Swaps the held reference, so later addData calls write into this new list.
	 */
	public void refreshData(ArrayList<ActionBean> list) {
		mActions = list;
		notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		return mActions.size();
	}
	@Override
	public Object getItem(int position) {
		return mActions.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@SuppressWarnings("static-access")
	@Override
	public View getView(final int position, View convertview, ViewGroup parent) {
		// A new holder is made on every call; on a recycled view it is replaced by the one kept in
		// the tag, and the finds below fill it again in both cases.
		ViewHolder holder = new ViewHolder();
		if (convertview == null) {
			convertview = LayoutInflater.from(mContext).inflate(R.layout.item_action_cancel, null);
			convertview.setTag(holder);		
		} else {
			holder = (ViewHolder)convertview.getTag();
			this.resetViewHolder(holder);
		}	  
		holder.ivAction = (ImageView)convertview.findViewById(R.id.iv_action_icon);
		holder.tvActionName = (TextView)convertview.findViewById(R.id.tv_action_name);
		holder.tvActionDate = (TextView)convertview.findViewById(R.id.tv_action_date);
		holder.tvActionType = (TextView)convertview.findViewById(R.id.tv_action_type);
		holder.tvActionState = (TextView)convertview.findViewById(R.id.tv_action_state);
		holder.tvActionCancel = (TextView)convertview.findViewById(R.id.tv_cancel_action);

		try {
			final ActionBean mAction = (ActionBean)getItem(position);
			// For an empty icon, any Picasso load still pending for this recycled ImageView is
			// cancelled so that an older row's image cannot land here later, and then the launcher
			// icon is shown; a null actionIcon throws into the catch.
			if(!mAction.actionIcon.equals("")){
				Picasso.with(mContext)
				.load(mAction.actionIcon)
				.placeholder(R.drawable.ic_launcher)
				.error(R.drawable.ic_launcher)
				.into(holder.ivAction);			
			}else{
				Picasso.with(mContext).cancelRequest(holder.ivAction);
				holder.ivAction.setImageResource(R.drawable.ic_launcher);
			}
			
			holder.tvActionName.setText(mAction.actionName);
				holder.tvActionDate.setText(
						String.valueOf(mAction.actionStartTime)+" - "
						+mAction.actionEndTime);
			// State codes 1 to 4 each pick a label and a color; any other code leaves the text and
			// color that a recycled view already had.
			if(mAction.actionState.equals("1")){
				holder.tvActionState.setText("报名中");
				holder.tvActionState.setTextColor(mContext.getResources().getColor(R.color.apply_red));
			}else if(mAction.actionState.equals("2")){
				holder.tvActionState.setText("已开始");
				holder.tvActionState.setTextColor(mContext.getResources().getColor(R.color.start_orange));
			}else if(mAction.actionState.equals("3")){
				holder.tvActionState.setText("已结束");
				holder.tvActionState.setTextColor(mContext.getResources().getColor(R.color.end_blue));
			}else if(mAction.actionState.equals("4")){
				holder.tvActionState.setText("已取消");		
				holder.tvActionState.setTextColor(mContext.getResources().getColor(R.color.cancel_gray));
			}
			
			holder.tvActionType.setText(mAction.actionType);
			// Each bind sets a new listener over the old one, so a tap always reports the action
			// now shown, held in the final mAction.
			holder.tvActionCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mListener.OnApplyClicked(mAction.actionId);
				}
			});  
		} catch (Exception e) {
			// Any failure while binding is only logged, and the view comes back with whatever was
			// set before the failure.
			e.printStackTrace();
		}	
		return convertview;
	}
	static class ViewHolder {
		ImageView ivAction;
		TextView tvActionName,tvActionDate,tvActionType,tvActionState,tvActionCancel;		
	}
	public void resetViewHolder(ViewHolder holder) {		
		
	}

}

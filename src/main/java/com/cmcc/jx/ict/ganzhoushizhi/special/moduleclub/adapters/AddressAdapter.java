/*
 * Binds a list of MemberBean rows to item_address_member views that show each member's name and
 * avatar. getView sets the name at once and starts an asynchronous employee lookup by phone
 * through ProviderHandler. CompanyAsyncQueryHandler gets the cursor when that lookup ends and
 * draws the avatar blob, or the launcher icon plus a ContactUtil avatar request when the blob is
 * empty. The phone stored as the image view's tag ties each reply to the row that still shows that
 * member.
 */
package com.cmcc.jx.ict.ganzhoushizhi.special.moduleclub.adapters;

import android.annotation.SuppressLint;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.contact.ContactUtil;
import com.cmcc.jx.ict.ganzhoushizhi.provider.ProviderHandler;
import com.cmcc.jx.ict.ganzhoushizhi.special.bean.MemberBean;

import java.util.ArrayList;

public class AddressAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<MemberBean> mMembers;
	private ProviderHandler mProviderHandler;

	public AddressAdapter(Context context, ArrayList<MemberBean> memberBeans) {
		this.mContext = context;
		this.mMembers = memberBeans;
		notifyDataSetChanged();
	}

	/**
	 * Replaces the held list with the given one instead of appending to it, then redraws.
	 */
	public void AddAddress(ArrayList<MemberBean> members) {
		this.mMembers = members;
		notifyDataSetChanged();
	}

	public void RefreshData() {
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {

		return mMembers.size();
	}

	@Override
	public Object getItem(int position) {

		return mMembers.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh holder is made on every call, but a reused row swaps in its tagged holder, so
		// the views are looked up again below in both cases.
		ViewHolder holder = new ViewHolder();
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_address_member, null);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.ivAddressMember = (ImageView) convertView
				.findViewById(R.id.iv_address_member);
		holder.tvAddressMember = (TextView) convertView
				.findViewById(R.id.tv_address_member);
		MemberBean mMember = (MemberBean) getItem(position);
		// The row's member, so that a late answer for the row's earlier member is not shown here.
		holder.ivAddressMember.setTag(mMember.memberPhone);
		// Each bind makes a new handler tied to this holder and phone, so fast scrolling can leave
		// several lookups in flight for one row. Only the reply whose phone still matches the tag
		// draws anything.
		mProviderHandler = new ProviderHandler(
				new CompanyAsyncQueryHandler(mContext.getContentResolver(), holder, mMember.memberPhone));
		mProviderHandler.asyncQueryEmployeeDetailByNumber(mMember.memberPhone);
		holder.tvAddressMember.setText(mMember.memberName);
		return convertView;
	}

	@SuppressLint("HandlerLeak")
	private class CompanyAsyncQueryHandler extends AsyncQueryHandler {
		ViewHolder mHolder;
		String mPhone;
		
		public CompanyAsyncQueryHandler(ContentResolver cr, ViewHolder holder, String phone) {
			super(cr);
			mHolder = holder;
			mPhone = phone;
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {

			switch (token) {
			// employee detail query
			case ProviderHandler.QUERY_EMPLOYEE:
				// Skips drawing when the row now shows another phone or the cursor has no row; the
				// cursor is still closed below.
				if (mPhone.equals(mHolder.ivAddressMember.getTag()) && cursor.moveToNext()) {
					byte[] headdata = cursor.getBlob(cursor
							.getColumnIndex("avatar"));
					if (headdata != null && headdata.length != 0) {
						mHolder.ivAddressMember.setImageBitmap(BitmapFactory
								.decodeByteArray(headdata, 0, headdata.length));
					} else {
						mHolder.ivAddressMember
								.setImageResource(R.drawable.ic_launcher);
						// The record's mobile is handed to ContactUtil.getAvatar and its return
						// value is ignored here, so the launcher icon stays until the row is bound
						// again.
						String sourceMobile = cursor
								.getString(cursor
										.getColumnIndex("mobile"));
						ContactUtil.getInstance(mContext)
								.getAvatar(	sourceMobile);

					}
				}
				break;

			default:
				break;
			}
			// Runs for every token, including unmatched ones, so no returned cursor is left open.
			if (cursor != null) {
				cursor.close();
			}
		}

	}

	static class ViewHolder {
		ImageView ivAddressMember;
		TextView tvAddressMember;
	}
}

/*
 * Shows a list of service phone contacts and dials the one the user taps. onCreate fills the
 * shared managers list first, with an optional fixed support entry when the user flag is set, then
 * one entry per parsed manager record, and only then attaches the adapter. The adapter and the
 * click listener both read managers by position, so the list order is the order shown and called.
 */
package com.cmcc.jx.ict.ganzhoushizhi.contact;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cmcc.jx.ict.ganzhoushizhi.BaseActivity;
import com.cmcc.jx.ict.ganzhoushizhi.ContactConfig;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.util.Util;

import java.util.ArrayList;
import java.util.List;

public class ServiceContactActivity extends BaseActivity{
	private ListView mListView;
	/**
	 * Filled only in onCreate before the adapter is attached; list positions match row positions.
	 */
	private List<Manager> managers = new ArrayList<Manager>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_service_contact);
		// Must run before the adapter setup below, because it assigns mListView.
		findViews();
		if(ContactConfig.User.isContainCMCC()){
			Manager manager = new Manager();
			manager.mobile = "618888";
			manager.name = "ICT方案及产品支持电话";
			managers.add(manager);
		}
		// Entries are "name:mobile" separated by "|"
		String[] results = ContactConfig.SalesManager.getMangerList().split("\\|");
		for(String s:results){
			// For "A:123|B:456" this gives two entries; a piece with no colon or with two, such as
			// "A:1:2", is skipped, and an empty config string yields no entries.
			String[] data = s.split(":");
			if(data.length == 2){
				Manager manager = new Manager();
				manager.mobile = data[1];
				manager.name = data[0];
				managers.add(manager);
			}
		}
		ManagerAdapter mAdapter = new ManagerAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The position indexes managers directly, since the adapter shows that same list
				// in the same order.
				Util.Device.call(ServiceContactActivity.this,
						managers.get(position).mobile);

			}
		});
	}

	private class Manager {
		private String mobile;
		private String name;
	}

	private class ManagerAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public ManagerAdapter() {
			mInflater = getLayoutInflater();
		}

		@Override
		public int getCount() {
			return managers.size();
		}

		@Override
		public Object getItem(int position) {
			return managers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mHolder;
			// A holder is built only when a row is inflated; recycled rows reuse it through the
			// view tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_service_tel,
						parent, false);
				mHolder = new ViewHolder();
				mHolder.mTel = (TextView) convertView.findViewById(R.id.tv_tel);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			Manager manager = managers.get(position);
			// Name and number are joined with a full-width colon.
			mHolder.mTel.setText(manager.name + "：" + manager.mobile);
			return convertView;
		}

		private class ViewHolder {
			TextView mTel;

		}
	}

	private void findViews() {
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mListView = (ListView) findViewById(R.id.lv_contact);

	}

}

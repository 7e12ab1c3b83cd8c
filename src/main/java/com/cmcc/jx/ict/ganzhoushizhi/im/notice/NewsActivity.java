/*
 * Shows the news list. getNotice asks the server through Volley, NewsAsyncTask parses and sorts
 * the JSON off the main thread, and onPostExecute swaps the result into the list that NewsAdapter
 * reads. A reload runs on create, on pull-to-refresh and on each local "notice update" broadcast.
 * The adapter groups rows by company and shows the company name only on the first row of each run.
 * Tapping a row opens WebActivity with that item's content and id, and leaders also see an add
 * button that opens NewsReleaseActivity.
 */
package com.cmcc.jx.ict.ganzhoushizhi.im.notice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.cmcc.jx.ict.ganzhoushizhi.BaseActivity;
import com.cmcc.jx.ict.ganzhoushizhi.ContactApplication;
import com.cmcc.jx.ict.ganzhoushizhi.ContactConfig;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.im.bean.NewsBean;
import com.cmcc.jx.ict.ganzhoushizhi.util.URLHandler;
import com.cmcc.jx.ict.ganzhoushizhi.widget.XListView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewsActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Null until the first successful parse. After that it is only ever replaced whole, never
	 * edited in place, and both the adapter and the click handler read it.
	 */
	private List<NewsBean> list;
	private XListView xListView;
	private NewsAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news);
		findViews();
		getNotice();
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mNoticeBroadcastReceiver, new IntentFilter("notice update"));
	}

	private void findViews() {
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.iv_add).setOnClickListener(this);
		// This is the only place the add button is made visible, and only for leaders; otherwise
		// its visibility comes from the layout.
		if (ContactConfig.User.isLeader()) {
			findViewById(R.id.iv_add).setVisibility(View.VISIBLE);
		}
		xListView = (XListView) findViewById(R.id.lv_notice);
		mAdapter = new NewsAdapter();
		// Only pull-to-refresh is used: load-more stays off, so onLoadMore does nothing.
		xListView.setPullLoadEnable(false);
		xListView.setAdapter(mAdapter);
		// The welcome view is added as a header, which shifts the news rows down in the positions
		// the click listener receives.
		View v = getLayoutInflater().inflate(R.layout.view_welcome, null);
		xListView.addHeaderView(v);
		xListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions 0 and 1 are not news rows and data starts at 2, so position 2 opens
				// list item 0 and position 5 opens item 3.
				if (position == 0 || position == 1) {
					return;
				}
				startActivity(new Intent(NewsActivity.this, WebActivity.class)
						.putExtra("url", list.get(position - 2).content)
						.putExtra("id", list.get(position - 2).id));
			}
		});
		xListView.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				getNotice();
			}

			@Override
			public void onLoadMore() {

			}
		});
	}

	/**
	 * Requests the whole news list for the current user's mobile number; each call replaces the
	 * shown list rather than appending to it.
	 */
	private void getNotice() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "getNews");
		params.put("mobile_no", ContactConfig.User.getMobile());
		StringRequest mRequest = new StringRequest(URLHandler.getRequest(
				"User", params), new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// Each response gets a new task; if two reloads overlap, whichever task finishes
				// last sets the list.
				NewsAsyncTask asyncTask = new NewsAsyncTask(response);
				asyncTask.execute();
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// The list stays as it was; the pull-to-refresh indicator stops.
				xListView.stopRefresh();
				Toast.makeText(NewsActivity.this, "网络异常，请您稍后再试...", Toast.LENGTH_SHORT).show();
			}
		});
		// The first timeout is 20 s with up to 3 retries; with multiplier 1 Volley doubles the
		// timeout on each retry, giving 20, 40, 80 and 160 s.
		mRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 3, 1f));
		ContactApplication.getRequestQueue().add(mRequest);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.iv_add:
			startActivity(new Intent(this, NewsReleaseActivity.class));
			break;
		default:
			break;
		}
	}

	@Override
	public void onDestroy() {
		// Removes the receiver registered in onCreate, so broadcasts stop reaching the destroyed
		// activity.
		if (mNoticeBroadcastReceiver != null)
			LocalBroadcastManager.getInstance(this).unregisterReceiver(
					mNoticeBroadcastReceiver);
		super.onDestroy();
	}

	/*
	 * 更新/刷新 新闻状态
	 */
	private BroadcastReceiver mNoticeBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Every broadcast starts a full reload through getNotice.
			getNotice();
		}
	};

	/**
	 * Works on the response string passed to the constructor; the execute parameters are not used.
	 */
	private class NewsAsyncTask extends AsyncTask<String, Integer, Boolean> {

		private String response;
		private List<NewsBean> fetched;

		public NewsAsyncTask(String response) {
			this.response = response;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// An empty reply returns false, so onPostExecute only redraws and stops the pull
			// indicators.
			if (!TextUtils.isEmpty(response)) {
				Gson gson = new Gson();
				// An empty response, or one that is not a list, leaves the previous list in place.
				// The list the adapter shows changes only on the main thread, in onPostExecute.
				try {
					fetched = gson.fromJson(response,
							new TypeToken<List<NewsBean>>() {
							}.getType());
				} catch (JsonSyntaxException e) {
					return false;
				}
				if (fetched != null) {
					Comparator comparator = new Comparator();
					// Sorting by company_id keeps items of one company next to each other, which
					// the adapter's heading logic relies on.
					Collections.sort(fetched, comparator);
					return true;
				}
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				list = fetched;
			}
			// Runs whether or not parsing worked, so the refresh and load-more indicators always
			// stop.
			mAdapter.notifyDataSetChanged();
			xListView.stopLoadMore();
			xListView.stopRefresh();
		}

		private class Comparator implements java.util.Comparator<NewsBean> {

			@Override
			public int compare(NewsBean lhs, NewsBean rhs) {
				// Plain string order, so a company_id of "10" sorts before "9".
				return lhs.company_id.compareTo(rhs.company_id);
			}

		}
	}

	private class NewsAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public NewsAdapter() {
			mInflater = LayoutInflater.from(NewsActivity.this);
		}

		@Override
		public int getCount() {
			// Zero rows while list is null, so getItem and getView are not asked for any row
			// before the first list arrives.
			return list == null ? 0 : list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mHolder;
			// Inflates a new row and caches its child views in the tag; a recycled row reuses its
			// cached views.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_news, null);
				mHolder = new ViewHolder();
				mHolder.mCompany = (TextView) convertView
						.findViewById(R.id.tv_company);
				mHolder.mTitle = (TextView) convertView
						.findViewById(R.id.tv_title);
				mHolder.mName = (TextView) convertView
						.findViewById(R.id.tv_name);
				mHolder.mDate = (TextView) convertView
						.findViewById(R.id.tv_date);
				mHolder.mStatus = (ImageView) convertView
						.findViewById(R.id.iv_state);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			// The company heading shows on row 0 and wherever company_name differs from the row
			// above, so names A, A, B show headings at rows 0 and 2. Visibility is set in both
			// branches because a recycled row keeps its last state.
			if (position == 0
					|| !list.get(position).company_name
							.equals(list.get(position - 1).company_name)) {
				if (mHolder.mCompany.getVisibility() == View.GONE)
					mHolder.mCompany.setVisibility(View.VISIBLE);
			} else {
				if (mHolder.mCompany.getVisibility() == View.VISIBLE)
					mHolder.mCompany.setVisibility(View.GONE);
			}
			mHolder.mCompany.setText(list.get(position).company_name);
			mHolder.mTitle.setText(list.get(position).title);
			mHolder.mName.setText(list.get(position).operator_name);
			mHolder.mDate.setText(list.get(position).create_date);
			// The status image shows only when isread is exactly "0"; null or any other value
			// hides it.
			mHolder.mStatus
					.setVisibility((list.get(position).isread != null && list
							.get(position).isread.equals("0")) ? View.VISIBLE
							: View.GONE);
			return convertView;
		}

		private class ViewHolder {
			TextView mCompany;
			TextView mTitle;
			TextView mName;
			TextView mDate;
			ImageView mStatus;
		}
	}
}

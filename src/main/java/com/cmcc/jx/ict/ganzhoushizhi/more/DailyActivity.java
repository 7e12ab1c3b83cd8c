/*
 * Shows the user's calendar entries for a date range in a list. On create it sends one Volley
 * string request for the "calendar" method, with the user's mobile number and a start and end
 * bound. It parses the JSON reply with Gson into a list of Daily and tells the adapter to refresh.
 * The adapter reads the shared dailies field directly and reports zero rows until a reply has been
 * parsed. A failed request leaves the list as it was.
 */
package com.cmcc.jx.ict.ganzhoushizhi.more;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.cmcc.jx.ict.ganzhoushizhi.BaseActivity;
import com.cmcc.jx.ict.ganzhoushizhi.ContactApplication;
import com.cmcc.jx.ict.ganzhoushizhi.ContactConfig;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.more.bean.Daily;
import com.cmcc.jx.ict.ganzhoushizhi.util.URLHandler;
import com.cmcc.jx.ict.ganzhoushizhi.util.Util;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DailyActivity extends BaseActivity {
	private ListView mListView;
	private List<Daily> dailies = null;
	private DailyAdapter mAdapter = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_daily);
		findViews();
		getDailyList();
	}

	private void findViews() {
		findViewById(R.id.btn_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
		mListView = (ListView) findViewById(R.id.lv_daily);
		mAdapter = new DailyAdapter();
		mListView.setAdapter(mAdapter);
	}

	private void getDailyList() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "calendar");
		params.put("mobile_no", ContactConfig.User.getMobile());
		// Start and end are the dates Util.DateToWeek gives for 1 and 7, padded so the range
		// covers the whole of the first and the last day.
		params.put(
				"start",
				new StringBuilder().append(Util.DateToWeek(new Date(), 1))
						.append(" 00:00:00").toString());
		params.put(
				"end",
				new StringBuilder().append(Util.DateToWeek(new Date(), 7))
						.append(" 23:59:59").toString());
		Request<?> mRequest = new StringRequest(URLHandler.getRequest("User",
				params), new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// An empty body leaves the current list unchanged, and so does a reply that parses
				// to null.
				if (!TextUtils.isEmpty(response)) {
					// The TypeToken carries the generic List<Daily> type to Gson; the parsed list
					// replaces the previous one.
					dailies = new Gson().fromJson(response,
							new TypeToken<List<Daily>>() {
							}.getType());
					if (null != dailies) {
						mAdapter.notifyDataSetChanged();
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		});
		// Raises the timeout to 10 seconds and keeps Volley's default retry count and backoff.
		mRequest.setRetryPolicy(new DefaultRetryPolicy(10000,
				DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		ContactApplication.getRequestQueue().add(mRequest);
	}

	private class DailyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public DailyAdapter() {
			mInflater = getLayoutInflater();
		}

		@Override
		public int getCount() {
			// dailies is null until the first parsed reply, so the list shows no rows before then.
			return null == dailies ? 0 : dailies.size();
		}

		@Override
		public Object getItem(int position) {
			return dailies.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mHolder = null;
			// New row views get a ViewHolder stored as their tag, and recycled views reuse it so
			// the lookups are skipped.
			if (null == convertView) {
				convertView = mInflater.inflate(R.layout.item_daily, parent,
						false);
				mHolder = new ViewHolder();
				mHolder.mTitle = (TextView) convertView
						.findViewById(R.id.tv_title);
				mHolder.mDate = (TextView) convertView
						.findViewById(R.id.tv_date);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			Daily daily = dailies.get(position);
			mHolder.mTitle.setText(daily.title);
			// All-day entries show the date part of start followed by "全天"; other entries show
			// start and end joined by "-", as received.
			mHolder.mDate
					.setText(daily.allDay ? new StringBuilder().append(
							getDay(daily.start)).append("全天").toString()
							: new StringBuilder().append(daily.start)
									.append("-").append(daily.end).toString());
			return convertView;
		}

		private String getDay(String date) {
			// Keeps the first ten characters, so a "yyyy-MM-dd HH:mm:ss" value is cut to
			// "yyyy-MM-dd"; strings of ten characters or fewer come back unchanged.
			return date.length() > 10 ? date.substring(0, 10) : date;
		}

		private class ViewHolder {
			public TextView mTitle;
			public TextView mDate;
		}

	}

}

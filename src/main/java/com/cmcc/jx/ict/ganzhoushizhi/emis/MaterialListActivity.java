/*
 * Shows a paged list of materials of one type. getMaterials requests PAGE_SIZE items starting at
 * curPage, appends the reply to materials, and lets the XListView offer load-more only after a
 * full page. Pull-to-refresh clears the list and starts again at 1, load-more advances curPage,
 * and a failure rolls it back. MaterialAdapter draws rows from the same materials list, with an
 * optional thumbnail fetched by Picasso. Tapping a row opens MaterialActivity with that item's
 * unid and subject.
 */
package com.cmcc.jx.ict.ganzhoushizhi.emis;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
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
import com.cmcc.jx.ict.ganzhoushizhi.emis.bean.ListResult;
import com.cmcc.jx.ict.ganzhoushizhi.util.JavaBase64;
import com.cmcc.jx.ict.ganzhoushizhi.util.URLHandler;
import com.cmcc.jx.ict.ganzhoushizhi.widget.CommonProgressDialog;
import com.cmcc.jx.ict.ganzhoushizhi.widget.XListView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MaterialListActivity extends BaseActivity {
	private static final int PAGE_SIZE = 10;
	private String type;
	private String name;
	private XListView mListView;
	/**
	 * Start value sent with the next request; it advances by PAGE_SIZE, so it runs 1, 11, 21.
	 */
	private int curPage = 1;
	/**
	 * Shared by the adapter, the refresh listener and the response handler; items are only
	 * appended, or cleared on refresh.
	 */
	private List<ListResult.Material> materials = new ArrayList<ListResult.Material>();
	private MaterialAdapter mAdapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_material_list);

		// The type and title come from the intent on first start and from saved state after
		// recreation, under the same keys.
		if (savedInstanceState == null) {
			type = getIntent().getStringExtra("type");
			name = getIntent().getStringExtra("name");
		} else {
			type = savedInstanceState.getString("type");
			name = savedInstanceState.getString("name");
		}

		findViews();
		getMaterials();
	}

	private void findViews() {
		((TextView) findViewById(R.id.tv_title)).setText(name);
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mListView = (XListView) findViewById(R.id.lv_material);
		// Load-more stays off until a reply returns a full page.
		mListView.setPullLoadEnable(false);
		mAdapter = new MaterialAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				// The list is cleared and redrawn before the new request so old rows do not stay
				// on screen while the first page loads.
				materials.clear();
				mListView.setPullLoadEnable(false);
				mAdapter.notifyDataSetChanged();
				curPage = 1;
				getMaterials();
			}

			@Override
			public void onLoadMore() {
				// For example, after the first page curPage goes from 1 to 11; a failed request
				// subtracts the step again.
				curPage += PAGE_SIZE;
				getMaterials();
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Rows are looked up at position - 1, so a reported position of 1 maps to
				// materials index 0.
				startActivity(new Intent(MaterialListActivity.this,
						MaterialActivity.class).putExtra("type", type).putExtra(
						"unid", materials.get(position - 1).unid).putExtra("name", materials.get(position - 1).subject));
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("type", type);
		outState.putString("name", name);
		super.onSaveInstanceState(outState);
	}

	private void getMaterials() {
		final String token = ContactConfig.User.getEmisToken();
		// Without a token no request is made, and the list is left as it is.
		if (!TextUtils.isEmpty(token)) {
			final CommonProgressDialog dialog = new CommonProgressDialog(this);
			dialog.setCancelable(true);
			dialog.show();

			Map<String, String> params = new HashMap<String, String>();
			// For example, after one load-more the request carries start 11 and count 10.
			params.put("start", String.valueOf(curPage));
			params.put("count", String.valueOf(PAGE_SIZE));
			params.put("viewKind", type);
			params.put(
					"ltpaToken",
					JavaBase64.encode(token.getBytes(), 0, token.getBytes().length));
			Request<?> mRequest = new StringRequest(URLHandler.getRequest(
					"http://203.0.113.10:9090/gzsns/", "getViewList.action",
					params), new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {
					if (!TextUtils.isEmpty(response)) {
						Gson gson = new Gson();
						ListResult result = gson.fromJson(
								response,
								new TypeToken<ListResult>() {
								}.getType());
						// Success is result_code "0". A full page of 10 items enables load-more,
						// while 7 items, for example, disable it because the end has been reached.
						if (result.result_code.equals("0")) {
							if (result.result_data != null) {
								materials.addAll(result.result_data);
								if (result.result_data.size() == PAGE_SIZE)
									mListView.setPullLoadEnable(true);
								else
									mListView.setPullLoadEnable(false);
								mAdapter.notifyDataSetChanged();
							}
						} else if (curPage > 1) {
							curPage -= PAGE_SIZE;
						}
					}
					// Both list spinners and the dialog close after every reply, even an empty
					// one.
					mListView.stopLoadMore();
					mListView.stopRefresh();
					dialog.dismiss();
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// A network failure rolls back the load-more step in the same way.
					if (curPage > 1) {
						curPage -= PAGE_SIZE;
					}
					mListView.stopLoadMore();
					mListView.stopRefresh();
					dialog.dismiss();
				}
			});
			// Each attempt gets 20000 ms, with 3 retries and backoff multiplier 1.0, so every
			// retry waits the same 20000 ms.
			mRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 3, 1.0f));
			ContactApplication.getRequestQueue().add(mRequest);
		}
	}

	private class MaterialAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public MaterialAdapter() {
			inflater = getLayoutInflater();
		}

		@Override
		public int getCount() {
			return materials.size();
		}

		@Override
		public Object getItem(int position) {
			return materials.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mHolder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_material, parent,
						false);
				mHolder = new ViewHolder();
				mHolder.icon = (ImageView) convertView
						.findViewById(R.id.iv_icon);
				mHolder.title = (TextView) convertView
						.findViewById(R.id.tv_title);
				mHolder.name = (TextView) convertView
						.findViewById(R.id.tv_name);
				mHolder.date = (TextView) convertView
						.findViewById(R.id.tv_date);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			ListResult.Material material = materials.get(position);
			// Rows without smallPic hide the icon; because views are recycled, the other branch
			// must set the icon visible again.
			if (TextUtils.isEmpty(material.smallPic)) {
				mHolder.icon.setVisibility(View.GONE);
			} else {
				final String token = ContactConfig.User.getEmisToken();
				Map<String, String> params = new HashMap<String, String>();
				params.put("unid", material.unid);
				params.put("smallPic", material.smallPic);
				// The thumbnail URL carries the item's unid, smallPic and the Base64 token, so the
				// image is fetched from the same service as the list.
				params.put("ltpaToken",
						JavaBase64.encode(token.getBytes(), 0, token.getBytes().length));
				Picasso.with(MaterialListActivity.this)
						.load(URLHandler.getRequest("http://203.0.113.10:9090/gzsns/", "smallPic.action", params))
						.placeholder(R.drawable.base_photoitem_default_icon)
						.error(R.drawable.base_photoitem_default_icon)
						.into(mHolder.icon);
				mHolder.icon.setVisibility(View.VISIBLE);
			}
			mHolder.title.setText(material.subject);
			mHolder.name.setText(getName(material.author));
			mHolder.date.setText(material.date);
			return convertView;
		}
		
		private String getName(String author) {
			// Shows the part of author before the first slash: "A/B/C" gives "A", and an author
			// with no slash is shown whole.
			return author.split("\\/")[0];
		}

		private class ViewHolder {
			ImageView icon;
			TextView title;
			TextView name;
			TextView date;
		}
	}
}

/*
 * Lets the user write a news item with a title and content for a company they lead, and post it to
 * the server. On creation it runs an asynchronous query for the companies where the current user
 * is a leader. The first row preselects the company, and the whole cursor fills the company
 * spinner. Recipients are picked in ContactSelectActivity into the application-wide
 * ContactApplication.Selector. getSelectedEmployees then turns that selection into the ID list
 * that releaseNews sends and the name summary shown on screen. The Selector is cleared whenever
 * the company changes and when the screen is destroyed.
 */
package com.cmcc.jx.ict.ganzhoushizhi.im.notice;

import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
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
import com.cmcc.jx.ict.ganzhoushizhi.contact.ContactSelectActivity;
import com.cmcc.jx.ict.ganzhoushizhi.contact.bean.SimpleEmployee;
import com.cmcc.jx.ict.ganzhoushizhi.im.bean.ReleaseBean;
import com.cmcc.jx.ict.ganzhoushizhi.provider.ProviderHandler;
import com.cmcc.jx.ict.ganzhoushizhi.util.URLHandler;
import com.cmcc.jx.ict.ganzhoushizhi.widget.spinner.CommonSpinner;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

public class NewsReleaseActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Request code for the ContactSelectActivity launch, matched again in onActivityResult.
	 */
	private static final int ACTION_SELECT = 0;

	private CommonSpinner mCompanySpinner;
	private NewsCompanyAdapter mAdapter;

	/**
	 * Stays empty until the company query returns a row or the user picks a company, so a release
	 * sent before then carries an empty company_id.
	 */
	private String mCompanyID = "";
	private String mCompanyName = "";

	/**
	 * Comma-joined employee IDs, rebuilt from scratch on every getSelectedEmployees call and sent
	 * as chosedDeparts.
	 */
	private String employees="";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_release);
		findViews();
		ProviderHandler mProviderHandler = new ProviderHandler(
				new AsyncQueryHandler(getContentResolver()) {
					@Override
					protected void onQueryComplete(int token, Object cookie,
							Cursor cursor) {
						// Only the first row preselects a company. With no rows, the ID and name
						// stay empty and the spinner text is left unchanged.
						if (null != cursor && cursor.moveToNext()) {
							mCompanyID = cursor.getString(cursor
									.getColumnIndex("company_id"));
							mCompanyName = cursor.getString(cursor
									.getColumnIndex("company_name"));
							mCompanySpinner.setText(mCompanyName);
						}
						// The cursor goes to the adapter even when it is null, which leaves the
						// spinner list empty. From here on the adapter manages the cursor.
						mAdapter.changeCursor(cursor);
					}
				});
		// The query runs off the main thread and its rows arrive in onQueryComplete above.
		mProviderHandler.asyncQueryCompanysWhereEmployeeISLeader(ContactConfig.User.getMobile());
	}

	private void findViews() {

		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_release).setOnClickListener(this);
		findViewById(R.id.iv_add).setOnClickListener(this);

		mCompanySpinner = (CommonSpinner) findViewById(R.id.sp_company);
		mCompanySpinner.setGravity(Gravity.CENTER_VERTICAL
				| Gravity.LEFT);
		// Created without a cursor, because rows only exist once the asynchronous query completes.
		mAdapter = new NewsCompanyAdapter(NewsReleaseActivity.this, null, true);
		mCompanySpinner.setAdapter(mAdapter);
		mCompanySpinner
				.setonItemClickListener(new CommonSpinner.onItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
											int position, long id) {
						// For a CursorAdapter, getItem returns the shared cursor moved to the
						// clicked position, so the reads below return that row.
						Cursor c = (Cursor) parent.getAdapter().getItem(
								position);
						mCompanyID = c.getString(c
								.getColumnIndex("company_id"));
						mCompanyName = c.getString(c
								.getColumnIndex("company_name"));
						mCompanySpinner.setText(mCompanyName);
						// People chosen for the previous company no longer apply. Clearing and
						// redrawing also resets employees to empty.
						ContactApplication.Selector.clear();
						((TextView)findViewById(R.id.tv_details)).setText(getSelectedEmployees());
					}
				});
	}

	@Override
	protected void onDestroy() {
		// The Selector is application-wide static state, so it is cleared here to stop the
		// selection carrying over to the next screen that uses it.
		ContactApplication.Selector.clear();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back: {
			finish();
		}
			break;
		case R.id.iv_add: {
			startActivityForResult(
					new Intent(this, ContactSelectActivity.class).putExtra(
							"company_id", mCompanyID).putExtra("company_name",
							mCompanyName), ACTION_SELECT);
		}
			break;
		case R.id.btn_release: {
			releaseNews();
		}
			break;
		}
	}

	private void releaseNews() {
		String title = ((EditText) findViewById(R.id.et_title)).getText()
				.toString();
		String content = ((EditText) findViewById(R.id.et_content)).getText()
				.toString();
		// The title is checked before the content, so only one prompt appears at a time.
		if (TextUtils.isEmpty(title)) {
			Toast.makeText(getApplicationContext(), "请输入标题！", Toast.LENGTH_LONG)
					.show();
		} else if (TextUtils.isEmpty(content)) {
			Toast.makeText(getApplicationContext(), "请输入发布内容！",
					Toast.LENGTH_LONG).show();
		} else {
			final ProgressDialog mDialog = ProgressDialog.show(
					NewsReleaseActivity.this, "", "卖力发布中...");
			// Cancelling only dismisses the dialog and leaves the request running, so the response
			// handler can still finish this screen later.
			mDialog.setCancelable(true);
			Map<String, String> params = new HashMap<String, String>();
			params.put("method", "addNews");
			params.put("mobile_no", ContactConfig.User.getMobile());
			params.put("company_id", mCompanyID);
			params.put("title", title);
			params.put("content", content);
			// Holds the IDs from the most recent getSelectedEmployees call, or an empty string if
			// nobody was selected.
			params.put("chosedDeparts",employees);
			StringRequest mRequest = new StringRequest(URLHandler.getRequest(
					"User", params), new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					if (null != response) {
						try {
							ReleaseBean result = new Gson().fromJson(response,
									new TypeToken<ReleaseBean>() {
									}.getType());
							if (null != result) {
								Toast.makeText(getApplicationContext(),
										result.result_msg, Toast.LENGTH_LONG)
										.show();
								// Only result_code "0" closes the screen. Any other code shows the
								// server message and keeps the form so it can be sent again.
								if (result.result_code.equals("0")) {
									NewsReleaseActivity.this.finish();
								}
							}
						} catch (Exception e) {
							// If the body cannot be parsed into ReleaseBean, the raw response text
							// is shown instead.
							Toast.makeText(getApplicationContext(), response,
									Toast.LENGTH_LONG).show();
						}
					}
					// Runs on every response path, including a null body, so the dialog never
					// stays open after a reply.
					mDialog.dismiss();
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Toast.makeText(getApplicationContext(), error.getMessage(),
							Toast.LENGTH_SHORT).show();
					mDialog.dismiss();
				}
			});
			// 20-second timeout, up to 3 retries, and a backoff multiplier of 1.0, so every retry
			// keeps the same 20-second timeout.
			mRequest.setRetryPolicy(new DefaultRetryPolicy(
					20000, 3, 1.0f));
			ContactApplication.getRequestQueue().add(mRequest);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result refreshes the summary. A cancelled selection leaves the previous text
		// and IDs as they were.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case ACTION_SELECT: {
				((TextView)findViewById(R.id.tv_details)).setText(getSelectedEmployees());
			}
				break;
			}
		}
	}

	// 拼接已选人员ID，并返回用于展示的人员姓名
	private String getSelectedEmployees(){
		// Example: with five selected employees A to E, employees becomes "idA,idB,idC,idD,idE"
		// and names becomes "A、B、C、D等5人". With three selected, names is "A、B、C" with no suffix.
		String names="";
		int count=0;
		// Reset before the loop so IDs from an earlier selection are never appended to.
		employees="";
		for (String key : ContactApplication.Selector.mSelectedEmployees.keySet()) {
			SimpleEmployee employee=ContactApplication.Selector.mSelectedEmployees.get(key);
			if (employee != null) {
				if (employees.equals("")){
					employees=employee.getId();
				}else{
					employees=employees+","+employee.getId();
				}
				// count is checked before it is incremented, so counts 0 to 3 pass and up to four
				// names are listed.
				if(count<=3) {
					if (names.equals("")){
						names=employee.getName();
					}else{
						names=names+"、"+employee.getName();
					}
				}
				count++;
			}
		}
		if(count>3){
			names=names+"等"+count+"人";
		}
		return names;
	}


	/**
	 * Fills the company spinner, binding each row's company_name into item_common_spinner.
	 */
	private class NewsCompanyAdapter extends CursorAdapter {

		private LayoutInflater mInflater;

		public NewsCompanyAdapter(Context context, Cursor c,
				boolean autoRequery) {
			super(context, c, autoRequery);
			mInflater = getLayoutInflater();
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder mHolder;
			// The holder is cached on the view's tag, so findViewById runs once per inflated view
			// and not on every rebind.
			if (view.getTag() == null) {
				mHolder = new ViewHolder();
				mHolder.mName = (TextView) view.findViewById(R.id.type_name);
				view.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) view.getTag();
			}

			mHolder.mName.setText(cursor.getString(cursor
					.getColumnIndex("company_name")));
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return mInflater.inflate(R.layout.item_common_spinner, parent,
					false);
		}

		private class ViewHolder {
			TextView mName;
		}
	}
}

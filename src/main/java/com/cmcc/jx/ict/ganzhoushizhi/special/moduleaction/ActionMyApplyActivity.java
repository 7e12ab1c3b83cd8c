/*
 * Shows the current user's applied activities in a paged, pull-to-refresh XListView and lets the
 * user cancel an application. initView wires the list listeners and starts the first
 * LoadActionMyApply. Each response appends parsed ActionBean rows to the shared mActions list. The
 * CancelActionAdapter is built on that list once and only refreshed after that. The pageIndex and
 * totalPage fields carry the paging state between the refresh, load-more and error callbacks. A
 * cancel tap on a row goes through CancelApplyRequest, which on success clears the list,
 * broadcasts the cancelled id locally and reloads from page one.
 */
package com.cmcc.jx.ict.ganzhoushizhi.special.moduleaction;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.cmcc.jx.ict.ganzhoushizhi.ContactApplication;
import com.cmcc.jx.ict.ganzhoushizhi.ContactConfig;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.interfaces.OnApplyButtonClickedListener;
import com.cmcc.jx.ict.ganzhoushizhi.special.bean.ActionBean;
import com.cmcc.jx.ict.ganzhoushizhi.special.constant.ConstantMap;
import com.cmcc.jx.ict.ganzhoushizhi.special.moduleaction.adapters.CancelActionAdapter;
import com.cmcc.jx.ict.ganzhoushizhi.util.URLHandler;
import com.cmcc.jx.ict.ganzhoushizhi.widget.XListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActionMyApplyActivity extends Activity implements
		View.OnClickListener {

	/**
	 * Not changed anywhere in this class, so it is always 0. It is passed to ActionDetailActivity
	 * as the "requestType" extra for every item opened.
	 */
	private static int requestCode = 0;
	private Button btn_back;
	private TextView tv_title;
	private XListView mXListView;
	private CancelActionAdapter mAdapter;
	/**
	 * Holds every loaded page in order. The adapter is handed this same list, and ClearActionItem
	 * empties it before any reload from page one so that pages are not appended twice.
	 */
	private ArrayList<ActionBean> mActions = new ArrayList<ActionBean>();
	/**
	 * Read from the launching intent's "actionKind" extra, or -1 when that extra is absent. It is
	 * sent as the "kind" parameter.
	 */
	private int actionKind = -1;
	/**
	 * The 1-based page last asked for. Load-more advances it, and both refresh and a successful
	 * cancel reset it to 1.
	 */
	private int pageIndex = 1;
	private int pageSize = 30;
	/**
	 * Starts at 2 so that the first load-more (page 2) is allowed before any response has reported
	 * a count. Each successful response overwrites it with the server's "totalPage".
	 */
	private int totalPage = pageIndex + 1;
	/**
	 * Constant values sent as the "type", "departmentId" and "clubId" parameters of every list
	 * request.
	 */
	private final String d_ActionType = "";
	private final String d_DepartmentId = "";
	private final String d_ClubId = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, because Android rejects window
		// features requested after content has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_action_cancel);

		actionKind = getIntent().getIntExtra("actionKind", -1);
		initView();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			this.finish();
		}
	}

	private void initView() {
		btn_back = (Button) findViewById(R.id.btn_back);
		tv_title = (TextView) findViewById(R.id.tv_title);
		mXListView = (XListView) findViewById(R.id.xlv_refresh);
		btn_back.setText(R.string.back);
		btn_back.setOnClickListener(this);
		tv_title.setText(R.string.setting_action_my_apply);
		// mAdapter is still null at this point. The real adapter is bound when the first
		// successful response arrives.
		mXListView.setAdapter(mAdapter);
		mXListView.setPullLoadEnable(true);
		mXListView.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				// Clearing first stops page 1 from being appended after the rows already shown.
				ClearActionItem();
				pageIndex = 1;
				LoadActionMyApply(actionKind, pageIndex);
			}

			@Override
			public void onLoadMore() {
				// Example: with totalPage 3, two pulls ask for pages 2 and 3. The next pull makes
				// pageIndex 4, which fails the check, so only the loading indicators are stopped
				// and no request is sent.
				pageIndex = pageIndex + 1;
				if (pageIndex <= totalPage) {
					LoadActionMyApply(actionKind, pageIndex);
				} else {
					mXListView.stopRefresh();
					mXListView.stopLoadMore();
				}
			}
		});

		mXListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// position is offset by one for the list header
				if (position - 1 != mAdapter.getCount()) {
					// This runs for every row except the footer. With 30 items the footer sits at
					// position 31, and 31 - 1 equals the count, so a footer tap opens nothing.
					Intent mIntent = new Intent();
					ActionBean thisAction = (ActionBean) mAdapter
							.getItem(position - 1);
					mIntent.putExtra("actionId", thisAction.actionId);
					mIntent.putExtra("actionName", thisAction.actionName);
					mIntent.putExtra("actionUrl", thisAction.actionUrl);
					mIntent.putExtra("isInAction", thisAction.isInAction);
					mIntent.putExtra("actionState", thisAction.actionState);
					mIntent.putExtra("requestType", requestCode);
					mIntent.setClass(getApplicationContext(),
							ActionDetailActivity.class);
					startActivity(mIntent);
				}
			}
		});

		// The first page is requested as soon as the views are wired.
		LoadActionMyApply(actionKind, pageIndex);
	}

	/**
	 * Builds one "GetActionList" page request and adds it to the shared Volley queue. The
	 * parameters shadow the fields of the same names, so the callbacks must write through
	 * ActionMyApplyActivity.this to change the field pageIndex.
	 */
	private void LoadActionMyApply(int actionKind, int pageIndex) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("method", "GetActionList");
		params.put("type", d_ActionType);
		params.put("kind", String.valueOf(actionKind));
		params.put("clubId", d_ClubId);
		// The logged-in user's mobile goes in memberPhone, isInAction is fixed at "1" and
		// comperePhone is sent empty.
		params.put("memberPhone", ContactConfig.User.getMobile());
		params.put("isInAction", "1");
		params.put("comperePhone", "");
		params.put("departmentId", d_DepartmentId);
		params.put("pageIndex", String.valueOf(pageIndex));
		params.put("pageSize", String.valueOf(pageSize));
		Request<?> mRequest = new StringRequest(URLHandler.getRequest(
				"http://203.0.113.10:9090/gzsns/", "User", params),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						if (!TextUtils.isEmpty(response)) {
							try {
								JSONObject json = new JSONObject(response);
								@SuppressWarnings("unused")
								String resultMsg = json
										.getString("resultMsg");
								@SuppressWarnings("unused")
								String resultCode = json
										.getString("resultCode");
								// A missing key makes getString or getInt throw JSONException, and
								// the catch below turns that into an error toast. Rows parsed
								// before the failing one stay in mActions.
								totalPage = json
										.getInt("totalPage");
								JSONArray actionArray = json
										.getJSONArray("actionList");

								for (int i = 0; i < actionArray.length(); i++) {
									JSONObject anAction = actionArray
											.getJSONObject(i);
									ActionBean oneAction = new ActionBean();
									oneAction.actionId = anAction
											.getString("actionId");
									oneAction.actionName = anAction
											.getString("actionName");
									oneAction.actionIcon = anAction
											.getString("actionIcon");
									oneAction.actionType = anAction
											.getString("actionType");
									oneAction.actionKind = anAction
											.getString("actionKind");
									oneAction.actionState = anAction
											.getString("actionState");
									oneAction.actionUrl = anAction
											.getString("actionUrl");
									oneAction.actionComperePhone = anAction
											.getString("actionComperePhone");
									oneAction.actionCompereName = anAction
											.getString("actionCompereName");
									oneAction.actionStartTime = anAction
											.getString("actionStartTime");
									oneAction.actionEndTime = anAction
											.getString("actionEndTime");
									oneAction.actionIcon = anAction
											.getString("actionIcon");
									oneAction.clubId = anAction
											.getString("clubId");
									oneAction.departmentId = anAction
											.getString("departmentId");
									// The integer 1 gives true; any other value gives false.
									oneAction.isInAction = anAction
											.getInt("isInAction") == 1;
									mActions.add(oneAction);
								}

								// This is checked after appending, so the notice appears only when
								// no page loaded so far has produced any row.
								if (mActions == null || mActions.size() == 0) {
									Toast.makeText(ActionMyApplyActivity.this,
											"暂无新内容", Toast.LENGTH_LONG).show();
								}

								// The adapter is created on the first successful response and
								// bound to mActions; later responses only call refreshData. Its
								// row button passes the tapped actionId to CancelApplyRequest.
								if (mAdapter == null) {
									mAdapter = new CancelActionAdapter(
											ActionMyApplyActivity.this,
											mActions,
											new OnApplyButtonClickedListener() {

												@Override
												public void OnApplyClicked(
														String clickedActionId) {
													CancelApplyRequest(clickedActionId);
												}
											});
									mXListView.setAdapter(mAdapter);
								} else {
									mAdapter.refreshData(mActions);
								}

							} catch (Exception e) {
								e.printStackTrace();
								Toast.makeText(
										ActionMyApplyActivity.this,
										"出现错误，工程师正在修复，请您稍后再试...",
										Toast.LENGTH_SHORT).show();
							} finally {
								// finally runs after both a successful parse and a failed one, so
								// once a non-empty body arrives the indicators always stop.
								mXListView.stopRefresh();
								mXListView.stopLoadMore();
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError arg0) {
						// The failed page is asked for again on the next load.
						ActionMyApplyActivity.this.pageIndex = pageIndex - 1;
						mXListView.stopRefresh();
						mXListView.stopLoadMore();
						Toast.makeText(ActionMyApplyActivity.this, "出现错误，工程师正在修复，请您稍后再试...",
								Toast.LENGTH_SHORT).show();
					}
				});

		// Each attempt has a 20000 ms timeout, with up to 3 retries. The backoff multiplier of 1.0
		// keeps every retry at the same 20-second timeout.
		mRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 3, 1.0f));
		ContactApplication.getRequestQueue().add(mRequest);
	}

	/**
	 * Sends "CancelAction" with the action id and the user's mobile. Only a resultCode of "00"
	 * counts as success; any other code shows a failure toast.
	 */
	private void CancelApplyRequest(final String actionId) {

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("method", "CancelAction");
		params.put("actionId", actionId);
		params.put("memberPhone", ContactConfig.User.getMobile());
		Request<?> mRequest = new StringRequest(URLHandler.getRequest(
				"http://203.0.113.10:9090/gzsns/", "User", params),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						if (!TextUtils.isEmpty(response)) {
							try {
								JSONObject json = new JSONObject(response);
								String resultCode = json
										.getString("resultCode");
								@SuppressWarnings("unused")
								String resultMsg = json
										.getString("resultMsg");
								if (resultCode.equals("00")) {

									// The list is cleared and pageIndex is reset before reloading,
									// so the reload replaces the shown rows instead of appending
									// to them.
									ClearActionItem();
									pageIndex = 1;
									// The local broadcast on ConstantMap.ACTION_BROADCAST carries
									// the cancelled actionId with resultType 0 to receivers
									// registered for that action in this process.
									Intent intent = new Intent(
											ConstantMap.ACTION_BROADCAST);
									intent.putExtra("actionId", actionId);
									intent.putExtra("resultType", 0);
									LocalBroadcastManager.getInstance(
											ActionMyApplyActivity.this)
											.sendBroadcast(intent);
									LoadActionMyApply(actionKind, pageIndex);
								} else {
									Toast.makeText(ActionMyApplyActivity.this,
											"申请取消活动失败，请稍后再试", Toast.LENGTH_SHORT)
											.show();
								}
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								mXListView.stopRefresh();
								mXListView.stopLoadMore();
							}

						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError arg0) {
						Toast.makeText(ActionMyApplyActivity.this, "出现错误，工程师正在修复，请您稍后再试...",
								Toast.LENGTH_SHORT).show();
					}
				});

		mRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 3, 1.0f));
		ContactApplication.getRequestQueue().add(mRequest);
	}

	/**
	 * Empties the shared list and notifies the adapter if one exists. Before the first response
	 * there is no adapter to notify.
	 */
	private void ClearActionItem() {
		mActions.clear();
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

}

/*
 * Shows one paged list of actions, selected by the type and kind arguments, fetched with Volley
 * through a GetActionList call and parsed into ActionBean rows. onCreate reads the arguments, maps
 * type to a request code and registers a local broadcast receiver; onCreateView builds the
 * XListView and loads page 1. Pulling to refresh, or a local broadcast whose resultType matches
 * the request code or is 0, clears the shared mDownloadActions and reloads page 1. Load more asks
 * for the next page while it does not pass totalPage, and each reply appends to the list that
 * NormalActionAdapter also holds. Tapping a row opens ActionDetailActivity with that row's fields.
 */
package com.cmcc.jx.ict.ganzhoushizhi.special.moduleaction.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.cmcc.jx.ict.ganzhoushizhi.ContactApplication;
import com.cmcc.jx.ict.ganzhoushizhi.ContactConfig;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.special.bean.ActionBean;
import com.cmcc.jx.ict.ganzhoushizhi.special.constant.ConstantMap;
import com.cmcc.jx.ict.ganzhoushizhi.special.moduleaction.ActionDetailActivity;
import com.cmcc.jx.ict.ganzhoushizhi.special.moduleaction.adapters.NormalActionAdapter;
import com.cmcc.jx.ict.ganzhoushizhi.util.URLHandler;
import com.cmcc.jx.ict.ganzhoushizhi.widget.XListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActionStandardFragment extends Fragment {
	private XListView mXListView;
	/**
	 * type and kind come from the arguments and go into every request unchanged.
	 */
	private int type=0;
	private int kind=0;
	/**
	 * Stays 0 for a type outside the five known ones; a broadcast with resultType 0 refreshes
	 * every one of these fragments in any case.
	 */
	private int requestCode = 0;
	private NormalActionAdapter mNormalAdapter;
	private int pageNum = 1;
	/**
	 * pageNum is the last page asked for; totalPage starts at 2, so a second page can be tried
	 * before the first reply sets it from the server.
	 */
	private int totalPage = pageNum + 1;
	/**
	 * One list shared by reference with the adapter: clearing it empties the rows on screen, and
	 * each page's items are appended to it.
	 */
	private ArrayList<ActionBean> mDownloadActions = new ArrayList<ActionBean>();
	private BroadcastReceiver mItemViewListClickReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		// Missing keys in the arguments read as 0.
		this.type = getArguments().getInt("type");
		this.kind = getArguments().getInt("kind");			
		switch (type) {
		case ConstantMap.ACTION_TYPE_LATEST:
			requestCode = ConstantMap.ACTION_LATEST_DETAIL_REQUEST_CODE;
			break;
		case ConstantMap.ACTION_TYPE_LITERATURE:
			requestCode = ConstantMap.ACTION_LITERATURE_DETAIL_REQUEST_CODE;
			break;
		case ConstantMap.ACTION_TYPE_SPORT:
			requestCode = ConstantMap.ACTION_SPORT_DETAIL_REQUEST_CODE;
			break;
		case ConstantMap.ACTION_TYPE_WELFARE:
			requestCode = ConstantMap.ACTION_WELFARE_DETAIL_REQUEST_CODE;
			break;
		case ConstantMap.ACTION_TYPE_SOCIAL:
			requestCode = ConstantMap.ACTION_SOCIAL_DETAIL_REQUEST_CODE;
			break;
		default:
			break;
		}
		LocalBroadcastManager broadcastManager = LocalBroadcastManager
				.getInstance(getActivity());
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConstantMap.ACTION_BROADCAST);
		mItemViewListClickReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A resultType of 0, which is also the default when the extra is absent, matches
				// every fragment.
				if ((intent.getIntExtra("resultType", 0) == requestCode)
						|| (intent.getIntExtra("resultType", 0) == 0)) {
					// Clearing the list and telling the adapter first keeps old rows off the
					// screen until page 1 arrives.
					mDownloadActions.clear();
					if (mNormalAdapter != null) mNormalAdapter.notifyDataSetChanged();
					UpdateAdapterView();
				}
			}
		};
		broadcastManager.registerReceiver(mItemViewListClickReceiver,
				intentFilter);
	}
	@Override
	public void onDestroy() {
		// Pairs with the registration in onCreate so that the receiver does not outlive the
		// fragment.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mItemViewListClickReceiver);
		super.onDestroy();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.layout_refreshlist,container, false);
		mXListView = (XListView) rootView.findViewById(R.id.xlv_refresh);
		mXListView.setPullLoadEnable(true);
		mXListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
						// position counts the list header, so shift it by one
						if (position - 1 != mNormalAdapter.getCount()) {
							Intent mIntent = new Intent();
							ActionBean thisAction = (ActionBean) mNormalAdapter.getItem(position - 1);
							mIntent.putExtra("actionId",thisAction.actionId);
							mIntent.putExtra("actionName", thisAction.actionName);
							mIntent.putExtra("actionUrl", thisAction.actionUrl);
							mIntent.putExtra("isInAction", thisAction.isInAction);
							mIntent.putExtra("actionState", thisAction.actionState);	
							// Sends the request code as requestType, the same value the receiver
							// above compares resultType against.
							mIntent.putExtra("requestType", requestCode);
							mIntent.setClass(getActivity().getApplicationContext(),ActionDetailActivity.class);				
			                startActivity(mIntent);	                        													
						}
					}
				});
		mXListView.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {				
				// A refresh starts over: the list is emptied and paging goes back to page 1.
				mDownloadActions.clear();
				if (mNormalAdapter != null) mNormalAdapter.notifyDataSetChanged();
				pageNum=1;
				LoadActiontTask(type, kind, pageNum, ConstantMap.PAGE_ITEM_NUM);
				
			}
			@Override
			public void onLoadMore() {
				// Example: with totalPage 3 and pageNum 3, the increment gives 4, which passes
				// totalPage, so no request is sent and only the indicators stop; pageNum keeps
				// growing on further pulls until a refresh resets it to 1.
				pageNum++;
				if(pageNum<=totalPage){
					LoadActiontTask(type, kind, pageNum, ConstantMap.PAGE_ITEM_NUM);
				}else {
					mXListView.stopRefresh();
					mXListView.stopLoadMore();
				}
			}
		});
		
		// On a first creation mNormalAdapter is still null; the response handler creates the
		// adapter and attaches it when the first non-empty page arrives.
		mXListView.setAdapter(mNormalAdapter);
		mDownloadActions.clear();
		pageNum = 1;
		LoadActiontTask(type, kind, pageNum, ConstantMap.PAGE_ITEM_NUM);
        return rootView;
	}
	@SuppressWarnings("deprecation")
	private void LoadActiontTask(int type, int kind, int pageIndex, int pageSize) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("method", "GetActionList");
		// The latest type is sent as an empty type value, and every other type as its number.
		if(type==ConstantMap.ACTION_TYPE_LATEST){
			params.put("type", "");
		}else{
			params.put("type", String.valueOf(type));
		}					
		params.put("kind", String.valueOf(kind));
		params.put("clubId", "");
		params.put("memberPhone", ContactConfig.User.getMobile());
		params.put("isInAction", "");
		params.put("comperePhone", "");
		params.put("departmentId", "");
		params.put("pageIndex", String.valueOf(pageIndex));
		params.put("pageSize", String.valueOf(pageSize));
		Request<?> mRequest = new StringRequest(
				URLHandler.getRequest(	"http://203.0.113.10:9090/gzsns/",
						"User", params),new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {   //通过对传回的jsonArray进行解析
						// An empty body skips everything, including the finally inside this
						// branch, so the indicators are not stopped for it.
						if (!TextUtils.isEmpty(response)) {
							try {
								JSONObject json = new JSONObject(response);
								// getString and getInt throw on a missing key; one incomplete
								// action sends control to the catch, which drops the rest of the
								// page while items already appended stay in the list.
								String resultMsg = json.getString("resultMsg");
								String resultCode = json.getString("resultCode");
								// Updated from every reply, and it is the bound that onLoadMore
								// checks.
								totalPage = json.getInt("totalPage");
								JSONArray actionArray = json.getJSONArray("actionList");
								for (int i = 0; i < actionArray.length(); i++) {
									JSONObject anAction = actionArray.getJSONObject(i);
									ActionBean oneAction = new ActionBean();
									oneAction.actionId = anAction.getString("actionId");
									oneAction.actionName = anAction.getString("actionName");	
									oneAction.actionIcon = anAction.getString("actionIcon");
									oneAction.actionType = anAction.getString("actionType");
									oneAction.actionKind = anAction.getString("actionKind");
									oneAction.actionState = anAction.getString("actionState");
									oneAction.actionUrl = anAction.getString("actionUrl");
									oneAction.actionComperePhone = anAction.getString("actionComperePhone");
									oneAction.actionCompereName = anAction.getString("actionCompereName");
									oneAction.actionStartTime = anAction.getString("actionStartTime");
									oneAction.actionEndTime = anAction.getString("actionEndTime");
									oneAction.actionIcon = anAction.getString("actionIcon");
									oneAction.clubId = anAction.getString("clubId");
									oneAction.departmentId = anAction.getString("departmentId");				
						            // isInAction arrives as a number, and only 1 maps to true.
						            if(anAction.getInt("isInAction")==1){
						            	oneAction.isInAction = true;
				                	}else{
				                		oneAction.isInAction = false;
				                	}				    													
									mDownloadActions.add(oneAction);
                           		}
                           		// The check looks at the whole accumulated list, so the toast
                           		// appears only when nothing has loaded at all; a later empty page
                           		// just refreshes the adapter.
                           		if(mDownloadActions==null||mDownloadActions.size()==0){
                           			Toast.makeText(getActivity().getApplicationContext(),"暂无新内容",Toast.LENGTH_SHORT).show();
                            		return;        
                              	}else {
                               		// The adapter is created on the first non-empty reply with the
                               		// application context and the shared list; later replies pass
                               		// the same list to refreshData only to trigger a redraw.
                               		if(mNormalAdapter == null){
                               			mNormalAdapter= new NormalActionAdapter(ActionStandardFragment.this.getActivity().getApplicationContext(), mDownloadActions);
                               			mXListView.setAdapter(mNormalAdapter);
                               		}else{
                               			mNormalAdapter.refreshData(mDownloadActions);
                               		}
                               	}                             													
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								// Stopping both indicators in finally covers success, parse
								// failures and the early return for an empty list.
								mXListView.stopRefresh();
								mXListView.stopLoadMore();
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// The failed page is asked for again on the next load.
						pageNum = pageIndex - 1;
						mXListView.stopRefresh();
						mXListView.stopLoadMore();
						Toast.makeText(mXListView.getContext(),"出现错误，工程师正在修复，请您稍后再试...",Toast.LENGTH_SHORT).show();
					}
				});
		// A 20-second timeout with up to 3 retries; with multiplier 1.0, Volley doubles the
		// timeout on each retry: 20, 40, 80 and then 160 seconds.
		mRequest.setRetryPolicy(new DefaultRetryPolicy(20000,
				3,
				1.0F));
		ContactApplication.getRequestQueue()
		.add(mRequest);

	}	
	/**
	 * Used by the broadcast receiver, which has already cleared the list; it resets to page 1 and
	 * reloads.
	 */
	private void UpdateAdapterView() {
		pageNum=1;
		LoadActiontTask(type, kind, pageNum, ConstantMap.PAGE_ITEM_NUM);		
	}
}

/*
 * Shows a paged, pull-to-refresh list of clubs fetched from a server and opens a club's detail
 * screen when a row is tapped. The fragment argument "type" picks a request code that is shared by
 * every instance and passed on to the detail screen. Each load goes through LoadClubTask, whose
 * Volley callbacks append parsed clubs to mDownloadClubs, create or refresh the adapter, and stop
 * the list's refresh and load-more indicators. A reload from page 1 always clears the list first,
 * so pages are appended only during load-more. A local broadcast whose resultType is 0 or matches
 * the request code also triggers such a reload.
 */
package com.cmcc.jx.ict.ganzhoushizhi.special.moduleclub.fragments;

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
import com.cmcc.jx.ict.ganzhoushizhi.special.bean.ClubBean;
import com.cmcc.jx.ict.ganzhoushizhi.special.constant.ConstantMap;
import com.cmcc.jx.ict.ganzhoushizhi.special.moduleclub.ClubDetailActivity;
import com.cmcc.jx.ict.ganzhoushizhi.special.moduleclub.adapters.NormalClubAdapter;
import com.cmcc.jx.ict.ganzhoushizhi.util.URLHandler;
import com.cmcc.jx.ict.ganzhoushizhi.widget.XListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClubNoInFragment extends Fragment{
    private int type = 0;
    /**
     * Static, so every instance shares it, and the last instance created decides its value; an
     * unknown type leaves the earlier value in place.
     */
    private static int requestCode = 0;
    private int pageIndex = 1;
    /**
     * Starts at 2 so that the first load-more is allowed before any response has set the real page
     * count.
     */
    private int totalPage = pageIndex + 1;

    private NormalClubAdapter mAdapter;
    private XListView mXListView;
	private ArrayList<ClubBean> mDownloadClubs = new ArrayList<ClubBean>();
	private BroadcastReceiver mItemViewListClickReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		type = getArguments().getInt("type");
		
		switch (type) {
		case ConstantMap.CLUB_IN:
			requestCode = ConstantMap.CLUB_IN_REQUEST_CODE;
			break;
		case ConstantMap.CLUB_NO_IN:
			requestCode = ConstantMap.CLUB_NO_IN_REQUEST_CODE;
			break;
		
		default:
			break;
		}
			LocalBroadcastManager mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
			IntentFilter mFilterActivity = new IntentFilter();
			mFilterActivity.addAction(ConstantMap.ACTION_BROADCAST);
			mItemViewListClickReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// A broadcast with no resultType extra reads as 0, so it reloads every
					// registered fragment.
					if(intent.getIntExtra("resultType", 0) == requestCode||intent.getIntExtra("resultType", 0) == 0){
						clearClubItem();
						pageIndex = 1;
						LoadClubTask(type,1);
					}
				}
			};
			mLocalBroadcastManager.registerReceiver(mItemViewListClickReceiver,mFilterActivity);
			
	}

	@Override
	public void onDestroy() {
		// Unregisters the receiver added in onCreate, so broadcasts stop reaching a destroyed
		// fragment.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mItemViewListClickReceiver);
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_refreshlist, container, false);
		
		mXListView = (XListView) view.findViewById(R.id.xlv_refresh);
		mXListView.setPullLoadEnable(true);
		mXListView.setOnItemClickListener( new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Adapter positions run one ahead of list indices, so position-1 is the club
				// index; an index equal to the count is the row after the last club, which opens
				// nothing.
				if((position-1) != mAdapter.getCount()){
					Intent mIntent = new Intent();
					ClubBean thisClub = (ClubBean) mAdapter.getItem(position-1);
					mIntent.putExtra("clubId", thisClub.clubId);
					mIntent.putExtra("clubName", thisClub.clubName);
					mIntent.putExtra("clubIntro", thisClub.clubIntro);
					mIntent.putExtra("clubServerIcon", thisClub.clubServerIcon);
					mIntent.putExtra("clubMemberNum", thisClub.clubMemberNum);
					mIntent.putExtra("clubOwner", thisClub.clubOwner);
					mIntent.putExtra("isInClub", false);
					
					mIntent.putExtra("requestType", requestCode);
					mIntent.setClass(getActivity().getApplicationContext(), ClubDetailActivity.class);
					startActivity(mIntent);
				}
			}
		});
		mXListView.setXListViewListener(new XListView.IXListViewListener() {
			
			@Override
			public void onRefresh() {
				clearClubItem();
				pageIndex = 1;
				LoadClubTask(type,pageIndex);
			}
			
			@Override
			public void onLoadMore() {
				// The page number is raised before the check. For example, with totalPage 3 and
				// page 3 loaded, it becomes 4, no request is sent and only the indicators are
				// stopped.
				pageIndex++;
				if(pageIndex <= totalPage){
					LoadClubTask(type,pageIndex);
				}else{
					mXListView.stopRefresh();
					mXListView.stopLoadMore();
				}
			}
		});
		// mAdapter is still null here until the first non-empty response creates it and attaches
		// it to the list.
		mXListView.setAdapter(mAdapter);
		return view;
	}
	
	@Override
	public void onResume() {
		// Reloads from page 1, as a refresh does.
		clearClubItem();
		pageIndex = 1;
		LoadClubTask(type,pageIndex);
		super.onResume();
	}
	
	/*
	 * 加载数据
	 */
	private void LoadClubTask(int type, int pageIndex){
    	// The shadowing pageIndex parameter picks the page to fetch; isInClub is always sent as
    	// "0".
    	HashMap<String, String> params = new HashMap<String, String>(); 
		params.put("method", "GetClubList"); 
		params.put("clubName", ""); 
		params.put("memberPhone", ContactConfig.User.getMobile()); 
		params.put("isInClub", String.valueOf(0)); 
		params.put("pageIndex", String.valueOf(pageIndex)); 
		params.put("pageSize", String.valueOf(ConstantMap.PAGE_ITEM_NUM));
		Request<?> mRequest= new StringRequest(
				URLHandler.getRequest("http://203.0.113.10:9090/gzsns/", "User",params), new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				if (!TextUtils.isEmpty(response)) {
				try {
					JSONObject json = new JSONObject(response);
					// A missing key makes getInt or getString throw, so the catch below skips the
					// rest, but clubs parsed before the failure stay appended.
					totalPage = json.getInt("totalPage");
					JSONArray clubList = json.getJSONArray("clubList");
					for (int i = 0; i < clubList.length(); i++) {
						JSONObject aClub = clubList.getJSONObject(i);
						ClubBean oneClub = new ClubBean();
						
						oneClub.clubId = aClub.getString("clubId");
						oneClub.clubName = aClub.getString("clubName");
						oneClub.clubIntro = aClub.getString("clubIntro");
						oneClub.clubServerIcon = aClub.getString("clubServerIcon");
						oneClub.clubMemberNum = aClub.getInt("clubMemberNum");
						oneClub.clubOwner = aClub.getString("clubOwner");
						oneClub.lastClubActionTime = aClub.getString("lastClubActionTime");
						mDownloadClubs.add(oneClub);

					}
				
					// The adapter is created once, from the first non-empty result; later results
					// go through refreshData with the same growing list.
					if(mDownloadClubs != null && mDownloadClubs.size()!= 0){
						if(null == mAdapter){
							mAdapter = new NormalClubAdapter(getActivity().getApplicationContext(), mDownloadClubs);
							mXListView.setAdapter(mAdapter);
						}else {
							mAdapter.refreshData(mDownloadClubs);
						}
					}else{
						Toast.makeText(getActivity().getApplicationContext(), "暂无新内容", Toast.LENGTH_LONG).show();
					}
					} catch (Exception e) {
						e.printStackTrace();
					}finally{
						// Runs after a parse error as well as after success, so the indicators
						// always stop once a non-empty response arrives.
						mXListView.stopRefresh();
						mXListView.stopLoadMore();
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError arg0) {
				// The failed page is asked for again on the next load.
				ClubNoInFragment.this.pageIndex = pageIndex - 1;
				mXListView.stopRefresh();
				mXListView.stopLoadMore();
				Toast.makeText(mXListView.getContext(), "出现错误，工程师正在修复，请您稍后再试...", Toast.LENGTH_SHORT).show();
			}
		});
		// 20 second timeout, up to 3 retries, and a backoff multiplier of 1.0, which keeps every
		// retry at the same timeout.
		mRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 
				3, 
				1.0F));
    	ContactApplication.getRequestQueue().add(mRequest);
	}
	
	
	/*
	 * 清除items中的圈组
	 */
	private void clearClubItem(){
		mDownloadClubs.clear();
		if(mAdapter != null){
			// Called before every reload from page 1, so the list empties at once instead of
			// showing stale rows until the response arrives.
			mAdapter.notifyDataSetChanged();
		}
	}
	
	
	/*
	 * 更新视图
	 */
	private void UpdateAdapterView(String clubId){
		// With nothing loaded there is no row to drop, so page 1 is fetched instead.
		if(mDownloadClubs == null || mDownloadClubs.size() == 0){
			Toast.makeText(getActivity().getApplicationContext(), "正在获取数据", Toast.LENGTH_SHORT).show();
			pageIndex = 1;
			LoadClubTask(type,pageIndex);
		}else{
			if(isInItems(clubId)){
				for(int i = 0;i < mDownloadClubs.size(); i++){
					if(mDownloadClubs.get(i).clubId.equals(clubId)){
						// Removes only the first club whose id matches.
						mDownloadClubs.remove(i);
						break;
					}
				}
				mAdapter.notifyDataSetChanged();
				
				Intent intent = new Intent(ConstantMap.ACTION_BROADCAST);
				intent.putExtra("clubId", clubId);
				// Receivers compare this value with requestCode, so fragments reload only when the
				// shared requestCode holds CLUB_IN_REQUEST_CODE.
				intent.putExtra("resultType", ConstantMap.CLUB_IN_REQUEST_CODE);
				LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent);
			}else{
				Toast.makeText(getActivity().getApplicationContext(), "正在获取数据", Toast.LENGTH_SHORT).show();
				pageIndex = 1;
				LoadClubTask(type,pageIndex);
			}
		}
	}
	
	/*
	 * 是否在ArrayList中
	 */
	private boolean isInItems(String clubId){
		boolean result = false;
		// Linear scan comparing ids with equals; it stops at the first match.
		for(int i= 0;i < mDownloadClubs.size();i++){
			if((mDownloadClubs.get(i).clubId).equals(clubId)){
				result = true;
				break;
			}
		}
		return result;
	}
}

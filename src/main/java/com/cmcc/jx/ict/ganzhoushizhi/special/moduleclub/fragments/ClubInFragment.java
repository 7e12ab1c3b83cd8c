/*
 * Shows a paged, pull-to-refresh list of the current user's clubs, fetched with Volley through the
 * GetClubList method. Every full reload (onResume, pull-down, or a matching local broadcast)
 * clears mDownloadClubs and asks for page 1. Load-more asks for the next page, and each response
 * appends to that same list, which NormalClubAdapter also holds. totalPage from each response
 * bounds load-more, and pageIndex steps back when a request fails. The receiver registered in
 * onCreate is removed in onDestroy, so those two calls must stay paired.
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

public class ClubInFragment extends Fragment {
	private LocalBroadcastManager broadcastManager;
	/**
	 * Read from the "type" argument; it picks requestCode and is passed to each load.
	 */
	private int type = 0;
	private XListView mXListView;
	private NormalClubAdapter mAdapter;
	private ArrayList<ClubBean> mDownloadClubs = new ArrayList<ClubBean>();
	/**
	 * totalPage starts at 2, so a load-more before any response has arrived can still ask for page
	 * 2.
	 */
	private int pageIndex = 1, totalPage = pageIndex + 1;
	/**
	 * Static, so every instance shares the value set by the latest onCreate whose type matched.
	 */
	private static int requestCode = 0;
	private BroadcastReceiver mItemViewListClickReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A fragment created without arguments fails on the next line, because b is null.
		Bundle b = getArguments();
		type = b.getInt("type");

		// Any other type leaves requestCode at whatever value it already had.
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
		broadcastManager = LocalBroadcastManager.getInstance(getActivity());
		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(ConstantMap.ACTION_BROADCAST);

		mItemViewListClickReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A broadcast with no resultType reads as 0 and so reloads this list too.
				if (intent.getIntExtra("resultType", 0) == requestCode
						|| intent.getIntExtra("resultType", 0) == 0) {
					clearClubItem();
					pageIndex = 1;
					LoadClubTask(type, 1);
				}
			}
		};
		broadcastManager.registerReceiver(mItemViewListClickReceiver,
				mIntentFilter);
	}

	@Override
	public void onDestroy() {
		broadcastManager.unregisterReceiver(mItemViewListClickReceiver);
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.layout_refreshlist,
				container, false);

		mXListView = (XListView) rootView.findViewById(R.id.xlv_refresh);
		mXListView.setPullLoadEnable(true);
		mXListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// position 0 is the list header
				if (position - 1 != mAdapter.getCount()) {
					Intent mIntent = new Intent();
					ClubBean thisClub = (ClubBean) mAdapter
							.getItem(position - 1);
					mIntent.putExtra("clubId", thisClub.clubId);
					mIntent.putExtra("clubName", thisClub.clubName);
					mIntent.putExtra("clubIntro", thisClub.clubIntro);
					mIntent.putExtra("clubServerIcon", thisClub.clubServerIcon);
					mIntent.putExtra("clubMemberNum", thisClub.clubMemberNum);
					mIntent.putExtra("clubOwner", thisClub.clubOwner);
					// Always true from this list, whatever type this fragment has.
					mIntent.putExtra("isInClub", true);
					mIntent.putExtra("requestType", requestCode);
					mIntent.setClass(getActivity().getApplicationContext(),
							ClubDetailActivity.class);
					startActivity(mIntent);
				}
			}
		});
		mXListView.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {

				clearClubItem();
				pageIndex = 1;
				LoadClubTask(type, pageIndex);
			}

			@Override
			public void onLoadMore() {
				// Example: with totalPage 3 and page 3 shown, pageIndex becomes 4, no request is
				// sent and the spinners stop. pageIndex keeps rising on later pulls until a
				// refresh resets it to 1.
				pageIndex++;

				if (pageIndex <= totalPage) {
					LoadClubTask(type, pageIndex);
				} else {
					mXListView.stopRefresh();
					mXListView.stopLoadMore();
				}
			}
		});
		// mAdapter is still null the first time; the first non-empty response creates it and sets
		// it on the list.
		mXListView.setAdapter(mAdapter);

		return rootView;
	}

	@Override
	public void onResume() {
		clearClubItem();
		pageIndex = 1;
		LoadClubTask(type, pageIndex);
		super.onResume();
	}

	/**
	 * The pageIndex parameter shadows the field. The request always sends an empty clubName and
	 * isInClub 1, and pageSize is ConstantMap.PAGE_ITEM_NUM.
	 */
	private void LoadClubTask(int type, int pageIndex) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("method",
				"GetClubList");
		params.put("clubName", "");
		params.put("memberPhone",
				ContactConfig.User.getMobile());

		params.put("isInClub", String.valueOf(1));
		params.put("pageIndex", String.valueOf(pageIndex));
		params.put("pageSize",
				String.valueOf(ConstantMap.PAGE_ITEM_NUM));

		Request<?> mRequest = new StringRequest(URLHandler.getRequest(
				"http://203.0.113.10:9090/gzsns/", "User", params),
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						if (!TextUtils.isEmpty(response)) {
							try {
								JSONObject json = new JSONObject(response);
								// Overwritten by every response; a missing key throws, which the
								// catch logs, and the finally block still stops the spinners.
								totalPage = json
										.getInt("totalPage");
								JSONArray clubList = json
										.getJSONArray("clubList");
								for (int i = 0; i < clubList.length(); i++) {
									JSONObject aClub = clubList
											.getJSONObject(i);
									ClubBean oneClub = new ClubBean();
									oneClub.clubId = aClub
											.getString("clubId");
									oneClub.clubName = aClub
											.getString("clubName");
									oneClub.clubIntro = aClub
											.getString("clubIntro");
									oneClub.clubServerIcon = aClub
											.getString("clubServerIcon");
									oneClub.clubMemberNum = aClub
											.getInt("clubMemberNum");
									oneClub.clubOwner = aClub
											.getString("clubOwner");
									oneClub.lastClubActionTime = aClub
											.getString("lastClubActionTime");

									// Appends to the list; full reloads clear it first, so page 1
									// starts from an empty list.
									mDownloadClubs.add(oneClub);
								}
								// The list is still empty only when nothing has been loaded yet,
								// for example when page 1 comes back with an empty clubList; then
								// a toast is shown instead.
								if (mDownloadClubs != null
										&& mDownloadClubs.size() != 0) {
									if (mAdapter == null) {
										mAdapter = new NormalClubAdapter(
												getActivity()
														.getApplicationContext(),
												mDownloadClubs);
										mXListView.setAdapter(mAdapter);
									} else {
										mAdapter.refreshData(mDownloadClubs);
									}
								} else {
									Toast.makeText(
											getActivity()
													.getApplicationContext(),
											"暂无新内容", Toast.LENGTH_LONG)
											.show();

								}
							} catch (Exception e) {
								e.printStackTrace();
							} finally {
								// Runs after a parse failure too, but an empty response body skips
								// this whole block.
								mXListView.stopRefresh();
								mXListView.stopLoadMore();
							}
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// The failed page is asked for again on the next load.
						ClubInFragment.this.pageIndex = pageIndex - 1;
						mXListView.stopRefresh();
						mXListView.stopLoadMore();
						Toast.makeText(mXListView.getContext(),
								"出现错误，工程师正在修复，请您稍后再试...",
								Toast.LENGTH_SHORT).show();
					}
				});
		// Volley's DefaultRetryPolicy: a 20000 ms first timeout, up to 3 retries, and multiplier
		// 1.0, which doubles the timeout on each retry: 20 s, 40 s, 80 s, then 160 s.
		mRequest.setRetryPolicy(new DefaultRetryPolicy(
				20000,
				3, 1.0f));
		ContactApplication.getRequestQueue().add(mRequest);
	}

	/**
	 * Clears the list the adapter shares, so the notify shows an empty list right away.
	 */
	private void clearClubItem() {
		mDownloadClubs.clear();
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Removes the club with this id from the loaded list and broadcasts its id with resultType
	 * CLUB_NO_IN_REQUEST_CODE. Receivers whose requestCode matches then reload. If the id isn't
	 * loaded, page 1 is fetched again instead.
	 */
	private void UpdateAdapterView(String id) {
		if (mDownloadClubs != null && mDownloadClubs.size() != 0
				&& isInItems(id)) {
			for (int i = 0; i < mDownloadClubs.size(); i++) {
				ClubBean tempClub = mDownloadClubs
						.get(i);
				if (tempClub.clubId.equals(id)) {
					// Breaking right after the removal means the shifted indices are never read;
					// only the first match is removed.
					mDownloadClubs.remove(i);
					break;
				}
			}
			mAdapter.notifyDataSetChanged();
			Intent intent = new Intent(ConstantMap.ACTION_BROADCAST);
			intent.putExtra("clubId", id);
			intent.putExtra("resultType",
					ConstantMap.CLUB_NO_IN_REQUEST_CODE);
			LocalBroadcastManager
					.getInstance(getActivity().getApplicationContext())
					.sendBroadcast(intent);
		} else {
			Toast.makeText(getActivity().getApplicationContext(), "正在获取数据",
					Toast.LENGTH_SHORT).show();
			pageIndex = 1;
			LoadClubTask(type, pageIndex);
		}
	}

	/**
	 * Linear scan that stops at the first club whose clubId equals id; an empty list gives false.
	 */
	private boolean isInItems(String id) {
		boolean ret = false;
		for (int i = 0; i < mDownloadClubs.size(); i++) {
			ClubBean tempClub = mDownloadClubs
					.get(i);
			if (tempClub.clubId.equals(id)) {
				ret = true;
				break;
			}
		}
		return ret;
	}

}

/*
 * Searches clubs by name and shows the results in a paging XListView. Each edit to et_search is
 * copied into searchContent. The IME search action, Enter, or pull-to-refresh clears the list and
 * asks for page 1, while pull-to-load asks for the next page until totalPage is passed.
 * ClubSearchAction sends a GetClubList request, and its listener appends the parsed ClubBean items
 * to mSearchedClubs for the NormalClubAdapter. The listeners and the response handlers share
 * pageIndex and totalPage as the paging state.
 */
package com.cmcc.jx.ict.ganzhoushizhi.special.moduleclub;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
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
import com.cmcc.jx.ict.ganzhoushizhi.special.bean.ClubBean;
import com.cmcc.jx.ict.ganzhoushizhi.special.constant.ConstantMap;
import com.cmcc.jx.ict.ganzhoushizhi.special.moduleclub.adapters.NormalClubAdapter;
import com.cmcc.jx.ict.ganzhoushizhi.util.URLHandler;
import com.cmcc.jx.ict.ganzhoushizhi.widget.XListView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClubSearchActivity extends Activity implements View.OnClickListener {

	private Button btn_back;
	private TextView tv_title;

	private String searchContent = "";
	private ArrayList<ClubBean> mSearchedClubs = new ArrayList<ClubBean>();
	private NormalClubAdapter mAdapter;

	private EditText et_search;
	private XListView xlv_refresh;
	/**
	 * The 1-based page most recently requested.
	 */
	private int pageIndex = 1;
	/**
	 * Starts at 2 so the first load-more after page 1 is allowed before any response has set the
	 * real count.
	 */
	private int totalPage = pageIndex + 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_clubsearch);

		InitViews();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		default:
			break;
		}
	}

	private void InitViews() {
		btn_back = (Button) findViewById(R.id.btn_back);
		tv_title = (TextView) findViewById(R.id.tv_title);

		et_search = (EditText) findViewById(R.id.et_search);
		xlv_refresh = (XListView) findViewById(R.id.xlv_refresh);

		btn_back.setText(R.string.back);
		btn_back.setOnClickListener(this);

		tv_title.setText("搜索");

		et_search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		et_search.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Copied on every edit so the search, refresh and load-more paths, which read only
				// searchContent, always use the current text.
				searchContent = et_search.getText().toString();
			}
		});

		et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Covers both the soft keyboard's search action and a hardware Enter key; event
				// can be null for IME actions, hence the null check. Returning true consumes the
				// action.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					// 开始搜索
					clearClubItem();
					pageIndex = 1;
					ClubSearchAction(searchContent, pageIndex);
					return true;
				}
				return false;
			}

		});

		// Enables the footer that triggers onLoadMore.
		xlv_refresh.setPullLoadEnable(true);
		xlv_refresh.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}

		});

		xlv_refresh.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
				clearClubItem();

				pageIndex = 1;
				ClubSearchAction(searchContent, pageIndex);
			}

			@Override
			public void onLoadMore() {
				// pageIndex grows before the check. With pageIndex 1 and the starting totalPage of
				// 2, page 2 is requested. If the server then reports totalPage 2, the next pull
				// makes pageIndex 3, fails the check, and only stops the indicators.
				pageIndex = pageIndex + 1;
				if (pageIndex <= totalPage) {
					ClubSearchAction(searchContent, pageIndex);
				} else {
					xlv_refresh.stopRefresh();
					xlv_refresh.stopLoadMore();
				}
			}

		});

		// mAdapter is still null here; the first non-empty response creates it and attaches it.
		xlv_refresh.setAdapter(mAdapter);
	}

	/**
	 * isInClub is always sent as "0". The pageIndex parameter shadows the field, so the error
	 * handler below works from the page this call asked for.
	 */
	private void ClubSearchAction(String clubName, int pageIndex) {
		HashMap<String, String> params = new HashMap<String, String>();
		try {
			params.put("method", "GetClubList");
			params.put("clubName", clubName);
			params.put("memberPhone", ContactConfig.User.getMobile());
			params.put("isInClub", String.valueOf(0));
			params.put("pageIndex", String.valueOf(pageIndex));
			params.put("pageSize", String.valueOf(ConstantMap.PAGE_ITEM_NUM));
		} catch (Exception e) {
			params.put("method", "GetClubList");
			params.put("clubName", clubName);
			params.put("memberPhone", ContactConfig.User.getMobile());
			params.put("isInClub", String.valueOf(0));
			params.put("pageIndex", String.valueOf(pageIndex));
			params.put("pageSize", String.valueOf(ConstantMap.PAGE_ITEM_NUM));
			e.printStackTrace();
		}

		Request<?> mRequest = new StringRequest(URLHandler.getRequest("http://203.0.113.10:9090/gzsns/", "User", params), new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				if (!TextUtils.isEmpty(response)) {
					try {
						JSONObject jo = new JSONObject(response);
						// Overwritten by every successful response, so the load-more bound follows
						// the latest count from the server.
						totalPage = jo.getInt("totalPage");

						JSONArray clubs = jo.getJSONArray("clubList");
						// Items are appended and never replaced. A new search and refresh empty
						// mSearchedClubs first through clearClubItem, while load-more keeps
						// earlier pages.
						for (int i = 0; i < clubs.length(); i++) {
							JSONObject aClub = clubs.getJSONObject(i);

							ClubBean oneClub = new ClubBean();
							oneClub.clubId = aClub.getString("clubId");
							oneClub.clubName = aClub.getString("clubName");
							oneClub.clubIntro = aClub.getString("clubIntro");
							oneClub.clubServerIcon = aClub.getString("clubServerIcon");
							oneClub.clubMemberNum = aClub.getInt("clubMemberNum");
							oneClub.clubOwner = aClub.getString("clubOwner");
							oneClub.lastClubActionTime = aClub.getString("lastClubActionTime");

							mSearchedClubs.add(oneClub);
						}

						// The list holds all pages so far, so the toast appears only when nothing
						// has been found at all. The return still runs the finally block, which
						// stops the indicators.
						if (mSearchedClubs == null || mSearchedClubs.size() == 0) {
							Toast.makeText(ClubSearchActivity.this, "暂无新内容", Toast.LENGTH_LONG).show();
							return;
						}

						// The first results create the adapter and attach it; later results go to
						// refreshData.
						if (mAdapter == null) {
							mAdapter = new NormalClubAdapter(ClubSearchActivity.this, mSearchedClubs);
							xlv_refresh.setAdapter(mAdapter);

						} else {
							mAdapter.refreshData(mSearchedClubs);
						}
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(ClubSearchActivity.this, "出现错误，工程师正在修复，请您稍后再试...", Toast.LENGTH_SHORT).show();
					} finally {
						// Runs on success, on a parse failure and on the early return. An empty
						// body skips the whole try, so these two calls do not run in that case.
						xlv_refresh.stopRefresh();
						xlv_refresh.stopLoadMore();
					}
				}

			}

		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError arg0) {
				// The failed page is asked for again on the next load.
				ClubSearchActivity.this.pageIndex = pageIndex - 1;
				xlv_refresh.stopRefresh();
				xlv_refresh.stopLoadMore();
				Toast.makeText(ClubSearchActivity.this, "出现错误，工程师正在修复，请您稍后再试...", Toast.LENGTH_SHORT).show();
			}

		});

		// Uses a 20 s timeout with up to 3 retries; a multiplier of 1 doubles the timeout on each
		// retry.
		mRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 3, 1.0f));
		ContactApplication.getRequestQueue().add(mRequest);
	}

	/**
	 * Clears the results and notifies the adapter so old rows disappear before the new page
	 * arrives. Callers reset pageIndex to 1 right after.
	 */
	private void clearClubItem() {
		mSearchedClubs.clear();
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

}

/*
 * Shows, for one news item, who has read it and who has not. onCreate asks for page 1 of each
 * side. A worker thread parses each reply, appends "name<department>" entries to mReadList or
 * mUnReadList, and posts a Bundle to mHandler, which redraws the joined names on the main thread.
 * The more buttons raise that side's page index and fetch the next page of 100, and a failed
 * request lowers the index again. The open and close buttons switch each side between a collapsed
 * and an expanded layout.
 */
package com.cmcc.jx.ict.ganzhoushizhi.im.notice;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.cmcc.jx.ict.ganzhoushizhi.BaseActivity;
import com.cmcc.jx.ict.ganzhoushizhi.ContactApplication;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.im.bean.ReadListBean;
import com.cmcc.jx.ict.ganzhoushizhi.util.URLHandler;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NewsReadListActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Sent as page_size; a page shorter than this counts as the last one and hides that side's
	 * more button.
	 */
	private static final int PAGE_SIZE = 100;
	/**
	 * News id taken from the launching intent, or from saved state after the activity is
	 * recreated.
	 */
	private String id;
	/**
	 * 1-based page numbers, one per side; the more buttons raise them and request failures lower
	 * them.
	 */
	private int mReadPageIndex = 1;
	private int mUnReadPageIndex = 1;
	private TextView mUnReadDetailTextView;
	private TextView mUnReadListTextView;
	private TextView mReadDetailTextView;
	private TextView mReadListTextView;

	/**
	 * These grow across pages. The worker thread in initReadList adds to them, and mHandler reads
	 * them on the main thread.
	 */
	private ArrayList<String> mReadList = new ArrayList<String>();
	private ArrayList<String> mUnReadList = new ArrayList<String>();

	/**
	 * Created on the main thread, so handleMessage runs there and may change views. A message
	 * without resultCode, which comes from an unparsable reply, is ignored.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.getData().containsKey("resultCode")) {
				if (msg.getData().getString("resultCode").equals("0")) {
					boolean isStop = msg.getData().getBoolean("isStop");
					// type is the readType of the request: "1" means the read side, any other
					// value the unread side.
					if (msg.getData().getString("type").equals("1")) {
						// On page 1 the collapsed read layout is shown; an empty list then hides
						// both read layouts.
						if (mReadPageIndex == 1)
							findViewById(R.id.layout_read_close).setVisibility(
									View.VISIBLE);
						if (mReadList.size() != 0) {
							String namelist = getListName(mReadList);
							mReadListTextView.setText(namelist);
							mReadDetailTextView.setText(namelist + " 已读");
						} else {
							findViewById(R.id.layout_read_close).setVisibility(
									View.GONE);
							findViewById(R.id.layout_read_open).setVisibility(
									View.GONE);
						}
						if (isStop)
							findViewById(R.id.tv_read_more).setVisibility(
									View.GONE);
					} else {
						// The unread side works the same way, except that page 1 shows its open
						// layout rather than its closed one.
						if (mUnReadPageIndex == 1)
							findViewById(R.id.layout_unread_open)
									.setVisibility(View.VISIBLE);
						if (mUnReadList.size() == 0) {
							findViewById(R.id.layout_unread_close)
									.setVisibility(View.GONE);
							findViewById(R.id.layout_unread_open)
									.setVisibility(View.GONE);
						} else {
							String namelist = getListName(mUnReadList);
							mUnReadDetailTextView.setText(namelist + " 未读");
							mUnReadListTextView.setText(namelist);
						}
						if (isStop)
							findViewById(R.id.tv_unread_more).setVisibility(
									View.GONE);
					}
				} else {
					Toast.makeText(getApplicationContext(),
							msg.getData().getString("resultMsg"),
							Toast.LENGTH_LONG).show();
				}
			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On a fresh start savedInstanceState is null, so the id comes from the intent; after
		// recreation it comes from the saved bundle.
		if (savedInstanceState == null)
			id = getIntent().getStringExtra("id");
		else
			id = savedInstanceState.getString("id");
		setContentView(R.layout.activity_news_read_list);
		findViews();
		// Both sides load at the same time; their replies can arrive in either order and are told
		// apart by type.
		getNoticeReadList("1");
		getNoticeReadList("0");
	}

	private void findViews() {
		mUnReadDetailTextView = (TextView) findViewById(R.id.tv_unreadlist_01);
		mUnReadListTextView = (TextView) findViewById(R.id.tv_unreadlist);
		mReadDetailTextView = (TextView) findViewById(R.id.tv_readlist_01);
		mReadListTextView = (TextView) findViewById(R.id.tv_readlist);
		findViewById(R.id.tv_read_open).setOnClickListener(this);
		findViewById(R.id.tv_read_close).setOnClickListener(this);
		findViewById(R.id.tv_unread_open).setOnClickListener(this);
		findViewById(R.id.tv_unread_close).setOnClickListener(this);
		findViewById(R.id.tv_read_more).setOnClickListener(this);
		findViewById(R.id.tv_unread_more).setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("id", id);
		super.onSaveInstanceState(outState);
	}

	/**
	 * readType "1" asks for readers and "0" for non-readers, each with its own page index.
	 */
	private void getNoticeReadList(final String readType) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "getNewsReadList");
		params.put("news_id", id);
		params.put("page_no",
				"1".equals(readType) ? String.valueOf(mReadPageIndex)
						: String.valueOf(mUnReadPageIndex));
		params.put("page_size", String.valueOf(PAGE_SIZE));
		params.put("isRead", readType);
		StringRequest mRequest = new StringRequest(URLHandler.getRequest(
				"User", params), new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				if (response != null)
					initReadList(response, readType);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// The page was not fetched, so the next tap of the more button asks for it again.
				if ("1".equals(readType)) {
					mReadPageIndex--;
				} else {
					mUnReadPageIndex--;
				}
				Toast.makeText(getApplicationContext(), "网络异常，请您稍后再试...",
						Toast.LENGTH_LONG).show();
			}
		});
		mRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 3, 1f));
		ContactApplication.getRequestQueue().add(mRequest);
	}

	/**
	 * An empty reply starts no thread, so the handler gets no message and the views stay as they
	 * are.
	 */
	private void initReadList(final String response, final String readType) {
		if (!TextUtils.isEmpty(response))
			new Thread(new Runnable() {
				@Override
				public void run() {
					Bundle bl = new Bundle();
					Message msg = new Message();
					Gson gson = new Gson();
					ReadListBean result = null;
					try {
						result = gson.fromJson(response,
								new TypeToken<ReadListBean>() {
								}.getType());
					} catch (JsonSyntaxException e) {
						// A reply that is not such an object gives nothing, like an empty one.
					}
					if (result != null) {
						bl.putString("resultCode", result.result_code);
						bl.putString("resultMsg", result.result_msg);
						bl.putString("type", readType);
						// Entries are filed by their own isread value, not by the requested type;
						// any value other than 已读 goes to the unread list.
						if (result.result_code.equals("0")) {
							// Example: a page of 100 entries keeps the more button, while 99
							// entries or a null list hides it.
							bl.putBoolean("isStop", result.readList == null
									|| result.readList.size() < PAGE_SIZE);
							if (result.readList != null
									&& result.readList.size() != 0) {
								for (ReadListBean.Detail detail : result.readList) {
									if (detail.isread.equals("已读")) {
										mReadList.add(detail.name + "<"
												+ detail.department_name + ">");
									} else {
										mUnReadList.add(detail.name + "<"
												+ detail.department_name + ">");
									}
								}
							}
						}
					}
					// The message is sent even when parsing failed; the empty Bundle then has no
					// resultCode.
					msg.setData(bl);
					mHandler.sendMessage(msg);
				}
			}).start();
	}

	/**
	 * 排版返回人员姓名
	 */
	private String getListName(ArrayList<String> list) {
		// Joins entries with 、, so ["A<X>", "B<Y>"] gives "A<X>、B<Y>", and an empty list gives an
		// empty string.
		String name = "";
		for (String string : list) {
			if (name.equals("")) {
				name = string;
			} else {
				name += "、" + string;
			}
		}
		return name;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		// Open hides the collapsed layout and shows the expanded one; close does the reverse.
		case R.id.tv_read_open:
			findViewById(R.id.layout_read_close).setVisibility(View.GONE);
			findViewById(R.id.layout_read_open).setVisibility(View.VISIBLE);
			break;
		case R.id.tv_read_more:
			// The index goes up before the request, so getNoticeReadList sends the next page
			// number; the error listener undoes this. If the first load failed the index is 0, so
			// this tap asks for page 1 again.
			mReadPageIndex++;
			getNoticeReadList("1");
			break;
		case R.id.tv_read_close:
			findViewById(R.id.layout_read_close).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_read_open).setVisibility(View.GONE);
			break;
		case R.id.tv_unread_open:
			findViewById(R.id.layout_unread_close).setVisibility(View.GONE);
			findViewById(R.id.layout_unread_open).setVisibility(View.VISIBLE);
			break;
		case R.id.tv_unread_more:
			mUnReadPageIndex++;
			getNoticeReadList("0");
			break;
		case R.id.tv_unread_close:
			findViewById(R.id.layout_unread_close).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_unread_open).setVisibility(View.GONE);
			break;

		default:
			break;
		}

	}

}

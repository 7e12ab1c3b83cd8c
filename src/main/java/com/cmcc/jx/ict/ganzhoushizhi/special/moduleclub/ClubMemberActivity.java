/*
 * Shows the members of one club whose id arrives in the launching intent's "clubId" extra.
 * onCreate wires the views and then sends one Volley request for the member list. Its listener
 * parses each JSON entry into a MemberBean, appends it to mMembers, and creates or feeds the
 * AddressAdapter. Tapping a row starts an asynchronous lookup of that member's phone number
 * through ProviderHandler. The query callback opens ContactDetailActivity for the first matching
 * contact, or shows a toast when none is found.
 */
package com.cmcc.jx.ict.ganzhoushizhi.special.moduleclub;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.cmcc.jx.ict.ganzhoushizhi.ContactApplication;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.contact.ContactDetailActivity;
import com.cmcc.jx.ict.ganzhoushizhi.provider.ProviderHandler;
import com.cmcc.jx.ict.ganzhoushizhi.special.bean.MemberBean;
import com.cmcc.jx.ict.ganzhoushizhi.special.moduleclub.adapters.AddressAdapter;
import com.cmcc.jx.ict.ganzhoushizhi.util.URLHandler;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClubMemberActivity extends Activity implements View.OnClickListener {

	private Button btn_back;
	private TextView tv_title;

	private String clubId = "";
	private ListView lv_normal;
	private AddressAdapter mAdapter;
	private ArrayList<MemberBean> mMembers = new ArrayList<MemberBean>();

	private ProviderHandler mProviderHandler = null;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, because Android rejects window features requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_action_member);

		// This is null when the extra is absent, and it is passed on unchanged as the request's
		// clubId parameter.
		clubId = getIntent().getStringExtra("clubId");

		InitView();
		
		LoadClubMemberList(clubId);
		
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

	private void InitView() {
		btn_back = (Button) findViewById(R.id.btn_back);
		tv_title = (TextView) findViewById(R.id.tv_title);
		lv_normal = (ListView) findViewById(R.id.lv_normal);

		btn_back.setText(R.string.back);
		btn_back.setOnClickListener(this);

		tv_title.setText(R.string.string_member_list);

		lv_normal.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The item comes from mAdapter, which only the response handler creates, so a tap
				// can reach here only once rows exist.
				final MemberBean mMember = (MemberBean) mAdapter.getItem(position);

				// Look up the member in the local contacts by phone number and open the contact detail
				mProviderHandler = new ProviderHandler(new AsyncQueryHandler(getContentResolver()) {
					@Override
					protected void onQueryComplete(int token, Object cookie, Cursor c) {
						Intent mIntent = new Intent();
						try {
							// On a fresh cursor, moveToNext lands on the first row, so only the
							// first match is used and the position extra is always 0.
							if (c != null && c.moveToNext()) {
								mIntent.putExtra("contact_id", c.getString(c.getColumnIndex("contact_id")));
								mIntent.putExtra("position", c.getPosition());
								mIntent.setClass(ClubMemberActivity.this, ContactDetailActivity.class);
								startActivity(mIntent);
							} else {
								// No local contact matched the number, so the toast asks the user
								// to open the contacts module first to load contacts.
								Toast.makeText(ClubMemberActivity.this, "请先进入通讯录模块获取通讯录信息，谢谢", Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							// Closes the cursor on every path, including after a caught exception.
							if (c != null && !c.isClosed()) {
								c.close();
							}
						}
					}

					@Override
					protected void onUpdateComplete(int token, Object cookie, int result) {
					}

				});
				// Returns at once; the result arrives later in onQueryComplete above.
				mProviderHandler.asyncQueryEmployeeDetailByNumber(mMember.memberPhone);
			}
		});

		// mAdapter is still null here, so the list starts empty until the response handler
		// attaches an adapter.
		lv_normal.setAdapter(mAdapter);
	}

	
	/**
	 * Builds a GetClubMemberList call to the "User" endpoint through URLHandler.getRequest and
	 * queues it on the application-wide Volley queue. Volley delivers the listeners on the main
	 * thread, so they can touch the views directly.
	 */
	private void LoadClubMemberList(String clubId){
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("method", "GetClubMemberList");
		params.put("clubId", clubId);
		
		Request<?> mRequest = new StringRequest(
				URLHandler.getRequest("http://203.0.113.10:9090/gzsns/", "User", params),
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						// An empty body leaves the list unchanged.
						if(!TextUtils.isEmpty(response)){
							try {
								JSONObject jo = new JSONObject(response);
		
								// getJSONArray and each getString throw if a key is missing. The
								// catch then stops parsing, so entries added before the bad one
								// stay in mMembers but are never handed to an adapter.
								JSONArray members = jo.getJSONArray("clubmemberList");
		
								for(int i=0;i<members.length();i++){
									JSONObject aMember = members.getJSONObject(i);
									
									MemberBean oneMember = new MemberBean();
									oneMember.memberPhone = aMember.getString("phoneNo");
									oneMember.memberName = aMember.getString("memberName");
									oneMember.memberAge = aMember.getString("memberAge");
									// Only the exact string "1" marks a member as male; "0", "" or
									// any other value gives false.
									oneMember.isMale = aMember.getString("isMale").equals("1");
									oneMember.marryState = aMember.getString("marryState");
									oneMember.interest = aMember.getString("interest");
									oneMember.birthDay = aMember.getString("birthday");
									
									mMembers.add(oneMember);
								}
								
								if (mAdapter == null) {
		
									mAdapter = new AddressAdapter(ClubMemberActivity.this, mMembers);
		
									lv_normal.setAdapter(mAdapter);
		
								} else {
									mAdapter.AddAddress(mMembers);
								}
		
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

				}, new Response.ErrorListener() {

					// Network failures are dropped here, so the list simply stays empty with no
					// message.
					@Override
					public void onErrorResponse(VolleyError arg0) {
					}

				});

		// Sets a 20 s timeout with up to 3 retries. A backoff multiplier of 1 doubles the timeout
		// on each retry: 20 s, 40 s, 80 s, then 160 s.
		mRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 3, 1.0f));
		ContactApplication.getRequestQueue().add(mRequest);
		
	}
}

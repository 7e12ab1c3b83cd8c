/*
 * Lists the members of one event and opens a member's contact detail when tapped. onCreate reads
 * actionId, builds the views and asks the server for GetActionMemberList. The response is parsed
 * into MemberBean objects collected in mMembers and shown through AddressAdapter. A tap looks up
 * the member's phone number in the local contacts provider through ProviderHandler and, if a row
 * is found, starts ContactDetailActivity with that contact id.
 */
package com.cmcc.jx.ict.ganzhoushizhi.special.moduleaction;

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
import com.cmcc.jx.ict.ganzhoushizhi.BaseActivity;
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

public class ActionMemberActivity extends BaseActivity implements View.OnClickListener {
	
	private Button btn_back;//返回按钮
	private TextView tv_title;//标题栏
	private ListView lv_normal;//列表
	
	private String actionId = "";//活动id
	
	/**
	 * Parsed members accumulate here across responses; the adapter is built over this same list.
	 */
	private ArrayList<MemberBean> mMembers = new ArrayList<MemberBean>();
	private AddressAdapter mAdapter;
	
	/**
	 * Replaced with a new handler on every tap, so each tap starts its own lookup.
	 */
	private ProviderHandler mProviderHandler = null;// 异步查询
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);	
		setContentView(R.layout.activity_action_member);
		actionId = getIntent().getStringExtra("actionId");
		InitView();
		//加载活动会员列表
		LoadActionMemberList(actionId);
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
	
	/**初始化控件*/
	private void InitView(){
		btn_back = (Button)findViewById(R.id.btn_back);// 返回按钮
		tv_title = (TextView)findViewById(R.id.tv_title);// 标题栏
		lv_normal = (ListView)findViewById(R.id.lv_normal);// 列表
		
		btn_back.setText(R.string.back);// 返回
		btn_back.setOnClickListener(this);
		tv_title.setText(R.string.string_member_list);// 标题
		
		lv_normal.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// A tap can only reach this once the adapter exists, which happens after the first
				// successful member response.
				final MemberBean mMember = (MemberBean)mAdapter.getItem(position);
				mProviderHandler = new ProviderHandler(new AsyncQueryHandler(getContentResolver()) {
					@Override
					protected void onQueryComplete(int token, Object cookie, Cursor c) {
						Intent mIntent = new Intent();
						try {
							// Only the first row of the lookup is used; position is that row's
							// cursor index, 0 after the first moveToNext.
							if(c!=null && c.moveToNext()){
								mIntent.putExtra("contact_id",c.getString(c.getColumnIndex("contact_id")));
								mIntent.putExtra("position", c.getPosition());
								mIntent.setClass(ActionMemberActivity.this, ContactDetailActivity.class);
								startActivity(mIntent);
							} else {
								// A null or empty cursor shows a toast asking the user to open the
								// contacts module first, since the lookup searches only locally
								// stored contacts.
								Toast.makeText(ActionMemberActivity.this, 
										"请先进入通讯录模块获取通讯录信息，谢谢", Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							// The finally block closes the cursor whether the detail screen was
							// started, the toast shown or an exception thrown.
							if(c!=null && !c.isClosed()){
								c.close();
							}
						}
					}
					
					@Override
					protected void onUpdateComplete(int token, Object cookie, int result) {
					}
				});
				// The member's phone number is the lookup key; the result arrives later in
				// onQueryComplete above.
				mProviderHandler.asyncQueryEmployeeDetailByNumber(mMember.memberPhone);
			}
		});
		// mAdapter is still null at this point; the list gets its real adapter when
		// LoadActionMemberList first succeeds.
		lv_normal.setAdapter(mAdapter);
	}
	
	/**
	 * @Description 加载活动会员列表
	 * @param actionId 活动id
	 */
	private void LoadActionMemberList(String actionId){
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("method", "GetActionMemberList");
		params.put("actionId", actionId);
		Request<?> mRequest = new StringRequest(
				URLHandler.getRequest("http://203.0.113.10:9090/gzsns/","User",params),
				new Response.Listener<String>(){
			        @Override
			        public void onResponse(String response) {
			        	if(!TextUtils.isEmpty(response)){
			        		try {
			        			JSONObject json = new JSONObject(response);
								// Only resultCode "00" is parsed; any other code shows a toast,
								// and a missing key throws into the catch before the adapter is
								// set.
								if(json.getString("resultCode").equals("00")){
									JSONArray clubMemberList = json.getJSONArray("memberList");
									for(int i = 0;i < clubMemberList.length();i++){
										JSONObject aMember = clubMemberList.getJSONObject(i);
										MemberBean oneMember = new MemberBean();
										oneMember.memberPhone = aMember.getString("phoneNo");//成员手机号
										oneMember.memberName = aMember.getString("memberName");//成员名
										oneMember.memberAge = aMember.getString("memberAge");//年龄
										// isMale is true only for the exact string "1"; any other
										// value, such as "0" or "true", counts as not male.
										oneMember.isMale = aMember.getString("isMale").equals("1");//是否男
										oneMember.marryState = aMember.getString("marryState");//婚姻状态
										oneMember.interest = aMember.getString("interest");//兴趣爱好
										oneMember.birthDay = aMember.getString("birthday");//生日
										mMembers.add(oneMember);
									}
									// The first success creates the adapter over mMembers and
									// attaches it; a later response passes the whole list to
									// AddAddress.
									if(mAdapter==null){
										mAdapter = new AddressAdapter(ActionMemberActivity.this, mMembers);
										lv_normal.setAdapter(mAdapter);
									}else{
										mAdapter.AddAddress(mMembers);
									}
								}else{
									Toast.makeText(ActionMemberActivity.this, "获取列表失败", Toast.LENGTH_SHORT).show();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
			        	}
			        }
				}, new Response.ErrorListener(){
			        @Override
			        public void onErrorResponse(VolleyError error) {
			        	
			        }
				});
		// Same retry policy as the apply requests: a 20000 ms first timeout and up to 3 retries,
		// with waits growing 20, 40, 80 and 160 seconds.
		mRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 3, 1.0F));
		ContactApplication.getRequestQueue().add(mRequest);
	}
}

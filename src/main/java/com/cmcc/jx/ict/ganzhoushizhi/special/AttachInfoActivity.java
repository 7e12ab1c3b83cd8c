/*
 * The list starts empty and is filled only after the EMIS login succeeds. The login callback calls
 * getCategories, whose answer is parsed with Gson into mCategories and copied name by name into
 * the adapter. Because the rows are added in list order, a tapped position indexes mCategories
 * directly when the document list is opened. A failed login or request only shows a toast and
 * leaves the list as it is.
 */
package com.cmcc.jx.ict.ganzhoushizhi.special;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.cmcc.jx.ict.ganzhoushizhi.ContactApplication;
import com.cmcc.jx.ict.ganzhoushizhi.ContactConfig;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.auth.AuthUtil;
import com.cmcc.jx.ict.ganzhoushizhi.emis.MaterialListActivity;
import com.cmcc.jx.ict.ganzhoushizhi.emis.bean.Category;
import com.cmcc.jx.ict.ganzhoushizhi.util.URLHandler;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The "附加信息" row: the EMIS documents. Logs into EMIS with the user's number and password
 * (AuthUtil.loginEMIS keeps the token), lists the EMIS categories and opens a category's document
 * list (MaterialListActivity with its type and name). The user's own profile fields are
 * PersonalInformationActivity's.
 */
public class AttachInfoActivity extends Activity implements View.OnClickListener {

	/**
	 * Starts empty, so there are no rows to tap before the first answer; each response replaces it
	 * as a whole.
	 */
	private List<Category> mCategories = new ArrayList<Category>();
	private ArrayAdapter<String> mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Has to come before setContentView; called afterwards, it throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_attach_info);
		findViewById(R.id.btn_back).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_title)).setText("附加信息");
		ListView list = (ListView) findViewById(R.id.lv_category);
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startActivity(new Intent(AttachInfoActivity.this, MaterialListActivity.class)
						.putExtra("type", mCategories.get(position).type)
						.putExtra("name", mCategories.get(position).name));
			}
		});
		AuthUtil.getInstance(this).loginEMIS(ContactConfig.User.getMobile(), ContactConfig.User.getPassword(),
				new AuthUtil.OnEMISAuthListener() {
					@Override
					public void onLogin() {
						getCategories();
					}

					@Override
					public void onFailed() {
						Toast.makeText(AttachInfoActivity.this, "EMIS登录失败", Toast.LENGTH_SHORT).show();
					}
				});
	}

	@Override
	public void onClick(View v) {
		// Only the back button uses this listener, so any call closes the screen.
		finish();
	}

	private void getCategories() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("method", "getCategory");
		// A GET with Volley's default retry policy, unlike the longer policy set on the profile
		// requests.
		ContactApplication.getRequestQueue().add(new StringRequest(URLHandler.getRequest(URLHandler.URL_EMIS_CATEGORY, params),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// An empty answer leaves the current rows in place.
						if (TextUtils.isEmpty(response)) {
							return;
						}
						mCategories = new Gson().fromJson(response, new TypeToken<List<Category>>() {}.getType());
						// Cleared and refilled after mCategories is replaced, which keeps row
						// positions equal to list indexes; by default ArrayAdapter refreshes the
						// list on each change.
						mAdapter.clear();
						for (Category category : mCategories) {
							mAdapter.add(category.name);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(AttachInfoActivity.this, "网络异常，请您稍后再试...", Toast.LENGTH_SHORT).show();
					}
				}));
	}
}

/*
 * Lets the user send written feedback to the server and open a web page listing their earlier
 * feedback. Submitting builds a "User" request with method saveAdvice, the phone number,
 * URL-encoded text and device and app versions, sends it through the shared Volley queue, shows
 * the server's message and closes the screen when result_code is "0".
 */
package com.cmcc.jx.ict.ganzhoushizhi.more;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.cmcc.jx.ict.ganzhoushizhi.BaseActivity;
import com.cmcc.jx.ict.ganzhoushizhi.ContactApplication;
import com.cmcc.jx.ict.ganzhoushizhi.ContactConfig;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.im.notice.WebActivity;
import com.cmcc.jx.ict.ganzhoushizhi.more.bean.FeedBack;
import com.cmcc.jx.ict.ganzhoushizhi.util.URLHandler;
import com.cmcc.jx.ict.ganzhoushizhi.util.Util;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 意见反馈
 */
public class FeedbackActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		findViews();
	}

	private void findViews() {
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_submit).setOnClickListener(this);
		findViewById(R.id.tv_list).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_submit:
			submitFeedback();
			break;
		case R.id.tv_list:
			// The list page is loaded in WebActivity from a "MyAdvice" request keyed by the user's
			// mobile number.
			Map<String, String> params = new HashMap<String, String>();
			params.put("method", "list");
			params.put("phone", ContactConfig.User.getMobile());
			startActivity(new Intent(this, WebActivity.class)
					.putExtra("url", URLHandler.getRequest("MyAdvice", params))
					.putExtra("id", ""));
			break;
		default:
			break;
		}
	}

	private void submitFeedback() {
		EditText content = (EditText) findViewById(R.id.et_content);
		String text = content.getText().toString();
		// Empty text stops here with a prompt and no request is sent.
		if (TextUtils.isEmpty(text)) {
			Toast.makeText(getApplicationContext(), "亲，说点什么吧", Toast.LENGTH_LONG).show();
		} else {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("method", "saveAdvice");
				params.put("phone", ContactConfig.User.getMobile());
				// Encoded because the text travels as a URL parameter built by
				// URLHandler.getRequest.
				params.put("content", URLEncoder.encode(text));
				params.put("mobiletype", Util.Device.getModel());
				params.put("osversion", Util.Device.getVersion());
				// getAppVersionName can throw NameNotFoundException, which the catch below handles
				// by logging and sending nothing.
				params.put("appversion", Util.getAppVersionName(this));
				Request<?> mRequest = new StringRequest(URLHandler.getRequest("User", params), new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						// Volley delivers this on the main thread, so the toast and finish can be
						// called directly.
						if (null != response) {
							Gson gson = new Gson();
							FeedBack feed = gson.fromJson(response,
									new TypeToken<FeedBack>() {
									}.getType());
							Toast.makeText(getApplicationContext(), feed.result_msg, Toast.LENGTH_LONG).show();
							// Only result code "0" closes the screen; any other code keeps the
							// typed text for another try.
							if(feed.result_code.equals("0")){
								finish();
							}
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// Network and server errors show Volley's message and keep the screen
						// open.
						Toast.makeText(getApplicationContext(), error.getMessage(),
								Toast.LENGTH_LONG).show();
					}
				});
				// The request starts once added to the application-wide queue; the listeners above
				// deliver its outcome.
				ContactApplication.getRequestQueue().add(mRequest);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
	}
}

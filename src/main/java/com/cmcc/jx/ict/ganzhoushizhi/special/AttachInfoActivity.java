package com.cmcc.jx.ict.ganzhoushizhi.special;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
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
import com.cmcc.jx.ict.ganzhoushizhi.special.bean.MemberBean;
import com.cmcc.jx.ict.ganzhoushizhi.util.URLHandler;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Shows the current user's attached profile (age, sex, birthday, marriage, interests), the same
 * fields the club and action member lists carry, loaded with GetPersonInfo for the user's mobile.
 */
public class AttachInfoActivity extends Activity implements View.OnClickListener {

	private TextView tv_age, tv_sex, tv_birthday, tv_marry, tv_interest;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_attach_info);
		Button btn_back = (Button) findViewById(R.id.btn_back);
		btn_back.setText(R.string.back);
		btn_back.setOnClickListener(this);
		((TextView) findViewById(R.id.tv_title)).setText("附加信息");
		tv_age = (TextView) findViewById(R.id.tv_age);
		tv_sex = (TextView) findViewById(R.id.tv_sex);
		tv_birthday = (TextView) findViewById(R.id.tv_birthday);
		tv_marry = (TextView) findViewById(R.id.tv_marry);
		tv_interest = (TextView) findViewById(R.id.tv_interest);
		LoadAttachInfo(ContactConfig.User.getMobile());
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

	private void LoadAttachInfo(String phone) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("method", URLHandler.URL_QUERY_PERSON_INFO);
		params.put("memberPhone", phone);
		Request<?> mRequest = new StringRequest(
				URLHandler.getRequest("http://203.0.113.10:9090/gzsns/", "User", params),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						if (TextUtils.isEmpty(response)) {
							return;
						}
						try {
							JSONObject json = new JSONObject(response);
							if (!json.optString("resultCode").equals("00")) {
								Toast.makeText(AttachInfoActivity.this, "获取附加信息失败", Toast.LENGTH_SHORT).show();
								return;
							}
							MemberBean me = new MemberBean();
							me.memberAge = json.optString("memberAge");
							me.isMale = json.optString("isMale").equals("1");
							me.birthDay = json.optString("birthday");
							me.marryState = json.optString("marryState");
							me.interest = json.optString("interest");
							show(me, json.has("isMale"));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(AttachInfoActivity.this, "网络异常，请您稍后再试...", Toast.LENGTH_SHORT).show();
					}
				});
		mRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 3, 1.0F));
		ContactApplication.getRequestQueue().add(mRequest);
	}

	private void show(MemberBean me, boolean hasSex) {
		tv_age.setText(me.memberAge);
		tv_sex.setText(hasSex ? (me.isMale ? "男" : "女") : "");
		tv_birthday.setText(me.birthDay);
		tv_marry.setText(me.marryState);
		tv_interest.setText(me.interest);
	}
}

/*
 * Loads the profile once in onCreate and saves it when the save button is pressed. getPersonInfo
 * and updatePersonInfo each build a parameter map with the method name and the user's mobile, turn
 * it into a "User" URL through URLHandler.getRequest, and queue a StringRequest on
 * ContactApplication's shared queue. Volley calls the listeners on the main thread, so they write
 * to the views directly. A successful save closes the screen; any failure only shows a toast.
 */
package com.cmcc.jx.ict.ganzhoushizhi.more;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.cmcc.jx.ict.ganzhoushizhi.BaseActivity;
import com.cmcc.jx.ict.ganzhoushizhi.ContactApplication;
import com.cmcc.jx.ict.ganzhoushizhi.ContactConfig;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.util.URLHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The user's own personal information (age, sex, birthday, marital state, interests): loaded with
 * GetPersonInfo and saved with UpdatePersonInfo. Fields use the member keys of the club and
 * action member lists (memberAge, isMale "1" = male, birthday, marryState, interest); the server
 * answers "resultCode" "00" on success.
 */
public class PersonalInformationActivity extends BaseActivity implements View.OnClickListener {
	private EditText mAgeEditText;
	private EditText mBirthdayEditText;
	private EditText mMarryEditText;
	private EditText mInterestEditText;
	private RadioButton mMaleButton;
	private RadioButton mFemaleButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_information);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_save).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_name)).setText(ContactConfig.User.getName());
		((TextView) findViewById(R.id.tv_mobile)).setText(ContactConfig.User.getMobile());
		mAgeEditText = (EditText) findViewById(R.id.et_age);
		mBirthdayEditText = (EditText) findViewById(R.id.et_birthday);
		mMarryEditText = (EditText) findViewById(R.id.et_marry);
		mInterestEditText = (EditText) findViewById(R.id.et_interest);
		mMaleButton = (RadioButton) findViewById(R.id.rb_male);
		mFemaleButton = (RadioButton) findViewById(R.id.rb_female);
		// Called after the fields are found, because its listener writes into them; a late answer
		// replaces anything typed in the meantime.
		getPersonInfo();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_save:
			updatePersonInfo();
			break;
		}
	}

	private void getPersonInfo() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", URLHandler.URL_QUERY_PERSON_INFO);
		params.put("phoneNo", ContactConfig.User.getMobile());
		// This constructor issues a GET, so the parameters reach the server only through the URL
		// that URLHandler.getRequest builds.
		Request<?> mRequest = new StringRequest(URLHandler.getRequest("User", params),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// An empty answer is ignored without a message, and the boxes stay empty.
						if (TextUtils.isEmpty(response)) {
							return;
						}
						try {
							JSONObject json = new JSONObject(response);
							// A missing resultCode reads as "" and counts as failure, as does any
							// code other than "00".
							if (!"00".equals(json.optString("resultCode"))) {
								Toast.makeText(getApplicationContext(), json.optString("resultMsg"),
										Toast.LENGTH_LONG).show();
								return;
							}
							// optString gives "" for a missing key, so an absent field clears its
							// box.
							mAgeEditText.setText(json.optString("memberAge"));
							mBirthdayEditText.setText(json.optString("birthday"));
							mMarryEditText.setText(json.optString("marryState"));
							mInterestEditText.setText(json.optString("interest"));
							// Without isMale neither button is touched; any value other than "1"
							// checks female.
							if (json.has("isMale")) {
								boolean isMale = "1".equals(json.optString("isMale"));
								mMaleButton.setChecked(isMale);
								mFemaleButton.setChecked(!isMale);
							}
						} catch (JSONException e) {
							Toast.makeText(getApplicationContext(), "获取个人资料失败", Toast.LENGTH_LONG).show();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(getApplicationContext(), "获取个人资料失败", Toast.LENGTH_LONG).show();
					}
				});
		// The first timeout is 20 s with up to 3 retries. Each retry adds the timeout times the
		// multiplier, so the waits run 20, 40, 80 and 160 s before the error listener fires.
		mRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 3, 1.0f));
		ContactApplication.getRequestQueue().add(mRequest);
	}

	private void updatePersonInfo() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", URLHandler.URL_UPLOAD_PERSON_INFO);
		params.put("phoneNo", ContactConfig.User.getMobile());
		params.put("memberAge", mAgeEditText.getText().toString().trim());
		// Only the male button is read, so "0" is also sent when neither button is checked.
		params.put("isMale", mMaleButton.isChecked() ? "1" : "0");
		params.put("birthday", mBirthdayEditText.getText().toString().trim());
		params.put("marryState", mMarryEditText.getText().toString().trim());
		params.put("interest", mInterestEditText.getText().toString().trim());
		Request<?> mRequest = new StringRequest(URLHandler.getRequest("User", params),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							// Unlike the load, the answer is not checked for being empty: an empty
							// answer throws JSONException and shows "保存失败".
							JSONObject json = new JSONObject(response);
							if ("00".equals(json.optString("resultCode"))) {
								Toast.makeText(getApplicationContext(), "保存成功", Toast.LENGTH_LONG).show();
								// Closing only on "00" leaves the form open for another try after
								// a failure.
								finish();
							} else {
								Toast.makeText(getApplicationContext(), json.optString("resultMsg"),
										Toast.LENGTH_LONG).show();
							}
						} catch (JSONException e) {
							Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_LONG).show();
					}
				});
		mRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 3, 1.0f));
		ContactApplication.getRequestQueue().add(mRequest);
	}
}

/*
 * Screen for changing an account password by phone number, and for requesting an SMS verification
 * code. The code button sends the cleaned number to AuthUtil.getMessageAuthenticationCode. A
 * result_code of "0" starts a 60-second countdown that keeps the button disabled. The register
 * button passes onClick's empty and busy checks, then regist() validates the input, shows a
 * progress dialog, stops the background services, logs out of IM and calls
 * AuthUtil.changePassword. This activity is the onAuthListener for that call. The isChanging flag
 * blocks duplicate submits: onClick sets it, and every validation failure and every listener
 * callback clears it.
 */
package com.cmcc.jx.ict.ganzhoushizhi.auth;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cmcc.jx.ict.ganzhoushizhi.BaseActivity;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.auth.bean.Result;
import com.cmcc.jx.ict.ganzhoushizhi.daemon.DaemonService;
import com.cmcc.jx.ict.ganzhoushizhi.im.IMCoreService;
import com.cmcc.jx.ict.ganzhoushizhi.util.Util;
import com.cmcc.jx.ict.ganzhoushizhi.widget.MyProgressDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selrilin.sdk.manager.CMIMHelper;

public class AuthAccountActivity extends BaseActivity implements
		View.OnClickListener, Response.ErrorListener, AuthUtil.onAuthListener {

	private EditText mUsernameEditText;
	private EditText mOldPasswordEditText;
	private EditText mNewPasswordEditText;
	private EditText mPasswordConfirmEditText;
	private Dialog mProgressDialog;

	private Button mCodeButton;
	private Button mRegisterButton;

	private SharedPreferences sp;
	private SharedPreferences.Editor editor;

	private String newpassword = "";
	private String passwordConfirm = "";

	private boolean isChanging = false;

	/**
	 * Runs for 60000 ms with a tick every 1000 ms. Integer division floors the label, so 59400 ms
	 * left shows 59. The timer touches mCodeButton, which findViews assigns later; the callbacks
	 * only run after start(), by which time the button exists.
	 */
	private CountDownTimer mTimer = new CountDownTimer(60000, 1000) {

		@Override
		public void onTick(long millisUntilFinished) {
			mCodeButton.setEnabled(false);
			mCodeButton
					.setText((millisUntilFinished / 1000) + "秒后" + "重新获取");
		}

		@Override
		public void onFinish() {
			mCodeButton.setText("获取验证码");
			mCodeButton.setEnabled(true);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account);
		sp = this.getSharedPreferences("configParams", Context.MODE_PRIVATE);
		editor = sp.edit();
		findViews();

		// Listens for incoming SMS broadcasts while this activity runs. Priority Integer.MAX_VALUE
		// places this receiver first among receivers of that ordered broadcast.
		IntentFilter mFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
		mFilter.setPriority(Integer.MAX_VALUE);
		this.registerReceiver(mMessageReceiver, mFilter);
	}

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					"android.provider.Telephony.SMS_RECEIVED")) {
			}
		}
	};

	private void findViews() {
		mUsernameEditText = (EditText) findViewById(R.id.et_username);
		mOldPasswordEditText = (EditText) findViewById(R.id.et_old_password);
		mNewPasswordEditText = (EditText) findViewById(R.id.et_new_password);
		mPasswordConfirmEditText = (EditText) findViewById(R.id.et_password_confirm);
		mUsernameEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Checks the raw text, so the button follows Util.isMobilePhoneNumber on exactly
				// what was typed. getCaptcha strips "+86" and "-" only afterwards. The watcher is
				// attached before mCodeButton is assigned, but it fires only on later edits.
				if (!Util.isMobilePhoneNumber(s.toString()))
					mCodeButton.setEnabled(false);
				else
					mCodeButton.setEnabled(true);
			}
		});

		findViewById(R.id.btn_back).setOnClickListener(this);
		mRegisterButton = (Button) findViewById(R.id.btn_register);
		mRegisterButton.setOnClickListener(this);

		mCodeButton = (Button) findViewById(R.id.btn_code);
		mCodeButton.setOnClickListener(this);

		TextView mAccountTextView = (TextView) findViewById(R.id.tv_account);
		mAccountTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		mAccountTextView.getPaint().setAntiAlias(true);
		mAccountTextView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btn_back:
			this.finish();
			break;

		case R.id.btn_code:
			getCaptcha();
			break;

		case R.id.btn_register:
			String phonenum = mUsernameEditText.getText().toString();
			if (TextUtils.isEmpty(phonenum.trim())) {
				Toast.makeText(getApplicationContext(), "请输入手机号码",
						Toast.LENGTH_LONG).show();
				return;
			}
			// While a change is in progress, further taps only show a toast. regist() clears the
			// flag on each validation failure, and the auth callbacks clear it once a result
			// arrives.
			if (isChanging) {
				Toast.makeText(getApplicationContext(), "正在操作中，请耐心等待",
						Toast.LENGTH_LONG).show();
				return;
			} else {
				isChanging = true;
			}

			regist();
			break;

		case R.id.tv_account:
			this.startActivity(new Intent(this, AuthLoginActivity.class)
					.putExtra("reLogin", "reLogin"));
			break;

		default:
			break;
		}

	}

	/**
	 * Volley error path for the captcha request only, since this activity is passed as its error
	 * listener. It always shows the same failure message.
	 */
	@Override
	public void onErrorResponse(VolleyError error) {
		Toast.makeText(getApplicationContext(), "获取验证码失败！",
				Toast.LENGTH_LONG).show();
	}

	private void getCaptcha() {
		String phonenum = mUsernameEditText.getText().toString();
		// Normalizes the number before sending it. For example, "+86138-1234-5678" becomes
		// "13812345678". Spaces are not removed.
		phonenum = phonenum.replace("+86", "");
		phonenum = phonenum.replace("-", "");
		if (TextUtils.isEmpty(phonenum.trim())) {
			Toast.makeText(getApplicationContext(), "请输入手机号码",
					Toast.LENGTH_LONG).show();
			return;
		} else {
			AuthUtil.getInstance(this).getMessageAuthenticationCode(phonenum,
					new Response.Listener<String>() {

						@Override
						public void onResponse(String response) {
							// Parses the JSON reply into Result. Only result_code "0" starts the
							// countdown; any other code shows the server's result_msg.
							Gson gson = new Gson();
							Result mResult = gson.fromJson(response,
									new TypeToken<Result>() {
									}.getType());
							if (mResult.getResult_code().equals("0")) {
								mTimer.start();
							} else {
								Toast.makeText(getApplicationContext(),
										mResult.getResult_msg(),
										Toast.LENGTH_LONG).show();
							}
						}
					}, this);
		}
	}

	private void regist() {

		String mobile_no = mUsernameEditText.getText().toString();
		mobile_no = mobile_no.replace("+86", "");
		mobile_no = mobile_no.replace("-", "");
		String oldpassword = mOldPasswordEditText.getText().toString();
		newpassword = mNewPasswordEditText.getText().toString();
		passwordConfirm = mPasswordConfirmEditText.getText().toString();

		// Checks run in this order: an 11-character number after stripping, a non-blank new
		// password, then an exact match with the confirmation. The old password is not checked
		// here. Each failure resets isChanging so the user can try again.
		if (mobile_no.length() != 11) {
			Toast.makeText(this, "请输入11位手机号", Toast.LENGTH_SHORT).show();
			isChanging = false;
		} else if (newpassword.trim().equals("")) {
			Toast.makeText(this, "新密码不能为空", Toast.LENGTH_SHORT).show();
			isChanging = false;
		} else if (!newpassword.equals(passwordConfirm)) {
			Toast.makeText(this, "两次密码输入不一致", Toast.LENGTH_SHORT).show();
			isChanging = false;
		} else {

			mProgressDialog = MyProgressDialog.createLoadingDialog(this,
					"正在登录中，请耐心等待...");
			mProgressDialog.setCancelable(true);
			mProgressDialog.show();

			// DaemonService is stopped only if Util.isServiceRunning reports it running, while
			// IMCoreService is always stopped. Then the IM account logs out. A log-out exception
			// is only printed and does not stop the password change.
			if (Util.isServiceRunning(this,
					"com.cmcc.jx.ict.ganzhoushizhi.daemon.DaemonService"))
				stopService(new Intent(this, DaemonService.class));
			stopService(new Intent(this, IMCoreService.class));

			// 注销IM
			try {
				CMIMHelper.getCmAccountManager().doLogOut();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Sends the device IMEI and IMSI along with the change. The result comes back
			// asynchronously through onLogin, onLoginFailded, onRegist or onError below.
			AuthUtil.getInstance(getApplicationContext()).changePassword(
					mobile_no, oldpassword, newpassword,
					Util.Device.getTelephoneIMEI(getApplicationContext()),
					Util.Device.getTelephoneIMSI(getApplicationContext()), this);
		}
	}

	@Override
	public void onLogin() {
		// Each callback cancels the dialog only when one exists and is showing. It is null if no
		// request was ever sent.
		if (mProgressDialog != null && mProgressDialog.isShowing())
			mProgressDialog.cancel();
		isChanging = false;
	}

	@Override
	public void onLoginFailded(String cause) {
		if (mProgressDialog != null && mProgressDialog.isShowing())
			mProgressDialog.cancel();

		// An empty or null cause falls back to a fixed message about a wrong account or password.
		if (cause != null && !cause.equals(""))
			Toast.makeText(getApplicationContext(), cause, Toast.LENGTH_LONG)
					.show();
		else
			Toast.makeText(getApplicationContext(), "账号密码错误，请检查后登录",
					Toast.LENGTH_LONG).show();
		isChanging = false;
	}

	@Override
	public void onRegist() {
		// On success the screen closes, and the dialog is cancelled so it does not outlive the
		// activity.
		this.finish();
		if (mProgressDialog != null && mProgressDialog.isShowing())
			mProgressDialog.cancel();

		isChanging = false;
	}

	@Override
	public void onError(String error) {
		if (mProgressDialog != null && mProgressDialog.isShowing())
			mProgressDialog.cancel();

		// An empty or null error falls back to a fixed message about lacking permission.
		if (error != null && !error.equals(""))
			Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG)
					.show();
		else
			Toast.makeText(getApplicationContext(), "您无权注册，请询问管理员",
					Toast.LENGTH_LONG).show();
		isChanging = false;
		
	}
}

/*
 * Login screen. It prefills the username and password from ContactConfig.User. When a saved
 * password exists and the Intent has no "reLogin" extra, it logs in at once. wasOnClick checks the
 * username, shows a progress dialog and calls AuthUtil.login with the device model, app version
 * and OS version. The result returns through the onAuthListener callbacks, and onLogin opens
 * SpecialMainActivity. AuthAccountActivity's account link sets the "reLogin" extra, which
 * suppresses the automatic login.
 */
package com.cmcc.jx.ict.ganzhoushizhi.auth;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cmcc.jx.ict.ganzhoushizhi.BaseActivity;
import com.cmcc.jx.ict.ganzhoushizhi.ContactConfig;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.special.SpecialMainActivity;
import com.cmcc.jx.ict.ganzhoushizhi.util.Util;
import com.cmcc.jx.ict.ganzhoushizhi.widget.MyProgressDialog;

public class AuthLoginActivity extends BaseActivity implements
		AuthUtil.onAuthListener {
	private EditText mUsernameEditText;
	private EditText mPasswordEditText;
	private String reLogin;
	private String password;
	private Dialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		findViews();
		reLogin = getIntent().getStringExtra("reLogin");
		mUsernameEditText.setText(ContactConfig.User.getMobile());
		String savedPassword = ContactConfig.User.getPassword();
		// Automatic login happens only with a non-empty saved password and no "reLogin" extra. The
		// plain login button always calls wasOnClick.
		if (!TextUtils.isEmpty(savedPassword)) {
			mPasswordEditText.setText(savedPassword);
			if(TextUtils.isEmpty(reLogin))
			wasOnClick();
		}
		((TextView) findViewById(R.id.tv_account)).getPaint().setFlags(
				Paint.UNDERLINE_TEXT_FLAG);
	}

	private void findViews() {
		mUsernameEditText = (EditText) findViewById(R.id.et_username);
		mPasswordEditText = (EditText) findViewById(R.id.et_password);

		findViewById(R.id.btn_login).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						wasOnClick();
					}
				});

		findViewById(R.id.tv_account).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Cancels any visible login dialog before the account screen is opened
						// over this one.
						if (mProgressDialog != null
								&& mProgressDialog.isShowing())
							mProgressDialog.cancel();
						startActivity(new Intent(AuthLoginActivity.this,
								AuthAccountActivity.class));
					}
				});
	}

	@Override
	public void onLogin() {
		// Finishes this screen before opening SpecialMainActivity, so Back does not return to the
		// login screen.
		finish();
		if (mProgressDialog != null && mProgressDialog.isShowing())
			mProgressDialog.cancel();
		startActivity(new Intent(this, SpecialMainActivity.class));
	}

	@Override
	public void onLoginFailded(String cause) {
		if (mProgressDialog != null && mProgressDialog.isShowing())
			mProgressDialog.cancel();

		if (cause != null && !cause.equals(""))
			Toast.makeText(getApplicationContext(), cause, Toast.LENGTH_LONG)
					.show();
		else
			Toast.makeText(getApplicationContext(), "密码错误或网络条件不好，请检查后登录",
					Toast.LENGTH_LONG).show();
	}

	@Override
	public void onRegist() {

		if (mProgressDialog.isShowing())
			mProgressDialog.cancel();
	}

	@Override
	public void onError(String error) {
		if (mProgressDialog != null && mProgressDialog.isShowing())
			mProgressDialog.cancel();
		if (error != null && !error.equals(""))
			Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG)
					.show();
		else
			Toast.makeText(getApplicationContext(), "密码错误或网络条件不好，请检查后登录",
					Toast.LENGTH_LONG).show();
	}

	/**
	 * Only the username is checked for blank input, so an empty password still reaches
	 * AuthUtil.login. isDifferentUser is true when the typed username differs from the stored
	 * mobile number. If getAppVersionName throws NameNotFoundException, the stack trace is printed
	 * and no request is sent. The dialog stays showing until the user cancels it.
	 */
	private void wasOnClick() {
		String username = mUsernameEditText.getText().toString();
		password = mPasswordEditText.getText().toString();
		if (TextUtils.isEmpty(username.trim())) {
			Toast.makeText(getApplicationContext(), "用户名不能为空！",
					Toast.LENGTH_LONG).show();
			return;
		} else {

			mProgressDialog = MyProgressDialog.createLoadingDialog(
					AuthLoginActivity.this, "正在登录中，请耐心等待...");
			mProgressDialog.setCancelable(true);
			mProgressDialog.show();
			try {
				boolean isDifferentUser = !username.equals(ContactConfig.User
						.getMobile());
				AuthUtil.getInstance(getApplicationContext()).login(username,
						password, Util.Device.getModel(),
						Util.getAppVersionName(this),
						Util.Device.getVersion(), isDifferentUser,
						this);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

		}

	}
}

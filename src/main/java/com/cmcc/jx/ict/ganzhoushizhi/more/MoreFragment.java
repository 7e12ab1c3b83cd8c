/*
 * Builds a settings screen that shows the user's name, mobile number, SMS priority and
 * logon-protection state from ContactConfig, loads the avatar, and routes row and dialog button
 * taps through one onClick switch. The avatar comes from an asynchronous employee query by mobile
 * number. That query runs again whenever a local "avatar update" broadcast arrives, and the last
 * returned cursor is kept so onDestroy can close it. Three dialogs are built lazily and register
 * their buttons back to this fragment: SMS priority, setting a password with an SMS code and a
 * 60-second resend timer, and confirming the password to turn logon protection on.
 */
package com.cmcc.jx.ict.ganzhoushizhi.more;

import android.app.Dialog;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cmcc.jx.ict.ganzhoushizhi.ContactConfig;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.auth.AuthAccountActivity;
import com.cmcc.jx.ict.ganzhoushizhi.auth.AuthUtil;
import com.cmcc.jx.ict.ganzhoushizhi.auth.bean.Result;
import com.cmcc.jx.ict.ganzhoushizhi.contact.ContactCommonActivity;
import com.cmcc.jx.ict.ganzhoushizhi.provider.ProviderHandler;
import com.cmcc.jx.ict.ganzhoushizhi.qrCode.CaptureActivity;
import com.cmcc.jx.ict.ganzhoushizhi.special.AttachInfoActivity;
import com.cmcc.jx.ict.ganzhoushizhi.special.moduleaction.ActionManageActivity;
import com.cmcc.jx.ict.ganzhoushizhi.util.Util;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class MoreFragment extends Fragment implements View.OnClickListener {
	private TextView mNameTextView;
	private TextView mMobileTextView;
	private TextView mPriorityTextView;
	private ToggleButton mLogonToggleButton;
	private ImageView mAvatarImageView;

	private ProviderHandler mProviderHandler = null;
	/**
	 * Holds the most recent cursor from the avatar query so onDestroy can close it; each new query
	 * result replaces it.
	 */
	private Cursor cursor = null;

	/**
	 * The dialogs and the code button stay null until the matching row or toggle is first tapped,
	 * then are created once and reused.
	 */
	private Dialog mDialog;
	private Dialog mSetPWDialog;
	private Button mCodeButton;
	private Dialog mConfirmPWDDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_more, container, false);
		findViews(v);
		mNameTextView.setText(ContactConfig.User.getName());
		mMobileTextView.setText(ContactConfig.User.getMobile());
		// Priority 0 shows the mobile-number-first label and any other value shows the
		// group-short-number-first label, matching the 0 and 1 written by the priority dialog.
		mPriorityTextView.setText(ContactConfig.SMS.getPriority() == 0 ? "手机长号优先"
				: "集团短号优先");
		mLogonToggleButton.setChecked(ContactConfig.Auth.isLogon());
		
		mProviderHandler = new ProviderHandler(new AsyncQueryHandler(
				getActivity().getContentResolver()) {

			@Override
			protected void onQueryComplete(int token, Object cookie, Cursor c) {
			    cursor = c;
				// Only the first row is read, and a null or empty blob leaves the image the view
				// already shows, so a reload without avatar data keeps the previous picture.
				if(c != null && c.moveToNext()){
					byte[] data = c.getBlob(c.getColumnIndex("avatar"));
					if (data != null && data.length != 0){
						mAvatarImageView.setImageBitmap(Util.toRoundBitmap(BitmapFactory
							.decodeByteArray(data, 0, data.length)));
					}
				}
			}
		});
		mProviderHandler.asyncQueryEmployeeDetailByNumber(ContactConfig.User
				.getMobile());
		
		// The receiver is registered here and removed in onDestroy, so the avatar is re-queried
		// whenever this local broadcast is sent while the fragment exists.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mAvatarUpdateReceiver, new IntentFilter("avatar update"));
		
		return v;
	}

	private void findViews(View v) {
		mNameTextView = (TextView) v.findViewById(R.id.tv_name);
		mMobileTextView = (TextView) v.findViewById(R.id.tv_mobile);
		mPriorityTextView = (TextView) v.findViewById(R.id.tv_priority);
		mAvatarImageView = (ImageView) v.findViewById(R.id.iv_avatar);

		v.findViewById(R.id.layout_info).setOnClickListener(this);
		v.findViewById(R.id.layout_attach).setOnClickListener(this);
		v.findViewById(R.id.layout_follow).setOnClickListener(this);
		v.findViewById(R.id.layout_action).setOnClickListener(this);
		v.findViewById(R.id.layout_daily).setOnClickListener(this);
		v.findViewById(R.id.layout_plugins).setOnClickListener(this);
		v.findViewById(R.id.layout_qrcode).setOnClickListener(this);
		v.findViewById(R.id.layout_apps).setOnClickListener(this);
		v.findViewById(R.id.layout_aboutus).setOnClickListener(this);
		v.findViewById(R.id.layout_life_server).setOnClickListener(this);
		v.findViewById(R.id.layout_callerdisplay_settings).setOnClickListener(this);
		v.findViewById(R.id.layout_datasync_settings).setOnClickListener(this);
		v.findViewById(R.id.layout_mutlisms_settings).setOnClickListener(this);
		v.findViewById(R.id.layout_excharge).setOnClickListener(this);
		v.findViewById(R.id.layout_share).setOnClickListener(this);
		v.findViewById(R.id.layout_mail_settings).setOnClickListener(this);
		
		mLogonToggleButton = (ToggleButton) v.findViewById(R.id.tb_logon);
		mLogonToggleButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// One handler serves the fragment's rows and the buttons of every lazily built dialog,
		// since each dialog registers this fragment as its click listener.
		switch (v.getId()) {
		case R.id.layout_action:
			startActivity(new Intent(getActivity(), ActionManageActivity.class));
			break;
		// These three ids belong to the priority dialog, so mDialog has already been created by
		// the time they can be clicked.
		case R.id.layout_mobile:
			ContactConfig.SMS.setPriority(0);
			mPriorityTextView.setText("手机长号优先");
			mDialog.dismiss();
			break;
		case R.id.layout_short:
			ContactConfig.SMS.setPriority(1);
			mPriorityTextView.setText("集团短号优先");
			mDialog.dismiss();
			break;
		case R.id.layout_cancel:
			mDialog.dismiss();
			break;
		// For the password-setting dialog, the code field, then both password fields, then their
		// equality are checked, and the first failure shows a message and leaves the dialog open.
		case R.id.btn_logon_01_code:
			getCaptcha();
			break;
		case R.id.btn_logon_01_cancle:
			mSetPWDialog.dismiss();
			break;
		case R.id.btn_logon_01_ok:
			String pwd1 = ((EditText) mSetPWDialog.findViewById(R.id.et_pwd_01))
					.getText().toString();
			String pwd2 = ((EditText) mSetPWDialog.findViewById(R.id.et_pwd_02))
					.getText().toString();
			String code = ((EditText) mSetPWDialog.findViewById(R.id.et_code))
					.getText().toString();
			if(TextUtils.isEmpty(code.trim()) && getActivity() != null){
				Toast.makeText(getActivity(), "请输入验证码!", Toast.LENGTH_LONG).show();
				break;
			}
			if((TextUtils.isEmpty(pwd1.trim()) || TextUtils.isEmpty(pwd2.trim())) && getActivity() != null){
                Toast.makeText(getActivity(), "请输入密码!", Toast.LENGTH_LONG).show();
			    break;
			}
			if(!pwd1.equals(pwd2) && getActivity() != null){
                Toast.makeText(getActivity(), "2次输入的密码不一致!", Toast.LENGTH_LONG).show();
			    break;
			}
			
			// The mobile number, new password, SMS code and the device IMEI and IMSI go to
			// AuthUtil. A successful registration resets the toggle and the logon flag to off, so
			// protection still has to be switched on through the confirm dialog.
			AuthUtil.getInstance(getActivity()).addPassword(ContactConfig.User.getMobile(), pwd1, code, Util.Device
					.getTelephoneIMEI(getActivity()),
					Util.Device.getTelephoneIMSI(getActivity()), new AuthUtil.onAuthListener() {

						@Override
						public void onRegist() {
							mLogonToggleButton.setChecked(false);
							ContactConfig.Auth.setLogon(false);
							mSetPWDialog.dismiss();
						}

						@Override
						public void onLogin() {
						}

						@Override
						public void onLoginFailded(String code) {
							mSetPWDialog.dismiss();
						}

						@Override
						public void onError(String error) {
							Toast.makeText(getActivity(), error,
									Toast.LENGTH_LONG).show();
							mSetPWDialog.dismiss();
						}
					});
			break;
		case R.id.btn_logon_02_cancle:
			mConfirmPWDDialog.dismiss();
			break;
		// The confirm dialog compares the typed password with the one stored in ContactConfig.
		// Only a match turns protection on, and a mismatch clears the field for another try.
		case R.id.btn_logon_02_ok:
			String pwd = ((EditText) mConfirmPWDDialog
					.findViewById(R.id.et_password)).getText().toString();
			if(TextUtils.isEmpty(pwd.trim()) && getActivity() != null){
                Toast.makeText(getActivity(), "请输入密码!", Toast.LENGTH_LONG).show();
			    break;
			}
			if(pwd.equals(ContactConfig.User.getPassword())){
				mConfirmPWDDialog.dismiss();
				mLogonToggleButton.setChecked(true);
				ContactConfig.Auth.setLogon(true);
			}else{
				Toast.makeText(getActivity(), "您的密码不正确...", Toast.LENGTH_LONG).show();
				((EditText) mConfirmPWDDialog.findViewById(R.id.et_password))
				  .setText("");
			}
			break;
		case R.id.layout_info:
			startActivity(new Intent(getActivity(),
					PersonalInformationActivity.class));
			break;
		case R.id.layout_attach:
			startActivity(new Intent(getActivity(), AttachInfoActivity.class));
			break;
		case R.id.layout_follow:
			startActivity(new Intent(getActivity(),
					ContactCommonActivity.class));
			break;
		case R.id.layout_life_server:

			// If the package is installed, its launch intent is started; otherwise a view intent
			// opens a web download page.
			if (chekPackageName()) {
				Intent LaunchIntent = getActivity().getPackageManager()
						.getLaunchIntentForPackage(
								"com.jx.cmcc.ict.ibelieve");

				startActivity(LaunchIntent);
			} else {

				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				Uri content_url = Uri.parse("http://download.example/app");
				intent.setData(content_url);
				startActivity(intent);
			}
			break;
		case R.id.layout_daily:
			startActivity(new Intent(getActivity(), DailyActivity.class));
			break;
		case R.id.layout_qrcode:
			startActivity(new Intent(getActivity(), CaptureActivity.class));
			break;
		case R.id.layout_plugins:
			startActivity(new Intent(getActivity(), PluginActivity.class));
			break;
		case R.id.layout_apps:
			startActivity(new Intent(getActivity(), AppCategoryActivity.class));
			break;
		case R.id.layout_callerdisplay_settings:
			startActivity(new Intent(getActivity(), CallerDisplaySettingsActivity.class));
			break;
		case R.id.layout_mutlisms_settings:
			if (mDialog == null) {
				mDialog = new Dialog(getActivity(), R.style.dialog);
				mDialog.setContentView(R.layout.alert_mutlisms_priority);
				mDialog.setCancelable(true);
				mDialog.setCanceledOnTouchOutside(true);
				mDialog.findViewById(R.id.layout_mobile).setOnClickListener(this);
				mDialog.findViewById(R.id.layout_short).setOnClickListener(this);
				mDialog.findViewById(R.id.layout_cancel).setOnClickListener(this);
			}
			mDialog.show();
			break;
		case R.id.layout_datasync_settings:
			startActivity(new Intent(getActivity(), DataSyncSettingsActivity.class));
			break;
		case R.id.layout_mail_settings:
			startActivity(new Intent(getActivity(), MailSettingsActivity.class));
			break;
		case R.id.layout_excharge:
			startActivity(new Intent(getActivity(), AuthAccountActivity.class));
			break;
		case R.id.tb_logon:
			// No password is set yet, so the set-password dialog opens and the toggle keeps
			// showing the stored setting. Only onRegist turns it off.
			if(!ContactConfig.Auth.isLogonEnabled()){
				if (mSetPWDialog == null) {
					mSetPWDialog = new Dialog(getActivity(), R.style.dialog);
					mSetPWDialog.setContentView(R.layout.alert_logon_01);
					mSetPWDialog.setCancelable(true);
					mSetPWDialog.setCanceledOnTouchOutside(true);
					mSetPWDialog.findViewById(R.id.btn_logon_01_cancle)
							.setOnClickListener(this);
					mSetPWDialog.findViewById(R.id.btn_logon_01_ok)
							.setOnClickListener(this);
					mCodeButton = (Button) mSetPWDialog.findViewById(R.id.btn_logon_01_code);
					mCodeButton.setOnClickListener(this);
				}
				mSetPWDialog.show();
                ((ToggleButton) v).setChecked(ContactConfig.Auth.isLogon());
				break;
			}
			// A password exists at this point. A tap that checked the toggle opens the confirm
			// dialog and unchecks it again, since only a correct password may set it. A tap that
			// unchecked it turns protection off at once.
			if(((ToggleButton) v).isChecked()){
				if (mConfirmPWDDialog == null) {
					mConfirmPWDDialog = new Dialog(getActivity(), R.style.dialog);
					mConfirmPWDDialog.setContentView(R.layout.alert_logon_02);
					mConfirmPWDDialog.setCancelable(true);
					mConfirmPWDDialog.setCanceledOnTouchOutside(true);
					mConfirmPWDDialog.findViewById(R.id.btn_logon_02_cancle)
							.setOnClickListener(this);
					mConfirmPWDDialog.findViewById(R.id.btn_logon_02_ok)
							.setOnClickListener(this);
				}
				mConfirmPWDDialog.show();
				((ToggleButton) v).setChecked(false);
				break;
			}
			ContactConfig.Auth.setLogon(false);
			break;
		case R.id.layout_share:
			startActivity(new Intent(getActivity(), ShareActivity.class));
			break;
			

		case R.id.layout_aboutus:

			startActivity(new Intent(getActivity(), AboutUsActivity.class));
			break;

		default:
			break;
		}
	}
	
	//The used package name "com.jx.cmcc.ict.ibelieve"  
	private boolean chekPackageName(){
		// Scans the installed packages and stops at the first one whose name matches; an empty
		// list returns false.
		boolean isAppInstalled = false;
		
		PackageManager pm =getActivity().getPackageManager();
		List<PackageInfo> packs = pm.getInstalledPackages(0);
		
		for (PackageInfo info : packs){

			if("com.jx.cmcc.ict.ibelieve".equals(info.applicationInfo.packageName)){
				isAppInstalled=true;
				break;
			}
			
		}
		
		return isAppInstalled;
	}
	
	/**
	 * Requests an SMS code for the user's mobile number. The reply is parsed as a Result: code "0"
	 * starts the resend countdown, any other code shows the server's message, and a network
	 * failure shows a fixed message.
	 */
	private void getCaptcha(){
		AuthUtil.getInstance(getActivity()).getMessageAuthenticationCode(ContactConfig.User.getMobile(), new Response.Listener<String>(){

			@Override
			public void onResponse(String response) {
				Gson gson = new Gson();
				Result mResult = gson.fromJson(response, new TypeToken<Result>(){}.getType());
				if(mResult.getResult_code().equals("0")){
					mTimer.start();
				}else{
					Toast.makeText(getActivity(), mResult.getResult_msg(), Toast.LENGTH_LONG).show();
				}
			}		
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(getActivity(), "获取验证码失败！", Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/**
	 * Runs for 60 seconds and ticks each second. Each tick disables the code button and shows the
	 * whole seconds left, for example 42,500 ms gives 42. onFinish restores the label and
	 * re-enables the button. mCodeButton is set by then, because the timer starts only from
	 * getCaptcha, which is called only from the set-password dialog's code button.
	 */
	private CountDownTimer mTimer = new CountDownTimer(60000, 1000) {
		@Override
		public void onTick(long millisUntilFinished) {
			mCodeButton.setEnabled(false);
			mCodeButton.setText(millisUntilFinished / 1000 + "秒后重新获取");
		}

		@Override
		public void onFinish() {
			mCodeButton.setText("获取验证码");
			mCodeButton.setEnabled(true);
		}
	};
	
	/**
	 * Re-runs the same employee query, so onQueryComplete replaces the stored cursor and redraws
	 * the avatar.
	 */
	private BroadcastReceiver mAvatarUpdateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			mProviderHandler.asyncQueryEmployeeDetailByNumber(ContactConfig.User
					.getMobile());
		}
	};
	
	/**
	 * The cursor is closed only if it is still open, and the receiver is removed before the
	 * superclass teardown.
	 */
	@Override
	public void onDestroy() {
	    if(cursor != null && !cursor.isClosed()){
	        cursor.close();
	    }
	    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mAvatarUpdateReceiver);
	    super.onDestroy();
	}
}

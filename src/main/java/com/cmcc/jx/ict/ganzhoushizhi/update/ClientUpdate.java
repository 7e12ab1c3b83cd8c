/*
 * Asks the server for the newest version record for the signed-in mobile number, compares its
 * version string with the installed version name, and then either opens an update dialog or
 * reports that nothing is newer. The Volley request goes on the shared request queue, and its
 * listener does the parsing and the comparison. The dialog, once built, is kept in mDialog and
 * reused. Accepting it hands the download to ClientUpdateService, with the file URL passed as the
 * "url" extra.
 */
package com.cmcc.jx.ict.ganzhoushizhi.update;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.cmcc.jx.ict.ganzhoushizhi.ContactApplication;
import com.cmcc.jx.ict.ganzhoushizhi.ContactConfig;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.update.bean.UpdateBean;
import com.cmcc.jx.ict.ganzhoushizhi.util.URLHandler;
import com.cmcc.jx.ict.ganzhoushizhi.util.Util;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

public class ClientUpdate {

	private Activity activity;
	/**
	 * When true, the "already latest" toast is suppressed, so a silent check shows something only
	 * if an update exists.
	 */
	private boolean isShowingDialog = false;
	private Dialog mDialog;

	public ClientUpdate(Activity activity, boolean isShowingDialog) {
		this.activity = activity;
		this.isShowingDialog = isShowingDialog;
	}

	/**
	 * The result arrives later on the listener. The error listener is empty, so a network failure
	 * gives no feedback.
	 */
	public void update() {
		Map<String, String> map = new HashMap<String, String>();
		map.put("method", "getVersionByMobile");
		map.put("mobile_no", ContactConfig.User.getMobile());
		Request<?> mRequest = new StringRequest(URLHandler.getRequest("User",
				map), new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				if(response != null){
					Gson gson = new Gson();
					UpdateBean updateBean = gson.fromJson(response,
							new TypeToken<UpdateBean>() {
							}.getType());

					try {
						if (isClientShouldUpdate(
								updateBean.getVersion_code(),
								Util.getAppVersionName(activity))) {

							// The dialog is offered only while no download is running.
							if (!Util
									.isServiceRunning(
											activity,
											ClientUpdateService.class.getName())) {
								showUpdateDetailDialog(updateBean);
							}

						} else {
							if (!isShowingDialog) {
								Toast.makeText(activity, "亲，您已经是最新版本了",
										Toast.LENGTH_LONG).show();
							}
						}
					} catch (PackageManager.NameNotFoundException e) {
						// The check then ends without showing anything.
						e.printStackTrace();
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		});
		ContactApplication.getRequestQueue().add(mRequest);
	}

	// 判断是否需要更新
	private boolean isClientShouldUpdate(String serverVersion, String version) {
		// Equal strings mean no update. Otherwise the dot-separated segments are compared left to
		// right, and the first one that differs decides.
		if (!serverVersion.equals(version)) {
			String[] versionStr = version.split("\\.");
			String[] serverVersionStr = serverVersion.split("\\.");
			for (int i = 0; i < serverVersionStr.length; i++) {
				// 本地版本号段数较少时视为需要更新
				if (i >= versionStr.length) {
					return true;
				}
				// 按数值比较各段，位数多者为大
				int result = serverVersionStr[i].length() != versionStr[i].length()
						? serverVersionStr[i].length() - versionStr[i].length()
						: serverVersionStr[i].compareTo(versionStr[i]);
				// Example: server "1.10" against local "1.9". The first segments match, then "10"
				// is longer than "9", so result is 1 and an update is reported, even though "10"
				// sorts before "9" as plain text.
				if (result < 0) {
					return false;
				}
				if (result > 0) {
					return true;
				}
			}
			// Reached when every server segment matches the local one; because the full strings
			// differ, an update is still reported.
			return true;
		} else {
			return false;
		}
	}

	private void showUpdateDetailDialog(final UpdateBean updateBean) {
		// The dialog is built once per ClientUpdate. Later calls show it again with the text and
		// download path of the first UpdateBean it was built from.
		if(mDialog == null){
			mDialog = new Dialog(activity,R.style.dialog);
			mDialog.setContentView(R.layout.alert_01);
			mDialog.setCancelable(true);
			((TextView)mDialog.findViewById(R.id.tv_alert_title)).setText("软件更新");
			((TextView)mDialog.findViewById(R.id.tv_alert_content)).setText(updateBean.getUpdate_content());
			mDialog.findViewById(R.id.btn_alert_cancle).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mDialog.dismiss();
				}
			});
			mDialog.findViewById(R.id.btn_alert_ok).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The full APK URL is made from a fixed base plus the server's file_path, and
					// it replaces the service's default URL.
					activity.startService(new Intent(activity, 
							ClientUpdateService.class).putExtra("url", "http://203.0.113.1:9090/gzsns/"+updateBean.getFile_path()));
					mDialog.dismiss();
				}
			});
		}
		
		mDialog.show();
	}

}

// Stand-in for the Tencent QQ Open SDK class com.tencent.tauth.Tencent (not served by any registry).
// It behaves as on a phone without QQ: shareToQQ records its request (lastShareParams) and reports
// an error to the listener; no activity result is ever handled.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Tencent {

	/** Error code given when QQ is not available. */
	public static final int ERROR_QQ_NOT_INSTALLED = -6;

	/** The parameters of the last shareToQQ call, for inspection. */
	public static Bundle lastShareParams;

	private final String appId;

	private Tencent(String appId) {
		this.appId = appId;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	public String getAppId() {
		return appId;
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		lastShareParams = params == null ? null : new Bundle(params);
		if (listener != null) {
			listener.onError(new UiError(ERROR_QQ_NOT_INSTALLED, "未安装QQ", null));
		}
	}

	public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
		return false;
	}

	public static boolean handleResultData(Intent data, IUiListener listener) {
		return false;
	}

	public void releaseResource() {
	}
}

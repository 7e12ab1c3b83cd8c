// Stand-in for the Tencent QQ Open SDK class com.tencent.tauth.Tencent (not served by any registry).
// It behaves as on a phone without QQ: shareToQQ records its request (lastShareParams) and reports
// an error to the listener; no activity result is ever handled.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Tencent {

	/** The parameters of the last shareToQQ call, for inspection. */
	public static Bundle lastShareParams;

	private Tencent() {
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		lastShareParams = params == null ? null : new Bundle(params);
		if (listener != null) {
			listener.onError(new UiError("未安装QQ"));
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

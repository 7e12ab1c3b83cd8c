// Stand-in for the WeChat SDK class com.tencent.mm.sdk.openapi.WXAPIFactory (not served by any registry).
// The api it makes behaves as on a phone without WeChat: nothing registers, sendReq records the
// request (lastSentReq) and returns false, and no intent is ever handed to a handler.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class WXAPIFactory {

	/** The request of the last sendReq call on any api, for inspection. */
	public static BaseReq lastSentReq;

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				return false;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				return false;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				lastSentReq = req;
				return false;
			}
		};
	}
}

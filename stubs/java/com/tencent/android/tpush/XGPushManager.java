// Stand-in for the Tencent XG push SDK class com.tencent.android.tpush.XGPushManager (not served by
// any registry). It keeps the account it was asked to register; no push server is contacted.
package com.tencent.android.tpush;

import android.content.Context;

public class XGPushManager {

	/** The account of the last registerPush call, for inspection. */
	public static String registeredAccount;

	public static void registerPush(Context context, String account) {
		registeredAccount = account;
	}
}

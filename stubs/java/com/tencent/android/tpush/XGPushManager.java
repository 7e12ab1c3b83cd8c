// Stand-in for the Tencent XG push SDK class com.tencent.android.tpush.XGPushManager (not served by
// any registry). registerPush does nothing; no push server is contacted.
package com.tencent.android.tpush;

import android.content.Context;

public class XGPushManager {

	public static void registerPush(Context context, String account) {
	}
}

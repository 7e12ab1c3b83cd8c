// Stand-in for the Tencent Bugly SDK class com.tencent.bugly.crashreport.CrashReport (not served by
// any registry). initCrashReport does nothing; nothing is reported anywhere.
package com.tencent.bugly.crashreport;

import android.content.Context;

public class CrashReport {

	public static void initCrashReport(Context context, String appId, boolean isDebug) {
	}
}

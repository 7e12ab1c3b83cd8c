// Stand-in for the Tencent Bugly SDK class com.tencent.bugly.crashreport.CrashReport (not served by
// any registry). It keeps the app id it was initialised with; nothing is reported anywhere.
package com.tencent.bugly.crashreport;

import android.content.Context;

public class CrashReport {

	/** The app id of the last initCrashReport call, for inspection. */
	public static String appId;

	public static void initCrashReport(Context context, String appId, boolean isDebug) {
		CrashReport.appId = appId;
	}
}

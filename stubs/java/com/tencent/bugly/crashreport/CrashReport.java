// Stand-in for the Tencent Bugly SDK class com.tencent.bugly.crashreport.CrashReport (Maven Central
// serves it only as an Android archive, not a jar). initCrashReport does nothing; nothing is
// reported anywhere.
package com.tencent.bugly.crashreport;

import android.content.Context;

public class CrashReport {

	public static void initCrashReport(Context context, String appId, boolean isDebug) {
	}
}

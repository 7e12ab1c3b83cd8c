package com.selrilin.sdk.utils;

import android.util.Log;

import com.selrilin.sdk.CMChatConfig;

/**
 * 日志：按 CMChatConfig.APPConfig 的开关写到 logcat 和/或标准输出。
 */
public class MyLogger {
	private final String tag;

	private MyLogger(String tag) {
		this.tag = tag;
	}

	public static MyLogger getLogger(String tag) {
		return new MyLogger(tag);
	}

	public void d(String msg) {
		log(Log.DEBUG, msg);
	}

	public void w(String msg) {
		log(Log.WARN, msg);
	}

	public void e(String msg) {
		log(Log.ERROR, msg);
	}

	private void log(int priority, String msg) {
		if (CMChatConfig.APPConfig.isDebuggerEnabled()) {
			Log.println(priority, tag, String.valueOf(msg));
		}
		if (CMChatConfig.APPConfig.isSystemoutEnabled()) {
			System.out.println(tag + ": " + msg);
		}
	}
}

/*
 * Reads and writes SDK settings in a private SharedPreferences file, finding the Context on every
 * call through CMIMHelper's account manager. While that Context is null, getters return the
 * caller's default and writers do nothing. Writes use apply, so they are saved in the background
 * but later reads in the same process already see them.
 */
package com.selrilin.sdk.constants;

import android.content.Context;
import android.content.SharedPreferences;

import com.selrilin.sdk.manager.CMIMHelper;

/**
 * SDK 的持久配置（服务器地址、端口等），保存在 SharedPreferences 文件 "cmcc_im_sdk" 中。
 * Context 取自 CMAccountManager.init 传入的 Application Context；init 之前读取返回默认值、写入被忽略。
 */
public class SDKSharedPreferences {
	private static final String FILE_NAME = "cmcc_im_sdk";
	private static final String KEY_PORT = "cmcc-im-service-port";

	/**
	 * Looked up on every call rather than cached, so reads and writes start working as soon as the
	 * application context is set.
	 */
	private static SharedPreferences prefs() {
		Context context = CMIMHelper.getCmAccountManager().getApplicationContext();
		return context == null ? null : context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}

	public static void putString(String key, String value) {
		SharedPreferences sp = prefs();
		if (sp != null) {
			sp.edit().putString(key, value).apply();
		}
	}

	public static String getString(String key, String defValue) {
		SharedPreferences sp = prefs();
		return sp == null ? defValue : sp.getString(key, defValue);
	}

	public static void putPort(int port) {
		SharedPreferences sp = prefs();
		if (sp != null) {
			sp.edit().putInt(KEY_PORT, port).apply();
		}
	}

	public static int getPort(int defValue) {
		SharedPreferences sp = prefs();
		return sp == null ? defValue : sp.getInt(KEY_PORT, defValue);
	}

	public static void deletePort() {
		SharedPreferences sp = prefs();
		if (sp != null) {
			sp.edit().remove(KEY_PORT).apply();
		}
	}
}

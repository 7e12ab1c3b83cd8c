package com.selrilin.sdk.utils;

import android.text.TextUtils;

import com.selrilin.sdk.CMChatConfig;
import com.selrilin.sdk.constants.SDKSharedPreferences;

/**
 * 按 appkey 向适配服务器取服务器配置（JSON）：mrs（XMPP 服务器）、pafs（文件服务器）、hms（历史记录服务器）
 * 的地址，可带 port 与 domain（XMPP 域名）。取到后保存并记下所属 appkey。
 */
public class GetServerConfigTask extends HttpGetTask {
	private static final MyLogger sLogger = MyLogger.getLogger("GetServerConfigTask");
	/** 已保存的配置所属的 appkey */
	public static final String KEY_CONFIG_APPKEY = "cmcc-im-service-appkey";
	/** XMPP 域名（服务名），为空时使用 mrs 地址 */
	public static final String KEY_DOMAIN = "cmcc-im-service-domain";

	private final CMChatListener.OnCMListener mListener;

	public GetServerConfigTask(CMChatListener.OnCMListener listener) {
		this.mListener = listener;
	}

	@Override
	protected void onPostExecute(String result) {
		sLogger.d("config response:" + result);
		if (TextUtils.isEmpty(result)) {
			failed("连接服务器失败，请检查你的网络或稍后重试");
			return;
		}
		String mrs = SdkUtils.findJsonValue(result, "mrs");
		if (TextUtils.isEmpty(mrs)) {
			failed("获取服务器配置失败");
			return;
		}
		SDKSharedPreferences.putString("cmcc-im-service-mrs", mrs);
		SDKSharedPreferences.putString("cmcc-im-service-pafs", SdkUtils.findJsonValue(result, "pafs"));
		SDKSharedPreferences.putString("cmcc-im-service-hms", SdkUtils.findJsonValue(result, "hms"));
		SDKSharedPreferences.putString(KEY_DOMAIN, SdkUtils.findJsonValue(result, "domain"));
		String port = SdkUtils.findJsonValue(result, "port");
		if (port != null && port.matches("\\d{1,5}")) {
			SDKSharedPreferences.putPort(Integer.parseInt(port));
		}
		SDKSharedPreferences.putString(KEY_CONFIG_APPKEY, CMChatConfig.appKey);
		CMChatConfig.ServerConfig.clear();
		mListener.onSuccess();
	}

	private void failed(String error) {
		mListener.onFailed(error);
	}
}

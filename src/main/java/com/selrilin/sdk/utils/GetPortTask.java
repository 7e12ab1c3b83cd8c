package com.selrilin.sdk.utils;

import android.text.TextUtils;

import com.selrilin.sdk.constants.SDKSharedPreferences;

/**
 * 向适配服务器查询 XMPP 端口。响应为端口数字，或带 port 字段的 JSON；取到后保存，回调 onResult(port)，否则 onResult(-1)。
 */
public class GetPortTask extends HttpGetTask {
	private static final MyLogger sLogger = MyLogger.getLogger("GetPortTask");
	private final CMChatListener.OnPortListener mListener;

	public GetPortTask(CMChatListener.OnPortListener listener) {
		this.mListener = listener;
	}

	@Override
	protected void onPostExecute(String result) {
		sLogger.d("port response:" + result);
		int port = -1;
		if (!TextUtils.isEmpty(result)) {
			String value = result.trim();
			if (!value.matches("\\d+")) {
				value = SdkUtils.findJsonValue(value, "port");
			}
			if (value != null && value.matches("\\d{1,5}")) {
				port = Integer.parseInt(value);
				SDKSharedPreferences.putPort(port);
			}
		}
		mListener.onResult(port);
	}
}

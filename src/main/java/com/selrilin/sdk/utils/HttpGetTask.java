package com.selrilin.sdk.utils;

import android.os.AsyncTask;

/**
 * 后台执行一次 HTTP GET（execute(url)），正文交给子类的 onPostExecute；失败时为 null。
 */
public class HttpGetTask extends AsyncTask<String, Void, String> {

	@Override
	protected String doInBackground(String... params) {
		if (params == null || params.length == 0 || params[0] == null) {
			return null;
		}
		return HotPotHttpClient.get(params[0]);
	}
}

package com.selrilin.sdk.utils;

import android.os.AsyncTask;

/**
 * 后台执行一次 HTTP GET（execute(url)），正文交给子类的 onPostExecute；失败时为 null。
 */
public class HttpGetTask extends AsyncTask<String, Void, String> {

	@Override
	protected String doInBackground(String... params) {
		return HotPotHttpClient.get(params[0]);
	}
}

/*
 * AsyncTask whose copying runs in doInBackground on a worker thread, while onPreExecute,
 * onProgressUpdate and onPostExecute touch the views on the UI thread. Bytes go into a .download
 * temp file that is renamed to the final name only after a complete read. The execute parameters
 * are ignored; the URL and paths come from the constructor.
 */
package com.cmcc.jx.ict.ganzhoushizhi.emis;

import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.cmcc.jx.ict.ganzhoushizhi.widget.NumberProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an EMIS file to dirPath + localFileName, showing the percentage on the bar. When the
 * file is complete the open button is shown.
 */
public class DownloadAsync extends AsyncTask<String, Integer, Boolean> {
	private NumberProgressBar mBar;
	private String mUrl;
	private String mLocalFileName;
	private Button mOpenButton;
	private String mDirPath;

	public DownloadAsync(NumberProgressBar bar, String url, String localFileName,
			Button openButton, String dirPath) {
		mBar = bar;
		mUrl = url;
		mLocalFileName = localFileName;
		mOpenButton = openButton;
		mDirPath = dirPath;
	}

	@Override
	protected void onPreExecute() {
		mBar.setVisibility(View.VISIBLE);
		mBar.setProgress(0);
	}

	@Override
	protected Boolean doInBackground(String... params) {
		File dir = new File(mDirPath);
		if (!dir.exists() && !dir.mkdirs()) {
			return false;
		}
		File file = new File(dir, mLocalFileName);
		File temp = new File(dir, mLocalFileName + ".download");
		HttpURLConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			conn = (HttpURLConnection) new URL(mUrl).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			// getContentLength is -1 when the server sends no length; then no percentage is
			// published and the bar stays at 0 until success sets it to 100.
			long total = conn.getContentLength();
			in = conn.getInputStream();
			out = new FileOutputStream(temp);
			byte[] buffer = new byte[4096];
			long done = 0;
			int lastPercent = -1;
			int len;
			while ((len = in.read(buffer)) != -1) {
				// Checked once per chunk, so a cancel stops the copy at the next read, and the
				// finally block then deletes the partial temp file.
				if (isCancelled()) {
					return false;
				}
				out.write(buffer, 0, len);
				done += len;
				if (total > 0) {
					// done is a long so done * 100 cannot overflow on large files; e.g. 512000 of
					// 2048000 bytes gives 25.
					int percent = (int) (done * 100 / total);
					// Publishing only when the whole percent changes limits UI updates to about
					// 101 per download.
					if (percent != lastPercent) {
						lastPercent = percent;
						publishProgress(percent);
					}
				}
			}
			out.close();
			// Set to null so the finally block does not close the stream a second time.
			out = null;
			if (file.exists()) {
				file.delete();
			}
			return temp.renameTo(file);
		} catch (Exception e) {
			return false;
		} finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (Exception e) {
			}
			if (conn != null) {
				conn.disconnect();
			}
			if (temp.exists()) {
				temp.delete();
			}
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		mBar.setProgress(values[0]);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (result) {
			mBar.setProgress(100);
			mOpenButton.setVisibility(View.VISIBLE);
			mOpenButton.setEnabled(true);
		} else {
			Toast.makeText(mBar.getContext().getApplicationContext(), "下载失败",
					Toast.LENGTH_SHORT).show();
		}
	}
}

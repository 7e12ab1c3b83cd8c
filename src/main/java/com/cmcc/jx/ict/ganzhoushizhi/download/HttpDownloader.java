/*
 * Single blocking method that streams an HTTP body into a temporary file and renames it onto the
 * target only after the whole body has arrived.
 */
package com.cmcc.jx.ict.ganzhoushizhi.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL into a file. Call it off the main thread.
 */
public class HttpDownloader {

	/**
	 * Saves the body of url as dirPath + fileName (directories are created, an old file is
	 * replaced). Returns 0 on success, -1 on any failure (then no partial file is left).
	 */
	public int downFile(String url, String dirPath, String fileName) {
		HttpURLConnection conn = null;
		File dir = new File(dirPath);
		File target = new File(dir, fileName);
		// Writing to fileName.tmp first means an interrupted download never leaves a half-written
		// file under the target name.
		File tmp = new File(dir, fileName + ".tmp");
		try {
			if (!dir.exists() && !dir.mkdirs()) {
				return -1;
			}
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return -1;
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(tmp);
			try {
				byte[] buffer = new byte[4096];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
			} finally {
				out.close();
				in.close();
			}
			if (target.exists()) {
				target.delete();
			}
			// A failed rename is reported as -1, and the finally block below then removes the temp
			// file.
			return tmp.renameTo(target) ? 0 : -1;
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		} finally {
			// Runs on every path: after a successful rename tmp no longer exists, otherwise the
			// partial file is removed here.
			if (tmp.exists()) {
				tmp.delete();
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}

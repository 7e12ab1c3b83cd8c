/*
 * Saves the report of an uncaught exception as a text file and later posts those files to a
 * server. collectCrashInfo installs one instance as the process-wide default handler, chained to
 * whatever handler was there before. uncaughtException writes the report through saveCrashInfo and
 * then hands the exception on. uploadCrashLog is a separate pass that reads each .log file with
 * read, sends it with upload and deletes it only on HTTP 200, so a failed file is tried again on
 * the next pass. The log directory and SUFFIX are the state both halves share.
 */
package com.cmcc.jx.ict.ganzhoushizhi;

import android.content.Context;
import android.os.Build;

import com.cmcc.jx.ict.ganzhoushizhi.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Crash logs: an uncaught exception is written to a file under ContactContants.LOG_PATH before the
 * default handler ends the app; on the next start the saved logs are posted to
 * ContactContants.CONTACT_LOG_URL and each one the server accepts is deleted.
 */
public class ContactCrashHandler implements Thread.UncaughtExceptionHandler {

	/**
	 * Shared by the writer and the uploader: only files ending in it are sent, so other files in
	 * the log directory are left alone.
	 */
	private static final String SUFFIX = ".log";

	private final Context mContext;
	/**
	 * The handler in place before installation, possibly null; it is called after the report is
	 * written so the process still ends as it would have.
	 */
	private final Thread.UncaughtExceptionHandler mDefaultHandler;

	private ContactCrashHandler(Context context, Thread.UncaughtExceptionHandler defaultHandler) {
		mContext = context;
		mDefaultHandler = defaultHandler;
	}

	/** Installs the handler that saves this run's crash, in front of the current default one. */
	public static void collectCrashInfo(Context context) {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// Without this check, a second call would chain a new instance to the first one and every
		// crash would be written twice.
		if (current instanceof ContactCrashHandler) {
			return;
		}
		// The application context is kept because this handler lives for the whole process;
		// holding an activity would keep that activity alive.
		Thread.setDefaultUncaughtExceptionHandler(new ContactCrashHandler(context.getApplicationContext(), current));
	}

	/** Posts every saved log to the server on a background thread. */
	public static void uploadCrashLog() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// listFiles returns null when the directory does not exist, which is the case
				// until the first crash is saved.
				File[] logs = new File(ContactContants.LOG_PATH).listFiles();
				if (logs == null) {
					return;
				}
				for (File log : logs) {
					// The && chain short-circuits, so upload runs only for regular .log files and
					// delete runs only after upload returned true.
					if (log.isFile() && log.getName().endsWith(SUFFIX) && upload(log)) {
						log.delete();
					}
				}
			}
		}).start();
	}

	private static boolean upload(File log) {
		HttpURLConnection conn = null;
		try {
			byte[] body = read(log);
			conn = (HttpURLConnection) new URL(ContactContants.CONTACT_LOG_URL).openConnection();
			// Connect and read timeouts of 10 s and 15 s bound how long the background thread can
			// hang on one file.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(15000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
			// The whole file is already in memory, so its exact length is known and the body is
			// sent with a fixed length instead of in chunks.
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			// Only 200 counts as accepted; any other status, or any exception below, returns false
			// and the file is kept.
			return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static byte[] read(File file) throws java.io.IOException {
		InputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			// Copies in 4096-byte chunks until read returns -1 at end of file; the stream is
			// closed in finally even if reading fails.
			while ((len = in.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			return bos.toByteArray();
		} finally {
			in.close();
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			saveCrashInfo(thread, ex);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}

	private void saveCrashInfo(Thread thread, Throwable ex) throws java.io.IOException {
		Date now = new Date();
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		// One Date, now, feeds both the time line and the file name, so the two always match.
		pw.println("time=" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now));
		try {
			pw.println("app_version=" + Util.getAppVersionName(mContext));
		} catch (Exception e) {
			pw.println("app_version=");
		}
		pw.println("model=" + Build.MODEL);
		pw.println("os_version=" + Build.VERSION.RELEASE);
		pw.println("thread=" + thread.getName());
		// The stack trace, with its causes, follows the key=value header lines in the same text.
		ex.printStackTrace(pw);
		pw.flush();
		File dir = new File(ContactContants.LOG_PATH);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// The name includes milliseconds, so two crashes within the same second still get distinct
		// files.
		OutputStream out = new FileOutputStream(new File(dir, "crash-"
				+ new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(now) + SUFFIX));
		try {
			out.write(sw.toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}
}

package com.cmcc.jx.ict.ganzhoushizhi.mailbox;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

/**
 * 根据文件扩展名生成用其他应用打开本地文件的 Intent
 */
public class FileOpenSelect {
	/**
	 * Searched top to bottom before the platform map, so an entry here wins. Keys are lowercase
	 * because getMimeType lowercases the extension before comparing.
	 */
	private static final String[][] MIME_MAP = {
			{ "apk", "application/vnd.android.package-archive" },
			{ "txt", "text/plain" }, { "log", "text/plain" }, { "xml", "text/plain" },
			{ "htm", "text/html" }, { "html", "text/html" },
			{ "jpg", "image/*" }, { "jpeg", "image/*" }, { "png", "image/*" },
			{ "gif", "image/*" }, { "bmp", "image/*" },
			{ "mp3", "audio/*" }, { "wav", "audio/*" }, { "amr", "audio/*" }, { "ogg", "audio/*" },
			{ "mp4", "video/*" }, { "3gp", "video/*" }, { "avi", "video/*" },
			{ "pdf", "application/pdf" },
			{ "doc", "application/msword" },
			{ "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document" },
			{ "xls", "application/vnd.ms-excel" },
			{ "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" },
			{ "ppt", "application/vnd.ms-powerpoint" },
			{ "pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation" },
			{ "zip", "application/zip" }, { "rar", "application/x-rar-compressed" } };

	/**
	 * Returns an ACTION_VIEW intent for the file with the MIME type of its extension
	 * (any type when unknown), or null when the file does not exist.
	 */
	public static Intent openFile(Context context, String filePath) {
		if (filePath == null) {
			return null;
		}
		File file = new File(filePath);
		if (!file.exists() || !file.isFile()) {
			return null;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Needed when the caller starts the intent from a context that is not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file), getMimeType(file.getName()));
		return intent;
	}

	private static String getMimeType(String name) {
		// The last dot decides, so "report.final.DOCX" gives "DOCX", which is lowercased to "docx"
		// below.
		int dot = name.lastIndexOf('.');
		if (dot < 0) {
			return "*/*";
		}
		String ext = name.substring(dot + 1).toLowerCase(Locale.US);
		for (String[] pair : MIME_MAP) {
			if (pair[0].equals(ext)) {
				return pair[1];
			}
		}
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		return type != null ? type : "*/*";
	}
}

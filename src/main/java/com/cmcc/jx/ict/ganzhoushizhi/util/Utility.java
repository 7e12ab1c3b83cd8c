/*
 * Display helpers: a byte count as a readable size in steps of 1024, and the status bar height
 * read from the platform's dimension resource.
 */
package com.cmcc.jx.ict.ganzhoushizhi.util;

import android.content.Context;

import java.text.DecimalFormat;

/**
 * Display helpers: readable file sizes and the status bar height.
 */
public class Utility {

	/** Size in B, KB, MB or GB with up to two decimals, e.g. "1.5KB". */
	public static String getFileSize(long size) {
		DecimalFormat df = new DecimalFormat("#.##");
		// 1023 stays "1023B"; 1536 is below 1024*1024, so it becomes 1536/1024 = 1.5, shown as
		// "1.5KB".
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024 * 1024) {
			return df.format(size / 1024.0) + "KB";
		} else if (size < 1024L * 1024 * 1024) {
			return df.format(size / (1024.0 * 1024)) + "MB";
		}
		// Everything from 1024 MB upward, however large, is shown in GB.
		return df.format(size / (1024.0 * 1024 * 1024)) + "GB";
	}

	/** Height of the system status bar in pixels (0 when the system does not define it). */
	public static int getStatusBarHeight(Context context) {
		// Looked up by name in the android package; getIdentifier returns 0 when no such resource
		// exists.
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}
}

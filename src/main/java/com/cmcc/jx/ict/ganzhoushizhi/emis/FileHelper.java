/*
 * Thin wrapper over Environment: one method gives the external storage root path, the other its
 * mount state; the constructor takes a Context but keeps nothing.
 */
package com.cmcc.jx.ict.ganzhoushizhi.emis;

import android.content.Context;
import android.os.Environment;

/**
 * Where EMIS files are saved: the external storage ("SD card") root.
 */
public class FileHelper {

	public FileHelper(Context context) {
	}

	/**
	 * External storage root, without a trailing slash.
	 */
	public String SDCardPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/**
	 * Whether external storage is mounted and writable.
	 */
	public boolean SDCardState() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}

/*
 * Wraps android.util.Base64 with NO_WRAP, so the output never contains line breaks.
 */
package com.cmcc.jx.ict.ganzhoushizhi.util;

/**
 * Standard Base64 text (no line breaks) of binary data, e.g. encrypted request parameters.
 */
public class Base64 {

	public static String encode(byte[] data) {
		return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
	}
}

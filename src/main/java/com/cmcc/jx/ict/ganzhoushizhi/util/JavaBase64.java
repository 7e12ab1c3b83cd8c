/*
 * Thin wrapper over android.util.Base64. Encoding yields one unbroken line, and every decoding
 * failure becomes a checked IOException the caller has to handle.
 */
package com.cmcc.jx.ict.ganzhoushizhi.util;

import java.io.IOException;

/**
 * Standard Base64 with an offset/length encoder and a decoder that reports bad input as an
 * IOException.
 */
public class JavaBase64 {

	/** Base64 text (no line breaks) of len bytes of data from off. */
	public static String encode(byte[] data, int off, int len) {
		// NO_WRAP keeps the text on one line, so it can go into a request field unchanged; every 3
		// input bytes become 4 characters.
		return android.util.Base64.encodeToString(data, off, len, android.util.Base64.NO_WRAP);
	}

	/** The bytes of Base64 text; line breaks are allowed. */
	public static byte[] decode(String str) throws IOException {
		// Null is rejected here with an IOException rather than reaching the decoder.
		if (str == null) {
			throw new IOException("null Base64 input");
		}
		try {
			return android.util.Base64.decode(str, android.util.Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new IOException("bad Base64 input", e);
		}
	}
}

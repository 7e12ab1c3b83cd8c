/*
 * Encrypts a byte array with Triple-DES under KEY. Each call builds its own key spec and Cipher,
 * so no cipher object is kept or shared between calls.
 */
package com.cmcc.jx.ict.ganzhoushizhi.util;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Triple-DES (DESede/ECB/PKCS5Padding) encryption of request parameters with the key shared with
 * the company server.
 */
public class Des3 {

	private static final String ALGORITHM = "DESede";
	private static final String TRANSFORMATION = "DESede/ECB/PKCS5Padding";
	/** 24-byte key shared with the server. */
	public static final byte[] KEY = "GZSZ2015CONTACTS3DESKEY!".getBytes();

	/** The encrypted bytes, or null if encryption fails. */
	public static byte[] encryptMode(byte[] src) {
		try {
			SecretKey key = new SecretKeySpec(KEY, ALGORITHM);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key);
			// PKCS5 padding always adds 1 to 8 bytes to reach a multiple of the 8-byte block, so a
			// 10-byte input gives 16 bytes and an 8-byte input also gives 16.
			return cipher.doFinal(src);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Every failure ends here, so callers must check for null before using the result.
		return null;
	}
}

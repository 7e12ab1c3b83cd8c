/*
 * Read-only holder for a reply's result_code and result_msg; the fields have no setters, so they
 * are filled by deserialization.
 */
package com.cmcc.jx.ict.ganzhoushizhi.auth.bean;

/**
 * Plain server reply with a result code and message, e.g. for the verification-code request
 * ("0" = code sent).
 */
public class Result {

	private String result_code;
	private String result_msg;

	public String getResult_code() {
		return result_code;
	}

	public String getResult_msg() {
		return result_msg;
	}
}

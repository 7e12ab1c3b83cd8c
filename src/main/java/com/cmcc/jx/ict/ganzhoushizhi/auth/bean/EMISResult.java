/*
 * Plain holder for a result code, message and data string.
 */
package com.cmcc.jx.ict.ganzhoushizhi.auth.bean;

public class EMISResult {

	public String result_code;
	public String result_msg;
	public String result_data;
}

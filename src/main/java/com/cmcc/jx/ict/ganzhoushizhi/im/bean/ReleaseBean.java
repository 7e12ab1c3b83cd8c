/*
 * Holds only the result code and message of a server reply.
 */
package com.cmcc.jx.ict.ganzhoushizhi.im.bean;

public class ReleaseBean {
	public String result_code;
	public String result_msg;
}

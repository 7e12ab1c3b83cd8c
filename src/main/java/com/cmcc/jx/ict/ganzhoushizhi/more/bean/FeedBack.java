/*
 * Feedback response holding a result code and its description text.
 */
package com.cmcc.jx.ict.ganzhoushizhi.more.bean;

public class FeedBack
{
	//反馈响应码
	public String result_code;
	
	//反馈响应描述
	public String result_msg;

}

/*
 * Gson fills these public string fields by name when NewsActivity parses the news list reply.
 */
package com.cmcc.jx.ict.ganzhoushizhi.im.bean;

public class NewsBean {
	public String id;
	public String title;
	public String create_date;
	public String company_id;
	public String operator_name;
	public String content;
	public String company_name;
	public String isread;
}

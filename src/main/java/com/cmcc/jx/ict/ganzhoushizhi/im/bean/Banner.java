/*
 * Holds one banner record as public string fields, each left null until set.
 */
package com.cmcc.jx.ict.ganzhoushizhi.im.bean;

public class Banner {
	public String id;
	public String title;
	public String start_time;
	public String end_time;
	public String create_date;
	public String company_id;
	public String content;
}

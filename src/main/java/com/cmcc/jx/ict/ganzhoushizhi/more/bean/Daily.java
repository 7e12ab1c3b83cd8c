/*
 * Calendar event record: id, title, start and end, and an all-day flag.
 */
package com.cmcc.jx.ict.ganzhoushizhi.more.bean;

public class Daily
{
	public String id;
	/** 标题 */
	public String title;
	/** 是否是全天事件 */
	public boolean allDay;
	/** 事件开始时间 */
	public String start;
	/** 事件结束时间 */
	public String end;
}

package com.cmcc.jx.ict.ganzhoushizhi.emis.bean;

/**
 * Mirrors one <item> element like the sample below.
 */
public class Category {
	//	<item>
	//			<type>01</type>
	//			<name>新闻速递</name>
	//			<order>0</order>
	//	</item>
	public String type;
	public String name;
	public String logo;
	public int orderid;
}

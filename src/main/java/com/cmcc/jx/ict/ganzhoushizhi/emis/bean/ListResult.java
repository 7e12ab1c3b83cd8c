/*
 * Holds one decoded list reply: a result code and message plus a list of Material entries, each
 * carrying its display fields as plain strings.
 */
package com.cmcc.jx.ict.ganzhoushizhi.emis.bean;

import java.util.List;

public class ListResult {

	public String result_code;
//	"result_msg": "成功",
	public String result_msg;
	public List<Material> result_data;
	
	public class Material {
		public String date;
		public String subject;
		public String smallPic;
		public String Department;
		public String position;
		public String author;
		public String unid;
		public String readCount;
		public String siblings;
		public String noteid;
	}
}

/*
 * Gson target for the read-list reply: a result code and message, plus one Detail entry per
 * person.
 */
package com.cmcc.jx.ict.ganzhoushizhi.im.bean;

import java.util.List;

public class ReadListBean {
	public String result_code;
	public String result_msg;
	public List<Detail> readList;

	/**
	 * Inner, non-static class; NewsReadListActivity files each entry by whether isread equals 已读.
	 */
	public class Detail {
		public String employee_id;
		public String name;
		public String readtime;
		public String isread;// 已读/未读
		public String department_name;
	}

}

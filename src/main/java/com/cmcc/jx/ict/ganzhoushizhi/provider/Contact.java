package com.cmcc.jx.ict.ganzhoushizhi.provider;

import android.net.Uri;

/**
 * 联系人表
 *
 */
public class Contact
{
	/**
	 * Column names of the contact table. contact_id is declared unique in ContactDatabaseHelper,
	 * so a second row with the same contact_id fails to insert.
	 */
	public static final String TABLE_NAME = "contact";

	/**
	 * _id integer primary key autoincrement
	 */
	public static final String KEY_ID = "_id";

	/**
	 * department_id text
	 */
	public static final String KEY_DEPARTMENT_ID = "department_id";

	/**
	 * department_name text
	 */
	public static final String KEY_DEPARTMENT_NAME = "department_name";

	/**
	 * parent_id text
	 */
	public static final String KEY_PARENT_ID = "parent_id";

	/**
	 * contact_id text
	 */
	public static final String KEY_CONTACT_ID = "contact_id";

	/**
	 * contact_name text
	 */
	public static final String KEY_CONTACT_NAME = "contact_name";

	/**
	 * type text
	 */
	public static final String KEY_TYPE = "type";

	/**
	 * company_id text
	 */
	public static final String KEY_COMPANY_ID = "company_id";

	/**
	 * mobile text
	 */
	public static final String KEY_MOBILE = "mobile";

	/**
	 * short text
	 */
	public static final String KEY_SHORT = "short";

	/**
	 * home text
	 */
	public static final String KEY_HOME = "home";

	/**
	 * email text
	 */
	public static final String KEY_EMAIL = "email";

	/**
	 * post text
	 */
	public static final String KEY_POST = "post";

	/**
	 * The constant is named KEY_COMMON, but the column it names is "imvaild".
	 */
	public static final String KEY_COMMON = "imvaild";

	/**
	 * lastname_py text
	 */
	public static final String KEY_LASTNAME_PY = "lastname_py";

	/**
	 * lastname_num text
	 */
	public static final String KEY_LASTNAME_NUM = "lastname_num";
	
	/**
	 * name_py text
	 */
	public static final String KEY_NAME_PY = "name_py";
	
	/**
	 * name_num text
	 */
	public static final String KEY_NAME_NUM = "name_num";
	
	/**
	 * mobile_isdisplay text
	 */
	public static final String KEY_MOBILE_IS_DISPLAY = "mobile_isdisplay";
	
	/**
	 * rank text
	 */
	public static final String KEY_RANK = "rank";
	
	/**
	 * 头像
	 */
	public static final String KEY_AVATAR = "avatar";
	
	/**
	 * 是否注册过
	 */
	public static final String KEY_IS_REGIST = "is_regist";

	/**
	 * 是否可见
	 */
	public static final String KEY_IS_VISIBILITY = "is_visibility";
	
	/**
	 * reserve_1 text
	 */
	public static final String KEY_RESERVE_1 = "reserve_1";

	/**
	 * reserve_2 text
	 */
	public static final String KEY_RESERVE_2 = "reserve_2";

	/**
	 * reserve_3 text
	 */
	public static final String KEY_RESERVE_3 = "reserve_3";

	/**
	 * reserve_4 text
	 */
	public static final String KEY_RESERVE_4 = "reserve_4";

	/**
	 * reserve_5 text
	 */
	public static final String KEY_RESERVE_5 = "reserve_5";
	
	/**
	 * reserve_6 text
	 */
	public static final String KEY_RESERVE_6 = "reserve_6";
	
	/**
	 * reserve_7 text
	 */
	public static final String KEY_RESERVE_7 = "reserve_7";

	/**
	 * order_id text
	 */
	public static final String KEY_ORDER_ID = "order_id";
	
	/**
	 * Authority Uri with "contact" appended as the path.
	 */
	public static Uri CONTENT_URI = Uri.withAppendedPath(ContactProvider.AUTHORITY_URI, TABLE_NAME);

    /**
     * 所有员工
     */
	public static Uri CONTENT_EMPLOYEE_URI = Uri.withAppendedPath(ContactProvider.AUTHORITY_URI, TABLE_NAME + "/2");

	/**
	 * 所有部门
	 */
	public static Uri CONTENT_DEPARTMENT_URI = Uri.withAppendedPath(ContactProvider.AUTHORITY_URI, TABLE_NAME + "/1");
}

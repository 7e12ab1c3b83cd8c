package com.cmcc.jx.ict.ganzhoushizhi.provider;

import android.net.Uri;

/**
 * Column names of the company table. Every column except _id is text.
 */
public class Company
{
	public static final String TABLE_NAME = "company";

	/**
	 * _id integer primary key autoincrement
	 */
	public static final String KEY_ID = "_id";

	/**
	 * type text
	 */
	public static final String KEY_TYPE = "type";

	/**
	 * company id
	 */
	public static final String KEY_COMPANY_ID = "company_id";

	/**
	 * company name
	 */
	public static final String KEY_COMPANY_NAME = "company_name";

	/**
	 * 是否被锁定
	 */
	public static final String KEY_LOCKED = "lock";

	/**
	 * Authority Uri with "company" appended as the path.
	 */
	public static Uri CONTENT_URI = Uri.withAppendedPath(ContactProvider.AUTHORITY_URI, TABLE_NAME);

}

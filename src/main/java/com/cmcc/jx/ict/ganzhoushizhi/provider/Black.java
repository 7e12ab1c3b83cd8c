/*
 * Column names and content URI for the blacklist table, whose rows hold a number, a count and an
 * area code; CONTENT_URI appends the table name to ContactProvider.AUTHORITY_URI.
 */
package com.cmcc.jx.ict.ganzhoushizhi.provider;

import android.net.Uri;

public class Black
{
	public static final String TABLE_NAME = "black";

	/**
	 * _id integer primary key autoincrement
	 */
	public static final String KEY_ID = "_id";

	/**
	 * number text
	 */
	public static final String KEY_NUMBER = "number";

	/**
	 * count text
	 */
	public static final String KEY_COUNT = "count";

	/**
	 * areacode
	 */
	public static final String KEY_AREA_CODE = "areacode";

	public static Uri CONTENT_URI = Uri.withAppendedPath(ContactProvider.AUTHORITY_URI, TABLE_NAME);
}

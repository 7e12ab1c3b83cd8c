package com.cmcc.jx.ict.ganzhoushizhi.provider;

import android.net.Uri;

/**
 * Column names of the attach table. They must match the create table in
 * ContactDatabaseHelper.onCreate.
 */
public class Attach
{
	public static final String TABLE_NAME = "attach";

	/**
	 * _id integer primary key autoincrement
	 */
	public static final String KEY_ID = "_id";

	/**
	 * message_id text
	 */
	public static final String KEY_MESSAGEID = "message_id";

	/**
	 * path text
	 */
	public static final String KEY_PATH = "path";

	/**
	 * attachmentname text
	 */
	public static final String KEY_NAME = "attachmentname";

	/**
	 * attachmentsize text
	 */
	public static final String KEY_SIZE = "attachmentsize";

	/**
	 * The content Uri is the provider authority Uri with "attach" appended as its path.
	 */
	public static Uri CONTENT_URI = Uri.withAppendedPath(ContactProvider.AUTHORITY_URI, TABLE_NAME);
	
	
}

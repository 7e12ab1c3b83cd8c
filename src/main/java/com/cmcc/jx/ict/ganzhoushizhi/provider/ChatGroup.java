/*
 * Table and column names for group chats (group id, name, description, count, max and members),
 * matching the chatGroup table that ContactDatabaseHelper creates. CONTENT_URI is the table name
 * appended to the provider's authority URI.
 */
package com.cmcc.jx.ict.ganzhoushizhi.provider;

import android.net.Uri;

/**
 * 群聊表
 * 
 */
public class ChatGroup
{
	public static final String TABLE_NAME = "chatGroup";

	public static Uri CONTENT_URI = Uri.withAppendedPath(ContactProvider.AUTHORITY_URI, TABLE_NAME);
	/**
	 * _id integer primary key autoincrement
	 */
	public static final String KEY_ID = "_id";

	/**
	 * groupid text
	 */
	public static final String KEY_GROUP_ID = "groupid";

	public static final String KEY_GROUP_NAME = "groupname";

	public static final String KEY_DESCRIBE = "describe";

	public static final String KEY_COUNT = "count";

	public static final String KEY_MAX = "max";

	public static final String KEY_MEMBERS = "members";

}

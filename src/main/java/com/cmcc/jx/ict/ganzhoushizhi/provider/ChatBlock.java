/*
 * Names the chatblock table and its two columns, an auto-increment id and an address, and builds
 * the table's content URI under the provider authority.
 */
package com.cmcc.jx.ict.ganzhoushizhi.provider;

import android.net.Uri;

public class ChatBlock
{
	public static final String TABLE_NAME = "chatblock";

	/**
	 * _id integer primary key autoincrement
	 */
	public static final String KEY_ID = "_id";

	/**
	 * address text
	 */
	public static final String KEY_ADDRESS = "address";

	public static Uri CONTENT_URI = Uri.withAppendedPath(ContactProvider.AUTHORITY_URI, TABLE_NAME);
	
}

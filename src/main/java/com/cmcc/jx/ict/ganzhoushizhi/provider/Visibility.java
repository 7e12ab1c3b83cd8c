/*
 * Names the visibility table and its company_id, department_id and rank columns, and builds its
 * URI under ContactProvider.AUTHORITY_URI.
 */
package com.cmcc.jx.ict.ganzhoushizhi.provider;

import android.net.Uri;

public class Visibility{
	public static final String TABLE_NAME 			= "visibility";
	
	public static final String KEY_ID 				= "_id";
	public static final String KEY_COMPANY_ID 		= "company_id";
	public static final String KEY_DEPARTMENT_ID 	= "department_id";
	public static final String KEY_RANK 			= "rank";

	public static Uri CONTENT_URI = Uri.withAppendedPath(ContactProvider.AUTHORITY_URI,TABLE_NAME);
}

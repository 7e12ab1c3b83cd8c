/*
 * Names the version table and its columns, and builds the table URI by appending the table name to
 * ContactProvider.AUTHORITY_URI. ProviderHandler queries it by company_id.
 */
package com.cmcc.jx.ict.ganzhoushizhi.provider;

import android.net.Uri;

public class Version {
	public static final String TABLE_NAME 				= "version";
	
	public static final String KEY_ID 					= "_id";
	public static final String KEY_COMPANY_ID 			= "company_id";
	public static final String KEY_DEPARTMENT_VERSION 	= "department_version";
	public static final String KEY_EMPLOYEE_VERSION 	= "employee_version";

	public static Uri CONTENT_URI = Uri.withAppendedPath(ContactProvider.AUTHORITY_URI,TABLE_NAME);
}

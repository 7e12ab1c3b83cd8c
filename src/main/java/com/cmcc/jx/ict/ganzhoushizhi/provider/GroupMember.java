/*
 * Column names and content Uri for group member rows; the provider sends the groupMember path to
 * TABLE_NAME for every operation and sorts queries by KEY_ID by default.
 */
package com.cmcc.jx.ict.ganzhoushizhi.provider;

import android.net.Uri;

/**
 * 群成员信息
 * 
 */
public class GroupMember {

    public static final String TABLE_NAME = "groupMember";
    public static Uri CONTENT_URI = Uri.withAppendedPath(ContactProvider.AUTHORITY_URI, TABLE_NAME);

    public static final String KEY_ID = "_id";

    public static final String KEY_GROUP_ID = "group_id";

    public static final String KEY_NAME_PY = "name_py";
    public static final String KEY_LASTNAME_PY = "lastname_py";
    public static final String KEY_NAME = "name";
    public static final String KEY_ADDRESS = "id";

}

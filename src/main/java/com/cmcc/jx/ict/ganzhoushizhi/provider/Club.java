/*
 * Column names and content URI for club records: club id, name, icon URL, member count, intro,
 * owner, linked group id, a membership flag and the last activity time. Each key is a plain string
 * used as a column name. CONTENT_URI appends "club" to ContactProvider.AUTHORITY_URI, so a query
 * on it reaches whatever the provider maps to that path.
 */
package com.cmcc.jx.ict.ganzhoushizhi.provider;

import android.net.Uri;

public class Club
{
	public static final String TABLE_NAME = "club";

	/**
	 * _id integer primary key autoincrement
	 */
	public static final String KEY_ID = "_id";
	
	/**
	 * club_id 圈子id
	 */
	public static final String KEY_CLUB_ID = "club_id";
	
	/**
	 * club_name 圈子名称
	 */
	public static final String KEY_CLUB_NAME = "club_name";
	
	/**
	 * club_icon 圈子的头像url
	 */
	public static final String KEY_CLUB_ICON = "club_icon";
	
	/**
	 * 群成员数量
	 */
	public static final String KEY_CLUB_MEMBERNUM = "club_membernum";
	
	/**
	 * club_intro 圈子简介
	 */
	public static final String KEY_CLUB_INTRO = "club_intro";
	
	/**
	 * club_owner 圈子发起人
	 */
	public static final String KEY_CLUB_OWNER = "club_owner";
	
	/**
	 * club_groupid 圈子通讯组id
	 */
	public static final String KEY_CLUB_GROUPID = "club_groupid";
	
	/**
	 * is_in_club 是否加入群
	 */
	public static final String KEY_IS_IN_CLUB = "is_in_club";
	
	/**
	 * 最后一条消息活动事件
	 */
	public static final String KEY_LAST_ACTION_TIME = "last_action_time";

	public static Uri CONTENT_URI = Uri.withAppendedPath(ContactProvider.AUTHORITY_URI, TABLE_NAME);


}

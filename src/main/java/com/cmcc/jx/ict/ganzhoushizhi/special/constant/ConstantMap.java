/*
 * Shared constants for the app: limits on entered text and paging, result codes for the client
 * update check, broadcast action strings, tab type and kind codes, and request codes for starting
 * screens for a result. ActionFragment reads the action type and kind values to build its tabs,
 * ClubFragment reads the club values, and ActionDepartmentActivity passes the department kind to
 * the screens it opens.
 */
package com.cmcc.jx.ict.ganzhoushizhi.special.constant;

public class ConstantMap {
	/**
	 * Limits on entered text, list paging and scrolling titles.
	 */
	public static final int REMARK_ITEM_NUM = 30;//备注的最大字符数量
	public static final int PAGE_ITEM_NUM = 10;//分页每页条数
	
	public static final int CONTENT_MAX_LENGTH = 600;//内容最大长度
	public static final int TITLE_MAX_LENGTH = 50;//标题最大长度
	public static final int SCROLL_MAX_LENGTH = 15;//滚动标题的最大显示长度
	public static final int SCROLL_DELAY_TIME = 4000;//滚动标题滚动间隔时间
	
	/**
	 * Result codes of the client update check: 1 means an update is available, 0 means none is
	 * needed, and the negative values are errors (-1 reading the version, -2 downloading the
	 * file).
	 */
	public static final int UPDATA_CLIENT = 1;
	public static final int NO_UPDATA = 0;
	public static final int GET_VERSION_ERROR = -1;
	public static final int DOWNLOAD_FILE_ERROR = -2;
	
	public static final String ACTION_BROADCAST = "com.jxcmcc.ict.newganzhoushizhi.ACTION_BROADCAST";
	
	/**
	 * ActionFragment builds its tabs from these five types in this order, so type 1 is tab 0 and
	 * type 5 is tab 4.
	 */
	public static final int ACTION_TYPE_LATEST = 1;
	public static final int ACTION_TYPE_LITERATURE = 2;
	public static final int ACTION_TYPE_SPORT = 3;
	public static final int ACTION_TYPE_WELFARE = 4;
	public static final int ACTION_TYPE_SOCIAL = 5;
	
	/**
	 * Sent under the key "kind" or "actionKind"; ActionFragment always uses PERSON and
	 * ActionDepartmentActivity always uses DEPARTMENT.
	 */
	public static final int ACTION_KIND_PERSON = 1;
	public static final int ACTION_KIND_CLUB = 2;
	public static final int ACTION_KIND_DEPARTMENT = 3;
	
	/**
	 * Each detail request code is its action type plus 10, for example SPORT 3 gives 13.
	 */
	public static final int ACTION_LATEST_DETAIL_REQUEST_CODE = 11;
	public static final int ACTION_LITERATURE_DETAIL_REQUEST_CODE = 12;
	public static final int ACTION_SPORT_DETAIL_REQUEST_CODE = 13;
	public static final int ACTION_WELFARE_DETAIL_REQUEST_CODE = 14;
	public static final int ACTION_SOCIAL_DETAIL_REQUEST_CODE = 15;
	public static final int ACTION_PUBLISH_REQUEST_CODE = 16;
	
	public static final String CLUB_BROADCAST = "com.jxcmcc.ict.newganzhoushizhi.CLUB_BROADCAST";
	
	/**
	 * These values overlap with other groups: 6 is also UPDATE_CONTACT_LIST_VIEW_FAILED and 5 is
	 * both ACTION_TYPE_SOCIAL and UPDATE_CONTACT_LIST_VIEW_SUCCESS, so only compare a value
	 * against codes from its own group.
	 */
	public static final int CLUB_IN = 6;
	public static final int CLUB_NO_IN = 7;
	
	public static final int UPDATE_CONTACT_LIST_VIEW_SUCCESS = 5;
	public static final int UPDATE_CONTACT_LIST_VIEW_FAILED = 6;
	
	public static final String SOCIAL_BROADCAST = "com.jxcmcc.ict.newganzhoushizhi.SOCIAL_BROADCAST";
	
	public static final int SOCIAL_CHAT = 8;
	public static final int SOCIAL_CONTACT = 9;
	
	public static final int CLUB_ACTION_REQUEST_CODE = 23;
	public static final int CLUB_IN_REQUEST_CODE = 22;
	public static final int CLUB_NO_IN_REQUEST_CODE = 21;
	public static final int SOCIAL_CHAT_REQUEST_CODE = 31;
	public static final int SOCIAL_CONTACT_REQUEST_CODE = 32;
	
}

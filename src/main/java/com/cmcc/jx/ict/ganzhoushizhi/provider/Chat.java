package com.cmcc.jx.ict.ganzhoushizhi.provider;

import android.net.Uri;

/**
 * 短信类
 */
public class Chat
{
	/**
	 * Every chat column except _id is text, so date and length sort as strings.
	 */
	public static final String TABLE_NAME = "chat";

	/**
	 * _id integer primary key autoincrement
	 */
	public static final String KEY_ID = "_id";

	/**
	 * address text
	 */
	public static final String KEY_ADDRESS = "address";

	/**
	 * length text
	 */
	public static final String KEY_LENGTH = "length";

	/**
	 * messageBody text
	 */
	public static final String KEY_MESSAGE_BODY = "messageBody";

	/**
	 * date text
	 */
	public static final String KEY_DATE = "date";

	/**
	 * sendOrRecv text
	 */
	public static final String KEY_SEND_OR_RECV = "sendOrRecv";

	/**
	 * senderAddress 发信人number
	 */
	public static final String KEY_FROM_ADDRESS = "senderAddress";
	
	/**
	 * contentType text
	 */
	public static final String KEY_CONTENT_TYPE = "contentType";
	
	/**
	 * chatType text
	 */
	public static final String KEY_CHAT_TYPE = "chatType";

	/**
	 * status text
	 * 消息的状态
	 */
	public static final String KEY_STATUS = "status";
	
	/**
	 * sender text
	 */
	public static final String KEY_FROM = "sender";
	
	
	/**
	 * message_id text
	 */
	public static final String KEY_MESSAGEID = "message_id";

	/**
	 * Authority Uri with "chat" appended as the path.
	 */
	public static  Uri CONTENT_URI = Uri.withAppendedPath(ContactProvider.AUTHORITY_URI, TABLE_NAME);
}

/*
 * One chat message. The constructor fixes the chat type, target and body, and derives the content
 * type from the body's class. Sender, id, time and group info are filled in afterwards by code
 * that sends or receives messages.
 */
package com.selrilin.sdk.entity;

import com.selrilin.sdk.entity.messagebody.AudioMessageBody;
import com.selrilin.sdk.entity.messagebody.ImageMessageBody;
import com.selrilin.sdk.entity.messagebody.MessageBody;

/**
 * 聊天消息。chatType 0 单聊、1 群聊；contentType 0 文本、1 图片、2 语音（其他值为未知类型）。
 * from/to 为用户名或群 id，不是 JID。
 */
public class CMMessage {
	public static final int CHAT_TYPE_CHAT = 0;
	public static final int CHAT_TYPE_GROUP = 1;
	public static final int CONTENT_TEXT = 0;
	public static final int CONTENT_IMAGE = 1;
	public static final int CONTENT_AUDIO = 2;

	/**
	 * Stays 0 until setId; this class never assigns it itself.
	 */
	private int id;
	private final int chatType;
	private String from;
	private final String to;
	/**
	 * Defaults to creation time; received messages get the server timestamp through setTime.
	 */
	private long time = System.currentTimeMillis();
	/**
	 * Not final, because received messages set it from the wire value, which may lie outside 0–2.
	 */
	private int contentType;
	private final MessageBody messageBody;
	private CMGroup groupInfo;

	public CMMessage(int chatType, String to, MessageBody body) {
		this.chatType = chatType;
		this.to = to;
		this.messageBody = body;
		// Image and audio are tested before the text fallback, so any other body, including null,
		// is classed as text.
		if (body instanceof ImageMessageBody) {
			contentType = CONTENT_IMAGE;
		} else if (body instanceof AudioMessageBody) {
			contentType = CONTENT_AUDIO;
		} else {
			contentType = CONTENT_TEXT;
		}
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getChatType() {
		return chatType;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public int getContentType() {
		return contentType;
	}

	public void setContentType(int contentType) {
		this.contentType = contentType;
	}

	public MessageBody getMessageBody() {
		return messageBody;
	}

	public CMGroup getGroupInfo() {
		return groupInfo;
	}

	public void setGroupInfo(CMGroup groupInfo) {
		this.groupInfo = groupInfo;
	}
}

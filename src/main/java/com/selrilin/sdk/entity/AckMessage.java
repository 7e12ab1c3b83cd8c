package com.selrilin.sdk.entity;

/**
 * 消息回执：对方（或服务器）确认收到了 messageId 所指的消息
 */
public class AckMessage {
	private final String messageId;
	private final String from;

	public AckMessage(String messageId, String from) {
		this.messageId = messageId;
		this.from = from;
	}

	public String getMessageId() {
		return messageId;
	}

	public String getFrom() {
		return from;
	}
}

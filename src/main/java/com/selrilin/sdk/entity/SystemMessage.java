package com.selrilin.sdk.entity;

/**
 * 系统消息：由服务器域（无用户名的地址）发来的消息
 */
public class SystemMessage {
	private final String content;
	private final long time;

	public SystemMessage(String content, long time) {
		this.content = content;
		this.time = time;
	}

	public String getContent() {
		return content;
	}

	public long getTime() {
		return time;
	}
}

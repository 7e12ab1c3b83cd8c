/*
 * Common base that lets CMMessage hold text and file bodies in the same way.
 */
package com.selrilin.sdk.entity.messagebody;

/**
 * 消息体基类。getContent() 是消息正文里传送的文字：文本消息为文字本身，文件消息为文件的远程地址。
 */
public abstract class MessageBody {
	public abstract String getContent();
}

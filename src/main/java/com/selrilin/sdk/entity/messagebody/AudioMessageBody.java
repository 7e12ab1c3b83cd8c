/*
 * Audio body that adds a length to a file body. The File constructor is used for sending, and the
 * name-and-URI one for received messages, where a missing length arrives as 0.
 */
package com.selrilin.sdk.entity.messagebody;

import java.io.File;

/**
 * 语音消息体；文件名保持发送方的原名（其中带有录音时长）。
 */
public class AudioMessageBody extends FileMessageBody {
	private final int length;

	/**
	 * @param length 录音时长（秒）
	 */
	public AudioMessageBody(File file, int length) {
		super(file);
		this.length = length;
	}

	public AudioMessageBody(String fileName, String originalUri, int length) {
		super(fileName, originalUri);
		this.length = length;
	}

	public int getLength() {
		return length;
	}
}

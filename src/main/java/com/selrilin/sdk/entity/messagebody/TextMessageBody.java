/*
 * Text body whose content is the stored text as given, which may be null.
 */
package com.selrilin.sdk.entity.messagebody;

public class TextMessageBody extends MessageBody {
	private final String text;

	public TextMessageBody(String text) {
		this.text = text;
	}

	@Override
	public String getContent() {
		return text;
	}
}

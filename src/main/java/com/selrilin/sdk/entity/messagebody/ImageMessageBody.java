/*
 * Image body with no fields of its own; its class alone makes CMMessage choose the image content
 * type.
 */
package com.selrilin.sdk.entity.messagebody;

import java.io.File;

public class ImageMessageBody extends FileMessageBody {

	public ImageMessageBody(File file) {
		super(file);
	}

	public ImageMessageBody(String fileName, String originalUri) {
		super(fileName, originalUri);
	}
}

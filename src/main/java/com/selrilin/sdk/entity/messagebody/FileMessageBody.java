/*
 * Base class for bodies that carry a file. A body for sending starts with a local File and no
 * remote URI. A received body starts with a name and a URI and no local file.
 */
package com.selrilin.sdk.entity.messagebody;

import java.io.File;

/**
 * 带文件的消息体：发送方持有本地文件，上传后（或接收方收到后）持有远程地址。
 */
public abstract class FileMessageBody extends MessageBody {
	private final File localFile;
	private final String fileName;
	private String originalUri;

	protected FileMessageBody(File localFile) {
		this.localFile = localFile;
		// The name is read here, so a null file throws NullPointerException.
		this.fileName = localFile.getName();
	}

	protected FileMessageBody(String fileName, String originalUri) {
		this.localFile = null;
		this.fileName = fileName;
		this.originalUri = originalUri;
	}

	public File getLocalFile() {
		return localFile;
	}

	public String getFileName() {
		return fileName;
	}

	public String getOriginalUri() {
		return originalUri;
	}

	public void setOriginalUri(String originalUri) {
		this.originalUri = originalUri;
	}

	/**
	 * Returns null until an upload sets originalUri, and the send path relies on that null to know
	 * the file still has to be uploaded.
	 */
	@Override
	public String getContent() {
		return originalUri;
	}
}

/*
 * Plain holder filled through setters, with no checks; all fields start as null or 0. Size is a
 * long, so sizes above the int range fit.
 */
package com.cmcc.jx.ict.ganzhoushizhi.mailbox.bean;

/**
 * 邮件附件：文件名、本地保存路径和大小（字节）
 */
public class AttachEntity {
	private String name;
	private String localPath;
	private long size;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}
}

/*
 * Collects everything needed to send one mail: the SMTP connection settings that getProperties
 * turns into session properties, the login pair for authentication, and the sender, recipients,
 * subject, body and attachment names. All values are plain fields set through setters. Nothing is
 * checked until getProperties reads host, prot and validate.
 */
package com.cmcc.jx.ict.ganzhoushizhi.mailbox.bean;

import java.util.Properties;

/**
 * 待发送的邮件及其 SMTP 服务器参数
 */
public class SenderMessage {
	private String host;
	/**
	 * Kept as a String because it goes straight into the Properties; the default 25 is used until
	 * setProt is called.
	 */
	private String prot = "25"; // SMTP port
	private boolean validate = false;
	private String userName;
	private String password;
	private String from;
	private String[] to;
	private String[] cc;
	private String subject;
	private String content;
	/**
	 * Defaults to false, so content counts as HTML unless set otherwise.
	 */
	private boolean textType; // true: plain text, false: HTML
	private String[] attachFileNames;

	/**
	 * SMTP session properties for host, port and authentication.
	 */
	public Properties getProperties() {
		Properties p = new Properties();
		// setHost must be called first, because Properties is a Hashtable and throws
		// NullPointerException for a null value.
		p.put("mail.smtp.host", host);
		p.put("mail.smtp.port", prot);
		p.put("mail.smtp.auth", validate ? "true" : "false");
		return p;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setProt(String prot) {
		this.prot = prot;
	}

	public boolean isValidate() {
		return validate;
	}

	public void setValidate(boolean validate) {
		this.validate = validate;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String[] getTo() {
		return to;
	}

	public void setTo(String[] to) {
		this.to = to;
	}

	public String[] getCc() {
		return cc;
	}

	public void setCc(String[] cc) {
		this.cc = cc;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public boolean isTextType() {
		return textType;
	}

	public void setTextType(boolean textType) {
		this.textType = textType;
	}

	public String[] getAttachFileNames() {
		return attachFileNames;
	}

	public void setAttachFileNames(String[] attachFileNames) {
		this.attachFileNames = attachFileNames;
	}
}

/*
 * Gives JavaMail the user name and password fixed at construction whenever a session asks for a
 * login, returning a new PasswordAuthentication with the same pair each time.
 */
package com.cmcc.jx.ict.ganzhoushizhi.mailbox;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * 邮件服务器身份验证：提供邮箱账号和密码
 */
public class mailAuthenticator extends Authenticator {
	private String userName;
	private String password;

	public mailAuthenticator(String userName, String password) {
		this.userName = userName;
		this.password = password;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(userName, password);
	}
}

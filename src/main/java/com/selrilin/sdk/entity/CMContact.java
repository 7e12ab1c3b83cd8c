/*
 * Immutable holder for one user name, built fresh for each query about the logged-in user.
 */
package com.selrilin.sdk.entity;

/**
 * 联系人（当前登录账号）信息
 */
public class CMContact {
	private final String userName;

	public CMContact(String userName) {
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}
}

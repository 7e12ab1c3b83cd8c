package com.selrilin.sdk.utils;

import com.selrilin.sdk.entity.EnumLoginStatus;

/**
 * 当前会话的内存状态：登录名、密码、登录状态。
 */
public class CMChatGlobalStorage {
	private static CMChatGlobalStorage sInstance;

	private volatile EnumLoginStatus loginStatus = EnumLoginStatus.STATE_NONE;
	private volatile String loginUserName;
	private volatile String loginPassWord;

	public static synchronized CMChatGlobalStorage getInstance() {
		if (sInstance == null) {
			sInstance = new CMChatGlobalStorage();
		}
		return sInstance;
	}

	public EnumLoginStatus getLoginStatus() {
		return loginStatus;
	}

	public void setLoginStatus(EnumLoginStatus loginStatus) {
		this.loginStatus = loginStatus;
	}

	public String getLoginUserName() {
		return loginUserName;
	}

	public void setLoginUserName(String loginUserName) {
		this.loginUserName = loginUserName;
	}

	public String getLoginPassWord() {
		return loginPassWord;
	}

	public void setLoginPassWord(String loginPassWord) {
		this.loginPassWord = loginPassWord;
	}

	/** 注销时清空会话状态 */
	public void destory() {
		loginStatus = EnumLoginStatus.STATE_NONE;
		loginUserName = null;
		loginPassWord = null;
	}
}

/*
 * Singleton for the logged-in account that reads the user name from CMChatGlobalStorage on every
 * call.
 */
package com.selrilin.sdk.manager;

import com.selrilin.sdk.entity.CMContact;
import com.selrilin.sdk.utils.CMChatGlobalStorage;

/**
 * 联系人管理：当前登录账号的信息。
 */
public class CMContactManager {
	private static CMContactManager sInstance;

	private CMContactManager() {
	}

	public static synchronized CMContactManager getInstance() {
		if (sInstance == null) {
			sInstance = new CMContactManager();
		}
		return sInstance;
	}

	/** 当前登录用户；未登录时用户名为 null */
	public CMContact getLoginedUserInfo() {
		// Builds a new CMContact on each call, so it always reflects the current login.
		return new CMContact(CMChatGlobalStorage.getInstance().getLoginUserName());
	}

	/** 注销时清除实例 */
	public void destory() {
		synchronized (CMContactManager.class) {
			sInstance = null;
		}
	}
}

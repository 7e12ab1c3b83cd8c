package com.selrilin.sdk.manager;

/**
 * 历史消息管理（历史记录服务器见 CMChatConfig.ServerConfig.getHistoryServerAddress）。
 */
public class HistoryMessageManager {
	private static HistoryMessageManager sInstance;

	private HistoryMessageManager() {
	}

	public static synchronized HistoryMessageManager getInstance() {
		if (sInstance == null) {
			sInstance = new HistoryMessageManager();
		}
		return sInstance;
	}
}

package com.selrilin.sdk.utils;

/**
 * 联系人（好友名单）变化回调；参数中的用户均为用户名。
 */
public interface CMContactListener {
	void onContactAdded(String userName);

	void onContactDeleted(String userName);

	void onContactInvited(String userName, String reason);

	void onContactAgreed(String userName);

	void onContactRefused(String userName);

	/** @param field 变更的资料项（如 contactNewNickName），value 为新值 */
	void onContactInfoUpdated(String userName, String field, String value);
}

package com.selrilin.sdk.utils;

import android.os.Parcelable;

import com.selrilin.sdk.entity.AckMessage;
import com.selrilin.sdk.entity.CMGroup;
import com.selrilin.sdk.entity.CMMember;
import com.selrilin.sdk.entity.CMMessage;
import com.selrilin.sdk.entity.SystemMessage;

import java.util.List;

/**
 * SDK 回调接口集合
 */
public final class CMChatListener {

	/** 一般操作结果 */
	public interface OnCMListener {
		void onSuccess();

		void onFailed(String error);
	}

	/** 端口查询结果，-1 表示未取到 */
	public interface OnPortListener {
		void onResult(int port);
	}

	/** 连接状态 */
	public interface OnConnectionListener {
		void onReConnected();

		void onDisConnected();

		void onAccountDestroyed();

		void onAccountConflict();
	}

	/** 群列表结果 */
	public interface OnGroupListener {
		void onSuccess(List<CMGroup> groups);

		void onFailed(String error);
	}

	/** 消息发送结果；onProgress 的 percent 为 100 表示上传完成 */
	public interface CMCallBack extends Parcelable {
		void onSuccess(CMMessage message);

		void onProgress(CMMessage message, int percent);

		void onError(CMMessage message, String error);
	}

	/** 收到的各类消息 */
	public interface CMMessageReceivedCallBack {
		void onReceivedToPullMessages(CMMessage message, int count);

		void onReceivedSystemMessage(SystemMessage message);

		void onReceivedSetGroupNameMessage(CMMessage message, String groupId, String groupName);

		void onReceivedOwnerChangedMessage(CMMessage message, String groupId, CMMember newOwner);

		void onReceivedMemberNickChangedMessage(CMMessage message, String memberId, String nick);

		void onReceivedKickMemberMessage(CMMessage message, String groupId, CMMember member);

		void onReceivedInvitationMessage(CMMessage message);

		void onReceivedGroupDestoryedMessage(CMMessage message);

		void onReceivedGroupChatMessage(CMMessage message);

		void onReceivedExitGroupMessage(CMMessage message, String memberId);

		void onReceivedCreateGroupMessage(CMMessage message, CMGroup group);

		void onReceivedChatMessage(CMMessage message);

		void onReceivedAddMembersMessage(CMMessage message, String groupId, List<CMMember> members);

		void onReceivedAckMessage(AckMessage message);
	}
}

/*
 * Group id and name plus an optional member list, with the member count worked out from that list.
 */
package com.selrilin.sdk.entity;

import java.util.List;

/**
 * 群组信息
 */
public class CMGroup {
	private final String groupId;
	private final String groupName;
	/**
	 * Null until setMembers is called; getMembersCount then reports 0.
	 */
	private List<CMMember> members;

	public CMGroup(String groupId, String groupName) {
		this.groupId = groupId;
		this.groupName = groupName;
	}

	public String getGroupId() {
		return groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	/** 群描述：SDK 不取此项，恒为 null */
	public String getGroupDesc() {
		return null;
	}

	/** 群人数上限：SDK 不取此项，恒为 0（不限） */
	public int getMaxNumbers() {
		return 0;
	}

	public int getMembersCount() {
		return members == null ? 0 : members.size();
	}

	public List<CMMember> getMembers() {
		return members;
	}

	/**
	 * Keeps the given list itself, so later changes to it show through getMembers and
	 * getMembersCount.
	 */
	public void setMembers(List<CMMember> members) {
		this.members = members;
	}

	/** 免打扰状态保存在 CMMessageManager 中，这里不保留 */
	public void setMute(boolean mute) {
	}
}

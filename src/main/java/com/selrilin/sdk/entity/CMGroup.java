package com.selrilin.sdk.entity;

import java.util.List;

/**
 * 群组信息
 */
public class CMGroup {
	private final String groupId;
	private final String groupName;
	private String groupDesc;
	private int maxNumbers;
	private List<CMMember> members;
	private boolean mute;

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

	public String getGroupDesc() {
		return groupDesc;
	}

	public void setGroupDesc(String groupDesc) {
		this.groupDesc = groupDesc;
	}

	/** 群人数上限，0 表示不限 */
	public int getMaxNumbers() {
		return maxNumbers;
	}

	public int getMembersCount() {
		return members == null ? 0 : members.size();
	}

	public List<CMMember> getMembers() {
		return members;
	}

	public void setMembers(List<CMMember> members) {
		this.members = members;
	}

	public boolean isMute() {
		return mute;
	}

	public void setMute(boolean mute) {
		this.mute = mute;
	}
}

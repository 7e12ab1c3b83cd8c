/*
 * Value object for a group member whose equals and hashCode depend on memberId alone.
 */
package com.selrilin.sdk.entity;

/**
 * 群成员：用户名 + 群内昵称。相等性只看用户名，同一用户只算一个成员。
 */
public class CMMember {
	private final String memberId;
	private final String memberNick;

	public CMMember(String memberId, String memberNick) {
		this.memberId = memberId;
		this.memberNick = memberNick;
	}

	public String getMemberId() {
		return memberId;
	}

	public String getMemberNick() {
		return memberNick;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof CMMember)) return false;
		String other = ((CMMember) o).memberId;
		// Two members with null ids count as equal.
		return memberId == null ? other == null : memberId.equals(other);
	}

	@Override
	public int hashCode() {
		// Matches equals: members with the same id hash the same whatever their nicknames.
		return memberId == null ? 0 : memberId.hashCode();
	}
}

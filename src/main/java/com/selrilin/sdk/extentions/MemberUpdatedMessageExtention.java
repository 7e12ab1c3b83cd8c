/*
 * Builds the XML for the member-change notification extension from a type, plus a group id, name
 * and member list set through setters before toXML. The group id and name elements appear only
 * when they are not null. Each member becomes an empty member element carrying its id and, when
 * present, its nick.
 */
package com.selrilin.sdk.extentions;

import com.selrilin.sdk.entity.CMMember;
import com.selrilin.sdk.manager.CMGroupManager;

import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * 群成员变更通知扩展：&lt;memberupdate xmlns='urn:cmcc:xmpp:memberupdate' type='…'&gt;
 * &lt;groupid/&gt;&lt;groupname/&gt;&lt;member id='…' nick='…'/&gt;…&lt;/memberupdate&gt;
 */
public class MemberUpdatedMessageExtention implements PacketExtension {
	public static final String ELEMENT = "memberupdate";
	public static final String NAMESPACE = "urn:cmcc:xmpp:memberupdate";

	/**
	 * toXML calls type.name(), so this value must not be null.
	 */
	private final CMGroupManager.Type type;
	private String groupId;
	private String groupName;
	/**
	 * A null or empty list writes no member elements.
	 */
	private List<CMMember> members;

	public MemberUpdatedMessageExtention(CMGroupManager.Type type) {
		this.type = type;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public void setMembers(List<CMMember> members) {
		this.members = members;
	}

	@Override
	public String getElementName() {
		return ELEMENT;
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}

	@Override
	public CharSequence toXML() {
		XmlStringBuilder xml = new XmlStringBuilder();
		xml.halfOpenElement(ELEMENT).xmlnsAttribute(NAMESPACE).attribute("type", type.name()).rightAngelBracket();
		xml.optElement("groupid", groupId);
		xml.optElement("groupname", groupName);
		if (members != null) {
			for (CMMember m : members) {
				// The member id is always written, but the nick is written only when it is not
				// null.
				xml.halfOpenElement("member").attribute("id", m.getMemberId());
				xml.optAttribute("nick", m.getMemberNick()).closeEmptyElement();
			}
		}
		xml.closeElement(ELEMENT);
		return xml;
	}
}

/*
 * Builds the XML for a profile-change notification extension. The type element comes from the
 * static field shared by every instance, so it must be assigned before toXML. The body is escaped
 * for XML, while the type, an enum name, is written as is.
 */
package com.selrilin.sdk.extentions;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

/**
 * 资料变更通知扩展：&lt;instruction xmlns='urn:cmcc:xmpp:instruction'&gt;&lt;type/&gt;&lt;body/&gt;&lt;/instruction&gt;，
 * type 为变更项，body 为新值。
 */
public class InstructionMessage implements PacketExtension {
	public static final String ELEMENT = "instruction";
	public static final String NAMESPACE = "urn:cmcc:xmpp:instruction";

	public enum Type {
		contactNewNickName, ContactnewPhone
	}

	/** 变更项（所有实例共用） */
	public static Type type;

	private final String body;

	public InstructionMessage(String body) {
		this.body = body;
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
		return "<" + ELEMENT + " xmlns='" + NAMESPACE + "'><type>" + type + "</type><body>"
				+ StringUtils.escapeForXML(body) + "</body></" + ELEMENT + ">";
	}
}

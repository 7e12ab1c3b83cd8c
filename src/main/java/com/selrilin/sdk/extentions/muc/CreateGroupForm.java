/*
 * Builds a data-form submission in the jabber:x:data namespace, with type submit, that configures
 * a multi-user chat room. Each setter appends one FormField for a room setting: name, owners,
 * members or invitees. toXML writes the fields in the order they were added. Fields are never
 * replaced or merged, so calling a setter twice writes that field twice.
 */
package com.selrilin.sdk.extentions.muc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jivesoftware.smackx.xdata.FormField;

public class CreateGroupForm implements PacketExtension{
	public static final String ELEMENT="x";
	public static final String NAMESPACE="jabber:x:data";
	public static final String TYPE_SUBMIT = "submit"; 
	private final List<FormField> fields;
	
	
	public CreateGroupForm() {
		fields = new ArrayList<FormField>();
	}
	
	
	/**
	 * Copies the list and wraps the copy read-only, so toXML iterates a snapshot that later adds
	 * cannot change.
	 */
	private List<FormField> getFields() {
        return Collections.unmodifiableList(new ArrayList<FormField>(
                fields));
    }
	
	
	public void addMember(List<String> members){
		 FormField field = new FormField("muc#roomconfig_roommembers");
		 field.setType(FormField.TYPE_JID_MULTI);
		 field.addValues(members);
		 fields.add(field);
	}

	
	/**
	 * Same shape as addMember, but the JIDs go into the invitees field instead of the members
	 * field.
	 */
	public void addMemberApprovalRequired(List<String> members){
		FormField field = new FormField("muc#roomconfig_roominvitees");
		field.setType(FormField.TYPE_JID_MULTI);
		field.addValues(members);
		fields.add(field);
	}
	
	@Override
	public String getElementName() {
		return ELEMENT;
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}

	public void setGroupNmae(String name){
		FormField field = new FormField("muc#roomconfig_roomname");
		field.setType(FormField.TYPE_TEXT_SINGLE);
		field.addValue(name);
		fields.add(field);
	}

	public void setOwner(String owner){
		FormField field = new FormField("muc#roomconfig_roomowners");
		field.setType(FormField.TYPE_JID_MULTI);
		// A single owner is added as one value of a jid-multi field.
		field.addValue(owner);
		fields.add(field);
	}
	
	@Override
	public CharSequence toXML() {
		XmlStringBuilder buf = new XmlStringBuilder(this);
        buf.attribute("type", TYPE_SUBMIT);
        // Closes the opening tag after the type attribute; attributes cannot be added after this
        // call.
        buf.rightAngelBracket();
        for (FormField field : getFields()) {
            buf.append(field.toXML());
        }
        buf.closeElement(this);
        return buf;
	}

}

package com.selrilin.sdk.extentions.muc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class MUCAction extends IQ{

	private List<Item> items = new ArrayList<Item>();
	
	private String add_type;
	
	public MUCAction(String type) {
		add_type = type;
	}
	
	public static class Item {
		private String jid;

		private String role;

		private String nick;

		private String affiliation;
		
		private String reason;
		
		private String actor;
		
		private String silent;
		
		/**
		 * Defaults to false; when true, toXML adds invitee="true", and when false the attribute is
		 * omitted.
		 */
		private boolean needApprovalRequired;
		
		/**
		 * With this constructor silent, jid, nick, reason and actor stay null, so only affiliation
		 * and role are written unless setters fill the rest.
		 */
		public Item(String affiliation, String role) {
			this.affiliation = affiliation;
			this.role = role;
		}

		public Item(String affiliation, String role,boolean needApprovalRequired) {
			this.affiliation = affiliation;
			this.role = role;
			this.needApprovalRequired = needApprovalRequired;
		}
		
		
		/**
		 * Leaves affiliation and role null, so the item carries only the silent attribute plus
		 * whatever the setters add.
		 */
		public Item(String silent) {
			this.silent = silent;
		}
		
		public String getActor() {
			return actor;
		}
		
		public String getAffiliation() {
			return affiliation;
		}
		
		public String getJid() {
			return jid;
		}
		
		public String getNick() {
			return nick;
		}

		public String getReason() {
			return reason;
		}

		public String getRole() {
			return role;
		}
		
		public String getSlient(){
			return silent;
		}
		
		public boolean isNeedApprovalRequired(){
			return needApprovalRequired;
		}
		
		public void setActor(String actor) {
			this.actor = actor;
		}
		
		public void setJid(String jid) {
			this.jid = jid;
		}

		public void setNick(String nick) {
			this.nick = nick;
		}

		public void setReason(String reason) {
			this.reason = reason;
		}

		public void setSlient(String slient){
			this.silent = slient;
		}
		
		/**
		 * Each attribute is written only when set, in the order affiliation, silent, jid, invitee,
		 * nick, role. jid, nick, reason and actor pass through escapeForXML; the others are
		 * written as given. With neither reason nor actor the element is self-closing.
		 */
		public String toXML() {
			StringBuilder buf = new StringBuilder();
			buf.append("<item");
			if (getAffiliation() != null) {
				buf.append(" affiliation=\"").append(getAffiliation())
						.append("\"");
			}
			if(getSlient() != null){
				buf.append(" silent=\"").append(getSlient())
				.append("\"");
			}
			if (getJid() != null) {
				buf.append(" jid=\"").append(StringUtils.escapeForXML(getJid())).append("\"");
			}
			if(isNeedApprovalRequired()){
				buf.append(" invitee=\"").append("true").append("\"");
			}
			if (getNick() != null) {
				buf.append(" nick=\"").append(StringUtils.escapeForXML(getNick())).append("\"");
			}
			if (getRole() != null) {
				buf.append(" role=\"").append(getRole()).append("\"");
			}
			if (getReason() == null && getActor() == null) {
				buf.append("/>");
			} else {
				buf.append(">");
				if (getReason() != null) {
					buf.append("<reason>").append(StringUtils.escapeForXML(getReason())).append(
							"</reason>");
				}
				if (getActor() != null) {
					buf.append("<actor jid=\"");
					buf.append(StringUtils.escapeForXML(getActor()));
					buf.append("\"/>");
				}
				buf.append("</item>");
			}
			return buf.toString();
		}
	}

	public void addItem(Item item) {
		synchronized (items) {
			items.add(item);
		}
	}

	@Override
	public String getChildElementXML() {
		StringBuilder buf = new StringBuilder();
		// The suffix is concatenated into the xmlns value; a null add_type would produce the text
		// "muc#null".
		buf.append("<query xmlns=\"http://jabber.org/protocol/muc#"+add_type+"\">");

		synchronized (items) {
			// The size is read and the loop runs inside the lock, so a concurrent addItem cannot
			// change the list mid-write.
			final int nItems = items.size();
			for (int i = 0; i < nItems; ++i) {
				buf.append(items.get(i).toXML());
			}
		}
		// Extensions are written after all items and before the closing query tag.
		buf.append(getExtensionsXML());
		buf.append("</query>");
		return buf.toString();
	}

	// 返回item列表
	public List<Item> getItems() {
		// Returns a read-only copy taken under the lock; later addItem calls do not show up in it.
		synchronized (items) {
			return Collections
					.unmodifiableList(new ArrayList<MUCAction.Item>(items));
		}
	}

}

/*
 * Plain mail record that crosses activity boundaries as a Parcelable. writeToParcel flattens the
 * fields in a fixed order, and CREATOR rebuilds the object through the private Parcel constructor,
 * which must read them back in exactly that order.
 */
package com.cmcc.jx.ict.ganzhoushizhi.mailbox.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 一封邮件（mail 表的一行），在列表、详情和写信界面之间传递
 */
public class MailEntity implements Parcelable {
	private String id; // messageid
	private String uid; // IMAP UID, may be null
	private String from;
	private String to;
	private String cc;
	private String content; // HTML
	private String subject;
	private long date;
	private boolean hasAttach;
	private boolean star;

	public MailEntity() {
	}

	/**
	 * Reads the seven strings, the long and the two flags in the order writeToParcel writes them;
	 * a field added to one side only shifts every later value.
	 */
	private MailEntity(Parcel in) {
		id = in.readString();
		uid = in.readString();
		from = in.readString();
		to = in.readString();
		cc = in.readString();
		content = in.readString();
		subject = in.readString();
		date = in.readLong();
		// Any stored int other than 1 reads as false.
		hasAttach = in.readInt() == 1;
		star = in.readInt() == 1;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Null strings, such as a missing uid, are written as null and read back as null.
		dest.writeString(id);
		dest.writeString(uid);
		dest.writeString(from);
		dest.writeString(to);
		dest.writeString(cc);
		dest.writeString(content);
		dest.writeString(subject);
		dest.writeLong(date);
		// The booleans travel as ints: 1 for true and 0 for false.
		dest.writeInt(hasAttach ? 1 : 0);
		dest.writeInt(star ? 1 : 0);
	}

	@Override
	public int describeContents() {
		// 0 because no file descriptors are written.
		return 0;
	}

	/**
	 * Android finds the creator through this public static field named CREATOR; renaming it breaks
	 * unparceling.
	 */
	public static final Parcelable.Creator<MailEntity> CREATOR = new Parcelable.Creator<MailEntity>() {
		@Override
		public MailEntity createFromParcel(Parcel in) {
			return new MailEntity(in);
		}

		@Override
		public MailEntity[] newArray(int size) {
			return new MailEntity[size];
		}
	};

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getCc() {
		return cc;
	}

	public void setCc(String cc) {
		this.cc = cc;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public boolean isHasAttach() {
		return hasAttach;
	}

	public void setHasAttach(boolean hasAttach) {
		this.hasAttach = hasAttach;
	}

	public boolean isStar() {
		return star;
	}

	public void setStar(boolean star) {
		this.star = star;
	}
}

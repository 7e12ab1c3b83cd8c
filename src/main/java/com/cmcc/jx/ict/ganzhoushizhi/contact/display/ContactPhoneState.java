/*
 * Carries a phone number and a call state as a Parcelable so they can travel in an Intent extra;
 * ContactDisplayService reads it under the "phonestate" key and acts on the state.
 */
package com.cmcc.jx.ict.ganzhoushizhi.contact.display;

import android.os.Parcel;
import android.os.Parcelable;

public class ContactPhoneState implements Parcelable {

	private String phonenum;
	
	private int state;
	
	public String getPhonenum() {
		return phonenum;
	}

	public void setPhonenum(String phonenum) {
		this.phonenum = phonenum;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(phonenum);
		dest.writeInt(state);
		
	}
	
	public static final Parcelable.Creator<ContactPhoneState> CREATOR = new Creator<ContactPhoneState>() {
		
		@Override
		public ContactPhoneState[] newArray(int size) {
			return new ContactPhoneState[size];
		}
		
		// Reads the string and then the int, the same order writeToParcel writes them; changing
		// one order without the other would swap the fields.
		@Override
		public ContactPhoneState createFromParcel(Parcel source) {
			ContactPhoneState mContactPhoneState = new ContactPhoneState();
			
			mContactPhoneState.setPhonenum(source.readString());
			
			mContactPhoneState.setState(source.readInt());
			
			return mContactPhoneState;
		}
	};
}

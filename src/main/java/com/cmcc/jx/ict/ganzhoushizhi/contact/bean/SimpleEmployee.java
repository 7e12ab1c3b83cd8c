/*
 * Small recipient record that can cross process boundaries: writeToParcel writes the five strings
 * and CREATOR reads them back into a new instance. The setters fill it in code; the parcel methods
 * are what the Parcelable contract requires.
 */
package com.cmcc.jx.ict.ganzhoushizhi.contact.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A picked recipient (id, numbers, email, name). Parcelable so the remote service can return it.
 */
public class SimpleEmployee implements Parcelable {
    private String id;
    private String short_no;
    private String mobile_no;
    private String email;
    private String name;

    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getShort_no() {
        return short_no;
    }
    public void setShort_no(String short_no) {
        this.short_no = short_no;
    }
    public String getMobile_no() {
        return mobile_no;
    }
    public void setMobile_no(String mobile_no) {
        this.mobile_no = mobile_no;
    }
    public String getEmail() {
        return email;
    }
    public void setEmail(String email) {
        this.email = email;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no contents flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the parcel layout; createFromParcel must read in exactly the same order
        // (id, short_no, mobile_no, email, name), or values land in the wrong fields.
        dest.writeString(id);
        dest.writeString(short_no);
        dest.writeString(mobile_no);
        dest.writeString(email);
        dest.writeString(name);
    }

    /**
     * Parcelable requires a public static field with exactly this name so the framework can find
     * the factory.
     */
    public static final Parcelable.Creator<SimpleEmployee> CREATOR = new Parcelable.Creator<SimpleEmployee>() {
        @Override
        public SimpleEmployee createFromParcel(Parcel source) {
            SimpleEmployee employee = new SimpleEmployee();
            employee.id = source.readString();
            employee.short_no = source.readString();
            employee.mobile_no = source.readString();
            employee.email = source.readString();
            employee.name = source.readString();
            return employee;
        }

        @Override
        public SimpleEmployee[] newArray(int size) {
            // Used when arrays of this type are unparcelled; the elements start as null.
            return new SimpleEmployee[size];
        }
    };
}

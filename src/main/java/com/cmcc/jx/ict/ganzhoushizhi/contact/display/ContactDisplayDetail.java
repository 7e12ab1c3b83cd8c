/*
 * Mutable state object passed between the code that matches an incoming number and the code that
 * draws the caller window. Setters fill it field by field and getters read it back; nothing here
 * checks that the fields agree with type. areaCode has a setter but no getter in this class.
 */
package com.cmcc.jx.ict.ganzhoushizhi.contact.display;

/**
 * What the caller-display window shows for the current call: the matched employee (type 1) or
 * blacklist entry (type 2); type 0 means nothing matched yet. update/typeChange tell the service
 * whether to refresh the shown window or rebuild it for the other type.
 */
public class ContactDisplayDetail {
    private String id;
    private String number;
    private String name;
    private String department;
    private String post;
    private String mobileNum;
    private String shortNum;
    /**
     * Raw image bytes held by reference; setAvatar and getAvatar pass the same array, so changing
     * that array later changes this object's avatar.
     */
    private byte[] avatar;
    /**
     * Starts at 0, so a new instance means no match until setType changes it.
     */
    private int type = 0;
    /**
     * These flags keep their value until set again; this class never resets them.
     */
    private boolean typeChange;
    private boolean update;
    private int count;
    private int areaCode;

    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getNumber() {
        return number;
    }
    public void setNumber(String number) {
        this.number = number;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getDepartment() {
        return department;
    }
    public void setDepartment(String department) {
        this.department = department;
    }
    public String getPost() {
        return post;
    }
    public void setPost(String post) {
        this.post = post;
    }
    public String getMobileNum() {
        return mobileNum;
    }
    public void setMobileNum(String mobileNum) {
        this.mobileNum = mobileNum;
    }
    public String getShortNum() {
        return shortNum;
    }
    public void setShortNum(String shortNum) {
        this.shortNum = shortNum;
    }
    public byte[] getAvatar() {
        return avatar;
    }
    public void setAvatar(byte[] avatar) {
        this.avatar = avatar;
    }
    public int getType() {
        return type;
    }
    public void setType(int type) {
        this.type = type;
    }
    public boolean isTypeChange() {
        return typeChange;
    }
    public void setTypeChange(boolean typeChange) {
        this.typeChange = typeChange;
    }
    public boolean isUpdate() {
        return update;
    }
    public void setUpdate(boolean update) {
        this.update = update;
    }
    public int getCount() {
        return count;
    }
    public void setCount(int count) {
        this.count = count;
    }
    public void setAreaCode(int areaCode) {
        this.areaCode = areaCode;
    }
}

/*
 * Read-only employee record: every field is private with a getter and no setter, so values come
 * only from the parsed JSON, and a missing key leaves its field null. All fields are strings,
 * including active, locked and order_id, so callers compare text rather than numbers or booleans.
 */
package com.cmcc.jx.ict.ganzhoushizhi.contact.bean;

/**
 * One employee as the server sends it (filled by Gson, so field names are the JSON keys).
 * The login answer also carries the company and account fields.
 */
public class Employee {
    private String id;
    /**
     * Company fields sit on each employee, so one parsed list can hold employees of different
     * companies.
     */
    private String company_id;
    private String company_name;
    private String department_id;
    private String department_name;
    private String order_id;
    private String name;
    private String mobile_no;
    private String short_no;
    private String tele_no;
    private String email;
    private String e_position;
    /**
     * simple_pinyin and pinyin are stored as sent; nothing here derives them from name.
     */
    private String simple_pinyin;
    private String pinyin;
    /**
     * Kept apart from mobile_no; this class does not tie the two values together.
     */
    private String mobile_no_display;
    private String e_type;
    private String active;
    private String locked;
    private String custmanager;
    private String phone_num;
    private String password;

    public String getId() {
        return id;
    }
    public String getCompany_id() {
        return company_id;
    }
    public String getCompany_name() {
        return company_name;
    }
    public String getDepartment_id() {
        return department_id;
    }
    public String getDepartment_name() {
        return department_name;
    }
    public String getOrder_id() {
        return order_id;
    }
    public String getName() {
        return name;
    }
    public String getMobile_no() {
        return mobile_no;
    }
    public String getShort_no() {
        return short_no;
    }
    public String getTele_no() {
        return tele_no;
    }
    public String getEmail() {
        return email;
    }
    public String getE_position() {
        return e_position;
    }
    public String getSimple_pinyin() {
        return simple_pinyin;
    }
    public String getPinyin() {
        return pinyin;
    }
    public String getMobile_no_display() {
        return mobile_no_display;
    }
    public String getE_type() {
        return e_type;
    }
    public String getActive() {
        return active;
    }
    public String getLocked() {
        return locked;
    }
    public String getCustmanager() {
        return custmanager;
    }
    public String getPhone_num() {
        return phone_num;
    }
    public String getPassword() {
        return password;
    }
}

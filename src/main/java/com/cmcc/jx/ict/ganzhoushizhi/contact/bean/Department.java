/*
 * Department record whose snake_case field names follow the server's JSON keys. id, name and
 * company_id can also be set in code, for building breadcrumb or selection entries; order_id and
 * p_department_id have only getters, so they come only from deserialization.
 */
package com.cmcc.jx.ict.ganzhoushizhi.contact.bean;

/**
 * A department: an element of the server's department list, a breadcrumb level, or a picked
 * department in the contact selector.
 */
public class Department {
    private String id;
    private String name;
    private String company_id;
    private String order_id;
    private String p_department_id;

    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getCompany_id() {
        return company_id;
    }
    public void setCompany_id(String company_id) {
        this.company_id = company_id;
    }
    public String getOrder_id() {
        return order_id;
    }
    public String getP_department_id() {
        return p_department_id;
    }
}

/*
 * Write-only holder: the two fields are set through setters and this class offers no getters for
 * them.
 */
package com.cmcc.jx.ict.ganzhoushizhi.contact.bean;

/**
 * A company picked in the contact selector.
 */
public class Company {
    private String company_id;
    private String company_name;

    public void setCompany_id(String company_id) {
        this.company_id = company_id;
    }
    public void setCompany_name(String company_name) {
        this.company_name = company_name;
    }
}

/*
 * Holds two update indicators as strings rather than booleans, so callers compare the text
 * themselves. Both are null until set, and the accessors do no parsing.
 */
package com.cmcc.jx.ict.ganzhoushizhi.contact.bean;

public class VersionBean {
    private String isEmployeeUpdate;
    
    private String isDepartmentUpdate;

    public String getIsEmployeeUpdate() {
        return isEmployeeUpdate;
    }

    public void setIsEmployeeUpdate(String isEmployeeUpdate) {
        this.isEmployeeUpdate = isEmployeeUpdate;
    }

    public String getIsDepartmentUpdate() {
        return isDepartmentUpdate;
    }

    public void setIsDepartmentUpdate(String isDepartmentUpdate) {
        this.isDepartmentUpdate = isDepartmentUpdate;
    }
    
    
    
}

/*
 * Pairs a version string with a list of EmployeeWithVisible. The getters and setters pass
 * references through unchanged, so the list is null until set and outside changes to it show here.
 */
package com.cmcc.jx.ict.ganzhoushizhi.contact.bean;

import java.util.List;

public class EmployeeBean {
    private String employeeVersion;
    private List<EmployeeWithVisible> employeeList;
    public String getEmployeeVersion() {
        return employeeVersion;
    }
    public void setEmployeeVersion(String employeeVersion) {
        this.employeeVersion = employeeVersion;
    }
    public List<EmployeeWithVisible> getEmployeeList() {
        return employeeList;
    }
    public void setEmployeeList(List<EmployeeWithVisible> employeeList) {
        this.employeeList = employeeList;
    }
    
}

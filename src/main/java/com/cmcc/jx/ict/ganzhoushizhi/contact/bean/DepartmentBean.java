/*
 * Read-only reply holder; the list is returned as stored, not copied, and both fields are filled
 * only by deserialization.
 */
package com.cmcc.jx.ict.ganzhoushizhi.contact.bean;

import java.util.List;

/**
 * A company's department list together with its version string.
 */
public class DepartmentBean {
    private String departmentVersion;
    private List<Department> departmentList;

    public String getDepartmentVersion() {
        return departmentVersion;
    }
    public List<Department> getDepartmentList() {
        return departmentList;
    }
}

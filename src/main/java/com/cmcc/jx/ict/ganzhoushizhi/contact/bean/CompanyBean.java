/*
 * Getters only, so the fields are filled by deserialization; employeeList is handed out as the
 * stored list, not a copy.
 */
package com.cmcc.jx.ict.ganzhoushizhi.contact.bean;

import java.util.List;

/**
 * The login answer: a result code and message, and one employee entry per company of the user.
 */
public class CompanyBean {
    private String result_code;
    private String result_msg;
    private List<EmployeeWithVisible> employeeList;

    public String getResult_code() {
        return result_code;
    }
    public String getResult_msg() {
        return result_msg;
    }
    public List<EmployeeWithVisible> getEmployeeList() {
        return employeeList;
    }
}

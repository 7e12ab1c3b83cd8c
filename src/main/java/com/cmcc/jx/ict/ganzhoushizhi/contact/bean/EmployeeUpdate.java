package com.cmcc.jx.ict.ganzhoushizhi.contact.bean;

/**
 * One incremental change: actionType starts with 'A' (add), 'M' (modify) or 'D' (delete).
 */
public class EmployeeUpdate {
    private String actionType;
    private Employee employee;

    public String getActionType() {
        return actionType;
    }
    public Employee getEmployee() {
        return employee;
    }
}

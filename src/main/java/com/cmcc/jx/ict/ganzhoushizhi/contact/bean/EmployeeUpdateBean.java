/*
 * Carries an update count, a return version string and a list of EmployeeUpdate. updateSize is
 * stored on its own and is not derived from updateList, which is held and returned as the same
 * reference.
 */
package com.cmcc.jx.ict.ganzhoushizhi.contact.bean;

import java.util.List;

public class EmployeeUpdateBean {
    private int updateSize;
    private String returnVersion;
    private List<EmployeeUpdate> updateList;
    public int getUpdateSize() {
        return updateSize;
    }
    public void setUpdateSize(int updateSize) {
        this.updateSize = updateSize;
    }
    public String getReturnVersion() {
        return returnVersion;
    }
    public void setReturnVersion(String returnVersion) {
        this.returnVersion = returnVersion;
    }
    public List<EmployeeUpdate> getUpdateList() {
        return updateList;
    }
    public void setUpdateList(List<EmployeeUpdate> updateList) {
        this.updateList = updateList;
    }
    
}

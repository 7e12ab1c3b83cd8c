/*
 * Extends Employee with a list of ContactVisible, held and returned by reference and null until
 * set.
 */
package com.cmcc.jx.ict.ganzhoushizhi.contact.bean;

import java.util.List;

public class EmployeeWithVisible extends Employee{
	private List<ContactVisible> visibleList;

	
	

	public List<ContactVisible> getVisibleList() {
		return visibleList;
	}

	public void setVisibleList(List<ContactVisible> visibleList) {
		this.visibleList = visibleList;
	}
	
	
	
}

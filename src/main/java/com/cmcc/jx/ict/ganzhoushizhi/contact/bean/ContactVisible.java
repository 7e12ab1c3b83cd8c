/*
 * Plain holder of five string fields with getters and setters and no checks. The fields are
 * package-private, so code in the same package can also read and set them without the accessors.
 */
package com.cmcc.jx.ict.ganzhoushizhi.contact.bean;

public class ContactVisible {
	String id;
	String to_e_type;
	String to_department_id;
	String department_id;
	String e_type;
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getTo_e_type() {
		return to_e_type;
	}
	public void setTo_e_type(String to_e_type) {
		this.to_e_type = to_e_type;
	}
	public String getTo_department_id() {
		return to_department_id;
	}
	public void setTo_department_id(String to_department_id) {
		this.to_department_id = to_department_id;
	}
	public String getDepartment_id() {
		return department_id;
	}
	public void setDepartment_id(String department_id) {
		this.department_id = department_id;
	}
	public String getE_type() {
		return e_type;
	}
	public void setE_type(String e_type) {
		this.e_type = e_type;
	}

	
	
}

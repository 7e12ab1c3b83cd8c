/*
 * Holds one version record parsed from the server's JSON by Gson, which fills the fields by
 * matching their names to the JSON keys. The getters and setters only read and write these fields.
 */
package com.cmcc.jx.ict.ganzhoushizhi.update.bean;

public class UpdateBean {
	String upload_time;
	/**
	 * Appended to a fixed base URL to form the download address.
	 */
	String file_path;
	String update_content;
	/**
	 * Compared segment by segment with the installed version name, so the client reads it as a
	 * dot-separated number string such as 1.10.
	 */
	String version_code;
	String company_id;
	String operatorName;
	String company_name;
	String stype;
	
	public String getUpload_time() {
		return upload_time;
	}
	public void setUpload_time(String upload_time) {
		this.upload_time = upload_time;
	}
	public String getFile_path() {
		return file_path;
	}
	public void setFile_path(String file_path) {
		this.file_path = file_path;
	}
	public String getUpdate_content() {
		return update_content;
	}
	public void setUpdate_content(String update_content) {
		this.update_content = update_content;
	}
	public String getVersion_code() {
		return version_code;
	}
	public void setVersion_code(String version_code) {
		this.version_code = version_code;
	}
	public String getCompany_id() {
		return company_id;
	}
	public void setCompany_id(String company_id) {
		this.company_id = company_id;
	}
	public String getOperatorName() {
		return operatorName;
	}
	public void setOperatorName(String operatorName) {
		this.operatorName = operatorName;
	}
	public String getCompany_name() {
		return company_name;
	}
	public void setCompany_name(String company_name) {
		this.company_name = company_name;
	}
	public String getStype() {
		return stype;
	}
	public void setStype(String stype) {
		this.stype = stype;
	}
}

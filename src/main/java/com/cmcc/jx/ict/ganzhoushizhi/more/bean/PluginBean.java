/*
 * Plugin record with package and company ids; the nested APP holds the name, version, size, icon
 * and file URL.
 */
package com.cmcc.jx.ict.ganzhoushizhi.more.bean;

public class PluginBean
{
	public String package_name;
	public String company_id;
	public APP app;

	public class APP
	{
		public String name;
		public String package_name;
		public String version_code;
		public String app_size;
		public String icon;
		public String file_url;
	}
}

/*
 * Holds one shared constant: a base URL prefix pointing at an uploads path.
 */
package com.cmcc.jx.ict.ganzhoushizhi.util;

public class CommonUtils {

	public final static String NAMESPACE = "http://203.0.113.1:8080/ictCloud/uploads/";
}

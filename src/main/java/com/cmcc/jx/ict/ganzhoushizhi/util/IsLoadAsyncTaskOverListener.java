/*
 * Callback through which a background request hands back its reply and result code.
 */
package com.cmcc.jx.ict.ganzhoushizhi.util;

/**
 *加载是否完成监控 
 * 
 */
public interface IsLoadAsyncTaskOverListener {
	public void loadComplete(String content,String resultCode);
}

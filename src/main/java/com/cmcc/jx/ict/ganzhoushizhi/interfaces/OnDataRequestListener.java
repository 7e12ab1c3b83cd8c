/*
 * Callback receiving a file path after a data request has succeeded.
 */
package com.cmcc.jx.ict.ganzhoushizhi.interfaces;

public interface OnDataRequestListener {
	public void onDataReceivedSuccess(String filePath);
}

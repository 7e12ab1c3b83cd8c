/*
 * Callback receiving a result string once a data load has finished.
 */
package com.cmcc.jx.ict.ganzhoushizhi.interfaces;

public interface OnDataLoadedListener {
	public void OnFinished(String result);
}

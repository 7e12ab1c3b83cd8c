/*
 * Declares a callback with one method, loadComplete, which takes and returns nothing.
 */
package com.cmcc.jx.ict.ganzhoushizhi.emis;

public interface isLoadDataListener {
	void loadComplete();
}

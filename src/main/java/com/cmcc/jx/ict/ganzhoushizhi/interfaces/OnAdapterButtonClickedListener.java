/*
 * Callback receiving a result string and a type string from an adapter click.
 */
package com.cmcc.jx.ict.ganzhoushizhi.interfaces;

public interface OnAdapterButtonClickedListener {
	public void OnAdapterClicked(String result, String type);
}

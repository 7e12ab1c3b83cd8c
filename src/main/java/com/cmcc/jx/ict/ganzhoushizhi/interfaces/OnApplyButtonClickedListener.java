/*
 * Callback receiving one data string when an apply button is clicked.
 */
package com.cmcc.jx.ict.ganzhoushizhi.interfaces;

public interface OnApplyButtonClickedListener {
	public void OnApplyClicked(String data);
}

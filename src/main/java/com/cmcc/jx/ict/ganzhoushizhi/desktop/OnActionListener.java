/*
 * Callback pair without arguments or results, so the implementer must track on its own which mode
 * it is in.
 */
package com.cmcc.jx.ict.ganzhoushizhi.desktop;

/**
 * Implemented by the main screen: a list asks it to enter its multi-select mode (show the
 * selection bar) or to leave it.
 */
public interface OnActionListener {

	void onAction();

	void onCancel();
}

/*
 * Pairs a sub-tab's kind, type and name with the fragment it shows.
 */
package com.cmcc.jx.ict.ganzhoushizhi.special.bean;

import android.support.v4.app.Fragment;

public class SubTabBean {
	public int subTabKind;
	public int subTabType;
	public String subTabName;
	public Fragment subTabFragment;
}

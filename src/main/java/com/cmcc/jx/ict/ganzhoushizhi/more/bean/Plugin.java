/*
 * Plugin record that adds a loaded icon and an integer state.
 */
package com.cmcc.jx.ict.ganzhoushizhi.more.bean;

import android.graphics.drawable.Drawable;

public class Plugin extends PluginBean
{
	public Drawable appIcon;

	public int state;
}

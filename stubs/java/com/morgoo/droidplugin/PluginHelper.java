// Stand-in for the DroidPlugin host class com.morgoo.droidplugin.PluginHelper (not served by any
// registry). Application start-up connects the stand-in PluginManager; attachBaseContext has
// nothing to hook.
package com.morgoo.droidplugin;

import android.content.Context;

import com.morgoo.droidplugin.pm.PluginManager;

public class PluginHelper {

	private static final PluginHelper INSTANCE = new PluginHelper();

	public static PluginHelper getInstance() {
		return INSTANCE;
	}

	public void applicationOnCreate(Context baseContext) {
		PluginManager.getInstance().init(baseContext);
	}

	public void applicationAttachBaseContext(Context baseContext) {
	}
}

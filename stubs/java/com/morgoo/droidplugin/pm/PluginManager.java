// Stand-in for the DroidPlugin class com.morgoo.droidplugin.pm.PluginManager (not served by any
// registry). A plain host: it "installs" a plugin APK by copying it into the app's files/plugins/
// folder and lists the installed ones from there. Its host registers each installed plugin with the
// app's package manager, so that it can be launched (under Robolectric: stubs/host ShadowPluginManager).
package com.morgoo.droidplugin.pm;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.os.RemoteException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class PluginManager {

	public static final int INSTALL_SUCCEEDED = 1;
	public static final int INSTALL_FAILED_ALREADY_EXISTS = -1;
	public static final int INSTALL_FAILED_INVALID_APK = -2;
	/** installPackage flag: replace an installed plugin. */
	public static final int INSTALL_REPLACE_EXISTING = 2;

	private static final PluginManager INSTANCE = new PluginManager();

	private Context mContext;
	private final List<ServiceConnection> mConnections = new ArrayList<ServiceConnection>();

	public static PluginManager getInstance() {
		return INSTANCE;
	}

	/** Connects the manager and tells every waiting ServiceConnection. */
	public void init(Context context) {
		List<ServiceConnection> waiting;
		synchronized (this) {
			mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
			waiting = new ArrayList<ServiceConnection>(mConnections);
		}
		for (ServiceConnection c : waiting) {
			c.onServiceConnected(component(), null);
		}
	}

	public synchronized boolean isConnected() {
		return mContext != null;
	}

	/** Kept and told on connection (at once when already connected). */
	public void addServiceConnection(ServiceConnection connection) {
		boolean now;
		synchronized (this) {
			mConnections.add(connection);
			now = mContext != null;
		}
		if (now) {
			connection.onServiceConnected(component(), null);
		}
	}

	public List<PackageInfo> getInstalledPackages(int flags) throws RemoteException {
		List<PackageInfo> result = new ArrayList<PackageInfo>();
		File[] apks = dir().listFiles();
		if (apks != null) {
			for (File apk : apks) {
				PackageInfo info = mContext.getPackageManager().getPackageArchiveInfo(apk.getPath(), flags);
				if (info != null) {
					result.add(info);
				}
			}
		}
		return result;
	}

	/**
	 * Copies the APK at path into the plugin folder. flags 0 installs,
	 * INSTALL_REPLACE_EXISTING replaces. Returns INSTALL_SUCCEEDED or an INSTALL_FAILED_* code.
	 */
	public int installPackage(String path, int flags) throws RemoteException {
		File folder = dir();
		PackageInfo info = mContext.getPackageManager().getPackageArchiveInfo(path, 0);
		if (info == null || info.packageName == null) {
			return INSTALL_FAILED_INVALID_APK;
		}
		File target = new File(folder, info.packageName + ".apk");
		if (target.exists() && (flags & INSTALL_REPLACE_EXISTING) == 0) {
			return INSTALL_FAILED_ALREADY_EXISTS;
		}
		try {
			copy(new File(path), target);
		} catch (IOException e) {
			target.delete();
			throw new RemoteException(e.getMessage());
		}
		return INSTALL_SUCCEEDED;
	}

	private synchronized File dir() throws RemoteException {
		if (mContext == null) {
			throw new RemoteException("plugin manager not connected");
		}
		File folder = new File(mContext.getFilesDir(), "plugins");
		folder.mkdirs();
		return folder;
	}

	private ComponentName component() {
		return new ComponentName(mContext, "com.morgoo.droidplugin.PluginManagerService");
	}

	private static void copy(File from, File to) throws IOException {
		InputStream in = new FileInputStream(from);
		try {
			OutputStream out = new FileOutputStream(to);
			try {
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}

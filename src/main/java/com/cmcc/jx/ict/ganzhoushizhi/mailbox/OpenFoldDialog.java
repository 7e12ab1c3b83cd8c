/*
 * Builds a folder or file picker inside a caller-supplied layout: the constructor finds the list
 * and title views and maps entry kinds to icons, and createDialog wraps that layout in an
 * AlertDialog and fills the list from the current path. The path field is shared state that the
 * item-click handler changes and refreshFileList reads to rebuild the list. In folder mode the
 * callback gets the current path when the confirm button is pressed; in file mode it gets the full
 * path of a tapped file.
 */
package com.cmcc.jx.ict.ganzhoushizhi.mailbox;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.cmcc.jx.ict.ganzhoushizhi.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An dialog for user to choose file or fold in a path
 * 
 * @see #createDialog(String, boolean)
 * 
 */
public class OpenFoldDialog {
	public static String tag = "OpenFileDialog";
	private static final String sOnErrorMsg = "No rights to access!";
	public String sRoot = "/";
	public static final String sParent = "..";
	public static final String sFolder = ".";
	public static final String sEmpty = "";

	private List<Map<String, Object>> list = null;
	private Map<String, Integer> imagemap = null;
	private ListView listView = null;
	private TextView filePath = null;
	private Context mcontext;
	private View view;

	private boolean showFile = false;
	private GetDialogCallback callback;
	private String path;

	/**
	 * Create an instance
	 * 
	 * @param context
	 * @param dialog_file_selector
	 * @param callback
	 * @param root
	 *            : initial position of dialog
	 */
	public OpenFoldDialog(Context context, View dialog_file_selector,
			GetDialogCallback callback, String root) {
		this.mcontext = context;
		this.view = dialog_file_selector;
		this.callback = callback;
		// sRoot is also the icon key for the root and the path at which refreshFileList omits the
		// ".." entry.
		this.sRoot = root;
		this.path = sRoot;

		this.imagemap = new HashMap<String, Integer>();
		imagemap.put(sRoot, R.drawable.filedialog_root);
		imagemap.put(sParent, R.drawable.filedialog_folder_up);
		imagemap.put(sFolder, R.drawable.filedialog_folder);

		listView = (ListView) view.findViewById(R.id.mail_fold_list);
		filePath = (TextView) view.findViewById(R.id.mail_folder_title);
	}

	/**
	 * create dialog for user to choose fold and file path
	 * 
	 * @param title
	 *            : dialog title for user
	 * @param showFile
	 *            : show file or not in current fold
	 */
	public void createDialog(String title, boolean showFile) {
		this.showFile = showFile;
		AlertDialog.Builder dialog = new AlertDialog.Builder(mcontext);
		dialog.setView(view);
		listView = (ListView) view.findViewById(R.id.mail_fold_list);
		dialog.setTitle(title);

		// Only folder mode gets buttons; in file mode the callback runs only when a file entry is
		// tapped.
		if (!showFile) {
			dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					if (null != callback)
						callback.doPathDir(path);
				}
			});
			dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
		}

		final Dialog dirsDialog = dialog.create();
		refreshFileList();

		// after user choose fold or file, update the UI with new content
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int which,
					long arg3) {
				// For example, with path "/sdcard" a tap on "DCIM" builds strPath "/sdcard/DCIM",
				// and a tap on ".." sets path to "/".
				String fileName = list.get(which).get("name").toString();
				String strPath = path;
				if (!strPath.endsWith("/"))
					strPath += "/";
				strPath += fileName;
				if (fileName.equals(sRoot) || fileName.equals(sParent)) {
					File f = new File(path);
					// getParent returns null at the filesystem top, so path then falls back to
					// sRoot.
					String parentPath = f.getParent();
					if (null != parentPath) {
						path = parentPath;
					} else {
						path = sRoot;
					}
				} else {
					File file = new File(strPath);
					if (file.isDirectory()) {
						path = strPath;
					} else if (showFile && file.isFile()) {
						if (null != callback) {
							dirsDialog.dismiss();
							callback.doPathDir(strPath);
						}
						// Returns before refreshFileList so the dismissed dialog is not refilled.
						return;
					}
				}
				refreshFileList();
			}
		});

		dirsDialog.show();
	}

	/**
	 * Unknown keys fall back to the sEmpty icon, which the constructor does not register, so they
	 * get 0.
	 */
	private int getImageId(String s) {
		if (null == imagemap)
			return 0;
		if (imagemap.containsKey(s)) {
			return imagemap.get(s);
		} else if (imagemap.containsKey(sEmpty)) {
			return imagemap.get(sEmpty);
		} else
			return 0;
	}

	private int refreshFileList() {
		File[] files = null;
		try {
			// listFiles gives null for paths that are unreadable or not directories; in that case
			// a toast is shown and the list and title keep their previous contents.
			files = new File(path).listFiles();
		} catch (Exception e) {

		}
		if (files == null) {
			Toast.makeText(mcontext, sOnErrorMsg, Toast.LENGTH_SHORT).show();
			return -1;
		}

		if (null != list)
			list.clear();
		else
			list = new ArrayList<Map<String, Object>>();

		ArrayList<Map<String, Object>> lfolders = new ArrayList<Map<String, Object>>();
		ArrayList<Map<String, Object>> lfiles = new ArrayList<Map<String, Object>>();

		// Every directory except sRoot gets a ".." entry at the top for moving up.
		if (!path.equals(sRoot)){
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("name", sParent);
			map.put("img", getImageId(sParent));
			list.add(map);
		}

		for (File file : files) {
			if (file.isDirectory()) {
				// Subdirectories that cannot be listed are left out of the list.
				if (file.listFiles() != null) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("name", file.getName());
					map.put("img", getImageId(sFolder));
					lfolders.add(map);
				}
			} else if (showFile && file.isFile()) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("name", file.getName());
				map.put("img", R.drawable.icon_file);
				lfiles.add(map);
			}
		}

		// Folders come first and then files, each in the order listFiles returned them, with no
		// sorting.
		list.addAll(lfolders);
		if (showFile)
			list.addAll(lfiles);

		SimpleAdapter fileList = new SimpleAdapter(mcontext, list,
				R.layout.mail_fold_dialog_item, new String[] { "img", "name" },
				new int[] { R.id.mail_fold_dialog_img,
						R.id.mail_fold_dialog_name });
		listView.setAdapter(fileList);
		filePath.setText(path);
		// Returns the number of raw directory entries, or -1 when listing failed.
		return files.length;
	}

	/**
	 * call back for AlertDialog
	 */
	public interface GetDialogCallback {
		void doPathDir(String path);
	}
}

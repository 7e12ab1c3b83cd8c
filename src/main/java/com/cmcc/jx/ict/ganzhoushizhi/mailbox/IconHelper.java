/*
 * Chooses a row's icon from the path and size alone. A file ending in an image extension with a
 * size above zero is loaded as a thumbnail through the shared ImageLoader; everything else gets
 * the fixed file icon.
 */
package com.cmcc.jx.ict.ganzhoushizhi.mailbox;

import android.content.Context;
import android.widget.ImageView;

import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Locale;

/**
 * 附件列表的文件图标：图片显示缩略图，其他文件显示通用文件图标
 */
public class IconHelper {
	private static final String[] IMAGE_EXTS = { "jpg", "jpeg", "png", "gif", "bmp" };
	private ImageLoader imageLoader = ImageLoader.getInstance();

	public IconHelper(Context context) {
	}

	/**
	 * @param size the file size in bytes; an empty image file gets the plain file icon
	 */
	public void displayFileIcon(ImageView view, String path, int size) {
		if (path != null && size > 0 && isImage(path)) {
			imageLoader.displayImage("file://" + path, view);
		} else {
			// a recycled row may still wait for a thumbnail
			imageLoader.cancelDisplayTask(view);
			view.setImageResource(R.drawable.icon_file);
		}
	}

	private static boolean isImage(String path) {
		String lower = path.toLowerCase(Locale.US);
		for (String ext : IMAGE_EXTS) {
			if (lower.endsWith("." + ext)) {
				return true;
			}
		}
		return false;
	}
}

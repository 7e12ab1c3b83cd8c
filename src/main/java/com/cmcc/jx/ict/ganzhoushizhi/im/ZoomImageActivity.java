/*
 * Loads one image into a zoomable view and finishes on a single tap; remote URIs reach the image
 * loader as they are, local paths are converted first.
 */
package com.cmcc.jx.ict.ganzhoushizhi.im;

import android.os.Bundle;

import com.cmcc.jx.ict.ganzhoushizhi.BaseActivity;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.widget.MultiImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Full-screen viewer for a chat image. The "url" extra is the chat row's messageBody: a file://
 * URI for sent images or the server URI for received ones. Pinch and double tap zoom, a single
 * tap closes the viewer.
 */
public class ZoomImageActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zoom_image);
		String url = getIntent().getStringExtra("url");
		// A bare path is turned into a file URI, which is the form the image loader reads.
		if (url != null && url.startsWith("/")) {
			url = "file://" + url;
		}
		MultiImageView imageView = (MultiImageView) findViewById(R.id.iv_zoom);
		// Set before loading starts, so a tap while the image is still loading already closes the
		// screen.
		imageView.setTapListener(new MultiImageView.OnSingleTap() {
			@Override
			public void onSingleTap() {
				finish();
			}
		});
		// A null url is passed on unchanged; the prefix step above only touches strings that start
		// with a slash.
		ImageLoader.getInstance().displayImage(url, imageView);
	}
}

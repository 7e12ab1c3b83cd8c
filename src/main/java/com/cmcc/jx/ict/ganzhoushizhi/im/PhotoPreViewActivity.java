/*
 * Preview screen started for a result; the only state it keeps is filePath, taken once in onCreate
 * and returned unchanged on send.
 */
package com.cmcc.jx.ict.ganzhoushizhi.im;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.cmcc.jx.ict.ganzhoushizhi.BaseActivity;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Shows the photo just taken or picked (the first path of the "url" extra, an ArrayList of file
 * paths). Send returns RESULT_OK with that path as the "filePath" extra; back returns nothing.
 */
public class PhotoPreViewActivity extends BaseActivity implements View.OnClickListener {

	private String filePath;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_preview);
		// The cast is unchecked: the extra is taken to be a serialized ArrayList of Strings, and a
		// missing or empty list leaves filePath null.
		ArrayList<String> paths = (ArrayList<String>) getIntent().getSerializableExtra("url");
		if (paths != null && !paths.isEmpty()) {
			filePath = paths.get(0);
		}
		findViewById(R.id.btn_back).setOnClickListener(this);
		View sendButton = findViewById(R.id.btn_send);
		sendButton.setOnClickListener(this);
		// With no path the send button is disabled, so a null filePath is never returned.
		sendButton.setEnabled(filePath != null);
		if (filePath != null) {
			ImageLoader.getInstance().displayImage("file://" + filePath,
					(ImageView) findViewById(R.id.iv_photo));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_send:
			setResult(RESULT_OK, new Intent().putExtra("filePath", filePath));
			finish();
			break;
		}
	}
}

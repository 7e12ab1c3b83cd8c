/*
 * Shows a back button and the version label, with the version taken from Util.getAppVersionName.
 * Only the back button gets a click listener, so onClick only ever finishes the screen.
 */
package com.cmcc.jx.ict.ganzhoushizhi.more;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cmcc.jx.ict.ganzhoushizhi.BaseActivity;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.util.Util;

/**
 * About screen: the app's name and version.
 */
public class AboutUsActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_us);
		findViewById(R.id.btn_back).setOnClickListener(this);
		String version;
		try {
			version = Util.getAppVersionName(this);
		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, the label shows "版本：" with nothing after it.
			version = "";
		}
		((TextView) findViewById(R.id.tv_version)).setText("版本：" + version);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		}
	}
}

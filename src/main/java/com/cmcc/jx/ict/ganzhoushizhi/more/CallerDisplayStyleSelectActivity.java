/*
 * Reads the stored caller-display style into three radio buttons and writes a new one through
 * ContactConfig.CallerDisplay on each tap. There is no separate save step; back just closes the
 * screen.
 */
package com.cmcc.jx.ict.ganzhoushizhi.more;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import com.cmcc.jx.ict.ganzhoushizhi.BaseActivity;
import com.cmcc.jx.ict.ganzhoushizhi.ContactConfig;
import com.cmcc.jx.ict.ganzhoushizhi.ContactContants;
import com.cmcc.jx.ict.ganzhoushizhi.R;

/**
 * Lets the user pick one of the three caller-display styles; the pick is stored at once.
 */
public class CallerDisplayStyleSelectActivity extends BaseActivity implements View.OnClickListener {

	private RadioButton[] mStyleButtons;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_caller_display_style_select);
		findViewById(R.id.btn_back).setOnClickListener(this);
		// The order here is the style order: showStyle checks button i only when the style equals
		// i + 1. So style 2 checks just rb_style_02, and any value outside 1 to 3 checks none.
		mStyleButtons = new RadioButton[] { (RadioButton) findViewById(R.id.rb_style_01),
				(RadioButton) findViewById(R.id.rb_style_02), (RadioButton) findViewById(R.id.rb_style_03) };
		for (RadioButton button : mStyleButtons) {
			button.setOnClickListener(this);
		}
		showStyle(ContactConfig.CallerDisplay.getStyle());
	}

	private void showStyle(int style) {
		for (int i = 0; i < mStyleButtons.length; i++) {
			mStyleButtons[i].setChecked(style == i + 1);
		}
	}

	private void selectStyle(int style) {
		ContactConfig.CallerDisplay.setStyle(style);
		// Redrawn from the same value just stored; showStyle also unchecks the other two buttons.
		showStyle(style);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.rb_style_01:
			selectStyle(ContactContants.CallerDisplayStyle.AVATAR_UP);
			break;
		case R.id.rb_style_02:
			selectStyle(ContactContants.CallerDisplayStyle.AVATAR_MIDDLE);
			break;
		case R.id.rb_style_03:
			selectStyle(ContactContants.CallerDisplayStyle.AVATAR_MIDDLE_OTHER);
			break;
		}
	}
}

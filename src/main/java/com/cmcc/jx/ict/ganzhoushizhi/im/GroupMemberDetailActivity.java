/*
 * Shows the name and address it was given at once, then fills in the rest from an asynchronous
 * query on the employee table. AsyncQueryHandler runs the query off the UI thread and calls
 * onQueryComplete back on the thread that created it, where showEmployee reads the first row.
 * address and name survive recreation through onSaveInstanceState.
 */
package com.cmcc.jx.ict.ganzhoushizhi.im;

import android.content.AsyncQueryHandler;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcc.jx.ict.ganzhoushizhi.BaseActivity;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.provider.Contact;
import com.cmcc.jx.ict.ganzhoushizhi.util.Util;

/**
 * One member of a group chat. "address" is the member id (the mobile number used as IM account)
 * and "name" the member's name. Department, post, e-mail and avatar come from the employee row
 * with that mobile number, if the address book has one; a hidden mobile (mobile_isdisplay not
 * "1") is not shown or called. The member can be called or sent a private message.
 */
public class GroupMemberDetailActivity extends BaseActivity implements View.OnClickListener {

	private String address;
	private String name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_member_detail);
		// A fresh start reads the intent; a recreated activity reads the saved bundle, which holds
		// the same two values.
		if (savedInstanceState == null) {
			address = getIntent().getStringExtra("address");
			name = getIntent().getStringExtra("name");
		} else {
			address = savedInstanceState.getString("address");
			name = savedInstanceState.getString("name");
		}
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_call).setOnClickListener(this);
		findViewById(R.id.btn_chat).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_name)).setText(name);
		((TextView) findViewById(R.id.tv_mobile)).setText(address);

		new AsyncQueryHandler(getContentResolver()) {
			@Override
			protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
				if (cursor == null) {
					return;
				}
				// Only the first matching row is used; with no match the optional views keep their
				// layout state.
				if (cursor.moveToFirst()) {
					showEmployee(cursor);
				}
				// The cursor is handed over to this callback, so it is closed here whether or not
				// a row was found.
				cursor.close();
			}
		}.startQuery(0, null, Contact.CONTENT_EMPLOYEE_URI, null, "mobile=?",
				new String[] { address }, null);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("address", address);
		outState.putString("name", name);
		super.onSaveInstanceState(outState);
	}

	private void showEmployee(Cursor cursor) {
		byte[] avatar = cursor.getBlob(cursor.getColumnIndex("avatar"));
		// A null or empty blob keeps the layout's default avatar.
		if (avatar != null && avatar.length != 0) {
			((ImageView) findViewById(R.id.iv_avatar)).setImageBitmap(BitmapFactory
					.decodeByteArray(avatar, 0, avatar.length));
		}
		showField(R.id.tv_department, cursor.getString(cursor.getColumnIndex("department_name")));
		showField(R.id.tv_post, cursor.getString(cursor.getColumnIndex("post")));
		showField(R.id.tv_email, cursor.getString(cursor.getColumnIndex("email")));
		// Any value other than the string "1", including null, hides the number and the call
		// button.
		if (!"1".equals(cursor.getString(cursor.getColumnIndex("mobile_isdisplay")))) {
			findViewById(R.id.tv_mobile).setVisibility(View.GONE);
			findViewById(R.id.btn_call).setVisibility(View.GONE);
		}
	}

	private void showField(int id, String value) {
		// Blank or whitespace-only values leave the view as it is, so only fields with text are
		// made visible.
		if (value != null && !TextUtils.isEmpty(value.trim())) {
			TextView textView = (TextView) findViewById(id);
			textView.setText(value);
			textView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_call:
			Util.Device.call(this, address);
			break;
		case R.id.btn_chat:
			// Opens the chat for this address and name with type 0, the value used here for a
			// private message.
			startActivity(new Intent(this, IMChatActivity.class)
					.putExtra("address", address).putExtra("name", name)
					.putExtra("type", 0));
			break;
		}
	}
}

/*
 * Composes one SMS and sends it to a set of recipients kept in the shared
 * ContactApplication.Selector.mSelectedEmployees map, which is cleared when the screen is created
 * and when it is destroyed. Recipients reach the map in three ways: a contact picker opened for a
 * result, a typed number committed by touching the recipient grid, or an autocomplete suggestion
 * that is chosen and then committed the same way. GridViewAdapter reads the map directly, so the
 * changes made here are followed by notifyDataSetChanged. ContactMatchAdapter queries the employee
 * provider for suggestions. sendSMS hands the text and the map to Util.Device.sendTo and shows a
 * progress dialog until a callback closes it.
 */
package com.cmcc.jx.ict.ganzhoushizhi.contact.sms;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cmcc.jx.ict.ganzhoushizhi.BaseActivity;
import com.cmcc.jx.ict.ganzhoushizhi.ContactApplication;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.contact.ContactSelectActivity;
import com.cmcc.jx.ict.ganzhoushizhi.contact.bean.SimpleEmployee;
import com.cmcc.jx.ict.ganzhoushizhi.provider.Contact;
import com.cmcc.jx.ict.ganzhoushizhi.util.Util;
import com.cmcc.jx.ict.ganzhoushizhi.widget.CommonProgressDialog;

public class SMSActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener {

	private GridView mToGridView;
	private GridViewAdapter mAdapter;
	private CommonProgressDialog mDialog = null;
	/**
	 * Suggestion picked from the autocomplete list. It is held until a grid touch commits it, and
	 * it is committed only if the field still shows its name.
	 */
	private SimpleEmployee mSelectedEmployee = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sms);
		findViews();
		// Starts from an empty shared selection, so recipients left by an earlier use of the
		// selector are not shown.
		ContactApplication.Selector.clear();
	}

	private void findViews() {
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_send).setOnClickListener(this);
		findViewById(R.id.iv_add).setOnClickListener(this);
		mToGridView = (GridView) findViewById(R.id.layout_to);
		mAdapter = new GridViewAdapter();
		mToGridView.setAdapter(mAdapter);
		// Touching the recipient grid commits whatever was typed into the contact field
		mToGridView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Only a finger-down commits. A numeric entry such as "12345" becomes an
					// employee whose name, mobile and short number are all "12345", keyed by that
					// string.
					String phone = ((AutoCompleteTextView) findViewById(R.id.tv_contact)).getText().toString().trim();
					if (!TextUtils.isEmpty(phone)) {
						if (Util.isNumber(phone)) {
							if (isAlreadySelected(phone)) {
								Toast.makeText(getApplicationContext(), "该联系人已存在！", Toast.LENGTH_LONG).show();
							} else {
								SimpleEmployee employee = new SimpleEmployee();
								employee.setMobile_no(phone);
								employee.setShort_no(phone);
								employee.setName(phone);
								ContactApplication.Selector.mSelectedEmployees.put(phone, employee);
								mAdapter.notifyDataSetChanged();
							}
						} else {
							// Non-numeric text is accepted only if it still equals the chosen
							// suggestion's name. That suggestion is keyed by its mobile number, so
							// adding the same contact again replaces the entry instead of
							// duplicating it.
							if (mSelectedEmployee != null && mSelectedEmployee.getName().equals(phone)) {
								ContactApplication.Selector.mSelectedEmployees.put(mSelectedEmployee.getMobile_no(), mSelectedEmployee);
								mSelectedEmployee = null;
								mAdapter.notifyDataSetChanged();
							} else {
								Toast.makeText(getApplicationContext(), "您输入的联系人不合法！", Toast.LENGTH_LONG).show();
							}
						}
						((AutoCompleteTextView) findViewById(R.id.tv_contact)).setText("");
					}
					break;
				}
				// Returning false leaves the grid's own touch handling intact.
				return false;
			}
		});
		((EditText) findViewById(R.id.et_content)).addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The send button stays enabled only while the message is non-empty.
				findViewById(R.id.btn_send).setEnabled(!TextUtils.isEmpty(s.toString()));
			}
		});
		findViewById(R.id.tv_contact).setOnFocusChangeListener(this);
		// The adapter starts with no cursor and gets one from runQueryOnBackgroundThread. With a
		// threshold of 1, querying starts after the first typed character.
		ContactMatchAdapter adapter = new ContactMatchAdapter(this, null);
		((AutoCompleteTextView) findViewById(R.id.tv_contact)).setAdapter(adapter);
		((AutoCompleteTextView) findViewById(R.id.tv_contact)).setThreshold(1);
		((AutoCompleteTextView) findViewById(R.id.tv_contact)).setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter item is the result cursor moved to the chosen row. Setting the field
				// to the contact name is what lets the later grid-touch check match
				// mSelectedEmployee.
				Cursor c = (Cursor) parent.getAdapter().getItem(position);
				mSelectedEmployee = new SimpleEmployee();
				mSelectedEmployee.setEmail(c.getString(c.getColumnIndex("email")));
				mSelectedEmployee.setId(c.getString(c.getColumnIndex("contact_id")));
				mSelectedEmployee.setMobile_no(c.getString(c.getColumnIndex("mobile")));
				mSelectedEmployee.setName(c.getString(c.getColumnIndex("contact_name")));
				mSelectedEmployee.setShort_no(c.getString(c.getColumnIndex("short")));
				((AutoCompleteTextView) findViewById(R.id.tv_contact)).setText(c.getString(c.getColumnIndex("contact_name")));
			}
		});
	}

	/**
	 * Compares against each value's mobile and short numbers, not the map key. A typed number
	 * equal to a picked contact's short number is therefore reported as a duplicate.
	 */
	private boolean isAlreadySelected(String phone) {
		for (String key : ContactApplication.Selector.mSelectedEmployees.keySet()) {
			SimpleEmployee employee = ContactApplication.Selector.mSelectedEmployees.get(key);
			if (phone.equals(employee.getMobile_no()) || phone.equals(employee.getShort_no())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.iv_add:
			startActivityForResult(new Intent(this, ContactSelectActivity.class), 0);
			break;
		case R.id.btn_send:
			sendSMS();
			break;
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Gaining focus discards any half-typed text or uncommitted suggestion name.
		if (hasFocus) {
			switch (v.getId()) {
			case R.id.tv_contact:
				((AutoCompleteTextView) v).setText("");
				break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The grid is redrawn from the shared map only on RESULT_OK. Any other result leaves it as
		// it was.
		if (resultCode == RESULT_OK) {
			mAdapter.notifyDataSetChanged();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// Clears the shared selection so it does not carry over to the next screen that uses the
		// selector.
		ContactApplication.Selector.clear();
		super.onDestroy();
	}

	private void sendSMS() {
		String content = ((EditText) findViewById(R.id.et_content)).getText().toString();
		// With no recipients nothing happens and no message is shown. The dialog is created once,
		// then reused. It cannot be cancelled, so it stays up until a callback dismisses it.
		if (ContactApplication.Selector.mSelectedEmployees != null && ContactApplication.Selector.mSelectedEmployees.size() != 0) {
			if (mDialog == null) {
				mDialog = new CommonProgressDialog(this);
				mDialog.setCanceledOnTouchOutside(false);
				mDialog.setCancelable(false);
			}
			mDialog.show();
			// onProgress relabels the dialog for each recipient. onComplete also clears the
			// message, which disables the send button through the text watcher. onNoSignal only
			// closes the dialog and keeps the text for a retry.
			Util.Device.sendTo(getApplicationContext(), content, ContactApplication.Selector.mSelectedEmployees, new Util.Device.onSmsSendListener() {

				@Override
				public void onProgress(String name) {
					mDialog.setMessageBody("正在向" + name + "发送");
				}

				@Override
				public void onComplete() {
					mDialog.dismiss();
					((EditText) findViewById(R.id.et_content)).setText("");
					Toast.makeText(getApplicationContext(), "发送完毕！", Toast.LENGTH_LONG).show();
				}

				@Override
				public void onNoSignal() {
					mDialog.dismiss();
				}

			});
		}
	}

	/**
	 * Shows the shared map's values in the map's key iteration order.
	 */
	private class GridViewAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return ContactApplication.Selector.mSelectedEmployees.size();
		}

		@Override
		public Object getItem(int position) {
			// Walks the key set up to the requested index, so position 2 returns the value of the
			// third key reached. Each lookup costs time proportional to the position.
			int i = 0;
			for (String key : ContactApplication.Selector.mSelectedEmployees.keySet()) {
				if (i == position) {
					return ContactApplication.Selector.mSelectedEmployees.get(key);
				}
				i++;
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mHolder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.item_selecter, parent, false);
				mHolder = new ViewHolder();
				mHolder.mName = (TextView) convertView.findViewById(R.id.tv_name);
				mHolder.mDel = (ImageView) convertView.findViewById(R.id.iv_del);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			SimpleEmployee employee = (SimpleEmployee) getItem(position);
			if (employee != null) {
				mHolder.mName.setText(employee.getName());
			}
			// A new listener is attached on every bind. A recycled cell would otherwise delete the
			// employee it showed before.
			mHolder.mDel.setOnClickListener(new onDeleteClickListener(employee));
			return convertView;
		}

		private class ViewHolder {
			private TextView mName;
			private ImageView mDel;
		}

		private class onDeleteClickListener implements View.OnClickListener {

			private SimpleEmployee mEmployee;

			public onDeleteClickListener(SimpleEmployee employee) {
				mEmployee = employee;
			}

			/**
			 * Removes the first key whose value equals mEmployee. Breaking right after the removal
			 * stops the loop from iterating a key set that has just been modified.
			 */
			@Override
			public void onClick(View v) {
				for (String key : ContactApplication.Selector.mSelectedEmployees.keySet()) {
					if (ContactApplication.Selector.mSelectedEmployees.get(key).equals(mEmployee)) {
						ContactApplication.Selector.mSelectedEmployees.remove(key);
						break;
					}
				}
				notifyDataSetChanged();
			}

		}

	}

	private class ContactMatchAdapter extends CursorAdapter implements Filterable {
		
		/**
		 * Frames cycle by cursor row: row 9 uses index 9 % 7 = 2, the third frame.
		 */
		private final int[] mFrameRes = {
				R.drawable.frame_avatar_01_small, R.drawable.frame_avatar_02_small, R.drawable.frame_avatar_03_small,
				R.drawable.frame_avatar_04_small, R.drawable.frame_avatar_05_small, R.drawable.frame_avatar_06_small,
				R.drawable.frame_avatar_07_small };

		private Cursor mCursor;
		private LayoutInflater inflater;

		public ContactMatchAdapter(Context context, Cursor c) {
			super(context, c);
			inflater = LayoutInflater.from(context);

		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder mHolder;
			// newView sets no tag, so the holder is created on the first bind of each view and
			// cached in its tag.
			if (view.getTag() == null) {
				mHolder = new ViewHolder();
				mHolder.mFrame = (LinearLayout) view.findViewById(R.id.layout_frame);
				mHolder.mName = (TextView) view.findViewById(R.id.tv_name);
				mHolder.mNick = (TextView) view.findViewById(R.id.tv_nick);
				mHolder.mPost = (TextView) view.findViewById(R.id.tv_post);
				view.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) view.getTag();
			}
			String name = cursor.getString(cursor.getColumnIndex("contact_name"));
			mHolder.mName.setText(name);
			// The nick line shows the name without its first character, so "abc" gives "bc" and an
			// empty name gives an empty string.
			mHolder.mNick.setText(name.length() > 0 ? name.substring(1) : "");
			mHolder.mPost.setText(cursor.getString(cursor.getColumnIndex("post")));
			mHolder.mFrame.setBackgroundResource(mFrameRes[cursor.getPosition() % mFrameRes.length]);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return inflater.inflate(R.layout.item_employee, null);
		}

		@Override
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
			// Wrapping the typed text in % matches it anywhere in the column. The same pattern is
			// bound to all five placeholders (mobile, short, name_py, lastname_py, contact_name),
			// and results are sorted by order_id. For example, "12" matches any mobile containing
			// "12".
			String pattern = "%" + constraint + "%";
			mCursor = getContentResolver().query(Contact.CONTENT_EMPLOYEE_URI, null, "(" + "mobile" + " LIKE ?" + " OR "
					+ "short" + " LIKE ?" + " OR " + "name_py" + " LIKE ?" + " OR "
					+ "lastname_py" + " LIKE ?" + " OR " + "contact_name" + " LIKE ?" + ")", new String[] { pattern, pattern, pattern, pattern, pattern }, "order_id");
			return mCursor;
		}
		
		private class ViewHolder {
			LinearLayout mFrame;
			TextView mName, mNick, mPost;
		}

	}

}

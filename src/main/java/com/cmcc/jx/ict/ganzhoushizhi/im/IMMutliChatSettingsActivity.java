/*
 * Shows and edits the settings of one multi-person chat group, identified by the "address" value,
 * covering its name, a preview of up to four members, a block toggle, clearing its messages,
 * adding members and leaving it. Local data goes through ProviderHandler's asynchronous calls, and
 * their results arrive in the AsyncQueryHandler built in onCreate. Server calls to the CMIMHelper
 * group manager run in AsyncTasks, which then update local rows. When the contact picker returns,
 * onActivityResult reads the shared ContactApplication.Selector into a confirmation dialog whose
 * OK button starts InviteMembersToGroupAsyncTask, and a successful invite re-syncs members from
 * the server. mMembersCursor holds the latest member rows and is read by isAleadyExist.
 */
package com.cmcc.jx.ict.ganzhoushizhi.im;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.cmcc.jx.ict.ganzhoushizhi.BaseActivity;
import com.cmcc.jx.ict.ganzhoushizhi.ContactApplication;
import com.cmcc.jx.ict.ganzhoushizhi.ContactManager;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.contact.ContactSelectActivity;
import com.cmcc.jx.ict.ganzhoushizhi.contact.bean.SimpleEmployee;
import com.cmcc.jx.ict.ganzhoushizhi.provider.ContactProvider;
import com.cmcc.jx.ict.ganzhoushizhi.provider.GroupMember;
import com.cmcc.jx.ict.ganzhoushizhi.provider.ProviderHandler;
import com.cmcc.jx.ict.ganzhoushizhi.special.SpecialMainActivity;
import com.cmcc.jx.ict.ganzhoushizhi.util.ConverChCharToEnUtil;
import com.cmcc.jx.ict.ganzhoushizhi.widget.AutoWrapLinearLayout;
import com.selrilin.sdk.entity.CMMember;
import com.selrilin.sdk.manager.CMIMHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class IMMutliChatSettingsActivity extends BaseActivity implements View.OnClickListener {
	private LinearLayout mMemebersLayout;
	
	/**
	 * address is the group id used for every provider and server call, and name is the group name
	 * shown in the title and in the exit messages.
	 */
	private String address, name;
	private ProviderHandler mProviderHandler;
	
	/**
	 * Both dialogs are created lazily on first use and then reused, so mNameEditText keeps
	 * whatever text was typed last time.
	 */
	private Dialog mDialog, mAddMemberDialog;
	private EditText mNameEditText;
	private AutoWrapLinearLayout mContactLayout;
	
	/**
	 * The chip in the add-member dialog whose delete icon is currently visible, or null if none
	 * has been tapped yet.
	 */
	private View preView = null;
	private ProgressDialog mProgressDialog;
	
	/**
	 * Latest non-empty member query result, used by isAleadyExist, and closed when it is replaced
	 * or the activity is destroyed.
	 */
	private Cursor mMembersCursor = null;

	/**
	 * Members waiting to be invited, keyed by mobile number with the display name as the value,
	 * rebuilt on each onActivityResult.
	 */
	private HashMap<String, String> mAddMembers = null;

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_im_mutli_chat_settings);
		
		findViews();
		// Query and delete results come back on the main thread here and are routed by token, so
		// both UI updates and cursor ownership are decided in this handler.
		mProviderHandler = new ProviderHandler(new AsyncQueryHandler(getContentResolver()) {
			@Override
			protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
				switch (token) {
					// blocked-state query
					case ProviderHandler.QUERY_CHAT_BLOCK:
						// Any row means the address is blocked. The toggle is only ever switched
						// on here, so with no row it keeps its default state.
						if (cursor != null && cursor.moveToNext()) {
							((ToggleButton)findViewById(R.id.tb_block)).setChecked(true);
						}
						if (cursor != null && !cursor.isClosed()) {
							cursor.close();
						}
						break;
					// group members query
					case ProviderHandler.QUERY_GROUP_MEMBER:
						if (cursor != null && cursor.moveToNext()) {
							// The cursor is kept in mMembersCursor so isAleadyExist can scan it later, and
							// onDestroy closes it, or the next query's result replaces and closes
							// it. It only gets here when it has at least one row, so the do-while
							// loops that read it never start on an empty cursor.
							if (mMembersCursor != null && !mMembersCursor.isClosed()) {
								mMembersCursor.close();
							}
							mMembersCursor = cursor;
							showMembers(cursor);
						} else if (cursor != null) {
							cursor.close();
						}
						break;
				}
			}
			@Override
			protected void onDeleteComplete(int token, Object cookie, int result) {
				switch (token) {
				// chat messages deleted
				case ProviderHandler.DELETE_CHAT_MESSAGE:
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
						mProgressDialog = null;
					}
					break;

				default:
					break;
				}
			}
		});
		// A fresh start reads address and name from the intent extras, and a recreated activity
		// reads them from the bundle written in onSaveInstanceState. In either case a missing key
		// leaves the field null.
		if (savedInstanceState == null) {
			if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("address")) {
				address = getIntent().getStringExtra("address");
			}
			if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("name")) {
				name = getIntent().getStringExtra("name");
			}
		} else {
			address = savedInstanceState.getString("address");
			name = savedInstanceState.getString("name");
		}
		
		// These two queries first fill the screen from local data. GroupMembersAsyncTask then
		// refreshes the member rows from the server and queries again, so the member preview can
		// be drawn twice.
		mProviderHandler.asyncQueryIsBlockedByAddress(address);
		mProviderHandler.asyncQueryGroupMembersByGroupID(address);
		
		((TextView)findViewById(R.id.tv_name)).setText(name);
		
		GroupMembersAsyncTask asyncTask = new GroupMembersAsyncTask();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
        	asyncTask.execute();
        }
        
        // Empties the shared selection that onActivityResult later reads, so employees picked on
        // another screen are not offered here.
        ContactApplication.Selector.clear();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("address", address);
		outState.putString("name", name);
		
		super.onSaveInstanceState(outState);
	}
	
	private void findViews() {
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.layout_clear).setOnClickListener(this);
		findViewById(R.id.tb_block).setOnClickListener(this);
		findViewById(R.id.btn_exit).setOnClickListener(this);
		findViewById(R.id.iv_add).setOnClickListener(this);
		findViewById(R.id.layout_member).setOnClickListener(this);
		findViewById(R.id.layout_groupname).setOnClickListener(this);
		
		mMemebersLayout = ((LinearLayout)findViewById(R.id.layout_members));
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.tb_block:
			// By the time onClick runs the toggle already shows its new state, so checked means
			// block this address and unchecked means unblock it.
			if (((ToggleButton)v).isChecked()) {
				mProviderHandler.asyncInsertIntoBlockByAddress(address);
			} else {
				mProviderHandler.asyncDeleteBlockByAddress(address);
			}
			break;
		case R.id.layout_clear:
			// This dialog is dismissed and nulled in onDeleteComplete for DELETE_CHAT_MESSAGE. The
			// same token from the exit flow finds it null and does nothing.
			mProgressDialog = ProgressDialog.show(IMMutliChatSettingsActivity.this, "", "正在删除");
			mProgressDialog.setCancelable(true);
			
			mProviderHandler.asyncDeleteChatMessageByAddress(address);
			break;
		case R.id.iv_add:
			startActivityForResult(new Intent(this, ContactSelectActivity.class), 200);
			break;
		case R.id.layout_member:
			startActivity(new Intent(this, GroupMemberActivity.class).putExtra("address", address));
			break;
		case R.id.layout_groupname:
			if (mDialog == null) {
				mDialog = new Dialog(this, R.style.dialog);
				mDialog.setContentView(R.layout.alert_02);
				mDialog.setCancelable(true);
				
				((TextView)mDialog.findViewById(R.id.tv_alert_title)).setText("群组名称");
				
				mDialog.findViewById(R.id.btn_alert_cancle).setOnClickListener(this);
				mDialog.findViewById(R.id.btn_alert_ok).setOnClickListener(this);
				
				mNameEditText = ((EditText)mDialog.findViewById(R.id.tv_alert_content));
				mNameEditText.setHint("请输入群组名称");
			}
			mDialog.show();
			break;
		case R.id.btn_exit:
			exitGroup(address);
			break;
		case R.id.btn_alert_cancle:
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
			break;
		case R.id.btn_alert_ok:
			changeGroupName();
			break;
		case R.id.btn_alert_05_cancle:
			if (mAddMemberDialog != null && mAddMemberDialog.isShowing()) {
				mAddMemberDialog.dismiss();
			}
			break;
		case R.id.btn_alert_05_ok:
			// The delete icons on the chips can remove entries from mAddMembers, so the list may
			// be empty by the time OK is pressed.
			if (mAddMembers.isEmpty()) {
				Toast.makeText(getApplicationContext(), "选择添加的成员", Toast.LENGTH_LONG).show();
			} else {
				InviteMembersToGroupAsyncTask asyncTask = new InviteMembersToGroupAsyncTask();
	            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	            	asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	            } else {
	            	asyncTask.execute();
	            }
			}
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// requestCode and resultCode are not checked. Any return with a non-empty shared selection
		// rebuilds the confirmation dialog.
		if (ContactApplication.Selector.mSelectedEmployees.size() != 0) {
			if (mAddMemberDialog == null) {
				mAddMemberDialog = new Dialog(this, R.style.dialog);
				mAddMemberDialog.setContentView(R.layout.alert_05);
				mAddMemberDialog.setCancelable(true);
				
				((TextView)mAddMemberDialog.findViewById(R.id.tv_alert_title)).setText("确定添加这些成员吗？");
				
				mAddMemberDialog.findViewById(R.id.btn_alert_05_cancle).setOnClickListener(this);
				mAddMemberDialog.findViewById(R.id.btn_alert_05_ok).setOnClickListener(this);
				
				mContactLayout = (AutoWrapLinearLayout)mAddMemberDialog.findViewById(R.id.layout_contact);
			}
			
			mContactLayout.removeAllViews();

			if (mAddMembers == null) {
				mAddMembers = new HashMap<String, String>();
			} else {
				mAddMembers.clear();
			}
			
			String alreadyExistMembers = "";
			
			// Splits the selection into people already in the group and new ones. For example, if
			// A and C are members and B is not, the toast reads "A、C" plus the suffix, only B gets
			// a chip, and mAddMembers holds only B.
			for (String key : ContactApplication.Selector.mSelectedEmployees.keySet()) {
				SimpleEmployee employee = ContactApplication.Selector.mSelectedEmployees.get(key);
				
				if (isAleadyExist(employee.getMobile_no())) {
					if (alreadyExistMembers.equals("")) {
						alreadyExistMembers += employee.getName();
					} else {
						alreadyExistMembers += "、" + employee.getName();
					}
					
					continue;
				}
				
    			View view = getLayoutInflater().inflate(R.layout.item_email, null);
    			TextView mNameTextView = ((TextView)view.findViewById(R.id.tv_name));
    			
    			ImageView mDelView = (ImageView)view.findViewById(R.id.iv_del);
    			mDelView.setOnClickListener(new onDeleteClickListener(view));

    			mNameTextView.setText(employee.getName());
    			// The employee id stored as the tag is what onDeleteClickListener uses to remove
    			// the entry from the shared selection, and what onSingleClickListener compares.
    			view.setTag(employee.getId());
    			
    			view.setOnClickListener(new onSingleClickListener());
    			
    			// Inserts before the layout's current last child. With three children the new chip
    			// goes to index 2, and with none it goes to index 0.
    			mContactLayout.addView(view, mContactLayout.getChildCount() > 0 ? mContactLayout.getChildCount() - 1 : 0);
    			
    			// Keyed by mobile number, so two selected employees with the same number end up as
    			// a single invite entry.
    			mAddMembers.put(employee.getMobile_no(), employee.getName());
			}
			
			if (!alreadyExistMembers.equals("")) {
				Toast.makeText(getApplicationContext(), alreadyExistMembers + "已经存在该组中", Toast.LENGTH_LONG).show();
			}
			
			// The dialog opens only if at least one selected person is new, and otherwise only the
			// toast appears.
			if (!mAddMembers.isEmpty()) {
				mAddMemberDialog.show();
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private boolean isAleadyExist(String mobile) {
		// no group members loaded yet
		if (mMembersCursor == null) {
			return false;
		}
		// The do-while below is safe only because mMembersCursor is set solely for cursors with
		// at least one row.
		mMembersCursor.moveToFirst();
		do {
			// Compares the stored "id" column with the mobile number. moveToFirst above is needed
			// because showMembers and earlier scans leave the cursor at a later row.
			if (mMembersCursor.getString(mMembersCursor.getColumnIndex("id")).equals(mobile)) {
				return true;
			}
		} while (mMembersCursor.moveToNext());
		
		return false;
	}
	
	@Override
	protected void onDestroy() {
		if (mMembersCursor != null && !mMembersCursor.isClosed()) {
			mMembersCursor.close();
		}
		
		super.onDestroy();
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void changeGroupName() {
		// Only blank input is rejected. The untrimmed text is what gets sent to the server and
		// stored.
		final String name = mNameEditText.getText().toString();
        
		if (name.trim().equals("")) {
			Toast.makeText(getApplicationContext(), "请输入新的群组名称", Toast.LENGTH_LONG).show();
		} else {
			ChangeGroupNameAsyncTask asyncTask = new ChangeGroupNameAsyncTask(name);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            	asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
            	asyncTask.execute();
            }
		}
	}
	
	/**
	 * Expects c to be already positioned on its first row, as the query handler leaves it. It
	 * shows the total row count, then one avatar per row for at most four rows, using frames 01 to
	 * 04 in order.
	 */
	private void showMembers(Cursor c) {
		int[] mFrameRes = new int[] {
				R.drawable.frame_avatar_01_small,
				R.drawable.frame_avatar_02_small,
				R.drawable.frame_avatar_03_small,
				R.drawable.frame_avatar_04_small,
		};
		
		int count = 0;
		
		((TextView)findViewById(R.id.tv_number)).setText(c.getCount() + "人");
		
		mMemebersLayout.removeAllViews();
		
		do {
			View v = getLayoutInflater().inflate(R.layout.item_tree_member, null);
			TextView tvName =(TextView)v.findViewById(R.id.tv_nick);
			tvName.setBackgroundResource(mFrameRes[count]);
			tvName.setText(getNickName(c.getString(c.getColumnIndex("name"))));
			
			mMemebersLayout.addView(v);
			
			// Checking count < 4 keeps mFrameRes[count] within the four frames. moveToNext is
			// evaluated first, so the cursor still advances one row past the last one drawn.
			count++;
		} while (c.moveToNext() && count < 4);

	}
	
	/**
	 * Keeps only the last two characters of a longer name, so "Alice" becomes "ce", while a name
	 * of two or fewer characters is returned unchanged.
	 */
	private String getNickName(String name) {
		String nick = name;
		if (name.length() > 2) {
			nick = name.substring(name.length() - 2, name.length());
		}
		
		return nick;
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void exitGroup(String groupId) {
		ExitGroupAsyncTask asyncTask = new ExitGroupAsyncTask(groupId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
        	asyncTask.execute();
        }
	}
	
	private class ExitGroupAsyncTask extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected void onPreExecute() {
			// name here is the activity's group name, because this task has no name field of its
			// own.
			dialog = ProgressDialog.show(IMMutliChatSettingsActivity.this, "", "正在退出" + name);
			dialog.setCancelable(true);
		}
		
    	@Override
    	protected Boolean doInBackground(String... params) {
    		try {
				// groupId comes from the constructor, and the params passed to execute are not
				// used.
				CMIMHelper.getCmGroupManager().exitGroup(groupId);
				return true;
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    		
    		return false;
    	}
    	
    	@Override
    	protected void onPostExecute(Boolean result) {
    		// On success the local messages and group row are deleted asynchronously and the app
    		// moves to SpecialMainActivity, and the progress dialog is dismissed in both cases.
    		if (result) {
    			mProviderHandler.asyncDeleteChatMessageByAddress(groupId);
    			mProviderHandler.asyncDeleteGroupByGroupID(groupId);
    			
    			ContactManager.getInstance().goTo(SpecialMainActivity.class);
    			
    			Toast.makeText(getApplicationContext(), "您已经退出" + name, Toast.LENGTH_LONG).show();
    		} else {
    			Toast.makeText(getApplicationContext(), "退出" + name + "失败", Toast.LENGTH_LONG).show();
    		}
    		
    		dialog.dismiss();
    	}
    	
    	private String groupId;
    	ProgressDialog dialog;
    	
    	public ExitGroupAsyncTask(String groupID) {
    		groupId = groupID;
    	}
	}
	
	private class ChangeGroupNameAsyncTask extends AsyncTask<String, Integer, Boolean> {
    	@Override
    	protected Boolean doInBackground(String... params) {
    		try {
				// address is the activity's field, while name is this task's field holding the
				// text from the dialog.
				CMIMHelper.getCmGroupManager().changeGroupName(address, name);
				return true;
    		} catch (Exception e) {
    			
    		}
    		
    		return false;
    	}
    	
    	@Override
    	protected void onPostExecute(Boolean result) {
    		if (result) {
    			// The local group row and the title are updated only after the server accepts the
    			// change. The activity's name field is left as it was.
    			ContentValues values = new ContentValues();
    			values.put("groupname", name);
    			
    			mProviderHandler.asyncUpdateGroupByGroupID(address, values);
    			
    			((TextView)findViewById(R.id.tv_name)).setText(name);
    		} else {
    			Toast.makeText(getApplicationContext(), "修改群组名称失败", Toast.LENGTH_LONG).show();
    		}
    		
    		if (mDialog != null && mDialog.isShowing()) {
    			mDialog.dismiss();
    		}
    	}
    	
    	private String name;
    	
    	public ChangeGroupNameAsyncTask(String name) {
    		this.name = name;
    	}
	}
	
	private class GroupMembersAsyncTask extends AsyncTask<String, Integer, String> {
    	@Override
    	protected String doInBackground(String... params) {
    		try {
				// Replaces this group's local member rows with the server list. The delete is
				// queued first, followed by one insert per member, all applied in a single
				// applyBatch call.
				ArrayList<CMMember> members = CMIMHelper.getCmGroupManager().getGroupMembersfromServer(address);
				
				ArrayList<ContentProviderOperation> opts = new ArrayList<ContentProviderOperation>();
				ContentValues mValues = new ContentValues();
				
				opts.add(ContentProviderOperation.newDelete(
						GroupMember.CONTENT_URI)
						.withSelection("group_id=?", new String[] { address })
						.build());
				
				for (CMMember member : members) {
					// One ContentValues object is cleared and refilled for each member, so no
					// column from the previous member carries over.
					mValues.clear();
					mValues.put("id", member.getMemberId());
					mValues.put("name", member.getMemberNick());
					mValues.put("group_id", address);
					
					// Both pinyin columns are derived from the member's nickname by
					// ConverChCharToEnUtil.
					mValues.put("name_py", ConverChCharToEnUtil.converterToPingYingHeadUppercase(member.getMemberNick()));
					mValues.put("lastname_py", ConverChCharToEnUtil.converterToAllFirstSpellsUppercase(member.getMemberNick()));
					
					opts.add(ContentProviderOperation.newInsert(
							GroupMember.CONTENT_URI)
							.withValues(mValues)
							.build());
				}
				
				getContentResolver().applyBatch(ContactProvider.AUTHORITY, opts);
				
    		} catch (Exception e) {
    			
    		}
    		
    		return null;
    	}
    	
    	@Override
    	protected void onPostExecute(String result) {
    		// The re-query result reaches QUERY_GROUP_MEMBER in the handler, which replaces
    		// mMembersCursor and redraws the preview.
    		mProviderHandler.asyncQueryGroupMembersByGroupID(address);
    	}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private class InviteMembersToGroupAsyncTask extends AsyncTask<String, Integer, Boolean> {
    	@Override
    	protected Boolean doInBackground(String... params) {
    		try {
    			// Sends the whole mAddMembers map, mobile number to name, as it stands after any
    			// chips were deleted.
    			CMIMHelper.getCmGroupManager().inviteMembersToGroup(address, mAddMembers);
    			return true;
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    		
    		return false;
    	}
    	
    	@Override
    	protected void onPreExecute() {
    		dialog = ProgressDialog.show(IMMutliChatSettingsActivity.this, "", "成员添加中");
    		dialog.setCancelable(true);
    	}
    	
    	@Override
    	protected void onPostExecute(Boolean result) {
    		if (result) {
    			// After a successful invite the member list is synced from the server again, so
    			// both the preview and mMembersCursor include the new members.
    			GroupMembersAsyncTask asyncTask = new GroupMembersAsyncTask();
    	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    	        	asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    	        } else {
    	        	asyncTask.execute();
    	        }
    		} else {
    			Toast.makeText(getApplicationContext(), "添加群成员失败", Toast.LENGTH_LONG).show();
    		}
    		
    		// Both the confirmation dialog and the progress dialog are closed whether the invite
    		// succeeded or failed.
    		if (mAddMemberDialog != null && mAddMemberDialog.isShowing()) {
    			mAddMemberDialog.dismiss();
    		}
    		
    		if (dialog != null && dialog.isShowing()) {
    			dialog.dismiss();
    		}
    	}
    	
    	ProgressDialog dialog;
	}
	
	/**
	 * Removes one chip from the add-member dialog, along with its entries in the shared selection
	 * and in mAddMembers.
	 */
	private class onDeleteClickListener implements View.OnClickListener {
		private View view;
		public onDeleteClickListener(View view) {
			this.view = view;
		}
		@Override
		public void onClick(View v) {
			// The view's tag is the employee id set when it was added, which is the key used to
			// remove it from the shared selection; the invite list is keyed by mobile number.
			SimpleEmployee employee = ContactApplication.Selector.mSelectedEmployees.remove(view.getTag());
			mAddMembers.remove(employee.getMobile_no());
			mContactLayout.removeView(view);
		}
	}
	
	/**
	 * Only one chip shows its delete icon at a time. Tapping another chip moves the icon to it,
	 * and tapping the same chip again changes nothing.
	 */
	private class onSingleClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (preView == null || !v.getTag().equals(preView.getTag())) {
				v.findViewById(R.id.iv_del).setVisibility(View.VISIBLE);
				
				if (preView != null) {
					preView.findViewById(R.id.iv_del).setVisibility(View.GONE);
				}
				
				preView = v;
			}
		}
	}
}

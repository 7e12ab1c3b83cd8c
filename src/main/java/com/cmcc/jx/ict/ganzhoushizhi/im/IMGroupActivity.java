/*
 * Shows the user's chat groups from the local group table, refreshes that table from the IM server
 * in the background, and lets the user create a new group. On create, an async provider query
 * feeds its cursor into GroupAdapter, while getAllGroupsAsyncTask replaces every stored row with
 * the server's list and then prunes group messages. Creation is a chain of steps: contact
 * selection, then confirmation, then a name dialog, then CreateGroupAsyncTask, which creates the
 * group on the server and inserts its row locally. The shared ContactApplication.Selector is
 * cleared on create, after each creation attempt and on destroy. Tapping a row opens
 * IMChatActivity for that group.
 */
package com.cmcc.jx.ict.ganzhoushizhi.im;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cmcc.jx.ict.ganzhoushizhi.BaseActivity;
import com.cmcc.jx.ict.ganzhoushizhi.ContactApplication;
import com.cmcc.jx.ict.ganzhoushizhi.ContactConfig;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.contact.ContactConfirmActivity;
import com.cmcc.jx.ict.ganzhoushizhi.contact.ContactSelectActivity;
import com.cmcc.jx.ict.ganzhoushizhi.provider.ChatGroup;
import com.cmcc.jx.ict.ganzhoushizhi.provider.ContactProvider;
import com.cmcc.jx.ict.ganzhoushizhi.provider.ProviderHandler;
import com.selrilin.sdk.entity.CMGroup;
import com.selrilin.sdk.manager.CMIMHelper;
import com.selrilin.sdk.utils.CMChatListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class IMGroupActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Request codes for the creation chain: ACTION_ADD returns from ContactSelectActivity and then
	 * starts ContactConfirmActivity under ACTION_CONFIRM.
	 */
	private final static int ACTION_ADD = 0x00;
	private final static int ACTION_CONFIRM = 0x01;

	/**
	 * Starts empty and is replaced by the confirmed "list" extra before each creation, then passed
	 * to the server's createGroup.
	 */
	private HashMap<String, String> mMemberList = new HashMap<String, String>();
	private ListView mListView;
	/**
	 * Built lazily on the first confirmed selection and reused afterwards; mNameEditText lives
	 * inside it, so both stay null until then.
	 */
	private Dialog mDialog;

	private GroupAdapter mAdapter;
	private EditText mNameEditText;
	
	/**
	 * Starts true and is only ever set to false, by the sync listener on a server failure or a
	 * failed batch.
	 */
	private boolean isUpdateSuccess = true;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_im_group);
		
		findViews();
		
		
		// Each completed query replaces the adapter's cursor, and CursorAdapter.changeCursor
		// closes the previous one.
		ProviderHandler mProviderHandler = new ProviderHandler(new AsyncQueryHandler(
				getContentResolver()) {
			@Override
			protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
				mAdapter.changeCursor(cursor);
			}
		});
		
		mProviderHandler.asyncQueryGroup();
		
		// From Honeycomb on, plain execute() runs tasks one at a time, so the thread pool executor
		// lets this sync run alongside other tasks.
		getAllGroupsAsyncTask mAsyncTask = new getAllGroupsAsyncTask();
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB){
			mAsyncTask.execute();
		}else{
			mAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		
		// Empties the shared selection so picks from an earlier session are not carried into a new
		// group.
		ContactApplication.Selector.clear();
	}

	

	private void findViews() {
		mListView = (ListView) findViewById(R.id.lv_group);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.iv_add).setOnClickListener(this);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The CursorAdapter returns its cursor already moved to the tapped row, so the
				// group id and name are read from that row.
				Cursor c = (Cursor) parent.getAdapter().getItem(position);
				startActivity(new Intent(IMGroupActivity.this, IMChatActivity.class)
						.putExtra("address", c.getString(c.getColumnIndex("groupid")))
				 		.putExtra("name", c.getString(c.getColumnIndex("groupname")))
				 		.putExtra("type", 1));
				
			}
		});
		
		// The list stays empty until the first query completes.
		mAdapter = new GroupAdapter(this, null);
		mListView.setAdapter(mAdapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.iv_add:
			startActivityForResult(new Intent(this, ContactSelectActivity.class), ACTION_ADD);
			break;
		// The name dialog's buttons use this activity as their click listener, so their ids are
		// handled here too.
		case R.id.btn_alert_cancle:
			if(mDialog!=null&&mDialog.isShowing()){
				mDialog.dismiss();
			}
			break;
		case R.id.btn_alert_ok:
			createGroup();
			break;
		default:
			break;
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void createGroup() {
		String groupName = mNameEditText.getText().toString();

		// A name that is empty or only whitespace is rejected with a toast, and the dialog stays
		// open.
		if (groupName.trim().equals("")) {
			Toast.makeText(getApplicationContext(), "输入群组名称!", Toast.LENGTH_LONG).show();
		} else {
			// Disabling OK stops a second creation while one is running; onPostExecute turns it
			// back on.
			mDialog.findViewById(R.id.btn_alert_ok).setEnabled(false);
			
			CreateGroupAsyncTask asyncTask = new CreateGroupAsyncTask(groupName);
			if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB){
				asyncTask.execute();
			}else{
				asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
			
		}
	}

	/**
	 * Returns null on success, otherwise the exception's description (never null, even for an
	 * exception without a message).
	 */
	private class CreateGroupAsyncTask extends AsyncTask<String, Integer, String>{
		private String groupName;
		/**
		 * The user can cancel the progress dialog, but the task keeps running.
		 */
		ProgressDialog dialog;
		
		public CreateGroupAsyncTask(String groupName) {
			this.groupName = groupName;
		}


		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(IMGroupActivity.this, "", "群组创建中");
			dialog.setCancelable(true);
		}
		
		@Override
		protected String doInBackground(String... params) {
			// Stays null unless a step throws.
			String errorMessage = null;
			
			try {
				// Both the server call and the local insert share one try, so if the server
				// creates the group and the insert then fails, the result is still an error.
				CMGroup cmGroup = CMIMHelper.getCmGroupManager().createGroup(groupName, "暂无", ContactConfig.User.getName(),
						mMemberList);
				ContentValues values = new ContentValues();
				values.put("groupid", cmGroup.getGroupId());
				values.put("groupname", cmGroup.getGroupName());
				values.put("describe", cmGroup.getGroupDesc());
				getContentResolver().insert(ChatGroup.CONTENT_URI, values);
			} catch (Exception e) {
				e.printStackTrace();
				errorMessage = e.toString();
			}
			
			return errorMessage;
		}
		
		
		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread for both outcomes: it closes both dialogs, reports the result,
			// then resets the name field, the OK button and the shared selection.
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
			
			if(dialog!=null && dialog.isShowing()){
				dialog.dismiss();
			}
			
			if(result==null){
				Toast.makeText(getApplicationContext(), "创建群组成功!", Toast.LENGTH_LONG).show();
			}else{
				Toast.makeText(getApplicationContext(), "创建群组失败!", Toast.LENGTH_LONG).show();
			}
			mNameEditText.setText("");
			mDialog.findViewById(R.id.btn_alert_ok).setEnabled(true);
			ContactApplication.Selector.clear();
		}
		
	}
	
	@Override
	protected void onDestroy() {
		ContactApplication.Selector.clear();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK ends the creation chain at that step.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case ACTION_ADD:
				startActivityForResult(new Intent(this, ContactConfirmActivity.class),
						ACTION_CONFIRM);
				break;
			case ACTION_CONFIRM:
				// The confirm screen must return a serializable HashMap under "list"; it replaces
				// any earlier selection.
				mMemberList = (HashMap<String, String>) data.getSerializableExtra("list");

				if (mDialog == null) {
					mDialog = new Dialog(this, R.style.dialog);
					mDialog.setContentView(R.layout.alert_02);
					mDialog.setCancelable(true);

					((TextView) mDialog.findViewById(R.id.tv_alert_title)).setText("群组名称");
					mDialog.findViewById(R.id.btn_alert_cancle).setOnClickListener(this);
					mDialog.findViewById(R.id.btn_alert_ok).setOnClickListener(this);

					mNameEditText = (EditText) mDialog.findViewById(R.id.tv_alert_content);
					mNameEditText.setHint("请输入群组名称");
				}
				// A reused dialog keeps its text field, which onPostExecute empties after each
				// attempt.
				mDialog.show();
				break;
			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private class GroupAdapter extends CursorAdapter {

		private LayoutInflater mInflater;

		public GroupAdapter(Context context, Cursor c) {
			super(context, c);
			mInflater = getLayoutInflater();
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			ViewHolder mHolder;
			// The first bind stores a ViewHolder in the view's tag, and recycled views reuse it
			// instead of looking the TextView up again.
			if (view.getTag() == null) {
				mHolder = new ViewHolder();
				mHolder.mName = (TextView) view.findViewById(R.id.tv_name);
				view.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) view.getTag();
			}

			mHolder.mName.setText(mCursor.getString(mCursor
					.getColumnIndex("groupname")));

		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return mInflater.inflate(R.layout.item_group, parent, false);
		}

		private class ViewHolder {
			TextView mName;
		}

	}
	
	
	/**
	 * Mirrors the server's group list into the local table and, when the flag is still true,
	 * prunes group messages.
	 */
	private class getAllGroupsAsyncTask extends AsyncTask<String, Integer, Boolean>{

		@Override
		protected Boolean doInBackground(String... params) {
			CMIMHelper.getCmGroupManager().getGroupListFromServer(new CMChatListener.OnGroupListener() {
				@Override
				public void onSuccess(List<CMGroup> groupList) {
					ArrayList<ContentProviderOperation> opts = new ArrayList<ContentProviderOperation>();
					ContentValues mValues = new ContentValues();

					// The batch first deletes every group row and then adds one insert per server
					// group, so an empty server list leaves the table empty.
					opts.add(ContentProviderOperation.newDelete(ChatGroup.CONTENT_URI).build());
					for (CMGroup group : groupList) {
						// One ContentValues is reused for each group, so it is cleared first so
						// that no earlier group's keys carry over.
						mValues.clear();
						mValues.put("groupid", group.getGroupId());
						mValues.put("groupname", group.getGroupName());
						mValues.put("describe", group.getGroupDesc());
						mValues.put("max", group.getMaxNumbers());
						mValues.put("count", group.getMembersCount());

						opts.add(ContentProviderOperation.newInsert(ChatGroup.CONTENT_URI)
								.withValues(mValues).build());
					}

					try {
						getContentResolver().applyBatch(ContactProvider.AUTHORITY, opts);
					} catch (Exception e) {
						e.printStackTrace();
						isUpdateSuccess = false;
					}
				}
				@Override
				public void onFailed(String errorMsg) {
					isUpdateSuccess = false;
				}
			});
			// Returns the shared flag as it stands when getGroupListFromServer returns.
			return isUpdateSuccess;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			// On success, removes stored group messages for groups no longer in the table.
			if(result){
				new ProviderHandler(new AsyncQueryHandler(IMGroupActivity.this.getContentResolver()){
					
				}).asyncDeleteGroupMessageNotInGroups();
			}
		}
		
	}

}

/*
 * Runs a single background refresh of the local group table from the IM server when created, then
 * stops itself. The task replaces every stored group row with the server's list in one provider
 * batch and, if the flag is still true, deletes group messages for groups not in the table. It
 * does not support binding.
 */
package com.cmcc.jx.ict.ganzhoushizhi.im;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.AsyncQueryHandler;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;

import com.cmcc.jx.ict.ganzhoushizhi.provider.ChatGroup;
import com.cmcc.jx.ict.ganzhoushizhi.provider.ContactProvider;
import com.cmcc.jx.ict.ganzhoushizhi.provider.ProviderHandler;
import com.selrilin.sdk.entity.CMGroup;
import com.selrilin.sdk.manager.CMIMHelper;
import com.selrilin.sdk.utils.CMChatListener;

import java.util.ArrayList;
import java.util.List;

public class IMGroupService extends Service {
	
	/**
	 * Starts true for each service instance and is only set to false, by the listener on failure.
	 */
	private boolean isUpdateSuccess = true;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onCreate() {
		// Started from onCreate rather than onStartCommand, so the sync runs once per service
		// instance.
		getAllGroupsAsyncTask asyncTask = new getAllGroupsAsyncTask();
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB){
			asyncTask.execute();
		}else{
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	private class getAllGroupsAsyncTask extends AsyncTask<String, Integer, Boolean>{

		@Override
		protected Boolean doInBackground(String... params) {

			CMIMHelper.getCmGroupManager().getGroupListFromServer(new CMChatListener.OnGroupListener() {
				@Override
				public void onSuccess(List<CMGroup> groupList) {
					ArrayList<ContentProviderOperation> opts = new ArrayList<ContentProviderOperation>();
					ContentValues mValues = new ContentValues();

					// Clears every group row before inserting the server's groups, so the table
					// ends up matching the server's list.
					opts.add(ContentProviderOperation.newDelete(ChatGroup.CONTENT_URI).build());
					for (CMGroup group : groupList) {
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
			
			// Returns the flag's value at the moment getGroupListFromServer returns.
			return isUpdateSuccess;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if(result){
				new ProviderHandler(new AsyncQueryHandler(IMGroupService.this.getContentResolver()){
					
				}).asyncDeleteGroupMessageNotInGroups();
			}
			// Stops the service whether or not the sync succeeded.
			stopSelf();
		}
	}
	
}

/*
 * Lists the stored mail accounts and opens a settings screen for the one tapped. onCreate binds
 * the views and asks ProviderHandler for the accounts in the background. The callback wraps the
 * returned cursor in MailAccountAdapter, whose rows show the account column. A tap reads that same
 * column from the cursor row and passes it on in an Intent.
 */
package com.cmcc.jx.ict.ganzhoushizhi.more;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.cmcc.jx.ict.ganzhoushizhi.BaseActivity;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.provider.ProviderHandler;

public class MailSettingsActivity extends BaseActivity implements View.OnClickListener {
	
	private ListView mListView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mail_settings);
		findViews();
		
		// The query runs off the main thread, and the list is filled only once its cursor arrives.
		// A null cursor leaves the list empty. The activity manages the cursor and closes it when
		// the screen is destroyed.
		ProviderHandler mProviderHandler = new ProviderHandler(
				new AsyncQueryHandler(getContentResolver()) {

					@Override
					protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
						if (cursor != null){
							startManagingCursor(cursor);
							// With autoRequery true, the adapter re-runs the cursor's query when
							// its content changes, so the list follows later edits to the
							// accounts.
							MailAccountAdapter mAdapter = new MailAccountAdapter(MailSettingsActivity.this, cursor, true);
							mListView.setAdapter(mAdapter);
						}
					}
		});
		mProviderHandler.asyncQueryMailAcounts();
	}
	
	private void findViews() {
		findViewById(R.id.btn_back).setOnClickListener(this);
		mListView = (ListView) findViewById(R.id.lv_mail_account);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// For a CursorAdapter, getItem moves the shared cursor to the tapped position and
				// returns it, so the account read next belongs to that row.
				Cursor c = (Cursor) parent.getAdapter().getItem(position);
				// The account goes under the extra key "eamil", and the target screen has to read
				// that exact key to find it.
				startActivity(new Intent(MailSettingsActivity.this, MailAcountSettingsActivity.class)
								.putExtra("eamil", 
									  c.getString(c.getColumnIndex("account"))));
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		default:
			break;
		}
	}
	
	private class MailAccountAdapter extends CursorAdapter {
		
		private LayoutInflater mInflater =  getLayoutInflater();

		public MailAccountAdapter(Context context, Cursor c, boolean autoRequery) {
			super(context, c, autoRequery);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder mHolder;
			// Row views are recycled, so the TextView lookup happens only the first time a view is
			// bound; later binds reuse the tagged holder.
			if (view.getTag() == null){
				mHolder = new ViewHolder();
				mHolder.mName = (TextView) view.findViewById(R.id.tv_name);
				view.setTag(mHolder);
			}else{
				mHolder = (ViewHolder) view.getTag();
			}
			mHolder.mName.setText(cursor.getString(cursor.getColumnIndex("account")));
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Passing false applies the list's layout parameters without adding the row, because
			// the ListView attaches rows itself.
			return mInflater.inflate(R.layout.item_mail_account, parent, false);
		}
		
		private class ViewHolder{
			
			TextView mName;
		}
		
	}
	
}

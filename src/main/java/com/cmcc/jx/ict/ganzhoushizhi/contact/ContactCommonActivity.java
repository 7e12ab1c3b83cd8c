/*
 * Shows the common contacts list. onCreate starts an asynchronous provider query through
 * ProviderHandler; when it completes, a CursorAdapter with auto-requery is built on the returned
 * cursor and set on the list. Rows use the employee layout, and tapping a row opens
 * ContactDetailActivity with that row's contact_id and position. onDestroy hands the adapter a
 * null cursor, so the cursor is released along with the screen.
 */
package com.cmcc.jx.ict.ganzhoushizhi.contact;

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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cmcc.jx.ict.ganzhoushizhi.BaseActivity;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.provider.ProviderHandler;

public class ContactCommonActivity extends BaseActivity {

    private ListView mListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_common_contact);
	findViews();

	// The adapter exists only once onQueryComplete has run, so until the query returns the list
	// has no adapter, which onDestroy checks for.
	ProviderHandler mProviderHandler = new ProviderHandler(new AsyncQueryHandler(this.getContentResolver()) {
	    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
		CommonContactAdapter mAdapter = new CommonContactAdapter(ContactCommonActivity.this, cursor, true);
		mListView.setAdapter(mAdapter);
	    }
	});
	mProviderHandler.asyncQueryCommonContact();
    }

    @Override
    protected void onDestroy() {
	// Closes the list's cursor, which also drops the adapter's requery observers.
	if (mListView.getAdapter() != null) {
	    ((CursorAdapter) mListView.getAdapter()).changeCursor(null);
	}
	super.onDestroy();
    }

    private void findViews() {
	findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
	    public void onClick(View v) {
		finish();
	    }
	});

	mListView = (ListView) findViewById(R.id.lv_common_contact);
	mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    @Override
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// getItem returns the adapter's cursor already moved to this row, so contact_id is read
		// before anything moves it again.
		Cursor cursor = (Cursor) parent.getAdapter().getItem(position);
		startActivity(new Intent(ContactCommonActivity.this, ContactDetailActivity.class).putExtra("contact_id",
			cursor.getString(cursor.getColumnIndex("contact_id"))).putExtra("position", position));
	    }
	});
    }

    private class CommonContactAdapter extends CursorAdapter {

	private final int[] mFrameRes = { R.drawable.frame_avatar_01_small, R.drawable.frame_avatar_02_small,
		R.drawable.frame_avatar_03_small, R.drawable.frame_avatar_04_small, R.drawable.frame_avatar_05_small,
		R.drawable.frame_avatar_06_small, R.drawable.frame_avatar_07_small };

	/**
	 * Taken from the enclosing activity when the adapter is constructed.
	 */
	private LayoutInflater mInflater = getLayoutInflater();

	/**
	 * With autoRequery true, CursorAdapter requeries whenever the cursor's content changes.
	 */
	public CommonContactAdapter (Context context, Cursor c, boolean autoRequery) {
	    super(context, c, autoRequery);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
	    ViewHolder mHolder;
	    // Views come from newView with no tag, so the holder is built on the first bind and reused
	    // on later binds of the same view.
	    if (view.getTag() == null) {
		mHolder = new ViewHolder();
		mHolder.mFrame = (LinearLayout) view.findViewById(R.id.layout_frame);
		mHolder.mName = (TextView) view.findViewById(R.id.tv_name);
		mHolder.mNick = (TextView) view.findViewById(R.id.tv_nick);
		mHolder.mPost = (TextView) view.findViewById(R.id.tv_post);
		view.setTag(mHolder);
	    }
	    else {
		mHolder = (ViewHolder) view.getTag();
	    }
	    // CursorAdapter moves mCursor to the row before bindView and passes that same cursor in as
	    // the cursor argument.
	    String name = mCursor.getString(mCursor.getColumnIndex("contact_name"));
	    mHolder.mName.setText(name);
	    mHolder.mNick.setText(getNickName(name));
	    mHolder.mPost.setText(mCursor.getString(mCursor.getColumnIndex("post")));
	    // The frame cycles by cursor position; for example, row 8 uses 8 % 7 = 1.
	    mHolder.mFrame.setBackgroundResource(mFrameRes[cursor.getPosition() % 7]);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
	    return mInflater.inflate(R.layout.item_employee, parent, false);
	}

	/**
	 * Uses the last two characters of the name as the nickname; names of two characters or fewer
	 * are returned unchanged.
	 */
	private String getNickName(String name) {
	    String nick = name;
	    if (name.length() > 2) {
		nick = name.substring(name.length() - 2, name.length());
	    }
	    return nick;
	}

	private class ViewHolder {
	    TextView mName;
	    TextView mNick;
	    TextView mPost;
	    LinearLayout mFrame;
	}
    }
}

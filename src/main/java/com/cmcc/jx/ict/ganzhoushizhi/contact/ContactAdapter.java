/*
 * Backs a contact list whose cursor rows are companies, departments or employees, and picks each
 * row's layout from the row's type column. A content observer on the cursor waits one second after
 * the last change, then has mHandler requery and redraw, so a burst of changes causes a single
 * requery. Text typed through getFilter reaches runQueryOnBackgroundThread. That method keeps the
 * current cursor for blank text, or else runs a LIKE search on the contact provider restricted to
 * company_id. changeCursor swaps cursors, closing the old one and moving the observer to the new
 * one.
 */
package com.cmcc.jx.ict.ganzhoushizhi.contact;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cmcc.jx.ict.ganzhoushizhi.ContactConfig;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.provider.Contact;
import com.cmcc.jx.ict.ganzhoushizhi.util.Des3;
import com.cmcc.jx.ict.ganzhoushizhi.util.JavaBase64;
import com.cmcc.jx.ict.ganzhoushizhi.util.Util;
import com.cmcc.jx.ict.ganzhoushizhi.widget.CircleImageView;

import java.net.URLEncoder;
import java.util.Date;

public class ContactAdapter extends BaseAdapter implements Filterable, CursorFilter.CursorFilterClient {

    /**
     * Message codes for mHandler: ACTION_QUERY requeries and then redraws, while ACTION_REFRESH
     * only redraws.
     */
    private static final int ACTION_QUERY = 0;
    private static final int ACTION_REFRESH = 1;

    /**
     * Requeries on this handler's (the main) thread, where the list reads the cursor and
     * changeCursor closes it, and refreshes the list at once.
     */
    private Handler mHandler = new Handler() {
	@Override
	public void handleMessage(Message msg) {
	    switch (msg.what) {
	    case ACTION_QUERY:
		mCursor.requery();
		notifyDataSetChanged();
		break;
	    case ACTION_REFRESH:
		notifyDataSetChanged();
		break;
	    default:
		break;
	    }
	}
    };

    /**
     * Seven avatar frame backgrounds, cycled by row position so neighbouring employee rows get
     * different frames; for example, position 9 uses index 9 % 7 = 2.
     */
    private final int[] mFrameRes = { 
	    R.drawable.frame_avatar_01_small, 
	    R.drawable.frame_avatar_02_small, 
	    R.drawable.frame_avatar_03_small,
	    R.drawable.frame_avatar_04_small, 
	    R.drawable.frame_avatar_05_small, 
	    R.drawable.frame_avatar_06_small,
	    R.drawable.frame_avatar_07_small };

    private Context						  mContext;
    private Cursor						  mCursor;
    protected CursorFilter					  mCursorFilter;
    protected ContactContentObserver	  		  mChangeObserver;
    private LayoutInflater					  mInflater;

    /**
     * Company that text searches are limited to, set through setCompanyID; doFilter inserts it
     * into the query.
     */
    protected String					      company_id;

    /**
     * The observer goes onto the first cursor straight away, so data changes trigger the delayed
     * requery; a null cursor is allowed and shows zero rows.
     */
    public ContactAdapter (Context context, Cursor c) {
	this.mCursor = c;
	mInflater = LayoutInflater.from(context);
	mContext = context;

	mChangeObserver = new ContactContentObserver(mHandler);
	if (c != null) {
	    c.registerContentObserver(mChangeObserver);
	}
    }

    @Override
    public void changeCursor(Cursor cursor) {
	// Passing the current cursor again does nothing, so it is neither closed nor registered twice.
	if (cursor != mCursor) {
	    if (mCursor != null) {
		// The observer is removed before the close, so a closed cursor can no longer schedule a
		// requery.
		mCursor.unregisterContentObserver(mChangeObserver);
		mCursor.close();
	    }
	    mCursor = cursor;
	    if (cursor != null) {
		cursor.registerContentObserver(mChangeObserver);
		notifyDataSetChanged();
	    }
	    else {
		// With no cursor, invalidating tells the list its data is gone, and getCount then returns
		// 0.
		notifyDataSetInvalidated();
	    }
	}
    }

    @Override
    public int getCount() {
	return mCursor != null ? mCursor.getCount() : 0;
    }

    @Override
    public Object getItem(int position) {
	// Returns the shared cursor moved to the row, not a copy, so callers must read it before
	// another position is requested.
	mCursor.moveToPosition(position);
	return mCursor;
    }

    @Override
    public long getItemId(int position) {
	// The row position doubles as the id, so ids do not stay with a contact across requeries or
	// filtering.
	return position;
    }

    @Override
    public int getItemViewType(int position) {
	mCursor.moveToPosition(position);
	// The type column selects the layout: 0 company, 1 department, 2 employee, which matches the 3
	// from getViewTypeCount.
	return mCursor.getInt(mCursor.getColumnIndex("type"));
    }

    @Override
    public int getViewTypeCount() {
	return 3;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
	ViewHolder mHolder;
	// getItemViewType also moves the cursor to this position, and every branch below relies on
	// that when it reads columns.
	int type = getItemViewType(position);
	switch (type) {
	case 0:
	    // The list recycles only views of the same type, so a reused view's tag holds a holder
	    // built for this branch's layout.
	    if (convertView == null) {
		convertView = mInflater.inflate(R.layout.item_company, parent, false);
		mHolder = new ViewHolder();
		mHolder.mName = (TextView) convertView.findViewById(R.id.tv_name);
		convertView.setTag(mHolder);
	    }
	    else {
		mHolder = (ViewHolder) convertView.getTag();
	    }
	    mHolder.mName.setText(mCursor.getString(mCursor.getColumnIndex("company_name")));
	    break;
	case 1:
	    if (convertView == null) {
		convertView = mInflater.inflate(R.layout.item_department, parent, false);
		mHolder = new ViewHolder();
		mHolder.mName = (TextView) convertView.findViewById(R.id.tv_name);
		convertView.setTag(mHolder);
	    }
	    else {
		mHolder = (ViewHolder) convertView.getTag();
	    }
	    mHolder.mName.setText(mCursor.getString(mCursor.getColumnIndex("department_name")));
	    break;
	case 2:
	    if (convertView == null) {
		convertView = mInflater.inflate(R.layout.item_employee, parent, false);
		mHolder = new ViewHolder();
		mHolder.mFrame = (LinearLayout) convertView.findViewById(R.id.layout_frame);
		mHolder.mName = (TextView) convertView.findViewById(R.id.tv_name);
		mHolder.mNick = (TextView) convertView.findViewById(R.id.tv_nick);
		mHolder.mPost = (TextView) convertView.findViewById(R.id.tv_post);
		mHolder.mAvatar = (CircleImageView) convertView.findViewById(R.id.iv_avatar);
		mHolder.mInvite = (Button) convertView.findViewById(R.id.btn_invite);
		convertView.setTag(mHolder);
	    }
	    else {
		mHolder = (ViewHolder) convertView.getTag();
	    }

	    String name = mCursor.getString(mCursor.getColumnIndex("contact_name"));
	    mHolder.mName.setText(name);
	    byte[] data = mCursor.getBlob(mCursor.getColumnIndex("avatar"));
	    // With no stored avatar, the frame shows a nickname instead and ContactUtil is asked for
	    // the avatar of this row's mobile number.
	    if (data == null || data.length == 0) {
		mHolder.mAvatar.setVisibility(View.GONE);
		mHolder.mFrame.setVisibility(View.VISIBLE);
		mHolder.mNick.setText(getNickName(name));
		ContactUtil.getInstance(mContext).getAvatar(mCursor.getString(mCursor.getColumnIndex("mobile")));
	    }
	    else {
		// The blob is decoded on every bind; nothing here caches the bitmap.
		mHolder.mAvatar.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
		mHolder.mAvatar.setVisibility(View.VISIBLE);
		mHolder.mFrame.setVisibility(View.GONE);
	    }
	    mHolder.mInvite.setVisibility(View.GONE);
	    // A new listener on each bind captures this row's mobile, because a recycled button would
	    // otherwise keep an earlier row's number.
	    mHolder.mInvite.setOnClickListener(new onInviteClickListener(mCursor.getString(mCursor.getColumnIndex("mobile"))));
	    mHolder.mPost.setText(mCursor.getString(mCursor.getColumnIndex("post")));

	    // Set in both avatar cases so a recycled row never keeps another position's frame.
	    mHolder.mFrame.setBackgroundResource(mFrameRes[position % 7]);
	}
	return convertView;
    }

    private class ViewHolder {
	TextView mName;
	TextView mNick;
	TextView mPost;
	CircleImageView mAvatar;
	LinearLayout mFrame;
	Button mInvite;
    }

    /**
     * Keeps the last two characters as the nickname; for example, a four-character name yields its
     * third and fourth characters, and names of two characters or fewer are returned unchanged.
     */
    private String getNickName(String name) {
	String nick = name;
	if (name.length() > 2) {
	    nick = name.substring(name.length() - 2, name.length());
	}
	return nick;
    }

    public void setCompanyID(String company_id) {
	this.company_id = company_id;
    }

    @Override
    public Filter getFilter() {
	// Created on the first request and reused afterwards.
	if (mCursorFilter == null) {
	    mCursorFilter = new CursorFilter(this);
	}
	return mCursorFilter;
    }

    @Override
    public CharSequence convertToString(Cursor cursor) {
	return null;
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
	// Text that trims to empty keeps the current cursor rather than querying; for example, "  "
	// trims to "" and returns mCursor.
	return constraint.toString().trim().equals("") ? mCursor : doFilter(constraint.toString());
    }

    private Cursor doFilter(String filter) {
	// quoted and escaped so the typed text stays inside the LIKE pattern
	String like = DatabaseUtils.sqlEscapeString("%" + filter + "%");
	// Matches the text anywhere in the name, mobile, short, both pinyin columns or department
	// name, then adds the company_id condition. The isEmpty test is false here because blank text
	// never reaches doFilter; for example, "138" matches any mobile containing 138.
	return mContext.getContentResolver().query(Contact.CONTENT_URI, null,
		"(" + "contact_name" + " LIKE " + like + " OR " + "mobile" + " LIKE " + like + " OR " + "short"
			+ " LIKE " + like + " OR " + "name_py" + " LIKE " + like + " OR " + "lastname_py" + " LIKE "
			+ like + " OR " + "department_name" + " LIKE " + like + ")"
			+ (TextUtils.isEmpty(filter) ? "" : (" AND " + "company_id" + "=" + "'" + company_id + "'")), null, null);
    }

    @Override
    public Cursor getCursor() {
	return mCursor;
    }

    /**
     * Its notifications arrive on mHandler's thread because that handler is passed to super.
     */
    private class ContactContentObserver extends ContentObserver {

	private Handler mHandler;

	public ContactContentObserver(Handler handler) {
	    super(handler);
	    this.mHandler = handler;
	}

	/**
	 * Kept as a single instance so removeCallbacks can cancel a pending run.
	 */
	private Runnable mRunnable = new Runnable() {
	    public void run() {
		mHandler.sendEmptyMessage(ACTION_QUERY);
	    }
	};

	@Override
	public boolean deliverSelfNotifications() {
	    return super.deliverSelfNotifications();
	}

	@Override
	public void onChange(boolean selfChange) {
	    // Debounces changes: each one cancels the pending run and schedules another 1000 ms later,
	    // so five changes within one second give one requery. A missing or closed cursor schedules
	    // nothing.
	    if (mCursor != null && !mCursor.isClosed()) {
		mHandler.removeCallbacks(mRunnable);
		mHandler.postDelayed(mRunnable, 1000l);
	    }
	    super.onChange(selfChange);
	}
    }

    private class onInviteClickListener implements View.OnClickListener {

	private String to;

	public onInviteClickListener(String to) {
	    this.to = to;
	}

	@Override
	public void onClick(View v) {
	    // The parameters are the user's mobile, the invitee's mobile, and the current milliseconds
	    // followed directly by Util.getRandom(4). The string is Des3-encrypted, Base64-encoded and
	    // URL-encoded into the paras query value.
	    String params = ContactConfig.User.getMobile() + "," + to + "," + new Date().getTime() + Util.getRandom(4);
	    String url = "http://203.0.113.10:9090/gzsns/Recommend?paras=" + URLEncoder.encode(JavaBase64.encode
		    (Des3.encryptMode(params.getBytes()), 0,
		    Des3.encryptMode(params.getBytes()).length));
	    // Opens an SMS composer addressed to the invitee, with a prefilled body that ends with the
	    // link.
	    mContext.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + to)).putExtra("sms_body", "集团通讯录，工作好帮手！同事们都在使用，快点下载安装吧！：" + url + "\n"));
	}
    }
}

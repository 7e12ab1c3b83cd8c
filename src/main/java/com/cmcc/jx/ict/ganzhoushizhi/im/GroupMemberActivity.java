/*
 * Lists the members of one group, loaded by an asynchronous provider query, in an alphabet-indexed
 * list with a search box in the list header. MemberAdapter reads rows straight from the cursor,
 * groups them by the first letter of lastname_py and jumps to letters through SectionIndexer.
 * Typing runs a filter whose query replaces the adapter's cursor, and a content observer requeries
 * the current cursor one second after the data changes. Tapping a member opens
 * GroupMemberDetailActivity with its id and name.
 */
package com.cmcc.jx.ict.ganzhoushizhi.im;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.cmcc.jx.ict.ganzhoushizhi.BaseActivity;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.contact.CursorFilter;
import com.cmcc.jx.ict.ganzhoushizhi.provider.GroupMember;
import com.cmcc.jx.ict.ganzhoushizhi.provider.ProviderHandler;
import com.cmcc.jx.ict.ganzhoushizhi.util.StringMatcher;
import com.cmcc.jx.ict.ganzhoushizhi.widget.IndexableListView;

public class GroupMemberActivity extends BaseActivity {

    private MemberAdapter mAdapter;
    private IndexableListView mListView;
    private String groupID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_im_group_member);
        // On first launch the group id arrives as the address extra; after recreation it comes
        // from saved state. Both the query and the filter depend on it.
        if (savedInstanceState == null) {
            groupID = this.getIntent().getStringExtra("address");
        } else {
            groupID = savedInstanceState.getString("groupID");
        }
        // findViews must run before the query starts, because onQueryComplete hands the cursor to
        // mAdapter, which findViews creates.
        findViews();

        ProviderHandler mProviderHandler = new ProviderHandler(
                new AsyncQueryHandler(getContentResolver()) {

                    @Override
                    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                        mAdapter.changeCursor(cursor);
                        // The activity manages this cursor across its lifecycle until changeCursor
                        // stops managing it on replacement.
                        startManagingCursor(cursor);
                    }

                });
        mProviderHandler.asyncQueryGroupMembersByGroupID(groupID);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("groupID", groupID);
        super.onSaveInstanceState(outState);
    }

    private void findViews() {
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mListView = (IndexableListView) findViewById(R.id.lv_member);
        mListView.setFastScrollEnabled(true);
        // The search box is a list header, added before the adapter is set, so list positions are
        // shifted by one.
        View v_search = getLayoutInflater().inflate(R.layout.view_search, null);
        mListView.addHeaderView(v_search);
        EditText et_search = (EditText) v_search.findViewById(R.id.et_search);
        et_search.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mAdapter.getFilter().filter(s.toString());
            }
        });
        mAdapter = new MemberAdapter(this, null);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // parent.getAdapter() is the header-wrapping adapter, so position already counts
                // the header. The header row yields null and is skipped; any other row returns the
                // shared cursor moved to that member.
                Cursor c = (Cursor) parent.getAdapter().getItem(position);
                if (c != null) {
                    startActivity(new Intent(GroupMemberActivity.this,
                            GroupMemberDetailActivity.class)
                            .putExtra("address", c.getString(c.getColumnIndex("id")))
                            .putExtra("name", c.getString(c.getColumnIndex("name"))));
                }

            }
        });
    }

    /**
     * Cursor-backed adapter that also serves as section indexer and filter client. All of its
     * methods share one cursor, and both getItem and getView move it, so a row must be read before
     * the next move.
     */
    private class MemberAdapter extends BaseAdapter implements SectionIndexer,
            Filterable, CursorFilter.CursorFilterClient {

        private final static int ACTION_QUERY = 0;
        private final static int ACTION_REFRESH = 1;

        private LayoutInflater inflater;
        private Cursor mCursor;
        /**
         * Index 0 is the # section for initials 0 to 9; indexes 1 to 26 are the letters.
         */
        private final static String mSections = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        protected GroupMemberContentObserver mChangeObserver;
        protected CursorFilter mCursorFilter;

        /**
         * Seven avatar frames, cycled by position in getView.
         */
        private final int[] mFrameRes = new int[]{
                R.drawable.frame_avatar_01_small,
                R.drawable.frame_avatar_02_small,
                R.drawable.frame_avatar_03_small,
                R.drawable.frame_avatar_04_small,
                R.drawable.frame_avatar_05_small,
                R.drawable.frame_avatar_06_small,
                R.drawable.frame_avatar_07_small
        };

        /**
         * mHandler is a field initializer, so it already exists when the observer is built here.
         */
        public MemberAdapter(Context context, Cursor c) {
            mCursor = c;
            inflater = getLayoutInflater();
            mChangeObserver = new GroupMemberContentObserver(mHandler);
            if (c != null) {
                c.registerContentObserver(mChangeObserver);
            }
        }

        /**
         * The observer posts to the same Handler as the adapter, so its delayed runnable ends in
         * handleMessage as ACTION_QUERY.
         */
        private class GroupMemberContentObserver extends ContentObserver {

            private Handler mHandler;

            public GroupMemberContentObserver(Handler handler) {
                super(handler);
                mHandler = handler;
            }

            @Override
            public boolean deliverSelfNotifications() {
                return super.deliverSelfNotifications();
            }

            @Override
            public void onChange(boolean selfChange) {
                // Debounce change notifications, requery after 1 second
                if (mCursor != null && !mCursor.isClosed()) {
                    // Three changes 300 ms apart each cancel the earlier post, so one ACTION_QUERY
                    // is sent 1000 ms after the last change.
                    mHandler.removeCallbacks(mRunnable);
                    mHandler.postDelayed(mRunnable, 1000);
                }
                super.onChange(selfChange);
            }

            private Runnable mRunnable = new Runnable() {
                public void run() {
                    mHandler.sendEmptyMessage(ACTION_QUERY);
                }
            };
        }

        private Handler mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case ACTION_QUERY:
                        // requery runs on the UI thread, where the list reads the same cursor.
                        // ACTION_REFRESH then calls notifyDataSetChanged.
                        mCursor.requery();
                        mHandler.sendEmptyMessage(ACTION_REFRESH);
                        break;
                    case ACTION_REFRESH:
                        notifyDataSetChanged();
                        break;
                    default:
                        break;
                }
            }
        };

        public void changeCursor(Cursor cursor) {
            // Passing the current cursor again does nothing, so it is never closed while in use.
            // The old cursor is unregistered before it is closed, so its observer stops firing,
            // and the activity stops managing it, so a restart does not requery it.
            if (cursor != mCursor) {
                if (mCursor != null) {
                    mCursor.unregisterContentObserver(mChangeObserver);
                    stopManagingCursor(mCursor);
                    mCursor.close();
                }
                mCursor = cursor;
                if (cursor != null) {
                    cursor.registerContentObserver(mChangeObserver);
                    // A new cursor means new content to redraw. A null cursor means there is no
                    // data, so the list is invalidated instead.
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        }

        @Override
        public int getPositionForSection(int section) {
            // If there is no item for current section, previous section will
            // be selected
            for (int i = section; i >= 0; i--) {
                // Every row is scanned for each section tried, and the first row whose initial
                // StringMatcher.match accepts wins. If no row matches C (index 3), the search
                // moves to B and returns the first row matching B. If nothing matches down to #,
                // the result is position 0.
                for (int j = 0; j < getCount(); j++) {
                    Cursor cursor = (Cursor) getItem(j);
                    String pinyin = cursor.getString(cursor
                            .getColumnIndex("lastname_py"));
                    // Returns the position within the section according
                    // to the item's initial
                    if (i == 0) {
                        // For numeric section
                        for (int k = 0; k <= 9; k++) {
                            if (StringMatcher.match(
                                    String.valueOf(pinyin.charAt(0)),
                                    String.valueOf(k)))
                                return j;
                        }
                    } else {
                        if (StringMatcher.match(
                                String.valueOf(pinyin.charAt(0)),
                                String.valueOf(mSections.charAt(i))))
                            return j;
                    }
                }
            }
            return 0;
        }

        @Override
        public int getSectionForPosition(int position) {
            // Every position reports section 0.
            return 0;
        }

        @Override
        public Object[] getSections() {
            String[] sections = new String[mSections.length()];
            for (int i = 0; i < mSections.length(); i++)
                sections[i] = String.valueOf(mSections.charAt(i));
            return sections;
        }

        @Override
        public int getCount() {
            // With no cursor yet, the adapter shows no rows.
            return mCursor != null ? mCursor.getCount() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Moves the shared cursor and returns it, so the caller must read the row before
            // anything else moves it.
            mCursor.moveToPosition(position);
            return mCursor;
        }

        @Override
        public long getItemId(int position) {
            // Ids are list positions, not member ids; the member id is read from the id column
            // instead.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder mHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_member, parent,
                        false);
                mHolder = new ViewHolder();
                mHolder.mNick = (TextView) convertView
                        .findViewById(R.id.tv_nick);
                mHolder.mName = (TextView) convertView
                        .findViewById(R.id.tv_name);
                mHolder.mPY = (TextView) convertView
                        .findViewById(R.id.tv_py);
                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }
            // setPinYinElement reads the row at the cursor's current position and leaves the
            // cursor there, so the rows below it read the same member.
            mCursor.moveToPosition(position);
            setPinYinElement(mCursor, mHolder.mPY);
            mHolder.mName.setText(mCursor.getString(mCursor.getColumnIndex("name")));
            // The frame is chosen by position modulo 7: position 9 uses index 2,
            // frame_avatar_03_small.
            mHolder.mNick.setBackgroundResource(mFrameRes[position % 7]);
            mHolder.mNick.setText(getNickName(mCursor.getString(mCursor.getColumnIndex("name"))));
            return convertView;
        }

        @Override
        public Filter getFilter() {
            // The filter is created on first use and then reused, so every search text goes
            // through one filter instance.
            if (mCursorFilter == null) {
                mCursorFilter = new CursorFilter(this);
            }
            return mCursorFilter;
        }

        public CharSequence convertToString(Cursor cursor) {
            return null;
        }

        public Cursor getCursor() {
            return mCursor;
        }

        /**
         * This is the filter-client hook behind the search box: the constraint text becomes a
         * provider query through doFilter.
         */
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            return doFilter(constraint.toString());
        }

        private Cursor doFilter(String filter) {
            String like = "%" + filter + "%";
            // With a filter, matches rows where name, id or either pinyin column contains the
            // text, within this group: "zh" becomes "%zh%"; without, the whole group. Rows are
            // always sorted by lastname_py, which the letter headers and the index rely on.
            return getContentResolver().query(
                    GroupMember.CONTENT_URI,
                    null,
                    TextUtils.isEmpty(filter) ? "group_id=?" : "(name LIKE ?"
                            + " OR id LIKE ?"
                            + " OR lastname_py LIKE ?"
                            + " OR name_py LIKE ?"
                            + ") AND group_id=?",
                    TextUtils.isEmpty(filter) ? new String[]{String.valueOf(groupID)} : new String[]{
                            like, like, like, like, String.valueOf(groupID)},
                    "lastname_py");
        }

        private class ViewHolder {
            TextView mName;
            TextView mPY;
            TextView mNick;
        }

        /**
         * Shows the letter header on the first row and wherever the initial differs from the
         * previous row's: initials A, A, B show A, hide, then B. moveToPrevious leaves the cursor
         * on the row before, or at -1 from the first row, so the closing moveToNext returns it to
         * the current row in both cases.
         */
        private void setPinYinElement(Cursor cursor, TextView tvPinYin) {
            char currentPinyin = cursor.getString(cursor
                    .getColumnIndex("lastname_py")).charAt(0);
            if (cursor.moveToPrevious()) {
                char previousPinyin = cursor.getString(
                        cursor.getColumnIndex("lastname_py")).charAt(0);
                if (currentPinyin != previousPinyin) {
                    tvPinYin.setVisibility(View.VISIBLE);
                    tvPinYin.setText(String.valueOf(currentPinyin));
                } else {
                    tvPinYin.setVisibility(View.GONE);
                }
            } else {
                tvPinYin.setVisibility(View.VISIBLE);
                tvPinYin.setText(String.valueOf(currentPinyin));
            }
            cursor.moveToNext();
        }

        /**
         * Keeps the last two characters as the avatar text: a three-character name gives its last
         * two, and names of two or fewer characters are unchanged.
         */
        private String getNickName(String name) {
            String result = name;
            if (name.length() > 2) {
                result = name.substring(name.length() - 2, name.length());
            }
            return result;
        }

    }
}

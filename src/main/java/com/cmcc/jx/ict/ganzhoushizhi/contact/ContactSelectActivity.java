/*
 * Lets the user pick companies, departments and employees, one level at a time, into the shared
 * maps of ContactApplication.Selector. Rows come from the contact provider through
 * ProviderHandler; each finished query arrives in CompanyAsyncQueryHandler, and changeCursor hands
 * it to CompanyAdapter, which closes the cursor it held before. The stacks _ids and _TextViews and
 * the breadcrumb views in mTreeLayout grow and shrink together: a row tap pushes one level, while
 * Back or a breadcrumb tap pops levels and re-queries the level left on top. Checkbox taps toggle
 * selections, and a company or department toggle also walks its rows on a background task.
 */
package com.cmcc.jx.ict.ganzhoushizhi.contact;

import android.annotation.TargetApi;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cmcc.jx.ict.ganzhoushizhi.BaseActivity;
import com.cmcc.jx.ict.ganzhoushizhi.ContactApplication;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.contact.bean.Company;
import com.cmcc.jx.ict.ganzhoushizhi.contact.bean.Department;
import com.cmcc.jx.ict.ganzhoushizhi.contact.bean.SimpleEmployee;
import com.cmcc.jx.ict.ganzhoushizhi.provider.Contact;
import com.cmcc.jx.ict.ganzhoushizhi.provider.ProviderHandler;

import java.util.Stack;

/**
 * Root id "0" means the group list of companies; any other root means the screen opened inside one
 * company. In a row's type column, 0 is a company, 1 a department and 2 an employee.
 */
public class ContactSelectActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	private Button mOkButton;
	private ListView mListView;
	private CompanyAdapter mAdapter;
	private Cursor mCursor;
	private LinearLayout mTreeLayout, mSearchLayout;
	private ProviderHandler mProviderHandler;
	/**
	 * Navigation path, root first: the company id at index 0 or 1, then department ids. Its size
	 * always matches _TextViews and the number of breadcrumb views.
	 */
	private Stack<String> _ids = new Stack<String>();
	/**
	 * Breadcrumb name views, parallel to _ids; refreshTreeTextViews colours them by index.
	 */
	private Stack<TextView> _TextViews = new Stack<TextView>();
	/**
	 * Current company id. Row taps overwrite it, so it is not always the root of _ids.
	 */
	private String CompanyID = "0", CompanyName = "集团列表";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_select);

		// A restored state wins over the intent extras. With neither, the screen starts at the
		// group list.
		if (savedInstanceState == null) {
			if (getIntent().hasExtra("company_id")) {
				CompanyID = getIntent().getStringExtra("company_id");
				CompanyName = getIntent().getStringExtra("company_name");
			}
		}
		// restored the info
		else {
			CompanyID = savedInstanceState.getString("company_id");
			CompanyName = savedInstanceState.getString("company_name");
		}

		findViews();
		updateSelectEmployeeSum();

		// initial the tree
		Department department = new Department();
		department.setId(CompanyID);
		department.setName(CompanyName);
		// The root must be pushed before addDepartmentTreeView, which reads _ids.size() for the
		// arrow, the click index and the insert position.
		_ids.push(CompanyID);
		addDepartmentTreeView(department);

		// initial the list
		mProviderHandler = new ProviderHandler(new CompanyAsyncQueryHandler(
				getContentResolver()));
		// At the group list the search bar is left as the layout sets it. Inside a company it is
		// shown, and the list starts with the company's top-level departments (parent "0").
		if (CompanyID.equals("0")) {
			mProviderHandler.asyncQueryCompany();
		} else {
			if (mSearchLayout.getVisibility() == View.GONE)
				mSearchLayout.setVisibility(View.VISIBLE);
			mProviderHandler.asyncQueryDepartmentsByCompanyIDAndParentID(
					CompanyID, "0");
		}
	}

	/**
	 * Only the root (_ids.get(0), as CompanyID follows the tapped rows) is saved. The drill-down
	 * stack restarts at the root after recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("company_id", _ids.get(0));
		outState.putString("company_name", CompanyName);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Must run before updateSelectEmployeeSum, which needs mOkButton.
	 */
	private void findViews() {
		findViewById(R.id.btn_back).setOnClickListener(this);
		mOkButton = (Button) findViewById(R.id.btn_ok);
		mOkButton.setOnClickListener(this);

		mListView = (ListView) findViewById(R.id.lv_company);
		// mCursor is still null here, so the adapter starts empty with no observer until the first
		// query result comes in.
		mAdapter = new CompanyAdapter(this, mCursor);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);

		mTreeLayout = (LinearLayout) findViewById(R.id.layout_tree);

		mSearchLayout = (LinearLayout) findViewById(R.id.layout_search);

		((EditText) findViewById(R.id.et_search))
				.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {

					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						// Non-blank text, or any text at the group list, goes through the adapter
						// filter. Clearing the search in a company re-lists the current level, as the
						// filter would keep its filtered cursor.
						if (!s.toString().trim().equals("")
								|| _ids.size() == 1 && _ids.get(0).equals("0"))
							mAdapter.getFilter().filter(s);
						else
							mProviderHandler.asyncQueryContactsByCompanyIDAndParentID(CompanyID,
									_ids.size() == 1 || _ids.size() == 2 && _ids.get(0).equals("0") ? "0" : _ids.lastElement());
					}
				});
	}

	/**
	 * Keeps the activity's field pointing at the adapter's cursor. The adapter closes the cursor
	 * it replaces.
	 */
	private void changeCursor(Cursor cursor) {
		this.mCursor = cursor;
		mAdapter.changeCursor(mCursor);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			// Leaving with the back button drops every selection made so far.
			ContactApplication.Selector.clear();
			finish();
			break;
		case R.id.btn_ok:
			// Selections stay in ContactApplication.Selector for the caller to read; no data is
			// put in the result.
			setResult(RESULT_OK);
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// getItem returns the adapter's shared cursor already moved to this position, so it is
		// read at once, before anything moves it again.
		Cursor cursor = (Cursor) parent.getAdapter()
				.getItem(position);
		// Company and department rows both carry company_id, so CompanyID follows the tapped row
		// either way.
		CompanyID = cursor.getString(cursor.getColumnIndex("company_id"));
		// Employee rows (type 2) and any other type do nothing on a row tap; only their checkbox
		// reacts.
		switch (cursor.getInt(cursor.getColumnIndex("type"))) {
		case 0:
			_ids.push(CompanyID);
			Department department = new Department();
			department.setId(CompanyID);
			department.setName(cursor
					.getString(cursor.getColumnIndex("company_name")));
			addDepartmentTreeView(department);

			if (mSearchLayout.getVisibility() == View.GONE)
				mSearchLayout.setVisibility(View.VISIBLE);
			((EditText) findViewById(R.id.et_search)).setText("");
			// Clearing the search box first makes its watcher query the new level. This query then
			// sets the list to the company's top-level departments.
			mProviderHandler.asyncQueryDepartmentsByCompanyIDAndParentID(
					CompanyID, "0");
			break;
		case 1:
			// For a department, the stack keeps the department id, and CompanyID is kept only in
			// its field.
			_ids.push(cursor.getString(cursor.getColumnIndex("department_id")));
			Department department1 = new Department();
			department1.setId(_ids.lastElement());
			department1.setName(cursor.getString(cursor
					.getColumnIndex("department_name")));
			addDepartmentTreeView(department1);

			((EditText) findViewById(R.id.et_search)).setText("");
			// Lists the rows whose parent is this department through the contacts query.
			mProviderHandler.asyncQueryContactsByCompanyIDAndParentID(
					CompanyID, _ids.lastElement());
			break;
		default:
			break;
		}

	}

	/**
	 * Adds one breadcrumb for the level just pushed. Its index is _ids.size() - 1, so callers push
	 * to _ids first.
	 */
	private void addDepartmentTreeView(Department department) {
		View v = getLayoutInflater().inflate(R.layout.item_tree_department,
				null);
		ImageView iv_arrow = (ImageView) v.findViewById(R.id.iv_def);
		TextView tv_name = (TextView) v.findViewById(R.id.tv_name);

		// Only the root breadcrumb has no arrow in front.
		if (_ids.size() == 1)
			iv_arrow.setVisibility(View.GONE);
		else
			iv_arrow.setVisibility(View.VISIBLE);

		tv_name.setText(department.getName());
		// The listener keeps the depth this breadcrumb was created at, so a later tap can pop back
		// to it.
		v.findViewById(R.id.layout_tree).setOnClickListener(
				new onTreeItemClick(_ids.size() - 1));

		_TextViews.push(tv_name);
		refreshTreeTextViews();

		// The insert index equals the stack depth, which keeps view positions in mTreeLayout equal
		// to indices in _ids.
		mTreeLayout.addView(v, _ids.size() - 1);
	}

	/**
	 * Greys every breadcrumb but the last one, which is highlighted as the current level.
	 */
	private void refreshTreeTextViews() {
		for (int i = 0; i < _TextViews.size(); i++) {
			if (i != _TextViews.size() - 1)
				_TextViews.get(i).setTextColor(Color.parseColor("#A6BCC7"));
			else
				// highlight the last (current) tree item
				_TextViews.get(i).setTextColor(Color.parseColor("#3ABBFF"));
		}
	}

	/**
	 * The button shows the number of selected employees, e.g. "确定（3）". At zero it loses the count
	 * and is disabled; companies and departments are not counted.
	 */
	private void updateSelectEmployeeSum() {
		int sum = ContactApplication.Selector.mSelectedEmployees.size();
		if (sum > 0) {
			if (mOkButton.isEnabled() == false)
				mOkButton.setEnabled(true);
			mOkButton.setText("确定（" + sum + "）");
		} else {
			mOkButton.setText("确定");
			mOkButton.setEnabled(false);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press counts; key repeats from holding the key pass through.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			// Above the root, Back moves up one level and consumes the key. At the root it goes to
			// super.onKeyDown.
			if (_ids.size() > 1) {
				// After the pops, _ids.size() equals the old top index, so the view removed below
				// is the breadcrumb just left.
				_ids.pop();
				_TextViews.pop();
				// refresh list
				if (_ids.size() > 1) {
					mProviderHandler.asyncQueryContactsByCompanyIDAndParentID(
							CompanyID, _ids.size() == 2 && _ids.get(0).equals("0") ? "0" : _ids.lastElement());
				} else {
					if (_ids.get(0).equals("0")) {
						if (mSearchLayout.getVisibility() == View.VISIBLE)
							mSearchLayout.setVisibility(View.GONE);
						mProviderHandler.asyncQueryCompany();
					} else {
						mProviderHandler
								.asyncQueryDepartmentsByCompanyIDAndParentID(
										CompanyID, "0");
					}
				}
				// refresh tree
				mTreeLayout.removeViewAt(_ids.size());
				refreshTreeTextViews();
				return true;
			}
		}
		// Reached at the root level or for other keys.
		return super.onKeyDown(keyCode, event);
	}

	/*** company adapter ***/
	private class CompanyAdapter extends BaseAdapter implements Filterable,
			CursorFilter.CursorFilterClient {
		/**
		 * The adapter's own cursor, separate from the activity's mCursor field; every bind and
		 * getItem moves it.
		 */
		private Cursor mCursor;
		private LayoutInflater mInflater;
		protected ContactContentObserver mChangeObserver;
		protected CursorFilter mCursorFilter;
		/**
		 * Seven avatar frames, used in turn by list position.
		 */
		private final int[] mFrameRes = { R.drawable.frame_avatar_01_small,
				R.drawable.frame_avatar_02_small,
				R.drawable.frame_avatar_03_small,
				R.drawable.frame_avatar_04_small,
				R.drawable.frame_avatar_05_small,
				R.drawable.frame_avatar_06_small,
				R.drawable.frame_avatar_07_small };

		/**
		 * A null cursor registers no observer; changeCursor registers one once a cursor arrives.
		 */
		public CompanyAdapter(Context context, Cursor c) {
			mCursor = c;
			mInflater = getLayoutInflater();
			// mHandler is a field initializer, so it is already set before this constructor body
			// runs.
			mChangeObserver = new ContactContentObserver(mHandler);
			if (c != null)
				c.registerContentObserver(mChangeObserver);
		}

		@Override
		public void changeCursor(Cursor cursor) {
			// Passing the current cursor again does nothing, so the cursor is not closed while
			// still in use.
			if (cursor != mCursor) {
				if (mCursor != null) {
					mCursor.unregisterContentObserver(mChangeObserver);
					mCursor.close();
				}
				mCursor = cursor;
				if (cursor != null) {
					cursor.registerContentObserver(mChangeObserver);
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			}
		}

		/**
		 * Created on the main thread, so it handles messages there.
		 */
		private Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case ACTION_QUERY:
					// The requery runs on the handler's (main) thread, where the list reads the
					// cursor and changeCursor closes it, and the list is refreshed at once.
					mCursor.requery();
					notifyDataSetChanged();
					break;
				case ACTION_REFRESH:
					notifyDataSetChanged();
					break;
				}
			}
		};

		/**
		 * Three view types, matching type values 0 to 2, so recycled views always come from the
		 * same layout.
		 */
		@Override
		public int getViewTypeCount() {
			return 3;
		}

		/**
		 * Returns the type column itself as the view type, so it must stay within 0..2.
		 */
		@Override
		public int getItemViewType(int position) {
			mCursor.moveToPosition(position);
			return mCursor.getInt(mCursor.getColumnIndex("type"));
		}

		@Override
		public int getCount() {
			return (mCursor != null) ? mCursor.getCount() : 0;
		}

		/**
		 * Returns the cursor itself, not a copy of the row. Its position is only valid until the
		 * next move.
		 */
		@Override
		public Object getItem(int position) {
			mCursor.moveToPosition(position);
			return mCursor;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * mHolder stays null for any type outside 0..2.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mHolder = null;
			mCursor.moveToPosition(position);

			int type = mCursor.getInt(mCursor.getColumnIndex("type"));
			switch (type) {
			case 0:
				if (convertView == null) {
					convertView = mInflater.inflate(
							R.layout.item_company_selector, parent, false);
					mHolder = new ViewHolder();
					mHolder.mName = (TextView) convertView
							.findViewById(R.id.tv_name);
					mHolder.mStatus = (CheckBox) convertView
							.findViewById(R.id.cb_status);
					convertView.setTag(mHolder);
				} else {
					mHolder = (ViewHolder) convertView.getTag();
				}
				mHolder.mName.setText(mCursor.getString(mCursor
						.getColumnIndex("company_name")));
				mHolder.mStatus
						.setChecked(ContactApplication.Selector.mSelectedCompanys
								.containsKey(mCursor.getString(mCursor
										.getColumnIndex("company_id"))));
				break;
			case 1:
				if (convertView == null) {
					convertView = mInflater.inflate(
							R.layout.item_department_selector, parent, false);
					mHolder = new ViewHolder();
					mHolder.mName = (TextView) convertView
							.findViewById(R.id.tv_name);
					mHolder.mStatus = (CheckBox) convertView
							.findViewById(R.id.cb_status);
					convertView.setTag(mHolder);
				} else {
					mHolder = (ViewHolder) convertView.getTag();
				}
				mHolder.mName.setText(mCursor.getString(mCursor
						.getColumnIndex("department_name")));
				mHolder.mStatus
						.setChecked(ContactApplication.Selector.mSelectedDepartments
								.containsKey(mCursor.getString(mCursor
										.getColumnIndex("department_id"))));
				break;
			case 2:
				if (convertView == null) {
					convertView = mInflater.inflate(
							R.layout.item_employee_selector, parent, false);
					mHolder = new ViewHolder();
					mHolder.mFrame = (LinearLayout) convertView
							.findViewById(R.id.layout_frame);
					mHolder.mName = (TextView) convertView
							.findViewById(R.id.tv_name);
					mHolder.mNick = (TextView) convertView
							.findViewById(R.id.tv_nick);
					mHolder.mPost = (TextView) convertView
							.findViewById(R.id.tv_post);
					mHolder.mStatus = (CheckBox) convertView
							.findViewById(R.id.cb_status);
					convertView.setTag(mHolder);
				} else {
					mHolder = (ViewHolder) convertView.getTag();
				}
				mHolder.mName.setText(mCursor.getString(mCursor
						.getColumnIndex("contact_name")));
				// The nickname line shows the name without its first character, e.g. "张三丰" becomes
				// "三丰".
				mHolder.mNick
						.setText(mCursor
								.getString(
										mCursor.getColumnIndex("contact_name"))
								.substring(1));
				mHolder.mPost.setText(mCursor.getString(mCursor
						.getColumnIndex("post")));
				// position % 7 cycles through the frames: position 9 uses the third frame.
				mHolder.mFrame.setBackgroundResource(mFrameRes[position % 7]);
				mHolder.mStatus
						.setChecked(ContactApplication.Selector.mSelectedEmployees
								.containsKey(mCursor.getString(mCursor
										.getColumnIndex("contact_id"))));
				break;
			default:
				break;
			}

			// A new listener is set on each bind, so a recycled checkbox acts on the row now
			// shown.
			mHolder.mStatus.setOnClickListener(new onClickCompanyListener(
					position, type, mCursor));
			return convertView;
		}

		/**
		 * From Honeycomb on, the task uses the thread pool so it does not wait behind other
		 * AsyncTasks; older versions use plain execute.
		 */
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		private void selectCompany(Cursor cursor, int pos) {
			selectContactsByCompanyIDAsyncTask mAsyncTask = new selectContactsByCompanyIDAsyncTask(
					cursor, pos);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				mAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						new Integer[0]);
			else
				mAsyncTask.execute(new Integer[0]);
		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		private void selectDepartment(Cursor cursor, int pos) {
			selectContactsByDepartmentIDAsyncTask mAsyncTask = new selectContactsByDepartmentIDAsyncTask(
					cursor, pos);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				mAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						new Integer[0]);
			else
				mAsyncTask.execute(new Integer[0]);
		}

		/**
		 * Toggles one employee on the main thread, with no query. The checkbox, the list and the
		 * OK count are all refreshed at once.
		 */
		private void selectEmployee(Cursor c, int position) {
			c.moveToPosition(position);
			SimpleEmployee mEmployee = new SimpleEmployee();
			mEmployee.setId(c.getString(c.getColumnIndex("contact_id")));
			mEmployee.setShort_no(c.getString(c.getColumnIndex("short")));
			mEmployee.setMobile_no((c.getString(c.getColumnIndex("mobile"))));
			mEmployee.setEmail(c.getString(c.getColumnIndex("email")));
			mEmployee.setName(c.getString(c.getColumnIndex("contact_name")));
			// Keyed by contact_id, so a second tap removes the entry the first tap added.
			if (ContactApplication.Selector.mSelectedEmployees
					.containsKey(mEmployee.getId()))
				ContactApplication.Selector.mSelectedEmployees.remove(mEmployee
						.getId());
			else
				ContactApplication.Selector.mSelectedEmployees.put(
						mEmployee.getId(), mEmployee);
			notifyDataSetChanged();
			updateSelectEmployeeSum();
		}

		/**
		 * One CursorFilter is made lazily and reused for every search.
		 */
		@Override
		public Filter getFilter() {
			if (mCursorFilter == null)
				mCursorFilter = new CursorFilter(this);
			return mCursorFilter;
		}

		@Override
		public CharSequence convertToString(Cursor cursor) {
			return null;
		}

		/**
		 * Blank text keeps the current cursor; otherwise doFilter runs with non-blank text, so the
		 * company_id clause is always added.
		 */
		@Override
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
			return constraint.toString().trim().equals("") ? mCursor
					: doFilter(constraint.toString());
		}

		@Override
		public Cursor getCursor() {
			return mCursor;
		}

		/**
		 * The six LIKE placeholders each take "%text%", e.g. "王" becomes "%王%". When the filter is
		 * non-empty, a seventh argument binds company_id to CompanyID.
		 */
		private Cursor doFilter(String filter) {
			String like = "%" + filter + "%";
			return getContentResolver().query(
					Contact.CONTENT_URI,
					null,
					"(contact_name LIKE ?"
							+ " OR mobile LIKE ?"
							+ " OR short LIKE ?"
							+ " OR name_py LIKE ?"
							+ " OR lastname_py LIKE ?"
							+ " OR department_name LIKE ?)"
							+ (TextUtils.isEmpty(filter) ? ""
									: " AND company_id=?"),
					TextUtils.isEmpty(filter) ? new String[] { like, like,
							like, like, like, like } : new String[] { like,
							like, like, like, like, like, CompanyID },
					null);
		}

		/**
		 * Company and department rows fill only mName and mStatus; employee rows fill all five.
		 */
		private class ViewHolder {
			LinearLayout mFrame;
			TextView mName, mNick, mPost;
			CheckBox mStatus;
		}

		/**
		 * Requeries the adapter's cursor when its content changes.
		 */
		private class ContactContentObserver extends ContentObserver {
			private Handler mHandler;
			private Runnable mRunnable = new Runnable() {
				@Override
				public void run() {
					mHandler.sendEmptyMessage(ACTION_QUERY);
				}
			};

			public ContactContentObserver(Handler handler) {
				super(handler);
				mHandler = handler;
			}

			@Override
			public boolean deliverSelfNotifications() {
				return super.deliverSelfNotifications();
			}

			@Override
			public void onChange(boolean selfChange) {
				// Debounces changes: each change cancels the pending requery and schedules a new
				// one 1000 ms later, so a burst of changes gives one requery a second after the
				// last. A closed or missing cursor is left alone.
				if (mCursor != null && !mCursor.isClosed()) {
					mHandler.removeCallbacks(mRunnable);
					mHandler.postDelayed(mRunnable, 1000);
				}
				super.onChange(selfChange);
			}
		}

		/**
		 * Message codes for the adapter's mHandler.
		 */
		private final static int ACTION_QUERY = 0x0000;
		private final static int ACTION_REFRESH = ACTION_QUERY + 1;

		/********************* inside class ***********************/

		private class onClickCompanyListener implements View.OnClickListener {
			private int type, pos;
			private Cursor mCursor;

			/**
			 * Keeps the shared cursor, not the row, so the select methods move it back to pos
			 * before reading.
			 */
			public onClickCompanyListener(int pos, int type, Cursor mCursor) {
				this.pos = pos;
				this.type = type;
				this.mCursor = mCursor;
			}

			@Override
			public void onClick(View v) {
				switch (type) {
				case 0:
					selectCompany(mCursor, pos);
					break;
				case 1:
					selectDepartment(mCursor, pos);
					break;
				case 2:
					selectEmployee(mCursor, pos);
					break;
				default:
					break;
				}
			}
		}

		/**
		 * Toggles one company, then brings every department and employee row of that company to
		 * the same state.
		 */
		private class selectContactsByCompanyIDAsyncTask extends
				AsyncTask<Integer, Integer, String> {
			private String company_id, company_name;

			/**
			 * Reads the row here, on the main thread, because the list moves the same cursor.
			 */
			public selectContactsByCompanyIDAsyncTask(Cursor cursor, int pos) {
				cursor.moveToPosition(pos);
				company_id = cursor.getString(cursor
						.getColumnIndex("company_id"));
				company_name = cursor.getString(cursor
						.getColumnIndex("company_name"));
			}

			@Override
			protected String doInBackground(Integer... params) {
				Cursor c = null;
				// The company is toggled first. Its presence in mSelectedCompanys after this step
				// decides, for each row below, whether to add or remove.
				if (ContactApplication.Selector.mSelectedCompanys
						.containsKey(company_id))
					ContactApplication.Selector.mSelectedCompanys
							.remove(company_id);
				else {
					Company mCompany = new Company();
					mCompany.setCompany_id(company_id);
					mCompany.setCompany_name(company_name);
					ContactApplication.Selector.mSelectedCompanys.put(
							company_id, mCompany);
				}
				try {
					c = getContentResolver().query(Contact.CONTENT_URI, null,
							"company_id=?", new String[] { company_id }, null);
					while (c.moveToNext()) {
						Department mDepartment = new Department();
						mDepartment.setCompany_id(company_id);
						mDepartment.setId(c.getString(c
								.getColumnIndex("department_id")));
						mDepartment.setName(c.getString(c
								.getColumnIndex("department_name")));
						// Departments and employees are keyed by their ids; adds skip ids already
						// present, so selections made elsewhere are not replaced.
						switch (c.getInt(c.getColumnIndex("type"))) {
						case 1:
							if (ContactApplication.Selector.mSelectedCompanys
									.containsKey(company_id)) {
								if (!ContactApplication.Selector.mSelectedDepartments
										.containsKey(mDepartment.getId()))
									ContactApplication.Selector.mSelectedDepartments
											.put(mDepartment.getId(),
													mDepartment);
							} else if (ContactApplication.Selector.mSelectedDepartments
									.containsKey(mDepartment.getId()))
								ContactApplication.Selector.mSelectedDepartments
										.remove(mDepartment.getId());
							break;
						case 2:
							SimpleEmployee mEmployee = new SimpleEmployee();
							mEmployee.setId(c.getString(c
									.getColumnIndex("contact_id")));
							mEmployee.setShort_no(c.getString(c
									.getColumnIndex("short")));
							mEmployee.setMobile_no((c.getString(c
									.getColumnIndex("mobile"))));
							mEmployee.setEmail(c.getString(c
									.getColumnIndex("email")));
							mEmployee.setName(c.getString(c
									.getColumnIndex("contact_name")));

							// Employee entries are built the same way as in selectEmployee, so
							// entries made either way look alike.
							if (ContactApplication.Selector.mSelectedCompanys
									.containsKey(company_id)) {
								if (!ContactApplication.Selector.mSelectedEmployees
										.containsKey(mEmployee.getId()))
									ContactApplication.Selector.mSelectedEmployees
											.put(mEmployee.getId(), mEmployee);
							} else if (ContactApplication.Selector.mSelectedEmployees
									.containsKey(mEmployee.getId()))
								ContactApplication.Selector.mSelectedEmployees
										.remove(mEmployee.getId());
							break;
						default:
							break;
						}
					}
				} finally {
					if (c != null)
						c.close();
				}
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				notifyDataSetChanged();
				updateSelectEmployeeSum();
			}
		}

		/**
		 * Toggles one department with all its sub-departments, at any depth, and every employee
		 * under them.
		 */
		private class selectContactsByDepartmentIDAsyncTask extends
				AsyncTask<Integer, Integer, String> {
			private String company_id, department_id;

			/**
			 * Reads the row here, on the main thread, because the list moves the same cursor.
			 */
			public selectContactsByDepartmentIDAsyncTask(Cursor cursor, int pos) {
				cursor.moveToPosition(pos);
				company_id = cursor.getString(cursor.getColumnIndex("company_id"));
				department_id = cursor.getString(cursor
						.getColumnIndex("department_id"));
			}

			@Override
			protected String doInBackground(Integer... params) {
				// Builds a quoted, comma-separated id list for the IN clause, e.g. "'D1'" plus
				// ",'D2','D3'" from its children, giving "'D1','D2','D3'".
				String departments = "'" + department_id + "'";
				departments += getChildDepartmentListByParentID(company_id,
						department_id);

				Cursor c = null;
				try {
					c = getContentResolver()
							.query(
									Contact.CONTENT_EMPLOYEE_URI,
									null,
									"company_id="
											+ company_id
											+ " and parent_id in (" + departments
											+ ")", null, null);
					while (c.moveToNext()) {
						SimpleEmployee mEmployee = new SimpleEmployee();
						mEmployee.setId(c.getString(c
								.getColumnIndex("contact_id")));
						mEmployee.setShort_no(c.getString(c
								.getColumnIndex("short")));
						mEmployee.setMobile_no((c.getString(c
								.getColumnIndex("mobile"))));
						mEmployee.setEmail(c.getString(c
								.getColumnIndex("email")));
						mEmployee.setName(c.getString(c
								.getColumnIndex("contact_name")));
						// mSelectedDepartments is not changed until after this loop, so the test
						// gives the same answer for every employee. A selected department removes
						// its employees and an unselected one adds them.
						if (ContactApplication.Selector.mSelectedDepartments
								.containsKey(department_id)) {
							if (ContactApplication.Selector.mSelectedEmployees
									.containsKey(mEmployee.getId()))
								ContactApplication.Selector.mSelectedEmployees
										.remove(mEmployee.getId());
						} else {
							if (!ContactApplication.Selector.mSelectedEmployees
									.containsKey(mEmployee.getId()))
								ContactApplication.Selector.mSelectedEmployees
										.put(mEmployee.getId(), mEmployee);
						}
					}
				} finally {
					if (c != null)
						c.close();
				}

				// Splits the same list back into ids and strips the quotes, so each sub-department
				// is toggled with the parent.
				String[] deps = departments.split(",");
				boolean isSelected = ContactApplication.Selector.mSelectedDepartments
						.containsKey(department_id);

				// The parent's old state decides for all: selected removes each id, unselected
				// adds any missing id with a null value.
				for (int i = 0; i < deps.length; i++) {
					if (isSelected) {
						if (ContactApplication.Selector.mSelectedDepartments
								.containsKey(deps[i].replace("'", "")))
							ContactApplication.Selector.mSelectedDepartments
									.remove(deps[i].replace("'", ""));
					} else {
						if (!ContactApplication.Selector.mSelectedDepartments
								.containsKey(deps[i].replace("'", "")))
							ContactApplication.Selector.mSelectedDepartments.put(deps[i].replace("'", ""), null);
					}
				}

				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				notifyDataSetChanged();
				updateSelectEmployeeSum();
			}

			/**
			 * Depth-first walk of the department tree by parent_id. Each child adds ",'id'" and
			 * then its own descendants, so a department with no children gives "".
			 */
			private String getChildDepartmentListByParentID(String company_id,
					String parent_id) {
				String departmentList = "";

				Cursor c = null;
				try {
					c = getContentResolver().query(
							Contact.CONTENT_DEPARTMENT_URI,
							new String[] { "department_id" },
							"parent_id=" + parent_id + " and company_id="
									+ company_id, null, null);
					// The query does not list this department itself, so it appears only once,
					// from the caller.
					while (c.moveToNext()) {
						departmentList += ",'"
								+ c.getString(c.getColumnIndex("department_id"))
								+ "'";
						departmentList += getChildDepartmentListByParentID(
								company_id,
								c.getString(c.getColumnIndex("department_id")));
					}
				} finally {
					if (c != null)
						c.close();
				}

				return departmentList;
			}
		}
	}

	/*********************** handle the asynchronous data load **********************/

	private class CompanyAsyncQueryHandler extends AsyncQueryHandler {
		public CompanyAsyncQueryHandler(ContentResolver cr) {
			super(cr);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			// A null result is ignored, so the list keeps what it showed before.
			if (cursor != null)
				changeCursor(cursor);
		}
	}

	/**
	 * pos is the stack index of the breadcrumb this listener was set on.
	 */
	private class onTreeItemClick implements View.OnClickListener {
		public int pos;

		public onTreeItemClick(int pos) {
			this.pos = pos;
		}

		@Override
		public void onClick(View v) {
			// Tapping the current level does nothing. Otherwise levels are popped from the top
			// down until pos + 1 remain, e.g. size 4 and pos 1 remove views 3 and 2, leaving two
			// levels.
			if (pos != _ids.size() - 1) {
				// remove tree item views
				for (int i = _ids.size(); i > pos + 1; i--) {
					mTreeLayout.removeViewAt(i - 1);
					_ids.pop();
					_TextViews.pop();
				}
				refreshTreeTextViews();

				// refresh list
				if (_ids.size() > 1) {
					// Same parent choice as Back: "0" when the top is a company under the group
					// list, else the top department id.
					mProviderHandler.asyncQueryContactsByCompanyIDAndParentID(
							CompanyID, _ids.size() == 2 && _ids.get(0).equals("0") ? "0" : _ids
									.lastElement());
				} else {
					if (_ids.get(0).equals("0")) {
						if (mSearchLayout.getVisibility() == View.VISIBLE)
							mSearchLayout.setVisibility(View.GONE);
						mProviderHandler.asyncQueryCompany();
					} else {
						mProviderHandler
								.asyncQueryDepartmentsByCompanyIDAndParentID(
										CompanyID, "0");
					}
				}
			}
		}

	}

}

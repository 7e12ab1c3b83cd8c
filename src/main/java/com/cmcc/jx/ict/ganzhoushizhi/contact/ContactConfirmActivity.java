/*
 * Confirms the members of a group chosen into the shared ContactApplication.Selector map. The list
 * shows that selection and lets rows be deleted, and the add button opens ContactSelectActivity;
 * on RESULT_OK the adapter copies the map again. OK turns the selection into a mobile-to-name map
 * and rejects it unless it holds 3 to 100 numbers other than the user's own. An accepted map is
 * returned as the "list" extra and the selection is cleared; back also clears the selection.
 */
package com.cmcc.jx.ict.ganzhoushizhi.contact;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cmcc.jx.ict.ganzhoushizhi.BaseActivity;
import com.cmcc.jx.ict.ganzhoushizhi.ContactApplication;
import com.cmcc.jx.ict.ganzhoushizhi.ContactConfig;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.contact.bean.SimpleEmployee;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContactConfirmActivity extends BaseActivity implements View.OnClickListener {

    private ListView mListView;
    private ContactConfirmAdapter mAdapter;
    /**
     * Maps mobile number to name; it is filled only when OK is pressed.
     */
    private HashMap<String, String> mMemberList = new HashMap<String, String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_contact_confirm);
	findViews();
    }

    private void findViews() {
	findViewById(R.id.btn_back).setOnClickListener(this);
	findViewById(R.id.btn_ok).setOnClickListener(this);
	findViewById(R.id.iv_add).setOnClickListener(this);

	mListView = (ListView) findViewById(R.id.lv_contact);
	mAdapter = new ContactConfirmAdapter();
	mListView.setAdapter(mAdapter);
	mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    @Override
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Rows are SimpleEmployee objects, and each one's id is passed on as contact_id.
		SimpleEmployee employee = (SimpleEmployee) parent.getAdapter().getItem(position);
		startActivity(new Intent(ContactConfirmActivity.this, ContactDetailActivity.class).putExtra("contact_id",
			employee.getId()).putExtra("position", position));
	    }
	});
    }

    @Override
    public void onClick(View v) {
	switch (v.getId()) {
	case R.id.btn_back:
	    // Clearing the shared selection on back means the next visit starts empty.
	    ContactApplication.Selector.clear();
	    finish();
	    break;
	case R.id.iv_add:
	    startActivityForResult(new Intent(this, ContactSelectActivity.class), 0);
	    break;
	case R.id.btn_ok:
	    mMemberList = getMemberList(ContactApplication.Selector.mSelectedEmployees);
	    // The bounds apply to the de-duplicated count. For example, four selected people, one of
	    // them the user and one without a mobile, count as 2 and are rejected.
	    if (mMemberList.size() < 3 || mMemberList.size() > 100) {
		Toast.makeText(getApplicationContext(), "群成员人数应该在3-100人之间（去除自己）!", Toast.LENGTH_LONG).show();
		return;
	    }
	    Intent intent = new Intent();
	    intent.putExtra("list", mMemberList);
	    setResult(RESULT_OK, intent);
	    // Cleared only after the map has been copied into the result intent.
	    ContactApplication.Selector.clear();
	    finish();
	    break;
	}
    }

    /**
     * Skips entries with no mobile, a mobile that was already added, or the user's own mobile.
     * When two employees share a number, the one reached first in the map's iteration keeps it.
     */
    private HashMap<String, String> getMemberList(HashMap<String, SimpleEmployee> employeeHashMap) {

	HashMap<String, String> members = new HashMap<String, String>();

	for (String key : employeeHashMap.keySet()) {
	    SimpleEmployee employee = employeeHashMap.get(key);
	    if (TextUtils.isEmpty(employee.getMobile_no()) || members.containsKey(employee.getMobile_no())) {
		continue;
	    }
	    if (employee.getMobile_no().equals(ContactConfig.User.getMobile())) {
		continue;
	    }
	    members.put(employee.getMobile_no(), employee.getName());
	}
	return members;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	// On RESULT_OK the rows are rebuilt from Selector's map; any other result leaves the list
	// unchanged.
	if (resultCode == RESULT_OK) {
	    mAdapter.onRefresh();
	    mAdapter.notifyDataSetChanged();
	}
	super.onActivityResult(requestCode, resultCode, data);
    }

    private class ContactConfirmAdapter extends BaseAdapter {

	private final int[] mFrameRes = { R.drawable.frame_avatar_01_small, R.drawable.frame_avatar_02_small,
		R.drawable.frame_avatar_03_small, R.drawable.frame_avatar_04_small, R.drawable.frame_avatar_05_small,
		R.drawable.frame_avatar_06_small, R.drawable.frame_avatar_07_small };

	private LayoutInflater mInflater = getLayoutInflater();
	/**
	 * A snapshot of the selection in map iteration order; onRefresh rebuilds it, and each delete
	 * updates it and the map together.
	 */
	private List<SimpleEmployee> employees = new ArrayList<SimpleEmployee>();

	public ContactConfirmAdapter() {
	    onRefresh();
	}

	public void onRefresh() {
	    // Cleared first so repeated refreshes do not duplicate rows.
	    employees.clear();
	    for (String key : ContactApplication.Selector.mSelectedEmployees.keySet()) {
		employees.add(ContactApplication.Selector.mSelectedEmployees.get(key));
	    }
	}

	@Override
	public int getCount() {
	    return employees.size();
	}

	@Override
	public Object getItem(int position) {
	    return employees.get(position);
	}

	@Override
	public long getItemId(int position) {
	    return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    ViewHolder mHolder;
	    if (convertView == null) {
		convertView = mInflater.inflate(R.layout.item_employee_confrim, parent, false);
		mHolder = new ViewHolder();
		mHolder.mName = (TextView) convertView.findViewById(R.id.tv_name);
		mHolder.mNick = (TextView) convertView.findViewById(R.id.tv_nick);
		mHolder.mFrame = (LinearLayout) convertView.findViewById(R.id.layout_frame);
		mHolder.mDel = (ImageView) convertView.findViewById(R.id.iv_del);
		convertView.setTag(mHolder);
	    }
	    else {
		mHolder = (ViewHolder) convertView.getTag();
	    }
	    // Reset on every bind, because a recycled view would otherwise delete the row it first
	    // showed.
	    mHolder.mDel.setOnClickListener(new onDeleteClickListener(position));

	    SimpleEmployee employee = employees.get(position);
	    mHolder.mName.setText(employee.getName());
	    mHolder.mNick.setText(getNickName(employee.getName()));
	    // The frame cycles by position; for example, position 10 uses 10 % 7 = 3.
	    mHolder.mFrame.setBackgroundResource(mFrameRes[position % 7]);

	    return convertView;
	}

	private class ViewHolder {
	    TextView mName;
	    TextView mNick;
	    LinearLayout mFrame;
	    ImageView mDel;
	}

	private String getNickName(String name) {
	    String nick = name;
	    if (name.length() > 2) {
		nick = name.substring(name.length() - 2, name.length());
	    }
	    return nick;
	}

	private class onDeleteClickListener implements View.OnClickListener {
	    private int position;

	    public onDeleteClickListener(int position) {
		this.position = position;
	    }

	    @Override
	    public void onClick(View v) {
		// Removes the employee from the shared map by id, so the map must be keyed by employee id,
		// and then from the list. Redrawing afterwards rebinds each row's listener to its new
		// position.
		ContactApplication.Selector.mSelectedEmployees.remove(employees.get(position).getId());
		employees.remove(position);
		notifyDataSetChanged();
	    }
	}
    }
}

/*
 * Lists the contacts in the signed-in user's own department within one company. The company id
 * comes from the launching intent, or from saved state on recreation. onCreate looks up the user's
 * employee row by that company and the user's mobile number. That result starts a second query for
 * the contacts under the employee's department and sets the screen title. Every other query result
 * goes straight to the adapter, and tapping a row opens the contact detail with its id and list
 * position.
 */
package com.cmcc.jx.ict.ganzhoushizhi.contact;

import android.content.AsyncQueryHandler;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.cmcc.jx.ict.ganzhoushizhi.BaseActivity;
import com.cmcc.jx.ict.ganzhoushizhi.ContactConfig;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.provider.ProviderHandler;

public class ContactListActivity extends BaseActivity {

    private ProviderHandler mProviderHandler;
    /**
     * Stays empty when no id is supplied; then no lookup is started and the list stays empty.
     */
    private String companyID = "";
    private ListView mListView;

    private ContactAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_list);
        // A fresh start reads the intent; a recreated activity takes the id from the bundle
        // written in onSaveInstanceState.
        if (savedInstanceState == null) {
            if (getIntent() != null
                    && getIntent().hasExtra("company_id")) {
                companyID = getIntent().getStringExtra(
                        "company_id");
            }
        } else {
            companyID = savedInstanceState
                    .getString("company_id");
        }
        findViews();
        mProviderHandler = new ProviderHandler(new AsyncQueryHandler(
                getContentResolver()) {

            @Override
            protected void onQueryComplete(int token, Object cookie,
                    Cursor cursor) {
                switch (token) {
                // QUERY_EMPLOYEE answers the employee lookup by mobile number. With no matching row,
                // nothing is listed and the title is unchanged.
                case ProviderHandler.QUERY_EMPLOYEE:
                    // the user's own employee record: list its department
                    if (cursor != null && cursor.moveToNext()) {
                        mProviderHandler
                                .asyncQueryContactsByCompanyIDAndParentID(
                                        companyID,
                                        cursor.getString(cursor
                                                .getColumnIndex("department_id")));
                        ((TextView) findViewById(R.id.tv_title)).setText(cursor
                                .getString(cursor
                                        .getColumnIndex("department_name")));
                    }
                    break;
                default:
                    // Any other token, including the contacts query started above, replaces the
                    // adapter cursor, even with null.
                    mAdapter.changeCursor(cursor);
                    break;
                }
            }
        });
        // Created before the first query is started at the end of onCreate, so results always find
        // an adapter.
        mAdapter = new ContactAdapter(ContactListActivity.this, null);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                Cursor cursor = (Cursor) parent.getAdapter()
                        .getItem(position);
                Intent intent = new Intent(ContactListActivity.this,
                        ContactDetailActivity.class);
                intent.putExtra(
                        "contact_id",
                        cursor.getString(cursor
                                .getColumnIndex("contact_id")));
                intent.putExtra("position",
                        position);
                startActivity(intent);
            }
        });

        if (!TextUtils.isEmpty(companyID)) {
            mProviderHandler
                    .asyncQueryEmployeeDetailByCompanyIDAndMobileNum(companyID,
                            ContactConfig.User.getMobile());
        }
    }

    private void findViews() {
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mListView = (ListView) findViewById(R.id.lv_contact);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored so a recreated activity queries the same company.
        outState.putString("company_id", companyID);
        super.onSaveInstanceState(outState);
    }
}

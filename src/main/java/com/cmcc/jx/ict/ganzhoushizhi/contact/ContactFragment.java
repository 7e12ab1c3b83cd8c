/*
 * Shows a drill-down contact directory: first a list of companies, then a chosen company's
 * departments and employees, with a breadcrumb row above the list. The current path lives in three
 * parallel stacks: _ids holds the ids, _TextViews the breadcrumb labels, and _scrollPositions the
 * list position saved on each step down. Item clicks push onto these stacks and start an async
 * provider query. Back presses and breadcrumb clicks pop them, set isBackClick and re-query the
 * level above. CompanyAsyncQueryHandler receives every result, swaps the adapter cursor and, after
 * a step back, restores the saved scroll position.
 */
package com.cmcc.jx.ict.ganzhoushizhi.contact;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cmcc.jx.ict.ganzhoushizhi.ContactConfig;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.contact.bean.Department;
import com.cmcc.jx.ict.ganzhoushizhi.contact.sms.SMSActivity;
import com.cmcc.jx.ict.ganzhoushizhi.im.IMGroupActivity;
import com.cmcc.jx.ict.ganzhoushizhi.provider.ProviderHandler;
import com.cmcc.jx.ict.ganzhoushizhi.util.Util;
import com.cmcc.jx.ict.ganzhoushizhi.widget.CommonProgressDialog;

import java.util.Stack;

public class ContactFragment extends Fragment implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    /**
     * Path from the root. Index 0 is the sentinel "0", index 1 the chosen company id, and later
     * entries are department ids. Queries use get(1) as the company, with parent "0" at size 2 or
     * lastElement() deeper down.
     */
    private Stack<String> _ids = new Stack<String>();
    /**
     * Breadcrumb labels, kept the same size as _ids, so label i belongs to path entry i.
     */
    private Stack<TextView> _TextViews = new Stack<TextView>();
    /**
     * First visible list position, pushed each time the user steps down a level. Entry k is the
     * position left behind at level k, so after any pop the top entry belongs to the level being
     * returned to.
     */
    private Stack<Integer> _scrollPositions = new Stack<Integer>();
    private LinearLayout mTreeLayout, mSearchLayout, mActionLayout,
            mMineDepartmentLayout;
    private ListView mListView;
    private ContactAdapter mAdapter;
    private View mServiceView;
    private CommonProgressDialog mDialog;

    private ProviderHandler mProviderHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_contact, container, false);
        findViews(v);
        // Every query started through mProviderHandler reports to
        // CompanyAsyncQueryHandler.onQueryComplete, which updates the list.
        mProviderHandler = new ProviderHandler(new CompanyAsyncQueryHandler(
                getActivity().getContentResolver()));
        // The root company list. It arrives as QUERY_ALLCOMPANY after findViews has created the
        // adapter.
        mProviderHandler.asyncQueryCompany();
        return v;
    }

    private void findViews(View v) {
        mListView = (ListView) v.findViewById(R.id.lv_company);
        mTreeLayout = (LinearLayout) v.findViewById(R.id.layout_tree);
        mSearchLayout = (LinearLayout) v.findViewById(R.id.layout_search);
        mActionLayout = (LinearLayout) v.findViewById(R.id.layout_action);
        mMineDepartmentLayout = (LinearLayout) v
                .findViewById(R.id.layout_mine_department);

        v.findViewById(R.id.layout_action).setOnClickListener(this);
        v.findViewById(R.id.layout_mine_department).setOnClickListener(this);
        v.findViewById(R.id.layout_im_group).setOnClickListener(this);
        v.findViewById(R.id.layout_mutli_sms).setOnClickListener(this);
        v.findViewById(R.id.layout_collect).setOnClickListener(this);

        // The root sentinel is pushed before its breadcrumb is added, so addDepartmentTreeView
        // sees size 1, hides the arrow and binds the click to position 0.
        Department department = new Department();
        department.setId("0");
        department.setName("集团列表");
        _ids.push("0");
        addDepartmentTreeView(department);
        mServiceView = getActivity().getLayoutInflater().inflate(
                R.layout.view_service_tel, null);
        mServiceView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(),
                        ServiceContactActivity.class));
            }
        });
        // The service-number footer belongs to the root list only: a company click removes it and
        // each return to root adds it again.
        mListView.addFooterView(mServiceView);
        // Starts with no cursor; the first company query result fills it.
        mAdapter = new ContactAdapter(getActivity(), null);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        EditText editText = (EditText) v.findViewById(R.id.et_search);
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Blank text below root re-lists the current level. Any other text, and blank text
                // at root, goes through the adapter filter.
                if (s.toString().trim().equals("") && _ids.size() > 1) {
                    // For example, path ["0","c1"] lists company c1 under parent "0", and
                    // ["0","c1","d5"] lists c1 under d5.
                    mProviderHandler.asyncQueryContactsByCompanyIDAndParentID(
                            _ids.get(1), _ids.size() == 2 ? "0" : _ids.lastElement());
                } else {
                    mAdapter.getFilter().filter(s);
                }

            }
        });

    }

    /**
     * Appends the breadcrumb for the entry just pushed onto _ids, so callers must push first. Both
     * the click position and the insert index are _ids.size() - 1; after pushing a company, size 2
     * gives position 1 and insert index 1.
     */
    private void addDepartmentTreeView(Department department) {
        View v = getActivity().getLayoutInflater().inflate(
                R.layout.item_tree_department, null);

        ImageView iv_arrow = (ImageView) v.findViewById(R.id.iv_def);
        TextView tv_name = (TextView) v.findViewById(R.id.tv_name);

        // Only the root crumb is drawn without the leading arrow.
        if (_ids.size() == 1) {
            iv_arrow.setVisibility(View.GONE);
        } else {
            iv_arrow.setVisibility(View.VISIBLE);
        }

        tv_name.setText(department.getName());

        v.findViewById(R.id.layout_tree).setOnClickListener(
                new onTreeItemClick(_ids.size() - 1));

        // Pushed before recolouring so the new crumb is treated as the last, current one.
        _TextViews.push(tv_name);

        refreshTreeTextViews();

        mTreeLayout.addView(v, _ids.size() - 1);

    }

    /**
     * Set whenever the path shrinks. The next QUERY_ALLCOMPANY or QUERY_CONTACT result then pops
     * and applies the top saved scroll position and clears this flag.
     */
    private boolean isBackClick = false;

    /**
     * Steps one level up on back. Returns false after popping a level, and true at the root, where
     * nothing is popped.
     */
    public boolean removeDepartmentByBackEvent() {
        if (_ids.size() > 1) {
            _ids.pop();
            _TextViews.pop();
            isBackClick = true;
            // If a company is still selected, the remaining level's contacts are listed. Otherwise
            // the path is back at root: the header layouts are switched back, the footer is added
            // and companies are re-queried.
            if (_ids.size() > 1) {
                mProviderHandler
                        .asyncQueryContactsByCompanyIDAndParentID(
                                _ids.get(1),
                                _ids.size() == 2 ? "0" : _ids.lastElement());
            } else {
                if (mSearchLayout.getVisibility() == View.VISIBLE) {
                    mSearchLayout.setVisibility(View.GONE);
                    mActionLayout.setVisibility(View.VISIBLE);
                    mMineDepartmentLayout.setVisibility(View.GONE);
                }
                mListView.addFooterView(mServiceView);
                mProviderHandler.asyncQueryCompany();
            }

            // Runs after the pop, so _ids.size() equals the index of the crumb to drop; going from
            // 3 entries to 2 removes view 2.
            mTreeLayout.removeViewAt(_ids.size());
            refreshTreeTextViews();

            return false;
        } else {
            return true;
        }
    }

    /**
     * Every crumb except the last gets one colour and the last, the current level, gets the other.
     * An empty stack changes nothing.
     */
    private void refreshTreeTextViews() {
        for (int i = 0; i < _TextViews.size(); i++) {
            if (i != _TextViews.size() - 1) {
                _TextViews.get(i).setTextColor(Color.parseColor("#A6BCC7"));
            } else {
                _TextViews.get(i).setTextColor(Color.parseColor("#3ABBFF"));
            }
        }
    }

    /**
     * Breadcrumb listener holding the path index its crumb had when it was created; a click jumps
     * back to that level.
     */
    private class onTreeItemClick implements View.OnClickListener {
        public int pos;

        public onTreeItemClick(int pos) {
            this.pos = pos;
        }

        @Override
        public void onClick(View v) {
            // A click on the current, last crumb does nothing.
            if (pos != _ids.size() - 1) {
                // Removes views and path entries from the end down to index pos. For example, size
                // 4 and pos 1 loops i = 4, 3, removing views 3 and 2 and leaving ["0", company].
                for (int i = _ids.size(); i > pos + 1; i--) {
                    mTreeLayout.removeViewAt(i - 1);
                    _ids.pop();
                    _TextViews.pop();

                }

                isBackClick = true;
                // Trims saved positions to pos + 1 entries, leaving on top the one recorded when
                // the user left level pos; onQueryComplete pops it.
                for (int i = _scrollPositions.size(); i > pos + 1; i--) {
                    _scrollPositions.pop();
                }

                refreshTreeTextViews();
                if (_ids.size() > 1) {
                    mProviderHandler.asyncQueryContactsByCompanyIDAndParentID(
                            _ids.get(1),
                            _ids.size() == 2 ? "0" : _ids.lastElement());
                } else {
                    if (mSearchLayout.getVisibility() == View.VISIBLE) {
                        mSearchLayout.setVisibility(View.GONE);
                        mActionLayout.setVisibility(View.VISIBLE);
                        mMineDepartmentLayout.setVisibility(View.GONE);
                    }
                    mListView.addFooterView(mServiceView);
                    mProviderHandler.asyncQueryCompany();
                }
            }
        }
    }

    /**
     * The row's type column decides the action. Companies and departments push a level and query
     * its children; employees open the detail screen.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor cursor = (Cursor) parent.getAdapter()
                .getItem(position);
        String company_id = cursor.getString(cursor
                .getColumnIndex("company_id"));
        // item type: 0 company, 1 department, 2 employee
        switch (cursor.getInt(cursor
                .getColumnIndex("type"))) {
        case 0:
            // Pushed before addDepartmentTreeView, which reads _ids.size() for the crumb's index.
            _ids.push(company_id);
            mAdapter.setCompanyID(company_id);
            Department department = new Department();
            department.setId(company_id);
            department
                    .setName(cursor.getString(cursor
                            .getColumnIndex("company_name")));
            addDepartmentTreeView(department);

            // Saves the root list position so returning to root can restore it.
            _scrollPositions.push(mListView.getFirstVisiblePosition());
            // Swaps the root action row for the search row and the own-department shortcut.
            if (mSearchLayout.getVisibility() == View.GONE) {
                mSearchLayout.setVisibility(View.VISIBLE);
                mActionLayout.setVisibility(View.GONE);
                mMineDepartmentLayout.setVisibility(View.VISIBLE);
            }
            ((EditText) (getView().findViewById(R.id.et_search))).setText("");
            // With data sync on, the version lookup chooses between updating and
            // downloading, then queries the departments itself.
            if (ContactConfig.DataSync.isEnable()) {
                mProviderHandler.asyncQueryContactVersion(company_id);
            } else {
                // Lists the company's top-level departments, parent "0", straight away.
                mProviderHandler.asyncQueryDepartmentsByCompanyIDAndParentID(
                        _ids.get(1), "0");
            }
            // Company levels have no service footer.
            mListView.removeFooterView(mServiceView);
            break;
        case 1:
            // The department id becomes the new deepest parent; index 1 still holds its company.
            _ids.push(cursor
                    .getString(cursor
                            .getColumnIndex("department_id")));

            // Saved before the list changes so going back can restore this position.
            _scrollPositions.push(mListView.getFirstVisiblePosition());

            Department department1 = new Department();
            department1.setId(_ids.lastElement());
            department1
                    .setName(cursor.getString(cursor
                            .getColumnIndex("department_name")));
            addDepartmentTreeView(department1);

            ((EditText) (getView().findViewById(R.id.et_search))).setText("");

            // Lists the children of the department just pushed. isBackClick stays false, so no
            // scroll position is applied to the result.
            mProviderHandler.asyncQueryContactsByCompanyIDAndParentID(
                    _ids.get(1), _ids.lastElement());
            break;
        case 2:
            // Employee rows leave the path untouched and pass the contact id and list position to
            // the detail screen.
            Intent intent = new Intent(getActivity(),
                    ContactDetailActivity.class);
            intent.putExtra(
                    "contact_id",
                    cursor.getString(cursor
                            .getColumnIndex("contact_id")));
            intent.putExtra("position",
                    position);
            startActivity(intent);
            break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // A click on this row does nothing.
        case R.id.layout_action:
            break;
        case R.id.layout_mine_department:
            // Active only once a company is chosen (size at least 2); the list screen receives
            // that company id from index 1.
            if ((!_ids.empty()) && (_ids.size() > 1)) {
                startActivity(new Intent(getActivity(),
                        ContactListActivity.class).putExtra(
                        "company_id",
                        _ids.get(1)));
            }
            break;
        case R.id.layout_collect:
            startActivity(new Intent(getActivity(), ContactCommonActivity.class));
            break;
        case R.id.layout_im_group:
            startActivity(new Intent(getActivity(), IMGroupActivity.class));
            break;
        case R.id.layout_mutli_sms:
            startActivity(new Intent(getActivity(), SMSActivity.class));
            break;
        }
    }

    /**
     * Receives the results of every query this fragment starts. Cursors shown in the list go to
     * the adapter; the version cursor is read and closed here.
     */
    private class CompanyAsyncQueryHandler extends AsyncQueryHandler {

        public CompanyAsyncQueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            switch (token) {
            // QUERY_ALLCOMPANY keeps the current cursor when the result is empty; QUERY_CONTACT
            // shows even an empty one.
            case ProviderHandler.QUERY_ALLCOMPANY:
                if (cursor != null && cursor.getCount() > 0) {
                    mAdapter.changeCursor(cursor);
                }

                // Only after a step back: the top saved position is applied and popped, so each
                // saved position is used at most once.
                if (isBackClick) {
                    if (_scrollPositions.size() > 0) {
                        mListView.setSelection(_scrollPositions.lastElement());
                        _scrollPositions.pop();
                    }
                    isBackClick = false;
                }
                break;
            // Departments are listed first whatever the version check finds; the version cursor
            // only decides whether to update or download.
            case ProviderHandler.QUERY_CONTACT_VERSION:
                mProviderHandler.asyncQueryDepartmentsByCompanyIDAndParentID(
                        _ids.get(1), "0");

                // 查询该单位本地是否已有联系人版本，有则后台更新，没有则需要下载
                try {
                    if (cursor != null && cursor.moveToNext()) {
                        // Starts the update service only if no instance is running, checked by its
                        // class name.
                        if (!Util.isServiceRunning(getActivity(),
                                "com.cmcc.jx.ict.ganzhoushizhi.contact.ContactUpdateService")) {
                            getActivity().startService(
                                    new Intent(
                                            getActivity(),
                                            ContactUpdateService.class)
                                            .putExtra(
                                                    "company_id",
                                                    _ids.get(1)));// update local contacts
                        }
                    } else {
                        // The progress dialog is built once, made non-cancelable, and reused on
                        // later downloads.
                        if (mDialog == null) {
                            mDialog = new CommonProgressDialog(getActivity());
                            mDialog.setCanceledOnTouchOutside(false);
                            mDialog.setCancelable(false);
                            mDialog.setMessageBody("正在下载");
                        }
                        mDialog.show();

                        // The download covers the selected company; both the error and the
                        // completion callbacks dismiss the dialog.
                        ContactUtil.getInstance(getActivity()).downloadContacts(
                                _ids.get(1), new Response.ErrorListener() {

                                    @Override
                                    public void onErrorResponse(VolleyError arg0) {
                                        if (mDialog != null
                                                && mDialog.isShowing()) {
                                            mDialog.dismiss();
                                        }

                                    }
                                }, new ContactUtil.onContactCompleteListener() {

                                    @Override
                                    public void onComplete() {
                                        if (mDialog != null
                                                && mDialog.isShowing()) {
                                            mDialog.dismiss();
                                        }
                                    }
                                });
                    }
                } finally {
                    // This cursor is never given to the adapter, so it is closed here on every
                    // path, including an exception.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                break;
            case ProviderHandler.QUERY_CONTACT:
                if (cursor != null) {
                    mAdapter.changeCursor(cursor);
                }

                // Same scroll restore as for the company list.
                if (isBackClick) {
                    if (_scrollPositions.size() > 0) {
                        mListView.setSelection(_scrollPositions.lastElement());
                        _scrollPositions.pop();
                    }
                    isBackClick = false;
                }
                break;
            // QUERY_DEPARTMENT swaps the cursor without restoring the scroll position.
            case ProviderHandler.QUERY_DEPARTMENT:
                if (cursor != null) {
                    mAdapter.changeCursor(cursor);
                }
                break;
            }
        }
    }
}

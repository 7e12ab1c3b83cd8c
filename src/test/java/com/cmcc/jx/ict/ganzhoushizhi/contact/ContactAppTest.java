/*
 * Base class for the contact tests. Before each test it clears the picker selection and seeds the
 * company table and user config as a sign-in would. names reads the labels a contact list shows at
 * the moment, choosing each row's column by its type.
 */
package com.cmcc.jx.ict.ganzhoushizhi.contact;

import android.content.ContentValues;
import android.database.Cursor;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.cmcc.jx.ict.ganzhoushizhi.AppTest;
import com.cmcc.jx.ict.ganzhoushizhi.ContactApplication;
import com.cmcc.jx.ict.ganzhoushizhi.ContactConfig;
import com.cmcc.jx.ict.ganzhoushizhi.provider.Company;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;

/** The contact tests' start: the user 13800000001 signed in with both companies, as login leaves them. */
public abstract class ContactAppTest extends AppTest {

    @Before
    public void signIn() {
        // Cleared so that a selection left by an earlier test cannot carry into this one.
        ContactApplication.Selector.clear();
        for (String[] company : new String[][] {{"100", "赣州市直机关"}, {"200", "赣州市教育局"}}) {
            ContentValues row = new ContentValues();
            row.put("company_id", company[0]);
            row.put("company_name", company[1]);
            // With type 0, names reads these rows by company_name.
            row.put("type", "0");
            row.put("lock", "0");
            app.getContentResolver().insert(Company.CONTENT_URI, row);
        }
        ContactConfig.User.setMobile("13800000001");
        ContactConfig.User.setName("张伟");
    }

    /** The names a list shows: companies, departments and employees. */
    protected static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // Footer views are left out of the count, so only adapter rows are cast to Cursor.
        for (int i = 0; i < adapter.getCount() - list.getFooterViewsCount(); i++) {
            Cursor c = (Cursor) adapter.getItem(i);
            if (c == null || c.isBeforeFirst() || c.isAfterLast()) {
                return names; // the list is being requeried: not settled yet
            }
            // The row's type indexes the column array: 0 gives company_name, 1 department_name, 2
            // contact_name. For example, a type 2 row yields its contact_name.
            names.add(c.getString(c.getColumnIndex(new String[] {"company_name", "department_name", "contact_name"}[c.getInt(c.getColumnIndex("type"))])));
        }
        return names;
    }
}

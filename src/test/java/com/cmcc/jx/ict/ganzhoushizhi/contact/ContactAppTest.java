package com.cmcc.jx.ict.ganzhoushizhi.contact;

import android.content.ContentValues;
import android.database.Cursor;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.cmcc.jx.ict.ganzhoushizhi.AppTest;
import com.cmcc.jx.ict.ganzhoushizhi.ContactApplication;
import com.cmcc.jx.ict.ganzhoushizhi.ContactConfig;
import com.cmcc.jx.ict.ganzhoushizhi.provider.Company;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.shadows.ShadowLooper;

/** The contact tests' start: the user 13800000001 signed in with both companies, as login leaves them. */
public abstract class ContactAppTest extends AppTest {

    @Before
    public void signIn() throws Exception {
        // ContactUtil keeps the first test's context in a static singleton.
        Field instance = ContactUtil.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        ContactApplication.Selector.clear();
        for (String[] company : new String[][] {{"100", "赣州市直机关"}, {"200", "赣州市教育局"}}) {
            ContentValues row = new ContentValues();
            row.put("company_id", company[0]);
            row.put("company_name", company[1]);
            row.put("type", "0");
            row.put("lock", "0");
            app.getContentResolver().insert(Company.CONTENT_URI, row);
        }
        ContactConfig.User.setMobile("13800000001");
        ContactConfig.User.setName("张伟");
    }

    /** Downloads a company's contacts from the server stand-in, as the contacts tab does on a first open. */
    protected void download(String companyId) {
        boolean[] done = {false};
        ContactUtil.getInstance(app).downloadContacts(companyId, null, () -> done[0] = true);
        until(() -> done[0]);
    }

    /** until, with the main looper's clock moving on, for the lists' delayed requeries. */
    public static void waitFor(BooleanSupplier condition) {
        until(() -> {
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }

    /** The names a list shows: companies, departments and employees. */
    protected static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount() - list.getFooterViewsCount(); i++) {
            Cursor c = (Cursor) adapter.getItem(i);
            if (c == null || c.isBeforeFirst() || c.isAfterLast()) {
                return names; // the list is being requeried: not settled yet
            }
            names.add(c.getString(c.getColumnIndex(new String[] {"company_name", "department_name", "contact_name"}[c.getInt(c.getColumnIndex("type"))])));
        }
        return names;
    }
}

/*
 * Base for group tests, adding helpers on top of ImTest. group creates a group through the SDK and
 * records it in the ChatGroup provider so the app lists it. pick drives the contact picker started
 * by an intent. groupSync runs the group-sync service that a successful login starts, and waits
 * until it stops itself.
 */
package com.cmcc.jx.ict.ganzhoushizhi.im;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import com.cmcc.jx.ict.ganzhoushizhi.ContactApplication;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.contact.ContactSelectActivity;
import com.cmcc.jx.ict.ganzhoushizhi.provider.ChatGroup;
import com.selrilin.sdk.entity.CMGroup;
import com.selrilin.sdk.manager.CMIMHelper;

import java.util.HashMap;

import org.robolectric.Robolectric;

/** Group tests: the company's contacts on the phone, a group made by the SDK, the contact picker. */
public abstract class GroupTest extends ImTest {

    /** The logged-in 张伟's group with 李娜, 王芳 and 刘洋, made through the SDK and kept on the phone. */
    protected CMGroup group(String name) throws Exception {
        HashMap<String, String> members = new HashMap<>();
        members.put("13800000002", "李娜");
        members.put("13800000003", "王芳");
        members.put("13800000004", "刘洋");
        // The creator is passed by name, and the members as a map from number to name.
        CMGroup group = CMIMHelper.getCmGroupManager().createGroup(name, "暂无", "张伟", members);
        ContentValues row = new ContentValues();
        row.put("groupid", group.getGroupId());
        row.put("groupname", name);
        // The test inserts the group row itself so that the app's own group list includes it.
        app.getContentResolver().insert(ChatGroup.CONTENT_URI, row);
        return group;
    }

    /** In the contact picker started by the intent: opens a company, checks its departments, confirms. */
    protected static void pick(Intent intent, int company, int employees, int... departments) {
        ContactSelectActivity picker = Robolectric.buildActivity(ContactSelectActivity.class, intent).setup().get();
        ListView list = picker.findViewById(R.id.lv_company);
        // The first list is expected to hold two companies, and company is an index into it.
        waitFor(() -> list.getAdapter().getCount() == 2);
        list.performItemClick(null, company, 0);
        // Waits until the list has switched to the company's departments, whose first row has type
        // 1.
        waitFor(() -> ((Cursor) list.getAdapter().getItem(0)).getInt(((Cursor) list.getAdapter().getItem(0)).getColumnIndex("type")) == 1);
        for (int department : departments) {
            // One at a time, as a person taps: each toggle reads the list's cursor on a worker thread.
            int before = ContactApplication.Selector.mSelectedDepartments.size();
            list.getAdapter().getView(department, null, list).findViewById(R.id.cb_status).performClick();
            waitFor(() -> ContactApplication.Selector.mSelectedDepartments.size() > before);
        }
        // Checking departments selects their employees, and employees is the count expected once
        // all of them are added.
        waitFor(() -> ContactApplication.Selector.mSelectedEmployees.size() == employees);
        picker.findViewById(R.id.btn_ok).performClick();
    }

    /** The group sync that the IM login starts when it succeeds, run as the system would. */
    protected IMGroupService groupSync() {
        Intent[] sync = new Intent[1];
        // Started services other than IMGroupService are skipped until one for it appears.
        until(() -> (sync[0] = shadowOf(app).getNextStartedService()) != null
                && sync[0].getComponent().getClassName().equals(IMGroupService.class.getName()));
        IMGroupService service = Robolectric.buildService(IMGroupService.class, sync[0]).create().get();
        // The sync is finished only when the service stops itself.
        until(() -> shadowOf(service).isStoppedBySelf());
        return service;
    }

    static Intent next(android.app.Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}

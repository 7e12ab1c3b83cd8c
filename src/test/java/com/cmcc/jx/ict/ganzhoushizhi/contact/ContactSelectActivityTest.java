/*
 * Tests the contact picker: ticking a department and an employee, confirming the group, searching
 * and climbing inside one company, and recreating the screen. check builds a row view from the
 * adapter and clicks its checkbox, which updates ContactApplication.Selector. The confirmation
 * screen reads that selector and returns the members, without the signed-in user, as a map from
 * mobile to name.
 */
package com.cmcc.jx.ict.ganzhoushizhi.contact;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cmcc.jx.ict.ganzhoushizhi.ContactApplication;
import com.cmcc.jx.ict.ganzhoushizhi.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import host.AppRunner;

@RunWith(AppRunner.class)
public class ContactSelectActivityTest extends ContactAppTest {

    private static void check(ListView list, int position) {
        // A row view is built from the adapter so its checkbox can be clicked without the list
        // having laid out children.
        list.getAdapter().getView(position, null, list).findViewById(R.id.cb_status).performClick();
    }

    @Test
    public void pickedDepartmentAndEmployeeMakeTheConfirmedGroupWithoutTheUser() {
        download("100");
        ContactSelectActivity picker = Robolectric.buildActivity(ContactSelectActivity.class).setup().get();
        ListView list = picker.findViewById(R.id.lv_company);
        waitFor(() -> names(list).size() == 2);
        list.performItemClick(null, 0, 0);
        waitFor(() -> names(list).equals(List.of("办公室", "财务科")));
        // Ticking a department selects everyone under it, including its sub-department.
        check(list, 0);
        // That is three employees: two direct ones and one from the sub-department.
        waitFor(() -> ContactApplication.Selector.mSelectedEmployees.size() == 3);
        list.performItemClick(null, 1, 0);
        waitFor(() -> names(list).equals(List.of("王芳")));
        check(list, 0);
        // Three from the department plus one picked alone puts four on the button.
        assertEquals("确定（4）", ((TextView) picker.findViewById(R.id.btn_ok)).getText().toString());
        picker.findViewById(R.id.btn_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        ContactConfirmActivity confirm = Robolectric.buildActivity(ContactConfirmActivity.class).setup().get();
        // All four are listed for confirmation, the user included.
        assertEquals(4, ((ListView) confirm.findViewById(R.id.lv_contact)).getAdapter().getCount());
        confirm.findViewById(R.id.btn_ok).performClick();
        Map<?, ?> members = (HashMap<?, ?>) shadowOf(confirm).getResultIntent().getSerializableExtra("list");
        // The result leaves out the signed-in user, so three of the four remain, keyed by mobile.
        assertEquals(Map.of("13800000002", "李娜", "13800000003", "王芳", "13800000004", "刘洋"), members);
    }

    @Test
    public void pickerRootedAtACompanySearchesAndClimbsWithinThatCompany() {
        download("100");
        // Passing company_id and company_name roots the picker at that company's departments
        // instead of the company list.
        ContactSelectActivity picker = Robolectric.buildActivity(ContactSelectActivity.class, new Intent(app, ContactSelectActivity.class)
                .putExtra("company_id", "100").putExtra("company_name", "赣州市直机关")).setup().get();
        ListView list = picker.findViewById(R.id.lv_company);
        waitFor(() -> names(list).equals(List.of("办公室", "财务科")));
        ((EditText) picker.findViewById(R.id.et_search)).setText("wf");
        waitFor(() -> names(list).equals(List.of("王芳")));
        ((EditText) picker.findViewById(R.id.et_search)).setText("");
        waitFor(() -> names(list).equals(List.of("办公室", "财务科")));

        list.performItemClick(null, 0, 0);
        waitFor(() -> names(list).equals(List.of("信息中心", "张伟", "李娜")));
        list.performItemClick(null, 0, 0);
        waitFor(() -> names(list).equals(List.of("刘洋")));
        // Back climbs one level within the company.
        picker.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitFor(() -> names(list).equals(List.of("信息中心", "张伟", "李娜")));
    }

    @Test
    public void theGroupListStaysTheRootWhenTheScreenIsRecreatedInsideACompany() {
        download("100");
        ActivityController<ContactSelectActivity> picker = Robolectric.buildActivity(ContactSelectActivity.class).setup();
        ListView list = picker.get().findViewById(R.id.lv_company);
        waitFor(() -> names(list).size() == 2);
        list.performItemClick(null, 0, 0);
        waitFor(() -> names(list).equals(List.of("办公室", "财务科")));
        // After recreation the picker does not restore the company it was inside; the new list
        // starts again at the two companies.
        picker.recreate();
        ListView again = picker.get().findViewById(R.id.lv_company);
        waitFor(() -> names(again).equals(List.of("赣州市直机关", "赣州市教育局")));
    }
}

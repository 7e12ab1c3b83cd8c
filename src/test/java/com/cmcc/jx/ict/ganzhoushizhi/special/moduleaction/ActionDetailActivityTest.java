/*
 * Drives the action detail screen against the test server from start to finish. It stores an
 * employee contact, starts the detail screen with the extras it reads, and checks that the page's
 * web view loads the given URL. The same apply row is clicked twice: first to apply and, at the
 * end, to cancel. Between the two clicks, the members screen is built from the intent the detail
 * screen started, and tapping a member opens a contact card.
 */
package com.cmcc.jx.ict.ganzhoushizhi.special.moduleaction;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.contact.ContactDetailActivity;
import com.cmcc.jx.ict.ganzhoushizhi.provider.Contact;
import com.cmcc.jx.ict.ganzhoushizhi.special.SpecialTest;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import host.AppRunner;

@RunWith(AppRunner.class)
public class ActionDetailActivityTest extends SpecialTest {

    @Test
    public void showsThePageAppliesListsMembersOpensAContactAndCancels() {
        // This local employee row, with contact id 1002, is the id that the card intent's
        // contact_id is later compared with.
        ContentValues employee = new ContentValues();
        employee.put(Contact.KEY_CONTACT_ID, "1002");
        employee.put(Contact.KEY_TYPE, 2);
        employee.put(Contact.KEY_MOBILE, "13800000002");
        app.getContentResolver().insert(Contact.CONTENT_EMPLOYEE_URI, employee);
        String url = "http://203.0.113.10:9090/gzsns/action.html?actionId=2";
        Intent intent = new Intent(app, ActionDetailActivity.class).putExtra("actionId", "2")
                .putExtra("actionUrl", url).putExtra("actionState", "1").putExtra("requestType", 11);
        ActionDetailActivity detail = Robolectric.buildActivity(ActionDetailActivity.class, intent).setup().get();
        assertEquals(url, shadowOf((WebView) detail.findViewById(R.id.wv_action_detail)).getLastLoadedUrl());

        // The first click on this row gives the apply-success toast. The same click at the end
        // gives the cancel-success toast, so the row's action depends on the state left by the
        // earlier click.
        detail.findViewById(R.id.rl_action_detail).performClick();
        until(() -> "申请参加活动成功".equals(ShadowToast.getTextOfLatestToast()));
        detail.findViewById(R.id.tv_more).performClick();
        ActionMemberActivity members = Robolectric.buildActivity(ActionMemberActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        ListView list = members.findViewById(R.id.lv_normal);
        // The member list fills after the screen is set up, so the test waits for three rows
        // before it compares their order.
        until(() -> names(list).size() == 3);
        assertEquals(Arrays.asList("李娜", "王芳", "张伟"), names(list));
        list.performItemClick(null, 0, 0);
        // A one-element array lets the lambda keep the intent it read, because
        // getNextStartedActivity removes the intent it returns and a second call would not give it
        // again.
        Intent[] card = new Intent[1];
        until(() -> (card[0] = shadowOf(members).getNextStartedActivity()) != null);
        assertEquals(ContactDetailActivity.class.getName(), card[0].getComponent().getClassName());
        assertEquals("1002", card[0].getStringExtra("contact_id"));

        detail.findViewById(R.id.rl_action_detail).performClick();
        until(() -> "申请取消活动成功".equals(ShadowToast.getTextOfLatestToast()));
    }
}

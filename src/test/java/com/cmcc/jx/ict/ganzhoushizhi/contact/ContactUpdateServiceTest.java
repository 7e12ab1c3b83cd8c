/*
 * Checks the first contact download and a later incremental update. The first test seeds
 * visibility rows and opens company 100 from the contact tab so the download runs, then checks
 * versions, hidden entries and avatars. It then rolls local data back to version 1, reopens the
 * company, runs the update service that the reopen started, and checks that the changes were
 * applied. The second test checks that the service stops without a company or a version row. It
 * also checks that an error body from the server reaches the error callback.
 */
package com.cmcc.jx.ict.ganzhoushizhi.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.provider.Contact;
import com.cmcc.jx.ict.ganzhoushizhi.provider.Version;
import com.cmcc.jx.ict.ganzhoushizhi.provider.Visibility;
import com.cmcc.jx.ict.ganzhoushizhi.special.SpecialMainActivity;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import host.AppRunner;

@RunWith(AppRunner.class)
public class ContactUpdateServiceTest extends ContactAppTest {

    /**
     * Arguments alternate key and value, so ("a","1","b","2") gives a=1 and b=2. An odd count
     * throws on the last key.
     */
    private void row(android.net.Uri uri, String... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put(pairs[i], pairs[i + 1]);
        }
        app.getContentResolver().insert(uri, values);
    }

    @Test
    public void firstOpenDownloadsWithVisibilityAndAvatarsAndALaterOpenAppliesTheChanges() {
        // As login stores the user's visibility: leaders of 办公室 hidden (2), 财务科 hidden whole (1+2).
        row(Visibility.CONTENT_URI, "company_id", "100", "department_id", "10", "rank", "2");
        row(Visibility.CONTENT_URI, "company_id", "100", "department_id", "11", "rank", "1");
        row(Visibility.CONTENT_URI, "company_id", "100", "department_id", "11", "rank", "2");
        SpecialMainActivity main = Robolectric.buildActivity(SpecialMainActivity.class).setup().get();
        ListView list = ContactFragmentTest.openContactTab(main).getView().findViewById(R.id.lv_company);
        waitFor(() -> names(list).size() == 2);
        list.performItemClick(null, 0, 0);
        // Only one department remains, since the other is hidden at both ranks.
        waitFor(() -> names(list).equals(List.of("办公室")));
        // After the first download the version row records employee version 2 and department
        // version 1 for company 100.
        assertEquals(1, count(Version.CONTENT_URI, "company_id='100' and employee_version='2' and department_version='1'"));
        list.performItemClick(null, 0, 0);
        // The rank 2 row hides the department's leader, leaving the sub-department and one
        // employee.
        waitFor(() -> names(list).equals(List.of("信息中心", "李娜")));
        // Avatars arrive after the list shows, so they are waited for separately.
        until(() -> count(Contact.CONTENT_EMPLOYEE_URI, "mobile='13800000002' and avatar is not null") == 1);

        // The local store as version 1 left it: without 刘洋, with 李娜's old post and with 赵敏.
        ContentValues old = new ContentValues();
        old.put("employee_version", "1");
        // Setting employee_version back to 1 puts the local data behind the server, so the next
        // open starts an update.
        app.getContentResolver().update(Version.CONTENT_URI, old, null, null);
        app.getContentResolver().delete(Contact.CONTENT_EMPLOYEE_URI, "contact_id='1004'", null);
        old = new ContentValues();
        old.put("post", "实习生");
        app.getContentResolver().update(Contact.CONTENT_EMPLOYEE_URI, old, "contact_id='1002'", null);
        row(Contact.CONTENT_EMPLOYEE_URI, "contact_id", "1005", "company_id", "100", "type", "2", "contact_name", "赵敏");
        // Two backs climb from the department to the company list, so the company can be opened
        // again.
        ContactFragmentTest.back(main);
        ContactFragmentTest.back(main);
        waitFor(() -> names(list).size() == 2);
        list.performItemClick(null, 0, 0);
        Intent started;
        // Other services may have started first, so the loop skips intents until it reaches the
        // update service's.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(ContactUpdateService.class.getName()));
        // The service is built from the started intent so it gets the same extras, and is then
        // started by hand.
        ContactUpdateService service = Robolectric.buildService(ContactUpdateService.class, started).create().startCommand(0, 1).get();
        until(() -> shadowOf(service).isStoppedBySelf());
        // After the update the version is 2 again, the removed employee is back, the extra one is
        // gone, the post is current and 1001 is marked not visible.
        assertEquals(1, count(Version.CONTENT_URI, "employee_version='2'"));
        assertEquals(1, count(Contact.CONTENT_EMPLOYEE_URI, "contact_id='1004'"));
        assertEquals(0, count(Contact.CONTENT_EMPLOYEE_URI, "contact_id='1005'"));
        assertEquals(1, count(Contact.CONTENT_EMPLOYEE_URI, "contact_id='1002' and post='科员'"));
        assertEquals(1, count(Contact.CONTENT_EMPLOYEE_URI, "contact_id='1001' and is_visibility='0'"));
    }

    @Test
    public void startsWithoutACompanyOrAVersionRowStopAndAnErrorBodyIsReportedAsAnError() {
        ContactUpdateService bare = Robolectric.buildService(ContactUpdateService.class,
                new Intent(app, ContactUpdateService.class)).create().startCommand(0, 1).get();
        // Without company_id the service stops within startCommand, so no waiting is needed.
        assertTrue(shadowOf(bare).isStoppedBySelf());
        ContactUpdateService unknown = Robolectric.buildService(ContactUpdateService.class,
                new Intent(app, ContactUpdateService.class).putExtra("company_id", "200")).create().startCommand(0, 1).get();
        // Company 200 has no version row, and the service stops only after checking, so this
        // waits.
        until(() -> shadowOf(unknown).isStoppedBySelf());

        // This answer carries a non-zero result_code.
        AppRunner.server().files.put("/gzsns/User", "{\"result_code\":\"1\",\"result_msg\":\"系统繁忙\"}".getBytes(StandardCharsets.UTF_8));
        int[] errors = {0};
        // The download is called directly, with a counting error callback and a completion
        // callback that fails the test.
        ContactUtil.getInstance(app).downloadContacts("100", e -> errors[0]++, () -> fail("completed"));
        // This body must trigger the error callback twice and never the completion callback.
        until(() -> errors[0] == 2);
    }
}

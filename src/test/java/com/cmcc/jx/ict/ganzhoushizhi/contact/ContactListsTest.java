/*
 * Covers three list screens over company 100's downloaded contacts: favourites, the user's own
 * department, and the service numbers kept in ContactConfig.SalesManager. A favourite is made by
 * setting imvaild to '1' on one employee row, and tapping it opens that contact_id. Given
 * company_id 100, the department screen lists the user's department with its name as the title.
 * Tapping a service entry calls its number.
 */
package com.cmcc.jx.ict.ganzhoushizhi.contact;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.cmcc.jx.ict.ganzhoushizhi.ContactConfig;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.provider.Contact;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import host.AppRunner;

@RunWith(AppRunner.class)
public class ContactListsTest extends ContactAppTest {

    @Test
    public void favouritesMyDepartmentAndServiceNumbers() {
        download("100");
        ContentValues favourite = new ContentValues();
        favourite.put("imvaild", "1");
        // Only contact 1003 is marked, so the favourites list must hold exactly one row.
        app.getContentResolver().update(Contact.CONTENT_EMPLOYEE_URI, favourite, "contact_id='1003'", null);

        ContactCommonActivity common = Robolectric.buildActivity(ContactCommonActivity.class).setup().get();
        ListView favourites = common.findViewById(R.id.lv_common_contact);
        waitFor(() -> names(favourites).equals(List.of("王芳")));
        favourites.performItemClick(null, 0, 0);
        assertEquals("1003", shadowOf(common).getNextStartedActivity().getStringExtra("contact_id"));

        ContactListActivity mine = Robolectric.buildActivity(ContactListActivity.class,
                new Intent(app, ContactListActivity.class).putExtra("company_id", "100")).setup().get();
        waitFor(() -> names(mine.findViewById(R.id.lv_contact)).equals(List.of("信息中心", "张伟", "李娜")));
        assertEquals("办公室", ((TextView) mine.findViewById(R.id.tv_title)).getText().toString());

        // The entry is a name and a number separated by a colon, and the part after the colon is
        // what gets called.
        ContactConfig.SalesManager.addManager("钱经理:13900000009");
        ServiceContactActivity service = Robolectric.buildActivity(ServiceContactActivity.class).setup().get();
        ((ListView) service.findViewById(R.id.lv_contact)).performItemClick(null, 0, 0);
        Intent call = shadowOf(service).getNextStartedActivity();
        // The action is ACTION_CALL rather than a dial screen, so the number is called directly.
        assertEquals(Intent.ACTION_CALL + " tel:13900000009", call.getAction() + " " + call.getDataString());
    }
}

/*
 * Checks the contact card: which fields it shows, the intents its buttons start, saving to the
 * phone's contacts, marking a favourite, and the mail link. PhoneContacts is registered under the
 * ContactsContract authority to record what a save inserts. The first test downloads company 100,
 * opens employee 1002 and works through every action. The second inserts an employee with no
 * display flag and expects the mobile row to be hidden.
 */
package com.cmcc.jx.ict.ganzhoushizhi.contact;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.im.IMChatActivity;
import com.cmcc.jx.ict.ganzhoushizhi.provider.Contact;
import com.cmcc.jx.ict.ganzhoushizhi.special.SpecialMainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import host.AppRunner;

@RunWith(AppRunner.class)
public class ContactDetailActivityTest extends ContactAppTest {

    /** The phone's contacts, as far as a save reaches them. */
    public static class PhoneContacts extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();
        @Override public boolean onCreate() { return true; }
        /**
         * The id is the list size after adding, so the first insert gets 1, the second 2, and so
         * on.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { rows.add(values); return ContentUris.withAppendedId(uri, rows.size()); }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public String getType(Uri u) { return null; }
    }

    private static String text(ContactDetailActivity card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the view and returns the activity it started, or null if none was started.
     */
    private Intent tap(ContactDetailActivity card, int id) {
        card.findViewById(id).performClick();
        return shadowOf(card).getNextStartedActivity();
    }

    @Test
    public void cardShowsTheAllowedFieldsAndHandsThemOn() {
        // Company 100's contacts are loaded first because the card reads the employee from local
        // data.
        download("100");
        ContactDetailActivity card = Robolectric.buildActivity(ContactDetailActivity.class,
                new Intent(app, ContactDetailActivity.class).putExtra("contact_id", "1002").putExtra("position", 1)).setup().get();
        until(() -> "李娜".equals(text(card, R.id.tv_name)));
        assertEquals("13800000002 6002 办公室 科员", text(card, R.id.tv_mobile) + " " + text(card, R.id.tv_short)
                + " " + text(card, R.id.tv_department) + " " + text(card, R.id.tv_post));
        // The home row is hidden for this employee.
        assertEquals(View.GONE, card.findViewById(R.id.layout_home).getVisibility());
        assertEquals("tel:13800000002", tap(card, R.id.layout_mobile).getDataString());
        assertEquals("smsto:6002", tap(card, R.id.iv_short_sms).getDataString());
        Intent chat = tap(card, R.id.btn_chat);
        assertEquals(IMChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("13800000002", chat.getStringExtra("address"));

        // The recording provider must be registered before the save so that the card's inserts
        // land in phone.rows.
        PhoneContacts phone = Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        card.findViewById(R.id.btn_save).performClick();
        assertEquals("已保存到手机通讯录", ShadowToast.getTextOfLatestToast());
        // The display name is read from the second inserted row.
        assertEquals("李娜", phone.rows.get(1).getAsString(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));

        card.findViewById(R.id.iv_collect_state).performClick();
        // The first click on the star marks the employee as a favourite, setting imvaild to '1'.
        until(() -> count(Contact.CONTENT_EMPLOYEE_URI, "contact_id='1002' and imvaild='1'") == 1);
        // Advances the main looper by 1100 ms so that work posted with a delay runs before the
        // icon is checked.
        ShadowLooper.idleMainLooper(1100, java.util.concurrent.TimeUnit.MILLISECONDS);
        until(() -> shadowOf(((android.widget.ImageView) card.findViewById(R.id.iv_collect_state)).getDrawable())
                .getCreatedFromResId() == R.drawable.icon_collect_yes);
        // A second click clears the favourite again.
        card.findViewById(R.id.iv_collect_state).performClick();
        until(() -> count(Contact.CONTENT_EMPLOYEE_URI, "contact_id='1002' and imvaild='0'") == 1);

        Intent[] login = new Intent[1];
        // Keeps the local broadcast that the mail link sends once its dialog is confirmed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                login[0] = intent;
            }
        }, new IntentFilter("mail account login"));
        card.findViewById(R.id.layout_email).performClick();
        // Confirming the dialog sends the login broadcast and opens the main screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_alert_01).performClick();
        until(() -> login[0] != null);
        // The extra key is spelled eamil, as the sender writes it.
        assertEquals("lina@gz.example", login[0].getStringExtra("eamil"));
        assertEquals(SpecialMainActivity.class.getName(), shadowOf(card).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aNumberWithoutADisplayFlagStaysHidden() {
        // Inserted with a mobile number but no display flag, so the card has the number and must
        // not show it.
        ContentValues row = new ContentValues();
        row.put("contact_id", "1005");
        row.put("company_id", "100");
        row.put("type", "2");
        row.put("contact_name", "赵敏");
        row.put("mobile", "13800000006");
        app.getContentResolver().insert(Contact.CONTENT_EMPLOYEE_URI, row);
        ContactDetailActivity card = Robolectric.buildActivity(ContactDetailActivity.class,
                new Intent(app, ContactDetailActivity.class).putExtra("contact_id", "1005")).setup().get();
        until(() -> "赵敏".equals(text(card, R.id.tv_name)));
        assertEquals(View.GONE, card.findViewById(R.id.layout_mobile).getVisibility());
    }
}

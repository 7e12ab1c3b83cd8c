/*
 * Drives the caller-display service with phone broadcasts in a Robolectric sandbox and checks the
 * overlay card it shows. store fills the contact provider with a four-level department chain and
 * one employee in the deepest department. phoneState and outgoing build the broadcasts. deliver
 * sends one, idles the main looper and passes the service it started to a ServiceController,
 * reusing the controller held in the field until that service has stopped itself. cards and text
 * then read the overlay windows and their fields, so each test calls store before its first
 * deliver.
 */
package com.cmcc.jx.ict.ganzhoushizhi.contact.display;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.cmcc.jx.ict.ganzhoushizhi.AppTest;
import com.cmcc.jx.ict.ganzhoushizhi.ContactConfig;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.provider.Contact;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import host.AppRunner;

@RunWith(AppRunner.class)
public class ContactDisplayServiceTest extends AppTest {

    /**
     * Controller of the running service, replaced on each deliver; it is null before the first
     * broadcast and after any broadcast that starts no service.
     */
    private ServiceController<ContactDisplayService> service;

    /** Puts a company's departments (id, name, parent) and one employee in the local store. */
    public static void store(Context context, String company, String name, String mobile, String shortNum, String post) {
        // Each row is id, name and parent id, and d1's parent "0" makes it the root, so the chain
        // runs d1, d2, d3, d4. The first test expects the card to name only d1 to d3 for an
        // employee placed in d4.
        String[][] departments = { { "d1", "集团公司", "0" }, { "d2", "市分公司", "d1" }, { "d3", "网络部", "d2" }, { "d4", "维护班", "d3" } };
        for (String[] d : departments) {
            ContentValues row = new ContentValues();
            row.put(Contact.KEY_TYPE, "1");
            row.put(Contact.KEY_COMPANY_ID, company);
            row.put(Contact.KEY_DEPARTMENT_ID, d[0]);
            row.put(Contact.KEY_DEPARTMENT_NAME, d[1]);
            row.put(Contact.KEY_PARENT_ID, d[2]);
            context.getContentResolver().insert(Contact.CONTENT_DEPARTMENT_URI, row);
        }
        ContentValues row = new ContentValues();
        row.put(Contact.KEY_TYPE, "2");
        // The contact id is the company id followed by the mobile, so the same mobile stored twice
        // under one company gives the same id.
        row.put(Contact.KEY_CONTACT_ID, company + mobile);
        row.put(Contact.KEY_COMPANY_ID, company);
        row.put(Contact.KEY_DEPARTMENT_ID, "d4");
        row.put(Contact.KEY_CONTACT_NAME, name);
        row.put(Contact.KEY_MOBILE, mobile);
        row.put(Contact.KEY_SHORT, shortNum);
        row.put(Contact.KEY_POST, post);
        context.getContentResolver().insert(Contact.CONTENT_EMPLOYEE_URI, row);
    }

    /** The phone's broadcast for a call state, with the incoming number. */
    public static Intent phoneState(Context context, int state, String number) {
        // Sets the shadowed call state before building the intent, so the telephony service and
        // the broadcast report the same state and number.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state, number);
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
    }

    public static Intent outgoing(String number) {
        return new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number);
    }

    /** The windows over other apps (the screens' own windows are there too). */
    public static List<View> cards(Context context) {
        // Keeps only windows of the overlay type, so a count of 0 means no card even while
        // ordinary screens are open.
        return ((ShadowWindowManagerImpl) Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE))).getViews()
                .stream().filter(v -> ((WindowManager.LayoutParams) v.getLayoutParams()).type
                        == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY).collect(Collectors.toList());
    }

    /** Sends the broadcast and runs the service it starts in the one already running, if any. */
    public static ServiceController<ContactDisplayService> deliver(Context app, ServiceController<ContactDisplayService> service, Intent broadcast) {
        app.sendBroadcast(broadcast);
        // The receiver runs on the main looper, and it must be idled before the receiver's
        // startService call can be seen by getNextStartedService.
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf((android.app.Application) app).getNextStartedService();
        if (started == null) {
            // No service was started, so the broadcast was ignored; returning null also drops the
            // previous controller.
            return null;
        }
        // A service that stopped itself is finished, so a fresh one is created, as the system
        // would on a later start; otherwise the running instance takes the new command.
        if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
            service = Robolectric.buildService(ContactDisplayService.class, started).create();
        }
        // Every command is passed flags 0 and start id 1.
        return service.withIntent(started).startCommand(0, 1);
    }

    private void deliver(Intent broadcast) {
        service = deliver(app, service, broadcast);
    }

    public static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    @Test
    public void incomingCallFromAShortNumberShowsTheCardUntilTheCallEnds() {
        store(app, "c1", "李娜", "13900000009", "6609", "工程师");
        // Style 1 and a saved x of 40 are read when the card is laid out; the assertion on x below
        // checks that the window opens at the saved position.
        ContactConfig.CallerDisplay.setStyle(1);
        ContactConfig.CallerDisplay.setWindowParamsX(40);

        deliver(phoneState(app, TelephonyManager.CALL_STATE_RINGING, "6609"));
        until(() -> cards(app).size() == 1);
        View card = cards(app).get(0);
        assertEquals("李娜", text(card, R.id.tv_name));
        assertEquals("6609", text(card, R.id.tv_mobile));
        assertEquals("集团公司-市分公司-网络部", text(card, R.id.tv_department));
        assertEquals("工程师", text(card, R.id.tv_post));
        assertEquals(40, ((WindowManager.LayoutParams) card.getLayoutParams()).x);
        // Dragging from (20, 30) to (120, 300) moves 100 px right, and on release the card is
        // expected to leave 100 as the saved x.
        card.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 30, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 120, 300, 0));
        assertEquals(100, ContactConfig.CallerDisplay.getWindowParamsX());

        // Going idle with no number ends the call, so the card is removed and the service stops
        // itself; the next deliver relies on that stop to build a new service.
        deliver(phoneState(app, TelephonyManager.CALL_STATE_IDLE, null));
        assertEquals(0, cards(app).size());
        assertEquals(true, shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void outgoingCallShowsTheDialledEmployeeAndAnUnknownNumberShowsNone() {
        store(app, "c1", "李娜", "13900000009", "6609", "工程师");
        // The dialled number carries a +86 prefix that the stored mobile lacks, and the card is
        // still expected to find the employee.
        deliver(outgoing("+8613900000009"));
        until(() -> cards(app).size() == 1);
        assertEquals("李娜", text(cards(app).get(0), R.id.tv_name));
        // Ends the first call so that the service stops and the next ringing starts a fresh one.
        deliver(phoneState(app, TelephonyManager.CALL_STATE_IDLE, null));

        deliver(phoneState(app, TelephonyManager.CALL_STATE_RINGING, "13700000000"));
        for (int i = 0; i < 3; i++) { // the employee query, the blacklist query and their replies
            ShadowLooper.getAllLoopers().forEach(looper -> shadowOf(looper).idle());
        }
        // After every looper has run, no card means an unknown number shows nothing rather than an
        // empty card.
        assertEquals(0, cards(app).size());
    }
}

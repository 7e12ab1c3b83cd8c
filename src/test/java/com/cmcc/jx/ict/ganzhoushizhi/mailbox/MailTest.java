/*
 * Holds what the mail tests share: account constants, a reset before each test, and helpers that
 * deliver mail, open the mailbox tab, read its list and wait for started screens. Each test starts
 * with empty mailboxes and no mail session, so no login carries over from an earlier test.
 */
package com.cmcc.jx.ict.ganzhoushizhi.mailbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.cmcc.jx.ict.ganzhoushizhi.AppTest;
import com.cmcc.jx.ict.ganzhoushizhi.ContactApplication;
import com.cmcc.jx.ict.ganzhoushizhi.ContactConfig;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.special.SpecialMainActivity;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import host.AppRunner;
import server.MailServer;

/** What the mail tests share: fresh mailboxes on the mail server stand-in, the mailbox tab. */
public abstract class MailTest extends AppTest {

    public static final String ME = "zhangwei@gz.example";
    public static final String PW = "mailpw1";
    public static final String LINA = "lina@gz.example";

    @Before
    public void resetMail() {
        // Empties the server's mailboxes and clears the app's mail session, so every test logs in
        // afresh.
        MailServer.reset(AppRunner.server());
        ContactApplication.setSession(null);
    }

    /** A mail from Lina to me, with a Message-ID. */
    public static void deliver(String subject, String id) throws Exception {
        // The subject doubles as the HTML body, and the id is wrapped into a Message-ID. The mail
        // has no attachment.
        MailServer.deliver(ME, "李娜 <" + LINA + ">", subject, "<p>" + subject + "</p>", "<" + id + "@gz.example>", null, null);
    }

    public static void saveAccount() {
        ContactConfig.User.setEmail(ME);
        ContactConfig.User.setEmailPassword(PW);
    }

    /** The main screen, switched to its mailbox tab. */
    public static SpecialMainActivity openMailbox() {
        SpecialMainActivity main = Robolectric.buildActivity(SpecialMainActivity.class).setup().get();
        // Tapping the mailbox tab creates the MailBoxFragment found by mailbox(). Returns null if
        // no such fragment exists.
        main.findViewById(R.id.layout_mailbox).performClick();
        return main;
    }

    public static MailBoxFragment mailbox(SpecialMainActivity main) {
        for (Object f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MailBoxFragment) {
                return (MailBoxFragment) f;
            }
        }
        return null;
    }

    public static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    public static ListView list(View box) {
        return (ListView) box.findViewById(R.id.lv_mail);
    }

    public static int rows(View box) {
        // Counts the wrapped adapter, which leaves out the list's header and load-more footer.
        return ((HeaderViewListAdapter) list(box).getAdapter()).getWrappedAdapter().getCount();
    }

    /**
     * Opens the box chooser popup and taps the entry with the given id.
     */
    public static void switchBox(View box, int type) {
        box.findViewById(R.id.mail_base_show_lay).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(type).performClick();
    }

    /** The mailbox of the saved account, logged in by itself, once its inbox shows. */
    public static View loggedInMailbox() {
        saveAccount();
        View box = mailbox(openMailbox()).getView();
        // Waits for at least one row, so callers deliver a mail first: an empty inbox never meets
        // the wait.
        until(() -> rows(box) > 0);
        return box;
    }

    /** The next screen that activity started of the given class. */
    public static Intent started(Activity activity, Class<?> cls) {
        // The array lets the lambda keep the intent it took. Each poll removes one started intent,
        // so intents of other classes seen while waiting are dropped.
        Intent[] next = new Intent[1];
        until(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null
                && cls.getName().equals(next[0].getComponent().getClassName()));
        return next[0];
    }
}

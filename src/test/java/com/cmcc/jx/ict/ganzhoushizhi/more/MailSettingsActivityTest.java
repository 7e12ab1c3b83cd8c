/*
 * Reaches mail settings through the main screen's More tab, with a logged-in mailbox and one
 * delivered mail from MailTest. The first test opens the single listed account, sets the page size
 * through a popup list, then unbinds the account and checks that mail rows, the stored password
 * and the login layout are reset. The second test builds the account screen directly and checks
 * the page-size text size on an xhdpi screen.
 */
package com.cmcc.jx.ict.ganzhoushizhi.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cmcc.jx.ict.ganzhoushizhi.ContactConfig;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.mailbox.MailTest;
import com.cmcc.jx.ict.ganzhoushizhi.provider.Mail;
import com.cmcc.jx.ict.ganzhoushizhi.special.SpecialMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import host.AppRunner;

@RunWith(AppRunner.class)
public class MailSettingsActivityTest extends MailTest {

    @Test
    public void theMoreTabListsTheAccountSetsThePageSizeAndUnbindsIt() throws Exception {
        // One mail is stored first, so the count of zero after unbinding shows that rows were
        // deleted.
        deliver("周报", "k1");
        View box = loggedInMailbox();
        // The mailbox view lives in SpecialMainActivity, whose More tab leads to the settings.
        SpecialMainActivity main = (SpecialMainActivity) box.getContext();
        main.findViewById(R.id.layout_more).performClick();
        main.findViewById(R.id.layout_mail_settings).performClick();
        MailSettingsActivity settings = Robolectric.buildActivity(MailSettingsActivity.class,
                started(main, MailSettingsActivity.class)).setup().get();
        ListView accounts = (ListView) settings.findViewById(R.id.lv_mail_account);
        // The account list loads after setup; exactly one account is expected before it is
        // clicked.
        until(() -> accounts.getAdapter() != null && accounts.getAdapter().getCount() == 1);
        accounts.performItemClick(null, 0, 0);
        MailAcountSettingsActivity account = Robolectric.buildActivity(MailAcountSettingsActivity.class,
                started(settings, MailAcountSettingsActivity.class)).setup().get();

        // Clicking the spinner's label opens a popup list, which is read from the application's
        // latest popup window.
        account.findViewById(R.id.sp_limit).findViewById(R.id.tv_name).performClick();
        ((ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.lv)).performItemClick(null, 1, 1);
        // Popup position 1 stores a limit of 20.
        assertEquals(20, ContactConfig.Mail.getUpdateSizeLimit());

        account.findViewById(R.id.btn_exit).performClick();
        // Unbinding finishes the account screen, and the checks below run after that.
        until(account::isFinishing);
        assertEquals(0, count(Mail.CONTENT_URI, null));
        assertEquals("", ContactConfig.User.getEmailPassword());
        // The mailbox view returns to its login layout once the account is unbound.
        assertEquals(View.VISIBLE, box.findViewById(R.id.layout_login).getVisibility());

        Cursor listed = ((CursorAdapter) accounts.getAdapter()).getCursor();
        // The list's cursor must be managed by the settings activity, so it is handled with that
        // activity's lifecycle.
        assertTrue(shadowOf(settings).getManagedCursors().contains(listed));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void thePageSizeIsShownAtTheLayoutsTextSize() {
        // Built directly from an intent carrying an address extra, skipping the list and the main
        // screen.
        MailAcountSettingsActivity account = Robolectric.buildActivity(MailAcountSettingsActivity.class,
                new Intent(app, MailAcountSettingsActivity.class).putExtra("eamil", "a@example.com")).setup().get();
        TextView size = (TextView) account.findViewById(R.id.sp_limit).findViewById(R.id.tv_name);
        assertEquals(32f, size.getTextSize(), 0.01f); // the layout's 16sp at density 2
    }
}

/*
 * Covers the mailbox tab on the main screen: form login and auto-login with a saved account, paged
 * loading with a "查看更多" footer, pull-to-refresh, switching boxes, search, multi-select and delete,
 * and opening the mailbox from a contact card. Mails are delivered to the mail server first, then
 * the fragment fetches them. Checks use both the visible rows and the rows stored under
 * Mail.CONTENT_URI.
 */
package com.cmcc.jx.ict.ganzhoushizhi.mailbox;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cmcc.jx.ict.ganzhoushizhi.ContactConfig;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.contact.ContactDetailActivity;
import com.cmcc.jx.ict.ganzhoushizhi.provider.Mail;
import com.cmcc.jx.ict.ganzhoushizhi.special.SpecialMainActivity;

import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import host.AppRunner;

@RunWith(AppRunner.class)
public class MailBoxFragmentTest extends MailTest {

    /**
     * Feeds the list a down, move and up sequence: touch at y=10, drag to y=400, release at 400.
     * This 390-pixel downward drag from the top triggers the list's pull-to-refresh.
     */
    private static void pullDown(ListView list) {
        long t = SystemClock.uptimeMillis();
        for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 400 }, { MotionEvent.ACTION_UP, 400 } }) {
            list.onTouchEvent(MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
        }
    }

    @Test
    public void formLoginFetchesTheInboxAndTheSavedAccountLogsInByItself() throws Exception {
        deliver("周会通知", "m1");
        View box = mailbox(openMailbox()).getView();
        type(box, R.id.et_mailbox_username, ME);
        type(box, R.id.et_mailbox_password, PW);
        box.findViewById(R.id.btn_login).performClick();
        // Login and the inbox fetch run in the background, so the test waits for the one delivered
        // mail to show.
        until(() -> rows(box) == 1);
        // A successful login stores the typed password in the user config, which later screens use
        // to log in alone.
        assertEquals(PW, ContactConfig.User.getEmailPassword());
        assertEquals(View.GONE, box.findViewById(R.id.layout_login).getVisibility());

        deliver("预算表", "m2");
        // A fresh main screen with the stored account skips the form and fetches again, picking up
        // the second mail.
        View again = mailbox(openMailbox()).getView();
        until(() -> rows(again) == 2);
        // Both mails are stored as received rows for this account: sendOrRecv=1.
        assertEquals(2, count(Mail.CONTENT_URI, "account=? and sendOrRecv=1", ME));
    }

    @Test
    public void wrongPasswordShowsTheMessage() {
        View box = mailbox(openMailbox()).getView();
        type(box, R.id.et_mailbox_username, ME);
        type(box, R.id.et_mailbox_password, "wrong");
        box.findViewById(R.id.btn_login).performClick();
        // The login form stays visible after a rejected password.
        until(() -> "账号或者密码错误！请重新输入".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, box.findViewById(R.id.layout_login).getVisibility());
    }

    @Test
    public void refreshLoadMoreBoxesAndSearch() throws Exception {
        // A limit of one makes each fetch bring a single mail, so of three delivered only one
        // shows at first.
        ContactConfig.Mail.setUpdateSizeLimit(1);
        deliver("一月报表", "a1");
        deliver("二月报表", "a2");
        deliver("三月会议", "a3");
        View box = loggedInMailbox();
        assertEquals(1, rows(box));

        HeaderViewListAdapter adapter = (HeaderViewListAdapter) list(box).getAdapter();
        ((ViewGroup) adapter.getView(adapter.getCount() - 1, null, list(box))).getChildAt(0).performClick();
        until(() -> rows(box) == 3);
        // All three stored mails end with status 2.
        assertEquals(3, count(Mail.CONTENT_URI, "status=2"));

        deliver("四月会议", "a4");
        // A pull brings in the one new mail, giving four rows.
        pullDown(list(box));
        until(() -> rows(box) == 4);

        // No mail is starred, so the star box is empty. Back in the inbox, searching "会议" matches
        // only 三月会议 and 四月会议.
        switchBox(box, R.id.type_star);
        until(() -> rows(box) == 0);
        switchBox(box, R.id.type_recv);
        until(() -> rows(box) == 4);
        type(box, R.id.et_search, "会议");
        until(() -> rows(box) == 2);
    }

    @Test
    public void stopLoadEndsTheLoadMoreFooter() throws Exception {
        ContactConfig.Mail.setUpdateSizeLimit(1);
        deliver("一月报表", "c1");
        deliver("二月报表", "c2");
        View box = loggedInMailbox();
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) list(box).getAdapter();
        // The footer text view is taken once and kept, so its label can be watched as loading
        // starts and stops.
        TextView more = (TextView) ((ViewGroup) adapter.getView(adapter.getCount() - 1, null, list(box))).getChildAt(0);
        until(() -> more.getVisibility() == View.VISIBLE);
        more.performClick();
        // The label changes at once on click, before any fetch finishes.
        assertEquals("正在加载...", more.getText().toString());
        // The "mail stop load" local broadcast ends the load, and the footer label goes back to
        // "查看更多".
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent("mail stop load"));
        until(() -> "查看更多".equals(more.getText().toString()));
    }

    @Test
    public void aRelatedPartWithoutAContentIdKeepsTheBody() throws Exception {
        // Builds a multipart/related mail whose second part is an image with a file name but no
        // Content-ID, and sends it through the configured SMTP host.
        Properties smtp = new Properties();
        smtp.setProperty("mail.smtp.host", "smtp.gz.example");
        MimeMessage m = new MimeMessage(Session.getInstance(smtp));
        m.setFrom(new InternetAddress(LINA));
        m.setRecipients(javax.mail.Message.RecipientType.TO, ME);
        m.setSubject("图表");
        MimeBodyPart html = new MimeBodyPart();
        html.setContent("<p>见图表</p>", "text/html; charset=utf-8");
        MimeBodyPart chart = new MimeBodyPart();
        chart.setDataHandler(new DataHandler(new ByteArrayDataSource(new byte[] { 1, 2 }, "image/png")));
        chart.setFileName("chart.png");
        m.setContent(new MimeMultipart("related", html, chart));
        Transport.send(m);
        loggedInMailbox();
        // The stored content still holds the HTML text, so the image part without a Content-ID did
        // not replace or drop the body.
        assertEquals(1, count(Mail.CONTENT_URI, "content like ?", "%见图表%"));
    }

    @Test
    public void longPressSelectsOnTheMainScreensBarThenSelectAllAndDelete() throws Exception {
        deliver("一月报表", "s1");
        deliver("二月报表", "s2");
        View box = loggedInMailbox();
        until(() -> rows(box) == 2);
        SpecialMainActivity main = (SpecialMainActivity) box.getContext();
        // Position 1 is the first mail, because position 0 is the list header. A long press shows
        // the selection bar, which belongs to the main activity, not the fragment.
        list(box).getOnItemLongClickListener().onItemLongClick(list(box), null, 1, 0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_select_action).getVisibility());
        // The back key leaves selection mode and hides the bar.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, main.findViewById(R.id.layout_select_action).getVisibility());

        list(box).getOnItemLongClickListener().onItemLongClick(list(box), null, 1, 0);
        // "Select all" then delete removes both mails from the list and the provider, and the
        // normal bottom bar comes back.
        main.findViewById(R.id.layout_select).performClick();
        main.findViewById(R.id.layout_del).performClick();
        until(() -> rows(box) == 0);
        assertEquals(0, count(Mail.CONTENT_URI, null));
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_bottom).getVisibility());
    }

    @Test
    public void selectAllAfterASearchWithNoMatchesSelectsNothingMore() throws Exception {
        deliver("一月报表", "e1");
        View box = loggedInMailbox();
        SpecialMainActivity main = (SpecialMainActivity) box.getContext();
        // The long press selects the one mail. The search then empties the list, and "select all"
        // over no visible rows keeps the count at 1.
        list(box).getOnItemLongClickListener().onItemLongClick(list(box), null, 1, 0);
        type(box, R.id.et_search, "会议");
        until(() -> rows(box) == 0);
        main.findViewById(R.id.layout_select).performClick();
        assertEquals("已选择1封邮件", ((TextView) box.findViewById(R.id.tv_selectNum)).getText().toString());
    }

    @Test
    public void contactCardsEmailButtonOpensTheMailboxWhichWritesToThatContactAfterLogin() {
        download("100");
        SpecialMainActivity main = Robolectric.buildActivity(SpecialMainActivity.class).setup().get();
        // The contact card for id 1002, opened while a main screen already exists to receive the
        // switch to the mailbox.
        ContactDetailActivity card = Robolectric.buildActivity(ContactDetailActivity.class,
                new Intent(app, ContactDetailActivity.class).putExtra("contact_id", "1002")).setup().get();
        until(() -> card.findViewById(R.id.layout_email).isShown());
        card.findViewById(R.id.layout_email).performClick();
        // Confirms the email dialog. Idling the main looper runs the posted tab change, and page 5
        // of the pager is the mailbox.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_alert_01).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(5, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());

        View box = mailbox(main).getView();
        type(box, R.id.et_mailbox_username, ME);
        type(box, R.id.et_mailbox_password, PW);
        box.findViewById(R.id.btn_login).performClick();
        // After login the mailbox starts a compose screen addressed to the contact, with the
        // address under the extra "eamil" and the name under "name".
        Intent write = started(main, MailSendActivity.class);
        assertEquals(LINA + " 李娜", write.getStringExtra("eamil") + " " + write.getStringExtra("name"));
    }
}

/*
 * Opens a received mail from the inbox and checks what the detail screen does: it marks the mail
 * read, expands the headers, stars the mail, downloads and opens the attachment, and deletes the
 * mail. It also checks how the screen recovers when a download fails. openFirstMail logs in with
 * the saved account, taps the first row and builds the detail activity from the captured intent;
 * the compose tests reuse it.
 */
package com.cmcc.jx.ict.ganzhoushizhi.mailbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.provider.Attach;
import com.cmcc.jx.ict.ganzhoushizhi.provider.Mail;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import host.AppRunner;
import server.MailServer;

@RunWith(AppRunner.class)
public class MailDetailActivityTest extends MailTest {

    /** The mailbox's first row, tapped: the detail screen it opens. */
    static MailDetailActivity openFirstMail() {
        // Position 1, because position 0 of the list is the header. Needs at least one delivered
        // mail, since loggedInMailbox waits for a row.
        View box = loggedInMailbox();
        list(box).performItemClick(null, 1, 0);
        Intent open = started((android.app.Activity) box.getContext(), MailDetailActivity.class);
        return Robolectric.buildActivity(MailDetailActivity.class, open).setup().get();
    }

    @Test
    public void readingMarksReadStarsExpandsDownloadsAndOpensTheAttachmentThenDeletes() throws Exception {
        // The arguments are recipient, sender, subject, HTML body, Message-ID, attachment name and
        // attachment bytes.
        MailServer.deliver(ME, "李娜 <" + LINA + ">", "会议纪要", "<p>见附件</p>", "<d1@gz.example>", "纪要.txt",
                "第一条".getBytes(StandardCharsets.UTF_8));
        MailDetailActivity detail = openFirstMail();
        assertEquals("会议纪要", ((TextView) detail.findViewById(R.id.tv_subject)).getText().toString());
        // Opening the mail stores it with status 3.
        assertEquals(1, count(Mail.CONTENT_URI, "status=3"));

        detail.findViewById(R.id.mail_receive_detail_expand_btn).performClick();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.mail_receive_detail_expand_lay).getVisibility());
        detail.findViewById(R.id.iv_star).performClick();
        until(() -> "添加星号箱成功！".equals(ShadowToast.getTextOfLatestToast()));
        // Starring shows a toast and stores the mail with star='0'.
        assertEquals(1, count(Mail.CONTENT_URI, "star='0'"));

        detail.findViewById(R.id.mail_receive_attach_lay).performClick();
        // The download runs in the background and finishes once an Attach row with that name
        // exists. The attachment list fills afterwards.
        until(() -> count(Attach.CONTENT_URI, "attachmentname=?", "纪要.txt") == 1);
        ListView files = (ListView) detail.findViewById(R.id.mail_receive_detail_list);
        until(() -> files.getAdapter() != null && files.getAdapter().getCount() == 1);
        // Tapping the attachment's text opens an ACTION_VIEW intent on the downloaded file's path.
        files.getAdapter().getView(0, null, files).findViewById(R.id.mail_receive_detail_attach_text_lay).performClick();
        Intent view = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getData().getPath().endsWith("纪要.txt"));

        detail.findViewById(R.id.iv_del).performClick();
        // Deleting finishes the screen and removes the stored mail.
        until(detail::isFinishing);
        assertEquals(0, count(Mail.CONTENT_URI, null));
    }

    @Test
    public void aFailedAttachmentDownloadOffersItAgain() throws Exception {
        MailServer.deliver(ME, "李娜 <" + LINA + ">", "报表", "<p>见附件</p>", "<d2@gz.example>", "报表.txt",
                "一".getBytes(StandardCharsets.UTF_8));
        MailDetailActivity detail = openFirstMail();
        // Resetting the server after the screen opens empties the mailbox, so the attachment
        // download fails. The download control then comes back and the loading row hides.
        MailServer.reset(AppRunner.server());
        detail.findViewById(R.id.mail_receive_attach_lay).performClick();
        until(() -> detail.findViewById(R.id.mail_receive_attach_lay).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, detail.findViewById(R.id.mail_receive_loading_attach_lay).getVisibility());
    }
}

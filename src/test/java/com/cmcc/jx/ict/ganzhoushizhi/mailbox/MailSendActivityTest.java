/*
 * Covers the compose screen: recipients that are typed or picked from contacts, camera, file and
 * gallery attachments, replies, reply-all and drafts. Delivery is checked through
 * MailServer.subjects per mailbox and folder, and the local copy through Mail.CONTENT_URI. Contact
 * picks go through the static ContactApplication.Selector maps, which the screen reads once a
 * result comes back, so the tests fill those maps before handing back the result.
 */
package com.cmcc.jx.ict.ganzhoushizhi.mailbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.cmcc.jx.ict.ganzhoushizhi.ContactApplication;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.contact.ContactSelectActivity;
import com.cmcc.jx.ict.ganzhoushizhi.contact.bean.SimpleEmployee;
import com.cmcc.jx.ict.ganzhoushizhi.provider.Mail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import host.AppRunner;
import server.MailServer;

@RunWith(AppRunner.class)
public class MailSendActivityTest extends MailTest {

    /**
     * Focus enters the To field before typing and moves to the subject afterwards, so any work
     * tied to the field losing focus runs as it would for a user.
     */
    static void typeTo(MailSendActivity send, String address) {
        send.findViewById(R.id.et_to_email).requestFocus();
        type(send.getWindow().getDecorView(), R.id.et_to_email, address);
        send.findViewById(R.id.mail_write_subject_edit).requestFocus();
    }

    /** The file browser, from "/" down to the file, a tap per folder. */
    private static void browseTo(File file) {
        // Walks the path one folder at a time. Dropping the leading "/" keeps split from giving an
        // empty first name, so "/a/b/x.txt" gives a, b and x.txt. Each name is matched against the
        // "name" of the list items and clicked, which refills the list with that folder. A name
        // that is missing is skipped silently.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.mail_fold_list);
        for (String name : file.getAbsolutePath().substring(1).split("/")) {
            Adapter items = list.getAdapter();
            for (int i = 0; i < items.getCount(); i++) {
                if (name.equals(((Map<?, ?>) items.getItem(i)).get("name"))) {
                    list.performItemClick(null, i, i);
                    break;
                }
            }
        }
    }

    @Test
    public void typedToPickedCcCameraAndFileAttachmentsReachTheServerWithASentCopy() throws Exception {
        saveAccount();
        MailSendActivity send = Robolectric.buildActivity(MailSendActivity.class).setup().get();
        typeTo(send, LINA);
        send.findViewById(R.id.mail_write_cc_img).performClick();
        Intent picker = shadowOf(send).getNextStartedActivityForResult().intent;
        assertEquals(ContactSelectActivity.class.getName(), picker.getComponent().getClassName());
        SimpleEmployee chen = new SimpleEmployee();
        chen.setId("1006");
        chen.setName("陈静");
        chen.setEmail("chenjing@edu.example");
        // The picked contact is put into the shared selection before the OK result, as the picker
        // screen would do.
        ContactApplication.Selector.mSelectedEmployees.put("1006", chen);
        shadowOf(send).receiveResult(picker, Activity.RESULT_OK, null);

        send.findViewById(R.id.mail_write_attach_img).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.layout_camera).performClick();
        Intent camera = shadowOf(send).getNextStartedActivityForResult().intent;
        // Writes bytes to the path the camera intent asked for, so the picture exists when the
        // result comes back.
        Files.write(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), new byte[] { 1, 2 });
        shadowOf(send).receiveResult(camera, Activity.RESULT_OK, null);
        File doc = new File(RuntimeEnvironment.getApplication().getFilesDir(), "方案.txt");
        Files.write(doc.toPath(), "方案".getBytes("UTF-8"));
        send.findViewById(R.id.mail_write_attach_img).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.layout_folder).performClick();
        browseTo(doc);
        // The camera picture and the chosen file give two attachment rows.
        assertEquals(2, ((ListView) send.findViewById(R.id.mail_write_attach_list)).getAdapter().getCount());

        type(send.getWindow().getDecorView(), R.id.mail_write_subject_edit, "周五例会");
        send.findViewById(R.id.iv_send_mail).performClick();
        until(() -> "邮件发送成功！".equals(ShadowToast.getTextOfLatestToast()));
        // The typed To address and the picked CC each get the mail. A copy lands in the account's
        // "已发送" folder, and one sent row with attachments is stored.
        assertEquals("[周五例会]", MailServer.subjects(LINA, "INBOX").toString());
        assertEquals("[周五例会]", MailServer.subjects("chenjing@edu.example", "INBOX").toString());
        assertEquals("[周五例会]", MailServer.subjects(ME, "已发送").toString());
        assertEquals(1, count(Mail.CONTENT_URI, "sendOrRecv=2 and attachment=1"));
    }

    @Test
    public void aCameraPictureSurvivesRecreationAndAGalleryPickWithoutAPathIsSkipped() throws Exception {
        saveAccount();
        ActivityController<MailSendActivity> screen = Robolectric.buildActivity(MailSendActivity.class).setup();
        screen.get().findViewById(R.id.mail_write_attach_img).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.layout_camera).performClick();
        // The camera output path must outlive recreate(). The result is then delivered straight to
        // the new instance with the original request code.
        ShadowActivity.IntentForResult camera = shadowOf(screen.get()).getNextStartedActivityForResult();
        Files.write(new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), new byte[] { 1, 2 });
        screen.recreate();
        MailSendActivity send = screen.get();
        send.onActivityResult(camera.requestCode, Activity.RESULT_OK, null);
        ListView attaches = (ListView) send.findViewById(R.id.mail_write_attach_list);
        assertEquals(1, attaches.getAdapter().getCount());

        Uri picked = Uri.parse("content://gallery.example/images/7");
        // The gallery URI resolves to a cursor whose DATA column is null, so the picked image has
        // no file path and no attachment is added.
        RoboCursor noPath = new RoboCursor();
        noPath.setColumnNames(Arrays.asList(MediaStore.Images.Media.DATA));
        noPath.setResults(new Object[][] { { null } });
        shadowOf(send.getContentResolver()).setCursor(picked, noPath);
        send.findViewById(R.id.mail_write_attach_img).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.layout_album).performClick();
        shadowOf(send).receiveResult(shadowOf(send).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(picked));
        assertEquals(1, attaches.getAdapter().getCount());
    }

    @Test
    public void aReplyKeepsARemotePictureWhoseAddressContainsFile() throws Exception {
        // The body holds a remote image whose address contains "file". The reply must still send.
        MailServer.deliver(ME, "李娜 <" + LINA + ">", "头像", "<p>新头像</p><img src=\"http://img.gz.example/profile.png\">",
                "<p1@gz.example>", null, null);
        MailDetailActivity detail = MailDetailActivityTest.openFirstMail();
        detail.findViewById(R.id.iv_reply).performClick();
        // The reply button opens a popup window, and its "tv_reply" entry starts the compose
        // screen with the intent captured below.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_reply).performClick();
        MailSendActivity send = Robolectric.buildActivity(MailSendActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        send.findViewById(R.id.iv_send_mail).performClick();
        until(() -> "邮件发送成功！".equals(ShadowToast.getTextOfLatestToast()));
        // The reply's subject gets the "Re:" prefix.
        assertEquals("[Re:头像]", MailServer.subjects(LINA, "INBOX").toString());
    }

    @Test
    public void replyAllFromTheDetailScreenGoesToTheSenderAndTheOtherRecipients() throws Exception {
        MailServer.deliver(ME, "李娜 <" + LINA + ">", "预算", "<p>请审阅</p>", "<r1@gz.example>", null, null);
        MailDetailActivity detail = MailDetailActivityTest.openFirstMail();
        detail.findViewById(R.id.iv_reply).performClick();
        PopupWindow actions = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        actions.getContentView().findViewById(R.id.tv_replyall).performClick();
        Intent reply = shadowOf(detail).getNextStartedActivity();
        // Reply-all is marked by reply="all".
        assertEquals("all", reply.getStringExtra("reply"));
        MailSendActivity send = Robolectric.buildActivity(MailSendActivity.class, reply).setup().get();
        // The To selection holds only the sender: the account's own address, the mail's other
        // recipient, is left out.
        assertEquals("[" + LINA + "]", ContactApplication.Selector.TO.mSelectedEmployees.keySet().toString());
        send.findViewById(R.id.iv_send_mail).performClick();
        until(() -> "邮件发送成功！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("[Re:预算]", MailServer.subjects(LINA, "INBOX").toString());
    }

    @Test
    public void aDraftIsSavedOnBackAndReopensFromTheDraftBox() throws Exception {
        saveAccount();
        MailSendActivity send = Robolectric.buildActivity(MailSendActivity.class).setup().get();
        typeTo(send, LINA);
        type(send.getWindow().getDecorView(), R.id.mail_write_subject_edit, "草稿一");
        send.findViewById(R.id.btn_back).performClick();
        // Confirming on back saves the draft and finishes the screen, storing it as sendOrRecv=3.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_alert_ok).performClick();
        assertTrue(send.isFinishing());
        assertEquals(1, count(Mail.CONTENT_URI, "sendOrRecv=3 and subject=?", "草稿一"));

        android.view.View box = mailbox(openMailbox()).getView();
        switchBox(box, R.id.type_draft);
        until(() -> rows(box) == 1);
        // Opening a draft from the draft box starts compose with reply="draft" and restores the
        // subject and the To selection.
        list(box).performItemClick(null, 1, 0);
        Intent draft = started((Activity) box.getContext(), MailSendActivity.class);
        assertEquals("draft", draft.getStringExtra("reply"));
        MailSendActivity again = Robolectric.buildActivity(MailSendActivity.class, draft).setup().get();
        assertEquals("草稿一", ((android.widget.EditText) again.findViewById(R.id.mail_write_subject_edit)).getText().toString());
        assertEquals("[" + LINA + "]", ContactApplication.Selector.TO.mSelectedEmployees.keySet().toString());
        again.findViewById(R.id.btn_back).performClick();
        // Saving the reopened draft again still leaves one draft row, not two.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_alert_ok).performClick();
        assertEquals(1, count(Mail.CONTENT_URI, "sendOrRecv=3"));
    }
}

/*
 * Tests the IM core service's login, logout and storing of incoming voice notes. The app login is
 * expected to log into XMPP too, and changing the password on the account screen drops the
 * connection. A second session for the same account ends the app's, and a refused login shows the
 * server's message. Each test starts through ImTest's loggedIn or by building the service
 * directly.
 */
package com.cmcc.jx.ict.ganzhoushizhi.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.cmcc.jx.ict.ganzhoushizhi.ContactConfig;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.auth.AuthAccountActivity;
import com.cmcc.jx.ict.ganzhoushizhi.provider.Chat;
import com.selrilin.sdk.XMPPConnectionManager;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import host.AppRunner;

@RunWith(AppRunner.class)
public class IMCoreServiceTest extends ImTest {

    @Test
    public void appLoginLogsIntoXmppAndTheAccountScreenLogsOut() {
        loggedIn("13800000002", "654321");
        // The app's session uses the resource "Smack", which peer also uses in the next test.
        assertEquals(jid("13800000002") + "/Smack", XMPPConnectionManager.getInstance().getConnection().getUser());

        AuthAccountActivity account = Robolectric.buildActivity(AuthAccountActivity.class, new Intent()).setup().get();
        ((EditText) account.findViewById(R.id.et_username)).setText("13800000002");
        ((EditText) account.findViewById(R.id.et_old_password)).setText("654321");
        ((EditText) account.findViewById(R.id.et_new_password)).setText("777777");
        ((EditText) account.findViewById(R.id.et_password_confirm)).setText("777777");
        account.findViewById(R.id.btn_register).performClick();
        // Changing the password disconnects at once; the wait below lets the login with the new
        // password finish within this test.
        assertFalse(connected());
        until(() -> !ShadowDialog.getLatestDialog().isShowing()); // the new password's login, within this test
    }

    @Test
    public void aLoginOfTheSameAccountElsewhereLogsOut() throws Exception {
        IMCoreService service = loggedIn("13800000002", "654321");
        peer("13800000002", inbox()); // the same resource: prosody replaces the app's session
        until(() -> XMPPConnectionManager.getInstance().getConnection() == null);
        // Losing the session clears the connection and makes the service stop itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void voiceNotesWithoutALengthInTheirFileNameAreStoredWithNone() throws Exception {
        loggedIn("13800000001", "123456");
        XMPPTCPConnection li = peer("13800000002", inbox());
        // Two voice messages: one with no file name and one whose file name holds no length.
        for (String file : new String[] {null, "voice_x.amr"}) {
            Message m = new Message(jid("13800000001"), Message.Type.chat);
            m.setBody("语音");
            DefaultPacketExtension cm = new DefaultPacketExtension("cm", "urn:selrilin:sdk:message");
            // In this test, type 2 in this extension is what makes the service treat the message
            // as a voice note.
            cm.setValue("type", "2");
            if (file != null) {
                cm.setValue("file", file);
            }
            m.addExtension(cm);
            li.sendPacket(m);
        }
        // Both are stored as incoming rows with length 0.
        until(() -> count(Chat.CONTENT_URI, "address='13800000002' and sendOrRecv=5 and length=0") == 2);
    }

    @Test
    public void refusedLoginShowsTheSdkMessage() {
        ContactConfig.User.setMobile("13899999999"); // no IM account on the server
        // Creating the service starts the login for the stored mobile, which has no IM account, so
        // the login fails and the server's text shows as a toast.
        Robolectric.buildService(IMCoreService.class).create();
        until(() -> "用户名或密码错误，请重新填写".equals(ShadowToast.getTextOfLatestToast()));
    }
}

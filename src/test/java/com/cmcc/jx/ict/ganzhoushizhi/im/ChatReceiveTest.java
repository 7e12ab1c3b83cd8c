/*
 * Checks how the app stores and shows chat messages that another account sends over XMPP. receive
 * counts the sender's stored rows before sending, then waits for that count to grow, so a test
 * goes on only once the message is in the Chat provider. The tests then read the conversation
 * list, the chat screen, the notification, or the stored order of the rows.
 */
package com.cmcc.jx.ict.ganzhoushizhi.im;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.provider.Chat;
import com.cmcc.jx.ict.ganzhoushizhi.special.SpecialMainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import host.AppRunner;

@RunWith(AppRunner.class)
public class ChatReceiveTest extends ImTest {

    private void receive(XMPPTCPConnection peer, String text) throws Exception {
        // Counting first lets receive work even when rows for this address already exist.
        int before = count(Chat.CONTENT_URI, "address='13800000002'");
        peer.sendPacket(new Message(jid("13800000001"), Message.Type.chat) {{ setBody(text); }});
        until(() -> count(Chat.CONTENT_URI, "address='13800000002'") > before);
    }

    @Test
    public void receivedMessageIsListedWithItsUnreadCountAndReadInTheChat() throws Exception {
        loggedIn("13800000001", "123456");
        receive(peer("13800000002", inbox()), "你好[#1]");
        // A newly received message is expected to be stored with status 2 and sendOrRecv 4, and
        // with its emoji code kept in the body.
        assertEquals(1, count(Chat.CONTENT_URI, "address='13800000002' and status=2 and sendOrRecv=4 and messageBody='你好[#1]'"));

        SpecialMainActivity main = Robolectric.buildActivity(SpecialMainActivity.class).setup().get();
        main.findViewById(R.id.layout_im).performClick();
        ListView list = (ListView) main.findViewById(R.id.lv_chat);
        until(() -> list.getAdapter().getCount() == 2); // the notice header and the conversation
        // Row 1 is the conversation, since row 0 is the header.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("1", ((TextView) row.findViewById(R.id.tv_unread)).getText().toString());
        // Clicking the row is expected to start the chat screen for the sender's address.
        list.performItemClick(row, 1, 1);
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals("13800000002", chat.getStringExtra("address"));

        Robolectric.buildActivity(IMChatActivity.class, chat).setup();
        // Opening the chat screen with that intent changes the unread message to status 3.
        until(() -> count(Chat.CONTENT_URI, "address='13800000002' and status=3") == 1);
    }

    @Test
    public void inTheBackgroundANotificationOpensTheChat() throws Exception {
        loggedIn("13800000001", "123456");
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), 1, null);
        // Reports the app's process as being in the background, so the incoming message is
        // expected to raise a notification.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        receive(peer("13800000002", inbox()), "在吗");

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        until(() -> shadowOf(nm).size() == 1);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // The notification's pending intent must open the chat screen for the sender, with type 0.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(IMChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("13800000002", open.getStringExtra("address"));
        assertEquals(0, open.getIntExtra("type", -1));
    }

    @Test
    public void messagesArrivingTogetherAreStoredAndShownInTheirOrder() throws Exception {
        loggedIn("13800000001", "123456");
        XMPPTCPConnection li = peer("13800000002", inbox());
        List<String> sent = List.of("一", "二", "三", "四", "五", "六");
        for (String text : sent) {
            // The six packets go out back to back without waiting, so the app may handle several
            // of them together.
            li.sendPacket(new Message(jid("13800000001"), Message.Type.chat) {{ setBody(text); }});
        }
        until(() -> count(Chat.CONTENT_URI, "address='13800000002'") == sent.size());
        List<String> shown = new ArrayList<>(); // the chat's order
        // Rows read in _id order, which is insertion order, must match the order in which they
        // were sent.
        try (Cursor c = app.getContentResolver().query(Chat.CONTENT_URI, null, "address='13800000002'", null, "_id")) {
            while (c.moveToNext()) {
                shown.add(c.getString(c.getColumnIndex("messageBody")));
            }
        }
        assertEquals(sent, shown);
    }
}

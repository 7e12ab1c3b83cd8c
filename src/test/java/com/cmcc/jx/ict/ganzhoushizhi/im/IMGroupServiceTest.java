/*
 * Checks that a member's groups follow the server. The owner 13800000001 creates a group and logs
 * out, and the local ChatGroup table is replaced by one stale row. Logging in as the member
 * 13800000002 must drop that row and bring in the new group. A Smack peer for the owner then talks
 * in the room both ways: its message lands in the Chat provider, and the member's reply reaches
 * the peer's inbox. Finally the member leaves through the settings screen, which must remove her
 * local rows and her membership on the server.
 */
package com.cmcc.jx.ict.ganzhoushizhi.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.provider.Chat;
import com.cmcc.jx.ict.ganzhoushizhi.provider.ChatGroup;
import com.selrilin.sdk.entity.CMGroup;
import com.selrilin.sdk.manager.CMIMHelper;

import java.util.concurrent.BlockingQueue;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import host.AppRunner;

@RunWith(AppRunner.class)
public class IMGroupServiceTest extends GroupTest {

    @Test
    public void membersGroupsSyncFromTheServerChatGoesBothWaysAndTheMemberLeaves() throws Exception {
        loggedIn("13800000001", "123456");
        groupSync();
        // A time suffix keeps the name unique between runs against the same server.
        String name = "抗旱小组" + System.currentTimeMillis() % 100000;
        CMGroup group = group(name);
        CMIMHelper.getCmAccountManager().doLogOut();
        // Emptying the table and inserting group a1, which the server does not have, sets up the
        // check that after the next login only the server's groups remain.
        app.getContentResolver().delete(ChatGroup.CONTENT_URI, null, null);
        ContentValues gone = new ContentValues();
        gone.put("groupid", "a1");
        gone.put("groupname", "已解散的群");
        app.getContentResolver().insert(ChatGroup.CONTENT_URI, gone);

        loggedIn("13800000002", "654321"); // a member: the login syncs her groups
        groupSync();
        assertEquals(0, count(ChatGroup.CONTENT_URI, "groupid='a1'"));
        assertTrue(count(ChatGroup.CONTENT_URI, "groupid=? and groupname=?", group.getGroupId(), name) > 0);

        // The inbox exists before the peer is created, and the peer adds its listener before
        // connecting, so no message is missed.
        BlockingQueue<Message> inbox = inbox();
        XMPPTCPConnection owner = peer("13800000001", inbox);
        MultiUserChat room = new MultiUserChat(owner, group.getGroupId() + "@conference.im.example");
        room.join("13800000001 张伟");
        room.sendMessage("今晚八点集合");
        // chatType=1 marks group rows, the same value later passed as the chat screen's type.
        // Requiring exactly one row checks that the message is stored once.
        until(() -> count(Chat.CONTENT_URI, "address=? and chatType=1 and sender='13800000001' and messageBody='今晚八点集合'",
                group.getGroupId()) == 1);

        IMChatActivity chat = Robolectric.buildActivity(IMChatActivity.class, new Intent(app, IMChatActivity.class)
                .putExtra("address", group.getGroupId()).putExtra("name", name).putExtra("type", 1)).setup().get();
        ListView rows = chat.findViewById(R.id.lv_chat);
        until(() -> rows.getAdapter() != null && rows.getAdapter().getCount() > 0);
        // The sender's avatar opens a private chat with him; the group chat still sends to the group.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.iv_avatar).performClick();
        Intent personal = next(chat);
        assertEquals("13800000001", personal.getStringExtra("address"));
        // Building the private chat only checks that it opens; the rest of the test keeps using
        // the group chat activity.
        Robolectric.buildActivity(IMChatActivity.class, personal).setup();
        ((EditText) chat.findViewById(R.id.et_content)).setText("收到");
        chat.findViewById(R.id.btn_send).performClick();
        Message got;
        // Other group messages may reach the peer first, so the loop keeps reading until the reply
        // appears. next fails the test after 10 seconds with nothing.
        do {
            got = next(inbox);
        } while (!"收到".equals(got.getBody()));
        // The reply comes from the room JID with her nick as the resource, which shows it went to
        // the group and not to the owner privately.
        assertEquals(room.getRoom() + "/13800000002 李娜", got.getFrom());

        chat.findViewById(R.id.iv_mutli_center).performClick();
        IMMutliChatSettingsActivity settings = Robolectric.buildActivity(IMMutliChatSettingsActivity.class,
                next(chat)).setup().get();
        settings.findViewById(R.id.btn_exit).performClick();
        until(() -> ("您已经退出" + name).equals(ShadowToast.getTextOfLatestToast()));
        // Leaving must delete both the group row and its chat rows.
        until(() -> count(ChatGroup.CONTENT_URI, "groupid=?", group.getGroupId()) == 0
                && count(Chat.CONTENT_URI, "address=?", group.getGroupId()) == 0);
        for (Affiliate member : room.getMembers()) {
            assertFalse(member.getJid().equals(jid("13800000002")));
        }
        // Two members remain in the room once hers is gone.
        assertEquals(2, room.getMembers().size());
    }
}

/*
 * Creates a group chat from end to end. Logged in as 13800000001 with contacts downloaded, the
 * test picks people through IMGroupActivity's add button, confirms them, names the group in a
 * dialog, and reads the new group's id from the ChatGroup provider by that name. A separate Smack
 * connection for 13800000003 then lists the conference service's rooms, joins the new room, and
 * compares its owners and members with the people chosen.
 */
package com.cmcc.jx.ict.ganzhoushizhi.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.contact.ContactConfirmActivity;
import com.cmcc.jx.ict.ganzhoushizhi.provider.ChatGroup;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import host.AppRunner;

@RunWith(AppRunner.class)
public class IMGroupActivityTest extends GroupTest {

    @Test
    public void createdGroupIsOnTheServerWithItsMembersWhoFindIt() throws Exception {
        loggedIn("13800000001", "123456");
        download("100");
        IMGroupActivity groups = Robolectric.buildActivity(IMGroupActivity.class).setup().get();
        groups.findViewById(R.id.iv_add).performClick();
        Intent pick = next(groups);
        pick(pick, 0, 4, 0, 1); // 办公室 and 财务科: the user and three others
        // Each screen's intent is taken with next, and its result is handed back with
        // receiveResult, as the system would do when the picker and the confirm screen finish.
        shadowOf(groups).receiveResult(pick, Activity.RESULT_OK, null);
        Intent confirm = next(groups);
        ContactConfirmActivity confirming = Robolectric.buildActivity(ContactConfirmActivity.class, confirm).setup().get();
        confirming.findViewById(R.id.btn_ok).performClick();
        shadowOf(groups).receiveResult(confirm, Activity.RESULT_OK, shadowOf(confirming).getResultIntent());
        Dialog naming = ShadowDialog.getLatestDialog();
        // The time suffix keeps names unique across runs on the same server; for example,
        // 123456789 % 100000 gives 56789. That is what lets the lookup by name match exactly one
        // row.
        String name = "防汛值班群" + System.currentTimeMillis() % 100000;
        ((EditText) naming.findViewById(R.id.tv_alert_content)).setText(name);
        naming.findViewById(R.id.btn_alert_ok).performClick();
        // The provider row is only read after the success toast, so the query runs once creation
        // is done.
        until(() -> "创建群组成功!".equals(ShadowToast.getTextOfLatestToast()));
        String id;
        try (Cursor row = app.getContentResolver().query(ChatGroup.CONTENT_URI, null, "groupname=?", new String[] {name}, null)) {
            assertEquals(1, row.getCount());
            row.moveToFirst();
            // The stored groupid is the local part of the room's JID under conference.im.example.
            id = row.getString(row.getColumnIndex("groupid"));
        }

        XMPPTCPConnection member = peer("13800000003", inbox());
        List<String> found = new ArrayList<>();
        for (HostedRoom r : MultiUserChat.getHostedRooms(member, "conference.im.example")) {
            found.add(r.getJid() + " " + r.getName());
        }
        // Another member must see the room listed with its JID and the chosen name.
        assertTrue(found.contains(id + "@conference.im.example " + name));
        MultiUserChat room = new MultiUserChat(member, id + "@conference.im.example");
        room.join("13800000003 王芳"); // members only: she may
        List<String> affiliates = new ArrayList<>();
        for (Affiliate a : room.getOwners()) {
            affiliates.add("owner " + a.getJid() + " " + a.getNick());
        }
        for (Affiliate a : room.getMembers()) {
            affiliates.add(a.getJid() + " " + a.getNick());
        }
        // Natural-order sorting puts lines that start with a JID (a digit) before the one starting
        // with "owner", because digits sort before lowercase letters. That gives the expected
        // list's order.
        affiliates.sort(null);
        // Three members carry "mobile name" nicks, and the creator is the only owner.
        assertEquals(List.of(jid("13800000002") + " 13800000002 李娜", jid("13800000003") + " 13800000003 王芳",
                jid("13800000004") + " 13800000004 刘洋", "owner " + jid("13800000001") + " 13800000001 张伟"), affiliates);
        assertTrue(room.isJoined());
    }
}

/*
 * Exercises the SDK's group manager on the XMPP server. One test covers an owner's operations:
 * creating a group with two members, reading its name, owner and members back, changing the
 * owner's nickname, kicking, muting, transferring and destroying. The other covers an invitee
 * accepting and refusing invitations. Where the test must see what another user sees, a second
 * connection from peer joins the room.
 */
package com.selrilin.sdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cmcc.jx.ict.ganzhoushizhi.im.ImTest;
import com.selrilin.sdk.entity.CMGroup;
import com.selrilin.sdk.entity.CMMember;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Test;
import org.junit.runner.RunWith;

import host.AppRunner;

@RunWith(AppRunner.class)
public class CMGroupManagerTest extends ImTest {

    private static List<String> members(String groupId) {
        List<String> members = new ArrayList<>();
        for (CMMember m : CMIMHelper.getCmGroupManager().getGroupMembersfromServer(groupId)) {
            members.add(m.getMemberId() + " " + m.getMemberNick());
        }
        // Sorting the subList view sorts the list itself from index 1 on, leaving the first entry
        // where the server put it.
        members.subList(1, members.size()).sort(null); // the owner first, then the members in any order
        return members;
    }

    private static CMGroup create(String name) throws Exception {
        // The owner nick and the two members given here are what the first read-back expects, in
        // id-space-nick form.
        return CMIMHelper.getCmGroupManager().createGroup(name, "暂无", "张伟",
                List.of(new CMMember("13800000002", "李娜"), new CMMember("13800000003", "王芳")));
    }

    @Test
    public void ownerRenamesKicksMutesTransfersAndDestroysGroups() throws Exception {
        loggedIn("13800000001", "123456");
        CMGroupManager groups = CMIMHelper.getCmGroupManager();
        // A time-based suffix keeps group names distinct between runs on the same server.
        String name = "项目组" + System.currentTimeMillis() % 100000;
        CMGroup group = create(name);
        String id = group.getGroupId();
        assertEquals(name, groups.getGroupNamefromServer(id));
        assertEquals("13800000001 张伟", groups.getGroupOwnerfromServer(id).getMemberId() + " "
                + groups.getGroupOwnerfromServer(id).getMemberNick());
        assertEquals(List.of("13800000001 张伟", "13800000002 李娜", "13800000003 王芳"), members(id));

        // The watcher joins the room as id space nick, the same form in which the owner's new
        // nickname must then appear among the occupants.
        MultiUserChat seen = new MultiUserChat(peer("13800000002", new LinkedBlockingQueue<>()), id + "@conference.im.example");
        seen.join("13800000002 李娜");
        groups.changeNickname(id, "伟哥");
        until(() -> seen.getOccupants().contains(id + "@conference.im.example/13800000001 伟哥"));
        groups.kickMemberFromGroup(id, "13800000003");
        assertEquals(List.of("13800000001 张伟", "13800000002 李娜"), members(id));
        groups.muteNotifications(id, true);
        // Whether muting took effect is read from the message manager.
        assertTrue(CMMessageManager.getInstance().isMute(id));
        groups.transferGroup(id, "13800000002");
        assertEquals("13800000002", groups.getGroupOwnerfromServer(id).getMemberId());

        CMGroup other = create("临时组" + System.currentTimeMillis() % 100000);
        groups.destroyGroup(other.getGroupId());
        // After destroyGroup, the server has no name for that group, so the read gives null.
        assertNull(groups.getGroupNamefromServer(other.getGroupId()));
    }

    @Test
    public void invitationsAreAcceptedOrRefused() throws Exception {
        loggedIn("13800000001", "123456");
        CMGroup accepted = create("接受组" + System.currentTimeMillis() % 100000);
        CMGroup refused = create("拒绝组" + System.currentTimeMillis() % 100000);
        // The owner account logs out of the SDK here; the invitations below are handled from other
        // connections.
        CMIMHelper.getCmAccountManager().doLogOut();
        MultiUserChat inviter = new MultiUserChat(peer("13800000001", new LinkedBlockingQueue<>()),
                refused.getGroupId() + "@conference.im.example");
        // Rejections arrive on the connection's thread while the test thread reads the list, so a
        // copy-on-write list is used.
        List<String> declined = new java.util.concurrent.CopyOnWriteArrayList<>();
        inviter.addInvitationRejectionListener((invitee, reason) -> declined.add(invitee));

        loggedIn("13800000002", "654321");
        CMIMHelper.getCmGroupManager().dealGroupInvitation(accepted.getGroupId(), "13800000001", true);
        // The invitation itself may be joining the room on the connection's thread at the same time.
        until(() -> CMMessageManager.getInstance().getMUCByGroupId(accepted.getGroupId()).isJoined());
        CMIMHelper.getCmGroupManager().dealGroupInvitation(refused.getGroupId(), "13800000001", false);
        // The refusal arrives later, from the invitee's full JID as the room sees it.
        until(() -> declined.contains("13800000002_100001gz@im.example/Smack"));
    }
}

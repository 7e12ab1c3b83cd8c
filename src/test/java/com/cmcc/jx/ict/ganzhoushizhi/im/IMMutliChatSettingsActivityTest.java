/*
 * Exercises IMMutliChatSettingsActivity as seen by a group's owner. openSettingsOfANewGroup logs
 * in, syncs groups, downloads two contact sets, creates a group, and opens its settings. It also
 * fills the fields that every test then works on. The tests cover renaming (checked in the
 * ChatGroup row and in the room name a Smack peer sees), inviting through the picker and its
 * confirm dialog, browsing and searching members in GroupMemberActivity, opening a member's
 * details, recreating the screen, and removing the only new person from an invite.
 */
package com.cmcc.jx.ict.ganzhoushizhi.im;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.provider.ChatGroup;
import com.cmcc.jx.ict.ganzhoushizhi.provider.GroupMember;
import com.selrilin.sdk.entity.CMGroup;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import host.AppRunner;

@RunWith(AppRunner.class)
public class IMMutliChatSettingsActivityTest extends GroupTest {

    /**
     * Reads the name column of each row. It starts after the header views because adapter
     * positions include them, and every later item must be a Cursor or the cast fails.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
            Cursor c = (Cursor) list.getAdapter().getItem(i);
            names.add(c.getString(c.getColumnIndex("name")));
        }
        return names;
    }

    /**
     * These fields are set only by openSettingsOfANewGroup, so each test calls it first.
     */
    private CMGroup group;
    private ActivityController<IMMutliChatSettingsActivity> settingsScreen;
    private IMMutliChatSettingsActivity settings;
    private TextView number;

    /** The owner 张伟 on the settings of his new group of four, both companies' contacts on the phone. */
    private void openSettingsOfANewGroup() throws Exception {
        loggedIn("13800000001", "123456");
        groupSync();
        download("100");
        download("200");
        group = group("信息化小组");
        settingsScreen = Robolectric.buildActivity(IMMutliChatSettingsActivity.class, new Intent()
                .putExtra("address", group.getGroupId()).putExtra("name", "信息化小组")).setup();
        settings = settingsScreen.get();
        number = settings.findViewById(R.id.tv_number);
        // The member count only reads 4人 once the members have loaded; waiting for it keeps later
        // clicks from running on an unfilled screen.
        until(() -> "4人".equals(number.getText().toString()));
    }

    @Test
    public void ownerRenamesInvitesAndBrowsesTheMembers() throws Exception {
        openSettingsOfANewGroup();

        settings.findViewById(R.id.layout_groupname).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        String name = "信息中心" + System.currentTimeMillis() % 100000;
        ((EditText) rename.findViewById(R.id.tv_alert_content)).setText(name);
        rename.findViewById(R.id.btn_alert_ok).performClick();
        // The rename must reach the local row under the same group id.
        until(() -> count(ChatGroup.CONTENT_URI, "groupid=? and groupname=?", group.getGroupId(), name) == 1);
        List<String> rooms = new ArrayList<>();
        for (HostedRoom r : MultiUserChat.getHostedRooms(peer("13800000004", inbox()), "conference.im.example")) {
            rooms.add(r.getJid() + " " + r.getName());
        }
        // A different account must see the room under its new name on the server.
        assertEquals(true, rooms.contains(group.getGroupId() + "@conference.im.example " + name));

        settings.findViewById(R.id.iv_add).performClick();
        Intent pick = next(settings);
        pick(pick, 1, 2, 0); // 教研室: the user, already in, and 陈静
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, null);
        // The toast names the person already in the group, and the confirm dialog still opens for
        // the remaining person.
        assertEquals("张伟已经存在该组中", ShadowToast.getTextOfLatestToast());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_alert_05_ok).performClick();
        // The count rises to 5人 once the invite is done.
        until(() -> "5人".equals(number.getText().toString()));

        ContentValues other = new ContentValues(); // a member of another group
        other.put("id", "13800000009");
        other.put("name", "赵敏");
        other.put("group_id", "a2");
        other.put("lastname_py", "ZM");
        // This row belongs to group a2, so it must stay out of this group's member list.
        app.getContentResolver().insert(GroupMember.CONTENT_URI, other);
        settings.findViewById(R.id.layout_member).performClick();
        GroupMemberActivity members = Robolectric.buildActivity(GroupMemberActivity.class, next(settings)).setup().get();
        ListView list = members.findViewById(R.id.lv_member);
        // The list fills asynchronously. Five names means this group's members are in and a2's row
        // is left out.
        waitFor(() -> names(list).size() == 5);
        assertEquals(List.of("陈静", "李娜", "刘洋", "王芳", "张伟"), names(list));
        ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // 'L' sits at index 12 of the "#A–Z" string. Its section must start at position 1, the
        // first of the two L names after one C name, counted in the wrapped adapter, which has no
        // header.
        assertEquals(1, ((SectionIndexer) adapter).getPositionForSection("#ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf('L')));
        // The search box is found inside the list, so it is one of the list's header views.
        EditText search = list.findViewById(R.id.et_search);
        search.setText("wf");
        waitFor(() -> names(list).equals(List.of("王芳")));
        // Clearing the search brings all five names back.
        search.setText("");
        waitFor(() -> names(list).size() == 5);

        // performItemClick counts the header, so header count + 1 is the second name in the list.
        list.performItemClick(null, list.getHeaderViewsCount() + 1, 0);
        GroupMemberDetailActivity detail = Robolectric.buildActivity(GroupMemberDetailActivity.class, next(members)).setup().get();
        assertEquals("李娜", ((TextView) detail.findViewById(R.id.tv_name)).getText().toString());
        TextView department = detail.findViewById(R.id.tv_department);
        // The department appears later than the name, so the test waits for it.
        until(() -> "办公室".equals(department.getText().toString()));
    }

    @Test
    public void aRecreatedScreenKeepsItsGroup() throws Exception {
        openSettingsOfANewGroup();
        // recreate destroys the activity and rebuilds it from its saved state; the group's name
        // and member count must survive.
        settings = settingsScreen.recreate().get();
        TextView recreated = settings.findViewById(R.id.tv_number);
        until(() -> "4人".equals(recreated.getText().toString()));
        assertEquals("信息化小组", ((TextView) settings.findViewById(R.id.tv_name)).getText().toString());
    }

    @Test
    public void aPersonTakenOffTheInviteIsNotInvited() throws Exception {
        openSettingsOfANewGroup();
        settings.findViewById(R.id.iv_add).performClick();
        Intent pick = next(settings);
        pick(pick, 1, 2, 0); // 教研室: the user, already in, and 陈静
        shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, null);
        Dialog invite = ShadowDialog.getLatestDialog();
        // Child 0 is the only person left to invite, since the one already in the group was
        // dropped.
        View chen = ((ViewGroup) invite.findViewById(R.id.layout_contact)).getChildAt(0);
        chen.performClick(); // shows her ×
        chen.findViewById(R.id.iv_del).performClick();
        // With nobody left, confirming only shows a prompt to choose members.
        invite.findViewById(R.id.btn_alert_05_ok).performClick();
        assertEquals("选择添加的成员", ShadowToast.getTextOfLatestToast());
    }
}

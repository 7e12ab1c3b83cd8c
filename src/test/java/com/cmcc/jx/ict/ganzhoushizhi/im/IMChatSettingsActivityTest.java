/*
 * Tests the chat settings screen: clearing a conversation deletes its stored messages, and
 * blocking an address stops its messages being stored while another sender's messages still are.
 */
package com.cmcc.jx.ict.ganzhoushizhi.im;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.provider.Chat;
import com.cmcc.jx.ict.ganzhoushizhi.provider.ChatBlock;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import host.AppRunner;

@RunWith(AppRunner.class)
public class IMChatSettingsActivityTest extends ImTest {

    private static void send(XMPPTCPConnection from, String text) throws Exception {
        from.sendPacket(new Message(jid("13800000001"), Message.Type.chat) {{ setBody(text); }});
    }

    @Test
    public void clearingDeletesTheHistoryAndBlockingStopsStoringTheirMessages() throws Exception {
        loggedIn("13800000001", "123456");
        XMPPTCPConnection li = peer("13800000002", inbox());
        XMPPTCPConnection wang = peer("13800000003", inbox());
        send(li, "一");
        // One stored message, so that clearing has something to delete.
        until(() -> count(Chat.CONTENT_URI, "address='13800000002'") == 1);

        Intent intent = new Intent(app, IMChatSettingsActivity.class).putExtra("address", "13800000002").putExtra("name", "李娜");
        IMChatSettingsActivity settings = Robolectric.buildActivity(IMChatSettingsActivity.class, intent).setup().get();
        settings.findViewById(R.id.layout_clear).performClick();
        until(() -> count(Chat.CONTENT_URI, "address='13800000002'") == 0);

        settings.findViewById(R.id.tb_block).performClick();
        // Toggling block adds the address to the ChatBlock provider.
        until(() -> count(ChatBlock.CONTENT_URI, "address='13800000002'") == 1);
        send(li, "二");
        send(wang, "三");
        // The second peer's message, sent after the blocked one, shows that the incoming messages
        // have been handled, and only then is the blocked address's count of 0 meaningful.
        until(() -> count(Chat.CONTENT_URI, "address='13800000003'") == 1);
        assertEquals(0, count(Chat.CONTENT_URI, "address='13800000002'"));
    }
}

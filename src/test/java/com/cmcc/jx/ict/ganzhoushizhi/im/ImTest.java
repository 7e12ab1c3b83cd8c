/*
 * Base class for the IM tests. login drives AuthLoginActivity and builds the IMCoreService that
 * the login starts. loggedIn also waits until the SDK's global storage reports a logged-in state.
 * peer opens extra Smack connections to the local XMPP server and records them so the @After
 * method can disconnect them before logging the app out, which means no test inherits connections.
 * next, jid and inbox are small helpers for message queues and account names.
 */
package com.cmcc.jx.ict.ganzhoushizhi.im;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.cmcc.jx.ict.ganzhoushizhi.AppTest;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.auth.AuthLoginActivity;
import com.selrilin.sdk.XMPPConnectionManager;
import com.selrilin.sdk.entity.EnumLoginStatus;
import com.selrilin.sdk.manager.CMIMHelper;
import com.selrilin.sdk.utils.CMChatGlobalStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.robolectric.Robolectric;

/** IM tests: the app logged in as a user would, and other people as plain Smack clients on prosody. */
public abstract class ImTest extends AppTest {

    /** The IM app key (R.string.im_app_key) and the password IMCoreService logs in with. */
    static final String KEY = "100001gz", PASSWORD = "PASSWORD_PLACEHOLDER";
    /**
     * Holds every connection peer opened during one test; logOut closes them all.
     */
    private final List<XMPPTCPConnection> peers = new ArrayList<>();

    /** Logs in on the login screen and runs the IM service that the login starts. */
    protected IMCoreService login(String mobile, String password) {
        Intent intent = new Intent(app, AuthLoginActivity.class).putExtra("reLogin", "reLogin");
        AuthLoginActivity activity = Robolectric.buildActivity(AuthLoginActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.et_username)).setText(mobile);
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        activity.findViewById(R.id.btn_login).performClick();
        Intent[] started = new Intent[1];
        // Each poll takes the next started service and keeps looping until one is IMCoreService,
        // skipping any others. The array lets the lambda hand that intent back out.
        until(() -> (started[0] = shadowOf(app).getNextStartedService()) != null
                && started[0].getComponent().getClassName().equals(IMCoreService.class.getName()));
        // Robolectric does not run started services by itself, so the service is built from the
        // captured intent here. Only create (onCreate) is driven.
        return Robolectric.buildService(IMCoreService.class, started[0]).create().get();
    }

    protected IMCoreService loggedIn(String mobile, String password) {
        IMCoreService service = login(mobile, password);
        // Waits until the SDK's global storage reports a logged-in state.
        until(() -> CMChatGlobalStorage.getInstance().getLoginStatus() == EnumLoginStatus.STATE_LOGINED);
        return service;
    }

    /** Another person on prosody, a plain Smack client; the messages it gets go to the queue. */
    protected XMPPTCPConnection peer(String mobile, BlockingQueue<Message> inbox) throws Exception {
        // Security is disabled, and the domain im.example matches the one jid builds.
        ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 15222, "im.example");
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        XMPPTCPConnection peer = new XMPPTCPConnection(config);
        peers.add(peer);
        // Chats and group chats, not the room invitations that other tests left offline for this account.
        peer.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(org.jivesoftware.smack.packet.Packet packet) {
                // The cast holds because the filter below lets only chat and groupchat Message
                // packets through, which keeps stored room invitations out.
                inbox.add((Message) packet);
            }
        }, new OrFilter(new MessageTypeFilter(Message.Type.chat), new MessageTypeFilter(Message.Type.groupchat)));
        peer.connect();
        // Account names are the mobile plus "_" plus KEY, as in jid, and every account shares
        // PASSWORD.
        peer.login(mobile + "_" + KEY, PASSWORD);
        return peer;
    }

    static Message next(BlockingQueue<Message> inbox) throws InterruptedException {
        // A 10-second wait with no message becomes a failure instead of a null.
        Message m = inbox.poll(10, TimeUnit.SECONDS);
        if (m == null) {
            throw new AssertionError("no message");
        }
        return m;
    }

    static String jid(String mobile) {
        return mobile + "_" + KEY + "@im.example";
    }

    @After
    public void logOut() throws Exception {
        for (XMPPTCPConnection peer : peers) {
            // Peers disconnect before the app logs out, so the next test starts with no open
            // connections.
            peer.disconnect();
        }
        CMIMHelper.getCmAccountManager().doLogOut();
    }

    static boolean connected() {
        // Both a live connection and authentication are required, and the null check comes first
        // so isAuthenticated never runs on null.
        return XMPPConnectionManager.getInstance().getConnection() != null
                && XMPPConnectionManager.getInstance().getConnection().isAuthenticated();
    }

    static BlockingQueue<Message> inbox() {
        // The queue is unbounded, so the listener's add never blocks or fails on size.
        return new LinkedBlockingQueue<>();
    }
}

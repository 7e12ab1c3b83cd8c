/*
 * Holds one process-wide XMPP connection behind a lazily created singleton. init builds a TCP
 * connection for host and port, taking the service name from the stored server domain when there
 * is one. It attaches the message manager before placing the connection in a volatile field.
 * disconnect clears that field first and then closes the old connection. Both methods are
 * synchronized; readers use the volatile field without locking and copy it to a local before use.
 */
package com.selrilin.sdk;

import android.text.TextUtils;

import com.selrilin.sdk.constants.SDKSharedPreferences;
import com.selrilin.sdk.manager.CMIMHelper;
import com.selrilin.sdk.utils.GetServerConfigTask;
import com.selrilin.sdk.utils.MyLogger;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

/**
 * 持有 SDK 唯一的 XMPP（TCP）连接。init 只建立未连接的连接对象并挂上消息收发的监听；
 * disconnect 断开并丢弃它，下次 init 重新创建。
 */
public class XMPPConnectionManager {
	private static final MyLogger sLogger = MyLogger.getLogger("XMPPConnectionManager");
	private static XMPPConnectionManager sInstance;

	/**
	 * Volatile so threads calling getConnection or sendOnlinePacketAfterReconected see the latest
	 * assignment without taking the lock.
	 */
	private volatile XMPPConnection connection;

	private XMPPConnectionManager() {
	}

	public static synchronized XMPPConnectionManager getInstance() {
		if (sInstance == null) {
			sInstance = new XMPPConnectionManager();
		}
		return sInstance;
	}

	/** 当前连接；init 之前或 disconnect 之后为 null */
	public XMPPConnection getConnection() {
		return connection;
	}

	/**
	 * 创建到 host:port 的连接（未连接）。XMPP 服务名取服务器配置中的 domain，没有时即为 host。
	 */
	public synchronized void init(String host, int port) {
		String serviceName = SDKSharedPreferences.getString(GetServerConfigTask.KEY_DOMAIN, null);
		if (TextUtils.isEmpty(serviceName)) {
			serviceName = host;
		}
		ConnectionConfiguration config = new ConnectionConfiguration(host, port, serviceName);
		// With these set, Smack reconnects on its own after a dropped link and sends available
		// presence at login.
		config.setReconnectionAllowed(true);
		config.setSendPresence(true);
		XMPPConnection conn = new XMPPTCPConnection(config);
		CMIMHelper.getCmMessageManager().attach(conn);
		connection = conn;
		sLogger.d("init " + host + ":" + port + " service " + serviceName);
	}

	/** 断开并丢弃当前连接（断开也停止 Smack 的自动重连） */
	public synchronized void disconnect() {
		XMPPConnection conn = connection;
		// The field is cleared before disconnecting, so other threads stop getting the old
		// connection even if disconnect throws.
		connection = null;
		// A connection that never connected is simply dropped.
		if (conn != null && conn.isConnected()) {
			try {
				conn.disconnect();
			} catch (SmackException.NotConnectedException e) {
				e.printStackTrace();
			}
		}
	}

	/** SDK 不记录在线状态 */
	public void setOnlineAvailable(boolean available) {
	}

	/** 重连成功后发送在线状态 */
	public void sendOnlinePacketAfterReconected() {
		// A local copy, so a concurrent disconnect cannot null the field between the check and the
		// send.
		XMPPConnection conn = connection;
		if (conn == null) {
			return;
		}
		try {
			// A NotConnectedException is printed and otherwise ignored, so nothing is sent.
			conn.sendPacket(new Presence(Presence.Type.available));
		} catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
		}
	}
}

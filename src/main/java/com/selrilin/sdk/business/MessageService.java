/*
 * Sends the XMPP server a receipts request IQ after login, through a lazily created singleton.
 * enableDeliverReceiptPacket builds a MessageDelivery addressed to the service name recorded at
 * connect time and sends it on the current connection. A NotConnectedException is printed and not
 * rethrown.
 */
package com.selrilin.sdk.business;

import com.selrilin.sdk.CMChatConfig;
import com.selrilin.sdk.XMPPConnectionManager;
import com.selrilin.sdk.utils.MyLogger;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;

public class MessageService {
	private static MessageService sService;
	
	public static MessageService getService() {
		if (sService == null) {
			synchronized (MessageService.class) {
				if (sService == null) {
					sService = new MessageService();
				}
			}
		}
		return sService;
	}
	
	private static final String TAG = "MessageService";
	private MyLogger logger = MyLogger.getLogger("XXX");
	
	/**
	 * Clears the shared instance, so the next getService call creates a new one.
	 */
	public void destory() {
		sService = null;
	}
	
	public void enableDeliverReceiptPacket() {
		XMPPConnection connection = XMPPConnectionManager.getInstance().getConnection();
		try {
			connection.sendPacket(new MessageDelivery());
		} catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
		}
	}
	
	private class MessageDelivery extends IQ {
		
		public static final String ELEMENT = "request";
		public static final String NAMESPACE = "urn:cmcc:xmpp:receipts";

		public MessageDelivery() {
			// xmppServiceName is set by Login's connect step, so a request built before any
			// connect has no proper target.
			this.setTo(CMChatConfig.ServerConfig.xmppServiceName);
			this.setType(Type.SET);
		}

		/**
		 * Produces the child element <request xmlns='urn:cmcc:xmpp:receipts'/> inside a SET IQ.
		 */
		public CharSequence getChildElementXML() {
			StringBuilder buf = new StringBuilder();
			buf.append("<").append(ELEMENT).append(" xmlns='").append(NAMESPACE).append("'/>");
			return buf.toString();
		}
	}
	
}

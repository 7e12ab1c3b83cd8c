/*
 * Message and group-room hub tied to an XMPP connection by attach. Incoming stanzas flow from
 * Smack listeners through onMessage or onInvitation into Delivery objects. deliver posts these to
 * the main thread, or buffers them in mPending until setListeners; contact events skip the buffer
 * and are dropped when no contact listener is set. Outgoing messages queue on the single worker,
 * where doSend uploads files, builds the packet and sends it, parking it in mResend while
 * disconnected until reconnection calls resendAll. Room joins use the same worker, so joins and
 * sends run one at a time in submission order.
 */
package com.selrilin.sdk.manager;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.selrilin.sdk.CMChatConfig;
import com.selrilin.sdk.XMPPConnectionManager;
import com.selrilin.sdk.constants.SDKSharedPreferences;
import com.selrilin.sdk.entity.AckMessage;
import com.selrilin.sdk.entity.CMGroup;
import com.selrilin.sdk.entity.CMMessage;
import com.selrilin.sdk.entity.SystemMessage;
import com.selrilin.sdk.entity.messagebody.AudioMessageBody;
import com.selrilin.sdk.entity.messagebody.FileMessageBody;
import com.selrilin.sdk.entity.messagebody.ImageMessageBody;
import com.selrilin.sdk.entity.messagebody.MessageBody;
import com.selrilin.sdk.entity.messagebody.TextMessageBody;
import com.selrilin.sdk.extentions.InstructionMessage;
import com.selrilin.sdk.utils.CMChatGlobalStorage;
import com.selrilin.sdk.utils.CMChatListener;
import com.selrilin.sdk.utils.CMContactListener;
import com.selrilin.sdk.utils.HotPotHttpClient;
import com.selrilin.sdk.utils.MyLogger;
import com.selrilin.sdk.utils.SdkUtils;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;
import org.jivesoftware.smackx.disco.packet.DiscoverInfo;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.packet.MUCAdmin;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.FormField;

/**
 * 消息收发与群（MUC 房间）缓存。
 * <ul>
 * <li>发送：文本直接发送；图片/语音先上传到文件服务器，消息正文为文件地址，类型、文件名、时长放在
 * &lt;cm xmlns='urn:selrilin:sdk:message'&gt; 扩展中。连接断开时消息留待重连后重发。</li>
 * <li>接收：把单聊、群聊、系统消息、回执、资料变更通知与入群邀请转成 SDK 回调（在主线程上）；
 * 监听注册之前收到的消息先暂存，注册时补发。</li>
 * <li>群：缓存的每个群都会进入房间（群消息只发给在房间内的成员），进入时只取上次收到之后的历史消息。</li>
 * </ul>
 */
public class CMMessageManager {
	private static final MyLogger sLogger = MyLogger.getLogger("CMMessageManager");
	private static final String EXT_ELEMENT = "cm";
	private static final String EXT_NAMESPACE = "urn:selrilin:sdk:message";
	/**
	 * Per-room key prefix for the time in ms of the last group message seen; joinRoom asks only
	 * for history after it.
	 */
	private static final String KEY_SINCE = "cmcc-im-muc-since-";
	/**
	 * Per-room key prefix for the mute flag, stored as the text true or false.
	 */
	private static final String KEY_MUTE = "cmcc-im-muc-mute-";
	/**
	 * Limit on buffered deliveries while no listener is set. Once it is reached, new deliveries
	 * are dropped and the oldest are kept.
	 */
	private static final int MAX_PENDING = 500;

	private static CMMessageManager sInstance;

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * A single thread, so sends, joins and leaves run in the order queued, and a slow upload
	 * delays everything behind it.
	 */
	private final ExecutorService mWorker = Executors.newSingleThreadExecutor();
	/**
	 * Keyed by group id, the room JID's local part. It is a concurrent map because listener
	 * threads, callers and the worker all read and add to it.
	 */
	private final Map<String, MultiUserChat> mMucs = new ConcurrentHashMap<String, MultiUserChat>();
	/**
	 * Guarded by its own monitor; deliver fills it while no message listener is set.
	 */
	private final List<Delivery> mPending = new ArrayList<Delivery>();
	/**
	 * Each entry is {CMMessage, CMCallBack} for a send that met NotConnectedException. It is
	 * guarded by its own monitor.
	 */
	private final List<Object[]> mResend = new ArrayList<Object[]>();
	/**
	 * Volatile, so every thread sees a listener change without locking; deliver reads it once into
	 * a local.
	 */
	private volatile CMChatListener.CMMessageReceivedCallBack mMsgListener;
	private volatile CMContactListener mContactListener;

	/**
	 * A deferred call on the message callback, so the same event can run now or be replayed later.
	 */
	private interface Delivery {
		void to(CMChatListener.CMMessageReceivedCallBack callBack);
	}

	private CMMessageManager() {
	}

	public static synchronized CMMessageManager getInstance() {
		if (sInstance == null) {
			sInstance = new CMMessageManager();
		}
		return sInstance;
	}

	// ---------------------------------------------------------------- 监听

	/** 设置（替换）回调，并补发之前暂存的消息 */
	public void setListeners(CMContactListener contactListener,
			CMChatListener.CMMessageReceivedCallBack msgListener) {
		// Snapshots and clears the buffer under the lock, then delivers outside it. With a null
		// msgListener, deliver adds each item back (up to MAX_PENDING) instead of changing the
		// list being looped over.
		mContactListener = contactListener;
		mMsgListener = msgListener;
		List<Delivery> pending;
		synchronized (mPending) {
			pending = new ArrayList<Delivery>(mPending);
			mPending.clear();
		}
		for (Delivery d : pending) {
			deliver(d);
		}
	}

	/**
	 * Reads the listener once, so the posted runnable uses that callback even if another is set
	 * before it runs.
	 */
	private void deliver(final Delivery d) {
		final CMChatListener.CMMessageReceivedCallBack cb = mMsgListener;
		if (cb == null) {
			synchronized (mPending) {
				// For example, with 500 buffered deliveries, the 501st is discarded.
				if (mPending.size() < MAX_PENDING) {
					mPending.add(d);
				}
			}
			return;
		}
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				d.to(cb);
			}
		});
	}

	/**
	 * Runs contact events on the main thread, chosen by name. Any event other than the five known
	 * names is a profile update with a as the changed item and b as the new value. With no contact
	 * listener the event is lost rather than buffered.
	 */
	private void contactEvent(final String event, final String user, final String a, final String b) {
		final CMContactListener l = mContactListener;
		if (l == null) {
			return;
		}
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				if ("added".equals(event)) l.onContactAdded(user);
				else if ("deleted".equals(event)) l.onContactDeleted(user);
				else if ("invited".equals(event)) l.onContactInvited(user, a);
				else if ("agreed".equals(event)) l.onContactAgreed(user);
				else if ("refused".equals(event)) l.onContactRefused(user);
				else l.onContactInfoUpdated(user, a, b);
			}
		});
	}

	/** 挂到新建的连接上（XMPPConnectionManager.init 调用） */
	public void attach(final XMPPConnection conn) {
		// Every message stanza, including errors and receipts, goes to onMessage, which sorts
		// them.
		conn.addPacketListener(new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				onMessage((Message) packet);
			}
		}, new PacketTypeFilter(Message.class));
		// Only subscribe, subscribed and unsubscribed presences become contact events, and the
		// subscribe status text is passed on as the invitation text.
		conn.addPacketListener(new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				Presence p = (Presence) packet;
				String user = SdkUtils.getAddressFromString(p.getFrom(), false);
				if (p.getType() == Presence.Type.subscribe) contactEvent("invited", user, p.getStatus(), null);
				else if (p.getType() == Presence.Type.subscribed) contactEvent("agreed", user, null, null);
				else if (p.getType() == Presence.Type.unsubscribed) contactEvent("refused", user, null, null);
			}
		}, new PacketTypeFilter(Presence.class));
		MultiUserChat.addInvitationListener(conn, new InvitationListener() {
			@Override
			public void invitationReceived(XMPPConnection c, String room, String inviter,
					String reason, String password, Message message) {
				onInvitation(room, inviter, reason);
			}
		});
		// Roster additions and deletions become contact events; updates and presence changes are
		// ignored.
		final RosterListener rosterListener = new RosterListener() {
			@Override
			public void entriesAdded(Collection<String> users) {
				for (String u : users) contactEvent("added", SdkUtils.getAddressFromString(u, false), null, null);
			}

			@Override
			public void entriesUpdated(Collection<String> users) {
			}

			@Override
			public void entriesDeleted(Collection<String> users) {
				for (String u : users) contactEvent("deleted", SdkUtils.getAddressFromString(u, false), null, null);
			}

			@Override
			public void presenceChanged(Presence presence) {
			}
		};
		conn.addConnectionListener(new AbstractConnectionListener() {
			@Override
			public void authenticated(XMPPConnection c) {
				// Attached once the connection authenticates, because the roster is reached
				// through the logged-in connection.
				c.getRoster().addRosterListener(rosterListener);
			}

			@Override
			public void reconnectionSuccessful() {
				// Rooms are rejoined before pending sends are requeued. Both go to the single
				// worker, so resent group messages run after the queued joins.
				rejoinAll();
				resendAll();
			}
		});
	}

	// ---------------------------------------------------------------- 接收

	private void onMessage(Message m) {
		// Error stanzas are never passed to the callbacks.
		if (m.getType() == Message.Type.error) {
			return;
		}
		final String from = m.getFrom();
		// A delivery receipt is reported as an ack, and nothing else in that stanza is handled.
		DeliveryReceipt receipt = (DeliveryReceipt) m.getExtension(DeliveryReceipt.ELEMENT, DeliveryReceipt.NAMESPACE);
		if (receipt != null) {
			final AckMessage ack = new AckMessage();
			deliver(new Delivery() {
				public void to(CMChatListener.CMMessageReceivedCallBack cb) {
					cb.onReceivedAckMessage(ack);
				}
			});
			return;
		}
		// Group-chat stanzas can carry the same namespace, so only non-groupchat ones are skipped
		// here.
		if (m.getExtension("x", "http://jabber.org/protocol/muc#user") != null
				&& m.getType() != Message.Type.groupchat) {
			return; // 入群邀请，由 InvitationListener 处理
		}
		PacketExtension instruction = m.getExtension(InstructionMessage.ELEMENT, InstructionMessage.NAMESPACE);
		// Only a generically parsed extension is read. Its type and body child values become the
		// changed item and the new value of an updated contact event.
		if (instruction instanceof DefaultPacketExtension) {
			DefaultPacketExtension ext = (DefaultPacketExtension) instruction;
			contactEvent("updated", SdkUtils.getAddressFromString(from, false), ext.getValue("type"), ext.getValue("body"));
			return;
		}
		String text = m.getBody();
		// Stanzas without a body or without a sender are dropped.
		if (text == null || from == null) {
			return;
		}
		long time = getTime(m);
		if (m.getType() == Message.Type.groupchat) {
			// A group-chat from is room@service/nick: the local part is the group id and the
			// resource is the sender's room nick.
			String groupId = StringUtils.parseName(from);
			String nick = StringUtils.parseResource(from);
			// Saved before the nick check, so messages sent by the room itself also move the
			// history point forward.
			SDKSharedPreferences.putString(KEY_SINCE + groupId, String.valueOf(time));
			if (TextUtils.isEmpty(nick)) {
				return; // 房间自身发出的消息
			}
			// Nicks take the form "user nickname" (see toEntries and createGroup), so the sender
			// is the text before the first space; e.g. "u1 Team" gives u1, and a nick without a
			// space is used whole.
			int space = nick.indexOf(' ');
			final CMMessage msg = buildMessage(m, CMMessage.CHAT_TYPE_GROUP, groupId, text, time);
			msg.setFrom(space == -1 ? nick : nick.substring(0, space));
			// The stanza gives only the id, so the group name stays null.
			msg.setGroupInfo(new CMGroup(groupId, null));
			deliver(new Delivery() {
				public void to(CMChatListener.CMMessageReceivedCallBack cb) {
					cb.onReceivedGroupChatMessage(msg);
				}
			});
		} else if (TextUtils.isEmpty(StringUtils.parseName(from))) {
			// The sender address has no local part, so the message came from the server domain.
			final SystemMessage sys = new SystemMessage();
			deliver(new Delivery() {
				public void to(CMChatListener.CMMessageReceivedCallBack cb) {
					cb.onReceivedSystemMessage(sys);
				}
			});
		} else {
			// One-to-one messages are addressed to the logged-in user, and the sender is converted
			// with SdkUtils.getAddressFromString.
			final CMMessage msg = buildMessage(m, CMMessage.CHAT_TYPE_CHAT,
					CMChatGlobalStorage.getInstance().getLoginUserName(), text, time);
			msg.setFrom(SdkUtils.getAddressFromString(from, false));
			deliver(new Delivery() {
				public void to(CMChatListener.CMMessageReceivedCallBack cb) {
					cb.onReceivedChatMessage(msg);
				}
			});
		}
	}

	/**
	 * Prefers the urn:xmpp:delay stamp and then the older jabber:x:delay one, so offline and
	 * history messages keep their original send time. Without either stamp it uses the current
	 * time.
	 */
	private static long getTime(Message m) {
		PacketExtension delay = m.getExtension("delay", "urn:xmpp:delay");
		if (delay == null) {
			delay = m.getExtension("x", "jabber:x:delay");
		}
		if (delay instanceof DelayInformation && ((DelayInformation) delay).getStamp() != null) {
			return ((DelayInformation) delay).getStamp().getTime();
		}
		return System.currentTimeMillis();
	}

	/**
	 * Rebuilds the body from the cm extension: type selects image, audio or text, and length is
	 * the audio length. Missing or bad numbers become 0, so a stanza without the extension is
	 * plain text. The content type is copied as received, so an unknown type keeps its number but
	 * gets a text body.
	 */
	private static CMMessage buildMessage(Message m, int chatType, String to, String text, long time) {
		int type = CMMessage.CONTENT_TEXT;
		String fileName = null;
		int length = 0;
		PacketExtension ext = m.getExtension(EXT_ELEMENT, EXT_NAMESPACE);
		if (ext instanceof DefaultPacketExtension) {
			DefaultPacketExtension cm = (DefaultPacketExtension) ext;
			type = parseInt(cm.getValue("type"));
			// getName drops any directory part the sender included, e.g. a/b/c.amr becomes c.amr.
			fileName = cm.getValue("file") == null ? null : new File(cm.getValue("file")).getName();
			length = parseInt(cm.getValue("length"));
		}
		MessageBody body;
		if (type == CMMessage.CONTENT_IMAGE) {
			body = new ImageMessageBody(fileName, text);
		} else if (type == CMMessage.CONTENT_AUDIO) {
			body = new AudioMessageBody(fileName, text, length);
		} else {
			body = new TextMessageBody(text);
		}
		CMMessage msg = new CMMessage(chatType, to, body);
		msg.setContentType(type);
		msg.setTime(time);
		return msg;
	}

	/**
	 * Trims spaces first, e.g. " 2 " gives 2. Null, blank or non-numeric text gives 0.
	 */
	private static int parseInt(String s) {
		try {
			return s == null ? 0 : Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Turns a room invitation into a create-group callback. The reason text serves as both the
	 * message body and the group name, and getMUCByGroupId caches the room and queues a join
	 * before the callback.
	 */
	private void onInvitation(final String room, String inviter, final String reason) {
		final String groupId = StringUtils.parseName(room);
		final CMMessage msg = new CMMessage(CMMessage.CHAT_TYPE_GROUP, groupId, new TextMessageBody(reason));
		msg.setFrom(SdkUtils.getAddressFromString(inviter, false));
		final CMGroup group = new CMGroup(groupId, reason);
		msg.setGroupInfo(group);
		getMUCByGroupId(groupId);
		deliver(new Delivery() {
			public void to(CMChatListener.CMMessageReceivedCallBack cb) {
				cb.onReceivedCreateGroupMessage(msg, group);
			}
		});
	}

	// ---------------------------------------------------------------- 发送

	/** 发送消息；回调在主线程上 */
	public void sendMessage(final CMMessage message, final CMChatListener.CMCallBack callBack) {
		// Queues the send on the single worker, so messages leave in call order and the caller
		// returns at once.
		mWorker.execute(new Runnable() {
			@Override
			public void run() {
				doSend(message, callBack);
			}
		});
	}

	/**
	 * Runs on the worker. If the file has no remote URI it is uploaded first, then the cm
	 * extension and body are set, and only then is an authenticated connection required. Because
	 * the check comes after the upload, a resend after NotConnectedException finds originalUri set
	 * and skips the upload.
	 */
	private void doSend(final CMMessage message, final CMChatListener.CMCallBack cb) {
		try {
			MessageBody body = message.getMessageBody();
			Message packet = new Message();
			if (body instanceof FileMessageBody) {
				FileMessageBody file = (FileMessageBody) body;
				if (file.getOriginalUri() == null) {
					// Images go to the image file server; audio and other files go to the common
					// one.
					String url = body instanceof ImageMessageBody ? CMChatConfig.ServerConfig.getFileServerAddress()
							: CMChatConfig.ServerConfig.getCommonFileServerAddress();
					String resp = HotPotHttpClient.upload(url, file.getLocalFile(), new HotPotHttpClient.ProgressListener() {
						@Override
						public void onProgress(int percent) {
							progress(cb, message, percent);
						}
					});
					// Turns the server reply into an absolute URL; null means the reply held no
					// usable address.
					String remote = parseUploadUrl(url, resp);
					if (remote == null) {
						error(cb, message, "文件上传失败");
						return;
					}
					file.setOriginalUri(remote);
					// Reports 100 only once the URL is known, whatever the upload last reported.
					progress(cb, message, 100);
				}
				DefaultPacketExtension ext = new DefaultPacketExtension(EXT_ELEMENT, EXT_NAMESPACE);
				// buildMessage reads these values back on the receiving side, and length is added
				// only for audio.
				ext.setValue("type", String.valueOf(message.getContentType()));
				ext.setValue("file", file.getFileName());
				if (body instanceof AudioMessageBody) {
					ext.setValue("length", String.valueOf(((AudioMessageBody) body).getLength()));
				}
				packet.addExtension(ext);
			}
			packet.setBody(body.getContent());
			// Sets from on the local object for the caller; the packet's from is left unset here.
			message.setFrom(CMChatGlobalStorage.getInstance().getLoginUserName());
			XMPPConnection conn = XMPPConnectionManager.getInstance().getConnection();
			if (conn == null || !conn.isAuthenticated()) {
				throw new SmackException.NotConnectedException();
			}
			if (message.getChatType() == CMMessage.CHAT_TYPE_GROUP) {
				// The connection was checked just above, so getMUCByGroupId has one to build the
				// room with.
				MultiUserChat muc = getMUCByGroupId(message.getTo());
				// Joins first when needed, on this same worker, so the message is sent from inside
				// the room.
				if (!muc.isJoined()) {
					joinRoom(muc);
				}
				packet.setTo(muc.getRoom());
				packet.setType(Message.Type.groupchat);
				muc.sendMessage(packet);
			} else {
				// Users are addressed through getJidWithServiceName with false, while group ids
				// use true.
				packet.setTo(SdkUtils.getJidWithServiceName(message.getTo(), false));
				packet.setType(Message.Type.chat);
				conn.sendPacket(packet);
			}
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					cb.onSuccess(message);
				}
			});
		} catch (SmackException.NotConnectedException e) {
			// Not connected: the message and its callback are parked and nothing is reported yet.
			// resendAll retries them after reconnection and stopResendMessage fails them. This
			// also catches not-connected errors from joinRoom and from sending.
			synchronized (mResend) {
				mResend.add(new Object[] { message, cb });
			}
		} catch (Exception e) {
			// Any other failure, including upload errors, is reported once through onError
			// together with the exception message.
			e.printStackTrace();
			error(cb, message, "发送失败:" + e.getMessage());
		}
	}

	/**
	 * Accepts a plain URL reply, or a JSON reply with url and, failing that, path. The value is
	 * resolved against the upload URL, so a relative path such as /f/1.jpg takes the upload URL's
	 * scheme and host.
	 */
	private static String parseUploadUrl(String uploadUrl, String resp) {
		if (TextUtils.isEmpty(resp)) {
			return null;
		}
		String value = resp.trim();
		// A reply that starts with http is taken as the URL itself after trimming.
		if (!value.startsWith("http")) {
			value = SdkUtils.findJsonValue(value, "url");
			if (value == null) {
				value = SdkUtils.findJsonValue(resp, "path");
			}
		}
		try {
			// A malformed value gives null, which doSend reports as an upload failure.
			return value == null ? null : new URL(new URL(uploadUrl), value).toString();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Progress is posted to the main thread; the upload listener calls it from the worker.
	 */
	private void progress(final CMChatListener.CMCallBack cb, final CMMessage message, final int percent) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				cb.onProgress(message, percent);
			}
		});
	}

	private void error(final CMChatListener.CMCallBack cb, final CMMessage message, final String error) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				cb.onError(message, error);
			}
		});
	}

	/**
	 * Snapshots and clears the list before requeueing, because a send that fails again adds itself
	 * back to mResend.
	 */
	private void resendAll() {
		List<Object[]> list;
		synchronized (mResend) {
			list = new ArrayList<Object[]>(mResend);
			mResend.clear();
		}
		for (Object[] item : list) {
			sendMessage((CMMessage) item[0], (CMChatListener.CMCallBack) item[1]);
		}
	}

	/** 放弃等待重发的消息，逐条回调 onError */
	public void stopResendMessage() {
		// Cleared under the lock, then each callback fails outside it, on the main thread.
		List<Object[]> list;
		synchronized (mResend) {
			list = new ArrayList<Object[]>(mResend);
			mResend.clear();
		}
		for (Object[] item : list) {
			error((CMChatListener.CMCallBack) item[1], (CMMessage) item[0], "发送失败，连接已断开");
		}
	}

	/** 注销时释放：放弃待重发消息，清空群缓存、回调与暂存消息 */
	public void release() {
		// Rooms are removed from the cache without a leave being sent.
		stopResendMessage();
		mMucs.clear();
		mMsgListener = null;
		mContactListener = null;
		synchronized (mPending) {
			mPending.clear();
		}
	}

	// ---------------------------------------------------------------- 群

	/** 缓存的群；没有时用当前连接新建并缓存（并进入房间）。没有连接时返回 null */
	public MultiUserChat getMUCByGroupId(String groupId) {
		// Reads the connection each time, so a room missing from the cache is built on whichever
		// connection is current.
		MultiUserChat muc = mMucs.get(groupId);
		XMPPConnection conn = XMPPConnectionManager.getInstance().getConnection();
		if (muc == null && conn != null) {
			// The room JID comes from getJidWithServiceName with the group flag set to true.
			muc = new MultiUserChat(conn, SdkUtils.getJidWithServiceName(groupId, true));
			addMUC(groupId, muc);
		}
		return muc;
	}

	/** 缓存群，并在后台进入房间以接收群消息 */
	public void addMUC(String groupId, final MultiUserChat muc) {
		// The room is cached at once and joined later on the worker. A failed join is only logged
		// and the room stays cached, so the next group send or rejoinAll tries again.
		mMucs.put(groupId, muc);
		mWorker.execute(new Runnable() {
			@Override
			public void run() {
				try {
					if (!muc.isJoined()) {
						joinRoom(muc);
					}
				} catch (Exception e) {
					sLogger.w("join " + muc.getRoom() + " failed: " + e);
				}
			}
		});
	}

	/**
	 * Removes the room from the cache first, then leaves on the worker only if it is currently
	 * joined.
	 */
	public void removeMUC(String groupId) {
		final MultiUserChat muc = mMucs.remove(groupId);
		if (muc != null && muc.isJoined()) {
			mWorker.execute(new Runnable() {
				@Override
				public void run() {
					try {
						muc.leave();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Queues a join for every cached room; addMUC puts it back under the same key, which comes
	 * from the room JID's local part.
	 */
	void rejoinAll() {
		for (MultiUserChat muc : mMucs.values()) {
			addMUC(StringUtils.parseName(muc.getRoom()), muc);
		}
	}

	/**
	 * 进入房间。昵称为保留昵称，没有时为登录用户名（群消息的发送者取昵称第一个空格前的部分）。
	 * 只取上次收到群消息之后的历史；从未收到过时取服务器默认数量的历史。
	 */
	private void joinRoom(MultiUserChat muc) throws XMPPException.XMPPErrorException, SmackException.NoResponseException,
			SmackException.NotConnectedException {
		// Joining needs a logged-in session, so it fails as not connected before any room traffic.
		XMPPConnection conn = XMPPConnectionManager.getInstance().getConnection();
		if (conn == null || !conn.isAuthenticated()) {
			throw new SmackException.NotConnectedException();
		}
		String nick = null;
		try {
			nick = muc.getReservedNickname();
		} catch (Exception e) {
			// 服务器不支持保留昵称查询
		}
		// Falls back to the bare login name, which has no space, so onMessage uses the whole nick
		// as the sender.
		if (TextUtils.isEmpty(nick)) {
			nick = CMChatGlobalStorage.getInstance().getLoginUserName();
		}
		DiscussionHistory history = null;
		String since = SDKSharedPreferences.getString(KEY_SINCE + StringUtils.parseName(muc.getRoom()), null);
		// The saved value is in ms, and adding one second asks for history after the last message
		// seen, e.g. a saved 5000 becomes a since of 6000.
		if (since != null) {
			history = new DiscussionHistory();
			history.setSince(new Date(Long.parseLong(since) + 1000));
		}
		// Joins with no room password and waits up to the connection's reply timeout.
		muc.join(nick, null, history, conn.getPacketReplyTimeout());
	}

	/**
	 * 建群：以 owner 条目中的昵称进入（即创建）房间，配置为持久、仅成员可进入、成员可见彼此 JID 的房间并设群名，再加入成员。
	 * 条目格式为 "JID/用户名 昵称"。
	 */
	public void createGroup(MultiUserChat muc, String groupName, String ownerEntry, List<String> memberEntries)
			throws XMPPException.XMPPErrorException, SmackException.NoResponseException,
			SmackException.NotConnectedException {
		// The nick is the text after the first slash of the owner entry, "username nickname",
		// which matches the sender split in onMessage.
		muc.join(ownerEntry.substring(ownerEntry.indexOf('/') + 1));
		// Starts from the server's current values, so fields not set below keep them.
		Form answer = answerForm(muc);
		setAnswer(answer, "muc#roomconfig_roomname", groupName);
		setAnswer(answer, "muc#roomconfig_persistentroom", true);
		setAnswer(answer, "muc#roomconfig_membersonly", true);
		// Lets every occupant see real JIDs.
		setAnswer(answer, "muc#roomconfig_whois", java.util.Collections.singletonList("anyone"));
		muc.sendConfigurationForm(answer);
		// Cached under the room's local part so later sends and rejoins find it. addMUC is not
		// used, since the join above already entered the room.
		mMucs.put(StringUtils.parseName(muc.getRoom()), muc);
		try {
			// 群主的昵称也记入其身份条目；服务器不允许时忽略
			setMembership(muc, java.util.Collections.singletonList(ownerEntry), "owner", null);
		} catch (XMPPException.XMPPErrorException e) {
			sLogger.w("owner nick not stored: " + e);
		}
		// Members are invited with the group name as the reason, and onInvitation reads that
		// reason back as the group name.
		setMembership(muc, memberEntries, "member", groupName);
	}

	/** 加入成员（条目 "JID/用户名 昵称"），并向他们发送入群邀请 */
	public void setMembership(MultiUserChat muc, List<String> entries)
			throws XMPPException.XMPPErrorException, SmackException.NoResponseException,
			SmackException.NotConnectedException {
		// The invite reason is the room's disco name. If that lookup fails it is null, and then no
		// invitations are sent.
		setMembership(muc, entries, "member", getGroupName(muc.getRoom()));
	}

	/** 把 CMMember 转为条目 "JID/用户名 昵称" */
	public static List<String> toEntries(List<com.selrilin.sdk.entity.CMMember> members) {
		List<String> entries = new ArrayList<String>();
		for (com.selrilin.sdk.entity.CMMember m : members) {
			// Example: id u1 with nick N gives the JID of u1 followed by "/u1 N".
			entries.add(SdkUtils.getJidWithServiceName(m.getMemberId(), false) + "/" + m.getMemberId() + " "
					+ m.getMemberNick());
		}
		return entries;
	}

	/**
	 * Sends one admin IQ per entry and waits for each result. The first refused entry throws, so
	 * later entries are neither added nor invited.
	 */
	private void setMembership(MultiUserChat muc, List<String> entries, String affiliation, String inviteReason)
			throws XMPPException.XMPPErrorException, SmackException.NoResponseException,
			SmackException.NotConnectedException {
		XMPPConnection conn = XMPPConnectionManager.getInstance().getConnection();
		if (conn == null) {
			throw new SmackException.NotConnectedException();
		}
		List<String> jids = new ArrayList<String>();
		for (String entry : entries) {
			// one item per request: the server acts on the first item of a request only
			MUCAdmin iq = new MUCAdmin();
			iq.setTo(muc.getRoom());
			iq.setType(IQ.Type.SET);
			int slash = entry.indexOf('/');
			MUCAdmin.Item item = new MUCAdmin.Item(affiliation, null);
			// An entry without a slash is used whole as the JID, with no nick.
			item.setJid(slash == -1 ? entry : entry.substring(0, slash));
			if (slash != -1) {
				// Decodes entities and then escapes once, so the nick ends the same whether or not
				// it arrived escaped; e.g. both "A&amp;B" and "A&B" become "A&amp;B".
				item.setNick(StringUtils.escapeForXML(unescape(entry.substring(slash + 1))).toString());
			}
			iq.addItem(item);
			conn.createPacketCollectorAndSend(iq).nextResultOrThrow();
			jids.add(item.getJid());
		}
		// Invitations go out only after every entry was accepted, and only when a reason is given.
		if (inviteReason != null) {
			for (String jid : jids) {
				muc.invite(jid, inviteReason);
			}
		}
	}

	/**
	 * &amp; is replaced last so "&amp;lt;" becomes "&lt;" and not "<".
	 */
	private static String unescape(String s) {
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
				.replace("&amp;", "&");
	}

	/** 改群名（房间配置中的 roomname） */
	public void changeGroupName(MultiUserChat muc, String groupName)
			throws XMPPException.XMPPErrorException, SmackException.NoResponseException,
			SmackException.NotConnectedException {
		// Other fields keep the current values that answerForm copied.
		Form answer = answerForm(muc);
		setAnswer(answer, "muc#roomconfig_roomname", groupName);
		muc.sendConfigurationForm(answer);
	}

	/**
	 * Copies the current value of every visible field into the answer, so submitting it changes
	 * only the fields set afterwards.
	 */
	private static Form answerForm(MultiUserChat muc) throws XMPPException.XMPPErrorException, SmackException.NoResponseException,
			SmackException.NotConnectedException {
		Form form = muc.getConfigurationForm();
		Form answer = form.createAnswerForm();
		for (FormField field : form.getFields()) {
			if (!FormField.TYPE_HIDDEN.equals(field.getType()) && field.getVariable() != null) {
				answer.setDefaultAnswer(field.getVariable());
			}
		}
		return answer;
	}

	private static void setAnswer(Form form, String variable, Object value) {
		if (form.getField(variable) == null) {
			return; // 服务器不提供的配置项
		}
		// Chooses by runtime type because Form.setAnswer is overloaded; the list overload is the
		// one used for whois here.
		if (value instanceof Boolean) {
			form.setAnswer(variable, (Boolean) value);
		} else if (value instanceof List) {
			form.setAnswer(variable, (List<String>) value);
		} else {
			form.setAnswer(variable, (String) value);
		}
	}

	/** 房间名称：disco#info 的 identity 名称；取不到时为 null */
	public String getGroupName(String roomJid) {
		// Returns the first identity with a non-empty name; any exception is logged and gives
		// null.
		try {
			XMPPConnection conn = XMPPConnectionManager.getInstance().getConnection();
			for (DiscoverInfo.Identity identity : ServiceDiscoveryManager.getInstanceFor(conn)
					.discoverInfo(roomJid).getIdentities()) {
				if (!TextUtils.isEmpty(identity.getName())) {
					return identity.getName();
				}
			}
		} catch (Exception e) {
			sLogger.w("room name: " + e);
		}
		return null;
	}

	/** 接受（进入房间）或拒绝群邀请 */
	public void dealGroupInvitation(String groupId, String inviterJid, boolean accept)
			throws XMPPException.XMPPErrorException, SmackException.NoResponseException,
			SmackException.NotConnectedException {
		// Accepting caches the room and joins it on the caller's thread, so the call blocks until
		// the server answers.
		if (accept) {
			joinRoom(getMUCByGroupId(groupId));
		} else {
			// Declines with no reason text.
			MultiUserChat.decline(XMPPConnectionManager.getInstance().getConnection(),
					SdkUtils.getJidWithServiceName(groupId, true), inviterJid, null);
		}
	}

	/** 群消息免打扰（保存在本机） */
	public void setMute(String groupId, boolean mute) {
		// Saved as the text true or false for each group.
		SDKSharedPreferences.putString(KEY_MUTE + groupId, String.valueOf(mute));
	}

	/**
	 * A missing key reads as "false", so groups are not muted by default.
	 */
	public boolean isMute(String groupId) {
		return Boolean.parseBoolean(SDKSharedPreferences.getString(KEY_MUTE + groupId, "false"));
	}
}

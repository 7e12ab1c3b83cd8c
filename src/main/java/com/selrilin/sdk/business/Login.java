/*
 * Logs a user in to an XMPP server for the SDK. doLogin checks the credentials and stores the
 * lowercased user name and the password in CMChatGlobalStorage. Unless a login is already running,
 * it fetches the server config or a port when needed and then calls doXMPPLogin. That method
 * starts a worker thread running doXMPPLoginServer, which connects, authenticates with the
 * app-key-qualified name and records the JID. Each result of the XMPP attempt goes through
 * handleActionCode, which sets the login status and reaches the listener on the main thread.
 */
package com.selrilin.sdk.business;

import android.text.TextUtils;

import com.selrilin.sdk.CMChatConfig;
import com.selrilin.sdk.XMPPConnectionManager;
import com.selrilin.sdk.constants.SDKSharedPreferences;
import com.selrilin.sdk.entity.EnumLoginStatus;
import com.selrilin.sdk.manager.CMIMHelper;
import com.selrilin.sdk.utils.CMChatGlobalStorage;
import com.selrilin.sdk.utils.CMChatListener;
import com.selrilin.sdk.utils.GetPortTask;
import com.selrilin.sdk.utils.GetServerConfigTask;
import com.selrilin.sdk.utils.MyLogger;
import com.selrilin.sdk.utils.NetworkUtil;
import com.selrilin.sdk.utils.SdkUtils;

import java.io.IOException;

import javax.security.sasl.SaslException;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

/**
 * 
 * <p class="detail">
 * 功能：登录相关类:负责登录
 * </p>
 *
 */
public class Login {
	/**
	 * Single shared instance, created on the first getInstance call under the class lock.
	 */
	private static Login mLogin = null;

	public static final MyLogger sLogger = MyLogger.getLogger("Login");
	/**
	 * Internal result codes passed to handleActionCode; the IO, connection and Smack codes all map
	 * to the same user-facing message there.
	 */
	private final static int LOGIN_FAILED_INVALID_USER = 1;
	private final static int LOGIN_FAILED_TIMEOUT = 2;
	private final static int LOGIN_FAILED_CONNECT_CONNECTIONEXCEPTION = 3;
	private final static int LOGIN_FAILED_CONNECT_IOEXCEPTION = 4;
	private final static int LOGIN_FAILED_CONNECT_SMACKEXCEPTION = 5;
	private final static int LOGIN_SUCCESS = 6;

	public static Login getInstance() {
		if (mLogin == null) {
			synchronized (Login.class) {
				if (mLogin == null) {
					mLogin = new Login();
				}
			}
		}
		return mLogin;
	}

	private Login() {
	}

	/**
	 * 验证登录相关数据 username ,password
	 * 
	 * @return 数据是否合法，不合法时原因写入 reason
	 */
	private boolean checkLoginDataValidation(String username, String password,
			StringBuffer reason) {
		// Only the first failing check is reported: with both fields empty, reason holds only the
		// user-name message.
		boolean result = false;
		if (TextUtils.isEmpty(username)) {
			reason.append("用户名不能为空！");
		} else if (TextUtils.isEmpty(password)) {
			reason.append("密码不能为空！");
		} else if (!SdkUtils.checkUserName(username)) {
			reason.append(username + ",用户名不合法，请重新输入");
		} else if (!SdkUtils.checkPassWord(password, false)) {
			reason.append("密码不合法，请重新输入");
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Builds a connection from the configured host and port only when the manager has none, and
	 * connects only when not yet connected. On a fresh connect it derives the conference service,
	 * e.g. service "im.host" gives "conference.im.host". It returns true whenever it returns;
	 * failures surface as exceptions.
	 */
	private synchronized boolean connectXMPPServer() throws SmackException,
			IOException, XMPPException {
		XMPPConnection connection = XMPPConnectionManager.getInstance()
				.getConnection();
		if (connection == null) {
			XMPPConnectionManager.getInstance().init(
					CMChatConfig.ServerConfig.getIM_HOST(),
					CMChatConfig.ServerConfig.getImPort());
			connection = XMPPConnectionManager.getInstance().getConnection();
		}
		if (!connection.isConnected()) {
			sLogger.w("use port:" + CMChatConfig.ServerConfig.getImPort()
					+ ",init done and connection.connect() begin");
			connection.connect();
			sLogger.d("connection.connect() success");
			sLogger.d("connectionID: " + connection.getConnectionID());
			sLogger.d("serviceName: " + connection.getServiceName());
			CMChatConfig.ServerConfig.xmppServiceName = connection
					.getServiceName();
			CMChatConfig.ServerConfig.xmppConferenceServiceName = "conference."
					+ CMChatConfig.ServerConfig.xmppServiceName;
		}

		return true;
	}

	/**
	 * Drops the connection before reporting, so the next connectXMPPServer call connects again
	 * instead of reusing it.
	 */
	private void dealException(final Exception e, int handleActionCode,
			final CMChatListener.OnCMListener listener) {
		if (e != null) {
			e.printStackTrace();
		}
		XMPPConnectionManager.getInstance().disconnect();
		handleActionCode(handleActionCode, listener);
	}

	private synchronized void doXMPPLogin(
			final CMChatListener.OnCMListener listener) {
		Login.sLogger.d("doXMPPLogin");
		// The result is handed to the listener on the main thread (callers toast and start services).
		final android.os.Handler main = new android.os.Handler(android.os.Looper.getMainLooper());
		// A null listener stays null; handleActionCode and loginFailed both check for null before
		// calling it.
		final CMChatListener.OnCMListener onMain = listener == null ? null : new CMChatListener.OnCMListener() {
			public void onSuccess() {
				main.post(new Runnable() { public void run() { listener.onSuccess(); } });
			}
			public void onFailed(final String error) {
				main.post(new Runnable() { public void run() { listener.onFailed(error); } });
			}
		};
		// Network work runs off the calling thread. doXMPPLoginServer is synchronized on this
		// instance, so concurrent attempts run one after another.
		new Thread() {
			public void run() {
				doXMPPLoginServer(onMain);
			}
		}.start();
	}

	private synchronized void doXMPPLoginServer(
			final CMChatListener.OnCMListener listener) {
		try {
			Login.sLogger
					.d("xmpp begin to connect, waiting 3min later will timeout");
			// doLogin returns early while this status holds.
			CMChatGlobalStorage.getInstance().setLoginStatus(
					EnumLoginStatus.STATE_LOGINING);
			connectXMPPServer();
			XMPPConnection connection = XMPPConnectionManager.getInstance()
					.getConnection();

			sLogger.d(""
					+ CMChatGlobalStorage.getInstance().getLoginStatus());
			// If the status was set back to STATE_NONE during the connect, the attempt is dropped
			// without calling the listener, and a live connection is closed.
			if (CMChatGlobalStorage.getInstance().getLoginStatus() == EnumLoginStatus.STATE_NONE) {
				if (connection.isConnected()) {
					XMPPConnectionManager.getInstance().disconnect();
				}
				return;
			}
			if (connection == null) {
				// timeout;
				Login.sLogger.e("xmpp connect failue ，connection == null");
				handleActionCode(LOGIN_FAILED_TIMEOUT, listener);
				return;
			}
			Login.sLogger.w("XMPP start to login======,host:"
					+ CMChatConfig.ServerConfig.getIM_HOST() + ",user:"
					+ SdkUtils.getStringWithAppkey(CMChatGlobalStorage
							.getInstance().getLoginUserName()));
			// A connection that is already authenticated is reused without logging in again.
			if (!connection.isAuthenticated()) {
				connection.login(SdkUtils.getStringWithAppkey(CMChatGlobalStorage.getInstance()
								.getLoginUserName()), CMChatGlobalStorage
								.getInstance().getLoginPassWord());
			}
			// The stored user name is replaced by the address taken from the JID the server
			// assigned.
			SdkUtils.myJid = connection.getUser();
			CMChatGlobalStorage.getInstance().setLoginUserName(
					SdkUtils.getAddressFromString(SdkUtils.myJid, false));
			handleActionCode(LOGIN_SUCCESS, listener);
			Login.sLogger.w("XMPP connect ok---done");
		} catch (SaslException e) {
			sLogger.e("xmpp connect failue ，SaslException, wrong username or password");
			dealException(e, LOGIN_FAILED_INVALID_USER,
					listener);
		} catch (IOException e) {
			sLogger.e("xmpp connect failue ，IOException");
			dealException(e, LOGIN_FAILED_CONNECT_IOEXCEPTION, listener);
		} catch (XMPPException e) {
			sLogger.e("xmpp connect failue ，XMPPException,saslError not authorized");
			dealException(e, LOGIN_FAILED_INVALID_USER,
					listener);
		} catch (SmackException.ConnectionException e) {
			sLogger.e("xmpp connect failue ，ConnectionException");
			dealException(e, LOGIN_FAILED_CONNECT_CONNECTIONEXCEPTION,
					listener);
			// Clearing the cached port makes the next doLogin, seeing getPort(-1) return -1, fetch
			// a port again through GetPortTask.
			SDKSharedPreferences.deletePort();
		} catch (SmackException e) {
			sLogger.e("xmpp connect failue ，SmackException");
			dealException(e, LOGIN_FAILED_CONNECT_SMACKEXCEPTION,
					listener);
			SDKSharedPreferences.deletePort();
		} catch (RuntimeException e) {
			// e.g. a logout elsewhere dropped the connection while this login ran: the caller hears.
			sLogger.e("xmpp connect failue ，" + e);
			dealException(e, LOGIN_FAILED_CONNECT_SMACKEXCEPTION, listener);
		}
	}

	private void handleActionCode(int actionCode,
			CMChatListener.OnCMListener listener) {
		try {
			switch (actionCode) {
			case LOGIN_FAILED_INVALID_USER:
				// A bad-credentials result is reported as a network problem when the device has no
				// network.
				if (NetworkUtil.isNetworkConnected(CMIMHelper
						.getCmAccountManager().getApplicationContext())) {
					loginFailed("用户名或密码错误，请重新填写", listener);
				} else {
					loginFailed("连接服务器失败，请检查你的网络或稍后重试", listener);
				}
				break;
			case LOGIN_FAILED_TIMEOUT:
				loginFailed("登录超时", listener);
				break;
			case LOGIN_FAILED_CONNECT_IOEXCEPTION:
			case LOGIN_FAILED_CONNECT_CONNECTIONEXCEPTION:
			case LOGIN_FAILED_CONNECT_SMACKEXCEPTION:
				loginFailed("无法连接到服务器，请检查你的网络或稍后重试", listener);
				break;
			case LOGIN_SUCCESS: {
				sLogger.d("#######loginSuccess####");
				// The status becomes LOGINED before the receipts request. If that request or
				// anything after it throws, the catch below calls loginFailed, which resets the
				// status to STATE_NONE and reports a failure instead of success.
				CMChatGlobalStorage.getInstance().setLoginStatus(
						EnumLoginStatus.STATE_LOGINED);
				MessageService.getService().enableDeliverReceiptPacket();
				CMIMHelper.getCmAccountManager().getCurrentAccount();
				if (listener != null) {
					listener.onSuccess();
				}
			}
				break;
			}
		} catch (Exception e) {
			// e.g. the connection dropped before the receipts request: the caller hears of it.
			e.printStackTrace();
			loginFailed("无法连接到服务器，请检查你的网络或稍后重试", listener);
		}
	}

	/**
	 * Resetting to STATE_NONE also lets the next doLogin pass its in-progress check.
	 */
	private void loginFailed(String err, CMChatListener.OnCMListener listener) {
		CMChatGlobalStorage.getInstance().setLoginStatus(
				EnumLoginStatus.STATE_NONE);
		if (listener != null) {
			listener.onFailed(err);
		}
	}

	/**
	 * 执行登录
	 * 
	 * @param userName
	 *            登录使用的用户名
	 * @param passWord
	 *            登录使用的密码
	 */
	public void doLogin(String userName, String passWord,
			final CMChatListener.OnCMListener listener) {
		StringBuffer reason = new StringBuffer();
		if (!checkLoginDataValidation(userName, passWord, reason)) {
			loginFailed(reason.toString(), listener);
			return;
		} else {
			// Only the user name is lowercased; the password is stored as given.
			String loginName = userName.toLowerCase();
			CMChatGlobalStorage.getInstance().setLoginUserName(loginName);
			CMChatGlobalStorage.getInstance().setLoginPassWord(passWord);
		}
		// a login already in progress is left to finish on its own
		if (CMChatGlobalStorage.getInstance().getLoginStatus() == EnumLoginStatus.STATE_LOGINING) {
			return;
		}
		// When the server config must be reloaded, the login waits for GetServerConfigTask. Its
		// failure goes straight to the listener without changing the login status.
		if(SdkUtils.isAppkeyEnvironmentNeedChange()){
			new GetServerConfigTask(new CMChatListener.OnCMListener() {
				
				@Override
				public void onSuccess() {
					doXMPPLogin(listener);
				}
				
				@Override
				public void onFailed(String error) {
					if (listener != null) {
						listener.onFailed(error);
					}
				}
			}).execute(CMChatConfig.ServerConfig.getServerConfigAddress());
		}else{
			// -1 means no port is cached. The port passed to onResult is not used here;
			// doXMPPLogin runs whatever the task returns.
			if (SDKSharedPreferences
					.getPort(-1) != -1) {
				doXMPPLogin(listener);
			} else {
				new GetPortTask(new CMChatListener.OnPortListener() {
					@Override
					public void onResult(int port) {
						doXMPPLogin(listener);
					}
				}).execute(CMChatConfig.ServerConfig.getPortAdapterAddress());
			}
		}

	}

}

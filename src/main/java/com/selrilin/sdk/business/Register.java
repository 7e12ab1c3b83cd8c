/*
 * Registers XMPP in-band accounts either in one step or in two steps that use a phone verification
 * code. Public calls check input on the caller's thread and report bad input to the listener at
 * once. The network work runs on a new Thread, which withServerConfig starts only once the server
 * configuration is available, and post returns its result on the main looper. getConfigurationForm
 * stores the pending user, password and attributes under the instance lock, and
 * createAccountWithCode copies them and adds the code. Any successful registration clears
 * mAttributes, so the code step fails until a new code is requested.
 */
package com.selrilin.sdk.business;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.selrilin.sdk.CMChatConfig;
import com.selrilin.sdk.XMPPConnectionManager;
import com.selrilin.sdk.utils.CMChatListener;
import com.selrilin.sdk.utils.GetServerConfigTask;
import com.selrilin.sdk.utils.MyLogger;
import com.selrilin.sdk.utils.SdkUtils;

import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Registration;
import org.jivesoftware.smack.packet.XMPPError;

/**
 * 账号注册（XEP-0077 带内注册）。两种方式：createAccount 直接注册；或先 getConfigurationForm
 * （提交资料并取服务器的注册表单，服务器据手机号下发验证码），再 createAccountWithCode 带验证码完成注册。
 * 注册用户名为 "用户名_appkey"，昵称、手机号、验证码作为注册属性 name、phone、code 提交。回调在主线程上。
 */
public class Register {
	private static final MyLogger sLogger = MyLogger.getLogger("Register");
	/**
	 * Created lazily by getInstance and cleared by destory. Both lock Register.class, so after
	 * destory the next getInstance builds a fresh instance without the old pending data.
	 */
	private static Register sInstance;

	/**
	 * Bound to the main looper, so every listener callback raised from the worker threads runs on
	 * the UI thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/** getConfigurationForm 提交的待注册资料 */
	private String mUser, mPassword;
	/**
	 * Holds the pending attributes (name, phone) set by getConfigurationForm. It is null when no
	 * code was requested or after a registration succeeded. It is guarded by the instance lock
	 * together with mUser and mPassword.
	 */
	private Map<String, String> mAttributes;

	private Register() {
	}

	/**
	 * Synchronized on the class, so concurrent first calls still produce a single instance.
	 */
	public static synchronized Register getInstance() {
		if (sInstance == null) {
			sInstance = new Register();
		}
		return sInstance;
	}

	/**
	 * Callers that use getInstance afterwards get a new instance, and any stored first-step data
	 * is lost to them.
	 */
	public void destory() {
		synchronized (Register.class) {
			sInstance = null;
		}
	}

	/**
	 * One-step registration that submits only the name attribute. Validation failures call
	 * onFailed synchronously on the caller's thread, while network results arrive later on the
	 * main thread.
	 */
	public void createAccount(String user, String nickName, String password, String confirmPassword,
			CMChatListener.OnCMListener listener) {
		if (!checkInput(nickName, password, confirmPassword, listener)) {
			return;
		}
		Map<String, String> attributes = new HashMap<String, String>();
		attributes.put("name", nickName);
		// registration only builds the thread; withServerConfig decides whether it starts now or
		// after the configuration is fetched.
		withServerConfig(registration(user, password, attributes, listener), listener);
	}

	/**
	 * First step of code registration. It checks the nickname, password and phone, then on a
	 * worker thread confirms the server allows account creation and sends the phone as an
	 * attribute update. Only then does it remember the input for createAccountWithCode.
	 */
	public void getConfigurationForm(final String user, String nickName, final String phone, final String password,
			String confirmPassword, final CMChatListener.OnCMListener listener) {
		if (!checkInput(nickName, password, confirmPassword, listener)) {
			return;
		}
		if (!SdkUtils.isMobileNO(phone)) {
			listener.onFailed("手机号输入不合法, 请重新输入");
			return;
		}
		final Map<String, String> attributes = new HashMap<String, String>();
		attributes.put("name", nickName);
		attributes.put("phone", phone);
		withServerConfig(new Thread() {
			public void run() {
				try {
					XMPPConnection connection = connect();
					AccountManager manager = AccountManager.getInstance(connection);
					// Fails before storing anything, so earlier pending data stays as it was.
					if (!manager.supportsAccountCreation()) {
						post(listener, "服务器不支持注册");
						return;
					}
					manager.getAccountAttributes();
					updateAccount(connection, "phone", phone); // 服务器据此手机号下发验证码
					// Stored only after the phone update returned without error; an exception
					// skips this, leaving the previous pending data unchanged.
					synchronized (Register.this) {
						mUser = user;
						mPassword = password;
						mAttributes = attributes;
					}
					post(listener, null);
				} catch (Exception e) {
					post(listener, errorText(e));
				}
			}
		}, listener);
	}

	/**
	 * Second step: checks the code format, then registers with the data saved by the first step
	 * plus a code attribute. When nothing is pending it reports that a code must be requested
	 * first.
	 */
	public void createAccountWithCode(String code, CMChatListener.OnCMListener listener) {
		if (!SdkUtils.checkVerificationCode(code)) {
			listener.onFailed("验证码为4位的数字，请重新输入");
			return;
		}
		Map<String, String> attributes;
		String user, password;
		// Copies the fields under the lock, so a concurrent clear after success or a new first
		// step cannot change the map this call submits.
		synchronized (this) {
			user = mUser;
			password = mPassword;
			attributes = mAttributes == null ? null : new HashMap<String, String>(mAttributes);
		}
		if (attributes == null) {
			listener.onFailed("请先获取验证码");
			return;
		}
		attributes.put("code", code);
		// Started directly, because pending data exists only after a first-step thread ran, and
		// withServerConfig had already started that thread with the configuration in place.
		registration(user, password, attributes, listener).start();
	}

	/**
	 * 修改当前账号的注册属性（如 name、phone、code），keyValues 为键、值交替；服务器拒绝时抛出异常。
	 */
	public static void updateAccount(XMPPConnection connection, String... keyValues)
			throws SmackException.NoResponseException, XMPPException.XMPPErrorException,
			SmackException.NotConnectedException {
		// A null connection is reported as not connected, so callers handle it like their other
		// connection errors.
		if (connection == null) {
			throw new SmackException.NotConnectedException();
		}
		Map<String, String> attributes = new HashMap<String, String>();
		// Reads keys and values in pairs; a trailing key without a value is ignored, e.g.
		// ("phone", p, "x") sends only phone.
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			attributes.put(keyValues[i], keyValues[i + 1]);
		}
		Registration reg = new Registration();
		reg.setType(IQ.Type.SET);
		// Addressed to the service domain, since account attribute changes go to the server
		// itself.
		reg.setTo(connection.getServiceName());
		reg.setAttributes(attributes);
		// Blocks until the IQ result arrives; an error reply or a timeout surfaces as one of the
		// declared exceptions.
		connection.createPacketCollectorAndSend(reg).nextResultOrThrow();
	}

	/**
	 * Checks the nickname, then the password, then the confirmation. Only the first failing rule
	 * is reported through onFailed, and false tells the caller to stop.
	 */
	private boolean checkInput(String nickName, String password, String confirmPassword,
			CMChatListener.OnCMListener listener) {
		if (!SdkUtils.checkNickName(nickName)) {
			listener.onFailed("昵称不合法，请重新输入");
		} else if (!SdkUtils.checkPassWord(password, true)) {
			listener.onFailed("密码不合法，请重新输入");
		} else if (!TextUtils.equals(password, confirmPassword)) {
			listener.onFailed("两次输入的密码不一致");
		} else {
			return true;
		}
		return false;
	}

	/** 提交注册的线程（未启动） */
	private Thread registration(final String user, final String password, final Map<String, String> attributes,
			final CMChatListener.OnCMListener listener) {
		// The user name is passed through SdkUtils.getStringWithAppkey before creation, and any
		// exception is turned into listener text by errorText.
		return new Thread() {
			public void run() {
				try {
					AccountManager.getInstance(connect()).createAccount(SdkUtils.getStringWithAppkey(user),
							password, attributes);
					// Clears the pending attributes after any success, so a repeated
					// createAccountWithCode asks for a new code.
					synchronized (Register.this) {
						mAttributes = null;
					}
					post(listener, null);
				} catch (Exception e) {
					post(listener, errorText(e));
				}
			}
		};
	}

	/**
	 * 服务器配置已为本 appkey 保存时直接启动 work；否则（如新安装、尚未登录过）先像登录一样取服务器配置，
	 * 取到后再启动，取不到时回调失败。
	 */
	private void withServerConfig(final Thread work, final CMChatListener.OnCMListener listener) {
		// A false result means the stored configuration already fits this appkey, so the work
		// starts immediately.
		if (!SdkUtils.isAppkeyEnvironmentNeedChange()) {
			work.start();
			return;
		}
		// On success this starts the same unstarted thread. A Thread can be started only once, so
		// each work thread must pass through here only once.
		new GetServerConfigTask(new CMChatListener.OnCMListener() {
			public void onSuccess() {
				work.start();
			}

			public void onFailed(String error) {
				listener.onFailed(error);
			}
		}).execute(CMChatConfig.ServerConfig.getServerConfigAddress());
	}

	/** 注册用的连接：已有则沿用，否则新建并连接（不登录） */
	private XMPPConnection connect() throws Exception {
		XMPPConnectionManager manager = XMPPConnectionManager.getInstance();
		// Creates the connection with the configured host and port when none exists. It is
		// connected but not logged in, because registration happens before authentication.
		if (manager.getConnection() == null) {
			manager.init(CMChatConfig.ServerConfig.getIM_HOST(), CMChatConfig.ServerConfig.getImPort());
		}
		XMPPConnection connection = manager.getConnection();
		if (!connection.isConnected()) {
			connection.connect();
		}
		return connection;
	}

	/**
	 * Logs the failure and maps it to user-facing text. An XMPP conflict error means the name is
	 * taken, not-acceptable means a wrong code, and any other XMPP error gives a generic failure.
	 * Every non-XMPP exception is reported as a connection problem.
	 */
	private static String errorText(Exception e) {
		sLogger.e("register failed: " + e);
		if (e instanceof XMPPException.XMPPErrorException) {
			XMPPError error = ((XMPPException.XMPPErrorException) e).getXMPPError();
			if (error != null && "conflict".equals(error.getCondition())) {
				return "用户名已被注册";
			}
			if (error != null && "not-acceptable".equals(error.getCondition())) {
				return "验证码不正确，请重新输入！";
			}
			return "注册失败";
		}
		return "无法连接到服务器，请检查你的网络或稍后重试";
	}

	/**
	 * A null error means success; any other text goes to onFailed, always on the main thread.
	 */
	private void post(final CMChatListener.OnCMListener listener, final String error) {
		mHandler.post(new Runnable() {
			public void run() {
				if (error == null) {
					listener.onSuccess();
				} else {
					listener.onFailed(error);
				}
			}
		});
	}
}

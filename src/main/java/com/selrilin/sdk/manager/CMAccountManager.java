/*
 * Singleton front end for account tasks. init stores the application context and the app key.
 * Registration, login, logout, password change and profile updates are checked here and then
 * handed to Register, Login, AccountUpdate or the Smack connection. doLogin uses the context
 * stored by init for its network check, so init must come first. addConnectionListener needs an
 * existing connection and keeps one wrapper in mConnectionListener; doLogOut detaches it before
 * disconnecting and tearing down the other managers. The wrapper updates the login status and
 * reports connection events to the app on the main thread.
 */
package com.selrilin.sdk.manager;

import android.app.NotificationManager;
import android.content.Context;
import android.text.TextUtils;

import com.selrilin.sdk.CMChatConfig;
import com.selrilin.sdk.XMPPConnectionManager;
import com.selrilin.sdk.business.AccountUpdate;
import com.selrilin.sdk.business.ForgotPasswordTask;
import com.selrilin.sdk.business.Login;
import com.selrilin.sdk.business.MessageService;
import com.selrilin.sdk.business.Register;
import com.selrilin.sdk.entity.CMContact;
import com.selrilin.sdk.entity.EnumLoginStatus;
import com.selrilin.sdk.utils.CMChatGlobalStorage;
import com.selrilin.sdk.utils.CMChatListener;
import com.selrilin.sdk.utils.HotPotHttpClient;
import com.selrilin.sdk.utils.MyLogger;
import com.selrilin.sdk.utils.NetworkUtil;
import com.selrilin.sdk.utils.SdkUtils;

import java.util.HashMap;
import java.util.List;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.XMPPError;

public class CMAccountManager {
	private static final MyLogger sLogger = MyLogger.getLogger(CMAccountManager.class.getSimpleName());
	private static CMAccountManager mInstance = null;
	// Application Context
	private static Context mAppContext = null;
	// 当前用户信息
	private CMContact mCurrentAccount = null;
	/**
	 * The one connection listener this class has registered; null until addConnectionListener
	 * succeeds.
	 */
	private AbstractConnectionListener mConnectionListener =null;
	private CMAccountManager(){}
	/**
	 * Creates the instance lazily on first call, using a class-level lock for the creation step.
	 */
	protected static CMAccountManager getInstance(){
		if(mInstance == null){
			synchronized(CMAccountManager.class){
				if(mInstance == null){
					mInstance = new CMAccountManager();
				}
			}
		}
		return mInstance;
	}
	
	/**注册
	 * @param hashMap  userName 用户名  nickName 显示名称
	 *                 passWord 密码    confirmPassWord 确认密码
	 * @param listener
	 */
	public void createAccount(HashMap<String, String> hashMap, CMChatListener.OnCMListener listener){
		// A missing map or listener is a programming error and throws. An invalid user name is
		// reported through the listener instead.
		if (hashMap == null || listener == null)
		{
			throw new NullPointerException();
		}
		String user = hashMap.get("userName");
		String nickName = hashMap.get("nickName");
		String password = hashMap.get("passWord");
		String confirmPassword = hashMap.get("confirmPassWord");
		if(!SdkUtils.checkUserName(user)) {
			listener.onFailed("用户名不合法，请重新输入");
			return;
		}
		// The name is lowercased only after validation, and an empty nickname falls back to it.
		// For example, "Alice" with no nickname registers as user "alice" with nickname "alice".
		user = user.toLowerCase();
		if(TextUtils.isEmpty(nickName)) {
			nickName = user;
		}
		Register.getInstance().createAccount(user, nickName, password, confirmPassword, listener);
	
	}
	
	
	/**凭验证码注册
	 * @param code 验证码
	 * @param listener
	 */
	public void createAccountWithCode(String code, CMChatListener.OnCMListener listener) {
		if (code == null || listener == null)
		{
			throw new NullPointerException();
		}
		Register.getInstance().createAccountWithCode(code, listener);
	}

	/**获取开通服务所需信息
	 * @param hashMap userName 用户名  nickName 显示名称  phone 手机号
	 *                passWord 密码    confirmPassWord 确认密码
	 * @param listener
	 */
	public void getConfigurationForm(HashMap<String, String> hashMap, CMChatListener.OnCMListener listener)
	{
		// Unlike createAccount, a null map here is reported through onFailed; only a null listener
		// throws.
		if (listener == null) 
		{
			throw new NullPointerException("监听不能为空");
		}
		if (hashMap == null) 
		{
			listener.onFailed("参数无效!");
			return;
		}
		String user = hashMap.get("userName");
		String nickName =  hashMap.get("nickName");
		String mobilePhone = hashMap.get("phone");
		String password = hashMap.get("passWord");
		String confirmPassword = hashMap.get("confirmPassWord");
		if(!SdkUtils.checkUserName(user)) {
			listener.onFailed("用户名不合法，请重新输入");
			return;
		}
		user = user.toLowerCase();
		if(TextUtils.isEmpty(nickName)) {
			nickName = user;
		}
		Register.getInstance().getConfigurationForm(user, nickName, mobilePhone, password, confirmPassword, listener);
	
	}
	
	/**
	 * 获取当前账号信息
	 * @return
	 */
	public CMContact getCurrentAccount() {
		// The cached account is refreshed from the contact manager when it is missing or has an
		// empty user name. doLogOut clears the cache, so the next call reloads it.
		if(mCurrentAccount == null || TextUtils.isEmpty(mCurrentAccount.getUserName()))
		{
			mCurrentAccount=CMIMHelper.getCmContactManager().getLoginedUserInfo();
		}
		return mCurrentAccount;
	}
	
	/**登录接口
	 * @param userName 登录用户名
	 * @param passWord 登录密码
	 * @param listener 
	 */
	public void doLogin(final String userName, final String passWord,
			final CMChatListener.OnCMListener listener) {
		sLogger.e("==doLogin,"+userName);
		if (userName == null || passWord == null || listener==null)
		{
		  throw new  NullPointerException("入参不能为空");
		}
		// With no network the login status is reset to STATE_NONE and the failure is reported
		// without attempting a login.
		if(!NetworkUtil.isNetworkConnected(mAppContext)){
			CMChatGlobalStorage.getInstance().setLoginStatus(EnumLoginStatus.STATE_NONE);
			listener.onFailed("连接服务器失败，请检查你的网络或稍后重试");
		    return;
	    }else {
			Login.getInstance().doLogin(userName, passWord, listener);
		}
	}
	/**
	 * 注销接口
	 */

	public void doLogOut() {
		sLogger.e("==doLogOut");
		// Notifications are cancelled only if init has stored a context.
		if(mAppContext!=null){
			NotificationManager nm = (NotificationManager) mAppContext
					.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancelAll();//取消所有通知
		}
		HotPotHttpClient.closeHttpConnection();
		// The message manager is released and the cached account is dropped before the connection
		// is touched.
		CMMessageManager.getInstance().release();
		mCurrentAccount = null;
		XMPPConnection connection = XMPPConnectionManager.getInstance().getConnection();
		if(connection!=null){
			// The listener from addConnectionListener is detached before the connection is
			// disconnected (which also stops Smack's reconnection).
			connection.removeConnectionListener(mConnectionListener);
		}
		sLogger.d("release 断开连接操作   ");
        // After disconnecting, each SDK singleton is torn down in turn, ending with the group and
        // contact managers.
        XMPPConnectionManager.getInstance().disconnect();
        MessageService.getService().destory();
        Register.getInstance().destory();
        CMChatGlobalStorage.getInstance().destory();
        CMGroupManager.getInstance().destroy();
        CMContactManager.getInstance().destory();
	}
	
	public void changePassword(String oldPassword,String newPassword) throws SmackException.NoResponseException, XMPPException.XMPPErrorException, SmackException.NotConnectedException{
		// Both passwords are format-checked locally before the connection is examined. A failed
		// check throws IllegalArgumentException.
		boolean isOldPasswordLegal = SdkUtils.checkPassWord(oldPassword,false);
		if(!isOldPasswordLegal){
			throw new IllegalArgumentException("原密码输入不合法");
		}
		boolean isNewPasswordLegal = SdkUtils.checkPassWord(newPassword,true);
		if(!isNewPasswordLegal){
			throw new IllegalArgumentException("新密码输入不合法");
		}
		XMPPConnection connection = XMPPConnectionManager.getInstance().getConnection();
		// No connection means the user is not logged in; this is reported as an XMPPErrorException
		// with the not_acceptable condition.
		if(connection == null){
			throw new XMPPException.XMPPErrorException("请先登录，再进行修改密码操作",new XMPPError(XMPPError.Condition.not_acceptable));
		}else{
			// Only the new password goes to the server; the old one is checked for format here and
			// sent nowhere.
			AccountManager.getInstance(connection).changePassword(newPassword);
		}
	}
	
	/**
	 * APP Context
	 * @return
	 */
	public Context getApplicationContext(){
		return mAppContext;
	}
	
	/**
	 * 设置连接状态监听
	 * @param listener
	 */
	public void addConnectionListener( final CMChatListener.OnConnectionListener listener){
		// A null listener is silently ignored, but a non-null listener with no connection throws.
		if(listener!=null){
			XMPPConnection connection = XMPPConnectionManager.getInstance().getConnection();
			if(connection==null){
				throw new NullPointerException("请在登录成功后，再调用连接状态的监听");
			}
			// A new listener replaces the earlier one, so only the latest is kept in
			// mConnectionListener, and that one is what doLogOut removes.
			connection.removeConnectionListener(mConnectionListener);
			// The anonymous subclass overrides all three callbacks, so the base-class forwarding
			// in CMAbstractConnectionListener is not used for this listener.
			mConnectionListener = new CMAbstractConnectionListener(listener) {
				@Override
				public void connectionClosed() {
					//关闭连接
					XMPPConnectionManager.getInstance().setOnlineAvailable(false);
				}

				@Override
				public void connectionClosedOnError(Exception e) {
					sLogger.e("connectionClosedOnError");
					// Online availability is cleared first on every error, whatever its cause.
					XMPPConnectionManager.getInstance().setOnlineAvailable(false);
					boolean conflict=false;
					boolean notauth=false;
					// Causes are told apart by the stream error that starts the message (Smack appends the
					// server's text). Conflict and not-authorized both stop message resending. Any other
					// cause sets STATE_STANDBY and reports a plain disconnect. The app hears of it on the
					// main thread.
					if(e.getMessage()!=null){
						conflict= e.getMessage().startsWith("stream:error (conflict)");
						notauth = e.getMessage().startsWith("stream:error (not-authorized)");
					}
					if(conflict){
						sLogger.e("======账号conflict=======");
						CMMessageManager.getInstance().stopResendMessage();
						onMain(listener::onAccountConflict);
					}
					else if(notauth){
						sLogger.e("======账号 destroyed =======");
						CMMessageManager.getInstance().stopResendMessage();
						onMain(listener::onAccountDestroyed);
					}
					else { 
						CMChatGlobalStorage.getInstance().setLoginStatus(EnumLoginStatus.STATE_STANDBY);
						onMain(listener::onDisConnected);
					}
				}

				@Override
				public void reconnectionSuccessful() {
					sLogger.e("reconnectionSuccessful");
					// After a reconnect the status returns to STATE_LOGINED and delivery receipts
					// are enabled again. The online packet is sent before the app's onReConnected
					// is queued.
					CMChatGlobalStorage.getInstance().setLoginStatus(EnumLoginStatus.STATE_LOGINED);
					MessageService.getService().enableDeliverReceiptPacket();
					XMPPConnectionManager.getInstance().sendOnlinePacketAfterReconected();  
					onMain(listener::onReConnected);
				}
			};
			connection.addConnectionListener(mConnectionListener);
		
		}
	}
	
	/**
	 * Posts to a Handler on the main looper, so the callback runs later on the main thread, not
	 * inside the Smack callback.
	 */
	private static void onMain(Runnable r) {
		new android.os.Handler(android.os.Looper.getMainLooper()).post(r);
	}

	/**请求绑定手机号码的验证码
	 * @param phoneNum
	 * @param listener
	 */
	public void requestUpdatePhoneNumber(String phoneNum, CMChatListener.OnCMListener listener)
	{
		AccountUpdate.getInstance().getUpdatePhoneNumberVerificationCode(phoneNum, listener);
	}
	
	/**使用验证码更新手机号
	 * @param verifyCode
	 * @param contacts
	 * @param listener
	 */
	public void updatePhoneNumber(String verifyCode, List<String> contacts, CMChatListener.OnCMListener listener)
	{
		// The callee takes contacts before the verification code.
		AccountUpdate.getInstance().updatePhoneNumWithVerificationCode(contacts, verifyCode, listener);
	}
	
	/**
	 * 修改昵称
	 */
	public void updateNickName(String nickName, List<String> contacts, CMChatListener.OnCMListener listener){
		AccountUpdate.getInstance().updateNickName(nickName, contacts, listener);
	}
	
	/**
	 * 初始化
	 * @param context
	 * @param appKey 
	 */
	public void init(Context context,String appKey){
		sLogger.e("==do init");
		// A null context or key throws NullPointerException, and a key that fails checkAppKey
		// throws RuntimeException. The check runs on the key exactly as given.
		if(context==null){
			throw new NullPointerException("传入Context不能为空");
		}
		if(appKey==null) {
			throw new NullPointerException("app key 传入出错,应该为6位数字后加2位字母");
		}else{
			if(!SdkUtils.checkAppKey(appKey))
				throw new RuntimeException("app key 传入出错,应该为6位数字后加2位字母");
		}
		mAppContext = context;
		// The stored key is trimmed and lowercased; for example "123456AB" is stored as
		// "123456ab".
		CMChatConfig.appKey = appKey.trim().toLowerCase();
	
	}
	
	
	/**找回密码功能  
	 * @param user
	 * @param listener
	 * 其他参数准备工作由SDK完成
	 */
	public void forgotPassword(String user,CMChatListener.OnCMListener listener) {
		// A null listener throws. An empty or invalid user name is reported through onFailed
		// before any request is made.
		if(listener == null) {
			throw new NullPointerException();
		}
		if(TextUtils.isEmpty(user)) {
			listener.onFailed("请填写用户名");
			return;
		}
		if(!SdkUtils.checkUserName(user)){
			listener.onFailed(user+",用户名不合法，请重新输入");
			return;
		}
		ForgotPasswordTask task = new ForgotPasswordTask(listener);
		// The request URL is built from the user name, and the task is run with that single URL.
		String url = CMChatConfig.ServerConfig.getForgotPasswordAddress(user);
		task.execute(url);
	}
	
}

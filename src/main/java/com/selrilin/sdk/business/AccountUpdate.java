/*
 * Edits the current account over XMPP: changing the nickname, requesting a code for a new phone
 * number, and binding that number with the code. Each public method validates input on the
 * caller's thread and reports failures there at once. It then starts a worker thread that calls
 * Register.updateAccount on the current connection and, on success, sends a notice to the given
 * contacts. Results are posted to a Handler on the main looper, which calls the most recently
 * registered listener. Changing the phone takes two calls in order:
 * getUpdatePhoneNumberVerificationCode stores the number once the server accepts it, and
 * updatePhoneNumWithVerificationCode uses that stored number.
 */
package com.selrilin.sdk.business;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.selrilin.sdk.XMPPConnectionManager;
import com.selrilin.sdk.extentions.InstructionMessage;
import com.selrilin.sdk.manager.CMIMHelper;
import com.selrilin.sdk.utils.CMChatListener;
import com.selrilin.sdk.utils.MyLogger;
import com.selrilin.sdk.utils.SdkUtils;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.address.packet.MultipleAddresses;

/**
 * @包名 com.selrilin.sdk.business
 * @类描述 编辑个人资料
 */
public class AccountUpdate {

    /**
     * 修改失败时的默认提示
     */
     public  static String ERROR_UPDATE = "修改失败";

    /**
     * Each worker thread writes this from XMPPConnectionManager before using it.
     */
    private XMPPConnection connection = null;

    /**
     * Shared by all operations and replaced by every public call. If two requests overlap, the
     * results of both reach the listener passed last.
     */
    private CMChatListener.OnCMListener mUpdateAccountInfoListener = null;


    public static final MyLogger sLogger = MyLogger.getLogger("update");

    private static AccountUpdate mAccountUpdate = null;
    
    /**
     * Set only after the server accepts the code request and never cleared here. A later binding
     * call reuses it until a new request succeeds.
     */
    private String mUpdateNewPhoneNumber = null;


    public static final int REGISTER_FAILED = 1;

    public static final int REGISTER_SUCCESS = 2;
    

    private AccountUpdate() {
    }
    
    public static AccountUpdate getInstance() {
        // Locking on the class means the instance is created once even when threads race; it then
        // lives for the whole process.
        synchronized(AccountUpdate.class) {
            if(mAccountUpdate == null) {
                mAccountUpdate = new AccountUpdate();
            }
        }
        return mAccountUpdate;
    }

    /**
     * Bound to the main looper, so listener callbacks always run on the main thread whichever
     * worker thread posts them. The application context is fetched when the singleton is
     * constructed, so CMIMHelper's account manager must be ready by the first getInstance call.
     */
    private Handler mHandler = new Handler(CMIMHelper.getCmAccountManager()
            .getApplicationContext().getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case REGISTER_FAILED:
                    if(mUpdateAccountInfoListener != null) {
                        // A null or empty message object falls back to ERROR_UPDATE, which covers
                        // the errors that updateAccountException does not recognise.
                        if(msg.obj!=null&&msg.obj.toString().length()>0){
                            mUpdateAccountInfoListener.onFailed(msg.obj.toString());
                        }else{
                            mUpdateAccountInfoListener.onFailed(ERROR_UPDATE);
                        }
                    }
                    break;
                case REGISTER_SUCCESS:
                    if(mUpdateAccountInfoListener != null) {
                        mUpdateAccountInfoListener.onSuccess();
                    }
                    break;
                default:
            }
        }
        
    };

    /**
     * 修改昵称
     * 
     * @param newNickName
     */
    private void doUpdateNickName(final String newNickName, final List<String> contacts) {

        new Thread() {

            @Override
            public void run() {
                // The connection is fetched on the worker thread at run time, not when the request
                // was made.
                connection = XMPPConnectionManager.getInstance().getConnection();
                AccountManager accountManager = AccountManager.getInstance(connection);
                try {
                    Register.updateAccount(connection, "name", newNickName);
                    // Contacts are told only after the update succeeds. A failure in updateAccount
                    // skips both the notice and the success message.
                    sendMessageToContact(InstructionMessage.Type.contactNewNickName, newNickName, contacts);
                    mHandler.sendEmptyMessage(REGISTER_SUCCESS);
                } catch(Exception e) {
                    updateAccountException(e);
                }

            }

        }.start();
    }
    
    /**
     * 修改绑定手机号码
     * 
     * @param newPhoneNumber
     * @param contacts
     * @param verificationCode
     */
    private void doUpdatePhoneNumWithVerificationCode(final String newPhoneNumber, final List<String> contacts, final String verificationCode) {
        
        new Thread() {

            @Override
            public void run() {
                connection = XMPPConnectionManager.getInstance().getConnection();
                AccountManager accountManager = AccountManager.getInstance(connection);
                try {
                    Register.updateAccount(connection, "phone", newPhoneNumber, "code", verificationCode);
                    sendMessageToContact(InstructionMessage.Type.ContactnewPhone, newPhoneNumber, contacts);
                    mHandler.sendEmptyMessage(REGISTER_SUCCESS);
                } catch(Exception e) {
                    updateAccountException(e);
                }

            }

        }.start();
    }

    private void getUpdatePhoneNumCode(final String phoneNumber) {

        new Thread() {

            @Override
            public void run() {
                connection = XMPPConnectionManager.getInstance().getConnection();
                AccountManager accountManager = AccountManager.getInstance(connection);
                try {
                    // Sends only the phone field, without a code. On success the number is kept
                    // for the later binding call.
                    Register.updateAccount(connection, "phone", phoneNumber);
                    mUpdateNewPhoneNumber = phoneNumber;
                    mHandler.sendEmptyMessage(REGISTER_SUCCESS);
                } catch(Exception e) {
                    updateAccountException(e);
                }

            }
        }.start();
    }

    /**
     * 
     * @param messageType 异动提醒的消息类型
     * @param body 修改后的内容
     * @param contacts 需要发送提醒的联系人List
     */
    private void sendMessageToContact(final InstructionMessage.Type messageType, String body, List<String> contacts) {
        
        // A null or empty list sends nothing and is not treated as an error.
        if (contacts == null || contacts.isEmpty()) {
            return;
        }
        
        try {
            XMPPConnection connection = XMPPConnectionManager.getInstance().getConnection();
            // A single message is addressed to the service, with every contact added as a bcc
            // address, so all contacts are reached with one packet.
            org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message(connection.getServiceName());
            MultipleAddresses multipleAddr = new MultipleAddresses();
            for (String username : contacts) {
                multipleAddr.addAddress("bcc", SdkUtils.getJidFromUserName(username), null, null, false, null);
            }
            message.addExtension(multipleAddr);
            InstructionMessage instruction = new InstructionMessage(body);
            // The type is set on a static field of InstructionMessage, not on the instance, just
            // before the extension is added.
            InstructionMessage.type = messageType;
            message.addExtension(instruction);
            connection.sendPacket(message);
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }
        
    }

    /**
     * 辨别修改产生的错误
     */
    private void updateAccountException(Exception e) {
        // A null exception posts nothing, so the listener is never called.
        if(e != null) {
            e.printStackTrace();
            String error = e.getMessage();
            Message msg = Message.obtain();
            msg.what = REGISTER_FAILED;
            if(!TextUtils.isEmpty(error)) {
                // Matching is by substring: a message containing 1004 maps to the
                // phone-already-registered text, and 1002 maps to the wrong-code text. Any other
                // non-empty message leaves obj null, and the handler then shows ERROR_UPDATE; for
                // example, "timeout" gives ERROR_UPDATE.
                if(error.indexOf("1004") != -1) {
                    msg.obj = "该手机号已被注册！";
                } else if(error.indexOf("1002") != -1) {
                    msg.obj = "验证码不正确，请重新输入！";
                }
            }else
                   msg.obj=ERROR_UPDATE;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * 获取验证码
     * 
     * @param phoneNumber
     * @param mUpdateAccountInfoListener
     */
    public void getUpdatePhoneNumberVerificationCode(String phoneNumber, CMChatListener.OnCMListener mUpdateAccountInfoListener) {

        // A null listener throws at once. The listener is stored before validation, so every later
        // failure goes to it.
        if(mUpdateAccountInfoListener==null){
            throw new NullPointerException("回调接口不能为null");
        }else{
            this.mUpdateAccountInfoListener=mUpdateAccountInfoListener;
        }
        
        // An invalid number fails synchronously on the caller's thread, and no request is sent.
        if(!SdkUtils.isMobileNO(phoneNumber)) {
            if(this.mUpdateAccountInfoListener != null) {
                this.mUpdateAccountInfoListener.onFailed("手机号输入不合法, 请重新输入");
            }
            return;
        }
        
        getUpdatePhoneNumCode(phoneNumber);
    }
    
    /**
     * 更改昵称
     * 
     * @param newNickName
     * @param contacts
     * @param mUpdateAccountInfoListener
     */
    public void updateNickName(String newNickName, List<String> contacts, CMChatListener.OnCMListener mUpdateAccountInfoListener) {

        if(mUpdateAccountInfoListener==null){
            throw new NullPointerException("回调接口不能为null");
        }else{
            this.mUpdateAccountInfoListener=mUpdateAccountInfoListener;
        }

        if(!SdkUtils.checkNickName(newNickName)) {
            if(this.mUpdateAccountInfoListener != null) {
                this.mUpdateAccountInfoListener.onFailed("昵称不合法，请重新输入");
            }
            return;
        }


        // A null contact list is treated as empty, so no notice is sent.
        if(contacts==null){
           contacts=new ArrayList<String>();
        }
        // The whole list is checked before anything is sent, so one bad name rejects the entire
        // update.
        if(!SdkUtils.checkUserNameList(contacts)){
            if(this.mUpdateAccountInfoListener != null) {
                this.mUpdateAccountInfoListener.onFailed("含有不合法的用户名");
            }
            return;
        }

        doUpdateNickName(newNickName,contacts);
    }
    
    /**
     * 更改绑定手机号码
     * 
     * @param contacts 同时通知的好友
     * @param verificationCode
     * @param mUpdateAccountInfoListener
     */
    public void updatePhoneNumWithVerificationCode(List<String> contacts,
            String verificationCode, CMChatListener.OnCMListener mUpdateAccountInfoListener) {
        if(mUpdateAccountInfoListener==null){
            throw new NullPointerException("回调接口不能为null");
        }
        this.mUpdateAccountInfoListener = mUpdateAccountInfoListener;

        // Needs a successful earlier code request; otherwise the user is told to fetch a code
        // first.
        if (mUpdateNewPhoneNumber == null) {
            if(this.mUpdateAccountInfoListener != null) {
                this.mUpdateAccountInfoListener.onFailed("请先获取验证码");
            }
            return;
        }
        
        if(!SdkUtils.isMobileNO(mUpdateNewPhoneNumber)) {
            if(this.mUpdateAccountInfoListener != null) {
                this.mUpdateAccountInfoListener.onFailed("手机号输入不合法, 请重新输入");
            }
            return;
        }
        
        // An empty code and a wrongly formatted code get different messages. The format check runs
        // after the emptiness check, so it never sees an empty string.
        if (TextUtils.isEmpty(verificationCode)) {
            if(this.mUpdateAccountInfoListener != null) {
                this.mUpdateAccountInfoListener.onFailed("请输入验证码");
            }
            return;
        }
        
        if(!SdkUtils.checkVerificationCode(verificationCode)) {
            if(this.mUpdateAccountInfoListener != null) {
                this.mUpdateAccountInfoListener.onFailed("验证码为4位的数字，请重新输入");
            }
            return;
        }
        
        
        if(contacts == null) {
            contacts = new ArrayList<String>();
        }
        if(!SdkUtils.checkUserNameList(contacts)) {
            if(this.mUpdateAccountInfoListener != null) {
                this.mUpdateAccountInfoListener.onFailed("含有不合法的用户名");
            }
            return;
        }
        // The stored number, not a caller argument, is the one that gets bound.
        doUpdatePhoneNumWithVerificationCode(mUpdateNewPhoneNumber, contacts, verificationCode);
        
    }


}

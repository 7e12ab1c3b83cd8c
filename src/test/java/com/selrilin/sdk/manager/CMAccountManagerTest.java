/*
 * Runs the SDK's account manager against the run's XMPP server: registration with and without an
 * SMS code, login and logout, password, nickname and phone changes, the connection listener, and
 * forgotten passwords. Every SDK call reports to a listener, so result turns each call into the
 * text success or the error it gives, and waits for it. The steps build on one another: the coded
 * account exists only after its code is sent, and the last two logins show whether the password
 * change took effect.
 */
package com.selrilin.sdk.manager;

import static org.junit.Assert.assertEquals;

import com.cmcc.jx.ict.ganzhoushizhi.im.ImTest;
import com.selrilin.sdk.XMPPConnectionManager;
import com.selrilin.sdk.utils.CMChatListener;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.jivesoftware.smack.AccountManager;

import org.junit.Test;
import org.junit.runner.RunWith;

import host.AppRunner;

@RunWith(AppRunner.class)
public class CMAccountManagerTest extends ImTest {

    /** Runs an SDK call that reports to a listener; "success" or its error. */
    private static String result(java.util.function.Consumer<CMChatListener.OnCMListener> call) {
        // The outcome goes in an array because the anonymous listener can only change the contents
        // of a captured variable. null means no answer yet.
        String[] result = new String[1];
        call.accept(new CMChatListener.OnCMListener() {
            @Override
            public void onSuccess() {
                result[0] = "success";
            }

            @Override
            public void onFailed(String error) {
                result[0] = error;
            }
        });
        until(() -> result[0] != null);
        return result[0];
    }

    private static HashMap<String, String> account(String user, String phone) {
        HashMap<String, String> form = new HashMap<>();
        form.put("userName", user);
        form.put("nickName", "赵敏");
        form.put("phone", phone);
        form.put("passWord", "abc123");
        form.put("confirmPassWord", "abc123");
        return form;
    }

    /** The code that the XMPP server sent the phone: no SMS here, stubs/prosody writes it to a file. */
    private static String smsCode(String phone) throws Exception {
        // Reads one file per phone number; trim drops any trailing newline around the code.
        return Files.readString(Paths.get("/tmp/prosody-im/sms_" + phone + ".txt")).trim();
    }

    private static String other(String code) {
        // Gives a code that is surely wrong: the real one plus one, wrapped to four digits. For
        // example, 0042 gives 0043 and 9999 gives 0000.
        return String.format("%04d", (Integer.parseInt(code) + 1) % 10000);
    }

    @Test
    public void newAccountsRegisterWithOrWithoutCodeThenChangePasswordNickAndPhone() throws Exception {
        CMAccountManager accounts = CMIMHelper.getCmAccountManager(); // a fresh install: no server config yet
        // The name comes from the clock so that runs do not collide on a server that keeps
        // accounts. coded is the same name with a 1 in front, a second unused name.
        String user = "139" + System.currentTimeMillis() % 100000000, coded = "1" + user;
        assertEquals("success", result(l -> accounts.createAccount(account(user, null), l)));
        // Registering the same name a second time must fail with the name-taken message.
        assertEquals("用户名已被注册", result(l -> accounts.createAccount(account(user, null), l)));
        // The form call with a phone makes the server write a code for that phone.
        // createAccountWithCode then finishes this registration, so it must come after.
        assertEquals("success", result(l -> accounts.getConfigurationForm(account(coded, "13912345678"), l)));
        String code = smsCode("13912345678");
        assertEquals("验证码不正确，请重新输入！", result(l -> accounts.createAccountWithCode(other(code), l)));
        assertEquals("success", result(l -> accounts.createAccountWithCode(code, l)));
        assertEquals("success", result(l -> accounts.forgotPassword(coded, l))); // known to the server
        accounts.doLogOut();
        assertEquals("success", result(l -> accounts.doLogin(coded, "abc123", l)));
        accounts.doLogOut();
        assertEquals("success", result(l -> accounts.doLogin(user, "abc123", l)));
        // changePassword reports to no listener. The logins at the end, with the old and the new
        // password, show whether it took effect.
        accounts.changePassword("abc123", "xyz789");
        assertEquals("success", result(l -> accounts.updateNickName("赵小敏", null, l)));
        // Changing the phone before any code was requested is refused with the
        // request-a-code-first message.
        assertEquals("请先获取验证码", result(l -> accounts.updatePhoneNumber("1357", null, l)));
        assertEquals("success", result(l -> accounts.requestUpdatePhoneNumber("13700000000", l)));
        String phoneCode = smsCode("13700000000");
        assertEquals("验证码不正确，请重新输入！", result(l -> accounts.updatePhoneNumber(other(phoneCode), null, l)));
        assertEquals("success", result(l -> accounts.updatePhoneNumber(phoneCode, null, l)));
        // Name and phone are read back from the server's registration data rather than from the
        // SDK, so they show what was actually stored.
        AccountManager registration = AccountManager.getInstance(XMPPConnectionManager.getInstance().getConnection());
        assertEquals("赵小敏", registration.getAccountAttribute("name"));
        assertEquals("13700000000", registration.getAccountAttribute("phone"));
        accounts.doLogOut();
        assertEquals("用户名或密码错误，请重新填写", result(l -> accounts.doLogin(user, "abc123", l)));
        accounts.doLogOut();
        assertEquals("success", result(l -> accounts.doLogin(user, "xyz789", l)));
    }

    /** A connection listener that counts the account conflicts it hears of. */
    private static CMChatListener.OnConnectionListener conflicts(int[] heard) {
        return new CMChatListener.OnConnectionListener() {
            public void onReConnected() {
            }

            public void onDisConnected() {
            }

            public void onAccountDestroyed() {
            }

            public void onAccountConflict() {
                heard[0]++;
            }
        };
    }

    @Test
    public void aNewConnectionListenerReplacesTheEarlierOne() throws Exception {
        loggedIn("13800000002", "654321");
        int[] first = {0}, second = {0};
        // Two listeners are added in turn. When the same account connects again, only the later
        // one may hear the conflict.
        CMIMHelper.getCmAccountManager().addConnectionListener(conflicts(first));
        CMIMHelper.getCmAccountManager().addConnectionListener(conflicts(second));
        peer("13800000002", new LinkedBlockingQueue<>()); // the same resource: prosody replaces the app's session
        until(() -> second[0] == 1);
        assertEquals(0, first[0]);
    }

    @Test
    public void forgotPasswordIsSentForAnAccountOnlyAndOtherwiseSaysWhy() {
        loggedIn("13800000001", "123456");
        // A registered account gives success, and an unregistered one gives the not-registered
        // message.
        assertEquals("success", result(l -> CMIMHelper.getCmAccountManager().forgotPassword("13800000002", l)));
        assertEquals("用户名未注册", result(l -> CMIMHelper.getCmAccountManager().forgotPassword("13899999999", l)));
    }
}

package com.selrilin.sdk.manager;

import static org.junit.Assert.assertEquals;

import com.cmcc.jx.ict.ganzhoushizhi.im.ImTest;
import com.selrilin.sdk.utils.CMChatListener;

import org.junit.Test;
import org.junit.runner.RunWith;

import host.AppRunner;

@RunWith(AppRunner.class)
public class CMAccountManagerTest extends ImTest {

    private static String forgotPassword(String user) {
        String[] result = new String[1];
        CMIMHelper.getCmAccountManager().forgotPassword(user, new CMChatListener.OnCMListener() {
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

    @Test
    public void forgotPasswordIsSentForAnAccountOnlyAndOtherwiseSaysWhy() {
        loggedIn("13800000001", "123456");
        assertEquals("success", forgotPassword("13800000002"));
        assertEquals("用户名未注册", forgotPassword("13899999999"));
    }
}

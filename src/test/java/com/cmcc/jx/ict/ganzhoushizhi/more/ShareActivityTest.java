/*
 * Clicks each of ShareActivity's share rows and checks what each one hands on. The two WeChat rows
 * must build a webpage SendMessageToWX request, read back from WXAPIFactory.lastSentReq. The QQ
 * row must record share params in Tencent.lastShareParams and show a toast. The SMS row must start
 * a view intent that carries the same share text.
 */
package com.cmcc.jx.ict.ganzhoushizhi.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.cmcc.jx.ict.ganzhoushizhi.AppTest;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import host.AppRunner;

@RunWith(AppRunner.class)
public class ShareActivityTest extends AppTest {

    /**
     * The share text is checked twice, as the WeChat message description and as the SMS body, so
     * both must keep sending the same copy.
     */
    private static final String TEXT = "我正在使用集团通讯录，很方便哦。快来和我一起使用吧！";

    @Test
    public void sharesToWeChatMomentsQqAndSms() {
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class).setup().get();
        // Both WeChat rows go through the same checks; only the scene differs, session for
        // layout_share_weixin and timeline for layout_share_pengyouquan.
        for (int id : new int[] {R.id.layout_share_weixin, R.id.layout_share_pengyouquan}) {
            activity.findViewById(id).performClick();
            SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.lastSentReq;
            assertEquals(id == R.id.layout_share_weixin ? SendMessageToWX.Req.WXSceneSession
                    : SendMessageToWX.Req.WXSceneTimeline, req.scene);
            assertEquals("集团通讯录全新体验，您的同事都在这里等你！", req.message.title);
            assertEquals(TEXT, req.message.description);
            assertTrue(req.message.mediaObject instanceof WXWebpageObject);
            assertTrue(req.transaction.startsWith("webpage") && req.message.thumbData.length > 0);
        }

        // Cleared first so the isEmpty check can only pass if the QQ click stored a fresh map; a
        // value left at null would throw there.
        Tencent.lastShareParams = null;
        activity.findViewById(R.id.layout_share_qq).performClick();
        assertTrue(Tencent.lastShareParams.isEmpty());
        assertEquals("未安装QQ", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.layout_share_sms).performClick();
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals(TEXT, sms.getStringExtra("sms_body"));
    }
}

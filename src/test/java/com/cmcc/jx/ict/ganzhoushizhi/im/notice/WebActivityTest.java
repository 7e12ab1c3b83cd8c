/*
 * Drives a notice from the news list into its web page and on to the reader list, the page's
 * JavaScript bridge and link handling. Robolectric records started activities without launching
 * them, so each next screen is built by hand from the captured intent. The bridge object is
 * fetched from the WebView shadow and its methods are called directly, with no script. Shares are
 * checked through the last request each sharing SDK received.
 */
package com.cmcc.jx.ict.ganzhoushizhi.im.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.cmcc.jx.ict.ganzhoushizhi.AppTest;
import com.cmcc.jx.ict.ganzhoushizhi.ContactConfig;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.more.FeedbackActivity;
import com.cmcc.jx.ict.ganzhoushizhi.widget.XListView;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import host.AppRunner;

@RunWith(AppRunner.class)
public class WebActivityTest extends AppTest {

    @Test
    public void openedNoticeIsReadAndItsPageSharesAndLeadsToFeedback() throws Exception {
        // The notices and the read state checked below belong to the user with this mobile number.
        ContactConfig.User.setMobile("13800000002");
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class).setup().get();
        XListView list = news.findViewById(R.id.lv_notice);
        // Waits for both notices, because the list loads in the background.
        until(() -> NewsActivityTest.notices(list).size() == 2);
        list.performItemClick(null, 3, 0); // past the pull header and the welcome view: the second notice
        WebActivity web = Robolectric.buildActivity(WebActivity.class, shadowOf(news).getNextStartedActivity()).setup().get();
        // The shadow WebView renders nothing and only records the URL. The page is therefore
        // fetched directly to prove the served HTML holds the notice body.
        String url = shadowOf((WebView) web.findViewById(R.id.wv)).getLastLoadedUrl();
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<p>请各科室于周五前报名。</p>"));
        }

        // The read mark reaches the server in the background, so the list is refreshed again and
        // again until the second row shows the updated text.
        until(() -> { // pulled down until the server has it read
            list.startRefresh();
            return NewsActivityTest.notices(list).get(1).equals("赣州市直机关 全市机关职工运动会报名 张伟");
        });
        web.findViewById(R.id.tv_read_list).performClick();
        NewsReadListActivity readers = Robolectric.buildActivity(NewsReadListActivity.class, shadowOf(web).getNextStartedActivity()).setup().get();
        // Waits until the reader list starts with these two names. With every reader accounted
        // for, the unread section stays hidden.
        until(() -> ((TextView) readers.findViewById(R.id.tv_readlist)).getText().toString().startsWith("李娜<办公室>、王芳<财务科>"));
        assertEquals(View.GONE, readers.findViewById(R.id.layout_unread_open).getVisibility());

        // The object registered under the name "contact" is what page script would call. Calling
        // it here does the same work.
        WebActivity.Contact bridge = (WebActivity.Contact) shadowOf((WebView) web.findViewById(R.id.wv)).getJavascriptInterface("contact");
        bridge.gotoFeedback();
        assertEquals(FeedbackActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
        // The first argument picks the channel. "WX" sends to a WeChat chat, while "PYQ" below
        // posts to the timeline with the same title and link.
        bridge.share("WX", "http://www.gzsns.example/n/2", "运动会", "请报名");
        SendMessageToWX.Req wx = (SendMessageToWX.Req) WXAPIFactory.lastSentReq;
        assertEquals(SendMessageToWX.Req.WXSceneSession, wx.scene);
        assertEquals("运动会", wx.message.title);
        bridge.share("PYQ", "http://www.gzsns.example/n/2", "运动会", "请报名");
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, ((SendMessageToWX.Req) WXAPIFactory.lastSentReq).scene);
        // For QQ the share parameters, target URL included, are still handed to Tencent's SDK
        // before the "未安装QQ" toast appears.
        bridge.share("QQ", "http://www.gzsns.example/n/2", "运动会", "请报名");
        assertEquals("http://www.gzsns.example/n/2", Tencent.lastShareParams.getString("targetUrl"));
        assertEquals("未安装QQ", ShadowToast.getTextOfLatestToast());
        // For SMS the fourth argument, not the link, becomes the message body of the started
        // intent.
        bridge.share("SMS", "http://www.gzsns.example/n/2", "运动会", "请报名");
        Intent sms = shadowOf(web).getNextStartedActivity();
        assertEquals("请报名", sms.getStringExtra("sms_body"));
    }

    @Test
    public void aLinkToTheSameSiteOpensInThePageAndOneToAnotherSiteInTheBrowser() {
        // A relative URL and an empty id. The page address is then resolved against the app's
        // server base.
        WebActivity web = Robolectric.buildActivity(WebActivity.class,
                new Intent(app, WebActivity.class).putExtra("url", "news/2.html").putExtra("id", "")).setup().get();
        WebView page = web.findViewById(R.id.wv);
        WebViewClient client = shadowOf(page).getWebViewClient();
        // A link under the same server base is loaded inside the WebView.
        client.shouldOverrideUrlLoading(page, "http://203.0.113.10:9090/gzsns/news/1.html");
        assertEquals("http://203.0.113.10:9090/gzsns/news/1.html", shadowOf(page).getLastLoadedUrl());

        // A link to another host leaves the WebView's last URL unchanged and opens an ACTION_VIEW
        // intent for that address.
        client.shouldOverrideUrlLoading(page, "http://www.other.example/page.html");
        assertEquals("http://203.0.113.10:9090/gzsns/news/1.html", shadowOf(page).getLastLoadedUrl());
        Intent browser = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.other.example/page.html", browser.getDataString());
    }
}

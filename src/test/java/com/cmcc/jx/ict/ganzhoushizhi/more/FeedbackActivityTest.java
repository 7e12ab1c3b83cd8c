/*
 * Checks feedback submission end to end. An empty submission only shows a toast, and a filled one
 * finishes the screen with a success toast. A new FeedbackActivity then opens the list page in
 * WebActivity, and the test fetches that page's URL itself to check its content.
 */
package com.cmcc.jx.ict.ganzhoushizhi.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import com.cmcc.jx.ict.ganzhoushizhi.AppTest;
import com.cmcc.jx.ict.ganzhoushizhi.ContactConfig;
import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.im.notice.WebActivity;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import host.AppRunner;

@RunWith(AppRunner.class)
public class FeedbackActivityTest extends AppTest {

    @Test
    public void sentFeedbackShowsInTheListPage() throws Exception {
        ContactConfig.User.setMobile("13800000001");
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // Nothing typed yet, so this submit must stop at the toast and send nothing.
        activity.findViewById(R.id.btn_submit).performClick();
        assertEquals("亲，说点什么吧", ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.et_content)).setText("通讯录能否按部门 & 拼音排序？");
        // The text holds an ampersand so the page check below can tell whether it was
        // HTML-escaped.
        activity.findViewById(R.id.btn_submit).performClick();
        // Finishing the screen is the signal that the submission succeeded.
        until(activity::isFinishing);
        assertEquals("提交成功，感谢您的反馈！", ShadowToast.getTextOfLatestToast());

        activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        activity.findViewById(R.id.tv_list).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        WebActivity web = Robolectric.buildActivity(WebActivity.class, next).setup().get();
        // The shadow WebView only records the URL, so the page is fetched here to read its
        // content.
        String url = shadowOf((WebView) web.findViewById(R.id.wv)).getLastLoadedUrl();
        String page;
        try (InputStream in = new URL(url).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The sent text must appear with its ampersand escaped as an HTML entity.
        assertTrue(page.contains("通讯录能否按部门 &amp; 拼音排序？"));
        // Text not sent in this test must be absent from the page.
        assertFalse(page.contains("希望增加夜间模式"));
    }
}

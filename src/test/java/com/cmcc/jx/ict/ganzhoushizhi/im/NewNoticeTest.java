/*
 * Follows a new notice for the logged-in user 13800000003. From the main activity's IM tab, the
 * test opens NewsActivity and waits for its list. It then publishes a notice as another user with
 * a plain HTTP request to the test server. The open list must reload with one more row, and the IM
 * tab's unread mark must show after a pause and resume.
 */
package com.cmcc.jx.ict.ganzhoushizhi.im;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.cmcc.jx.ict.ganzhoushizhi.R;
import com.cmcc.jx.ict.ganzhoushizhi.im.notice.NewsActivity;
import com.cmcc.jx.ict.ganzhoushizhi.special.SpecialMainActivity;
import com.cmcc.jx.ict.ganzhoushizhi.widget.XListView;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import host.AppRunner;

@RunWith(AppRunner.class)
public class NewNoticeTest extends ImTest {

    @Test
    public void aNoticePublishedToTheUserMarksTheImTabAndReloadsTheList() throws Exception {
        loggedIn("13800000003", "111111");
        ActivityController<SpecialMainActivity> main = Robolectric.buildActivity(SpecialMainActivity.class).setup();
        main.get().findViewById(R.id.layout_im).performClick();
        main.get().findViewById(R.id.layout_notice).performClick();
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        XListView list = news.findViewById(R.id.lv_notice);
        until(() -> list.getAdapter().getCount() == 5); // two headers, notices 1 and 2, the footer
        // A pause and resume makes the main activity check unread state again; before any new
        // notice the mark stays hidden.
        main.pause().resume();
        assertEquals(View.GONE, main.get().findViewById(R.id.iv_unread).getVisibility());

        // The leader publishes on another phone.
        String title = URLEncoder.encode("财务科周会改到周四", StandardCharsets.UTF_8);
        try (InputStream in = new URL("http://203.0.113.10:9090/gzsns/User?method=addNews&mobile_no=13800000001&company_id=100&title="
                + title + "&content=" + title + "&chosedDeparts=1003").openStream()) {
            // The reply is read to the end so the publish is complete before the test starts
            // waiting.
            in.readAllBytes();
        }
        // One more notice row, on top of the five items counted before.
        until(() -> list.getAdapter().getCount() == 6);
        main.pause().resume();
        // After a pause and resume, the IM tab's unread mark now shows.
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.iv_unread).getVisibility());
    }
}
